package net.qualelia.androidfree.sharelib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Blocking filesystem API. Each operation returns a success flag and throws HPIOException for I/O
 * failures, so callers must handle both.
 */
public interface IHPFileSystem {
  HPFile fileAt(String path);
  HPFile directoryAt(String path);
  /**
   * Returns a separate HPFile holding the file's stat fields, never null: HPFile reads them as is.
   */
  HPFile statFile(HPFile file) throws HPIOException;
  boolean uploadFile(InputStream fileInputStream, long size, HPFile remoteFile,
      boolean overwriteAll, IHPFileTransferProgressListener progressListener, Object context) throws HPIOException;
  boolean createDirectory(HPFile dir) throws HPIOException;
  boolean deleteFile(HPFile file) throws HPIOException;
  boolean downloadFile(OutputStream localFile, HPFile remoteFile,
      IHPFileTransferProgressListener progressListener, Object context) throws HPIOException;
  boolean copyFile(HPFile src, HPFile target) throws HPIOException;
  boolean moveFile(HPFile src, HPFile target) throws HPIOException;
  List<HPFile> listFiles(HPFile directory, boolean includeHiddenFiles) throws HPIOException;
  /**
   * ID for this filesystem.
   * 
   * @return ID
   */
  String getID();
  HPFile getRootFile();
  HPFile getCurrentDirectory();
  void setCurrentDirectory(HPFile newdir);
  URL getRootURL();
  /**
   * Closes the filesystem. HPFiles obtained from the instance will no longer be
   * usable. Calling close() should free any OS-level resources related to the
   * filesystem.
   */
  void close();
  /**
   * Creates a thumbnail fetcher capable of generating/fetching thumbnails
   * from this filesystem.
   * 
   * @return new async thumbnail fetcher
   */
  HPAsyncThumbnailFetcher createThumbnailFetcher();
  /**
   * Attempts to resolve the full path for the given file. This method
   * should not throw exceptions
   * 
   * @param file to resolve path of
   * @return fully qualified path
   */
  String resolveFilePath(HPFile file);
  /**
   * False for network-backed filesystems such as the WebDAV one.
   */
  boolean isLocalFS();
}
