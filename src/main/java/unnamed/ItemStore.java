/*
 * Declares adding, inserting and removing store entries singly or in bulk, bracketing calls, and
 * reading indexes.
 */
package unnamed;

public interface ItemStore
{
  void add(StoreEntry entry);
  void insert(StoreEntry entry);
  void remove(StoreEntry entry);
  void addAll(StoreEntry entry, java.util.Vector items);
  void insertAll(StoreEntry entry, java.util.Vector items);
  void begin();
  void end();
  void startBatch();
  void endBatch();
  int[] getIndexes();
}
