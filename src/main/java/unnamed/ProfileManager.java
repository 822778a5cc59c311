package unnamed;

import java.util.Vector;

/**
 * Follows the own profile: when it changes, the open chats show the new picture.
 */
public final class ProfileManager {

    private static ProfileManager instance;

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /**
     * Redraws the images of every open chat, so call it after the own picture changes.
     */
    public void update() {
        Vector sessions = ChatHub.getInstance().getSessions();
        for (int i = 0; i < sessions.size(); i++) {
            ((ChatSession) sessions.elementAt(i)).screen.refreshImages();
        }
    }
}
