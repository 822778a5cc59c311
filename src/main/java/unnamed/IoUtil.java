package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Stream, byte and list helpers. Numbers are big-endian; a block is a 2-byte length and its bytes,
 * data is a 4-byte length and its bytes.
 */
public final class IoUtil {

    private static int counter;

    public static int read(InputStream in) throws IOException {
        // End of stream throws instead of giving -1.
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static int readShort(InputStream in) throws IOException {
        // The result is unsigned, from 0 to 65535.
        return (read(in) << 8) | read(in);
    }

    public static int readInt(InputStream in) throws IOException {
        // For example, bytes 00 01 00 02 give 65538; a first byte of 0x80 or more gives a negative
        // int.
        return (readShort(in) << 16) | readShort(in);
    }

    public static long readLong(InputStream in) throws IOException {
        // The low half is masked so its sign bit cannot fill the high half.
        return ((long) readInt(in) << 32) | (readInt(in) & 0xffffffffL);
    }

    public static void writeShort(OutputStream out, int v) throws IOException {
        // Each write keeps only the low 8 bits, so higher bits of v are dropped.
        out.write(v >> 8);
        out.write(v);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v >> 16);
        writeShort(out, v);
    }

    public static void writeLong(OutputStream out, long v) throws IOException {
        writeInt(out, (int) (v >> 32));
        writeInt(out, (int) v);
    }

    public static int getShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    public static void readFully(InputStream in, byte[] buf) throws IOException {
        // The loop repeats because read may return fewer bytes than asked.
        for (int n = 0, r; n < buf.length; n += r) {
            if ((r = in.read(buf, n, buf.length - n)) < 0) {
                throw new EOFException();
            }
        }
    }

    public static void skip(InputStream in, int n) throws IOException {
        // Skipping goes byte by byte through read, so it throws at end of stream.
        while (n-- > 0) {
            read(in);
        }
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        readFully(in, b);
        return b;
    }

    public static byte[] readBlock(InputStream in) throws IOException {
        // A length of 0 gives an empty array.
        return readBytes(in, readShort(in));
    }

    public static void writeBlock(OutputStream out, byte[] data) throws IOException {
        // Null is written as length 0 and reads back as an empty array, not null.
        writeShort(out, data == null ? 0 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    public static byte[] readData(InputStream in) throws IOException {
        return readBytes(in, readInt(in));
    }

    public static void writeData(OutputStream out, byte[] data) throws IOException {
        writeInt(out, data == null ? 0 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    /** Everything left in the stream. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reading stops at end of stream; a read that returns 0 also ends it.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] toBytes(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    /** A count byte, then that many fields of a tag byte and a block, each handed to the host. */
    public static void readTagged(InputStream in, ItemHost host) throws IOException {
        // A count of 0 reads nothing further.
        for (int n = read(in); n > 0; n--) {
            byte tag = (byte) read(in);
            host.setField(tag, readBlock(in));
        }
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            // If either array is null or the lengths differ, they are equal only when they are the
            // same reference.
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Replaces the content of target with that of source. */
    public static void copyInto(Vector source, Vector target) {
        // Only target is locked; source is read without holding its lock.
        synchronized (target) {
            target.removeAllElements();
            for (int i = 0; i < source.size(); i++) {
                target.addElement(source.elementAt(i));
            }
        }
    }

    /**
     * Inserts item before the first element in [from, to] that item.compareTo gives the sign of
     * order for (-1 keeps an ascending list), or after to when there is none.
     */
    public static void insertItem(Vector list, Sortable item, int order, int from, int to) {
        synchronized (list) {
            // The search stops at to or at the end of the list, whichever comes first.
            for (int i = from; i <= to && i < list.size(); i++) {
                Object other = list.elementAt(i);
                // For example, with order -1 and the list [1, 3, 5], item 4 goes before 5.
                if (other instanceof Sortable && sign(item.compareTo((Sortable) other)) == order) {
                    list.insertElementAt(item, i);
                    return;
                }
            }
            // The index is clamped to 0..size, so a to past the end appends the item.
            list.insertElementAt(item, Math.min(Math.max(to + 1, 0), list.size()));
        }
    }

    private static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    /** With max 0 or more, data longer than max is replaced by the thumbnail data when it fits. */
    public static void limitSize(FileItem item, int max) {
        // Null data counts as too large.
        if (max >= 0 && (item.data == null || item.data.length > max)
                && item.thumbnailData != null && item.thumbnailData.length <= max) {
            item.data = item.thumbnailData;
        }
    }

    /** A name no earlier call returned. */
    public static synchronized String newName() {
        // The time in base 36 plus the counter keeps two calls in the same millisecond apart.
        return Long.toString(System.currentTimeMillis(), 36) + (++counter);
    }

    /** A request key no earlier call returned. */
    public static synchronized String nextKey() {
        // This shares the counter with newName, so keys and names never repeat a number.
        return "k" + (++counter);
    }

    /** A packet is handled unless it is missing or an error notice (type 0), which is shown. */
    public static boolean checkResponse(Packet packet, BaseScreen screen) {
        if (packet == null) {
            return false;
        }
        if (packet.type == 0) {
            // The first value is the message; a notice with no values shows nothing.
            if (screen != null && !packet.values.isEmpty()) {
                screen.showAlert(String.valueOf(packet.values.elementAt(0)), 1);
            }
            return false;
        }
        return true;
    }

    public static void showMessage(BaseScreen screen, String text, boolean modal) {
        showNotice(screen, text, modal, 0);
    }

    public static void showNotice(BaseScreen screen, String text, boolean modal, int type) {
        // The modal flag sets bit 0 of the alert type.
        screen.showAlert(text, type | (modal ? 1 : 0));
    }

    /** A new array, or null when memory runs out. */
    public static byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Image iconFor(String fileName) {
        // Every file name gets the same icon.
        return Resources.getImage(Resources.FILE);
    }

    /** Rounded up. */
    public static int toKilobytes(int bytes) {
        // For example, 1 byte gives 1, 1024 gives 1, and 1025 gives 2.
        return (bytes + 1023) / 1024;
    }
}
