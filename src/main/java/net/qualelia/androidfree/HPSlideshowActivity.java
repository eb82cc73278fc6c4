/*
 * Shows a horizontal gallery of small previews for a list of files handed over in the launching
 * intent, with a large screen-sized view of the selected file above it. Gallery selection changes
 * and adapter view creation both call markViewDirty, which sets pending flags and reschedules one
 * delayed runnable. Once no further marks arrive for the interval, previewImagesInView loads the
 * selected image and then the previews for the visible positions, all through the thumbnail cache.
 * Load callbacks find the matching gallery child by file identity and set its bitmap, so results
 * for files scrolled out of view are dropped. The filesystem cache is taken from the first file,
 * so every file in the list is served through that one cache.
 */
package net.qualelia.androidfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.HPUtils;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;

public class HPSlideshowActivity extends HPBaseActivity implements HPFileDrawableCache.DrawableLoadListener,
        HPThumbnailDrawableCache.DrawableViewCheck {

    private final static String TAG = "HP.SLIDE";

    private final static PixelSize PREVIEW_SIZE = new PixelSize(128, 96);
    /**
     * Static, so decoded bitmaps are shared by every instance of this activity and outlive a
     * single instance.
     */
    private final static HPFileDrawableCache mDrawableCache = new HPFileDrawableCache();

    /**
     * Quiet period for the debounce: marks at 0 ms and 300 ms push the update to 800 ms.
     */
    private static final long POST_DIRTY_UPDATE_INTERVAL_MILLIS = 500;

    private Gallery mGallery;
    private View mProgressView;
    private ArrayList<HPFile> mImageList;

    private IHPCachingFileSystem mFilesystem;
    private PixelSize screenSize;

    /**
     * Stays -1 until onCreate reads the start position from the intent.
     */
    private int mSelectedImageIndex = -1;

    protected int mGalleryBackground;
    protected Handler mHandler = new Handler();
    protected long mLastDirtyTime = System.currentTimeMillis();
    /**
     * mDirty means the visible previews need loading and mSelectionDirty means the large image
     * needs reloading; each stays set until previewImagesInView consumes it.
     */
    protected boolean mDirty = false;
    protected boolean mSelectionDirty = false;
    private ImageView mSelectedImage;
    private HPThumbnailDrawableCache mThumbCache;

    /**
     * Posted only by markViewDirty; updatePreviewImages checks the flags and elapsed time again
     * before doing any work.
     */
    private final Runnable mDelayedUpdate = new Runnable() {
        public void run() {
            HPSlideshowActivity.this.updatePreviewImages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slideshow);

        // Index 0 of the ImageGallery styleable gives the background used for every gallery cell,
        // or 0 if it is absent; the array is recycled as soon as the id is read.
        TypedArray a = obtainStyledAttributes(R.styleable.ImageGallery);
        mGalleryBackground = a.getResourceId(0, 0);
        a.recycle();

        mGallery = (Gallery) findViewById(R.id.slideshow_gallery);
        mSelectedImage = (ImageView) findViewById(R.id.slideshow_selectedimage);
        mProgressView = findViewById(R.id.slideshow_progress);

        // Both extras are required: the list under FILELIST and the start position under
        // FILEINDEX, which is unboxed directly and so must be present.
        mImageList = (ArrayList<HPFile>) getIntent().getExtras().get("net.qualelia.androidfree.FILELIST");
        mSelectedImageIndex = (Integer) getIntent().getExtras().get("net.qualelia.androidfree.FILEINDEX");

        HPLog.d(TAG, "Slideshow: " + mImageList.size() + "; selected image at: " + mSelectedImageIndex);

        // With an empty list mFilesystem stays null and the thumbnail cache below is built around
        // null.
        if (!mImageList.isEmpty()) {
            HPFile firstFile = mImageList.get(0);
            mFilesystem = HPSharedData.getInstance().getCacheForFile(firstFile, this);
            setTitle(HPUtils.getPathTitle(firstFile.getParentFile()));
        }

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // A new selection only marks the large image for reload; the previews are left as they
            // are.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                markViewDirty(false, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mThumbCache = new HPThumbnailDrawableCache(mFilesystem, mDrawableCache);
    }

    @Override
    protected void onResume() {
        // Re-measuring before rebinding means the screen-sized spec picks up orientation changes
        // each time the activity resumes.
        checkScreenSize();
        bindImagesToGallery();
        super.onResume();
    }

    /* Check the PixelSize of the screen */
    protected void checkScreenSize() {
        screenSize = PixelSize.getScreenSize(this);
        HPLog.d(TAG, "Display size: " + screenSize);
    }

    protected void bindImagesToGallery() {
        mGallery.setAdapter(new SlideshowAdapter());
        // Restores the position from the intent, then schedules both the large image and the
        // visible previews.
        mGallery.setSelection(mSelectedImageIndex);
        markViewDirty(true, true);
    }

    /**
     * Debounce: each call ORs in its flags, restarts the clock and replaces any pending runnable,
     * so a burst of getView calls during a fling yields one update 500 ms after the last call.
     */
    protected void markViewDirty(boolean view, boolean selection) {
        mLastDirtyTime = System.currentTimeMillis();

        mDirty = mDirty || view;
        mSelectionDirty = mSelectionDirty || selection;

        mHandler.removeCallbacks(mDelayedUpdate);
        mHandler.postDelayed(mDelayedUpdate, POST_DIRTY_UPDATE_INTERVAL_MILLIS);
    }

    protected void previewImagesInView() {
        // Drops fetches still queued for items that may have scrolled away before requesting the
        // ones now visible. An empty list has no filesystem and nothing to drop.
        if (mFilesystem != null) {
            mFilesystem.cancelPendingThumbnailFetches();
        }

        // The selected image is requested before the previews, ahead of them in the fetch order.
        if (mSelectionDirty) {
            mSelectionDirty = false;
            loadSelectedImage(getSelectedFile());
        }

        if (mDirty) {
            mDirty = false;

            // Gallery positions map one-to-one onto mImageList indexes because the adapter uses
            // the position as the list index.
            int minIndex = mGallery.getFirstVisiblePosition();
            int maxIndex = mGallery.getLastVisiblePosition();

            HPLog.d(TAG, "Previewing images in view (" + minIndex + " -> " + maxIndex + ")");

            for (int i = minIndex; i <= maxIndex; i++) {

                HPFile file = mImageList.get(i);

                loadImagePreview(file);
            }
        }
    }

    protected void updatePreviewImages() {
        // Acts only if a flag is still set and at least the interval has passed since the last
        // mark; otherwise it returns and waits for the runnable posted by the next mark.
        if ((mDirty || mSelectionDirty) && (System.currentTimeMillis() - mLastDirtyTime) >= POST_DIRTY_UPDATE_INTERVAL_MILLIS) {
            previewImagesInView();
        }
    }

    protected void loadImagePreview(HPFile image) {
        HPLog.d("SLIDE", "Loading preview for " + image);
        // The activity serves as both view check and listener, so a fetched thumbnail is decoded
        // only while its file is still visible, and the bitmap arrives in loadedDrawable.
        mThumbCache.loadDrawableForFile(image, new ThumbSpec("SlideShow.loadImagePreview", PREVIEW_SIZE), this, this);
    }

    protected Bitmap getCachedDrawableForFile(HPFile image) {
        // Asks with the screen-size spec, so getView only shows a bitmap already available at that
        // size; null means the cell stays empty until its preview loads.
        ThumbSpec spec = new ThumbSpec("SlideShow.getCachedDrawable", screenSize);
        return mThumbCache.getCachedDrawableForFile(image, spec);
    }

    /**
     * Gallery children are numbered from the first visible position, so with positions 5 to 9 on
     * screen, position 7 is child 2. Files are compared by reference, so the search key must be
     * the same object held in mImageList.
     */
    protected ImageView getImageViewForFile(HPFile search) {
        int minIndex = mGallery.getFirstVisiblePosition();
        int maxIndex = mGallery.getLastVisiblePosition();
        for (int i = minIndex; i <= maxIndex; i++) {
            HPFile img = mImageList.get(i);
            if (img == search) {
                return (ImageView) mGallery.getChildAt(i - minIndex);
            }
        }

        return null;
    }

    @Override
    public void loadedDrawable(HPBitmapFile file, Bitmap drawable, Object context) {
        // The context is the remote file that HPThumbnailDrawableCache passes to the drawable
        // cache, not the thumbnail file.
        HPFile remote = (HPFile) context;

        HPLog.d(TAG, "loadedDrawable(" + remote + " --> " + file + ")");

        ImageView image = getImageViewForFile(remote);
        if (image != null) {
            image.setImageBitmap(drawable);
        } else {
            HPLog.d(TAG, "[DRAW] No visible image for remote " + remote);
        }
    }

    public HPFile getSelectedFile() {
        int selected = mGallery.getSelectedItemPosition();
        // Returns null when nothing is selected (position -1) or the position lies outside the
        // list.
        return selected >= 0 && selected < mImageList.size() ? mImageList.get(selected) : null;
    }

    public void loadSelectedImage(final HPFile image) {
        if (image != null) {
            // The view check and the listener both test the current selection, so a load that
            // finishes after the user has moved on is neither decoded nor shown.
            mThumbCache.loadDrawableForFile(image, new ThumbSpec("SlideShow.loadSelectedImage", screenSize), new HPThumbnailDrawableCache.DrawableViewCheck() {

                @Override
                public boolean isDrawableInView(HPFile file) {
                    return getSelectedFile() == file;
                }
            }, new HPFileDrawableCache.DrawableLoadListener() {
                @Override
                public void loadedDrawable(HPBitmapFile file, Bitmap drawable, Object context) {
                    if (getSelectedFile() == image) {
                        mSelectedImage.setImageBitmap(drawable);
                    }
                }
            });
        } else {
            // A null file clears the large image.
            mSelectedImage.setImageDrawable(null);
        }
    }


    @Override
    public boolean isDrawableInView(HPFile file) {
        return getImageViewForFile(file) != null;
    }

    private class SlideshowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HPFile viewedFile = mImageList.get(position);
            HPLog.d(TAG, "getView(" + position + ": " + viewedFile + ")");

            // A recycled view is cast to ImageView, which holds because this adapter creates only
            // ImageViews.
            ImageView image = getImageView(HPSlideshowActivity.this, convertView);

            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setLayoutParams(new Gallery.LayoutParams(PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight()));
            image.setBackgroundResource(mGalleryBackground);

            Bitmap drawable = getCachedDrawableForFile(viewedFile);
            if (drawable != null) {
                image.setImageBitmap(drawable);
            }

            // Every view creation schedules both loads, so scrolling new cells into view brings
            // their previews after the quiet period.
            markViewDirty(true, true);

            return image;
        }

        protected ImageView getImageView(Context ctx, View convertView) {
            return convertView == null ? new ImageView(ctx) : (ImageView) convertView;
        }
    }
}
