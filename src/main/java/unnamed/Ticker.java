package unnamed;

import java.util.Vector;

/**
 * Repaints the screens added to it twice a second.
 */
public final class Ticker extends Thread {

    private final Vector screens = new Vector();

    public void add(BaseScreen screen) {
        // Kept free of duplicates, so each screen repaints once per tick.
        if (!screens.contains(screen)) {
            screens.addElement(screen);
        }
    }

    /** Repaints the screen once more, so a frame drawn while it was held does not stay. */
    public void remove(BaseScreen screen) {
        if (screens.removeElement(screen)) {
            // Repaints only if the screen was actually listed.
            screen.repaint();
        }
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the thread for good.
                return;
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                ((BaseScreen) screens.elementAt(i)).repaint();
            }
        }
    }
}
