/*
 * Stand-in: the service's server, in memory, on loopback; one TCP port serves both the packet
 * socket (login, friend service 1, feed service 3, message service 5) and plain HTTP
 * (registration, feed like/comment links, post photos, help). Accounts and posts live only as
 * long as the instance.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.StringUtil;

public class Server {

    private static final int[] ACCOUNT_TYPES = {1, 2, 3, 10, 7};
    private static final String[] ACCOUNT_NAMES = {"Windows Live Messenger", "Google Talk", "Yahoo! Messenger",
            "Facebook IM", "ICQ"};

    private static final class Account {
        int id;
        String name, password;
        final Set<Integer> friends = new LinkedHashSet<>(), blocked = new HashSet<>();
        byte privacy;
        Conn conn;
    }

    private static final class Post {
        int id, author, comments, revision;
        String text;
        long time;
        byte[] photo;
        final Set<Integer> likers = new HashSet<>();
    }

    /** Big-endian writers of the wire format; a Buf in a packet's values is a value with its tag. */
    private static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { return u8(v >> 8).u8(v); }
        Buf s32(int v) { return u16(v >> 16).u16(v); }
        Buf s64(long v) { return s32((int) (v >> 32)).s32((int) v); }
        Buf raw(byte[] d) { write(d, 0, d.length); return this; }
        Buf block(byte[] d) { return u16(d.length).raw(d); }
        Buf data(byte[] d) { return s32(d.length).raw(d); }
        Buf str(String s) { return block(StringUtil.encode(s)); }
    }

    /** A packet socket; writes of whole frames are serialized. */
    private static final class Conn {
        final Socket socket;
        final OutputStream out;
        Account account;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }
    }

    /** A frame to write once the state lock is released. */
    private static final class Frame {
        final Conn to;
        final byte[] bytes;

        Frame(Conn to, byte[] bytes) { this.to = to; this.bytes = bytes; }
    }

    private final ServerSocket serverSocket;
    private final Set<Socket> clients = new HashSet<>();
    private final Object lock = new Object();
    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final TreeMap<Integer, Post> posts = new TreeMap<>();
    private final Random random = new Random();
    private int broadcasts;

    public Server(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    synchronized (clients) {
                        if (serverSocket.isClosed()) {
                            quietClose(s);
                            break;
                        }
                        clients.add(s);
                    }
                    daemon(() -> serve(s), "standin-server-conn");
                } catch (IOException e) {
                    // closed by stop(), or a failed accept: the loop condition decides
                }
            }
        }, "standin-server-accept");
    }

    public void stop() {
        synchronized (clients) {
            quietClose(serverSocket);
            clients.forEach(Server::quietClose);
            clients.clear();
        }
    }

    // ----- connections

    private void serve(Socket s) {
        Conn conn = null;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            int first = in.read();
            if (first >= 'A' && first <= 'Z') {
                http((char) first, in, s.getOutputStream());
            } else if (first >= 0) {
                conn = new Conn(s);
                packets(first, in, conn);
            }
        } catch (Exception e) {
            // malformed input or a closed socket: the connection ends
        } finally {
            quietClose(s);
            synchronized (clients) {
                clients.remove(s);
            }
            if (conn != null) {
                logout(conn);
            }
        }
    }

    private void packets(int firstService, InputStream in, Conn conn) throws IOException {
        Object[] frame = readFrame(in);
        InputStream login = new ByteArrayInputStream((byte[]) frame[1]);
        if (firstService != 0 || IoUtil.read(login) != 1) {
            throw new IOException("login expected");
        }
        String name = StringUtil.decode(IoUtil.readBlock(login));
        String password = StringUtil.decode(IoUtil.readBlock(login));
        List<Frame> out = new ArrayList<>();
        Conn previous;
        synchronized (lock) {
            Account a = findByName(name);
            if (a == null || !a.password.equals(password)) {
                conn.send(frame(0, null, new Buf().u8(1).str("Wrong username or password.").toByteArray()));
                return;
            }
            out.add(new Frame(conn, frame(0, null, new Buf().u8(0).str("").toByteArray())));
            Buf types = new Buf().u8(34).u8(ACCOUNT_TYPES.length);
            for (int t : ACCOUNT_TYPES) {
                types.u8(t);
            }
            out.add(new Frame(conn, frame(5, null, types.toByteArray())));
            previous = a.conn;
            a.conn = conn;
            conn.account = a;
            pushToFriends(a, out);
        }
        if (previous != null && previous != conn) {
            quietClose(previous.socket);
        }
        deliver(out);
        for (int service; (service = in.read()) >= 0;) {
            frame = readFrame(in);
            String key = (String) frame[0];
            ByteArrayInputStream body = new ByteArrayInputStream((byte[]) frame[1]);
            out = new ArrayList<>();
            synchronized (lock) {
                if (service == 1) {
                    friendService(conn, IoUtil.read(body), readValues(body), key, out);
                } else if (service == 3) {
                    feedService(conn, IoUtil.read(body), readValues(body), key, out);
                } else if (service == 5) {
                    messageService(conn, (byte[]) frame[1], key, out);
                }
            }
            deliver(out);
        }
    }

    /** The key (null for none) and body of a frame whose service byte has been read. */
    private static Object[] readFrame(InputStream in) throws IOException {
        IoUtil.read(in);
        String key = StringUtil.decode(IoUtil.readBlock(in));
        return new Object[] {key.length() == 0 ? null : key, IoUtil.readData(in)};
    }

    private static byte[] frame(int service, String key, byte[] body) {
        return new Buf().u8(service).u8(0).str(key).data(body).toByteArray();
    }

    private void logout(Conn conn) {
        List<Frame> out = new ArrayList<>();
        synchronized (lock) {
            Account a = conn.account;
            if (a == null || a.conn != conn) {
                return;
            }
            a.conn = null;
            try {
                pushToFriends(a, out);
            } catch (IOException e) {
                return;
            }
        }
        deliver(out);
    }

    private static void deliver(List<Frame> out) {
        for (Frame f : out) {
            try {
                f.to.send(f.bytes);
            } catch (IOException e) {
                quietClose(f.to.socket);
            }
        }
    }

    /** Adds a Packet-format frame for the connection to the outbox. */
    private static void send(List<Frame> out, Conn to, int service, String key, int type, List<?> values)
            throws IOException {
        Buf b = new Buf().u8(type).u16(values.size());
        for (Object v : values) {
            if (v instanceof Buf) {
                b.raw(((Buf) v).toByteArray());
            } else {
                Packet.writeValue(b, v);
            }
        }
        out.add(new Frame(to, frame(service, key, b.toByteArray())));
    }

    private static void send(List<Frame> out, Conn to, int service, String key, int type, Object... values)
            throws IOException {
        send(out, to, service, key, type, Arrays.asList(values));
    }

    // ----- friend service (1)

    private void friendService(Conn conn, int type, List<Object> v, String key, List<Frame> out)
            throws IOException {
        Account me = conn.account;
        switch (type) {
            case 28: {
                int id = intAt(v, 0);
                int size = Math.min(Math.max(v.size() > 1 ? intAt(v, 1) : 0, 8), 512);
                send(out, conn, 1, key, 28, id, png(size, id == 0 ? me.id : id));
                break;
            }
            case 101:
            case 112: {
                List<Buf> peers = new ArrayList<>();
                for (int id : me.friends) {
                    peers.add(peer(accounts.get(id)));
                }
                send(out, conn, 1, null, 102, peers);
                break;
            }
            case 104:
                send(out, conn, 1, null, 106, peer(me));
                break;
            case 111:
                send(out, conn, 1, null, 111, helpCommand());
                break;
            case 105: {
                String pin = at(v, 0, String.class);
                Account target = findByName(pin);
                if (target == null || target == me) {
                    send(out, conn, 1, key, 105, (byte) 2, peer("userId=0&name=" + pin));
                } else if (me.friends.contains(target.id)) {
                    send(out, conn, 1, key, 105, (byte) 3, peer(target));
                } else {
                    me.friends.add(target.id);
                    target.friends.add(me.id);
                    // The new friend first, so the result stays on the requester's screen.
                    send(out, conn, 1, null, 102, peer(target));
                    send(out, conn, 1, key, 105, (byte) 1, peer(target));
                    if (target.conn != null) {
                        send(out, target.conn, 1, null, 102, peer(me));
                    }
                }
                break;
            }
            case 8: {
                int id = intAt(v, 0);
                me.friends.remove(id);
                if (accounts.containsKey(id)) {
                    accounts.get(id).friends.remove(me.id);
                }
                break;
            }
            case 107:
                me.blocked.remove(intAt(v, 0));
                break;
            case 108:
                me.blocked.add(intAt(v, 0));
                break;
            case 110: {
                byte[] payload = at(v, 0, byte[].class);
                if (payload.length > 0) {
                    me.privacy = payload[payload.length - 1];
                }
                break;
            }
            case 109: {
                byte[] text = StringUtil.encode(at(v, 0, String.class));
                for (int i = 1; i < v.size(); i++) {
                    Account target = accounts.get(intAt(v, i));
                    if (canReach(me, target)) {
                        send(out, target.conn, 1, "b" + (++broadcasts), 1, me.id, (byte) 0, text);
                    }
                }
                break;
            }
            case 1: {
                int targetId = intAt(v, 0);
                byte sub = (byte) intAt(v, 1);
                byte[] data = at(v, 2, byte[].class);
                Account target = accounts.get(targetId);
                if (canReach(me, target)) {
                    send(out, target.conn, 1, key, 1, me.id, sub, data);
                    if (sub == 0 || sub == 2) {
                        send(out, conn, 1, key, 1, targetId, (byte) 6, new byte[] {1});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** A friend who is online and has not blocked the sender. */
    private static boolean canReach(Account from, Account to) {
        return to != null && from.friends.contains(to.id) && to.conn != null && !to.blocked.contains(from.id);
    }

    /** Tells each online friend of the account's current status. */
    private void pushToFriends(Account a, List<Frame> out) throws IOException {
        for (int id : a.friends) {
            Account f = accounts.get(id);
            if (f != null && f.conn != null) {
                send(out, f.conn, 1, null, 102, peer(a));
            }
        }
    }

    // ----- feed service (3)

    private void feedService(Conn conn, int type, List<Object> v, String key, List<Frame> out)
            throws IOException {
        Account me = conn.account;
        if (type == 3) {
            send(out, conn, 3, key, 3, helpCommand());
        } else if (type == 4) {
            int count = intAt(v, 0);
            List<Post> visible = new ArrayList<>();
            for (Post p : posts.descendingMap().values()) {
                if (visible.size() < count && (p.author == me.id || me.friends.contains(p.author))) {
                    visible.add(p);
                }
            }
            List<Object> removed = new ArrayList<>();
            for (Object sent : v.subList(1, v.size())) {
                if (sent instanceof byte[]
                        && visible.stream().noneMatch(p -> Arrays.equals(version(p), (byte[]) sent))) {
                    removed.add(sent);
                }
            }
            List<Object> values = new ArrayList<>();
            values.add(removed.size());
            values.addAll(removed);
            for (Post p : visible) {
                values.add(post(p, me));
            }
            send(out, conn, 3, key, 4, values);
        } else if (type == 11 || type == 12) {
            Object content = v.isEmpty() ? null : v.get(0);
            boolean ok = type == 11 ? content instanceof String && ((String) content).length() > 0
                    && StringUtil.encode((String) content).length <= 0xffff
                    : content instanceof byte[] && ((byte[]) content).length > 0;
            if (!ok) {
                send(out, conn, 3, key, type, (byte) 1);
                return;
            }
            Post p = new Post();
            p.id = posts.isEmpty() ? 1 : posts.lastKey() + 1;
            p.author = me.id;
            p.text = type == 11 ? (String) content : "";
            p.photo = type == 12 ? (byte[]) content : null;
            p.time = System.currentTimeMillis();
            posts.put(p.id, p);
            send(out, conn, 3, key, type, (byte) 0, post(p, me));
        }
    }

    private static byte[] version(Post p) {
        return new Buf().s32(p.id).s32(p.revision).toByteArray();
    }

    /** The POST value of the post as the viewer sees it. */
    private Buf post(Post p, Account viewer) {
        String base = "http://127.0.0.1:" + getPort();
        Account author = accounts.get(p.author);
        Buf b = new Buf().u8(Packet.POST).s32(p.id).block(version(p));
        b.str(author == null ? "" : author.name).str(p.text).s64(p.time).s64(-p.id).s32(p.comments);
        b.u8(1 | (p.likers.contains(viewer.id) ? 2 : 0)).str(p.photo == null ? "" : base + "/photo?id=" + p.id);
        String query = "?post=" + p.id + "&user=" + viewer.id;
        b.u16(2).str("Like").data(StringUtil.encode(base + "/feed/like" + query)).s32(8);
        return b.str("Comment").data(StringUtil.encode(base + "/feed/comment" + query + "&text=")).s32(6);
    }

    // ----- message service (5)

    private void messageService(Conn conn, byte[] body, String key, List<Frame> out) throws IOException {
        if (body.length < 2 || body[0] != 18) {
            return;
        }
        int type = body[1] & 0xff;
        String name = "Account " + type;
        for (int i = 0; i < ACCOUNT_TYPES.length; i++) {
            name = ACCOUNT_TYPES[i] == type ? ACCOUNT_NAMES[i] : name;
        }
        Buf b = new Buf().u8(18).u8(type).data(StringUtil.encode(name)).block(png(16, type * 7 + 3));
        out.add(new Frame(conn, frame(5, key, b.toByteArray())));
    }

    // ----- values

    /** The count and values of a Packet body. */
    private static List<Object> readValues(ByteArrayInputStream in) throws IOException {
        List<Object> values = new ArrayList<>();
        for (int n = IoUtil.readShort(in); n > 0; n--) {
            values.add(Packet.readValue(in));
        }
        return values;
    }

    /** Value i when it is a c, else the input is malformed. */
    private static <T> T at(List<Object> v, int i, Class<T> c) throws IOException {
        if (i < v.size() && c.isInstance(v.get(i))) {
            return c.cast(v.get(i));
        }
        throw new IOException(c.getSimpleName() + " expected at " + i);
    }

    private static int intAt(List<Object> v, int i) throws IOException {
        return at(v, i, Number.class).intValue();
    }

    private static Buf peer(String query) {
        return new Buf().u8(Packet.PEER).str(query);
    }

    private static Buf peer(Account a) {
        return peer("userId=" + a.id + "&name=" + a.name + "&nick=" + a.name + "&status=" + (a.conn != null ? 1 : 0)
                + "&flag=0&type=0&features=" + (4 | 8 | 256 | 4096));
    }

    private Buf helpCommand() {
        return new Buf().u8(Packet.COMMAND).str("Help").s32(100).str("http://127.0.0.1:" + getPort() + "/help");
    }

    /** A size x size PNG in a colour derived from the seed. */
    private static byte[] png(int size, int seed) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.HSBtoRGB((Math.abs(seed) * 0.618034f) % 1f, 0.55f, 0.9f));
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Account findByName(String name) {
        return accounts.values().stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quietClose(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ----- HTTP

    private void http(char first, InputStream in, OutputStream out) throws IOException {
        String[] request = (first + readLine(in)).split(" ");
        int length = 0;
        for (String h; (h = readLine(in)).length() > 0;) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        if (request.length < 2) {
            throw new IOException("bad request");
        }
        IoUtil.readFully(in, new byte[length]);
        String target = request[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        String type = "text/plain; charset=UTF-8";
        byte[] body = null;
        synchronized (lock) {
            if (path.equals("/register5") && request[0].equals("POST")) {
                Account a = new Account();
                a.id = accounts.size() + 1;
                a.name = "u" + (1000 + a.id);
                StringBuilder p = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    p.append((char) ('a' + random.nextInt(26)));
                }
                a.password = p.toString();
                accounts.put(a.id, a);
                body = StringUtil.encode("r=0\r\ne=" + a.name + "\r\np=" + a.password + "\r\n");
            } else if (path.equals("/feed/like") || path.equals("/feed/comment")) {
                Post p = posts.get(number(query.get("post")));
                Account a = accounts.get(number(query.get("user")));
                if (p != null && a != null) {
                    if (path.equals("/feed/comment")) {
                        p.comments++;
                    } else if (!p.likers.remove(a.id)) {
                        p.likers.add(a.id);
                    }
                    p.revision++;
                    body = StringUtil.encode("OK");
                }
            } else if (path.equals("/photo")) {
                Post p = posts.get(number(query.get("id")));
                if (p != null && p.photo != null) {
                    body = p.photo;
                    type = "image/png";
                }
            } else if (path.equals("/help")) {
                body = StringUtil.encode("Help\n\nThis is a stand-in server. Add friends by their username, chat"
                        + " with them, and post status texts and photos to the feed.\n");
            }
        }
        String status = body == null ? "404 Not Found" : "200 OK";
        body = body == null ? StringUtil.encode("Not found\n") : body;
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = IoUtil.read(in)) != '\n';) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // a malformed escape: the pair is left out
            }
        }
        return map;
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception e) {
            return -1;
        }
    }
}
