package unnamed;

import Main.MORANGE;

/**
 * Where unexpected failures are reported: the log.
 */
public final class ErrorHandler {
    /**
     * Only the string form of t is logged, with no stack trace.
     */
    public void report(Throwable t) {
        MORANGE.log("error: " + t);
    }
}
