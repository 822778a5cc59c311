/*
 * Stand-in: the device camera. A capture player whose snapshot is a freshly drawn PNG picture
 * (a colour gradient with the time of the shot).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer implements Player, VideoControl {

    private int state = UNREALIZED;

    /**
     * imageType is ignored and the result is always PNG, whereas MMAPI throws MediaException for
     * an unsupported format.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new MediaException("camera not started");
        }
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (System.currentTimeMillis() % 10000) / 10000f;
        for (int y = 0; y < 120; y++) {
            g.setColor(Color.getHSBColor(hue, 0.6f, 0.4f + y / 240f));
            g.drawLine(0, y, 159, y);
        }
        g.setColor(Color.WHITE);
        g.drawString(new java.util.Date().toString().substring(11, 19), 50, 64);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    /**
     * Gives null, whereas MMAPI gives a GUI object, such as an LCDUI Item, for USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    /**
     * Keeps the state, whereas MMAPI returns a prefetched or started player to REALIZED.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
