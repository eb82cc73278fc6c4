package net.qualelia.androidfree.sharelib;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;

import net.qualelia.androidfree.HPBitmapFile;
import net.qualelia.androidfree.ThumbSpec;

/**
 * Queued counterpart of IHPFileSystem. File operations return an HPFSOperation instead of a result
 * and declare no checked exceptions, so outcomes are seen through the operation and
 * IHPFSOperationListener.
 */
public interface IHPCachingFileSystem {

  /**
   * Listeners receive start and completion calls for the operations this filesystem runs.
   */
  public abstract void addOperationListener(IHPFSOperationListener l);

  public abstract void cancelPendingOperation(HPFSOperation op);

  public abstract void cancelPendingOperations();

  /**
   * Cancels only the pending operations of the given type and leaves the others queued.
   */
  public abstract void cancelPendingOperationsOfType(HPFSOperationType opt);

  public abstract void cancelPendingThumbnailFetches();

  public abstract void close();

  public abstract HPFSOperation copyFile(HPFile src, HPFile target);

  public abstract HPFSOperation createDirectory(HPFile dir);

  public abstract HPFSOperation deleteFile(HPFile file);

  public abstract HPFile directoryAt(String path);

  /**
   * One overload writes into localFile. The other takes no local target and leaves the destination
   * to the implementation.
   */
  public abstract HPFSOperation downloadFile(HPFile remoteFile, HPFile localFile,
      IHPFileTransferProgressListener progressListener, Object context);

  public abstract HPFSOperation downloadFile(HPFile remoteFile,
      IHPFileTransferProgressListener progressListener, Object context);

  public abstract HPBitmapFile fetchThumbnail(Object owner, HPFile file, ThumbSpec thumbnailSpec,
      IHPThumbnailFetchListener fetchListener, boolean cachedOnly);

  public abstract HPFile fileAt(String path);

  public abstract IHPFileSystem getBaseFileSystem();

  public abstract HPBitmapFile getCachedThumbnail(HPFile file, ThumbSpec thumbSpec);

  public abstract HPFile getCurrentDirectory();

  public abstract Object getOperationOwner();

  public abstract HPFile getRootFile();

  /**
   * Root URL of this filesystem.
   * 
   * @see IHPFileSystem#getRootURL()
   */
  public abstract URL getRootURL();

  /**
   * This filesystem's local flag
   * 
   * @see IHPFileSystem#isLocalFS()
   */
  public abstract boolean isLocalFS();

  public abstract boolean isQueueBusy();

  public abstract HPFSOperation listFiles(HPFile directory, boolean includeHiddenFiles);

  public abstract HPFSOperation listFiles(HPFile directory, boolean includeHiddenFiles,
      long maximumTimeAfterLastFetchMillis);

  public abstract HPFSOperation moveFile(HPFile src, HPFile target);

  public abstract void removeOperationListener(IHPFSOperationListener l);

  public abstract void removeOperationOwner(Object owner);

  public abstract void runUIAction(Runnable r);

  public abstract void saveCache(Context context);

  /**
   * Sets the current directory, where current directory is defined as the
   * directory where all file operations initiated through the UI are assumed to
   * be executed in (similar to cd). Setting the current directory is a convenient
   * way of not having to specify a directory over and over again with relative
   * file names assumed in relation to the current directory.
   * 
   * @param dir the new directory
   */
  public abstract void setCurrentDirectory(HPFile dir);

  public abstract void setOperationOwner(Object owner);

  public abstract void setPrerequisiteOperation(HPFSOperation waitForOp);

  /**
   * The stream form needs size up front. The HPFile form takes both ends as files.
   */
  public abstract HPFSOperation uploadFile(InputStream fileInputStream, long size,
      HPFile remoteFile, boolean overwriteAll, IHPFileTransferProgressListener progressListener,
      Object context);

  public abstract HPFSOperation uploadFile(HPFile localFile, HPFile remoteFile,
      boolean overwriteAll, IHPFileTransferProgressListener progressListener, Object context);

}
