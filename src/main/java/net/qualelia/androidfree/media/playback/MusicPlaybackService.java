/*
 * Runs a background music player that plays songs from a local cache or streams them through a
 * loopback HTTP proxy, and reports state changes to one static MediaListener. Clients drive it
 * through a binder stub that forwards each call to the service. open and playNewTrack either start
 * a cached file at once or start a download, and the download handler begins playback once enough
 * bytes have arrived. Track choice, repeat and shuffle live in static PlaybackUtils fields shared
 * with the rest of the app, and the completion listener reads them to pick the next track or stop
 * the service. Each new track gets a fresh MediaPlayer from resetPlayer, which also drops the
 * foreground notification until onPrepared shows it again.
 */
package net.qualelia.androidfree.media.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPAudioPlayer;
import net.qualelia.androidfree.HPConstants;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.HPSharedData;
import net.qualelia.androidfree.R;
import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.listeners.MediaListener;
import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.utils.PlaybackUtils;
import net.qualelia.androidfree.utils.PlaybackUtils.RepeatMode;

/**
 * Started sticky and bound. onCreate builds the first player and registers the broadcast receiver,
 * and onDestroy releases both and closes the shared database.
 */
public class MusicPlaybackService extends Service {
	public static final String ASYNC_OPEN_COMPLETE = "net.qualelia.androidfree.media.asyncopencomplete";
	protected String TAG = this.getClass().getSimpleName();
	/**
	 * Replaced rather than reused: resetPlayer releases this instance and creates a new one
	 * without listeners, so startPlayback must attach them again for each source.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set once startPlayback has handed a source to prepareAsync, and cleared by resetPlayer and
	 * stop; duration and seek return -1 while it is false.
	 */
	private boolean mIsInitialized = false;
	private static final int SERVER_DIED = 3;
	/**
	 * Lets stop act on a paused player, whose isPlaying is false; play and resetPlayer clear it.
	 */
	private boolean isPaused = false;
	/**
	 * Static, so a single listener is shared by all instances; when it is null, every report in
	 * this class is skipped.
	 */
	private static MediaListener mediaListener;
	/**
	 * The stub holds this service only through a weak reference.
	 */
	private final IBinder mBinder = new ServiceStub(this);
	private PlaybackReceivers receiver = new PlaybackReceivers();

	/**
	 * Counts consecutive buffer errors. It goes back to 0 when a start buffer is ready, or after
	 * the fifth error ends the retries.
	 */
	private int reDownloadAttempts = 0;

	/**
	 * The receiver registered here is unregistered in onDestroy; the two calls must stay paired.
	 */
	public void onCreate() {
		HPLog.d(TAG, TAG + " onCreate called");
		super.onCreate();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);

		registerReceiver(receiver, filter);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		HPLog.d(TAG, TAG + " onStartCommand called");
		HPLog.d(TAG, "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	/**
	 * The notification is dropped and the player released before the receiver is unregistered;
	 * mediaPlayer is left null, which isPlaying checks for.
	 */
	public void onDestroy() {
		HPLog.d(TAG, TAG + " onDestroy called");
		super.onDestroy();
		cancelNotifictaion();
		mediaPlayer.release();
		mediaPlayer = null;
		unregisterReceiver(receiver);
		
		DatabaseManager.getInstance().closeDB();
	}

	public static void setMediaListener(MediaListener listener) {
		mediaListener = listener;
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void reset() {
		resetPlayer();
	}

	/**
	 * The song name and expected size come from PlaybackUtils (currentFile if set, else playNow),
	 * not from the arguments. proxyPath, fileUrl and fileSize are used only to start a download
	 * and for the buffer-complete report. The body is synchronized on the service, so two open
	 * calls run one after the other.
	 */
	public void open(String proxyPath, String fileUrl, long fileSize,
			int filePosition) {
		synchronized (this) {
			// A null proxy path returns before any shared state is changed.
			if (proxyPath == null) {
				return;
			}

			PlaybackUtils.currentlyPlaying = filePosition;
			HPFile playNowFile;
			String songName;
			long expectedFileSize;

			// This branch requires PlaybackUtils.playNow to be set, or getFilename throws.
			if (PlaybackUtils.currentFile == null) 
			{
				// no playlist file selected: use the play now file
				playNowFile = PlaybackUtils.playNow;

				songName = playNowFile.getFilename();
				expectedFileSize = playNowFile.size();
			}
			else
			{
				PlaylistFile playlistFileToPlay = PlaybackUtils.currentFile;
				
				songName = playlistFileToPlay.getSongName();
				expectedFileSize = playlistFileToPlay.getSongSize();
			}
			
			// A null result means no cached copy exists, and the song is downloaded.
			String cachedFilePath = PlaybackUtils.getStreamedSongPath(songName, this);
			
			if (cachedFilePath == null)
			{
				//File is not cached
				HPLog.d(TAG, "File (" + songName + ") not found in cache! Starting download...");

				PlaybackUtils.isBufferCompleted = false;
				downloadSong(proxyPath, fileUrl, fileSize);
			}
			else
			{
				//Found a cached version of the file
				HPLog.d(TAG, "Cached file found for file '" + songName + "' at path '" + cachedFilePath + "'");
				
				File cachedFile = new File(cachedFilePath);
				long cachedFileSize = cachedFile.length();
				
				HPLog.d(TAG, "Cached file size is: '" + cachedFileSize + "'");
				HPLog.d(TAG, "Original file size on agent was: '" + expectedFileSize + "'");
				
				// Only an exact size match is played from cache; for example, a cached
				// 1,048,576-byte file for a song listed at 3,145,728 bytes is downloaded again.
				if (cachedFileSize != expectedFileSize)
				{
					// Cached file and the version on the agent differ.
					HPLog.d(TAG, "Cached and remote file sizes differ!  Redownloading file.");

					PlaybackUtils.isBufferCompleted = false;
					downloadSong(proxyPath, fileUrl, fileSize);
				}
				else
				{
					HPLog.d(TAG, "Playing file from cache...");
					
					PlaybackUtils.isBufferCompleted = true;

					resetPlayer();
					startPlayback(cachedFilePath);

					if (mediaListener != null) {
						// Current and total are both the full size, which marks buffering as done;
						// the int casts wrap for sizes above Integer.MAX_VALUE.
						mediaListener.onMediaChanged(
								HPConstants.STS_BUFFER_COMPLETED,
								(int)fileSize, (int)fileSize);
					}
				}
			}
		}
	}

	/**
	 * Only queues async preparation: onPrepared later starts playback, reports STS_PLAY and shows
	 * the notification. Any exception leaves mIsInitialized false, because resetPlayer cleared it
	 * and it is set true only after prepareAsync returns.
	 */
	private void startPlayback(String path) {
		try {
			resetPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnPreparedListener(preparedlistener);
			mediaPlayer.setOnCompletionListener(completeListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferListetener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnSeekCompleteListener(seekListener);
			mediaPlayer.prepareAsync();

			mIsInitialized = true;

		} catch (IllegalArgumentException e) {
			mIsInitialized = false;
			mediaPlayer.reset();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			mIsInitialized = false;
			mediaPlayer.reset();
			e.printStackTrace();
		} catch (Exception e) {
			mIsInitialized = false;
			e.printStackTrace();
		}
	}

	/**
	 * Returns the playback position in milliseconds, not a queue index.
	 */
	public int getQueuePosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void setQueuePosition(int index) {
	}

	/**
	 * False when no player exists, which happens only after onDestroy.
	 */
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	/**
	 * stop followed by reset returns the player to idle, so a later setDataSource is allowed.
	 * PlaybackUtils.isPlaying is cleared even when nothing was playing.
	 */
	public void stop() {
		if (mediaPlayer != null && (mediaPlayer.isPlaying() || isPaused)) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mIsInitialized = false;

			if (mediaListener != null) {
				mediaListener.onMediaChanged(
						HPConstants.STS_STOP, 0, 0);
			}

		}
		PlaybackUtils.isPlaying = false;
	}

	/**
	 * Cancelling the notification here also takes the service out of the foreground while paused.
	 */
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			isPaused = true;
			mediaPlayer.pause();
			cancelNotifictaion();
			if (mediaListener != null) {
				mediaListener.onMediaChanged(
						HPConstants.STS_PAUSE, 0, 0);
			}

		}
		PlaybackUtils.isPlaying = false;
	}

	/**
	 * With no current file, this starts the first playlist entry; that branch needs a non-empty
	 * playlist, or get(0) throws IndexOutOfBoundsException.
	 */
	public void play() {
		if (mediaPlayer != null) {
			isPaused = false;
			
			if (PlaybackUtils.currentFile == null)
			{
				String firstSongName = PlaybackUtils.playlist.get(0).getSongName();
				HPLog.d(TAG, "In MusicPlaybackService.play(), about to play first file in playlist: '" + firstSongName + "'");
				playNewTrack(PlaybackUtils.playlist.get(0));
				PlaybackUtils.currentlyPlaying = 0;
				// The prepared listener starts the new track and reports it.
				return;
			}
			
			// Resumes from the paused position. The notification is created again because pause
			// cancelled it.
			mediaPlayer.start();
			if (mediaListener != null) {
				mediaListener.onMediaChanged(
						HPConstants.STS_PLAY, 0, 0);
			}

			createNotification();
		}
	}

	/**
	 * Cancels the current song's download before stepping back one track. From index 0 it wraps to
	 * the last track when repeat is on, and otherwise stays on index 0.
	 */
	public void prev() {
		resetPlayer();
		cancelNotifictaion();
		
		if (PlaybackUtils.currentFile != null) {
			HPDownloader.getInstance().cancel(PlaybackUtils.currentFile.getSongURL());
		}
		
		playNewTrackAtOffset(-1);
	}

	public void next(boolean force) {

		// Steps on from any song but the last, and from the last only when repeating, where
		// getAudioTrackAtOffset wraps to the first. With repeat off, the last song ends the list
		// as its own completion does.
		if (PlaybackUtils.currentlyPlaying < (PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist).size() - 1 || getRepeatMode() == 1) {
			resetPlayer();
			cancelNotifictaion();
			playNewTrackAtOffset(1);
		} else {
			completeListener.onCompletion(mediaPlayer);
		}
	}

	public String getTrackName() {
		return null;
	}

	public String getAlbumName() {
		return null;
	}

	public String getArtistName() {
		return null;
	}

	public long[] getQueue() {
		return null;
	}

	public void moveQueueItem(int from, int to) {
	}

	public String getPath() {
		return null;
	}

	public long position() {

		return 0;
	}

	public long duration() {
		return mIsInitialized ? mediaPlayer.getDuration() : -1;
	}

	public long seek(int pos) {
		if (mIsInitialized) {
			if (pos < 0)
				pos = 0;
			if (pos > mediaPlayer.getDuration())
				pos = mediaPlayer.getDuration();

			mediaPlayer.seekTo(pos);
			return pos;
		}

		return -1;
	}

	public void setShuffleMode(int shufflemode) {
	}

	public int getShuffleMode() {

		return 0;
	}

	public int removeTracks(int first, int last) {

		return 0;

	}

	public int removeTrack(String filename) {

		return 0;
	}

	public void setRepeatMode(int repeatmode) {
	}

	/**
	 * ONCE and ALL both map to 1 and OFF maps to 0; the code here treats 1 as "wrap at the list
	 * ends".
	 */
	public int getRepeatMode() {

		return PlaybackUtils.mRepeatMode == RepeatMode.OFF ? 0 : 1;

	}

	public void open(long[] list, int position) {

	}

	/**
	 * Worked cases with 5 tracks: from 4 with offset +1, the index is 5, which becomes 0 with
	 * repeat on and stays 5 (out of range, giving null) with it off; from 0 with offset -1, the
	 * index becomes 4 with repeat on and is clamped to 0 with it off.
	 */
	private PlaylistFile getAudioTrackAtOffset(int offset) {
		// Get the current track list, shuffled or not, as getAudioTrackAtIndex chooses it
		int nTracks = (PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist).size();

		int newSongIndex = PlaybackUtils.currentlyPlaying + offset;
		// Stored before wrapping, but getAudioTrackAtIndex always overwrites it with the final
		// index.
		PlaybackUtils.currentlyPlaying = newSongIndex;

		if (newSongIndex < 0) {
			if (getRepeatMode() == 1) {
				newSongIndex += nTracks;
			}
		}

		if (newSongIndex >= nTracks) {
			// Past the end of the list: wrap around only when repeating

			if (getRepeatMode() == 1) {
				// The modulo brings the overshoot back into range, e.g. 5 % 5 = 0.
				newSongIndex %= nTracks;
			}
		}

		// With repeat off, stepping back from the first track stays on the first track.
		if (newSongIndex < 0) {
			newSongIndex = 0;
		}

		return getAudioTrackAtIndex(newSongIndex);
	}

	private void playNewTrackAtOffset(int offset) {
		PlaylistFile trackAtOffset = getAudioTrackAtOffset(offset);
		playNewTrack(trackAtOffset);

	}

	/**
	 * Returns null for an index outside the list, but still records that index as
	 * currentlyPlaying.
	 */
	private PlaylistFile getAudioTrackAtIndex(int index) {
		int nTracks;
		PlaylistFile file = null;

		if (PlaybackUtils.isShuffleEnabled) {
			nTracks = PlaybackUtils.shuffledPlaylist.size();
		} else {
			nTracks = PlaybackUtils.playlist.size();
		}

		Log.d("HPAudioPlayer", "track list " + nTracks);

		PlaybackUtils.currentlyPlaying = index;

		if (PlaybackUtils.isShuffleEnabled == false) {
			if (index >= 0 && index < nTracks) {
				file = PlaybackUtils.playlist.get(index);
			}
		} else {
			if (index >= 0 && index < nTracks) {
				file = PlaybackUtils.shuffledPlaylist.get(index);
			}
		}

		return file;
	}

	private void playNewTrack(PlaylistFile file) {
		HPLog.d("HPAudioPlayer", "song file " + file);

		String path = "http://127.0.0.1:"
				+ HPSharedData.getInstance().getServerPort() + "/"
				+ file.getSongURL() + "&size=" + file.getSongSize();
		HPDownloader.getInstance().cancelAll();

		PlaybackUtils.currentFile = file; // file from playlist

		// Check if the file is in 'streamed' cache already.

		String filePath;
		filePath = PlaybackUtils.getStreamedSongPath(file.getSongName(), this);

		if (filePath != null) {
			resetPlayer();
			startPlayback(filePath);
			PlaybackUtils.isBufferCompleted = true;

			if (mediaListener != null) {
				mediaListener
						.onMediaChanged(
								HPConstants.STS_BUFFER_COMPLETED,
								(int) file.getSongSize(),
								(int) file.getSongSize());
			}

		} else {
			PlaybackUtils.isBufferCompleted = false;
			downloadSong(path, file.getSongURL(), file.getSongSize());
		}
	}

	/**
	 * Wraps the play-now file in a PlaylistFile under HPConstants.PLAYLIST_NAME, so currentFile is
	 * non-null afterwards and later calls take the playlist branches.
	 */
	private void playNewTrack(HPFile file) {
		HPLog.d(TAG, "song file " + file);

		String path = "http://127.0.0.1:"
				+ HPSharedData.getInstance().getServerPort() + "/"
				+ file.getURLString() + "&size=" + file.size();
		HPDownloader.getInstance().cancelAll();

		PlaybackUtils.currentFile = new PlaylistFile(file.getName(),
				file.size(), file.getURLString(), HPConstants.PLAYLIST_NAME, file
						.lastModified());

		String filePath = PlaybackUtils.getStreamedSongPath(file.getName(),
				this);
		if (filePath != null) {
			resetPlayer();
			startPlayback(filePath);
			PlaybackUtils.isBufferCompleted = true;
			if (mediaListener != null) {
				mediaListener
						.onMediaChanged(
								HPConstants.STS_BUFFER_COMPLETED,
								(int) file.size(), (int) file.size());
			}
		} else {
			PlaybackUtils.isBufferCompleted = false;
			downloadSong(path, file.getURLString(), file.size());
		}
	}

	/**
	 * Playback begins here, not in startPlayback. STS_PLAY carries the current track index as its
	 * first argument.
	 */
	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			HPLog.d(TAG, "Media prepared to play");

			mp.start();

			if (mediaListener != null) {
				mediaListener
						.onMediaChanged(
								HPConstants.STS_PLAY,
								PlaybackUtils.currentlyPlaying, 0);
			}
			createNotification();
		}
	};

	/**
	 * Stops the download for the current song and replaces the player. Returning false reports the
	 * error to MediaPlayer as not handled.
	 */
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			HPLog.d(TAG, "On error listener called  what " + what + " extra "
					+ extra);
			cancelNotifictaion();
			if(PlaybackUtils.currentFile != null)
			HPDownloader.getInstance().cancel(PlaybackUtils.currentFile.getSongURL());
			
			PlaybackUtils.isPlaying = false;
			resetPlayer();
			
			return false;
		}
	};

	MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			HPLog.d(TAG, "On Info listener called  what" + what + " extra"
					+ extra);
			return false;
		}
	};

	/**
	 * Reports the position reached after a seek, read from the current player field.
	 */
	MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (mediaListener != null) {
				mediaListener.onMediaChanged(
						HPConstants.STS_SEEKCOMPLETED,
						mediaPlayer.getCurrentPosition(), 0);
			}

		}
	};

	MediaPlayer.OnBufferingUpdateListener bufferListetener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};

	/**
	 * Picks what follows a finished track. In play-now mode, ONCE or ALL replays the play-now
	 * file, and OFF clears the play-now state and stops the service. In playlist mode, ALL
	 * advances with wraparound, ONCE replays the current file, and OFF advances until the last
	 * position, then stops. An empty playlist also stops.
	 */
	MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			cancelNotifictaion();
			resetPlayer();
			if (mediaListener != null) {
				mediaListener.onMediaChanged(
						HPConstants.STS_COMPLETED, 0, 0);

			}

			Log.d(TAG, "On complete listener called");

			if (PlaybackUtils.isPlayNowEnabled == true) {
				if (PlaybackUtils.mRepeatMode == RepeatMode.ONCE
						|| PlaybackUtils.mRepeatMode == RepeatMode.ALL) {
					PlaybackUtils.isPlayNowEnabled = true;
					PlaybackUtils.isPlaying = true;
					playNewTrack(PlaybackUtils.playNow);
					return;
				}
				
				PlaybackUtils.isPlayNowEnabled = false;
				PlaybackUtils.isPlaying = false;
				PlaybackUtils.playNow = null;
				PlaybackUtils.isBufferCompleted = false;
				
				if (mediaListener != null) {
					mediaListener
							.onMediaChanged(
									HPConstants.STS_STOP,
									0, 0);
				}
				
				stopSelf();
			} else {
				if (PlaybackUtils.playlist.size() > 0) {

					// With one entry, ALL steps +1 from index 0, which wraps back to 0, so the
					// same song plays again.
					if (PlaybackUtils.playlist.size() == 1) { // current item in
																// list is last
																// element
						if (PlaybackUtils.mRepeatMode == RepeatMode.ALL) {
							playNewTrackAtOffset(+1);
						} else if (PlaybackUtils.mRepeatMode == RepeatMode.ONCE) {
							// ONCE replays the same file on each completion, so it repeats until
							// the mode changes.
							playNewTrack(PlaybackUtils.currentFile);
						} else {
							PlaybackUtils.isPlaying = false;
							PlaybackUtils.currentFile = null;
							PlaybackUtils.isBufferCompleted = false;
							if (mediaListener != null) {
								mediaListener
										.onMediaChanged(
												HPConstants.STS_STOP,
												0, 0);
							}
							stopSelf();
						}
					} else
					{

						if (PlaybackUtils.mRepeatMode == RepeatMode.ALL) {
							playNewTrackAtOffset(+1);
						} else if (PlaybackUtils.mRepeatMode == RepeatMode.ONCE) {
							playNewTrack(PlaybackUtils.currentFile);
						} else {
							// The place in the list being played, shuffled or not, as in
							// getAudioTrackAtIndex. indexOf uses equals. A current file not found
							// in the list gives -1, which is never the last index, so playback
							// advances.
							ArrayList<PlaylistFile> played = PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist;
							int position = played.indexOf(PlaybackUtils.currentFile);

							if (position == played.size() - 1) {
								PlaybackUtils.isPlaying = false;
								if (mediaListener != null) {
									mediaListener
											.onMediaChanged(
													HPConstants.STS_STOP,
													0, 0);
								}
								PlaybackUtils.currentFile = null;
								PlaybackUtils.isBufferCompleted = false;
								stopSelf();
							} else {
								playNewTrackAtOffset(+1);
							}
						}
					}
				} else {
					// stop playing
					PlaybackUtils.isPlaying = false;
					PlaybackUtils.currentFile = null;
					PlaybackUtils.isBufferCompleted = false;
					if (mediaListener != null) {
						mediaListener
								.onMediaChanged(
										HPConstants.STS_STOP,
										0, 0);
					}
					stopSelf();
					HPLog.d(TAG, "No songs available to play");
				}
			}
		}
	};

	/**
	 * Starts a file download and playback
	 */
	private void downloadSong(String proxyPath, String fileUrl, long filesize) {
		// Registers downloadHandler for this URL and starts the download with no read-rate limit.
		// It then posts MSG_AUDIO_START_BUFFER_READY with the proxy path once the start threshold
		// is reached, either at once or from a background thread that blocks in waitForData.
		final String url = fileUrl;
		final String proxy = proxyPath;
		final HPDownloader dl = HPDownloader.getInstance();

		dl.clearAllHandlers();
		dl.setHandler(url, downloadHandler);
		dl.start(url, filesize);
		dl.setWaiting(url, false);
		// Read rate is not limited
		dl.setMaxReadRate(url, 0);
		dl.cancelWaiting();

		// Wait until we have some data before starting the audio player
		long amt = (filesize * HPConstants.AUDIO_START_BUFFER_PERCENT) / 100; // Start when 50% has buffered
		// The threshold is a percentage of the size, capped. If the percentage were 50 and the cap
		// 524,288 bytes, a 4,000,000-byte song would wait for 524,288 bytes and a 600,000-byte
		// song for 300,000.
		if (amt > HPConstants.AUDIO_MAX_START_BUFFER_SIZE)
			amt = HPConstants.AUDIO_MAX_START_BUFFER_SIZE; // 512kb
		final long waitbytes = amt;

		HPLog.d(TAG, "Waiting for data (" + amt
				+ " bytes) before starting audio player");

		long readbytes = dl.getReadBytes(url);

		// sendToTarget only queues the message, so startPlayback runs on a later pass of the
		// handler's looper, not inside this call.
		if (readbytes >= waitbytes) {
			HPLog.d(TAG, "Done waiting for data (" + waitbytes + ") bytes)");
			// already read (continue in the same thread)
			Message msg = downloadHandler.obtainMessage();
			msg.what = HPConstants.MSG_AUDIO_START_BUFFER_READY;
			msg.obj = proxy;
			msg.sendToTarget();
			// if we've almost read to the end then update seek bar
			if (readbytes >= filesize) {
				if (mediaListener != null) {
					mediaListener.onMediaChanged(
							HPConstants.STS_BUFFERING,
							-1, 0);
				}
			} else if (filesize > 0) {
				// Update seek bar when started
				long val = (1000 * readbytes) / (filesize);
				if (val < 0)
					val = 0;
				if (mediaListener != null) {
					mediaListener
							.onMediaChanged(
									HPConstants.STS_BUFFERING,
									(int) val, 0);
				}
			}
		} else {
			// start download thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "download thread started in service");

					HPDownloader dl1 = HPDownloader.getInstance();
					// When waitForData returns false, no message is sent, so playback does not
					// start from this thread.
					boolean result = dl1.waitForData(url, waitbytes);
					if (result) {
						Log.d(TAG, "Done waiting for data (" + waitbytes
								+ " bytes)");
						Message msg = downloadHandler.obtainMessage();
						msg.what = HPConstants.MSG_AUDIO_START_BUFFER_READY;
						msg.obj = proxy;
						msg.sendToTarget();

					}

				}
			});
			// The thread is not stored and ends when waitForData returns.
			t.start();
		}
	}

	@SuppressWarnings("deprecation")
	private void createNotification() {

		// get a reference to the notification manager
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// define the notification parameters
		int icon = R.drawable.icon;
		String tickerText;
		HPLog.d(TAG, "PlaybackUtils.isPlayNowEnabled is '" + PlaybackUtils.isPlayNowEnabled
				+ "'");

		if (PlaybackUtils.isPlayNowEnabled) {
			HPLog.d(TAG, "PlaybackUtils.playNow.getFilename() returned '" + PlaybackUtils.playNow.getFilename() + "'");
			
			if (PlaybackUtils.isPlayNowEnabled) {

				tickerText = PlaybackUtils.playNow.getFilename();
			} else {

				tickerText = PlaybackUtils.currentFile.getSongName();
			}

		} else if (PlaybackUtils.currentFile != null) {
			HPLog.d(TAG, "PlaybackUtils.currentFile.getSongName() returned '" + PlaybackUtils.currentFile.getSongName() + "'");
			
			if (PlaybackUtils.isPlayNowEnabled) {

				tickerText = PlaybackUtils.playNow.getFilename();
			} else {

				tickerText = PlaybackUtils.currentFile.getSongName();
			}
		}

		else {
			HPLog.d(TAG, "PlaybackUtils.currentFile is null!");
			
			PlaylistFile playlistFile = PlaybackUtils.playlist.get(0);
			tickerText = playlistFile.getSongName();
		}

		long when = System.currentTimeMillis();
		// uses the icon and text set above, the uses current time to determine
		// when the event occured
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT;

		Context context = getApplicationContext();
		String contentTitle = getResources().getString(R.string.app_name);

		Intent notificationIntent = new Intent(this, HPAudioPlayer.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, tickerText,
				contentIntent);

		// startForeground posts the notification under MY_NOTIFICATION_ID, the same id that
		// cancelNotifictaion cancels.
		startForeground(HPConstants.MY_NOTIFICATION_ID, notification);
	}

	private void cancelNotifictaion() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(HPConstants.MY_NOTIFICATION_ID);
		// stopForeground(true) also removes the notification and returns the service to the
		// background.
		stopForeground(true);
	}

	/**
	 * Always ends with a new idle player that has no listeners, mIsInitialized false, isPaused
	 * false and no notification. Callers must run startPlayback before the player can play again.
	 */
	private void resetPlayer() {
		HPLog.d(TAG, "Resetting MediaPlayer.");

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			isPaused = false;
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mIsInitialized = false;

		cancelNotifictaion();
	}

	/**
	 * Forwards each binder call to the service through the weak reference. next always passes
	 * force as true, and seek narrows the long result to int, so -1 stays -1.
	 */
	static class ServiceStub extends MusicPlayback.Stub {
		WeakReference<MusicPlaybackService> mService;

		ServiceStub(MusicPlaybackService service) {
			mService = new WeakReference<MusicPlaybackService>(service);
		}

		@Override
		public void openFile(String path, String url, long size, int position)
				throws RemoteException {
			mService.get().open(path, url, size, position);
		}

		public void open(long[] list, int position) {
			mService.get().open(list, position);
		}

		public int getQueuePosition() {
			return mService.get().getQueuePosition();
		}

		public void setQueuePosition(int index) {
			mService.get().setQueuePosition(index);
		}

		public boolean isPlaying() {
			return mService.get().isPlaying();
		}

		public void stop() {
			mService.get().stop();
		}

		public void pause() {
			mService.get().pause();
		}

		public void play() {
			mService.get().play();
		}

		public void prev() {
			mService.get().prev();
		}

		public void next() {
			mService.get().next(true);
		}

		public void reset() {
			mService.get().reset();
		}

		@Override
		public String getTrackName() {
			return mService.get().getTrackName();
		}

		@Override
		public String getAlbumName() {
			return mService.get().getAlbumName();
		}

		@Override
		public String getArtistName() {
			return mService.get().getArtistName();
		}

		@Override
		public long[] getQueue() {
			return mService.get().getQueue();
		}

		@Override
		public void moveQueueItem(int from, int to) {
			mService.get().moveQueueItem(from, to);
		}

		@Override
		public String getPath() {
			return mService.get().getPath();
		}

		public long position() {
			return mService.get().position();
		}

		@Override
		public long duration() {
			return mService.get().duration();
		}

		@Override
		public int seek(int pos) {
			return (int) mService.get().seek(pos);
		}

		@Override
		public void setShuffleMode(int shufflemode) {
			mService.get().setShuffleMode(shufflemode);
		}

		@Override
		public int getShuffleMode() {
			return mService.get().getShuffleMode();
		}

		public int removeTracks(int first, int last) {
			return mService.get().removeTracks(first, last);
		}

		@Override
		public int removeTrack(String filename) {
			return mService.get().removeTrack(filename);
		}

		@Override
		public void setRepeatMode(int repeatmode) {
			mService.get().setRepeatMode(repeatmode);
		}

		@Override
		public int getRepeatMode() {
			return mService.get().getRepeatMode();
		}

		@Override
		public boolean isPaused() throws RemoteException {
			return mService.get().isPaused();
		}

		@Override
		public void setPaused(boolean isPaused) throws RemoteException {
			mService.get().setPaused(isPaused);
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the service. Messages
	 * posted from the download thread are handled there too.
	 */
	private Handler downloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HPConstants.MSG_AUDIO_START_BUFFER_READY:
				HPLog.d(TAG, "MSG_AUDIO_START_BUFFER_READY");
				reDownloadAttempts = 0;
				startPlayback((String) msg.obj);
				break;
			case HPConstants.MSG_AUDIO_BUFFER_PROGRESS:
				HPLog.d(TAG, "MSG_AUDIO_BUFFER_PROGRESS");
				// Update seek bar every time more data becomes available
				// (arg1=received bytes, arg2=total bytes)
				int current = msg.arg1;
				int total = msg.arg2;

				long val = 0;
				if (current >= 0) {
					// The long arithmetic avoids int overflow: 3,000,000 bytes times 1000 exceeds
					// Integer.MAX_VALUE. For example, 250,000 of 1,000,000 bytes gives 250.
					val = (1000L * current) / total;
					if (val < 0)
						val = 0;
				}
				// The seek bar value is stored in thousandths, while the listener receives the raw
				// byte counts.
				PlaybackUtils.seekerSecondaryProgress = (int) val;
				if (mediaListener != null) {
					mediaListener.onMediaChanged(
							HPConstants.STS_BUFFERING,
							msg.arg1, msg.arg2);
				}

				break;
			case HPConstants.MSG_AUDIO_BUFFER_ERROR:
				HPLog.d(TAG, "MSG_AUDIO_BUFFER_ERROR");

				// Buffering error of some kind- retry
				HPDownloader.getInstance().cancelAll();
				resetPlayer();
				PlaybackUtils.isPlaying = false;
				reDownloadAttempts++;
				// The first four consecutive errors restart the current track (checking the cache
				// first), and the fifth shows a toast, reports STS_ERROR and stops the service.
				if (reDownloadAttempts == 5) {
					Toast.makeText(
							getApplicationContext(),
							"Sorry, There is some problem with download, Please check your connection",
							Toast.LENGTH_SHORT).show();
					reDownloadAttempts = 0;
					if (mediaListener != null) {
						mediaListener
								.onMediaChanged(
										HPConstants.STS_ERROR,
										-1, -1);
					}
					stopSelf();
				} else {
					if (PlaybackUtils.currentFile != null) {
						playNewTrack(PlaybackUtils.currentFile);
					} else {
						// retry with the play now file
						playNewTrack(PlaybackUtils.playNow);
					}
				}
				break;
			}
		}

	};

	/**
	 * Pauses playback when a headset is unplugged, and trims the cache folder to its 10 newest
	 * files when device storage runs low.
	 */
	private class PlaybackReceivers extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
			{
				// A missing state extra defaults to 0 and is treated as an unplug.
				int headSetState = intent.getIntExtra("state", 0);
				
				//On headset unplug (0), pause playback; on plug (1), do nothing
				if (headSetState == 0)
				{
					pause();
				}
			} else if (action.compareTo(Intent.ACTION_DEVICE_STORAGE_LOW) == 0)
			{
				File folder = FileUtils.getCacheRoot();
				
				//Device storage is low: keep the 10 most recently modified files
				//in the folder and delete the older ones.
				File[] files = folder.listFiles();
				
				//Don't clean up if the folder is missing or the number of files is not above the limit
				if (files != null && files.length > 10)
				{
					int fileCount = files.length;
					
					// Sorts oldest first by lastModified, so the first fileCount - 10 entries are
					// the oldest; with 14 files, the 4 oldest are deleted. The result of delete is
					// not checked.
					Arrays.sort(files, new Comparator<File>() {
					    public int compare(File f1, File f2) {
					        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					    } });
					
					int filesToRemove = fileCount - 10;
					
					for (int i = 0; i < filesToRemove; i++)
					{
						File fileToRemove = files[i];
						fileToRemove.delete();
					}
				}
			}
		}
	}
}
