package unnamed;

/**
 * What an app extension adds; MORANGE.extension is null when there is none.
 */
public interface Extension {
    /**
     * The item an extension adds to the login screen.
     */
    LoginExtraItem createLoginItem();
}
