/*
 * Lays out a message row with an avatar on the left, inline parts side by side in a header row,
 * and every other part stacked below. measure must run before paint, because it stores each part's
 * height in part.height, and paint reads that height both for the header and to step down the
 * body. Both methods hold the parts vector's lock while walking it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message: the avatar, a header row of inline parts (time, sender, status icon), then the
 * remaining parts below it.
 */
public class MessageItem extends BaseItem {

    public Vector parts = new Vector();

    public MessageItem(BaseScreen owner) {
        super(owner);
        focusable = true;
    }

    public void setParts(Vector parts) {
        this.parts = parts;
        if (owner != null) {
            owner.invalidateLayout();
        }
    }

    /**
     * Inline means either a snapshot at most 24 pixels wide or a TextItem whose inline flag is
     * set; these parts share the header row.
     */
    private static boolean isInline(BaseItem part) {
        return part instanceof SnapshotPart ? ((SnapshotPart) part).width() <= 24 : part instanceof TextItem && ((TextItem) part).inline;
    }

    /**
     * Avatar column width is the icon plus a 2-pixel gap, or 0 when there is no icon.
     */
    private int left() {
        return icon == null ? 0 : icon.getWidth() + 2;
    }

    public int measure(int width) {
        int header = 0, body = 0;
        synchronized (parts) {
            for (int i = 0; i < parts.size(); i++) {
                BaseItem part = (BaseItem) parts.elementAt(i);
                part.height = part.measure(width - left());
                if (isInline(part)) {
                    header = Math.max(header, part.height);
                } else {
                    body += part.height;
                }
            }
        }
        // The header counts once, as its tallest part. Example: a 32-pixel icon, header parts 12
        // and 16 high, and body parts 20 and 20 give max(16+40, 32)+2 = 58.
        return Math.max(header + body, icon == null ? 0 : icon.getHeight()) + 2;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x, y, width, height);
        }
        if (icon != null) {
            g.drawImage(icon, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        int left = x + left(), headerX = left, header = 0, bodyY = 0;
        synchronized (parts) {
            for (int i = 0; i < parts.size(); i++) {
                BaseItem part = (BaseItem) parts.elementAt(i);
                if (isInline(part)) {
                    header = Math.max(header, part.height);
                }
            }
            for (int i = 0; i < parts.size(); i++) {
                BaseItem part = (BaseItem) parts.elementAt(i);
                if (isInline(part)) {
                    part.paint(g, headerX, y + 1, width - headerX, false);
                    // Advances by the part's own width; an inline part that is not a TextItem is
                    // always a SnapshotPart, so the cast holds.
                    headerX += part instanceof TextItem ? ((TextItem) part).width() : ((SnapshotPart) part).width();
                } else {
                    part.paint(g, left, y + 1 + header + bodyY, width - left, false);
                    bodyY += part.height;
                }
            }
        }
    }
}
