/*
 * Maps service ids to packet handlers, boxing each id as an Integer key; registering an id again
 * replaces its handler.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The handler of each service id.
 */
public final class PacketHandlers extends Hashtable {

    public void register(int serviceId, PacketHandler handler) {
        put(new Integer(serviceId), handler);
    }

    public PacketHandler get(int serviceId) {
        return (PacketHandler) get(new Integer(serviceId));
    }
}
