package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A group of the message service: id, name and flag bits. On the wire: a 4-byte id, the name
 * block and the flags byte.
 */
public class Group {

    public int id;
    public String name;
    public byte flags;

    /**
     * Reads in the order write uses: id, name block, flags byte.
     */
    public Group(InputStream in) throws IOException {
        id = IoUtil.readInt(in);
        name = StringUtil.decode(IoUtil.readBlock(in));
        flags = (byte) IoUtil.read(in);
    }

    /**
     * mode does not change what is written.
     */
    public void write(OutputStream out, int mode) throws IOException {
        writeId(out);
        IoUtil.writeBlock(out, StringUtil.encode(name));
        out.write(flags);
    }

    public void writeId(OutputStream out) throws IOException {
        IoUtil.writeInt(out, id);
    }

    public void setFlag(byte bit, boolean on) {
        // bit must be 0 to 7 to fit the byte. For example, bit 3 on sets flags | 8, and off clears
        // only that bit.
        flags = (byte) (on ? flags | (1 << bit) : flags & ~(1 << bit));
    }
}
