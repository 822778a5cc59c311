package unnamed;

/**
 * What a list is filtered by.
 */
public final class ItemFilter {
    /**
     * A null or empty text lets every row through ListItem.matches.
     */
    public String text;
}
