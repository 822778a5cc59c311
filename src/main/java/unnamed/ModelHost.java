/*
 * Declares no methods; implementing it adds no obligations, only the type.
 */
package unnamed;

public interface ModelHost {}
