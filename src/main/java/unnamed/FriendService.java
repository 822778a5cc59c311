/*
 * Runs the friend service on the shared connection. It registers itself as the packet handler for
 * FriendPacket's service id and builds outgoing requests as a type byte plus a Vector of values.
 * It dispatches decoded replies by type. On connect it asks for the friend list, settings and the
 * user's own picture. Replies update peers held by CommunityManager, the user's own Peer and
 * picture, and the friend-list and chat screens. The attachment given to send comes back through
 * getAttachment with the reply, which is how picture replies find their owner. One instance lives
 * in a static field, created through getInstance.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendService implements LifecycleListener, PacketHandler {

    public static FriendService instance;
    /**
     * The user's own picture. It is null until a type 28 reply with no attachment arrives, and
     * while null, onConnected asks for it again.
     */
    public Image avatar = null;
    /**
     * Placeholder with id -1 until a type 106 reply merges the real profile into it.
     */
    public Peer selfPeer = new Peer(-1, Strings.get("Me"));
    /**
     * Set once a type 102 list has been applied; onComplete clears it.
     */
    public boolean listLoaded = false;

    private FriendService() {
        // Assigned first, so any getInstance call made during the rest of construction returns
        // this object instead of building another.
        instance = this;
        CommunityManager.ensureInstance();
        SyncManager.ensureInstance();
        SessionRouter.getInstance();
        MORANGE.instance.connection.handlers.register(FriendPacket.serviceId, this);
    }

    /**
     * Synchronized so that two threads racing on a null instance cannot each construct one.
     */
    public static synchronized FriendService getInstance() {
        if (instance == null) {
            new FriendService();
        }
        return instance;
    }

    public final void onConnected() {
        SyncManager.getInstance().refresh();
        // A picture request with id 0 and no attachment asks for the user's own image; case 28 of
        // handleMessage stores the reply in avatar and selfPeer.
        if (avatar == null) {
            Vector vector = new Vector();
            vector.addElement(new Integer(0));
            vector.addElement(new Short((short) GroupRef.getIconSize()));
            vector.addElement(new Short((short) 0));
            // A fresh key from nextKey lets the connection hand back the null attachment with the
            // reply.
            send((byte) 28, vector, IoUtil.nextKey(), 0, null);
        }
        send((byte) 104, null, null, 0, null);
        Vector vector = new Vector();
        vector.addElement(new Byte((byte) 3));
        send((byte) 101, vector, null, 0, null);
        send((byte) 111, null, null, 0, null);
    }

    public final void onDisconnected() {
    }

    public final void onComplete() {
        // Cancels all sessions and marks the list unloaded, so listLoaded stays false until the
        // next type 102 reply.
        SessionRouter.getInstance().cancelAll();
        listLoaded = false;
    }

    public final void onStatus(String s) {
    }

    /**
     * Asks for a peer's picture at the icon size. Passing the peer as the attachment makes case 28
     * store the image on that peer and repaint the list.
     */
    public final void sendFriendInfo(Peer contact) {
        Vector vector = new Vector();
        vector.addElement(new Integer(contact.getId()));
        vector.addElement(new Short((short) GroupRef.getIconSize()));
        vector.addElement(new Short((short) 0));
        send((byte) 28, vector, IoUtil.nextKey(), 0, contact);
    }

    public final void addFriend(String s) {
        Peer existing;
        // A name already in the local list stops here with an alert, and no request is sent.
        if ((existing = CommunityManager.getInstance().findByName(s)) != null) {
            BaseScreen.app.current.showAlert(Strings.get("This friend is already in your list."), 1);
            return;
        }
        Vector vector = new Vector();
        vector.addElement(s);
        send((byte) 105, vector, null, 2, null);
        BaseScreen.app.current.showDialog(Strings.get("Processing") + "...", 32, null, null);
    }

    public final void sendStatus(Peer contact, byte b) {
        Vector vector = new Vector();
        vector.addElement(new Integer(contact.getId()));
        // Only b == 1 maps to type 107; any other value, e.g. 0, sends type 108.
        send(b == 1 ? (byte) 107 : (byte) 108, vector, null, 2, null);
    }

    public final void removeFriend(Peer contact) {
        Vector vector = new Vector();
        vector.addElement(new Integer(contact.getId()));
        send((byte) 8, vector, null, 2, null);
    }

    public final void sendPrivacy(byte b) {
        Vector vector = new Vector();
        vector.addElement(buildPrivacyPayload(b));
        send((byte) 110, vector, null, 2, null);
    }

    /**
     * Wraps type b and the values in a new FriendPacket and hands key s, mode i and attachment o
     * to the connection. Keys are null except for picture requests.
     */
    public static void send(byte b, Vector vector, String s, int i, Object o) {
        MORANGE.instance.connection.send(s, FriendPacket.serviceId, i, new FriendPacket().build(b, vector), o);
    }

    public final void requestSync() {
        send((byte) 112, null, null, 0, null);
    }

    public final Packet readMessage(int len, InputStream stream) throws IOException {
        // The length is unused; FriendPacket parses its own fields from the stream.
        return new FriendPacket().read(stream);
    }

    /**
     * Values are the peer id, a kind byte and a raw payload. The peer is looked up by id and may
     * not exist yet.
     */
    private void handleChat(Vector vector, String s) {
        if (vector.isEmpty()) {
            return;
        }

        Peer contact = CommunityManager.getInstance().findById(((Integer) vector.elementAt(0)).intValue());
        byte byteValue = (Byte) vector.elementAt(1);
        byte[] bs = (byte[]) vector.elementAt(2);

        // Kinds 0, 2, 3 and 5 continue even without a known peer or open chat. Any other kind,
        // such as 4 or 6, is dropped unless the peer already has a chat.
        if (byteValue != 3 && byteValue != 2 && byteValue != 5 && byteValue != 0 && (contact == null || contact.getChat() == null)) {
            return;
        }

        // Kind 3 carries a peer record as encoded text. It is added as a new peer, or merged into
        // the known one, after property 1 is set to 1.
        if (byteValue == 3) {
            Peer received = new Peer(StringUtil.decode(bs));
            received.properties.setByte((byte) 1, (byte) 1);
            if (contact == null) {
                contact = received;
                CommunityManager.getInstance().addSession(received);
            } else {
                contact.update(received);
            }
            if (contact.getAvatar() == null) {
                sendFriendInfo(contact);
            }
        }

        // Kinds 0, 2 and 5 from an unknown id stop here, since only kind 3 can create the peer.
        if (contact == null) {
            return;
        }

        // Every kind, including 3, needs the registered chat view. When the view exists, a kind 3
        // record also opens a chat below.
        ChatView chatView = (ChatView) ObjectRegistry.get("ChatInterface");
        if (chatView == null) {
            return;
        }

        if (contact.getChat() == null) {
            CommunityManager.getInstance().openChat(contact, false, false);
        }

        // openChat may still leave no chat, so the message is dropped then.
        if (contact.getChat() == null) {
            return;
        }

        // Text, image and close messages record the sender key s on the peer.
        if (byteValue == 0 || byteValue == 2 || byteValue == 5) {
            contact.setSource(s);
            contact.properties.setString((byte) 3, s);
        }

        if (byteValue == 0) {
            String text = StringUtil.decode(bs);
            chatView.setHint(contact.getChat(), text);
            FriendListScreen.getInstance().markUnread(contact.getChat().getKey());
        } else if (byteValue == 2) {
            // The whole payload is decoded as one image and also passed raw to the chat view.
            Image image = ImageUtil.decodeRange(bs, 0, bs.length);
            chatView.setAvatar(contact.getChat(), image, bs, true);
            FriendListScreen.getInstance().markUnread(contact.getChat().getKey());
        } else if (byteValue == 4) {
            // The new state is the payload's first byte, so an empty or null payload is ignored.
            if (bs == null || bs.length <= 0) {
                return;
            }
            chatView.setState(contact.getChat(), bs[0]);
        } else if (byteValue == 5) {
            // Closing happens only when the first payload byte is 1; other values do nothing.
            if (bs != null && bs.length > 0 && bs[0] == 1) {
                chatView.close(contact.getChat());
                FriendListScreen.getInstance().markUnread(contact.getChat().getKey());
            }
        } else if (byteValue == 6 && bs != null && bs.length > 0) {
            contact.getChat().setStatus(s, bs[0]);
        }
    }

    /**
     * Writes a fixed header, then one digit for the option. For example, b = 0 writes 52 ('4') and
     * b = 2 writes 50 ('2'). Values outside 0..3 write no digit.
     */
    private static byte[] buildPrivacyPayload(byte b) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(8);
            IoUtil.writeInt(stream, 0);
            stream.write(0);
            stream.write(1);
            stream.write(3);
            IoUtil.writeShort(stream, 1);
            // The option is sent as an ASCII digit
            switch (b) {
                case 0:
                    stream.write(52);
                    break;
                case 1:
                    stream.write(49);
                    break;
                case 2:
                    stream.write(50);
                    break;
                case 3:
                    stream.write(51);
                    break;
                default:
                    break;
            }
            return IoUtil.toBytes(stream);
        } catch (Exception e) {
            // On any exception the error is logged and null is returned.
            MORANGE.log("F.GCSB: " + e);
        }
        return null;
    }

    public final void handleMessage(String s, Packet message) {
        // Replies that checkResponse rejects are dropped before any handling.
        if (!IoUtil.checkResponse(message, BaseScreen.app.current)) {
            return;
        }

        try {
            Packet packet = (FriendPacket) message;
            // The object given to send under this key, e.g. a Peer for a picture request, or null.
            Object o = MORANGE.instance.connection.getAttachment(s);
            Vector v = packet.values;

            switch (packet.type) {
                case 1:
                    handleChat(v, s);
                    break;
                case 28:
                    // The image bytes sit at index 1 of the reply values.
                    Image image = ImageUtil.decode((byte[]) v.elementAt(1));
                    // The attachment tells whose picture this is: a Peer for a friend, null for
                    // the user's own avatar.
                    if (o instanceof Peer) {
                        ((Peer) o).properties.setObject((byte) 0, image);
                        // A friend's picture is drawn from the list, so the list is repainted.
                        FriendListScreen.getInstance().repaintList();
                    } else if (o == null) {
                        if (selfPeer != null) {
                            selfPeer.properties.setObject((byte) 0, image);
                        }
                        avatar = image;
                    }
                    break;
                case 103:
                    break;
                case 102:
                    // Each entry is a Peer. Unknown ids are added and their picture requested, and
                    // they are announced only when a view is active. Known peers are merged in,
                    // their picture is fetched if missing, and any open chat gets the new display
                    // name.
                    for (int i = 0; i < v.size(); ++i) {
                        Peer received = (Peer) v.elementAt(i);
                        Peer existing = CommunityManager.getInstance().findById(received.getId());
                        if (existing == null) {
                            CommunityManager.getInstance().addSession(received);
                            sendFriendInfo(received);
                            if (MORANGE.activeView != null) {
                                received.announce();
                            }
                            continue;
                        }
                        existing.update(received);
                        if (existing.getAvatar() == null) {
                            sendFriendInfo(existing);
                        }
                        ChatSession chat = existing.getChat();
                        if (chat != null) {
                            ChatView chatView = (ChatView) ObjectRegistry.get("ChatInterface");
                            if (chatView != null) {
                                chatView.setLabel(chat, existing.getDisplayName());
                            }
                        }
                    }

                    // The flag is set and the screen reloaded only after every entry is applied.
                    listLoaded = true;
                    FriendListScreen.getInstance().reload();
                    break;
                case 105:
                    // Codes 1, 2 and 3 pick a fixed message about the target peer. Any other code
                    // shows the server's text at index 2 if present. An empty text shows no alert.
                    byte byteValue = (Byte) v.elementAt(0);
                    Peer target = (Peer) v.elementAt(1);
                    String text = null;

                    if (byteValue == 1) {
                        text = Strings.get("Request has been sent to") + " " + target.getName();
                    } else if (byteValue == 2) {
                        text = StringUtil.replace(Strings.get("%1 is not a valid PIN"), "%1", target.getName());
                    } else if (byteValue == 3) {
                        text = Strings.get("This friend is already in your list.");
                    } else if (v.size() > 2) {
                        text = (String) v.elementAt(2);
                    }

                    if (!StringUtil.isEmpty(text)) {
                        BaseScreen.app.current.showAlert(text, 1);
                    }
                    break;
                case 106:
                    if (selfPeer == null) {
                        selfPeer = (Peer) v.elementAt(0);
                    } else {
                        selfPeer.update((Peer) v.elementAt(0));
                    }
                    ProfileManager.getInstance().update();
                    // A picture already held is reused. Otherwise the request goes out with
                    // selfPeer as attachment, so case 28 stores it on selfPeer and leaves the
                    // avatar field unchanged.
                    if (avatar == null) {
                        sendFriendInfo(selfPeer);
                    } else {
                        selfPeer.properties.setObject((byte) 0, avatar);
                    }
                    MainScreen.getInstance().refresh();
                    break;
                case 111:
                    if (!v.isEmpty()) {
                        // A non-empty list gets one extra "-" command whose priority is one above
                        // the last entry's. For example, last priority 4 gives 5.
                        v.addElement(new ActionCommand(0, "-", 1, ((ActionCommand) v.lastElement()).priority + 1, null));
                        FriendListScreen.getInstance().menuCommands = v;
                    } else {
                        // An empty list clears the menu commands instead of keeping the old ones.
                        FriendListScreen.getInstance().menuCommands = null;
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception, such as a bad cast in the values, is logged and the rest of the
            // message is skipped.
            MORANGE.log("PF: " + ex);
        }
    }
}
