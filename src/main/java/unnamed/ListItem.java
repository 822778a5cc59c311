package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row: icon, label and a second line; in selection mode it shows a check box.
 */
public class ListItem extends BaseItem implements Sortable {

    public String label;
    public String detail;
    public int type;
    /** The check box is shown. */
    public boolean selected;
    /**
     * The tick in the box, apart from selected, which only shows the box.
     */
    private boolean checked;

    public ListItem(BaseScreen owner, String label, String detail, String extra, int lines, Image icon, Object data) {
        super(owner);
        this.label = StringUtil.nonNull(label);
        this.detail = detail;
        this.icon = icon;
        this.data = data;
        this.focusable = true;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean checked) {
        this.checked = checked;
    }

    /** A row the filter hides is not selectable. */
    public boolean isSelectable() {
        // Visibility is set by updateState once the filter has been applied.
        return visible;
    }

    /** Passes a missing or empty filter, or one whose text the label holds in any case. */
    public boolean matches(ItemFilter filter) {
        // The match is a substring test that ignores case.
        return filter == null || StringUtil.isEmpty(filter.text)
                || label.toLowerCase().indexOf(filter.text.toLowerCase()) >= 0;
    }

    public void updateState(boolean matched, boolean repaint) {
        setVisible(matched, repaint);
    }

    /** The same data, or without data the same label. */
    public boolean equalsItem(ListItem other) {
        // Data decides equality when this row has data; labels count only without it.
        return data != null ? data.equals(other.data) : label.equals(other.label);
    }

    /** By the data when both sort, else by label. */
    public int compareTo(Sortable other) {
        ListItem item = (ListItem) other;
        if (data instanceof Sortable && item.data instanceof Sortable) {
            // When both data sort, their order wins over the labels.
            return ((Sortable) data).compareTo((Sortable) item.data);
        }
        return StringUtil.compare(label.toLowerCase(), item.label.toLowerCase());
    }

    public int measure(int width) {
        // One line without detail, two with it; a taller icon wins, plus 2 pixels of padding above
        // and below.
        int h = font().getHeight() * (StringUtil.isEmpty(detail) ? 1 : 2);
        return Math.max(h, icon == null ? 0 : icon.getHeight()) + 4;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x, y, width, height);
        }
        int left = x + 2;
        int h = font().getHeight();
        g.setColor(0);
        if (selected) {
            // The 10-pixel box is centred on the first text line.
            g.drawRect(left, y + 2 + (h - 10) / 2, 9, 9);
            if (checked) {
                // The tick is drawn as two strokes inside the box.
                g.drawLine(left + 2, y + 2 + h / 2, left + 4, y + 2 + h / 2 + 3);
                g.drawLine(left + 4, y + 2 + h / 2 + 3, left + 8, y + (h - 10) / 2 + 4);
            }
            // This makes room for the 10-pixel box and a 3-pixel gap.
            left += 13;
        }
        if (icon != null) {
            g.drawImage(icon, left, y + 2, Graphics.TOP | Graphics.LEFT);
            left += icon.getWidth() + 3;
        }
        drawText(g, label, left, y + 2, width - left - 2);
        if (!StringUtil.isEmpty(detail)) {
            g.setColor(0x777777);
            drawText(g, detail, left, y + 2 + h, width - left - 2);
        }
    }
}
