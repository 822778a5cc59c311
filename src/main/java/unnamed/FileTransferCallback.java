package unnamed;

/**
 * Implemented by whatever starts a file pick, download or upload through FileAccess.
 */
public interface FileTransferCallback
{
  void onFilePicked(FileItem item);
  void onFilePreviewPicked(FileItem item);
  /** result: 0 done, 1 cancelled, 2 failed, 3 out of memory. */
  void onTransferDone(String location, String name, byte result);
  /** The next bytes of a download from offset, or null at the end. */
  byte[] readChunk(int offset, int length, Object lock, int[] total);
  /** Sends one upload chunk; 0 to go on. */
  byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock);
}
