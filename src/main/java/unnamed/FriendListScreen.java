/*
 * Lists the peers held by PresenceTracker as rows and keeps their labels, states and avatars
 * current. reload rebuilds the rows, and repaintList rewrites each row's text from its Peer. The
 * unread vector of id strings, shared by markUnread, repaintList and onItemSelected, adds a star
 * to chats with news. Both dialogs report back through setAttribute, which uses the SEARCH token
 * to tell search text from an add-friend PIN.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The friend list: one row per followed friend, with name, state and avatar; a star marks
 * chats with news.
 */
public final class FriendListScreen extends ItemListScreen implements SearchListener, AttributeSink {

    /**
     * A single instance, created lazily by getInstance.
     */
    private static FriendListScreen instance;

    /**
     * Indexed by peer property 1; any value outside 0 to 3 shows as Offline.
     */
    private static final String[] STATES = { "Offline", "Online", "Away", "Busy" };
    private static final ActionCommand addCommand = new ActionCommand("Add Friend", Command.SCREEN, 150);
    private static final ActionCommand blockCommand = new ActionCommand("Block", Command.SCREEN, 160);
    private static final ActionCommand unblockCommand = new ActionCommand("Unblock", Command.SCREEN, 170);
    private static final ActionCommand privacyCommand = new ActionCommand("Privacy", Command.SCREEN, 180);
    /**
     * Passed as the dialog data by startSearch only, so setAttribute treats any other data as
     * add-friend text.
     */
    private static final Object SEARCH = new Object();

    static {
        String[] options = { "Ask me", "Everyone", "Friends only", "Nobody" };
        for (int i = 0; i < options.length; i++) {
            // Each privacy child carries its own index as a Byte payload, so choosing "Friends
            // only" makes onCommand send privacy value 2.
            privacyCommand.add(new ActionCommand(0, options[i], Command.SCREEN, i, new Byte((byte) i)));
        }
    }

    /**
     * Holds peer ids as strings, the same form ChatSession.getKey gives for a Peer chat;
     * markUnread never adds a key twice.
     */
    private final Vector unread = new Vector();

    public static synchronized FriendListScreen getInstance() {
        if (instance == null) {
            instance = new FriendListScreen();
        }
        return instance;
    }

    private FriendListScreen() {
        super(Strings.get("Friends"), -1);
        listener = this;
        emptyNotice = "No friends yet.";
    }

    /**
     * Shows the followed friends again. A friend who still has a row keeps it, with its check and
     * focus, so presence news does not undo what the user is doing on the list.
     */
    public void reload() {
        Vector rows = new Vector();
        Vector peers = PresenceTracker.getInstance().peers;
        // The peers lock is held for the whole read, so the loop sees one consistent list.
        synchronized (peers) {
            for (int i = 0; i < peers.size(); i++) {
                Peer peer = (Peer) peers.elementAt(i);
                ListItem row = new ListItem(this, peer.getDisplayName(), "", "", 1, null, peer);
                row.type = peer.getType();
                // While a selection is active, new rows start out selected.
                row.selected = selection != null;
                ListItem old = findItem(row);
                // The old row is kept only if it wraps this same Peer object; otherwise the new
                // row replaces it.
                rows.addElement(old != null && old.getData() == peer ? old : row);
            }
        }
        // Focus is captured before addItems replaces the rows, and it is restored only if that row
        // survived.
        ListItem focused = getCurrentItem();
        addItems(rows, true);
        if (rows.contains(focused)) {
            setFocus(focused);
        }
        repaintList();
    }

    /** The chat of that key has news. */
    public void markUnread(String key) {
        if (!unread.contains(key)) {
            unread.addElement(key);
        }
        repaintList();
    }

    /** Shows the friends' current names, states and avatars. */
    public void repaintList() {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ListItem row = (ListItem) items.elementAt(i);
                Peer peer = (Peer) row.getData();
                int state = peer.properties.getInt((byte) 1);
                // "* " marks a friend whose id string is in unread.
                row.label = (unread.contains(String.valueOf(peer.getId())) ? "* " : "") + peer.getDisplayName();
                row.detail = Strings.get(STATES[state >= 0 && state < 4 ? state : 0]);
                row.icon = peer.getAvatar();
            }
        }
        refreshSelection();
    }

    public void buildMenu(Vector commands) {
        addMenuCommand(commands, addCommand);
        // Block and Unblock need a focused row to act on.
        if (getCurrentItem() != null) {
            addMenuCommand(commands, blockCommand);
            addMenuCommand(commands, unblockCommand);
        }
        addMenuCommand(commands, privacyCommand);
    }

    public boolean onCommand(Command c, Displayable d) {
        ListItem row = getCurrentItem();
        if (c == addCommand) {
            new InputDialog(Strings.get("PIN"), null, 64, TextField.ANY, null).show(this);
        } else if ((c == blockCommand || c == unblockCommand) && row != null) {
            // Unblock sends status 1 and Block sends status 0 for the focused peer.
            FriendService.getInstance().sendStatus((Peer) row.getData(), c == unblockCommand ? (byte) 1 : (byte) 0);
        } else if (c == privacyCommand) {
            showPopup(c.getLabel(), this, privacyCommand.children, 0);
        } else if (c instanceof ActionCommand && ((ActionCommand) c).payload instanceof Byte) {
            FriendService.getInstance().sendPrivacy(((Byte) ((ActionCommand) c).payload).byteValue());
        } else if (c instanceof ActionCommand && ((ActionCommand) c).payload instanceof String) {
            openUrl((String) ((ActionCommand) c).payload);
        } else {
            // Commands this screen does not handle return false.
            return false;
        }
        return true;
    }

    public void startSearch() {
        new InputDialog(Strings.get("Search"), getFilter().text, 64, TextField.ANY, SEARCH).show(this);
    }

    /** The text of the search or of the add-friend dialog. */
    public void setAttribute(String text, Object data) {
        if (data == SEARCH) {
            setFilterText(text);
        } else if (!StringUtil.isEmpty(text.trim())) {
            FriendService.getInstance().addFriend(text.trim());
        }
    }

    /** In selection mode a row is checked; else its chat opens. */
    public void onItemSelected(ListItem row) {
        if (selection != null) {
            // In selection mode the check is toggled and no chat opens.
            row.setSelected(!row.isSelected());
            repaint();
            return;
        }
        Peer peer = (Peer) row.getData();
        // The star is cleared before the chat opens.
        unread.removeElement(String.valueOf(peer.getId()));
        repaintList();
        CommunityManager.getInstance().openChat(peer, true, false);
    }

    public void removeEntry(ListItem row, boolean selected) {
        Peer peer = (Peer) row.getData();
        // The friend is removed on the service and its chat session dropped before the row itself
        // goes.
        FriendService.getInstance().removeFriend(peer);
        CommunityManager.getInstance().removeSession(peer);
        super.removeEntry(row, selected);
    }
}
