package unnamed;

/**
 * Sends chat events to a chat target (a Peer or a GroupChat).
 */
public interface TransferCallback
{
  /**
   * Every method gets the target typed as Object, so either kind of chat fits.
   */
  void onStart(Object target);
  void onFinish(Object target);
  void onRequest(Object target, String text, String key);
  void onData(Object target, byte[] data, String key);
  void onStatus(Object target, byte status);
  void onMessage(Object target, String key);
  void onCancel(Object target);
  void onError(Object target, String url);
}
