package unnamed;

/**
 * A file being sent; opening it stops it.
 */
public final class SendTask extends TypingIndicator {
    public void open() {
        // Opening always calls cancel, whatever state the transfer is in.
        cancel();
    }
}
