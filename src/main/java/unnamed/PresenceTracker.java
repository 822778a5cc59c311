/*
 * Keeps the followed peers in one lazily created instance. track adds a peer only when no equal
 * peer, meaning one with the same id under Peer.equals, is already present, and untrack removes
 * the first equal one.
 */
package unnamed;

import java.util.Vector;

/**
 * The friends whose presence is followed; the friend list shows them.
 */
public final class PresenceTracker {

    private static PresenceTracker instance;
    public final Vector peers = new Vector();

    public static synchronized PresenceTracker getInstance() {
        if (instance == null) {
            instance = new PresenceTracker();
        }
        return instance;
    }

    public void track(Peer peer) {
        synchronized (peers) {
            if (!peers.contains(peer)) {
                peers.addElement(peer);
            }
        }
    }

    public void untrack(Peer peer) {
        peers.removeElement(peer);
    }
}
