package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A user of the service. Its properties: strings 0 name (the PIN), 1 nickname, 2 the key of the
 * last message to confirm as read, 3 the key of the last message; ints 0 id, 1 status (0 offline,
 * 1 online, 2 away, 3 busy), 2 type, 3 features; byte 1 set for users known through a chat;
 * boolean 1 a flag of the server; objects 0 avatar, 1 chat session, 2 web panel.
 */
public final class Peer implements StateSchema {

    public final StateBlock properties = new StateBlock(this);

    /** From a query text such as "userId=5&name=abc&nick=Abc&status=1&flag=1&type=0&features=8". */
    public Peer(String query) {
        Hashtable q = new Hashtable();
        Tokenizer t = new Tokenizer(query, "&");
        while (t.hasMoreElements()) {
            String pair = t.nextToken();
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped. An empty value is kept.
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // Missing or non-numeric values leave the slot as it was.
        setInt(q, "userId", 0);
        setInt(q, "status", 1);
        setInt(q, "type", 2);
        setInt(q, "features", 3);
        if (q.get("name") != null) {
            properties.setString((byte) 0, (String) q.get("name"));
        }
        if (q.get("nick") != null) {
            properties.setString((byte) 1, (String) q.get("nick"));
        }
        if (q.get("flag") != null) {
            // Only the exact text "1" sets the flag. Any other value clears it.
            properties.setBoolean((byte) 1, "1".equals(q.get("flag")));
        }
    }

    public Peer(int id, String name) {
        properties.setInt((byte) 0, id);
        properties.setString((byte) 0, name);
    }

    private void setInt(Hashtable q, String key, int slot) {
        try {
            // Integer.parseInt throws on null too, so a missing key also lands in the catch.
            properties.setInt((byte) slot, Integer.parseInt((String) q.get(key)));
        } catch (Exception e) {
        }
    }

    /**
     * The fixed answers this type gives to StateSchema; PostEntry gives its own.
     */
    public byte getLevelCode() {
        return 4;
    }

    public byte getFontSize() {
        return 4;
    }

    public byte getAlign() {
        return 0;
    }

    public byte getStyle() {
        return 2;
    }

    public byte getWeight() {
        return 2;
    }

    public byte getDepth() {
        return 3;
    }

    public int getId() {
        return properties.getInt((byte) 0);
    }

    public String getName() {
        return properties.getString((byte) 0);
    }

    public String getDisplayName() {
        return StringUtil.orDefault(properties.getString((byte) 1), getName());
    }

    public Image getAvatar() {
        return (Image) properties.getObject((byte) 0);
    }

    public ChatSession getChat() {
        return (ChatSession) properties.getObject((byte) 1);
    }

    public int getType() {
        return properties.getInt((byte) 2);
    }

    public boolean isOnline() {
        // Any status but 0 counts as online, away and busy included.
        return properties.getInt((byte) 1) != 0;
    }

    public boolean hasFeature(int feature) {
        // feature is a bit mask. For example features 24 has bits 16 and 8 set.
        return (properties.getInt((byte) 3) & feature) != 0;
    }

    /** Direct file transfer between users. */
    public boolean canSendFiles() {
        return hasFeature(16);
    }

    /** Takes the set values of a newer record of the same user. */
    public void update(Peer newer) {
        properties.mergeFrom(newer.properties);
    }

    /** Tells the user about a new friend. */
    public void announce() {
        Notifier.show(getDisplayName(), getAvatar());
    }

    /** Remembers the key of a message that arrived, to confirm it as read once it is seen. */
    public void setSource(String key) {
        properties.setString((byte) 2, key);
    }

    /** The chat with this user is on screen: confirms the last message as read. */
    public void onPaint() {
        String key = properties.getString((byte) 2);
        if (key.length() > 0) {
            // Cleared before sending, so a later repaint does not confirm the same message again.
            properties.setString((byte) 2, null);
            CommunityManager.sendPacket(this, (byte) 6, NativeMessage.READ, key);
        }
    }

    /** Forgets the chat's pending confirmation. */
    public void reset() {
        properties.setString((byte) 2, null);
    }

    /** No longer a friend: presence is no longer followed. */
    public void disconnect() {
        PresenceTracker.getInstance().untrack(this);
        // Status 0 makes isOnline false from now on.
        properties.setInt((byte) 1, 0);
    }

    public boolean equals(Object o) {
        // Equality and hash go by user id only, so two records of the same user match in a Vector.
        return o instanceof Peer && ((Peer) o).getId() == getId();
    }

    public int hashCode() {
        return getId();
    }
}
