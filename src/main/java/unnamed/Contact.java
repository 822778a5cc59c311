package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One side of a chat: wraps what the chat was opened for (a Peer, a GroupChat, or null for a
 * contact of another messenger, which carries its own name and account).
 */
public final class Contact {

    private final Object peer;
    private final String name;
    /** The own account a messenger contact belongs to; null for users of this service. */
    public Contact owner;
    /** The account of an own contact. */
    public Contact account;
    public byte accountType;
    public String accountId;

    public Contact(Object peer, String name) {
        this.peer = peer;
        this.name = name;
    }

    public Object getPeer() {
        return peer;
    }

    public String getName() {
        // A Peer gives its own name; any other side gives the stored name via StringUtil.nonNull.
        return peer instanceof Peer ? ((Peer) peer).getName() : StringUtil.nonNull(name);
    }

    public String getDisplayName() {
        return peer instanceof Peer ? ((Peer) peer).getDisplayName() : getName();
    }

    public boolean isGroup() {
        return peer instanceof GroupChat;
    }

    public boolean isOnline() {
        // Sides that are not a Peer count as online whenever the connection is up.
        return peer instanceof Peer ? ((Peer) peer).isOnline() : Main.MORANGE.instance.connection.isConnected();
    }

    public Image getAvatar() {
        // Only a Peer side has an avatar.
        return peer instanceof Peer ? ((Peer) peer).getAvatar() : null;
    }

    /** Features of the other side: 4 pictures, 8 files, 256 ping, 4096 history. */
    public boolean hasCapability(int capability) {
        // Only Peer sides have features; groups and messenger contacts report none.
        return peer instanceof Peer && ((Peer) peer).hasFeature(capability);
    }

    public Contact getOwner() {
        return owner;
    }

    /**
     * index is not used; every index gives the one stored type.
     */
    public byte getAccountType(byte index) {
        return accountType;
    }

    public String getAccountId(byte index) {
        return accountId;
    }
}
