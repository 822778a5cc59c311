package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty space.
 */
public class SpacerItem extends BaseItem {

    private int spaceHeight;

    public SpacerItem(BaseScreen owner) {
        // Defaults to 2 px of space.
        this(owner, 2);
    }

    public SpacerItem(BaseScreen owner, int height) {
        super(owner);
        this.spaceHeight = height;
    }

    /** Rows are full width, so only the row is kept. */
    public BaseItem setWidth(int width) {
        // Returns this, so calls can still be chained.
        return this;
    }

    public int measure(int width) {
        // The height is fixed whatever the width.
        return spaceHeight;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
    }
}
