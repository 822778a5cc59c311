/*
 * Declares one method that returns an int index for the implementing object.
 */
package unnamed;

public interface StoreEntry
{
  int getStoreIndex();
}
