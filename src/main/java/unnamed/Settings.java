/*
 * Keeps the settings in memory in one table that is filled once from storage when the class loads
 * and is written back whole on every put. The stored form is a short count followed by that many
 * UTF-8 key and value blocks, written and read through IoUtil and StringUtil. Each apply method
 * stores a ChoiceList's selected index under a fixed key, and the font one also resets the shared
 * font and line height.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The user's settings, kept in the record store "SETTINGS" as a count and key/value blocks.
 */
public final class Settings {

    private static final Hashtable values = new Hashtable();

    static {
        byte[] data = Storage.load("SETTINGS");
        if (data != null) {
            // Any read failure stops loading but keeps the pairs already put, so a damaged record
            // gives a partial table rather than an error.
            try {
                InputStream in = new ByteArrayInputStream(data);
                for (int n = IoUtil.readShort(in); n > 0; n--) {
                    String key = StringUtil.decode(IoUtil.readBlock(in));
                    values.put(key, StringUtil.decode(IoUtil.readBlock(in)));
                }
            } catch (Exception e) {
            }
        }
    }

    /** The value, or null. */
    public static String get(String key) {
        return (String) values.get(key);
    }

    public static String get(String key, String def) {
        String v = get(key);
        return v == null ? def : v;
    }

    public static int getInt(String key, int def) {
        try {
            // A missing key passes null to parseInt, which throws, so absent and non-numeric
            // values both give def.
            return Integer.parseInt(get(key));
        } catch (Exception e) {
            return def;
        }
    }

    public static synchronized void put(String key, String value) {
        // Hashtable refuses null values, so a null value is stored as an empty string.
        values.put(key, StringUtil.nonNull(value));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtil.writeShort(out, values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                IoUtil.writeBlock(out, StringUtil.encode(k));
                IoUtil.writeBlock(out, StringUtil.encode((String) values.get(k)));
            }
            Storage.save("SETTINGS", out.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Choice 0 shows times as 24-hour, choice 1 as 12-hour. */
    public static void applyClock(ChoiceList list) {
        put("CLOCK", String.valueOf(list.selectedIndex));
    }

    /** Choice 0 silences alerts. */
    public static void applyVolume(ChoiceList list) {
        put("VOLUME", String.valueOf(list.selectedIndex));
    }

    /** Small, medium or large text on every screen. */
    public static void applyFontSize(ChoiceList list) {
        put("FONT_SIZE", String.valueOf(list.selectedIndex));
        Resources.defaultFont = Resources.getFont();
        Resources.lineHeight = Resources.defaultFont.getHeight() + 4;
    }

    static int fontSize() {
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        // The stored index is clamped to 0..2, so "5" gives large text and a missing or
        // non-numeric value gives the medium default.
        return sizes[Math.min(2, Math.max(0, getInt("FONT_SIZE", 1)))];
    }
}
