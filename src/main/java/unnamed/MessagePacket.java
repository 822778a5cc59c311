/*
 * Reads and writes the messaging service's packets. A leading type byte selects the layout, and
 * values holds the fields in stream order, mostly Group, GroupRef, Byte, String, image or
 * NamedPayload objects. read and write handle different sets of types. An unlisted type reads
 * nothing more and leaves values empty, and writes only its type byte.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessagePacket extends Packet {

    /**
     * The id is parsed as hexadecimal from property IMSI, defaulting to "5". For example, "5"
     * gives 5 and "1A" gives 26.
     */
    public static final int serviceId = Integer.parseInt(MORANGE.instance.getProperty("IMSI", "5"), 16);

    public final Packet read(InputStream stream) throws IOException {
        type = (byte) stream.read();
        values = new Vector();
        switch (type) {
            case 1:
                // Two groups followed by a length-prefixed text block.
                values.addElement(new Group(stream));
                values.addElement(new Group(stream));
                String s = StringUtil.decode(IoUtil.readBlock(stream));
                values.addElement(s);
                break;

            case 2:
            case 3:
            case 6:
            case 7:
            case 26:
                // These types repeat groups until available() reports 0, so they rely on the
                // stream holding exactly this packet.
                while (stream.available() > 0) {
                    values.addElement(new Group(stream));
                }
                break;

            case 4:
                values.addElement(new Group(stream));
                values.addElement(new Byte((byte) stream.read()));
                break;

            case 10:
                // The first group is wrapped in a GroupRef, followed by a single flag byte.
                GroupRef ref = new GroupRef(new Group(stream));
                values.addElement(ref);
                byte flag = (byte) stream.read();
                values.addElement(new Byte(flag));
                break;

            case 13:
                // The body of type 13 is discarded and values stays empty.
                stream.skip(stream.available());
                break;

            case 18:
                values.addElement(new Byte((byte) stream.read()));
                // A kind byte, then text from readData, then a raw block left undecoded.
                values.addElement(StringUtil.decode(IoUtil.readData(stream)));
                values.addElement(IoUtil.readBlock(stream));
                break;

            case 19:
            case 27:
                values.addElement(new GroupRef(new Group(stream)));
                // A 16-bit count of group/image pairs follows. Values become ref, group1, image1,
                // group2, image2 and so on.
                int imageCount = IoUtil.readShort(stream);
                for (int i = 0; i < imageCount; i++) {
                    values.addElement(new Group(stream));
                    values.addElement(ImageUtil.decode(IoUtil.readBlock(stream)));
                }

                break;

            case 21:
                values.addElement(new GroupRef(new Group(stream)));
                byte state = (byte) stream.read();
                values.addElement(new Byte(state));
                // After the state byte, a 16-bit count gives the number of member groups.
                int memberCount = IoUtil.readShort(stream);
                for (int i = 0; i < memberCount; i++)
                    values.addElement(new Group(stream));

                break;

            case 22:
                values.addElement(new GroupRef(new Group(stream)));
                // A 16-bit count of tagged name/value records follows the ref.
                int n = IoUtil.readShort(stream);
                for (int i = 0; i < n; i++) {
                    values.addElement(new NamedPayload(stream));
                }

                break;

            case 28:
                values.addElement(new GroupRef(new Group(stream)));
                int groupCount = IoUtil.readShort(stream);
                for (int i = 0; i < groupCount; i++) {
                    values.addElement(new Group(stream));
                }

                break;

            case 34:
                // A one-byte count, then that many single bytes. At end of stream read returns -1
                // and the loop does not run.
                int j = stream.read();
                for (int i = 0; i < j; i++) {
                    values.addElement(new Byte((byte) stream.read()));
                }
                break;

            case 35:
                values.addElement(new GroupRef(new Group(stream)));
                Group group = new Group(stream);
                // Flag 0 is set on the second group before it is stored.
                group.setFlag((byte) 0, true);
                values.addElement(group);
                break;

            default:
                break;
        }
        return this;
    }

    public final void write(OutputStream stream) throws IOException {
        // The type byte always goes first, even for types with no body.
        stream.write(type);
        switch (type) {
            case 1:
                Group first = (Group) values.elementAt(0);
                first.write(stream, 0);
                Group second = (Group) values.elementAt(1);
                second.write(stream, 0);
                IoUtil.writeBlock(stream, StringUtil.encode((String) values.elementAt(2)));
                break;

            // These types write the full group of the GroupRef at index 0.
            case 2:
            case 3:
            case 5:
            case 11:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                break;

            // Only the group's id is written, not the full group.
            case 4:
                ((GroupRef) values.elementAt(0)).group.writeId(stream);
                break;

            case 6:
                break;

            case 12:
            case 13:
            case 29:
            case 30:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                IoUtil.writeData(stream, StringUtil.encode((String) values.elementAt(1)));
                break;

            case 18:
                stream.write(((Byte) values.elementAt(0)).byteValue());
                // The short after the kind byte is always 16.
                IoUtil.writeShort(stream, 16);
                break;

            case 21:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                stream.write(((Byte) values.elementAt(1)).byteValue());
                // The member count is everything after the ref and state byte. For example, 5
                // values give 3 groups written from index 2.
                IoUtil.writeShort(stream, values.size() - 2);
                for (int i = 2; i < values.size(); i++)
                    ((Group) values.elementAt(i)).write(stream, 0);

                break;

            case 23:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                stream.write(((Byte) values.elementAt(1)).byteValue());
                break;

            case 28:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                // The count excludes the ref at index 0, so 4 values write 3 groups.
                IoUtil.writeShort(stream, values.size() - 1);
                for (int j = 1; j < values.size(); j++) {
                    ((Group) values.elementAt(j)).write(stream, 0);
                }

                break;

            // Group, then encoded text, then a trailing byte.
            case 33:
                ((GroupRef) values.elementAt(0)).group.write(stream, 0);
                IoUtil.writeData(stream, StringUtil.encode((String) values.elementAt(1)));
                stream.write(((Byte) values.elementAt(2)).byteValue());
                break;

            default:
                break;
        }
    }
    
}
