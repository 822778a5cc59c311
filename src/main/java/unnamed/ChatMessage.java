package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A chat message. direction: 0 system, 1 received, 2 sent. status of a sent message: 0 sending,
 * 1 delivered, 2 read; of a received one: 100 seen, 101 new.
 */
public final class ChatMessage {

    public Contact sender;
    public String text;
    /** The id that receipts name. */
    public String id;
    public byte direction;
    public long time;
    public byte status;
    public Object extra;
    /** The stored picture of the message. */
    public String imageId;

    public ChatMessage(Contact sender, String text, String id, byte direction, long time) {
        this.sender = sender;
        this.text = text;
        this.id = id;
        this.direction = direction;
        this.time = time;
    }

    public Image getStatusIcon() {
        // System messages have no icon. Others pick one by status, e.g. a sent message that was
        // read uses STATUS + 2.
        return direction == 0 ? null : Resources.getImage(Resources.STATUS + status);
    }

    /** A received message not yet seen. */
    public boolean isHighlighted() {
        // Only 101 counts; 100 and every sent status do not.
        return status == 101;
    }

    public void release() {
        // Drops only extra, so it can be collected; the rest of the message stays.
        extra = null;
    }
}
