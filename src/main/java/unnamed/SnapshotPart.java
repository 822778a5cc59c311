/*
 * A focusable item that draws an image, scaled through ImageUtil, with an optional caption line
 * below it. The scaled image is worked out again in both measure and paint from the width offered,
 * so the two stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with an optional caption; the picture is scaled to fit.
 */
public class SnapshotPart extends BaseItem {

    public boolean animated;
    private String caption;
    private int maxWidth;

    public SnapshotPart(BaseScreen owner, Image image) {
        this(owner, image, 0, null, -1);
    }

    public SnapshotPart(BaseScreen owner, Image image, int style) {
        this(owner, image, style, null, -1);
    }

    public SnapshotPart(BaseScreen owner, Image image, int style, Object data, int maxWidth) {
        super(owner);
        this.icon = image;
        this.data = data;
        this.maxWidth = maxWidth;
        this.focusable = true;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    private Image shown(int width) {
        // A positive maxWidth caps the width: a width of 176 leaves 172 pixels, or 100 when
        // maxWidth is 100, after the 2-pixel margin on each side.
        int w = maxWidth > 0 ? Math.min(maxWidth, width - 4) : width - 4;
        return icon == null ? null : ImageUtil.scale(icon, w);
    }

    public int width() {
        // Uses the unscaled image width plus a 2-pixel margin.
        return icon == null ? 0 : icon.getWidth() + 2;
    }

    public int measure(int width) {
        Image image = shown(width);
        return (image == null ? 0 : image.getHeight() + 4) + (caption == null ? 0 : font().getHeight());
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x, y, width, height);
        }
        Image image = shown(width);
        if (image != null) {
            g.drawImage(image, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (caption != null) {
            g.setColor(0);
            // The caption sits on the bottom text line of the item's height.
            drawText(g, caption, x + 2, y + height - font().getHeight(), width - 4);
        }
    }
}
