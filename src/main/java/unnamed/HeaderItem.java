/*
 * Draws a chat's header row for one contact: the avatar, then the name above the online state, on
 * a background that shows focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The top row of a chat: the other side's avatar, name and online state.
 */
public class HeaderItem extends BaseItem {

    private final Contact contact;

    public HeaderItem(BaseScreen owner, Contact contact) {
        super(owner);
        this.contact = contact;
        focusable = true;
    }

    public int measure(int width) {
        Image avatar = contact.getAvatar();
        // The taller of two text lines and the avatar, plus 4: a 14-pixel font with a 24-pixel
        // avatar gives 32.
        return Math.max(font().getHeight() * 2, avatar == null ? 0 : avatar.getHeight()) + 4;
    }

    public void paint(Graphics g, int x, int y, int width, boolean focused) {
        g.setColor(focused ? Colors.FOCUS : 0xEEEEEE);
        g.fillRect(x, y, width, height);
        int left = x + 2;
        Image avatar = contact.getAvatar();
        if (avatar != null) {
            g.drawImage(avatar, left, y + 2, Graphics.TOP | Graphics.LEFT);
            // The text starts 4 pixels to the right of the avatar.
            left += avatar.getWidth() + 4;
        }
        g.setColor(0);
        drawText(g, contact.getDisplayName(), left, y + 2, width - left);
        g.setColor(0x777777);
        drawText(g, Strings.get(contact.isOnline() ? "Online" : "Offline"), left, y + 2 + font().getHeight(), width - left);
    }
}
