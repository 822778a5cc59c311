package unnamed;

/**
 * Receipt codes of chat messages (sub-type 6).
 */
public final class NativeMessage {
    /**
     * One-byte payloads of sub-type 6; Peer.onPaint sends READ.
     */
    public static final byte[] DELIVERED = { 1 };
    public static final byte[] READ = { 2 };
}
