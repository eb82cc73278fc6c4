/*
 * Forwards debug messages to Log.d; debug_on is constant true, so it always logs.
 */
package net.qualelia.androidfree;

import android.util.Log;

public class HPLog {
	private static final boolean debug_on = true;

	public static void d(String TAG, String message) {
		if(debug_on) {
			Log.d(TAG, message);
		}
	}
}
