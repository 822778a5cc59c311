/*
 * An item that draws its text in one colour over as many lines as its width allows. measure and
 * paint both call wrap with the same font and inner width, so the height reserved matches the
 * lines drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text, wrapped over as many lines as it needs.
 */
public class TextItem extends BaseItem {

    public String text;
    public int style;
    public int color;
    /** Sits in the header row of a MessageItem; false for the message text. */
    public boolean inline = true;

    public TextItem(BaseScreen owner, String text) {
        this(owner, text, 0, 0, -1);
    }

    public TextItem(BaseScreen owner, String text, int style) {
        this(owner, text, style, 0, -1);
    }

    public TextItem(BaseScreen owner, String text, int style, int color, int width) {
        super(owner);
        this.text = StringUtil.nonNull(text);
        this.style = style;
        this.color = color;
    }

    public void addFontStyle(int fontStyle) {
        style |= fontStyle;
    }

    protected Font itemFont() {
        Font f = font();
        // Style bit 8 or 16 selects bold; other bits leave the font plain, in the screen font's
        // face and size.
        return Font.getFont(f.getFace(), (style & 8) != 0 || (style & 16) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, f.getSize());
    }

    public int width() {
        return itemFont().stringWidth(text) + 4;
    }

    static Vector wrap(String text, Font f, int width) {
        Vector lines = new Vector();
        // Tokenizer skips empty tokens, so blank lines between paragraphs vanish.
        Tokenizer paragraphs = new Tokenizer(text, "\n");
        while (paragraphs.hasMoreElements()) {
            String rest = paragraphs.nextToken();
            while (rest.length() > 0) {
                int end = rest.length();
                // end > 1 keeps at least one character on each line, so a word wider than the line
                // is cut rather than looping forever.
                while (end > 1 && f.substringWidth(rest, 0, end) > width) {
                    int space = rest.lastIndexOf(' ', end - 1);
                    // Breaks at the last space before end; if there is none after position 0, it
                    // drops one character at a time.
                    end = space > 0 ? space : end - 1;
                }
                lines.addElement(rest.substring(0, end));
                // Trimming removes the space the line broke at, so the next line does not start
                // with it.
                rest = rest.substring(end).trim();
            }
        }
        return lines;
    }

    public int measure(int width) {
        Font f = itemFont();
        // An empty text still reserves one line; three lines in a 14-pixel font take 3 × 15 + 2 =
        // 47 pixels.
        return Math.max(1, wrap(text, f, width - 2 * xMargin).size()) * (f.getHeight() + 1) + 2;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        Font f = itemFont();
        g.setFont(f);
        g.setColor(color);
        Vector lines = wrap(text, f, width - 2 * xMargin);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + xMargin, y + 1 + i * (f.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
        }
    }
}
