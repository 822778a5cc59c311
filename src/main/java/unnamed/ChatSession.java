package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An open chat: its screen, and the sending of its events through the "CommunityInterface"
 * module to what the chat was opened for.
 */
public final class ChatSession {

    private final Object target;
    private final Contact contact;
    private final Contact ownContact;
    public final ChatScreen screen;
    private boolean visible;

    public ChatSession(Object target, String username, String info) {
        this.target = target;
        // The contact wraps the target, so a Peer target supplies the partner's name, state and
        // avatar.
        contact = new Contact(target, username);
        ownContact = new Contact(FriendService.getInstance().selfPeer, null);
        screen = new ChatScreen(this);
        screen.setTitle(info);
    }

    private static TransferCallback callback() {
        return (TransferCallback) ObjectRegistry.get("CommunityInterface");
    }

    public Contact getContact() {
        return contact;
    }

    public Contact getOwnContact() {
        return ownContact;
    }

    public Image getOwnAvatar() {
        return FriendService.getInstance().avatar;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The friend list's key of this chat. */
    public String getKey() {
        // A Peer gives its numeric id as text, e.g. "42", matching the keys the friend list marks
        // unread.
        return target instanceof Peer ? String.valueOf(((Peer) target).getId()) : contact.getName();
    }

    /** A receipt for the message with that id. */
    public void setStatus(String id, byte code) {
        screen.markStatus(id, code);
    }

    public void sendMessage(String text, String id) {
        callback().onRequest(target, text, id);
    }

    /** The picture's message id is its key, so that its receipts find it. */
    public void sendPicture(byte[] data, Image preview) {
        // The key is made first so the shown message and the sent data share it.
        String key = IoUtil.nextKey();
        showPicture(data, (byte) 2, key);
        callback().onData(target, data, key);
    }

    /** Sends a file as an attachment of the chat, under its message's id. */
    public void sendFile(byte[] data, String name) {
        ChatMessage message = screen.addMessage("", name, getOwnAvatar(), ownContact);
        // Falls back to a fresh key when the added message has no id.
        callback().onData(target, data, message.id != null ? message.id : IoUtil.nextKey());
    }

    /** Shows a picture message, kept under a "CI_" id so that it can be saved. */
    public void showPicture(byte[] data, byte direction, String key) {
        // The picture is saved before the message that shows it is added.
        String id = "CI_" + IoUtil.newName();
        Storage.save(id, data);
        // Direction 2 is sent, so it shows as the own contact; otherwise as the partner.
        ChatMessage message = new ChatMessage(direction == 2 ? ownContact : contact, "", key, direction, 0);
        message.imageId = id;
        // -1 matches none of the listed sent or received states.
        message.status = -1;
        screen.restoreMessage(message);
    }

    /** 1 while writing, 2 when stopped. */
    public void sendTypingState(byte state) {
        callback().onStatus(target, state);
    }

    /** Asks the server for the current state of the friends. */
    public void ping() {
        FriendService.getInstance().requestSync();
    }

    /** Ends the chat; the other side is told when they wrote to each other. */
    public void close() {
        // onMessage goes out only if a message was exchanged, and always before onStart.
        if (screen.lastMessage != null) {
            callback().onMessage(target, IoUtil.nextKey());
        }
        callback().onStart(target);
    }
}
