package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

/**
 * The friend list, adding and removing friends, block and privacy, and the friend picker, with the
 * app logged in against the server stand-in and other users speaking the wire protocol.
 */
public class FriendsTest extends AppTest {

    /**
     * The singleton friend list screen, fetched once and shared by every test.
     */
    static FriendListScreen list;

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
        list = FriendListScreen.getInstance();
    }

    /** Shows the list, dismissing what an earlier test left over it. */
    static void showList() {
        list.show();
        // The check runs on every poll: any Alert on top is dismissed, and the wait ends only once
        // the list itself is displayed.
        waitUntil("friend list", () -> {
            Displayable d = shown();
            if (d instanceof Alert) {
                access().commandAction(Alert.DISMISS_COMMAND, d);
            }
            return d == list;
        });
    }

    /** The row of that friend, waited for. */
    static ListItem row(String name) {
        // The one-element array lets the lambda pass the row out, while waitUntil keeps rerunning
        // find until it gives a non-null row.
        final ListItem[] found = new ListItem[1];
        waitUntil("row " + name, () -> (found[0] = find(name)) != null);
        return found[0];
    }

    static ListItem find(String name) {
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                ListItem r = (ListItem) list.items.elementAt(i);
                // Matches on getName rather than the row label, so nicknames ("Kay") and unread
                // marks ("* k2") don't stop the lookup.
                if (((Peer) r.getData()).getName().equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Another user who adds the app's user by PIN. */
    static OtherUser friend() throws Exception {
        // The new user sends 105 with the app's username as PIN, waits for the 102 that follows,
        // then for its row to appear.
        OtherUser u = OtherUser.register(server.getPort());
        u.send(1, null, 105, app.username);
        u.receive(1, 102);
        row(u.name);
        return u;
    }

    /** A field of the account as the server stand-in keeps it. */
    static Object account(int id, String field) {
        try {
            Field f = server.getClass().getDeclaredField("accounts");
            f.setAccessible(true);
            Object a = ((Map<?, ?>) f.get(server)).get(id);
            f = a.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(a);
        } catch (Exception e) {
            // Reflection errors become unchecked, so callers inside waitUntil lambdas need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    static void handle(int type, Object... values) {
        Vector v = new Vector();
        for (Object o : values) {
            v.addElement(o);
        }
        // Builds a FriendPacket of that type from the values and hands it to handleMessage with a
        // null first argument.
        FriendService.getInstance().handleMessage(null, new FriendPacket().build((byte) type, v));
    }

    static Peer peer(String query) {
        // Registers the peer with CommunityManager so the list and the picker see it; callers must
        // remove it again.
        Peer p = new Peer(query);
        CommunityManager.getInstance().addSession(p);
        return p;
    }

    @Test
    public void addByPinShowsBothFriendsWithStateAvatarProfileAndServerMenu() throws Exception {
        OtherUser b = OtherUser.register(server.getPort());
        showList();
        press(list, "Add Friend");
        type(b.name);
        alertWith("Request has been sent to " + b.name);
        // B is told of the request by a 102 whose first value is the app's own user.
        assertEquals(me(), ((Peer) b.receive(1, 102).values.elementAt(0)).getId());
        ListItem r = row(b.name);
        waitUntil("avatar", () -> r.icon != null);
        assertEquals("Online", r.detail);

        assertEquals(app.username, MainScreen.getInstance().getTitle());
        // Logging in also sets the main screen title to the username and loads the user's own
        // avatar.
        assertTrue(FriendService.getInstance().selfPeer.getAvatar() != null);
        Vector extra = list.menuCommands;
        // The server menu starts with Help and ends with "-", and Help must also reach the list's
        // menu.
        assertEquals("Help", ((ActionCommand) extra.firstElement()).getLabel());
        assertEquals("-", ((ActionCommand) extra.lastElement()).getLabel());
        assertTrue(list.getMenuItems().contains(extra.firstElement()));
    }

    @Test
    public void badPinIsRefusedAndAKnownNameIsCaughtBeforeAnyRequest() throws Exception {
        showList();
        press(list, "Add Friend");
        // A name nobody registered is refused as a PIN rather than sent as a request.
        type("nobody9");
        alertWith("nobody9 is not a valid PIN");
        showList();
        // Known here but not on the server: only the local check can call it a duplicate.
        Peer ghost = peer("userId=9001&name=ghost");
        press(list, "Add Friend");
        type("ghost");
        alertWith("This friend is already in your list.");
        CommunityManager.getInstance().removeSession(ghost);
    }

    @Test
    public void deleteAsksThenRemovesTheCheckedFriendHereAndOnTheServer() throws Exception {
        OtherUser b = friend();
        showList();
        press(list, "Delete");
        // Entering delete mode checks rows in advance (see the next test), so Select None leaves
        // only B checked after the click.
        press(list, "Select None");
        list.onClick(row(b.name));
        // Delete is chosen from the device menu so the confirmation path of a key press is
        // exercised.
        fromMenu("Delete");
        press(alertWith("Confirm to delete?"), "Yes");
        // Both the row and delete mode must be gone: selection returns to null.
        waitUntil("row gone", () -> find(b.name) == null && list.selection == null);
        assertNull(CommunityManager.getInstance().findById(b.id));
        // On the server, B's friends set must no longer hold the app's user.
        waitUntil("removed on the server", () -> !((Set<?>) account(b.id, "friends")).contains(me()));
    }

    @Test
    public void deleteModeBranchesAndPresenceNewsKeepingChecksAndFocus() throws Exception {
        OtherUser b = friend();
        OtherUser c = friend();
        showList();
        press(list, "Delete");
        // Delete mode sets selection to removeCommand and starts with rows checked.
        assertSame(list.removeCommand, list.selection);
        assertTrue(row(b.name).selected);
        press(list, "Select All");
        assertEquals(list.items.size(), list.countSelected());
        press(list, "Select None");
        // Delete with nothing checked stays on the list without asking for confirmation.
        press(list, "Delete");
        assertSame(list, shown());
        list.onClick(row(b.name));
        list.setFocus(row(b.name));
        // Closing C makes the server report it offline, and the check and focus set on B just
        // before must survive that update.
        c.close();
        waitUntil("offline", () -> "Offline".equals(row(c.name).detail));
        assertTrue(row(b.name).isSelected() && row(c.name).selected);
        assertSame(row(b.name), list.getCurrentItem());
        // Back leaves the mode first, then the screen.
        press(list, "Back");
        assertNull(list.selection);
        assertFalse(row(b.name).selected || row(b.name).isSelected());
        assertSame(list, shown());
        press(list, "Back");
        assertSame(app.mainScreen, shown());
    }

    @Test
    public void blockUnblockAndPrivacyGoToTheServer() throws Exception {
        OtherUser b = friend();
        showList();
        list.setFocus(row(b.name));
        press(list, "Block");
        // Block and Unblock act on the focused row; the result is read from the app's own account
        // on the server.
        waitUntil("blocked", () -> blocked(b.id));
        press(list, "Unblock");
        waitUntil("unblocked", () -> !blocked(b.id));
        press(list, "Privacy");
        choose("Nobody");
        // Nobody is stored on the server as '3'.
        waitUntil("privacy 3", () -> privacy() == '3');
        press(list, "Privacy");
        choose("Ask me");
        // "Ask me" is stored as '4', not '0'.
        waitUntil("privacy 0 as 4", () -> privacy() == '4');
    }

    static boolean blocked(int id) {
        return ((Set<?>) account(me(), "blocked")).contains(id);
    }

    static byte privacy() {
        // The account keeps privacy as a Byte, so this unboxes it.
        return (Byte) account(me(), "privacy");
    }

    @Test
    public void searchShowsOnlyMatchingFriendsAndFocusAndDeleteActOnThemAlone() throws Exception {
        OtherUser b = friend();
        OtherUser c = friend();
        showList();
        list.setFocus(row(b.name));
        press(list, "Search");
        type(c.name);
        // The search hides rows that don't match instead of removing them.
        waitUntil("filtered", () -> !row(b.name).visible && row(c.name).visible);
        // The focus set on B is dropped once B is hidden.
        assertNull(list.getCurrentItem());
        press(list, "Delete");
        press(list, "Select All");
        // Select All checks only visible rows, so just C counts.
        assertEquals(1, list.countSelected());
        press(list, "Delete");
        press(alertWith("Confirm to delete?"), "Yes");
        waitUntil("only the shown row gone", () -> find(c.name) == null && list.selection == null);
        // B stays both on the list and in its server friends set.
        assertTrue(find(b.name) != null && ((Set<?>) account(b.id, "friends")).contains(me()));
        press(list, "Search");
        type("");
        // An empty search brings every row back.
        waitUntil("all", () -> row(b.name).visible && list.getSelectedCount() == list.items.size());
    }

    /** Chooses the command in the device's menu, on the device's event thread as a key does. */
    static void fromMenu(String label) {
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        List menu = picker();
        menu.setSelectedIndex(indexOf(menu, label), true);
        // callSerially runs the selection on the display's event thread rather than the test
        // thread.
        Display.getDisplay(app).callSerially(() -> access().commandAction(List.SELECT_COMMAND, menu));
    }

    static List picker() {
        waitUntil("picker", () -> shown() instanceof List);
        return (List) shown();
    }

    /** The test peers the picker offers for the filter, as "name" or "name*" when pre-selected. */
    static String offered(int filter, IdList selected) throws Exception {
        // Shows the picker in its multiple-choice form for the given filter with those ids
        // pre-checked, and no result target.
        CommunityManager.getInstance().showFriendPicker(true, filter, selected, null, 0);
        List l = picker();
        String s = "";
        for (int i = 0; i < l.size(); i++) {
            // Only names starting with "p" count, so peers left by other tests don't change the
            // result.
            s += l.getString(i).startsWith("p") ? l.getString(i) + (l.isSelected(i) ? "* " : " ") : "";
        }
        // Cancel closes the picker without a result.
        press(l, "Cancel");
        return s.trim();
    }

    @Test
    public void pickerFiltersByStatusAndFlagPreselectsAndReturnsIds() throws Exception {
        showList();
        Peer[] p = { peer("userId=9100&name=p0&status=0&flag=0"), peer("userId=9101&name=p1&status=1&flag=0"),
                peer("userId=9102&name=p2&status=2&flag=0"), peer("userId=9103&name=p3&status=3&flag=0"),
                peer("userId=9109&name=p9&status=9&flag=1") };
        IdList none = new IdList();
        // Filter 0 offers all five, whatever their status or flag.
        assertEquals("p0 p1 p2 p3 p9", offered(0, none));
        assertEquals("p1", offered(1, none));
        // Filters 1, 2, 4 and 8 pick status 1, 0, 2 and 3; 16 picks the flag-1 peer and 32 every
        // flag-0 peer.
        assertEquals("p0", offered(2, none));
        assertEquals("p2", offered(4, none));
        assertEquals("p3", offered(8, none));
        assertEquals("p9", offered(16, none));
        assertEquals("p0 p1 p2 p3", offered(32, none));
        IdList chosen = new IdList();
        chosen.add(9102);
        chosen.add(9109);
        // Bits combine: 2|4|16 offers p0, p2 and p9, and the ids in chosen come up checked.
        assertEquals("p0 p2* p9*", offered(2 | 4 | 16, chosen));

        final Object[] got = new Object[2];
        ResultTarget target = new ResultTarget() {
            public void run() {
                got[0] = request.args[0];
                got[1] = new Integer(request.index);
            }
        };
        // Filter 6 (2|4) doesn't offer p9, so only 9102 of the chosen ids can come back; the 7
        // passes through as request.index.
        CommunityManager.getInstance().showFriendPicker(true, 6, chosen, target, 7);
        press(picker(), "OK");
        waitUntil("result", () -> got[0] != null);
        // The picked ids arrive as a String in args[0].
        assertEquals("9102", got[0]);
        assertEquals(7, got[1]);
        for (Peer x : p) {
            CommunityManager.getInstance().removeSession(x);
        }
    }

    @Test
    public void result105ShowsItsMessageOrTheServerText() throws Exception {
        showList();
        Peer someone = new Peer("userId=9200&name=someone");
        // Code 9 without text shows nothing, and the list stays on screen.
        handle(105, new Byte((byte) 9), someone);
        assertSame(list, shown());
        // Code 3 brings the duplicate-friend message.
        handle(105, new Byte((byte) 3), someone);
        alertWith("This friend is already in your list.");
        // When a text follows, that text is shown in the alert.
        handle(105, new Byte((byte) 9), someone, "Try later");
        alertWith("Try later");
    }

    @Test
    public void list102UpdatesKnownFriendsAndAddsNewOnes() throws Exception {
        showList();
        Peer known = peer("userId=9300&name=k1&status=1");
        Image face = Image.createImage(4, 4);
        // Object 0 of a peer's properties is its avatar, which the update must keep.
        known.properties.setObject((byte) 0, face);
        Peer bare = peer("userId=9301&name=k2&status=1");
        handle(102, new Peer("userId=9300&name=k1&nick=Kay&status=2"), new Peer("userId=9301&name=k2&status=0"),
                new Peer("userId=9302&name=k3&status=1"));
        Peer added = CommunityManager.getInstance().findById(9302);
        waitUntil("avatars", () -> added != null && added.getAvatar() != null && bare.getAvatar() != null);
        assertSame(known, CommunityManager.getInstance().findById(9300));
        assertSame(face, known.getAvatar());
        // The known peer stays the same object; its nick becomes the label, and status 2 reads
        // Away.
        assertEquals("Kay", row("k1").label);
        assertEquals("Away", row("k1").detail);
        assertEquals("Offline", row("k2").detail);
        assertEquals("k3", row("k3").label);
        // markUnread takes the id as a String and puts "* " in front of that friend's label.
        list.markUnread("9301");
        assertEquals("* k2", row("k2").label);
        for (int id = 9300; id < 9303; id++) {
            CommunityManager.getInstance().removeSession(CommunityManager.getInstance().findById(id));
        }
    }
}
