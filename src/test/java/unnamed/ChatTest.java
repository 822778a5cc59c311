package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat between the app (A) and a second user (B) through the server stand-in, and the chat
 * screen's rules on a chat with a user the server does not know.
 */
public class ChatTest extends AppTest {

    static OtherUser b;

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
        b = OtherUser.register(server.getPort());
        b.send(1, null, 105, app.username);
        waitUntil("B listed", () -> FriendListScreen.getInstance().items.size() > 0);
    }

    /** Opens the chat with B from the friend list. */
    static ChatScreen chatWithB() {
        FriendListScreen list = FriendListScreen.getInstance();
        list.show();
        list.onItemSelected((ListItem) list.items.elementAt(0));
        return (ChatScreen) app.current;
    }

    /** B's next chat packet of that sub-type (and text, when given); others are skipped. */
    static Packet toB(int sub, String text) throws Exception {
        while (true) {
            Packet p = b.receive(1, 1);
            if (((Number) p.values.elementAt(1)).intValue() == sub
                    && (text == null || text.equals(StringUtil.decode((byte[]) p.values.elementAt(2))))) {
                return p;
            }
        }
    }

    static void fromB(String key, int sub, byte[] data) throws Exception {
        b.send(1, key, 1, me(), (byte) sub, data);
    }

    static MessageItem itemOf(ChatScreen chat, ChatMessage m) {
        for (int i = 0; i < chat.items.size(); i++) {
            if (((BaseItem) chat.items.elementAt(i)).getData() == m) {
                return (MessageItem) chat.items.elementAt(i);
            }
        }
        return null;
    }

    static TextItem body(ChatScreen chat, ChatMessage m) {
        return (TextItem) itemOf(chat, m).parts.lastElement();
    }

    /** A chat with a user the server does not know, so that what it sends goes nowhere. */
    static ChatSession strangerChat(int id) {
        return (ChatSession) ChatHub.getInstance().createView("s" + id, "S", true, new Peer("userId=" + id + "&name=s" + id + "&features=8"));
    }

    @Test
    public void writtenTextReachesFriendAndTurnsDeliveredThenRead() throws Exception {
        ChatScreen chat = chatWithB();
        press(chat, "Write");
        toB(4, "\u0001");
        type("hello");
        toB(0, "hello");
        String key = b.lastKey;
        ChatMessage sent = chat.lastMessage;
        assertEquals(key, sent.id);
        waitUntil("delivered", () -> sent.status == 1);
        fromB(key, 6, NativeMessage.READ);
        waitUntil("read", () -> sent.status == 2);
        press(chat, "Write");
        toB(4, "\u0001");
        type("");
        toB(4, "\u0002");
        assertSame(sent, chat.lastMessage);
    }

    @Test
    public void friendsTextShowsUnderTheirNameAndIsConfirmedReadOnceSeen() throws Exception {
        fromB("m1", 0, StringUtil.encode("hi A"));
        Peer peerB = CommunityManager.getInstance().findById(b.id);
        waitUntil("chat made", () -> peerB.getChat() != null && peerB.getChat().screen.lastMessage != null);
        ChatScreen chat = peerB.getChat().screen;
        assertShows(chat, b.name + " hi A");
        assertEquals(b.name, chat.getTitle());
        BaseScreen.openUrl("moapp:mochat:StartChat?userId=" + b.id);
        assertSame(chat, app.current);
        do {
            toB(6, "\u0002");
        } while (!"m1".equals(b.lastKey));
    }

    @Test
    public void typingNoticeAndTheOtherSideEndingTheChat() throws Exception {
        ChatScreen chat = chatWithB();
        fromB(null, 4, new byte[] {1});
        waitUntil("typing", chat::isTypingShown);
        fromB(null, 4, new byte[] {2});
        waitUntil("typing over", () -> !chat.isTypingShown());
        fromB("e1", 5, new byte[] {1});
        assertShows(chat, b.name + " has ended the chat.");
        assertTrue(chat.closed);
    }

    @Test
    public void endChatAsksFirstThenLeavesAndTellsTheFriend() throws Exception {
        ChatScreen chat = chatWithB();
        press(chat, "Write");
        type("bye");
        press(chat, "End Chat");
        choose("No");
        assertSame(chat, app.current);
        press(chat, "End Chat");
        choose("Yes");
        waitUntil("friend list", () -> app.current == FriendListScreen.getInstance());
        assertNull(CommunityManager.getInstance().findById(b.id).getChat());
        assertArrayEquals(new byte[] {1}, (byte[]) toB(5, null).values.elementAt(2));
    }

    @Test
    public void clearJumpPingSmileysAndPhrases() throws Exception {
        ChatScreen chat = chatWithB();
        press(chat, "Clear Chat");
        choose("Yes");
        assertNull(chat.lastMessage);
        for (Object item : chat.items) {
            assertFalse(item instanceof MessageItem);
        }
        Main.MORANGE.touchMenu = new SoftKeyBar(); // the composer is then a picture part
        ChatScreen touch = strangerChat(908).screen;
        Main.MORANGE.touchMenu = null;
        touch.show();
        press(touch, "Clear Chat");
        choose("Yes");
        assertTrue(touch.items.elementAt(3) instanceof SnapshotPart);
        chat.show();
        RichText.showSmileys(chat);
        choose(":-D");
        toB(0, ":-D");
        PhrasesMenu.show(chat);
        choose("Thank you!");
        toB(0, "Thank you!");
        for (int i = 0; i < 20; i++) {
            chat.addMessage(ChatScreen.systemSender, "line " + i, null, null);
        }
        chat.layout();
        chat.scrollTo(0);
        press(chat, "Jump to Bottom");
        assertTrue(chat.isAtBottom());
        chat.setTitle("old");
        press(chat, "Ping");
        waitUntil("fresh name", () -> b.name.equals(chat.getTitle()));
    }

    @Test
    public void messageMenuCopiesOffersLinksAndBroadcasts() throws Exception {
        ChatScreen chat = chatWithB();
        fromB("u1", 0, StringUtil.encode("http://127.0.0.1/help"));
        assertShows(chat, "http://127.0.0.1/help");
        MessageItem link = itemOf(chat, chat.lastMessage);
        chat.onClick(link);
        choose("Open URL");
        chat.onClick(link);
        choose("Copy");
        assertEquals("http://127.0.0.1/help", InputDialog.clipboard);
        chat.openWriteDialog();
        waitUntil("write dialog", () -> shown() instanceof TextBox);
        press(shown(), "Paste");
        press(shown(), "OK");
        toB(0, "http://127.0.0.1/help");
        chat.onClick(itemOf(chat, chat.addMessage("", "plain", null, null)));
        waitUntil("menu", () -> shown() instanceof List);
        List menu = (List) shown();
        assertEquals("Broadcast", menu.getString(0));
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals("Open URL", menu.getString(i));
        }
        choose("Broadcast");
        waitUntil("picker", () -> shown() instanceof List && ((List) shown()).getTitle().equals("Select Friends"));
        List picker = (List) shown();
        picker.setSelectedIndex(0, true);
        press(picker, "OK");
        toB(0, "plain");
    }

    @Test
    public void cameraPictureReachesFriendAndTurnsDelivered() throws Exception {
        ChatScreen chat = chatWithB();
        press(chat, "Send");
        choose("Picture");
        byte[] png = (byte[]) toB(2, null).values.elementAt(2);
        assertTrue(ImageUtil.isPng(png, 0));
        ChatMessage sent = chat.lastMessage;
        assertEquals(b.lastKey, sent.id);
        waitUntil("delivered", () -> sent.status == 1);
    }

    @Test
    public void receivedPictureShowsAndSaveImageWritesIt() throws Exception {
        ChatScreen chat = chatWithB();
        byte[] png = IoUtil.readBytes(getClass().getResourceAsStream("/chat/msn.png"));
        fromB("p1", 2, png);
        waitUntil("picture", () -> chat.items.elementAt(chat.items.size() - 5) instanceof SnapshotPart);
        SnapshotPart picture = (SnapshotPart) chat.items.elementAt(chat.items.size() - 5);
        assertNotNull(picture.icon);
        chat.onClick(picture);
        choose("Save Image");
        waitUntil("folders", () -> app.current instanceof LocalFileBrowser && textOf(app.current).indexOf("c/") >= 0);
        click("c/");
        waitUntil("in c/", () -> app.current.getTitle().endsWith("/c/") && textOf(app.current).indexOf("..") >= 0);
        click("Save to here");
        String at = alertWith("Saved at").getString();
        String path = at.substring(at.indexOf("file:///") + 7);
        File saved = new File(System.getProperty("user.home") + "/.microemulator/filesystem" + path);
        waitUntil("written", () -> saved.length() == png.length);
        assertTrue(Arrays.equals(png, IoUtil.readBytes(new java.io.FileInputStream(saved))));
    }

    static void click(String label) {
        BaseScreen s = app.current;
        for (int i = 0; i < s.items.size(); i++) {
            Object item = s.items.elementAt(i);
            if (item instanceof ListItem && label.equals(((ListItem) item).label)
                    || item instanceof ButtonItem && label.equals(((ButtonItem) item).label)) {
                s.onClick((BaseItem) item);
                return;
            }
        }
        fail("no " + label);
    }

    @Test
    public void readSpreadsBackOverEarlierMessagesDeliveredMarksOnlyItsOwn() {
        ChatScreen chat = strangerChat(901).screen;
        Contact own = new Contact(null, null);
        ChatMessage first = chat.insertMessage("", "1", 0, null, own, "id1", 0, (byte) -1);
        ChatMessage received = chat.insertMessage("S", "r", 0, null, own, null, 0, (byte) -1);
        ChatMessage second = chat.insertMessage("", "2", 0, null, own, "id2", 0, (byte) -1);
        ChatMessage third = chat.insertMessage("", "3", 0, null, own, "id3", 0, (byte) -1);
        chat.markStatus("id2", NativeMessage.DELIVERED[0]);
        assertEquals(0, first.status);
        assertEquals(1, second.status);
        assertEquals(0, third.status);
        chat.markStatus("id2", NativeMessage.READ[0]);
        assertEquals(2, first.status);
        assertEquals(2, second.status);
        assertEquals(0, third.status);
        assertEquals(101, received.status);
        assertSame(Resources.getImage(Resources.STATUS + 2), ((SnapshotPart) itemOf(chat, first).parts.elementAt(2)).icon);
    }

    @Test
    public void keepsAtMost303ItemsDroppingTheOldest() {
        ChatScreen chat = strangerChat(902).screen;
        MessageItem typing = new MessageItem(chat);
        typing.setData(new TypingIndicator());
        chat.addItem(typing);
        ChatMessage oldest = chat.addMessage("S", "0", null, null);
        oldest.extra = "kept";
        while (chat.items.size() < 303) {
            chat.addMessage("S", "n", null, null);
        }
        assertNotNull(itemOf(chat, oldest));
        chat.addMessage("S", "n", null, null);
        ChatMessage newest = chat.addMessage("S", "last", null, null);
        assertEquals(303, chat.items.size());
        assertTrue(chat.items.elementAt(0) instanceof HeaderItem);
        assertSame(typing, chat.items.elementAt(1));
        assertNull(itemOf(chat, oldest));
        assertNull(oldest.extra);
        assertNotNull(itemOf(chat, newest));
    }

    @Test
    public void senderBranchesGiveDirectionColourTitleAndStatus() {
        ChatScreen chat = strangerChat(903).screen;
        ChatMessage system = chat.insertMessage(ChatScreen.systemSender, "s", 0, null, null, null, 0, (byte) -1);
        assertEquals(0, system.direction);
        assertEquals(0x008800, body(chat, system).color);
        assertNull(chat.lastMessage);
        assertFalse(textOfMenu(chat).contains("End Chat"));
        chat.myName = "Al";
        ChatMessage own = chat.insertMessage("", "o", 0, null, null, null, 0, (byte) -1);
        assertEquals(2, own.direction);
        assertEquals(0, own.status);
        assertEquals(0, body(chat, own).color);
        assertEquals("Al", ((TextItem) itemOf(chat, own).parts.elementAt(1)).text);
        ChatMessage named = chat.insertMessage("Bo", "n", Colors.HIGHLIGHT, null, null, null, 0, (byte) -1);
        assertEquals(1, named.direction);
        assertEquals(101, named.status);
        assertEquals(Colors.HIGHLIGHT, body(chat, named).color);
        assertEquals("Bo", ((TextItem) itemOf(chat, named).parts.elementAt(1)).text);
        ChatMessage other = chat.insertMessage(new Object(), "x", -1, null, null, null, 0, (byte) -1);
        assertEquals(0x3366FF, body(chat, other).color);
        assertEquals(ChatScreen.arrow, ((TextItem) itemOf(chat, other).parts.elementAt(1)).text);
        assertSame(other, chat.lastMessage);
        assertTrue(textOfMenu(chat).contains("End Chat"));
    }

    static String textOfMenu(BaseScreen s) {
        StringBuffer t = new StringBuffer();
        java.util.Vector menu = s.getMenuItems();
        for (int i = 0; i < menu.size(); i++) {
            t.append(((javax.microedition.lcdui.Command) menu.elementAt(i)).getLabel()).append(',');
        }
        return t.toString();
    }

    @Test
    public void backClosesUnlessMessagesWereExchangedOrItIsAGroup() throws Exception {
        ChatHub hub = ChatHub.getInstance();
        ChatSession quiet = strangerChat(904), busy = strangerChat(905), ended = strangerChat(906);
        busy.screen.addMessage("S", "hi", null, null);
        ended.screen.addMessage("S", "hi", null, null);
        ended.screen.closed = true;
        byte[] room = {0, 0, 0, 7, 0, 1, 'g', 0};
        ChatSession group = (ChatSession) hub.createView("g", "G", true, new GroupChat(new ByteArrayInputStream(room)));
        for (ChatSession s : new ChatSession[] {quiet, busy, ended}) {
            s.screen.show();
            press(s.screen, "Back");
            assertNotSame(s.screen, app.current);
        }
        assertFalse(hub.getSessions().contains(quiet));
        assertTrue(hub.getSessions().contains(busy));
        assertFalse(hub.getSessions().contains(ended));
        group.screen.show();
        press(group.screen, "Back");
        choose("Go Back");
        assertTrue(hub.getSessions().contains(group));
        group.screen.closed = true;
        group.screen.show();
        press(group.screen, "Back");
        choose("Go Back");
        assertFalse(hub.getSessions().contains(group));
    }

    @Test
    public void nulTerminatedTextIsANoticeShownWithoutItsNul() {
        ChatScreen chat = strangerChat(907).screen;
        ChatMessage notice = chat.insertMessage("S", "joined\0", Colors.HIGHLIGHT, null, null, null, 0, (byte) -1);
        assertEquals(Colors.NOTICE, body(chat, notice).color);
        assertEquals("joined", body(chat, notice).text);
        assertEquals("joined\0", notice.text);
        ChatMessage bare = chat.insertMessage("S", "\0", 0, null, null, null, 0, (byte) -1);
        assertEquals("\0", body(chat, bare).text);
    }
}
