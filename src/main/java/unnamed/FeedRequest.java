package unnamed;

/**
 * A packet of the feed service.
 */
public final class FeedRequest extends Packet {
    /**
     * The tag under which packets of the feed service go.
     */
    public static final int TAG = 3;
}
