/*
 * Turns remote files into bitmaps in two steps: the caching filesystem fetches a thumbnail file
 * that matches a ThumbSpec, then the shared file drawable cache decodes it. One path only looks
 * for results that are already available, and the other fetches in the background and decodes on
 * completion, subject to an optional visibility check.
 */
package net.qualelia.androidfree;

import android.graphics.Bitmap;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.sharelib.IHPThumbnailFetchListener;

public class HPThumbnailDrawableCache {

    private HPFileDrawableCache mDrawableCache;

    private IHPCachingFileSystem mFilesystem;

    public HPThumbnailDrawableCache(IHPCachingFileSystem cache, HPFileDrawableCache drawableCache) {
        mDrawableCache = drawableCache;
        mFilesystem = cache;
    }

    public Bitmap getCachedDrawableForFile(HPFile remote, ThumbSpec spec) {
        // No fetch listener and a true final flag; a null thumbnail ends the lookup with null, and
        // otherwise the drawable cache is asked with the same flag.
        HPBitmapFile thumbnail = mFilesystem.fetchThumbnail(this, remote, spec, null, true);
        if (thumbnail != null) {
            return mDrawableCache.loadDrawable(thumbnail, this, null, true);
        }
        return null;
    }

    public interface DrawableViewCheck {
        boolean isDrawableInView(HPFile file);
    }

    public void loadDrawableForFile(final HPFile image, ThumbSpec spec, final DrawableViewCheck check, final HPFileDrawableCache.DrawableLoadListener listener) {
        mFilesystem.fetchThumbnail(listener, image, spec, new IHPThumbnailFetchListener() {

            @Override
            public void thumbnailFetched(Object context, HPFile remote, HPBitmapFile thumbnail) {
                // A null check means always decode. The remote file goes to loadDrawable as the
                // context that listeners such as the slideshow cast back to HPFile.
                if (check == null || check.isDrawableInView(image)) {
                    mDrawableCache.loadDrawable(thumbnail, remote, listener, false);
                }
            }
        }, false);
    }
}
