/*
 * Shows the videoplayer layout in a window whose pixel format is set to translucent before the
 * content view is inflated.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class HPVideoPlayer extends Activity {

    private VideoView video;
    private MediaController ctlr;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.videoplayer);
    }
}
