package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The chat UI, registered as "ChatInterface": each view it makes is a ChatSession with its
 * ChatScreen.
 */
public final class ChatHub implements ChatView, ModuleListener {

    private static ChatHub instance;
    private final Vector sessions = new Vector();

    /**
     * Synchronized, so two threads cannot each create a hub.
     */
    public static synchronized ChatHub getInstance() {
        if (instance == null) {
            instance = new ChatHub();
        }
        return instance;
    }

    public String getName() {
        return "ChatInterface";
    }

    public boolean handleUrl(String url) {
        return false;
    }

    /**
     * Every view this hub hands out is a ChatSession; any other object throws ClassCastException.
     */
    private static ChatScreen screen(Object view) {
        return ((ChatSession) view).screen;
    }

    /**
     * data becomes the session's target. The session is listed before its visibility is set.
     */
    public Object createView(String username, String info, boolean visible, Object data) {
        ChatSession session = new ChatSession(data, username, info);
        sessions.addElement(session);
        session.setVisible(visible);
        return session;
    }

    public void removeSession(ChatSession session) {
        sessions.removeElement(session);
    }

    /** The open chat with the same partner, or null. */
    public ChatSession findChat(Contact contact) {
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession s = (ChatSession) sessions.elementAt(i);
            // && binds tighter than ||: a shared peer only counts when the contact's peer is
            // non-null, so two null-peer contacts match only as the same object.
            if (s.getContact() == contact || IoUtil.objectsEqual(s.getContact().getPeer(), contact.getPeer()) && contact.getPeer() != null) {
                return s;
            }
        }
        return null;
    }

    /** Open chats, for the own profile's changes. */
    public Vector getSessions() {
        // Returns the hub's own Vector; changes made through it change the list of sessions.
        return sessions;
    }

    /** A text can go to several friends while connected. */
    public boolean canBroadcast() {
        // Broadcast depends only on the connection state, not on who is online.
        return Main.MORANGE.instance.connection.isConnected();
    }

    /** Lets the user pick online friends and sends them the text. */
    public void broadcast(final String text) {
        CommunityManager.getInstance().showFriendPicker(true, 1, new IdList(), new ResultTarget() {
            // The picker's first result argument is a comma-separated id list. A token that is not
            // a number throws NumberFormatException.
            public void run() {
                Vector ids = new Vector();
                Tokenizer t = new Tokenizer((String) request.args[0], ",");
                while (t.hasMoreElements()) {
                    ids.addElement(Integer.valueOf(t.nextToken()));
                }
                // Each broadcast gets one fresh key.
                CommunityManager.broadcast(ids, text, IoUtil.nextKey());
            }
        }, 0);
    }

    /** The profile of the chat partner, in the web module. */
    public static void showProfile(Contact contact) {
        ((TransferCallback) ObjectRegistry.get("CommunityInterface")).onFinish(contact.getPeer());
    }

    /** A message from the sender. */
    public void updateText(Object view, String text, String sender) {
        // Added without avatar or contact, unlike setHint.
        screen(view).addMessage(sender, text, null, null);
    }

    public void setLabel(Object view, String info) {
        screen(view).setTitle(info);
    }

    /** A picture that arrived. */
    public void setAvatar(Object view, Image img, byte[] data, boolean isGroup) {
        ((ChatSession) view).showPicture(data, (byte) 1, null);
    }

    public void setVisible(Object view, boolean visible) {
        ((ChatSession) view).setVisible(visible);
    }

    public void show(Object view) {
        ((ChatSession) view).setVisible(true);
        screen(view).show();
    }

    public Object findView(String username, Object data) {
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession s = (ChatSession) sessions.elementAt(i);
            // Matches by name only, and the first match wins.
            if (StringUtil.equals(s.getContact().getName(), username)) {
                return s;
            }
        }
        return null;
    }

    /** "closed" 1 closes the chat on Back. */
    public void setProperty(Object view, String key, int value) {
        if ("closed".equals(key)) {
            // Any non-zero value counts as closed.
            screen(view).closed = value != 0;
        }
    }

    /** The chat's own menu commands. */
    public void setItems(Object view, Vector items) {
        screen(view).setCommands(items);
    }

    /** A text message from the other side. */
    public void setHint(Object view, String text) {
        Contact c = ((ChatSession) view).getContact();
        screen(view).addMessage(c.getDisplayName(), text, c.getAvatar(), c);
    }

    public void setEnabled(Object view, boolean enabled) {
        if (enabled) {
            screen(view).onResume();
        } else {
            screen(view).onSuspend();
        }
    }

    /** 1: the other side is writing. */
    public void setState(Object view, byte status) {
        // Any status other than 1 hides the typing hint.
        screen(view).setTypingVisible(status == 1);
    }

    /** The other side ended the chat. */
    public void close(Object view) {
        ChatScreen s = screen(view);
        // The chat is marked closed and the typing hint hidden before the end notice is added.
        s.closed = true;
        s.setTypingVisible(false);
        // %NAME% is replaced after translation, so translated texts must keep that placeholder.
        s.addMessage(ChatScreen.systemSender, StringUtil.replace(Strings.get("%NAME% has ended the chat."), "%NAME%", ((ChatSession) view).getContact().getDisplayName()), null, null);
    }
}
