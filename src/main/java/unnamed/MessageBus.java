package unnamed;

import java.util.Hashtable;

/**
 * Screens waiting for app events, by event name; a router hands its loader to the screens.
 */
public final class MessageBus {

    private static final Hashtable handlers = new Hashtable();

    public HttpLoader loader;

    public static void register(String event, Object handler) {
        // There is one handler per event; registering again replaces the earlier one.
        handlers.put(event, handler);
    }
}
