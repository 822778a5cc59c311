/*
 * Receives a captured picture as raw bytes together with its decoded preview image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface DataListener
{
  void onPictureCaptured(byte[] data, Image preview);
}
