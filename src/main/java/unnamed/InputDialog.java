package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Asks for a text in the device's editor; OK hands the text and the data to the owner's
 * setAttribute, Cancel goes back without it.
 */
public final class InputDialog implements CommandListener {

    /** Text copied from a message. */
    public static String clipboard;

    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

    private final TextBox box;
    private final Object data;
    private BaseScreen owner;

    public InputDialog(String title, String text, int maxSize) {
        this(title, text, maxSize, 0, null);
    }

    public InputDialog(String title, String text, int maxSize, int constraints, Object data) {
        box = new TextBox(title, StringUtil.nonNull(text), maxSize, constraints);
        this.data = data;
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(this);
    }

    /** The device's editor is always modal. */
    public InputDialog setModal(boolean modal) {
        return this;
    }

    public void show(BaseScreen owner) {
        this.owner = owner;
        BaseScreen.display().setCurrent(box);
    }

    /** Shows text that arrived while the dialog is open. */
    public void append(String text) {
        box.setTitle(text);
    }

    public void commandAction(Command c, Displayable d) {
        owner.show();
        if (c == OK) {
            ((AttributeSink) owner).setAttribute(box.getString(), data);
        }
    }
}
