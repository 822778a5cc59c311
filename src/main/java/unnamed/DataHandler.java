/*
 * Receives raw bytes for a screen request and can be reset.
 */
package unnamed;

public interface DataHandler
{
  public void onDataReceived(Object sender, BaseScreen request, byte[] data);
  public void reset();
}
