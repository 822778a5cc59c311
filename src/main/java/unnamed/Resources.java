package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared icons and the text font. Icons are PNG files under /icons, named by their key.
 */
public final class Resources {

    public static final String UPLOAD_ICON = "upload";
    public static final String FOLDER = "folder";
    public static final String PARENT = "parent";
    public static final String FILE = "file";
    public static final String STATUS = "status";

    /**
     * Misses are cached as the blank image, so a missing icon is looked up once only.
     */
    private static final Hashtable images = new Hashtable();

    /**
     * Fixed when the class loads. A later font size needs getFont again. lineHeight adds 4, e.g.
     * 14 gives 18.
     */
    public static Font defaultFont = getFont();
    public static int lineHeight = defaultFont.getHeight() + 4;
    /**
     * getImage runs during class setup, so images must stay declared above this line.
     */
    public static final Image defaultThumbnail = getImage("thumbnail");

    static Font getFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize());
    }

    /** The icon of that key, or the blank image when there is none. */
    public static Image getImage(String key) {
        synchronized (images) {
            Image image = (Image) images.get(key);
            if (image == null) {
                try {
                    // For example the key "folder" loads /icons/folder.png.
                    image = Image.createImage("/icons/" + key + ".png");
                } catch (Exception e) {
                    image = ImageUtil.blankImage;
                }
                images.put(key, image);
            }
            return image;
        }
    }
}
