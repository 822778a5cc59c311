package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A feed entry and its row. Its record: strings 0 author, 1 text, 2 photo url; int 0 counter;
 * longs 0 sort key, 1 time; byte 0 state bits (1 can be liked, 2 liked); objects 0 photo,
 * 2 links (ContactRecord), 3 version bytes. On the wire: version int, version block, author,
 * text, time, sort key, counter, state byte, photo url, then a 2-byte count of links.
 */
public final class PostEntry implements StateSchema {

    public final StateBlock record = new StateBlock(this);
    public int version;
    /**
     * Each entry owns one row, tied to the feed screen from the start.
     */
    public final MessageItem view = new MessageItem(FeedScreen.getInstance());
    private boolean busy;
    private boolean failed;

    public PostEntry(InputStream in) throws IOException {
        // Reads must follow the wire order: the time (long 1) comes before the sort key (long 0).
        version = IoUtil.readInt(in);
        record.setObject((byte) 3, IoUtil.readBlock(in));
        record.setString((byte) 0, StringUtil.decode(IoUtil.readBlock(in)));
        record.setString((byte) 1, StringUtil.decode(IoUtil.readBlock(in)));
        record.setLong((byte) 1, IoUtil.readLong(in));
        record.setLong((byte) 0, IoUtil.readLong(in));
        record.setInt((byte) 0, IoUtil.readInt(in));
        record.setByte((byte) 0, (byte) IoUtil.read(in));
        record.setString((byte) 2, StringUtil.decode(IoUtil.readBlock(in)));
        Vector links = new Vector();
        for (int n = IoUtil.readShort(in); n > 0; n--) {
            // Each link reads its own bytes from the same stream, in turn.
            links.addElement(new ContactRecord(this, in));
        }
        record.setObject((byte) 2, links);
        // Runs last because it builds the row from the full record.
        init();
    }

    /**
     * An own entry while it is being posted; it sorts first. Its version is empty, not null, so
     * a request that lists the shown versions can still be written while it is shown.
     */
    private PostEntry(String text, Image photo) {
        record.setObject((byte) 3, new byte[0]);
        // The own peer must be known before anything is posted.
        record.setString((byte) 0, FriendService.getInstance().selfPeer.getDisplayName());
        record.setString((byte) 1, text);
        record.setLong((byte) 1, System.currentTimeMillis());
        // The smallest possible sort key.
        record.setLong((byte) 0, Long.MIN_VALUE);
        record.setObject((byte) 0, photo);
        // The row shows "Posting..." until setBusy(false) or onPostFailed.
        busy = true;
        init();
    }

    private void init() {
        view.setData(this);
        // Copied once, so a later change to the record does not move the row.
        view.sortKey = record.getLong((byte) 0);
        update();
    }

    public byte getLevelCode() {
        return 3;
    }

    public byte getFontSize() {
        return 1;
    }

    public byte getAlign() {
        return 2;
    }

    public byte getStyle() {
        return 1;
    }

    public byte getWeight() {
        return 0;
    }

    public byte getDepth() {
        return 4;
    }

    /** Posts a status text; the entry shows at once and is replaced by the stored one. */
    public static void post(String text) {
        // Request type 11 carries the text; the entry shows at once.
        send((byte) 11, text, new PostEntry(text, null));
    }

    /** Posts a photo with its thumbnail. */
    public static void postPhoto(byte[] data, Image thumbnail) {
        // Type 12 sends the raw data; the entry shows only the thumbnail and has no text.
        send((byte) 12, data, new PostEntry("", thumbnail));
    }

    private static void send(byte type, Object content, PostEntry placeholder) {
        // The row is inserted before the request goes out, so it is on screen whatever the reply
        // does.
        FeedScreen.getInstance().insertItem(placeholder.view, false);
        Vector params = new Vector();
        params.addElement(content);
        FeedScreen.sendRequest(type, params, placeholder);
    }

    public boolean hasState(byte bits) {
        // bits is a mask: hasState(3) is true when either bit is set.
        return (record.getByte((byte) 0) & bits) != 0;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        update();
    }

    public void onPostFailed() {
        failed = true;
        // failed stays set; setBusy(false) rebuilds the row with "Failed".
        setBusy(false);
    }

    /** Shows the entry again, with the time in the current clock format. */
    public void refreshDisplay() {
        update();
    }

    /** Loads the photo named by the entry, once. */
    public void fetchPhoto(Hashtable headers) {
        String url = record.getString((byte) 2);
        // Fetches only with a url and no photo yet. After a failure the photo stays null, so a
        // later call tries again.
        if (url.length() > 0 && record.getObject((byte) 0) == null) {
            try {
                record.setObject((byte) 0, ImageUtil.decode(HttpClient.fetch(url, null, headers, null)));
                update();
            } catch (Exception e) {
                // Failures are only logged; the row stays as it was.
                Main.MORANGE.log("photo " + url + ": " + e);
            }
        }
    }

    /** Builds the row from the record. */
    public void update() {
        BaseScreen owner = view.owner;
        Vector parts = new Vector();
        // Author and time skip addLine, so they keep TextItem's own inline setting.
        parts.addElement(new TextItem(owner, record.getString((byte) 0), 16));
        parts.addElement(new TextItem(owner, TimeFormat.format(record.getLong((byte) 1)), 0, 0x888888, -1));
        addLine(parts, new TextItem(owner, record.getString((byte) 1)));
        Image photo = (Image) record.getObject((byte) 0);
        if (photo != null) {
            // Passes three quarters of the content width, e.g. 180 for 240.
            parts.addElement(new SnapshotPart(owner, photo, 0, null, BaseScreen.getContentWidth() * 3 / 4));
        }
        // Footer line: counter, each link's label, then the state. For example "3 | a | b
        // Posting...".
        StringBuffer line = new StringBuffer().append(record.getInt((byte) 0));
        Vector links = (Vector) record.getObject((byte) 2);
        for (int i = 0; links != null && i < links.size(); i++) {
            line.append(" | ").append(((ContactRecord) links.elementAt(i)).label);
        }
        if (busy || failed) {
            // Busy wins over failed.
            line.append(" ").append(Strings.get(busy ? "Posting..." : "Failed"));
        }
        addLine(parts, new TextItem(owner, line.toString(), 0, 0x3366FF, -1));
        // setParts makes the owner lay out again; repaint then shows the new row.
        view.setParts(parts);
        owner.repaint();
    }

    private static void addLine(Vector parts, TextItem item) {
        // Forces a full-width line below the header row.
        item.inline = false;
        parts.addElement(item);
    }
}
