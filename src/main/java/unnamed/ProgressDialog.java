package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * A running transfer's progress, shown over the current screen.
 */
public final class ProgressDialog {
    /** Gets the Cancel command (kind 4). */
    public CommandListener listener;
    /** Percent done. */
    public int progress;
}
