/*
 * Stand-in: the MMAPI Manager of the host (MicroEmulator's always answers null), replaced on the
 * class path so that "capture://" gives the camera stand-in. Only the member the app calls.
 */
package javax.microedition.media;

import standin.CameraPlayer;

public final class Manager {
    public static Player createPlayer(String locator) throws MediaException {
        // A null locator throws MediaException here; MMAPI throws IllegalArgumentException.
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        throw new MediaException("no player for " + locator);
    }
}
