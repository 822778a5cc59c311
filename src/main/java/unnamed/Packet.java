/*
 * Serializes a service packet as a type byte, a 2-byte value count, then each value as a tag byte
 * followed by its data. read and write are the two ends of this format, and readValue and
 * writeValue handle one tagged value each. readValue accepts three tags that writeValue never
 * emits (peer, command, post), and the post tag hands the stream to PostEntry's own reader.
 * writeValue accepts only Byte, Short, Integer, Long, String and byte[].
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A request or reply of a service: a type byte and its values. On the wire: the type, a 2-byte
 * count, then each value as a tag byte and its bytes.
 */
public class Packet {

    /**
     * These are the tag bytes of the value kinds; a value written under one tag is read back by
     * the case of the same tag.
     */
    public static final byte BYTE = 1, SHORT = 2, INT = 3, STRING = 4, BYTES = 5, PEER = 6, COMMAND = 7, POST = 8, LONG = 9;

    public byte type;
    public Vector values = new Vector();

    public Packet build(byte type, Vector values) {
        this.type = type;
        // A null vector becomes an empty one, so write never meets null.
        this.values = values == null ? new Vector() : values;
        return this;
    }

    public Packet read(InputStream in) throws IOException {
        type = (byte) IoUtil.read(in);
        values = new Vector();
        // A zero or negative count leaves values empty.
        for (int n = IoUtil.readShort(in); n > 0; n--) {
            values.addElement(readValue(in));
        }
        return this;
    }

    public void write(OutputStream out) throws IOException {
        out.write(type);
        IoUtil.writeShort(out, values.size());
        for (int i = 0; i < values.size(); i++) {
            writeValue(out, values.elementAt(i));
        }
    }

    /** A Peer is sent as its query text; a command as label, order and url. */
    public static Object readValue(InputStream in) throws IOException {
        int tag = IoUtil.read(in);
        switch (tag) {
            case BYTE:
                return new Byte((byte) IoUtil.read(in));
            case SHORT:
                return new Short((short) IoUtil.readShort(in));
            case INT:
                return new Integer(IoUtil.readInt(in));
            case LONG:
                return new Long(IoUtil.readLong(in));
            case STRING:
                return StringUtil.decode(IoUtil.readBlock(in));
            case BYTES:
                return IoUtil.readData(in);
            case PEER:
                return new Peer(StringUtil.decode(IoUtil.readBlock(in)));
            case COMMAND:
                String label = StringUtil.decode(IoUtil.readBlock(in));
                int order = IoUtil.readInt(in);
                // A command value is a label block, an int order, then a url block, and it becomes
                // a screen command with id 0.
                return new ActionCommand(0, label, Command.SCREEN, order, StringUtil.decode(IoUtil.readBlock(in)));
            case POST:
                return new PostEntry(in);
            default:
                // An unknown tag ends reading with an IOException naming the tag, since the rest
                // of the stream cannot be parsed after it.
                throw new IOException("tag " + tag);
        }
    }

    public static void writeValue(OutputStream out, Object v) throws IOException {
        if (v instanceof Byte) {
            out.write(BYTE);
            out.write(((Byte) v).byteValue());
        } else if (v instanceof Short) {
            out.write(SHORT);
            IoUtil.writeShort(out, ((Short) v).shortValue());
        } else if (v instanceof Integer) {
            out.write(INT);
            IoUtil.writeInt(out, ((Integer) v).intValue());
        } else if (v instanceof Long) {
            out.write(LONG);
            IoUtil.writeLong(out, ((Long) v).longValue());
        } else if (v instanceof String) {
            out.write(STRING);
            IoUtil.writeBlock(out, StringUtil.encode((String) v));
        } else if (v instanceof byte[]) {
            out.write(BYTES);
            IoUtil.writeData(out, (byte[]) v);
        } else {
            throw new IOException("value " + v);
        }
    }
}
