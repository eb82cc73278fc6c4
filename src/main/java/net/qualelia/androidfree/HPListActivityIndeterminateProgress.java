/*
 * Keeps the activity's title-bar spinner and an in-list progress view in step with one visibility
 * flag, changing them only when the requested state differs from the current one.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.view.View;

/**
 * Shows indeterminate progress in the title bar and, while the list
 * is empty, in a progress view inside the list body.
 */
public class HPListActivityIndeterminateProgress {
    private Activity activity;
    private View mProgressBar;
    private boolean visible = false;

    public HPListActivityIndeterminateProgress(Activity activity, View pbar) {
        this.activity = activity;
        mProgressBar = pbar;
    }

    public void setVisible(boolean doVisible, boolean noListEntries) {
        // Repeated calls with the same doVisible do nothing, even if noListEntries has changed.
        // For example, setVisible(true, true) followed by setVisible(true, false) leaves the
        // in-list bar showing.
        if (doVisible != visible) {
            visible = doVisible;

            // In every case, toggle the traditional title bar
            // progress indicator
            activity.setProgressBarIndeterminateVisibility(visible);
            // When we go from nonvisible to visible, make our
            // progress bar appear, but only when there aren't other
            // things in our list already.
            mProgressBar.setVisibility(
                (noListEntries && visible) ? View.VISIBLE : View.INVISIBLE );
        }
    }
}
