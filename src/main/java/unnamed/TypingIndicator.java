package unnamed;

/**
 * A file transfer shown in a chat; the chat asks before ending while one runs.
 */
public class TypingIndicator {

    /**
     * Starts true; cancel clears it, and nothing here sets it again.
     */
    protected boolean running = true;

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        running = false;
    }
}
