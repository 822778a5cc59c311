/*
 * Draws a row that is either a focusable rounded button with a text label or, when the label is
 * empty, a thin grey line used as a border. setLabel decides which one it is: it sets focusability
 * and asks the owner to lay out and repaint again. measure and paint both branch on the empty
 * label, so they stay consistent with each other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A clickable label, or with an empty label a thin top (edge 1) or bottom (edge 2) border.
 */
public class ButtonItem extends BaseItem {

    public String label = "";
    public int align;
    public int marginLeft = 2, marginRight = 2;
    public int bgColor = 0xEEEEEE;
    private final byte edge;

    public ButtonItem(BaseScreen owner) {
        this(owner, "", -1, true, (byte) 0);
    }

    public ButtonItem(BaseScreen owner, String label, int color, boolean border, byte edge) {
        super(owner);
        this.edge = edge;
        setLabel(label);
    }

    public void setLabel(String label) {
        this.label = StringUtil.nonNull(label);
        // Only a row with a label can take focus, so the border form is skipped when the user
        // navigates.
        focusable = this.label.length() > 0;
        // The owner may be null, and then the label is only stored.
        if (owner != null) {
            owner.invalidateLayout();
            owner.repaint();
        }
    }

    /** 2 centres the label. */
    public void setAlign(int align) {
        this.align = align;
    }

    /** Moving into the list of the larger UI; a plain row here. */
    public void setNavigation(int mode) {
    }

    public int measure(int width) {
        // An empty label takes 0 px with edge 0 and 3 px otherwise; a labelled button with a 12 px
        // font is 12 + 6 = 18 px.
        return label.length() == 0 ? (edge == 0 ? 0 : 3) : font().getHeight() + 6;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        int w = width - marginLeft - marginRight;
        if (label.length() == 0) {
            g.setColor(0xCCCCCC);
            g.drawLine(x + marginLeft, y + 1, x + marginLeft + w, y + 1);
            return;
        }
        g.setColor(focused ? Colors.FOCUS : bgColor);
        g.fillRoundRect(x + marginLeft, y + 1, w, height - 2, 6, 6);
        g.setColor(0x333333);
        // Centring example: w = 100 and a text width of 40 give an offset of (100 - 40) / 2 = 30
        // from the left margin.
        int textX = align == 2 ? x + marginLeft + (w - font().stringWidth(label)) / 2 : x + marginLeft + 3;
        // The max keeps text wider than the button from starting left of the 3 px padding.
        drawText(g, label, Math.max(x + marginLeft + 3, textX), y + 3, w - 6);
    }
}
