/*
 * Base class for end-to-end tests that boot the MIDlet in a headless MicroEmulator pointed at a
 * local server, then drive its screens as a user would. Static fields hold the server and the app
 * for the whole test class, and stopServer shuts the server down after all its tests. The helpers
 * poll with waitUntil and read the current displayable once the event queue has drained. They
 * deliver commands, list choices and typed text through the emulator's DisplayAccess, the way key
 * presses would arrive.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;

import Main.MORANGE;
import standin.Server;

/**
 * Runs the app in MicroEmulator without a display, against the server stand-in on loopback.
 * Each test class runs in its own JVM, so each starts the app afresh.
 */
public abstract class AppTest {

    protected static Server server;
    protected static MORANGE app;

    /** Starts the server stand-in and the app, which registers and logs in. */
    protected static void startRegistered() throws Exception {
        // The address handed to the app uses the port the server reports after start.
        server = new Server(0);
        server.start();
        startApp("127.0.0.1:" + server.getPort());
        // Login counts as done only once the connection is up and the main screen is current; the
        // user's own id then arrives separately.
        waitUntil("logged in", () -> app.connection.isConnected() && app.current == app.mainScreen);
        waitUntil("own profile", () -> FriendService.getInstance().selfPeer.getId() > 0);
    }

    protected static void startApp(String serverAddress) throws Exception {
        File jad = File.createTempFile("app", ".jad");
        FileWriter w = new FileWriter(jad);
        // The Server-Address entry carries the server address into the app's JAD properties.
        w.write("MIDlet-Name: Client\nMIDlet-Version: 1.0\nServer-Address: " + serverAddress + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "--impl", "standin.Devices", "--propertiesjad", jad.getPath(), "Main.MORANGE" });
        app = MORANGE.instance;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds; a timeout or an interrupt ends in a test failure
        // that names what was awaited.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app user's id. */
    protected static int me() {
        return FriendService.getInstance().selfPeer.getId();
    }

    /** What the display shows, once queued events are done. */
    protected static Displayable shown() {
        final Object lock = new Object();
        final boolean[] done = { false };
        // callSerially runs after the events already queued, so once it has run the display
        // reflects them.
        Display.getDisplay(app).callSerially(() -> {
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        });
        synchronized (lock) {
            try {
                while (!done[0]) {
                    // The flag is checked under the lock, so a callback that already ran is seen
                    // without waiting; the 100 ms limit bounds each wait.
                    lock.wait(100);
                }
            } catch (InterruptedException e) {
            }
        }
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits for an alert holding the text. */
    protected static Alert alertWith(String text) {
        waitUntil("alert " + text, () -> shown() instanceof Alert && ((Alert) shown()).getString().indexOf(text) >= 0);
        return (Alert) shown();
    }

    @SuppressWarnings("unchecked")
    private static Vector<Command> commands(Displayable d) throws Exception {
        // The displayable's commands are read by reflection on the emulator's getCommands, which
        // the MIDP API does not expose.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(d);
    }

    /** Gives the command of that label to the displayable's listener, as the device does. */
    protected static void press(Displayable d, String label) throws Exception {
        // A BaseScreen's own menu commands are searched first, then the commands added to the
        // displayable.
        if (d instanceof BaseScreen) {
            Vector menu = ((BaseScreen) d).getMenuItems();
            for (int i = 0; i < menu.size(); i++) {
                Command c = (Command) menu.elementAt(i);
                if (c.getLabel().equals(label)) {
                    access().commandAction(c, d);
                    return;
                }
            }
        }
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                access().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Chooses the entry of that label in the popup list that shows. */
    protected static void choose(String label) {
        waitUntil("list with " + label, () -> shown() instanceof List && indexOf((List) shown(), label) >= 0);
        List list = (List) shown();
        // Selecting the entry and then sending SELECT_COMMAND mirrors how an implicit List reports
        // a choice.
        list.setSelectedIndex(indexOf(list, label), true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    protected static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Types the text into the editor that shows and confirms it. */
    protected static void type(String text) throws Exception {
        waitUntil("text box", () -> shown() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) shown();
        box.setString(text);
        // Presses the editor's "OK" command, the label that TextInputItem's editor uses.
        press(box, "OK");
    }

    protected static org.microemu.DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    protected static void assertShows(BaseScreen screen, String text) {
        waitUntil(text + " on " + screen, () -> textOf(screen).indexOf(text) >= 0);
        assertTrue(textOf(screen).indexOf(text) >= 0);
    }

    /** The texts of the screen's items, one a line. */
    protected static String textOf(BaseScreen screen) {
        StringBuffer b = new StringBuffer();
        // Reads the items while holding their Vector's lock, so changes made under that lock wait
        // until the walk ends.
        synchronized (screen.items) {
            for (int i = 0; i < screen.items.size(); i++) {
                Object item = screen.items.elementAt(i);
                if (item instanceof MessageItem) {
                    // A MessageItem contributes the texts of its TextItem parts on one line, each
                    // followed by a space.
                    Vector parts = ((MessageItem) item).parts;
                    for (int j = 0; j < parts.size(); j++) {
                        if (parts.elementAt(j) instanceof TextItem) {
                            b.append(((TextItem) parts.elementAt(j)).text).append(' ');
                        }
                    }
                } else if (item instanceof TextItem) {
                    b.append(((TextItem) item).text);
                } else if (item instanceof ListItem) {
                    b.append(((ListItem) item).label);
                }
                b.append('\n');
            }
        }
        return b.toString();
    }
}
