/*
 * Shows a file's properties screen. It takes an HPFile from the launching intent and fills in the
 * size, created and modified labels, then shows an icon for the file's type. For image files it
 * also asks a thumbnail cache, built over the file's caching file system, for a screen-sized
 * bitmap. The cache calls back loadedDrawable, which swaps the icon for that bitmap, so the icon
 * stays visible until the callback arrives.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.HPUtils;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;

public class HPFileProperties extends Activity
        implements HPFileDrawableCache.DrawableLoadListener {
    /**
     * The pattern gives a weekday, month, day and year, then a 12-hour time with an AM/PM marker,
     * all in the default locale.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE, MMM d, yyyy, hh:mm:ss a");
    private HPFile mFile;
    private TextView mFileSizeLabel;
    private TextView mFileDateCreatedLabel;
    private TextView mFileLastModifiedLabel;
    private ImageView mFileImagePreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileproperties);

        Intent intent = getIntent();
        // The launching intent must carry the HPFile under this key; with no extras at all,
        // getExtras() returns null and this line throws.
        mFile = (HPFile) intent.getExtras().get("net.qualelia.androidfree.FILE");
        setTitle(mFile.getName());

        mFileSizeLabel = findLabel(R.id.fileproperties_filesize);
        mFileDateCreatedLabel = findLabel(R.id.fileproperties_datecreated);
        mFileLastModifiedLabel = findLabel(R.id.fileproperties_lastmodified);
        mFileImagePreview = (ImageView) findViewById(R.id.fileproperties_imagepreview);

        mFileImagePreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        mFileSizeLabel.setText(getFileSizeText());
        // Both timestamps are passed to Date(long), so they are read as milliseconds since the
        // epoch.
        mFileDateCreatedLabel.setText(
                getLongDate(new Date(mFile.dateCreated())));
        mFileLastModifiedLabel.setText(
                getLongDate(new Date(mFile.lastModified())));

        mFileImagePreview.setImageResource(
                HPFileTypeDetector.getFileTypeImage(mFile));

        // isImageFile relies on the extension table that HPFileTypeDetector.initialize fills;
        // before that call no file counts as an image and no preview is loaded.
        if (HPFileTypeDetector.isImageFile(mFile)) {
            loadImagePreview();
        }
    }

    private TextView findLabel(int id) {
        return (TextView) findViewById(id);
    }

    private String getLongDate(Date d) {
        return dateFormat.format(d);
    }

    private String getFileSizeText() {
        String sizeText;

        if (mFile.isDirectory()) {
            sizeText = getResources().getString(R.string.fileproperties_sizedirectory);
        } else {
            long fileSize = mFile.length();
            // A zero-byte file gets no bracketed detail, so its text is just the count, the
            // size_bytes string and a trailing space.
            String sizeDetail = (fileSize > 0) ?
                "(" + HPUtils.getHumanReadableSize(fileSize) + ")" : "";

            // The %,d conversion adds locale grouping, so 1234567 prints as 1,234,567 in an
            // English locale.
            sizeText = String.format("%,d %s %s", fileSize,
                getResources().getString(R.string.size_bytes), sizeDetail);
        }

        return sizeText;
    }

    private void loadImagePreview() {
        HPSharedData data = HPSharedData.getInstance();

        IHPCachingFileSystem filesystem = data.getCacheForFile(mFile, this);
        HPFileDrawableCache drawCache = new HPFileDrawableCache();
        HPThumbnailDrawableCache thumbCache =
            new HPThumbnailDrawableCache(filesystem, drawCache);

        PixelSize imageViewSize = PixelSize.getScreenSize(this);

        // The null is handed back as the context argument of loadedDrawable, which ignores it;
        // this activity is the listener.
        thumbCache.loadDrawableForFile(mFile,
            new ThumbSpec("FileProperties", imageViewSize, true), null, this);
    }

    @Override
    public void loadedDrawable(HPBitmapFile file, Bitmap drawable,
            Object context) {
        // Runs each time the thumbnail cache delivers a bitmap; the file and context arguments are
        // not checked.
        mFileImagePreview.setImageBitmap(drawable);
    }
}
