/*
 * Receives one tagged field at a time: a tag and its raw bytes.
 */
package unnamed;

public interface ItemHost
{
  void setField(byte tag, byte[] data) throws java.io.IOException;
}
