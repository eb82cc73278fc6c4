/*
 * Interface for one list-row entry: its text, size and date strings, selected and checked state,
 * an icon drawn into an ImageView, and the row view currently showing it.
 */
package net.qualelia.androidfree;

import android.widget.ImageView;

public interface IIconifiedText {

    public abstract String getText();

    public abstract boolean isSelected();

    public abstract void setSelected(boolean selected);

    public abstract void attachIcon(ImageView imageView);

    public abstract void setChecked(boolean isChecked);

    public abstract boolean isChecked();

    public abstract String getFileSize();

    public abstract String getFileDate();

    public abstract IconifiedTextView getCurrentView();

    public abstract void setCurrentView(IconifiedTextView currentView);

}
