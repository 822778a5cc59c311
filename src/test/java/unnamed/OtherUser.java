package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * A second user of the server stand-in, speaking the wire protocol directly (registration over
 * HTTP, then the packet socket), for tests of what the app sends to and gets from other users.
 */
public class OtherUser {

    public String name;
    public String password;
    public int id;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /** The key of the last packet received. */
    public String lastKey;

    /** Registers a new account and logs it in. */
    public static OtherUser register(int port) throws Exception {
        // The body must be written before getInputStream, which is the call that sends the
        // request.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/register5").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write("a=gen".getBytes());
        OtherUser user = new OtherUser();
        // The reply is CRLF-separated key=value lines: e= holds the username and p= the password,
        // and every other line, a status included, is ignored.
        for (String line : new String(IoUtil.readBytes(http.getInputStream()), "UTF-8").split("\r\n")) {
            if (line.startsWith("e=")) {
                user.name = line.substring(2);
            } else if (line.startsWith("p=")) {
                user.password = line.substring(2);
            }
        }
        user.socket = new Socket("127.0.0.1", port);
        user.in = user.socket.getInputStream();
        user.out = user.socket.getOutputStream();
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        // The login body is the byte 1, then the username and password as blocks, sent on service
        // 0 with no key.
        login.write(1);
        IoUtil.writeBlock(login, StringUtil.encode(user.name));
        IoUtil.writeBlock(login, StringUtil.encode(user.password));
        user.frame(0, null, login.toByteArray());
        // Type 104 asks for the user's own peer, and the reply of type 106 carries it; receive
        // skips the login reply and other frames meanwhile.
        user.send(1, null, 104);
        user.id = ((Peer) user.receive(1, 106).values.elementAt(0)).getId();
        return user;
    }

    private void frame(int service, String key, byte[] body) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(service);
        // The second frame byte is always 0 here; receive reads and drops it.
        f.write(0);
        IoUtil.writeBlock(f, StringUtil.encode(key));
        IoUtil.writeData(f, body);
        out.write(f.toByteArray());
        out.flush();
    }

    /** Sends a friend (1) or feed (3) packet. */
    public void send(int service, String key, int type, Object... values) throws Exception {
        Vector v = new Vector();
        for (Object value : values) {
            v.addElement(value);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new Packet().build((byte) type, v).write(body);
        frame(service, key, body.toByteArray());
    }

    /** Reads until a packet of that service and type arrives. */
    public Packet receive(int service, int type) throws Exception {
        // Each read waits at most 10 seconds, so a packet that never comes ends in
        // SocketTimeoutException rather than a hung test.
        socket.setSoTimeout(10000);
        while (true) {
            int sid = IoUtil.read(in);
            IoUtil.read(in);
            String key = StringUtil.decode(IoUtil.readBlock(in));
            byte[] body = IoUtil.readData(in);
            // Frames of other services or types, and empty bodies, are read whole and dropped, so
            // packets before the awaited one are lost to the caller.
            if (sid == service && body.length > 0 && body[0] == type) {
                // Set only for the packet returned, never for skipped ones.
                lastKey = key;
                return new Packet().read(new ByteArrayInputStream(body));
            }
        }
    }

    public void close() throws Exception {
        socket.close();
    }
}
