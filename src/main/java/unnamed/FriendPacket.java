package unnamed;

/**
 * A packet of the friend service: friends, profiles, chat.
 */
public final class FriendPacket extends Packet {
    /**
     * Friend packets are sent and handled under service id 1.
     */
    public static final int serviceId = 1;
}
