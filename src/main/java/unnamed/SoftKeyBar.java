package unnamed;

/**
 * The soft keys are the device's own, drawn outside the screens.
 */
public final class SoftKeyBar {
    public static int getHeight() {
        // Zero, so screens reserve no rows for soft keys.
        return 0;
    }
}
