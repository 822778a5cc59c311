/*
 * Receives one result as an integer code plus a data object.
 */
package unnamed;

public interface ResultCallback {
    void onResult(int resultCode, Object data);
}
