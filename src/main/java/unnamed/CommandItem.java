package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A button that gives its command to the owner's command listener.
 */
public class CommandItem extends ButtonItem {

    private final Command command;

    public CommandItem(BaseScreen owner, Command command, int style) {
        super(owner, command.getLabel(), -1, true, (byte) 0);
        this.command = command;
        // Command buttons are always centred.
        setAlign(2);
    }

    public void activate() {
        // super.activate is not called; the owner's command listener gets the command directly and
        // must be set.
        owner.getCommandListener().commandAction(command, owner);
    }
}
