package unnamed;

import java.util.Vector;

/**
 * The open chat rooms; their texts go out as message-service type 12.
 */
public final class GroupManager {

    private static GroupManager instance;
    /**
     * Static and shared by every GroupManager; a room is held here at most once.
     */
    private static final Vector open = new Vector();

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    public static void open(GroupChat group) {
        if (!open.contains(group)) {
            open.addElement(group);
        }
    }

    public void remove(GroupChat group) {
        open.removeElement(group);
    }

    /** A text (type 0) to the room; other types are not sent to rooms. */
    public void send(Object group, byte type, byte[] data) {
        // Any type but 0, or a room that is not open, sends nothing.
        if (type == 0 && open.contains(group)) {
            Vector params = new Vector();
            params.addElement(new GroupRef((Group) group));
            params.addElement(StringUtil.decode(data));
            // The parameters go as the room, then the decoded text, with no callback.
            Client.getInstance().send((byte) 12, params, null, 0, null);
        }
    }
}
