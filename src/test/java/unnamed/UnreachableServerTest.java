/*
 * Starts the app against a port that was opened and then closed, so nothing listens there. It
 * checks that the connection alert appears, no user is saved, the connection stays down and the
 * main screen stays current.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * A first start whose Server-Address names a port where nothing listens.
 */
public class UnreachableServerTest extends AppTest {

    @Test
    public void registrationEndsInTheConnectionMessage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        startApp("127.0.0.1:" + closed.getLocalPort());
        alertWith("Unable to connect to server. Please check network connection.");
        assertNull(Settings.get("LAST_USER"));
        assertFalse(app.connection.isConnected());
        assertSame(app.mainScreen, app.current);
    }
}
