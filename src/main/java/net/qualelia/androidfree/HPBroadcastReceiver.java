package net.qualelia.androidfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.qualelia.androidfree.http.HPDownloader;

/**
 * Receives generic broadcast messages from the framework.
 * Performs specific operations to react to messages.
 *
 */
public class HPBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "HPBroadcastReceiver";

    private static final boolean ENABLE_VERBOSE_LOGGING = false;

    /**
     * -1 means no known network. These values are static, so they persist across receiver
     * instances within the process.
     */
    private static int lastNetworkType = -1;
    private static int lastNetworkSubtype = -1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // If the network state has changed, suspend downloads when no network is active and
        // resume them when the active connection switches to another type or subtype.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeinfo = cm.getActiveNetworkInfo();
			if (activeinfo == null) {
				Log.d(TAG, "Active network: null");
			} else {
				Log.d(TAG, "Active network: type "
						+ activeinfo.getType() + ", subtype "
						+ activeinfo.getSubtype() + ", "
						+ activeinfo.toString());
			}

			HPDownloader dl = HPDownloader.getInstance();
			// Resetting to -1 makes any later network count as a change, so downloads resume.
			if (activeinfo == null) {
				Log.d(TAG, "No active network, suspend downloads");
				lastNetworkType = -1;
				lastNetworkSubtype = -1;
				dl.suspend();
			} else if (activeinfo.getType() != lastNetworkType
					|| activeinfo.getSubtype() != lastNetworkSubtype) {
				Log.d(TAG, "Active network changed, resume suspended downloads");
				dl.resume();
				lastNetworkType = activeinfo.getType();
				lastNetworkSubtype = activeinfo.getSubtype();
			}
		} else {
			Log.d(TAG, "Discard unknown broadcast action \"" + action + "\"");
		}
	}
}
