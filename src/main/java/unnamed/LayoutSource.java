/*
 * Marker interface without members; it imposes no methods on implementers.
 */
package unnamed;

public interface LayoutSource {}
