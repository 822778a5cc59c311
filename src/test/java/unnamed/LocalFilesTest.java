package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/**
 * Local files on MicroEmulator's file system roots (folders under user.home).
 */
public class LocalFilesTest extends AppTest {

    /**
     * Deleted and rebuilt by start, so every run begins from the same tree.
     */
    static final File T7 = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t7");
    static final byte[] TEXT = "Hello from a text file.\n".getBytes();
    static LocalFileBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        if (T7.exists()) {
            // Reverse order visits children before their parents, because File.delete fails on a
            // folder that still holds entries.
            Files.walk(T7.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        new File(T7, "docs").mkdirs();
        write("saved/old.txt", TEXT);
        write("docs/note.txt", TEXT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40x30 PNG, so its preview can show a snapshot where a text file's cannot.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        write("pics/sunset.png", png.toByteArray());
        write("pics/readme.txt", TEXT);
        startRegistered();
        // The first screen after start is a notice that has to be dismissed before the main screen
        // takes keys.
        press(alertWith("Please take note"), "OK");
        waitUntil("notice closed", () -> shown() == app.mainScreen);
    }

    /**
     * Creates any missing parent folders and returns the file so a caller can adjust it, as the
     * upload test does with its modified time.
     */
    static File write(String name, byte[] data) throws Exception {
        File f = new File(T7, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Runs on the event thread, as a key press does, and waits for what it queued. */
    static void onEvents(Runnable r) {
        Display.getDisplay(app).callSerially(r);
        shown();
    }

    /** Chooses the row or button of that label. */
    static void click(final BaseScreen s, final String label) {
        // The row is looked up again on the event thread because the listing can change between
        // the wait and the run; if it has gone, nothing is clicked.
        waitUntil(label, () -> find(s, label) != null);
        onEvents(() -> {
            BaseItem it = find(s, label);
            if (it != null) {
                s.onClick(it);
            }
        });
    }

    /**
     * Works on a snapshot of the items and matches only ButtonItem and ListItem labels; any other
     * item yields null, which never equals the label. The first match wins.
     */
    static BaseItem find(BaseScreen s, String label) {
        for (Object it : s.items.toArray()) {
            if (label.equals(it instanceof ButtonItem ? ((ButtonItem) it).label : it instanceof ListItem ? ((ListItem) it).label : null)) {
                return (BaseItem) it;
            }
        }
        return null;
    }

    /** No listing, preview or transfer of the browser running. */
    static boolean idle() {
        // A thread counts as busy when its class name or any stack frame names the browser class,
        // which also covers the browser's own nested classes.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String trace = t.getClass().getName() + Arrays.toString(t.getStackTrace());
            if (trace.indexOf("unnamed.LocalFileBrowser") >= 0) {
                return false;
            }
        }
        return true;
    }

    static void showsFolder(String path) {
        waitUntil(path, () -> idle() && app.current == browser && browser.getTitle().equals(path.length() > 8 ? path : "Local Files"));
    }

    /** "Save to here"; the browser closes when the transfer ends. */
    static void saveHere() {
        click(browser, "Save to here");
        waitUntil("browser left", () -> app.current != browser);
    }

    static Runnable pick(FileTransferCallback calls, String[] types) {
        // Returned unrun so goTo can capture the browser before the pick starts.
        return () -> onEvents(() -> ConnectorFactory.get().startPickFile(calls, types, 0));
    }

    /** Opens the browser and goes from the roots into the folders. */
    static void goTo(Runnable open, String... folders) throws Exception {
        // Waits for the previous test's work to end, so the browser it captures is not
        // mid-listing.
        waitUntil("idle", () -> idle());
        browser = (LocalFileBrowser) ConnectorFactory.get();
        open.run();
        waitUntil("listing", () -> idle());
        // At the roots the title is not a file URL, so the climb below is skipped.
        String path = browser.getTitle().startsWith("file:///") ? browser.getTitle() : "file:///";
        while (path.length() > 8) {
            path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
            click(browser, "..");
            showsFolder(path);
        }
        path = "file:///";
        // Folder labels carry their trailing slash, so appending them builds the expected title.
        for (int i = 0; i < folders.length; i++) {
            click(browser, folders[i]);
            showsFolder(path += folders[i]);
        }
    }

    static BaseScreen preview(String name) {
        click(browser, name);
        // A preview counts as shown once the browser is no longer current and its loading thread
        // has finished.
        waitUntil("preview", () -> idle() && app.current != browser);
        return app.current;
    }

    /**
     * Records each callback the browser makes: the picked item, the transfer result as "location
     * name result", and every chunk sent. readChunk serves the source bytes, and sendChunk answers
     * with reply.
     */
    static class Calls implements FileTransferCallback {
        FileItem picked;
        String done;
        byte[] source;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        String sends = "";
        byte reply;
        boolean cancel;

        public void onFilePicked(FileItem item) {
            picked = item;
        }

        public void onFilePreviewPicked(FileItem item) {
        }

        public void onTransferDone(String location, String name, byte result) {
            done = location + " " + name + " " + result;
        }

        public byte[] readChunk(int offset, int length, Object lock, int[] total) {
            if (cancel) {
                // Runs the current screen's last menu command before handing over data, so a
                // download stops after it has started.
                app.current.commandAction((Command) app.current.getMenuItems().lastElement(), app.current); // Cancel
            }
            int n = Math.min(length, source.length - offset);
            // Null once offset reaches the end of source; for a 24-byte source, a read at offset
            // 24 gives n = 0.
            return n <= 0 ? null : Arrays.copyOfRange(source, offset, offset + n);
        }

        public byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock) {
            sends += key + " " + signature + " " + name + " " + size + " " + offset + ";";
            sent.write(data, 0, data.length);
            return reply;
        }
    }

    @Test
    public void browsesIntoFoldersUpAndRefreshesAndKeepsTheLastFolder() throws Exception {
        goTo(() -> click(app.mainScreen, "Local Files"), "c/", "t7/", "pics/");
        click(browser, "..");
        showsFolder("file:///c/t7/");
        // Folders are listed sorted, after "..", with a trailing slash.
        assertEquals("..\ndocs/\npics/\nsaved/\n", textOf(browser));
        write("new.txt", TEXT);
        press(browser, "Refresh");
        // Refresh rereads the folder, and files are listed after the folders.
        waitUntil("new file", () -> textOf(browser).endsWith("saved/\nnew.txt\n"));
        assertEquals("file:///c/t7/", Settings.get("FC_LAST_PATH"));

        // a restart makes a new browser, which opens the kept folder
        browser = new LocalFileBrowser();
        // The new browser opens in the folder saved under FC_LAST_PATH instead of at the roots.
        onEvents(() -> browser.startPickFile((MainScreen) app.mainScreen, null, 0));
        showsFolder("file:///c/t7/");
    }

    @Test
    public void previewsAndHandsThePickedFileToTheCaller() throws Exception {
        goTo(pick((MainScreen) app.mainScreen, null), "c/", "t7/", "pics/");
        BaseScreen p = preview("sunset.png");
        // Both this 40x30 PNG and the 24-byte text file report their size as 1KB.
        assertShows(p, "Filename: sunset.png\nSize: 1KB\n");
        assertTrue(p.items.elementAt(6) instanceof SnapshotPart);
        click(p, "Use File");
        // With the main screen as caller, the chosen file is announced in an alert with its name
        // and size.
        alertWith("sunset.png (1KB)");

        Calls calls = new Calls();
        goTo(pick(calls, null), "c/", "t7/", "docs/");
        p = preview("note.txt");
        assertShows(p, "Filename: note.txt\nSize: 1KB\n");
        assertFalse(p.items.elementAt(6) instanceof SnapshotPart);
        click(p, "Use File");
        waitUntil("picked", () -> calls.picked != null);
        assertEquals("file:///c/t7/docs/note.txt", calls.picked.getFullPath());
        assertArrayEquals(TEXT, calls.picked.data);
    }

    @Test
    public void aFileTooBigCannotBeUsed() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(T7, "docs/big.log"), "rw");
        // setLength makes a 5,000,000-byte file without writing its contents.
        big.setLength(5000000);
        big.close();
        goTo(pick(new Calls(), null), "c/", "t7/", "docs/");
        BaseScreen p = preview("big.log");
        assertShows(p, "File is too big.");
        assertNull(find(p, "Use File"));
    }

    static String visible() {
        String v = "";
        // Every row of the listing is treated as a ListItem; only visible rows are added, one
        // label per line.
        for (Object it : browser.items.toArray()) {
            v += ((ListItem) it).visible ? ((ListItem) it).label + "\n" : "";
        }
        return v;
    }

    @Test
    public void filtersByMediaTypeAndByText() throws Exception {
        goTo(pick(new Calls(), new String[] { ".png" }), "c/", "t7/", "pics/");
        // With a ".png" type list, readme.txt is left out, while ".." stays.
        assertEquals("..\nsunset.png\n", textOf(browser));
        goTo(pick(new Calls(), null), "c/", "t7/", "pics/");
        assertEquals("..\nreadme.txt\nsunset.png\n", textOf(browser));
        // no app code calls filterList, so the test calls it
        browser.filterList("set");
        // The text filter hides rows whose labels lack "set" but keeps ".."; null shows them all
        // again.
        assertEquals("..\nsunset.png\n", visible());
        browser.filterList(null);
        assertEquals("..\nreadme.txt\nsunset.png\n", visible());
    }

    @Test
    public void downloadsIntoTheChosenFolderTheSecondTimeWithASuffixUnlessCancelled() throws Exception {
        Calls calls = new Calls();
        calls.source = TEXT;
        goTo(() -> onEvents(() -> ConnectorFactory.get().startDownload(calls, "report.v2.txt", TEXT.length, null)), "c/", "t7/", "saved/");
        // While saving, the folder's files are not listed: old.txt is absent from the text.
        assertEquals("..\n\n", textOf(browser));
        saveHere();
        alertWith("File saved at:\n/c/t7/saved/");
        assertEquals("file:///c/t7/saved/report.v2.txt report.v2.txt 0", calls.done);

        calls.source = "other".getBytes();
        // Only the part after the last slash is kept as the file's name.
        goTo(() -> onEvents(() -> ConnectorFactory.get().startDownload(calls, "x/report.v2.txt", 5, null)), "c/", "t7/", "saved/");
        saveHere();
        // The name lies between the first space of done and its last two characters, the space and
        // the one-digit result.
        String name = calls.done.substring(calls.done.indexOf(' ') + 1, calls.done.length() - 2);
        // The clash is resolved by putting a suffix before the last extension, leaving the first
        // file untouched.
        assertTrue(name, name.matches("report\\.v2\\(\\w+\\)\\.txt"));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(T7, "saved/report.v2.txt").toPath()));
        assertArrayEquals(calls.source, Files.readAllBytes(new File(T7, "saved/" + name).toPath()));

        calls.cancel = true;
        goTo(() -> onEvents(() -> ConnectorFactory.get().startDownload(calls, "stop", 5, null)), "c/", "t7/", "saved/");
        saveHere();
        alertWith("Cancelled by user.");
        // A cancelled download reports result 1 with the target's URL and name.
        assertEquals("file:///c/t7/saved/stop stop 1", calls.done);
    }

    @Test
    public void savesByTypeIntoTheMediaFolderOrAChosenOne() throws Exception {
        Object[] found = new Object[2];
        // This property names the photo folder, which findMediaFile uses for .png names.
        System.setProperty("fileconn.dir.photos", "file:///c/t7/pics/");
        ConnectorFactory.get().findMediaFile("shot.png", found);
        assertEquals("file:///c/t7/pics/shot.png", found[1]);
        ConnectorFactory.get().findMediaFile("shot.png", found);
        // Looking up the same name again gives a connection to a suffixed name.
        assertTrue(((FileConnection) found[0]).getName().matches("shot\\(\\w+\\)\\.png"));
        Object[] none = new Object[2];
        ConnectorFactory.get().findMediaFile("shot.doc", none);
        System.clearProperty("fileconn.dir.photos");
        ConnectorFactory.get().findMediaFile("shot.png", none);
        // Without the property, no connection is made.
        assertNull(none[0]);

        // as chat's Save Image does then: the user chooses the folder
        goTo(() -> onEvents(() -> ConnectorFactory.get().startDownload(new Calls(), "shot.png", 9, none)), "c/", "t7/", "saved/");
        saveHere();
        assertEquals("file:///c/t7/saved/shot.png", none[1]);
        assertTrue(((FileConnection) none[0]).exists());

        // the chosen folder is gone before the file is made there: the caller learns it at once
        new File(T7, "gone").mkdirs();
        // Prefilled so the assertion proves the browser cleared it.
        Object[] lost = { "x", "y" };
        goTo(() -> onEvents(() -> ConnectorFactory.get().startDownload(new Calls(), "shot.png", 9, lost)), "c/", "t7/", "gone/");
        // Removed after the listing and before Save, so creating the file there fails.
        new File(T7, "gone").delete();
        saveHere();
        assertNull(lost[1]);
    }

    @Test
    public void uploadsInChunksWithTheSignature() throws Exception {
        byte[] data = new byte[250];
        // A fixed seed gives the same 250 bytes on every run.
        new Random(7).nextBytes(data);
        // The modified time is fixed because the expected signature depends on it.
        write("up.bin", data).setLastModified(1000000000000L);
        String url = "file:///c/t7/up.bin";
        String sig = "c403778e0ac93ec0e34210c7d7ab8a6f"; // MD5 of "key" + url + "250" + "1000000000000"
        long free = MORANGE.device.freeMemory;
        MORANGE.device.freeMemory = 1000; // chunks of 100 bytes
        Calls calls = new Calls();
        // no app code calls startUpload, so the test calls it
        ((LocalFileBrowser) ConnectorFactory.get()).startUpload(calls, url, 0, "key");
        alertWith("File uploaded.");
        // 250 bytes in chunks of 100 go out at offsets 0, 100 and 200, each with the same key,
        // signature, name and total size.
        assertEquals("key " + sig + " up.bin 250 0;key " + sig + " up.bin 250 100;key " + sig + " up.bin 250 200;", calls.sends);
        assertArrayEquals(data, calls.sent.toByteArray());
        assertEquals(url + " up.bin 0", calls.done);

        // A non-zero reply from sendChunk ends the upload with result 2 and a failure alert.
        calls.reply = 1;
        calls.done = null;
        ((LocalFileBrowser) ConnectorFactory.get()).startUpload(calls, url, 0, "key");
        alertWith("Uploading failed.");
        assertEquals(url + " up.bin 2", calls.done);

        // resumed from an offset: only the rest of the file is sent
        calls.reply = 0;
        calls.sends = "";
        calls.sent.reset();
        ((LocalFileBrowser) ConnectorFactory.get()).startUpload(calls, url, 100, "key");
        alertWith("File uploaded.");
        assertEquals("key " + sig + " up.bin 250 100;key " + sig + " up.bin 250 200;", calls.sends);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 250), calls.sent.toByteArray());
        MORANGE.device.freeMemory = free;
    }
}
