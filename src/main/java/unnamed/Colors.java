/*
 * Shared RGB colour constants; FOCUS fills the background of focused buttons and rows.
 */
package unnamed;

public final class Colors {
    public static final int HIGHLIGHT = 0xCC0000;
    public static final int NOTICE = 0x888888;
    public static final int countColor = 0x666666;
    public static final int FOCUS = 0xDDE8FF;
}
