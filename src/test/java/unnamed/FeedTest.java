package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The feed: opening it, posting texts and photos, a friend's posts with their links, and the
 * rules of the type-4 reply, the link actions and the filter.
 */
public class FeedTest extends AppTest {

    /**
     * Set once in start and kept for the whole class, so a test sees what earlier tests left
     * unless it changes the filter.
     */
    private static FeedScreen feed;

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
        // Picking by index ties the class to the order of the main screen's items.
        app.mainScreen.onClick((BaseItem) app.mainScreen.items.elementAt(1)); // Feed
        feed = FeedScreen.getInstance();
        // Waiting for menuCommands as well means the server-supplied menu is present before any
        // test reads it.
        waitUntil("feed shown", () -> app.current == feed && feed.menuCommands != null);
    }

    @Test
    public void opensWithServerMenuAndPostsTextsNewestFirstButNotEmptyOnes() throws Exception {
        // The server menu is expected to end with a "-" entry and start with Help, and Help must
        // also reach the screen's own menu.
        Command last = (Command) feed.menuCommands.lastElement();
        assertEquals("-", last.getLabel());
        assertEquals("Help", ((Command) feed.menuCommands.elementAt(0)).getLabel());
        assertTrue(feed.getMenuItems().contains(feed.menuCommands.elementAt(0)));

        // The loop keeps the last TextInputItem it meets, so with several fields the lowest one is
        // used; it stays null if there is none.
        TextInputItem field = null;
        for (int i = 0; i < feed.items.size(); i++) {
            field = feed.items.elementAt(i) instanceof TextInputItem ? (TextInputItem) feed.items.elementAt(i) : field;
        }
        for (String text : new String[] { "first", "second" }) {
            feed.onClick(field);
            type(text);
            // The field is cleared as soon as the post is submitted, before the server has
            // answered.
            assertEquals("", field.getText());
        }
        // Once "Posting" is gone, both posts have come back from the server, and only then is
        // their order checked.
        waitUntil("stored posts", () -> textOf(feed).indexOf("Posting") < 0 && textOf(feed).indexOf("first") >= 0);
        String shown = textOf(feed);
        // Newest first: "second" was posted after "first", so it must appear earlier in the screen
        // text.
        assertTrue(shown.indexOf("second") < shown.indexOf("first"));
        int count = entries().size();
        feed.onClick(field);
        // Submitting empty text must add no entry, so the count taken just before stays the same.
        type("");
        assertEquals(count, entries().size());
    }

    @Test
    public void showsFriendsPostsTwentyThenMoreAndFollowsTheirLinks() throws Exception {
        // Switching to a new filter name first empties the list, so the counts below see only B's
        // posts.
        feed.setFilter("friends");
        OtherUser b = OtherUser.register(server.getPort());
        b.send(1, "f", 105, app.username);
        for (int i = 101; i <= 125; i++) {
            b.send(3, "p" + i, 11, "b" + i);
        }
        b.send(1, null, 104);
        b.receive(1, 106);
        press(feed, "Refresh");
        // Twenty per page: of b101..b125 the first page holds b125 down to b106, which leaves b105
        // and the four below it for View More.
        waitUntil("twenty posts", () -> textOf(feed).indexOf("b125") >= 0 && entries().size() == 20);
        assertFalse(textOf(feed).indexOf("b105") >= 0);
        feed.onClick((BaseItem) feed.items.lastElement()); // View More
        waitUntil("all posts", () -> textOf(feed).indexOf("b101") >= 0);

        PostEntry post = find("b124");
        feed.onClick(post.view);
        choose("Like");
        alertWith("Posted");
        // After Like the link relabels to Unlike, and the comment count in front of it is still 0.
        waitUntil("Unlike", () -> textOf(feed).indexOf("0 | Unlike | Comment") >= 0);
        press(feed, "Refresh");
        // A refresh replaces the entry object, so find must return a new PostEntry, and that entry
        // now carries state bit 2 from the server.
        waitUntil("liked on the server", () -> find("b124") != post && find("b124").hasState((byte) 2));
        feed.onClick(find("b124").view);
        choose("Unlike");
        waitUntil("Like again", () -> !find("b124").hasState((byte) 2) && textOf(feed).indexOf("Unlike") < 0);
        feed.onClick(find("b124").view);
        choose("Comment");
        type("nice one");
        // The posted comment raises the count shown before the links from 0 to 1.
        waitUntil("counted", () -> textOf(feed).indexOf("1 | Like | Comment") >= 0);

        // a single followable link: a web address opens the web link screen, an app link its module
        feed.setFilter("single");
        // Each link is given as label, url and flags; flag 1 here makes clicking the post follow
        // its single link.
        PostEntry web = entry("Web", new byte[] { 9 }, 1, "Open", "http://127.0.0.1/page", 1);
        PostEntry chat = entry("Chat", new byte[] { 10 }, 1, "Chat", "mochat:StartChat?userId=" + b.id, 1);
        reply(0, web, chat);
        feed.onClick(web.view);
        // A web address opens WebLinkScreen with the url unchanged; the app link in the next entry
        // opens a ChatScreen instead.
        assertEquals("http://127.0.0.1/page", ((WebLinkScreen) app.current).url);
        feed.show();
        feed.onClick(chat.view);
        assertTrue(app.current instanceof ChatScreen);
        feed.show();
        b.close();
    }

    @Test
    public void postsPhotoWithThumbnailAndAFailedPostStaysMarkedWithoutBlockingRequests() throws Exception {
        // A real 40x30 PNG paired with a separate 8x8 thumbnail, so that the placeholder
        // (thumbnail) can be told apart from the stored entry (decoded image, width 40).
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        FileItem file = new FileItem("file:///c/a.png", "a.png", png.toByteArray(), 0, 0);
        file.thumbnail = Image.createImage(8, 8);
        feed.setFilter("photo");
        PostEntry placeholder;
        synchronized (feed.items) { // holds the reply back
            feed.onFilePicked(file);
            // Still inside the lock, the placeholder must already be the first entry, hold the
            // thumbnail as object 0 and show Posting....
            placeholder = (PostEntry) entries().elementAt(0);
            assertTrue(placeholder.record.getObject((byte) 0) == file.thumbnail);
            assertTrue(textOf(feed).indexOf("Posting...") >= 0);
        }
        waitUntil("stored photo", () -> entries().elementAt(0) != placeholder
                && ((PostEntry) entries().elementAt(0)).record.getObject((byte) 0) != null);
        assertEquals(40, ((Image) ((PostEntry) entries().elementAt(0)).record.getObject((byte) 0)).getWidth());

        // An empty file makes the post fail, so that the entry ends up marked Failed.
        feed.onFilePicked(new FileItem(new byte[0]));
        waitUntil("failed", () -> textOf(feed).indexOf("Failed") >= 0);
        // A refresh after the failure must still get its answer, which shows as the last button
        // turning into View More, and the Failed entry must stay listed.
        press(feed, "Refresh");
        ButtonItem viewMore = (ButtonItem) feed.items.lastElement();
        waitUntil("reply to refresh", () -> viewMore.label.equals("View More"));
        assertTrue(textOf(feed).indexOf("Failed") >= 0);
    }

    @Test
    public void typeFourReplyRemovesListedVersionsAndAddsNoDoubles() throws Exception {
        feed.setFilter("layout");
        PostEntry a = entry("Gone", new byte[] { 1 }, 0), kept = entry("Kept", new byte[0], 0);
        reply(0, a, kept);
        PostEntry c = entry("Added", new byte[] { 3 }, 0), nul = entry("Null", new byte[] { 4 }, 0);
        nul.record.setObject((byte) 3, null);
        // Three versions are listed for removal: {1}, null and empty. Only {1} matches, so Gone
        // goes while Kept, with an empty version, stays. Double repeats Added's version {3} and is
        // left out. E1 and E2 share an empty version and both get in, as does Null, whose version
        // was cleared. That leaves 5 entries.
        reply(3, new byte[] { 1 }, null, new byte[0], c, entry("Double", new byte[] { 3 }, 0),
                entry("E1", new byte[0], 0), nul, entry("E2", new byte[0], 0));
        String shown = textOf(feed);
        assertFalse(shown.indexOf("Gone") >= 0 || shown.indexOf("Double") >= 0);
        for (String t : new String[] { "Kept", "Added", "E1", "E2", "Null" }) {
            assertTrue(t, shown.indexOf(t) >= 0);
        }
        assertEquals(5, entries().size());
    }

    @Test
    public void actionRepliesCountBeforeTogglingAndReloadOtherwise() throws Exception {
        feed.setFilter("actions");
        String url = "http://127.0.0.1:" + server.getPort() + "/help?";
        PostEntry e = entry("Acts", new byte[] { 7 }, 1, "Both", url, 12, "Other", url, 16);
        reply(0, e);
        // The first link asks for text before sending, and the typed "x" answers that prompt.
        feed.onCommand(command(e, 0), feed);
        type("x");
        // Its reply raises the int at field 0 to 1 and sets byte 0 to 1; the second link instead
        // reloads the feed, which drops this injected entry.
        waitUntil("counted", () -> e.record.getInt((byte) 0) == 1);
        assertEquals(1, e.record.getByte((byte) 0));
        feed.onCommand(command(e, 1), feed);
        waitUntil("reloaded", () -> textOf(feed).indexOf("Acts") < 0);
    }

    @Test
    public void newFilterDropsEntriesAndPendingActionsButTheSameKeepsThem() throws Exception {
        feed.setFilter("one");
        // A bare ServerSocket serves as a slow server: the request stays open until the test
        // writes a reply on the accepted socket.
        ServerSocket slow = new ServerSocket(0);
        PostEntry e = entry("Slow", new byte[] { 8 }, 1, "Like", "http://127.0.0.1:" + slow.getLocalPort() + "/", 8);
        reply(0, e);
        // "ONE" differs from "one" only in case, and the assert below shows the entry is kept, so
        // filter names compare without case.
        feed.setFilter("ONE");
        feed.onCommand(command(e, 0), feed);
        Socket s = slow.accept();
        assertEquals(1, entries().size());
        // A different name clears the entries while the like request is still open.
        feed.setFilter("two");
        assertEquals(0, entries().size());
        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes());
        s.close();
        slow.close();
        // The sleep gives the late reply time to be handled; state byte 0 stays 1 and the label
        // stays Like, so the dropped action left the entry untouched.
        Thread.sleep(500);
        assertEquals(1, e.record.getByte((byte) 0));
        assertEquals("Like", link(e, 0).label);
    }

    @Test
    public void linkFlagsMatchAnyBitAndOnlyLikeableLinksOfFlagEightAreRelabelled() throws Exception {
        // Flags 0x0A are bits 8 and 2. hasFlag(9) is also true because 9 shares bit 8 with it,
        // while 4 and 1 share no bit.
        ContactRecord r = link(entry("", new byte[0], 1, "X", "", 0x0A), 0);
        assertTrue(r.hasFlag(8) && r.hasFlag(9) && r.hasFlag(2));
        assertFalse(r.hasFlag(4) || r.hasFlag(1));
        assertEquals("Like", r.label);
        // With flag 8, state 1 gives Like and state 3 (bits 1 and 2) gives Unlike. State 2,
        // lacking bit 1, keeps its label X, and a link with flag 4 keeps its label even at state
        // 3.
        assertEquals("Unlike", link(entry("", new byte[0], 3, "X", "", 8), 0).label);
        assertEquals("X", link(entry("", new byte[0], 2, "X", "", 8), 0).label);
        assertEquals("Y", link(entry("", new byte[0], 3, "Y", "", 4), 0).label);
    }

    // ----- helpers

    private static Vector entries() {
        Vector v = new Vector();
        // Reads under the lock on feed.items, the same lock the photo test holds, so the list is
        // read in one consistent pass and returned in screen order.
        synchronized (feed.items) {
            for (int i = 0; i < feed.items.size(); i++) {
                Object o = ((BaseItem) feed.items.elementAt(i)).getData();
                if (o instanceof PostEntry) {
                    v.addElement(o);
                }
            }
        }
        return v;
    }

    private static PostEntry find(String text) {
        Vector v = entries();
        for (int i = 0; i < v.size(); i++) {
            // String field 1 holds the post text in these tests; the first match wins and null
            // means no such post.
            if (((PostEntry) v.elementAt(i)).record.getString((byte) 1).equals(text)) {
                return (PostEntry) v.elementAt(i);
            }
        }
        return null;
    }

    /** A POST value as the wire holds it; links are label, url, flags triples. */
    private static PostEntry entry(String text, byte[] version, int state, Object... links) throws Exception {
        // Fields are written in the order the PostEntry constructor reads them: an int 1, the
        // version block, an author block "C", the text block, the longs 0 and 5, an int 0 and the
        // state byte, then an empty block.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        IoUtil.writeInt(b, 1);
        IoUtil.writeBlock(b, version);
        IoUtil.writeBlock(b, StringUtil.encode("C"));
        IoUtil.writeBlock(b, StringUtil.encode(text));
        IoUtil.writeLong(b, 0);
        IoUtil.writeLong(b, 5);
        IoUtil.writeInt(b, 0);
        b.write(state);
        IoUtil.writeBlock(b, new byte[0]);
        // The links must come in whole triples; each one is written as a label block, a url as
        // data and an int of flags.
        IoUtil.writeShort(b, links.length / 3);
        for (int i = 0; i < links.length; i += 3) {
            IoUtil.writeBlock(b, StringUtil.encode((String) links[i]));
            IoUtil.writeData(b, StringUtil.encode((String) links[i + 1]));
            IoUtil.writeInt(b, (Integer) links[i + 2]);
        }
        return new PostEntry(new ByteArrayInputStream(b.toByteArray()));
    }

    /** Hands the feed a type-4 reply: the count of versions to remove, then those and the entries. */
    private static void reply(int removeCount, Object... values) {
        Vector v = new Vector();
        // The remove count leads, so reply(0, a, b) removes nothing and offers a and b as new
        // entries.
        v.addElement(new Integer(removeCount));
        for (Object o : values) {
            v.addElement(o);
        }
        // Handed straight to handleMessage with a null first argument, so no network is involved.
        feed.handleMessage(null, new FeedRequest().build((byte) 4, v));
    }

    private static ContactRecord link(PostEntry e, int i) {
        // Object 2 of a post's record is the Vector of its links as ContactRecords.
        return (ContactRecord) ((Vector) e.record.getObject((byte) 2)).elementAt(i);
    }

    private static ActionCommand command(PostEntry e, int i) {
        // Carries the link's label, its index i and the link itself, so onCommand acts as if the
        // user had chosen that link.
        return new ActionCommand(0, link(e, i).label, Command.SCREEN, i, link(e, i));
    }
}
