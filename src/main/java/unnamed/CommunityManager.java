/*
 * Keeps the list of known peers and turns chat, status and transfer events into outgoing packets,
 * either to FriendService for a peer or to GroupManager for a group chat. The sessions vector is
 * the shared state, and every read or write of it holds its lock. The constructor registers the
 * object in ObjectRegistry and with BaseScreen, so chat links reach handleUrl. openChat creates or
 * reuses a chat view through the ChatView registered as ChatInterface and keeps it in peer
 * property slot 1. showFriendPicker builds list items from the filtered peers and passes the
 * chosen ids to a ResultTarget.
 */
package unnamed;

import java.util.Vector;

public final class CommunityManager implements TransferCallback, ModuleListener {

    /**
     * Known peers, kept without equal duplicates when added through addSession or openChat.
     */
    private Vector sessions;

    /**
     * Single-byte payloads: status packets (type 4) carry ON_FLAG when status is 1 and OFF_FLAG
     * otherwise, and ONCE_FLAG is the payload of type 5.
     */
    private static final byte[] ON_FLAG = new byte[]{1};
    private static final byte[] OFF_FLAG = new byte[]{2};
    private static final byte[] ONCE_FLAG = new byte[]{1};

    public CommunityManager() {
        sessions = new Vector();
        ObjectRegistry.register(this);
        BaseScreen.register("mochat", this);
    }

    /**
     * Not synchronized itself. getInstance calls it under the class lock, so creating through
     * getInstance yields one instance.
     */
    public static void ensureInstance() {
        if (instance != null) {
            return;
        }
        instance = new CommunityManager();
    }

    public static CommunityManager instance;

    public static synchronized CommunityManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    public final String getName() {
        return "CommunityInterface";
    }

    /**
     * Scans under the sessions lock and returns the first peer with this id, or null.
     */
    public final Peer findById(int id) {
        synchronized (sessions) {
            for (int i1 = 0; i1 < sessions.size(); i1++) {
                Peer peer1;
                if ((peer1 = (Peer) sessions.elementAt(i1)).getId() == id) {
                    return peer1;
                }
            }
            return null;
        }
    }

    /**
     * A null or empty name returns null without scanning. Otherwise it returns the first peer
     * whose name StringUtil.equals the argument.
     */
    public final Peer findByName(String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                Peer peer1;
                if (StringUtil.equals((peer1 = (Peer) sessions.elementAt(i)).getName(), name)) {
                    return peer1;
                }
            }
            return null;
        }
    }

    /**
     * For a peer, clears slot 1, where openChat stores the view. If slot 2 holds a panel, that
     * panel goes to the WebInterface host's onUpdate and the slot is then cleared, even when there
     * is no host. A group chat is removed from GroupManager.
     */
    public final void onStart(Object target) {
        if (target instanceof Peer) {
            Peer peer;
            (peer = (Peer) target).properties.setObject((byte) 1, null);
            if (peer.properties.getObject((byte) 2) != null) {
                SelectionHost host;
                if ((host = (SelectionHost) ObjectRegistry.get("WebInterface")) != null) {
                    host.onUpdate(peer.properties.getObject((byte) 2));
                }
                peer.properties.setObject((byte) 2, null);
            }
        } else if (target instanceof GroupChat) {
            GroupManager.getInstance().remove((GroupChat) target);
        }
    }

    /**
     * A peer gets FriendService command 1 with args [id as Integer, type as Byte, payload]. A
     * group chat is handed to GroupManager, and any other place is ignored. The type codes used
     * here are 0 for encoded text, 2 for data, 4 for status and 5 for the flag message.
     */
    public static void sendPacket(Object place, byte type, byte[] data, String label) {
        if (place instanceof Peer) {
            Vector args;
            (args = new Vector()).addElement(new Integer(((Peer) place).getId()));
            args.addElement(new Byte(type));
            args.addElement(data);
            FriendService.getInstance();
            FriendService.send((byte) 1, args, label, 2, null);
        } else if (place instanceof GroupChat) {
            GroupManager.getInstance().send(place, type, data);
        }
    }

    /**
     * Fills a new args vector from source through IoUtil.copyInto, puts first at index 0, then
     * sends command 0x6d.
     */
    public static void broadcast(Vector source, String first, String label) {
        Vector args = new Vector();
        IoUtil.copyInto(source, args);
        args.insertElementAt(first, 0);
        FriendService.getInstance();
        FriendService.send((byte) 0x6d, args, label, 2, null);
    }

    public final void onRequest(Object target, String text, String label) {
        sendPacket(target, (byte) 0, StringUtil.encode(text), label);
    }

    public final void onData(Object target, byte[] data, String label) {
        sendPacket(target, (byte) 2, data, label);
    }

    /**
     * Only peers get status packets. Status 1 sends ON_FLAG; any other value, such as 0 or 2,
     * sends OFF_FLAG.
     */
    public final void onStatus(Object target, byte status) {
        if (target instanceof Peer) sendPacket(target, (byte) 4, status == 1 ? ON_FLAG : OFF_FLAG, null);
    }

    public final void onMessage(Object target, String label) {
        if (target instanceof Peer) sendPacket(target, (byte) 5, ONCE_FLAG, label);
    }

    public final void onCancel(Object target) {
        if (target instanceof Peer) SessionRouter.getInstance().startSend((Peer) target);
    }

    /**
     * The two checks are independent. For a peer, slot 2 is replaced by the panel the WebInterface
     * host builds from the old value and a homepage URL ending in the id, so id 42 ends in
     * userId=42. With no host the slot stays as it was.
     */
    public final void onFinish(Object tag) {
        if (tag instanceof Peer) {
            Peer peer = (Peer) tag;
            SelectionHost host = (SelectionHost) ObjectRegistry.get("WebInterface");
            if (host != null) {
                peer.properties.setObject((byte) 2,
                        host.createPanel(peer.properties.getObject((byte) 2),
                                "mochat:ViewFriendHomepage?userId=" + ((Peer) tag).getId()));
            }
        }
        if (tag instanceof GroupChat) {
            GroupManager.getInstance();
            GroupManager.open((GroupChat) tag);
        }
    }

    /**
     * Only group chats are handled. When the module registered for url is the WebInterface host,
     * the group's panel is rebuilt for that url. Otherwise the url's registration is dropped.
     */
    public final void onError(Object target, String url) {
        if (target instanceof GroupChat) {
            ModuleListener module;
            if ((module = BaseScreen.find(url)) == ObjectRegistry.get("WebInterface")) {
                GroupChat group = (GroupChat) target;
                SelectionHost host = (SelectionHost) ObjectRegistry.get("WebInterface");
                if (host != null) {
                    group.panel = host.createPanel(group.panel, url);
                }
            } else {
                BaseScreen.unregister(url);
            }
        }
    }

    /**
     * Vector.contains uses equals, so an equal peer is never added twice. Tracking runs outside
     * the lock, even for a peer already present.
     */
    public final void addSession(Peer peer) {
        synchronized (sessions) {
            if (!sessions.contains(peer)) sessions.addElement(peer);
        }
        PresenceTracker.getInstance().track(peer);
    }

    /**
     * Drops the peer from the list and then disconnects it, while removeSessionSilently only drops
     * it.
     */
    public final void removeSession(Peer peer) {
        removeSessionSilently(peer);
        peer.disconnect();
    }

    public final void removeSessionSilently(Peer peer) {
        synchronized (sessions) {
            sessions.removeElement(peer);
        }
    }

    /**
     * Returns early for a null peer or when no ChatView is registered. If an equal peer is already
     * stored, it replaces p, so its properties and chat are used; otherwise p is appended. Friend
     * info is requested when that peer has no avatar.
     */
    public final void openChat(Peer p, boolean s, boolean m) {
        if (p == null) return;
        ChatView view = (ChatView) ObjectRegistry.get("ChatInterface");
        if (view == null) return;
        synchronized (sessions) {
            int i = sessions.indexOf(p);
            if (i < 0) {
                sessions.addElement(p);
            } else {
                p = (Peer) sessions.elementAt(i);
            }
            if (p.getAvatar() == null) FriendService.getInstance().sendFriendInfo(p);
        }
        // With no existing chat, a view is built from property string 0, the display name and the
        // online state, with the peer bound as data, and stored in slot 1. Both a new view and an
        // existing chat are shown only when s is true.
        ChatSession window = p.getChat();
        if (window == null) {
            Object created = view.createView(
                    p.properties.getString((byte) 0),
                    p.getDisplayName(),
                    p.isOnline(),
                    p);
            p.properties.setObject((byte) 1, created);
            if (s) view.show(created);
        } else if (s) {
            view.show(window);
        }
    }

    private static final String URL_PREFIX = "mochat:";
    private static final String URL_OPEN_CHAT_PREFIX = "StartChat";

    /**
     * Returns false only when the prefix is missing or nothing follows it. Any other prefixed URL
     * returns true, even when it is not StartChat. The character right after StartChat is skipped
     * and at least one more must follow: StartChat?userId=7&inScreen=1 builds the peer from
     * userId=7&inScreen=1 and passes true.
     */
    public final boolean handleUrl(String url) {
        if (!StringUtil.startsWith(url, URL_PREFIX)) return false;
        String param = url.substring(URL_PREFIX.length());
        if (StringUtil.isEmpty(param)) return false;
        if (StringUtil.startsWith(param, URL_OPEN_CHAT_PREFIX)
                && param.length() > URL_OPEN_CHAT_PREFIX.length() + 1) {
            String s = param.substring(URL_OPEN_CHAT_PREFIX.length() + 1);
            openChat(new Peer(s), true, StringUtil.indexOf(s, "inScreen=1", 0) >= 0);
        }
        return true;
    }

    // Maps the peer's status to one filter bit; bits 16 and 32 select by the peer's flag.
    private static boolean matchesFilter(Peer peer, int flags) {
        // Zero flags match every peer.
        if (flags == 0)
            return true;
        // Status 0 maps to bit 2, 1 to bit 1, 2 to bit 4 and 3 to bit 8. Any other status leaves j
        // at 0, so only bits 16 and 32 can match. For example, status 2 with flags 6 matches.
        int j = 0;
        switch (peer.properties.getInt((byte) 1)) {
            case 0:
                j = 2;
                break;
            case 1:
                j = 1;
                break;
            case 2:
                j = 4;
                break;
            case 3:
                j = 8;
                break;
        }
        if ((j & flags) != 0)
            return true;
        // When both 16 and 32 are set every peer matches, since the flag is either true or false.
        if ((flags & 16) != 0 && peer.properties.getBoolean((byte) 1))
            return true;
        if ((flags & 32) != 0 && !peer.properties.getBoolean((byte) 1))
            return true;
        return false;
    }

    /**
     * Each IdList entry is an array whose element 1 is an Integer, compared with the peer's
     * property int 0. The scan holds the list's lock.
     */
    private static boolean containsUser(Peer peer, IdList ids) {
        synchronized (ids) {
            for (int i = 0; i < ids.size(); i++) {
                if (peer.properties.getInt((byte) 0) == ((Integer) ids.get(i)[1]).intValue())
                    return true;
            }
            return false;
        }
    }

    /**
     * Gathers the peers that pass filter under the sessions lock and preselects those found in
     * selected. selected must not be null when any peer passes, because containsUser synchronizes
     * on it.
     */
    public final void showFriendPicker(final boolean multi, int filter, final IdList selected, final ResultTarget resultTarget, final int idx) {
        final Vector items = new Vector();
        synchronized (sessions) {
            for (int j = 0; j < sessions.size(); j++) {
                final Peer peer = (Peer) sessions.elementAt(j);
                if (matchesFilter(peer, filter)) {
                    ListItem item = new ListItem(null, peer.getDisplayName(), "", "", 1,
                            peer.getAvatar(), null);
                    item.type = peer.getType();
                    item.setData((Object) peer);
                    if (containsUser(peer, selected))
                        item.setSelected(true);
                    items.addElement(item);
                }
            }
        }
        ListListener listener = new ListListener() {
            private final boolean multiSelect;
            private final ResultTarget target;
            private final int index;

            {
                this.multiSelect = multi;
                this.target = resultTarget;
                this.index = idx;
            }

            // An empty result does nothing. In single mode every returned item's id is taken; in
            // multi mode only items still selected. After reset, idx goes into the request index
            // and the list's string into args[0], then run is called.
            public final void onListUpdated(Vector result) {
                if (result.isEmpty()) return;
                IdList list = new IdList();
                for (int i = 0; i < result.size(); i++) {
                    ListItem item = (ListItem) result.elementAt(i);
                    if (!multiSelect || item.isSelected())
                        list.add(((Peer) item.getData()).getId());
                }
                target.reset();
                target.request.index = this.index;
                target.request.args[0] = list.toString();
                target.run();
            }
        };
        PickerScreen picker = new PickerScreen(listener,
                Strings.get(multi ? "Select Friends" : "Select a Friend"),
                items, false, multi, -1, false, false);
        picker.show();
    }
}
