package unnamed;

/**
 * An action that runs with the result of a picker: request.args[0] holds the result, and
 * request.index says which request it answers.
 */
public abstract class ResultTarget {

    public static final class Request {
        public int index;
        public Object[] args = new Object[1];
    }

    public final Request request = new Request();

    /**
     * Clears the index and gives a fresh one-slot args, so the target can run again.
     */
    public void reset() {
        request.index = 0;
        request.args = new Object[1];
    }

    public abstract void run();
}
