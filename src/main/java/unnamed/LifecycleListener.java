/*
 * Callbacks for connection status text, connect, disconnect and completion.
 */
package unnamed;

public interface LifecycleListener {
    void onStatus(String status);
    void onConnected();
    void onDisconnected();
    void onComplete();
}
