/*
 * The constructor connects to the media scanner, and the connection callback then scans the given
 * path. When the scan completes, an ACTION_VIEW activity is started for the resulting URI with the
 * stored MIME type. The two callbacks run in that order. The connection is dropped after the
 * attempt to open the viewer, even when starting the activity throws.
 */
package net.qualelia.androidfree;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner scan one file and, once the scan is done, opens the scanned file's
 * content URI in a viewer for the given MIME type. Work starts in the constructor.
 */
public class HPMediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = "HPMediaScannerNotifier";

	private Context mContext;
	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public HPMediaScannerNotifier(Context context, String path, String mimeType) {
		mContext = context;
		mPath = path;
		mMimeType = mimeType;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// Scanning can only be requested from this callback, because the connection is not ready
		// earlier.
		mConnection.scanFile(mPath, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		try {
			HPLog.d(TAG, "Scanned " + path + " as " + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mMimeType);
			mContext.startActivity(intent);
		} finally {
			// Disconnecting in finally releases the scanner service even when no activity handles
			// the intent.
			mConnection.disconnect();
		}
	}
}
