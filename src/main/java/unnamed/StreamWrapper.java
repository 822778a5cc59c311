package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the wrapped stream and counts the bytes read.
 */
public final class StreamWrapper extends InputStream {

    private final InputStream in;
    public int count;

    public StreamWrapper(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
