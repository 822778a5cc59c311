package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A chat room of the message service.
 */
public final class GroupChat extends Group {

    /** Its web panel, when the web module shows it. */
    public Object panel;

    /**
     * The room's fields are read from the stream by Group's constructor.
     */
    public GroupChat(InputStream in) throws IOException {
        super(in);
    }
}
