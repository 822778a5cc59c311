/*
 * Receives an updated Vector of items; showPicker hands one to its picker screen.
 */
package unnamed;

import java.util.Vector;

public interface ListListener { void onListUpdated(Vector items); }
