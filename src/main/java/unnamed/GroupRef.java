package unnamed;

/**
 * The group a message-service packet is about.
 */
public final class GroupRef {

    public final Group group;

    public GroupRef(Group group) {
        this.group = group;
    }

    /** Side of avatars and icons, in pixels. */
    public static int getIconSize() {
        // Fixed; ImageUtil.scale(Image) scales to this width.
        return 24;
    }
}
