/*
 * Holds a name and value read from a tagged stream. IoUtil.readTagged hands each field to
 * setField, where tag 1 sets name, tag 2 sets value, and other tags are ignored.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class NamedPayload implements ItemHost {

    public String name;
    public String value;

    public NamedPayload(InputStream stream) throws IOException {
        IoUtil.readTagged(stream, this);
    }

    public final void setField(byte tag, byte[] data) {
        switch (tag) {
            case 1:
                name = StringUtil.decode(data);
                break;
            case 2:
                value = StringUtil.decode(data);
                break;
        }
    }
}
