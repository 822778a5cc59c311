package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface PacketHandler
{
  /** Reads one packet of the given service from a stream that ends where the packet ends. */
  Packet readMessage(int serviceId, InputStream in) throws IOException;
  /**
   * key is null when the frame carried an empty key.
   */
  void handleMessage(String key, Packet packet);
}
