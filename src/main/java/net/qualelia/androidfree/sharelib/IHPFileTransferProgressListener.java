package net.qualelia.androidfree.sharelib;

public interface IHPFileTransferProgressListener {

  /**
   * Progress update.
   * 
   * @param context arbitrary context - provided in calls made to the uploadFile
   *        or downloadFile method.
   * @param bytesTransferred number of bytes transferred
   * @param totalBytes total number of bytes
   * @param message message - could be interesting info
   * @param remoteFile remote file being uploaded/downloaded
   * @param direction download or upload
   */
 boolean transferredBytes(Object context, long bytesTransferred, long totalBytes, String message,
      HPFile remoteFile, HPFileTransferDirection direction);

 /**
  * Transfer completed successfully.
  * 
  * @param context arbitrary context - provided in calls made to the uploadFile
  *        or downloadFile method.
  * @param totalSize total size transferred
  */
 void transferCompleted(Object context, long totalSize, HPFile localFile, HPFile remoteFile,
     HPFileTransferDirection direction);

 /**
  * Transfer failed.
  * @param context arbitrary context - provided in calls made to the uploadFile
  *        or downloadFile method.
  * @param completedSize last completed size
  * @param remoteFile remote file
  * @param direction direction
 */
 void transferFailed(Object context, long completedSize, HPFile localFile, HPFile remoteFile,
     HPFileTransferDirection direction);
}
