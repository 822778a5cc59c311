package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image decoding and scaling.
 */
public final class ImageUtil {

    public static final Image blankImage = Image.createImage(16, 16);
    /** What decode gives for bytes that are not an image. */
    public static final Image missingImage = Image.createImage(16, 16);

    /** Null for null or empty data. */
    public static Image decode(byte[] data) {
        return data == null ? null : decodeRange(data, 0, data.length);
    }

    public static Image decodeRange(byte[] data, int offset, int length) {
        // An empty range gives null, not missingImage.
        if (data == null || length <= 0) {
            return null;
        }
        try {
            return Image.createImage(data, offset, length);
        } catch (Exception e) {
            // Any decode failure gives the shared missingImage, which callers compare by identity.
            return missingImage;
        }
    }

    public static boolean isPng(byte[] data, int offset) {
        // The first four bytes must be 0x89 'P' 'N' 'G'; data shorter than that is no PNG.
        return data != null && data.length >= offset + 4 && data[offset] == (byte) 0x89
                && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G';
    }

    /** Scaled to the icon size. */
    public static Image scale(Image image) {
        return scale(image, GroupRef.getIconSize());
    }

    /** Scaled down to at most the given width, keeping the aspect. */
    public static Image scale(Image image, int width) {
        int w = image.getWidth(), h = image.getHeight();
        // Images are never scaled up, and a width of 0 or less leaves the image unchanged.
        if (w <= width || width <= 0) {
            return image;
        }
        // The aspect ratio is kept, with at least 1 row. For example, 200x100 scaled to width 50
        // gives 50x25.
        int height = Math.max(1, h * width / w);
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each target pixel takes the nearest source pixel at the scaled position.
                target[y * width + x] = source[(y * h / height) * w + x * w / width];
            }
        }
        // Alpha is kept.
        return Image.createRGBImage(target, width, height, true);
    }
}
