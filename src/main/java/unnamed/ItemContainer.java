/*
 * Marker interface without members; implementing it requires no methods.
 */
package unnamed;

public interface ItemContainer {}
