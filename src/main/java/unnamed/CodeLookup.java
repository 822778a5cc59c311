/*
 * An empty interface: it declares no methods and adds no behaviour.
 */
package unnamed;

public interface CodeLookup {}
