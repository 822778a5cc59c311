/*
 * Asks the runtime to run garbage collection; this is only a request.
 */
package unnamed;

public final class MemoryHelper {
    public static void release() {
        System.gc();
    }
}
