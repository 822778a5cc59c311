package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Interface for the UI part of a chat window
 */
public interface ChatView extends Callback {
    /**
     * Creates a new chat window
     * @param data data to bind with the window
     * @return created object
     */
    public abstract Object createView(String username, String info, boolean visible, Object data);

    /**
     * Replaces the text shown in the given view.
     */
    public abstract void updateText(Object view, String text, String inserter);

    public abstract void setLabel(Object view, String info);

    public abstract void setAvatar(Object view, Image img, byte[] data, boolean isGroup);

    public abstract void setVisible(Object view, boolean visible);

    /**
     * Brings the given view to the front.
     */
    public abstract void show(Object view);

    /**
     * Seeks the chat window with the specific user name.
     * @param username value to seek the window in
     * @param data additional data to search
     * @return window that matched the username, or null
     */
    public abstract Object findView(String username, Object data);

    /**
     * Sets a named integer property on the given view.
     */
    public abstract void setProperty(Object view, String key, int value);

    public abstract void setItems(Object view, Vector items);

    public abstract void setHint(Object view, String text);

    public abstract void setEnabled(Object view, boolean enabled);

    public abstract void setState(Object view, byte status);

    public abstract void close(Object view);
}
