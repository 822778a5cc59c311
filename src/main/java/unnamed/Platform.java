package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The media extras of a device family that keeps its own thumbnail cache; MORANGE.platform is
 * null on devices without one.
 */
public interface Platform {
    /**
     * Callers check MORANGE.platform first; it is null on devices without the cache.
     */
    Image createThumbnail();
}
