package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the server. Each frame, both ways: the service id byte, a flags byte, the key
 * as a block (empty for none), then the packet as data. Service 0 is the login: the client sends
 * type 1 with the username and password blocks, the server answers a result byte (0 for success)
 * and a reason block.
 */
public final class ServerConnection implements Runnable {

    public final PacketHandlers handlers = new PacketHandlers();

    private final String address;
    /**
     * Keyed by frame key. Hashtable is synchronized, so the reader thread and senders can share
     * it.
     */
    private final Hashtable attachments = new Hashtable();
    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;

    /** address: host:port of the server, for the packet socket and for HTTP. */
    public ServerConnection(String address) {
        this.address = address;
    }

    public String getServerAddress() {
        return address;
    }

    public boolean isConnected() {
        // close clears out first, so this turns false before the socket is closed.
        return out != null;
    }

    /** Logs in; null on success, else the reason. */
    public synchronized String connect(String username, String password) {
        // Any earlier session is closed first. Being synchronized like writeFrame, no other frame
        // goes out during the login.
        close();
        notifyListeners(0, Strings.get("Connecting") + "...");
        try {
            socket = (StreamConnection) Connector.open("socket://" + address);
            in = socket.openInputStream();
            out = socket.openOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(1);
            IoUtil.writeBlock(body, StringUtil.encode(username));
            IoUtil.writeBlock(body, StringUtil.encode(password));
            // Login frame: service 0, flags 0, no key.
            writeFrame(0, 0, null, body.toByteArray());
            // Service id, flags and key of the reply are skipped unread.
            IoUtil.read(in);
            IoUtil.read(in);
            IoUtil.readBlock(in);
            // The reply is parsed from its own data, so it cannot read past the frame.
            InputStream reply = new ByteArrayInputStream(IoUtil.readData(in));
            int result = IoUtil.read(reply);
            String reason = StringUtil.decode(IoUtil.readBlock(reply));
            // On a nonzero result the socket is closed and the server's reason is returned.
            if (result != 0) {
                close();
                return reason;
            }
        } catch (Exception e) {
            MORANGE.log("connect: " + e);
            close();
            // Any exception, an early end of stream included, gives this generic text.
            return Strings.get("Unable to connect to server.") + " " + Strings.get("Please check network connection.");
        }
        // The reader starts only after login, so it cannot take the login reply.
        new Thread(this).start();
        notifyListeners(1, null);
        return null;
    }

    public void close() {
        OutputStream o = out;
        // Cleared before closing, so writeFrame fails fast from here on.
        out = null;
        try {
            if (socket != null) {
                in.close();
                o.close();
                socket.close();
            }
        } catch (Exception e) {
        }
        // Cleared even when a close threw.
        socket = null;
    }

    /** Sends the packet; the attachment is kept under the key until getAttachment takes it. */
    public void send(String key, int serviceId, int flags, Packet packet, Object attachment) {
        if (key != null && attachment != null) {
            // Stored before writing, so a reply that comes at once finds it.
            attachments.put(key, attachment);
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            packet.write(body);
            writeFrame(serviceId, flags, key, body.toByteArray());
        } catch (Exception e) {
            // Failures, not being connected included, are only logged.
            MORANGE.log("send " + serviceId + ": " + e);
        }
    }

    /** The attachment sent with the key, once; null when there is none. */
    public Object getAttachment(String key) {
        // remove: a second call with the same key gets null.
        return key == null ? null : attachments.remove(key);
    }

    /**
     * Synchronized, and the whole frame goes out in one write, so frames from several threads
     * never interleave.
     */
    private synchronized void writeFrame(int serviceId, int flags, String key, byte[] body) throws Exception {
        OutputStream o = out;
        if (o == null) {
            throw new Exception("not connected");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(serviceId);
        frame.write(flags);
        IoUtil.writeBlock(frame, StringUtil.encode(key));
        IoUtil.writeData(frame, body);
        o.write(frame.toByteArray());
        o.flush();
    }

    /** Reads frames and hands each packet to the handler of its service. */
    public void run() {
        // Keeps this session's stream. After close and reconnect, in is a new one.
        InputStream input = in;
        try {
            while (true) {
                int serviceId = IoUtil.read(input);
                // The flags byte is read and ignored.
                IoUtil.read(input);
                String key = StringUtil.decode(IoUtil.readBlock(input));
                byte[] body = IoUtil.readData(input);
                PacketHandler handler = handlers.get(serviceId);
                // The body is already read, so a frame without a handler is dropped and the stream
                // stays aligned.
                if (handler != null) {
                    Packet packet = handler.readMessage(serviceId, new ByteArrayInputStream(body));
                    handler.handleMessage(key.length() == 0 ? null : key, packet);
                }
            }
        } catch (Exception e) {
            // The loop ends only by exception: end of stream, read error, or a handler that
            // throws.
            MORANGE.log("connection: " + e);
        }
        // Only the reader of the current session closes it; an old reader must not close a newer
        // one.
        if (input == in) {
            close();
            notifyListeners(2, null);
        }
    }

    /** 0 status text, 1 connected, 2 disconnected and the session over. */
    private void notifyListeners(int event, String text) {
        // Only handlers that are also LifecycleListener hear these. A handler registered under two
        // ids is told twice.
        for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
            Object h = e.nextElement();
            if (h instanceof LifecycleListener) {
                LifecycleListener l = (LifecycleListener) h;
                if (event == 0) {
                    l.onStatus(text);
                } else if (event == 1) {
                    l.onConnected();
                } else {
                    // onDisconnected always runs before onComplete.
                    l.onDisconnected();
                    l.onComplete();
                }
            }
        }
    }
}
