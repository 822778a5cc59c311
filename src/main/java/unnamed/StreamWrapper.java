/*
 * Forwards single-byte reads, array reads and close to the wrapped stream. Other InputStream
 * methods keep their base-class behaviour, such as available returning 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the wrapped stream.
 */
public final class StreamWrapper extends InputStream {

    private final InputStream in;

    public StreamWrapper(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
