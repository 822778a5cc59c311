/*
 * Sends one file to one peer's chat. startSend remembers the peer and opens the file picker with
 * this object as the callback, and onFilePicked later sends the picked bytes to that peer's chat.
 * The single pending slot is shared between these calls, so a second startSend before a pick
 * replaces the first peer.
 */
package unnamed;

/**
 * Direct file transfers to users that take them: picks the file and sends it in their chat.
 */
public final class SessionRouter implements FileTransferCallback {

    private static SessionRouter instance;
    private Peer pending;

    public static synchronized SessionRouter getInstance() {
        if (instance == null) {
            instance = new SessionRouter();
        }
        return instance;
    }

    public void startSend(Peer peer) {
        FileAccess files = ConnectorFactory.get(true);
        if (files != null) {
            pending = peer;
            files.startPickFile(this, null, 0);
        }
    }

    /** Drops the transfer not yet sent. */
    public void cancelAll() {
        pending = null;
    }

    public void onFilePicked(FileItem item) {
        Peer peer = pending;
        // Cleared before sending, so a second callback for the same pick finds no peer and sends
        // nothing; a pick without data also ends the pending transfer.
        pending = null;
        if (peer != null && peer.getChat() != null && item.data != null) {
            peer.getChat().sendFile(item.data, item.name);
        }
    }

    public void onFilePreviewPicked(FileItem item) {
        onFilePicked(item);
    }

    public void onTransferDone(String location, String name, byte result) {
    }

    public byte[] readChunk(int offset, int length, Object lock, int[] total) {
        return null;
    }

    public byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock) {
        return 0;
    }
}
