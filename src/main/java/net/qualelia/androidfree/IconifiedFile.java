/*
 * Wraps an HPFile as a file-list entry for the row view. attachIcon shows a thumbnail from the
 * owning browser for image files and falls back to the stored icon resource. Equality and hashing
 * use the file path, while sort order comes from HPFile's own comparison. Size and date come from
 * the file and are formatted on each call.
 */
package net.qualelia.androidfree;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.qualelia.androidfree.sharelib.HPFile;

public class IconifiedFile implements Comparable<IconifiedFile>, IIconifiedText {

    /**
     * Formats as 24-hour time, then abbreviated month, day and four-digit year.
     */
    private static final SimpleDateFormat FILE_LIST_DATE_FORMAT = new SimpleDateFormat(
            "HH:mm, MMM d, yyyy");

    private IconifiedTextView currentView;

    /**
     * Entries start selected, and the list adapter reports a selected entry as selectable.
     */
    private boolean mSelected = true;

    private boolean isChecked = false;

    private int mIcon;

    /**
     * Decided once at construction, so only files detected as images ever ask the browser for a
     * thumbnail.
     */
    private boolean needsThumbnail = false;

    private HPFile file = null;

    private HPFileBrowser filebrowser = null;

    public IconifiedFile(HPFileBrowser browser, HPFile file, int icon) {
        super();
        this.file = file;
        mIcon = icon;

        needsThumbnail = HPFileTypeDetector.isImageFile(file);
        filebrowser = browser;
    }

    public void attachIcon(ImageView imageView) {
        // No thumbnail is requested while the browser is paused or when there is no browser.
        if (needsThumbnail && filebrowser != null && !filebrowser.isPaused()) {
            Bitmap thumbnail = filebrowser.getImageThumbnail("IconifiedFile.attachIcon", file,
                    HPFileBrowser.THUMBNAIL_SIZE, false);
            // use the thumbnail when one is available
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
                return;
            }
        }

        // Reached for non-images, for a paused browser, and whenever the thumbnail lookup returns
        // null.
        imageView.setImageResource(mIcon);
    }

    public HPFile getFile() {
        return file;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public int getIcon() {
        return mIcon;
    }

    /**
     * Sorting follows HPFile's ordering, which need not agree with equals, since equals compares
     * paths only.
     */
    public int compareTo(IconifiedFile other) {
        return file.compareTo(other.file);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof IconifiedFile) {
            IconifiedFile o = (IconifiedFile) other;
            // Two entries for the same path are equal even if their icons or states differ.
            result = file.getPath().equals(o.file.getPath());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same path that equals compares, which keeps the two consistent for hash-based
        // collections.
        return file.getPath().hashCode();
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getText() {
        return file.getName();
    }

    public String getFileSize() {
        return FileUtils.getFileSizeStr(file.size());
    }

    public String getFileDate() {
        return FILE_LIST_DATE_FORMAT.format(new Date(file.lastModified()));
    }

    public IconifiedTextView getCurrentView() {
        return currentView;
    }

    public void setCurrentView(IconifiedTextView currentView) {
        this.currentView = currentView;
    }

}
