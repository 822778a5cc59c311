package unnamed;

public final class Extensions {
    /** The file extension of captured pictures. */
    public static String getDefault() {
        // Always "jpg", whatever format the camera snapshot was in.
        return "jpg";
    }
}
