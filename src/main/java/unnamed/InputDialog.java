package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a text in the device's editor; OK hands the text and the data to the owner's
 * setAttribute, Cancel goes back without it (a modal dialog's owner gets an empty text). While
 * the clipboard holds text, Paste inserts it at the caret.
 */
public final class InputDialog implements CommandListener {

    /** Text copied from a message. */
    public static String clipboard;

    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);
    private static final Command PASTE = new Command("Paste", Command.SCREEN, 3);

    private final TextBox box;
    private final Object data;
    private BaseScreen owner;
    private boolean modal;

    public InputDialog(String title, String text, int maxSize) {
        this(title, text, maxSize, TextField.ANY, null);
    }

    public InputDialog(String title, String text, int maxSize, int constraints, Object data) {
        box = new TextBox(title, StringUtil.nonNull(text), maxSize, constraints);
        this.data = data;
        box.addCommand(OK);
        box.addCommand(CANCEL);
        // Paste is offered only if the clipboard has text when the dialog is built.
        if (!StringUtil.isEmpty(clipboard)) {
            box.addCommand(PASTE);
        }
        box.setCommandListener(this);
    }

    /** The owner of a modal dialog waits for it to close, so it hears of a Cancel too. */
    public InputDialog setModal(boolean modal) {
        this.modal = modal;
        return this;
    }

    public void show(BaseScreen owner) {
        this.owner = owner;
        // The owner is kept so every command but Paste returns to it.
        BaseScreen.display().setCurrent(box);
    }

    /** Shows text that arrived while the dialog is open. */
    public void append(String text) {
        // Only the title changes; the text being typed stays.
        box.setTitle(text);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == PASTE) {
            // Paste leaves the dialog open.
            box.insert(clipboard, box.getCaretPosition());
            return;
        }
        // The owner is shown again before setAttribute runs, on OK and on Cancel alike.
        owner.show();
        // A Cancel on a non-modal dialog reaches the owner without any call.
        if (c == OK || modal) {
            ((AttributeSink) owner).setAttribute(c == OK ? box.getString() : "", data);
        }
    }
}
