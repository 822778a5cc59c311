/*
 * A focusable row with a label and a small square box. Activating it flips checked, repaints the
 * owner and then runs the base activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckboxItem extends BaseItem {

    private final String label;
    public boolean checked;

    public CheckboxItem(BaseScreen owner, String label, boolean checked) {
        super(owner);
        this.label = label;
        this.checked = checked;
        focusable = true;
    }

    public void activate() {
        // The flag is flipped before super.activate, so whatever that call triggers sees the new
        // value.
        checked = !checked;
        owner.repaint();
        super.activate();
    }

    public int measure(int width) {
        return font().getHeight() + 4;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0);
        // Centres the 10 px box vertically; a row height of 16 puts its top at y + 3.
        int box = y + (height - 10) / 2;
        g.drawRect(x + 2, box, 9, 9);
        if (checked) {
            // The 6 px fill sits 2 px inside the 9 px frame.
            g.fillRect(x + 4, box + 2, 6, 6);
        }
        drawText(g, label, x + 15, y + 2, width - 17);
    }
}
