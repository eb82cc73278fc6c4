/*
 * Holds the playback state in public static fields that the activities and MusicPlaybackService
 * share. It also binds and unbinds clients of that service, and records where streamed copies of
 * songs were saved in a private preferences file. bindToService starts the service before binding
 * and hands the caller's media listener to the service. unbindFromService uses the returned
 * ServiceToken to undo both.
 */
package net.qualelia.androidfree.utils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.listeners.MediaListener;
import net.qualelia.androidfree.media.playback.MusicPlaybackService;
import net.qualelia.androidfree.media.playback.PlaylistFile;
import net.qualelia.androidfree.sharelib.HPFile;

/**
 * Playback state shared by the activities and the MusicPlaybackService, and the
 * helpers to bind to that service.
 */
public class PlaybackUtils {
	private static final String TAG = "PlaybackUtils";

	/**
	 * Preferences file mapping a song name to the path of its streamed copy.
	 */
	private static final String STREAMED_SONGS_PREFS = "HPStreamedSongs";

	public enum RepeatMode { OFF, ONCE, ALL };

	/**
	 * playlist is created once and shared by everyone; shuffledPlaylist stays null until something
	 * assigns it.
	 */
	public static ArrayList<PlaylistFile> playlist = new ArrayList<PlaylistFile>();
	public static ArrayList<PlaylistFile> shuffledPlaylist;

	/**
	 * The playlist file being played, null when playing the play now file.
	 */
	public static PlaylistFile currentFile;
	public static HPFile playNow;
	public static int currentlyPlaying = 0;

	public static boolean isPlaying = false;
	public static boolean isPlayNowEnabled = false;
	public static boolean isShuffleEnabled = false;
	public static boolean isBufferCompleted = false;
	public static RepeatMode mRepeatMode = RepeatMode.OFF;

	/**
	 * Buffered part of the current song in per-mille, shown as the seek bar's secondary progress.
	 */
	public static int seekerSecondaryProgress = 0;

	/**
	 * The listener last registered through bindToService.
	 */
	private static MediaListener sMediaListener;

	/**
	 * Returned by bindToService. It remembers the context, connection and listener so that
	 * unbindFromService can undo exactly that binding. Its fields are private, so only this class
	 * reads them.
	 */
	public static class ServiceToken {
		private Context mContext;
		private ServiceConnection mConnection;
		private MediaListener mListener;

		ServiceToken(Context context, ServiceConnection connection, MediaListener listener) {
			mContext = context;
			mConnection = connection;
			mListener = listener;
		}
	}

	/**
	 * Starts the playback service, so playback outlives the binding, and binds to it. The callback
	 * receives the MusicPlayback binder. A non-null listener receives the service's media events.
	 * Returns null when binding fails.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback, MediaListener listener) {
		Intent intent = new Intent(context, MusicPlaybackService.class);
		context.startService(intent);

		// A null listener leaves the previously registered one in place, both here and in the
		// service.
		if (listener != null) {
			sMediaListener = listener;
			MusicPlaybackService.setMediaListener(listener);
		}

		// The service was already started above, so a null return can leave it running without any
		// client bound.
		if (context.bindService(intent, callback, Context.BIND_AUTO_CREATE)) {
			return new ServiceToken(context, callback, listener);
		}

		HPLog.d(TAG, "Failed to bind to service");
		return null;
	}

	/**
	 * Unbinds the token's connection. A token that is already unbound is ignored. The token's
	 * listener stops receiving events unless another listener was registered since.
	 */
	public static void unbindFromService(ServiceToken token) {
		if (token == null || token.mConnection == null) {
			return;
		}

		token.mContext.unbindService(token.mConnection);
		// Clearing the connection marks the token as unbound, so a second unbindFromService with
		// it returns early instead of calling unbindService again.
		token.mConnection = null;

		// Compared by identity. For example, screen A binds with listener LA and screen B with LB;
		// when A unbinds, LB is not the same object as LA, so LB keeps receiving events.
		if (token.mListener != null && token.mListener == sMediaListener) {
			sMediaListener = null;
			MusicPlaybackService.setMediaListener(null);
		}
	}

	/**
	 * Remembers where the streamed copy of a song was stored.
	 */
	public static void addStreamedSongPath(String songName, String path, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(STREAMED_SONGS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(songName, path);
		// The song name is the key, so saving the same name again replaces its path. commit writes
		// synchronously before returning.
		editor.commit();
	}

	/**
	 * Returns the path of the streamed copy of a song, or null when none was stored or the file is
	 * no longer on disk.
	 */
	public static String getStreamedSongPath(String songName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(STREAMED_SONGS_PREFS, Context.MODE_PRIVATE);
		String path = prefs.getString(songName, null);

		// A stored path whose file has been deleted gives null, but the entry stays in the
		// preferences until clearPref.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return path;
	}

	/**
	 * Forgets all stored streamed song paths.
	 */
	public static void clearPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(STREAMED_SONGS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// clear followed by commit removes every stored song path in one write.
		editor.commit();
	}
}
