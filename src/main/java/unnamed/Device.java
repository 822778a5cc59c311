package unnamed;

/**
 * What the device allows.
 */
public final class Device {
    /** The widest picture the app decodes, in pixels. */
    public int maxImageSize = 640;
    /** Free heap when the app started. */
    public long freeMemory = Runtime.getRuntime().freeMemory();
}
