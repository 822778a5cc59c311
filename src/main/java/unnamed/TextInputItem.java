/*
 * A focusable row that shows a label and a boxed text value and hands editing to a native TextBox
 * when activated. Both OK and Cancel return to the owning screen first; only OK copies the edited
 * string back and then runs the base activation. The text is never null, because the constructor
 * and setText both replace null with an empty string.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field: a label and the text; choosing it opens the device's text editor, and the
 * changed text is reported to the owner.
 */
public class TextInputItem extends BaseItem {

    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

    private final String label;
    private String text;
    private final int maxSize;
    private final int constraints;
    private final int labelWidth;

    public TextInputItem(BaseScreen owner, String label, String hint, String text, int maxSize, int constraints, boolean border, int labelWidth) {
        super(owner);
        this.label = label;
        this.textOnEmpty = hint;
        this.text = StringUtil.nonNull(text);
        // A non-positive maxSize falls back to 1000 characters for the TextBox.
        this.maxSize = maxSize > 0 ? maxSize : 1000;
        this.constraints = constraints;
        this.labelWidth = labelWidth;
        this.focusable = true;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = StringUtil.nonNull(text);
        if (owner != null) {
            owner.repaint();
        }
    }

    public void activate() {
        // MIDP's TextBox throws IllegalArgumentException if the current text is longer than
        // maxSize or breaks the constraints.
        final TextBox box = new TextBox(label, text, maxSize, constraints);
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Runs for both commands, so Cancel also leaves the editor and keeps the old text.
                owner.show();
                if (c == OK) {
                    setText(box.getString());
                    TextInputItem.super.activate();
                }
            }
        });
        BaseScreen.display().setCurrent(box);
    }

    public int measure(int width) {
        return font().getHeight() + 8;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        int left = x + xMargin;
        if (label != null) {
            g.setColor(0);
            g.drawString(label, left, y + 4, Graphics.TOP | Graphics.LEFT);
            left += (labelWidth > 0 ? labelWidth : font().stringWidth(label)) + 4;
        }
        g.setColor(focused ? Colors.FOCUS : 0xFFFFFF);
        // The box runs from left to 2 pixels short of the item's right edge.
        g.fillRect(left, y + 2, x + width - left - 2, height - 4);
        g.setColor(0x999999);
        g.drawRect(left, y + 2, x + width - left - 2, height - 4);
        // The PASSWORD flag shows one '*' for each character, so "abc" paints as "***".
        String shown = (constraints & TextField.PASSWORD) != 0 ? StringUtil.repeat('*', text.length()) : text;
        if (shown.length() == 0 && textOnEmpty != null) {
            // The hint is drawn in the border's grey 0x999999, because the colour is left as set
            // for the border; real text is drawn in black.
            shown = textOnEmpty;
        } else {
            g.setColor(0);
        }
        drawText(g, shown, left + 2, y + 4, x + width - left - 6);
    }
}
