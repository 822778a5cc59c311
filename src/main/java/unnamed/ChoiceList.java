package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A setting: a label and the chosen one of its choices; choosing the row moves to the next
 * choice and reports the change to the owner.
 */
public class ChoiceList extends BaseItem {

    private final String label;
    private final String[] choices;
    public int selectedIndex;

    public ChoiceList(BaseScreen owner, String key, String label, String[] choices, int selectedIndex) {
        super(owner);
        this.key = key;
        this.label = label;
        this.choices = choices;
        // Clamps the index, e.g. 5 with 3 choices becomes 2, and -1 becomes 0. choices must hold
        // at least one entry.
        this.selectedIndex = Math.max(0, Math.min(selectedIndex, choices.length - 1));
        focusable = true;
    }

    public void activate() {
        // Wraps around, e.g. index 2 of 3 choices goes back to 0.
        selectedIndex = (selectedIndex + 1) % choices.length;
        super.activate();
    }

    public int measure(int width) {
        // Two text lines, label and choice, plus 4 pixels.
        return font().getHeight() * 2 + 4;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        if (focused) {
            g.setColor(Colors.FOCUS);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0);
        drawText(g, Strings.get(label), x + 2, y + 2, width - 4);
        g.setColor(0x3366FF);
        drawText(g, "< " + Strings.get(choices[selectedIndex]) + " >", x + 10, y + 2 + font().getHeight(), width - 12);
    }
}
