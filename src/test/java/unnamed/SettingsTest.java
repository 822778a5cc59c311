/*
 * Opens the settings screen once for all tests by clicking the main screen's Settings button. The
 * tests then click its choice lists and check both the live effect (time format, alert type,
 * default font, item height) and the value written to the SETTINGS record. All tests share that
 * one screen and its stored state, so a test that reads a setting later puts its choice back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings screen from the main screen: each choice applies at once and is stored.
 */
public class SettingsTest extends AppTest {

    private static SettingsListener screen;

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
        for (Object o : app.mainScreen.items) {
            if (o instanceof ButtonItem && ((ButtonItem) o).label.equals("Settings")) {
                app.mainScreen.onClick((BaseItem) o);
            }
        }
        screen = SettingsListener.instance;
        waitUntil("settings", () -> app.current == screen);
    }

    /**
     * Finds the choice list by its item key, and fails the test with that key when no item has it.
     */
    private static ChoiceList choice(String key) {
        for (Object o : screen.items) {
            if (key.equals(((BaseItem) o).getKey())) {
                return (ChoiceList) o;
            }
        }
        throw new AssertionError(key);
    }

    /** The value in the settings record, as the next start reads it. */
    private static String stored(String key) throws Exception {
        InputStream in = new ByteArrayInputStream(Storage.load("SETTINGS"));
        // The record is a short count followed by that many key and value blocks, and a key that
        // is not found gives null.
        for (int n = IoUtil.readShort(in); n > 0; n--) {
            String k = StringUtil.decode(IoUtil.readBlock(in));
            String v = StringUtil.decode(IoUtil.readBlock(in));
            if (k.equals(key)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void clockSwitchesTheTimeFormat() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 5);
        long t = c.getTime().getTime();
        assertEquals("14:05", TimeFormat.format(t));
        screen.onClick(choice("$:CLOCK"));
        // One click switches from 24-hour to 12-hour form: 14:05 becomes 2:05 PM and CLOCK is
        // stored as 1. A second click restores both.
        assertEquals("2:05 PM", TimeFormat.format(t));
        assertEquals("1", stored("CLOCK"));
        screen.onClick(choice("$:CLOCK"));
        assertEquals("14:05", TimeFormat.format(t));
        assertEquals("0", stored("CLOCK"));
    }

    @Test
    public void volumeOffSilencesAlerts() throws Exception {
        screen.onClick(choice("$:VOLUME"));
        assertEquals("0", stored("VOLUME"));
        screen.showAlert("quiet", 0);
        // With VOLUME stored as 0 the alert has a null type. The second click turns the volume
        // back on, and alerts are typed INFO again.
        assertNull(alertWith("quiet").getType());
        screen.onClick(choice("$:VOLUME"));
        screen.showAlert("loud", 0);
        assertSame(AlertType.INFO, alertWith("loud").getType());
    }

    @Test
    public void fontSizeChangesTheScreensText() throws Exception {
        ChoiceList size = choice("$:FONT_SIZE");
        int medium = size.height;
        screen.onClick(size);
        assertEquals(Font.SIZE_LARGE, Resources.defaultFont.getSize());
        assertSame(Resources.defaultFont, screen.font);
        // The item height follows the font: two lines of the new default font plus 4.
        assertEquals(2 * Resources.defaultFont.getHeight() + 4, size.height);
        assertTrue(size.height > medium);
        assertEquals("2", stored("FONT_SIZE"));
        screen.onClick(size);
        // The font size cycles through three values, so two more clicks return to medium and to
        // the original height.
        screen.onClick(size);
        assertEquals(Font.SIZE_MEDIUM, Resources.defaultFont.getSize());
        assertEquals(medium, size.height);
    }

    @Test
    public void otherKeyChangesNothing() throws Exception {
        screen.invalidateLayout();
        new ChoiceList(screen, "$:OTHER", "Other", new String[] { "a", "b" }, 0).activate();
        // Activating a list whose key the screen does not handle leaves the refresh flag that
        // invalidateLayout set.
        assertTrue(screen.needsRefresh());
        screen.onClick(choice("$:IMAGE_QUALITY"));
        // A click on a handled key clears the flag.
        assertFalse(screen.needsRefresh());
    }
}
