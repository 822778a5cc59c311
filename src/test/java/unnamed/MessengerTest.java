/*
 * Checks messenger account types, the SMS sender, optional API support and the binary message
 * packets. Account types come from the server: a type not known yet is returned at once with an
 * empty name, filled in later and kept in Storage, so named waits for the name to arrive. Packet
 * tests encode values with MessagePacket.build and write, decode them with a new MessagePacket,
 * and compare the groups field by field; the type 22 test writes its bytes by hand instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Devices;

/**
 * Messenger account types over the message service, SMS, the optional APIs and the message
 * service's packets.
 */
public class MessengerTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
    }

    private static MessengerAccount named(int type, String name) {
        // Loads again on each check, because the name arrives from the server after the first
        // load.
        waitUntil(name, () -> name.equals(MessengerAccount.load((byte) type).name));
        return MessengerAccount.load((byte) type);
    }

    @Test
    public void pickerListsTheTypesAndTheOneTheServerNamed() throws Exception {
        named(7, "ICQ");
        // Clicks the "IM Accounts" button on the main screen, which opens the type picker.
        for (Object o : app.mainScreen.items) {
            if (o instanceof ButtonItem && ((ButtonItem) o).label.equals("IM Accounts")) {
                app.mainScreen.onClick((BaseItem) o);
            }
        }
        waitUntil("picker", () -> shown() instanceof List);
        List list = (List) shown();
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        // The fifth entry is the name the server gave type 7, listed after the four fixed types.
        assertEquals(Arrays.asList("Windows Live Messenger", "Google Talk", "Yahoo! Messenger", "Facebook IM", "ICQ"),
                Arrays.asList(labels));
        // Chosen on the event thread, as the device's keys are.
        list.setSelectedIndex(4, true);
        // Sent through callSerially so the choice runs on the event thread.
        Display.getDisplay(app).callSerially(() -> access().commandAction(List.SELECT_COMMAND, list));
        alertWith("ICQ");
    }

    @Test
    public void unknownTypeIsAskedForOnceThenLoadedFromStorage() throws Exception {
        MessengerAccount asked = MessengerAccount.load((byte) 42);
        assertEquals("", asked.name);
        // The same object comes back while its name is pending, so the server is asked only once.
        assertSame(asked, MessengerAccount.load((byte) 42));
        named(42, "Account 42");
        waitUntil("stored", () -> Storage.load("ACT42") != null);
        // Once the server answers, the blank icon is replaced.
        assertNotSame(ImageUtil.blankImage, asked.icon);

        // Removing the account from the list forces the next load to read Storage.
        MessengerAccount.getAll().removeElement(asked);
        MessengerAccount stored = MessengerAccount.load((byte) 42);
        assertNotSame(asked, stored);
        assertEquals("Account 42", stored.name);
        // The icon read back from Storage is 16 pixels wide.
        assertEquals(16, stored.icon.getWidth());
        assertNull(MessengerAccount.load((byte) 0));
        // Removed again so other tests get a fresh load.
        MessengerAccount.getAll().removeElement(stored);
    }

    @Test
    public void smsReachesTheCentreAndNeedsANumber() {
        SmsSender sms = new SmsSender();
        assertTrue(sms.sendSms("5550123", "see you at 8"));
        // The centre records each message as "number|text".
        assertTrue(Devices.SMS_CENTRE.contains("5550123|see you at 8"));
        int sent = Devices.SMS_CENTRE.size();
        // An empty number is refused and nothing reaches the centre.
        assertFalse(sms.sendSms("", "lost"));
        assertEquals(sent, Devices.SMS_CENTRE.size());
    }

    @Test
    public void filesAreSupportedAndPimIsNot() {
        assertTrue(ConnectorFactory.isSupported());
        FileAccess files = ConnectorFactory.get();
        assertTrue(files instanceof LocalFileBrowser);
        // get(true) returns the same browser as get().
        assertSame(files, ConnectorFactory.get(true));
        assertFalse(PimSupport.isPimAvailable());
        assertNull(PimSupport.getPimInstance());
    }

    /**
     * Encodes a group as an int id, a block holding the name and a flags byte of 3, then parses it
     * back into a Group.
     */
    private static Group group(int id, String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        IoUtil.writeInt(b, id);
        IoUtil.writeBlock(b, StringUtil.encode(name));
        b.write(3);
        return new Group(new ByteArrayInputStream(b.toByteArray()));
    }

    /**
     * Writes a packet of that type and values and reads it back, checking that the type survives.
     */
    private static Vector roundTrip(int type, Object... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MessagePacket().build((byte) type, new Vector(Arrays.asList(values))).write(out);
        Packet p = new MessagePacket().read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(type, p.type);
        return p.values;
    }

    private static void assertGroup(int id, String name, Object o) {
        // GroupRef values are unwrapped to their Group, so both forms are checked alike.
        Group g = o instanceof GroupRef ? ((GroupRef) o).group : (Group) o;
        assertEquals(id, g.id);
        assertEquals(name, g.name);
        assertEquals(3, g.flags);
    }

    @Test
    public void packetsReadBackWhatTheyWrite() throws Exception {
        Vector v = roundTrip(1, group(1, "from"), group(2, "to"), "hi there");
        assertEquals(3, v.size());
        assertGroup(1, "from", v.elementAt(0));
        assertGroup(2, "to", v.elementAt(1));
        assertEquals("hi there", v.elementAt(2));

        // Type 21 holds a group reference, a byte and then groups; the first and last are checked.
        v = roundTrip(21, new GroupRef(group(9, "room")), new Byte((byte) 4), group(1, "a"), group(2, "b"), group(3, "c"));
        assertEquals(5, v.size());
        assertGroup(9, "room", v.elementAt(0));
        assertEquals(new Byte((byte) 4), v.elementAt(1));
        assertGroup(3, "c", v.elementAt(4));

        v = roundTrip(28, new GroupRef(group(9, "room")), group(1, "a"), group(2, "b"));
        assertEquals(3, v.size());
        assertGroup(9, "room", v.elementAt(0));
        assertGroup(2, "b", v.elementAt(2));
    }

    @Test
    public void entriesOfType22AreTaggedFields() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Layout: the type byte, the room group, a short count of entries, then for each entry a
        // count of fields followed by that many tag-and-block pairs.
        b.write(22);
        group(9, "room").write(b, 0);
        IoUtil.writeShort(b, 2);
        byte[][] first = { { 1 }, StringUtil.encode("topic"), { 3 }, StringUtil.encode("skipped"), { 2 }, StringUtil.encode("news") };
        // The first entry has three fields: tag 1 gives the name, tag 2 the value, and tag 3 is
        // read past.
        b.write(3);
        for (int i = 0; i < first.length; i += 2) {
            b.write(first[i][0]);
            IoUtil.writeBlock(b, first[i + 1]);
        }
        // The second entry has just one field, a tag 2 value, so its name stays null.
        b.write(1);
        b.write(2);
        IoUtil.writeBlock(b, StringUtil.encode("only a value"));
        Vector v = new MessagePacket().read(new ByteArrayInputStream(b.toByteArray())).values;
        assertEquals(3, v.size());
        assertGroup(9, "room", v.elementAt(0));
        NamedPayload one = (NamedPayload) v.elementAt(1), two = (NamedPayload) v.elementAt(2);
        assertEquals("topic", one.name);
        assertEquals("news", one.value);
        assertNull(two.name);
        assertEquals("only a value", two.value);
    }
}
