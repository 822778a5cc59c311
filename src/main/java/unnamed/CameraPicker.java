/*
 * Captures one still picture from the device camera through MMAPI on a new thread. The listener
 * gets the raw bytes and the decoded image, and the player is closed whether or not capture
 * succeeds.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a picture with the device's camera (MMAPI capture).
 */
public final class CameraPicker {

    public static boolean isAvailable() {
        // Capture is offered only when the platform property reads exactly "true".
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    /** Captures in the background and hands the picture to the listener. */
    public static void open(final DataListener listener) {
        // Capture runs off the caller's thread, so the UI is not held up while the camera starts.
        new Thread() {
            public void run() {
                Player player = null;
                try {
                    player = Manager.createPlayer("capture://video");
                    player.realize();
                    VideoControl video = (VideoControl) player.getControl("VideoControl");
                    video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    player.start();
                    // A null encoding asks MMAPI for the device's default snapshot format.
                    byte[] data = video.getSnapshot(null);
                    listener.onPictureCaptured(data, ImageUtil.decode(data));
                } catch (Exception e) {
                    // On any failure the listener is never called; the error only goes to the log.
                    MORANGE.log("camera: " + e);
                } finally {
                    // Closing in finally releases the camera even when realize, start or the
                    // snapshot throws.
                    if (player != null) {
                        player.close();
                    }
                }
            }
        }.start();
    }
}
