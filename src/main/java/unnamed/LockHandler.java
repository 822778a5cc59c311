/*
 * Marker interface with no members; implementing it adds nothing.
 */
package unnamed;

public interface LockHandler {}
