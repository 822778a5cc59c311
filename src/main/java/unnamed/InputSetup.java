package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Prepares text input once: measures the font the editors show.
 */
public final class InputSetup {

    private static int lineHeight;

    public static boolean isReady() {
        // This is true once init has run with a font of nonzero height.
        return lineHeight > 0;
    }

    public static void init() {
        lineHeight = Font.getDefaultFont().getHeight();
    }
}
