package net.qualelia.androidfree.sharelib;

/**
 * This is a wrapping listener that does not use a context or any other
 * particular method argument - those are provided in the wrapping logic
 */
public interface IHPWrappingFileTransferProgressListener {
  /**
   * The return value is passed back unchanged from the wrapped listener's transferredBytes.
   */
  boolean transferredBytes(long bytesTransferred, long totalBytes);
  void transferFailed(long completedSize);
  void transferCompleted(long totalSize);
}
