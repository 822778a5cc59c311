package unnamed;

import Main.MORANGE;

/**
 * Hands files to the device's own viewers.
 */
public final class PlatformHelper {
    public static boolean canOpenFiles() {
        // Always true here. openFile hands the url on as it is.
        return true;
    }

    public static void openFile(String url) throws Exception {
        MORANGE.instance.platformRequest(url);
    }
}
