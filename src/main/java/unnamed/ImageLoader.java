package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads an image from a stream and scales it down to a width.
 */
public final class ImageLoader {

    /** Shown while loading, when set. */
    public ProgressDialog progressDialog;

    /**
     * Reads the whole stream, copying the raw bytes to copy when given, and returns the image
     * scaled to at most maxWidth, or null when the bytes are no image.
     */
    public Image load(InputStream in, int maxWidth, boolean exact, ByteArrayOutputStream copy) throws IOException {
        // The whole stream is read before decoding, so the copy gets every byte.
        byte[] data = IoUtil.readBytes(in);
        if (copy != null) {
            copy.write(data);
        }
        if (progressDialog != null) {
            // Progress jumps straight to 100 once the bytes are in.
            progressDialog.progress = 100;
        }
        Image image = ImageUtil.decode(data);
        // Both empty bytes and undecodable bytes end as null here.
        if (image == null || image == ImageUtil.missingImage) {
            return null;
        }
        return ImageUtil.scale(image, maxWidth);
    }
}
