package net.qualelia.androidfree.sharelib;

import net.qualelia.androidfree.HPBitmapFile;

public interface IHPThumbnailFetchListener {
  /**
   * Thumbnail report
   * 
   * @param file to generate the thumbnail for
   * @param thumbnail thumbnail for file, or null if an error occurred
   */
  void thumbnailFetched(Object owner, HPFile file, HPBitmapFile thumbnail);

}
