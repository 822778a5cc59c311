package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a BaseScreen. The screen stacks its items top to bottom; an item measures its own
 * height for a width and paints itself.
 */
public abstract class BaseItem {

    /** The device is worked by touch rather than keys. */
    public static boolean hasTouch = false;
    public static boolean rightToLeft = false;
    /** Bit 8 shows message times in bold. */
    public static int displayFlags = 0;

    public final BaseScreen owner;
    /** Position within the content, set by the screen's layout. */
    public int y;
    public int height;
    /** Where the screen draws the item when pinned; -32768 when it scrolls with the rest. */
    public short pinX = -32768, pinY = -32768;
    /** Order of BaseScreen.insertItem(item, boolean). */
    public long sortKey;
    /** Layout hints of the larger screens; here every item takes its own row. */
    public int layout;
    public boolean stretch;
    public boolean focusable;
    public boolean visible = true;
    public Image icon;
    protected Object data;
    protected String tag;
    protected String key;
    protected String textOnEmpty;
    protected int xMargin = 2;

    protected BaseItem(BaseScreen owner) {
        this.owner = owner;
    }

    public Object getData() {
        return data;
    }

    public BaseItem setData(Object data) {
        this.data = data;
        return this;
    }

    /** A style name ("url", "sleep(0)") or, for pictures, the stored image id. */
    public BaseItem setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public String getKey() {
        return key;
    }

    public int getHeight() {
        return height;
    }

    public void pin(short x, short y) {
        pinX = x;
        pinY = y;
    }

    /** Tells the owner that the user worked this item. */
    public void activate() {
        // An item without an owner reports nothing.
        if (owner != null) {
            owner.onItemChanged(this);
        }
    }

    public BaseItem setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public BaseItem addLayout(int layout) {
        this.layout |= layout;
        return this;
    }

    public BaseItem setStretch(boolean stretch) {
        this.stretch = stretch;
        return this;
    }

    public BaseItem setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    /** Rows kept drawn ahead; every row is drawn here. */
    public BaseItem setCacheSize(int rows) {
        // rows is ignored; this is returned so calls can chain.
        return this;
    }

    public void setVisible(boolean visible, boolean repaint) {
        // With repaint false the owner's layout is left as it was, so a later invalidateLayout is
        // needed before the height change shows.
        this.visible = visible;
        if (repaint && owner != null) {
            owner.invalidateLayout();
            owner.repaint();
        }
    }

    /** "textOnEmpty" is shown while an input is empty; other keys are looks of the larger UI. */
    public void setProperty(String name, String value) {
        // Every other name is ignored.
        if ("textOnEmpty".equals(name)) {
            textOnEmpty = value;
        }
    }

    public void setProperty(String name, int value) {
        if ("xMargin".equals(name)) {
            xMargin = value;
        }
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        if (owner != null) {
            owner.invalidateLayout();
            owner.repaint();
        }
    }

    protected static Font font() {
        return Resources.defaultFont;
    }

    /** The height for the given width. */
    public abstract int measure(int width);

    public abstract void paint(Graphics g, int x, int y, int width, boolean focused);

    /** Draws text cut to the width. */
    protected static void drawText(Graphics g, String text, int x, int y, int width) {
        Font f = g.getFont();
        text = StringUtil.nonNull(text);
        if (f.stringWidth(text) > width) {
            // One character is dropped at a time until the text plus ".." fits. If even ".." is
            // too wide, the text ends up empty and ".." is drawn alone. Example: when only
            // "abcd.." fits, "abcdefg" is drawn as "abcd..".
            while (text.length() > 0 && f.stringWidth(text + "..") > width) {
                text = text.substring(0, text.length() - 1);
            }
            text += "..";
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
