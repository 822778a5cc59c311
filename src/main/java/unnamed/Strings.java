package unnamed;

/**
 * Text shown to the user, looked up by its English text; the English text is what is shown.
 */
public final class Strings {

    /** The domain suffix of usernames when the app names none. */
    public static String defaultSuffix = "";

    public static String get(String key) {
        // A null key gives null back; anything else comes back unchanged.
        return key;
    }
}
