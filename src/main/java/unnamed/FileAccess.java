package unnamed;

/**
 * The local file system: implemented by LocalFileBrowser, loaded by ConnectorFactory.
 */
public interface FileAccess
{
  /**
   * Results come back in the passed arrays or through the callback.
   */
  void findMediaFile(String name, Object[] connAndFile);
  void startDownload(FileTransferCallback callback, String targetName, int fileSize, Object[] result);
  void startPickFile(FileTransferCallback callback, String[] mediaTypes, int mode);
}
