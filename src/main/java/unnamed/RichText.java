/*
 * Wraps message text and offers popup choices of texts. build turns a slice of text into a
 * non-inline TextItem, so MessageItem stacks it in the body rather than in the header. choose
 * turns each text into a command whose payload is that same text and shows the commands as a popup
 * on the target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Message text, and the smileys that can be written.
 */
public final class RichText {

    private static final String[] SMILEYS = { ":-)", ":-(", ";-)", ":-D", ":-P", ":-O" };

    public String text;

    public RichText(String text) {
        this.text = text;
    }

    /** Adds text[start, end) to the parts as the message's text. */
    public static void build(BaseScreen owner, Vector parts, String text, int start, int end, int style, int color, int width, Object font, boolean wrap, ChatMessage message) {
        // start and end must satisfy 0 <= start <= end <= text.length(), or substring throws.
        TextItem item = new TextItem(owner, text.substring(start, end), style, color, width);
        item.inline = false;
        parts.addElement(item);
    }

    /** Offers the smileys; the chosen one goes to the target. */
    public static void showSmileys(PhraseTarget target) {
        choose(target, "Smileys", SMILEYS);
    }

    static void choose(final PhraseTarget target, String title, String[] texts) {
        Vector commands = new Vector();
        for (int i = 0; i < texts.length; i++) {
            commands.addElement(new ActionCommand(0, texts[i], Command.SCREEN, i, texts[i]));
        }
        ((BaseScreen) target).showPopup(Strings.get(title), new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                Vector chosen = new Vector();
                // The payload is the text itself, so choosing ":-D" delivers a vector holding one
                // RichText of ":-D".
                chosen.addElement(new RichText((String) ((ActionCommand) c).payload));
                target.onSelected(chosen);
            }
        }, commands, 0);
    }
}
