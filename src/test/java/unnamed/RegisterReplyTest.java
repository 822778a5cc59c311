/*
 * Runs the app against a bare HTTP server whose registration reply has status r=2 with a username
 * and password. It checks that the app reads the credentials but stores nothing, stays
 * disconnected and shows the main screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A first start whose registration reply carries a username and password with a non-zero status.
 */
public class RegisterReplyTest extends AppTest {

    @Test
    public void nonZeroStatusSavesNothingAndDoesNotLogIn() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array lets the handler thread hand the request back to the test thread.
        final String[] request = new String[1];
        http.createContext("/register5", exchange -> {
            request[0] = exchange.getRequestMethod() + " " + new String(IoUtil.readBytes(exchange.getRequestBody()), "UTF-8");
            byte[] reply = "r=2\r\ne=x\r\np=y\r\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        try {
            startApp("127.0.0.1:" + http.getAddress().getPort());
            waitUntil("reply read", () -> "y".equals(app.password));
            // The password reading y shows the reply was parsed, and the pause gives any later
            // saving or login time to happen before the negative checks run.
            Thread.sleep(1000);
            assertEquals("POST a=gen&l=en&p=m.&d=", request[0]);
            assertNull(Settings.get("LAST_USER"));
            assertNull(Settings.get("PASSWORD_x"));
            assertFalse(app.connection.isConnected());
            assertSame(app.mainScreen, shown());
        } finally {
            http.stop(0);
        }
    }
}
