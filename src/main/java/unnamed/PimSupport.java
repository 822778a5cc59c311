package unnamed;

import Main.MORANGE;

/**
 * Utility class for PIM support in the application.
 * This class provides methods to check for PIM availability and to get a PIM
 * adapter instance.
 */
public final class PimSupport {

    /**
     * Checks if the PIM API is available on the device.
     * 
     * @return true if the PIM API is available, false otherwise
     */
    public static boolean isPimAvailable() {
        return MORANGE.getSystemProperty("microedition.pim.version") != null;
    }

    private static PimApi instance;

    /**
     * Gets the singleton instance of the PimApi implementation.
     * It attempts to load the PIM adapter class, and returns null if not available.
     * 
     * @return The PimApi instance, or null if it's not supported.
     */
    public static synchronized PimApi getPimInstance() {
        // The result is cached, so a failed load returns null on each later call without retrying.
        if (instance == null) {
            try {
                // Check for the PIM API class
                Class.forName("javax.microedition.pim.PIM");
                // If the check succeeds, try to load the adapter
                instance = (PimApi) Class.forName("du").newInstance();
            } catch (Throwable t) {
                // A Throwable is caught to handle ClassNotFoundException, NoClassDefFoundError etc.
                instance = null;
            }
        }
        return instance;
    }
}
