package net.qualelia.androidfree;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Collections;

import net.qualelia.androidfree.adapters.DragNDropAdapter;
import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.listeners.DragListener;
import net.qualelia.androidfree.listeners.DropListener;
import net.qualelia.androidfree.listeners.MediaListener;
import net.qualelia.androidfree.listeners.RemoveListener;
import net.qualelia.androidfree.media.playback.MusicPlayback;
import net.qualelia.androidfree.media.playback.MusicPlaybackService;
import net.qualelia.androidfree.media.playback.PlaylistFile;
import net.qualelia.androidfree.utils.PlaybackUtils;
import net.qualelia.androidfree.widgets.DragNDropListView;

public class HPAudioPlayer extends HPBaseActivity implements View.OnClickListener, MediaListener {

	private final static String BUNDLE_KEY_SELECTEDITEM = "bundle.selecteditem";
	private final static String BUNDLE_KEY_SHUFFLE = "bundle.shuffle";
	private final static String BUNDLE_KEY_REPEAT = "bundle.repeat";
	private final static String BUNDLE_KEY_FILELIST = "bundle.filelist";
	private final static String BUNDLE_KEY_SHUFFLEDFILELIST = "bundle.shuffledlist";
	private final static String BUNDLE_KEY_SEEK_POSITION = "bundle.seek.position";

	static final int EDIT_PLAYLIST = Menu.FIRST + 1;
	static final int DONE = Menu.FIRST + 2;
	static final int CLEAR_PLAYLIST = Menu.FIRST + 3;

	private MusicPlayback mService;

	/**
	 * The Playlist File which is selected & used for playback.
	 */
	private PlaylistFile mCurrentFile;

	/**
	 * Unshuffled listing for the audio files to play.
	 */
	private ArrayList<PlaylistFile> mSongList;

	/**
	 * Shuffled listing of audio files to play.
	 */
	private ArrayList<PlaylistFile> mShuffledSongList;

	private enum RepeatMode { OFF, ONCE, ALL };

	/**
	 * The mode being used to repeat.
	 */
	private RepeatMode mRepeatMode = RepeatMode.ALL;

	/**
	 * The currently selected index, irrespective of shuffle.
	 */
	private int mSelectedSongIndex = -1;

	private ImageButton mShuffle;
	private ImageButton mRepeat;

	/**
	 * The ListView holding the songs to play
	 * (contents according to shuffled state).
	 */
	private ListView mListView;

	/**
	 * The buttons for playback controls.
	 */
	private ImageButton play, next, prev;

	/**
	 * Seeker and its state.
	 */
	private SeekBar mSeeker;
	private boolean mSeeking = false;
	private int mSeekPosition = -1;

	/**
	 * Handler that handles manipulation of the seeker, and more.
	 */
	private Handler mHandler;

	/**
	 * The following caters for the "life" of a progress spinner.
	 */
	private LinearLayout mProgressViewSpinner;
	private View mProgressBar;
	private HPListActivityIndeterminateProgress mProgress;

	private boolean mHasProgressEvent = false;

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * The following is the index of the file currently being
	 * played within the list view,
	 * 
	 * THIS HAS NOTHING TO DO WITH THE ACTUAL TRACK BEING PLAYED,
	 * INFORMATION ABOUT THAT IS CAPTURED BY THE mCurrentFile.
	 * 
	 * This is simply used to update the playback icon.
	 */
	private int mPlayingIndex = -1;

	private PlaybackUtils.ServiceToken mToken;

	private static String TAG = "HPAudioPlayer";
	
	private boolean mPhoneStatePause = false;
	private boolean isPlayAll = false;
	
	private DragNDropAdapter dragAdapter;

	final IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		HPLog.d(TAG,TAG + " onSaveInstanceState called");
		super.onSaveInstanceState(outState);
	}

	/*
	 * Setup onClickListeners for each UI control which is present in the layout
	 */
	private void setupUI() {
		mPhoneStatePause = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mProgressBar = findViewById(R.id.fileview_progress);
		mProgress = new HPListActivityIndeterminateProgress(this, mProgressBar);

		mListView = (ListView) findViewById(R.id.songview_list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				if (position >= 0 && position < getAudioFiles().size())
				{
					if (PlaybackUtils.currentFile == null)
						playSong(position);
					else {
						PlaylistFile selected = (PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist).get(position);
						// Only restart playback when a different song is picked
						if (!selected.getSongName().equalsIgnoreCase(PlaybackUtils.currentFile.getSongName()))
							playSong(position);
					}
				}
			}
		});

		setAudioTrackListing(PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : mSongList);
		centerAudioTrackListingOnFile(mCurrentFile);

		/* Seeker has been "dragged" to a new position.
		 *
		 */
		final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {	
			public void onStartTrackingTouch(final SeekBar seekBar) {
				mSeeking = true;
			}
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromuser) {
				if (fromuser)
				{
					HPLog.d(TAG, "Seek from user, processing.  Progress wanted is " + progress + " of " + seekBar.getMax());
					mSeekAction.progress = progress;
				}
			}
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// We only update playback after the user
				// has finished positioning the progress bar
				// if the setPosition is within the range
				// of media which has been buffered.
				if (mSeekAction.progress >= mSeeker.getSecondaryProgress())
				{
					mSeeking = false;
					mSeekPosition = -1;
				}
				else
				{
					mSeeker.setProgress(mSeekAction.progress);
					
					// Removing first leaves at most one pending seek, carrying the latest dragged
					// value.
					mHandler.removeCallbacks(mSeekAction);
					mHandler.post(mSeekAction);

					mSeeking = false;
				}
			}
		};

		mSeeker = (SeekBar) findViewById(R.id.sprogress);
		mSeeker.setOnSeekBarChangeListener(mSeekListener);
		// MAX is 1000, as progress is worked out as a ratio of the duration.
		mSeeker.setMax(1000);
		mSeeker.setEnabled(false);
		mSeeker.setSecondaryProgress(0);

		// Spinner only while playback is running and still buffering. A complete buffer shows
		// full.
		if (!PlaybackUtils.isBufferCompleted)
		{
			if (PlaybackUtils.isPlaying)			
				mProgress.setVisible(true, true);
		}
		else
		{
			mSeeker.setSecondaryProgress(mSeeker.getMax());
		}

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				switch (msg.what)
				{
				// Self-rescheduling loop, one tick per second. It stops when playback is not
				// running or the user is dragging, and mHasProgressEvent then goes false. Callers
				// check that flag so a second chain is not started while one is running.
				case MSG_AUDIO_SEEK_POSITION:

					try
					{
						if (!mService.isPlaying())
						{
							mHasProgressEvent = false;
							break;
						}

						if (mSeeking)
						{
							mHasProgressEvent = false;
							break;
						}
						mHasProgressEvent = true;
						seekBarUpdate();
						sendMessageDelayed(obtainMessage(MSG_AUDIO_SEEK_POSITION), 1000);
					}
					catch (Exception e)
					{
						// Errors from the service stop the updates, and a caller may start them again
						mHasProgressEvent = false;
					}

					break;
				case MSG_AUDIO_PREV:
				{
					HPLog.d(TAG, "MSG_AUDIO_PREV");

					break;
				}
				case MSG_AUDIO_NEXT:
				{
					HPLog.d(TAG, "MSG_AUDIO_NEXT");

					break;
				}
				case MSG_AUDIO_BUFFER_PROGRESS:
				{
					HPLog.d(TAG, "MSG_AUDIO_BUFFER_PROGRESS");

					long val = 0;
					if (msg.arg2 >= 0)
					{
						// Scales buffered amount to the bar. The long cast keeps arg1 * 1000 from
						// overflowing int; for example, 2500000 of 5000000 gives 500. Negative
						// results are clamped to 0.
						val = ((long)msg.arg1 * mSeeker.getMax()) / msg.arg2;
						if (val < 0)
							val = 0;
					}

					mSeeker.setSecondaryProgress((int) val);

					break;
				}
				case MSG_AUDIO_PLAY_START:
				{
					HPLog.d(TAG, "MSG_AUDIO_PLAY_START");
					setPlaying(msg.arg1);

					break;
				}
				case MSG_AUDIO_START_BUFFER_READY:
				{
					HPLog.d(TAG, "MSG_AUDIO_START_BUFFER_READY");

					break;
				}
				case MSG_AUDIO_BUFFER_ERROR:
				{
					HPLog.d(TAG, "MSG_AUDIO_BUFFER_ERROR");
					break;
				}
				case MSG_AUDIO_BUFFER_COMPLETE:
				{
					HPLog.d(TAG, "MSG_AUDIO_BUFFER_COMPLETE");
					break;
				}
				default:
					break;
				}
			}
		};

		mProgressViewSpinner = (LinearLayout) findViewById(R.id.music_progress);

		play = (ImageButton) findViewById(R.id.pause);
		prev = (ImageButton) findViewById(R.id.prev);
		next = (ImageButton) findViewById(R.id.next);
		mRepeat = (ImageButton) findViewById(R.id.repeat);
		mShuffle = (ImageButton) findViewById(R.id.shuffle);

		mRepeat.setOnClickListener(this);
		mShuffle.setOnClickListener(this);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View param)
			{
				play();
			}
			});

		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View param)
			{
				prev();
			}
			});

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View param)
			{
				next();
			}
		});
		setNextAndPrevBtn();
	}

	private void playSong(final int position)
	{
		
		mSeeker.setProgress(0);
		mSeeker.setSecondaryProgress(0);
		mSeeker.setEnabled(false);
		
		// Leaving play-now mode makes setNextAndPrevBtn enable prev/next and lets stop() act.
		PlaybackUtils.isPlayNowEnabled = false;

		playUsingService(position);  
		PlaybackUtils.currentlyPlaying = position;
		mSelectedSongIndex = position;
		setNextAndPrevBtn();
	}

	/**
	 * Loads the playlist and the selection from the shared
	 * playback state and the launching intent.
	 */
	private void loadAudioPlayerState(final Bundle icicle)
	{
	
		mSongList = PlaybackUtils.playlist;
		
		if(mSongList != null ) {
			// Both fields reference the same list object as PlaybackUtils.playlist. A shuffled
			// copy is only made in toggleShuffle.
			mShuffledSongList = PlaybackUtils.playlist;
			mSelectedSongIndex = 0;
			mRepeatMode = RepeatMode.OFF;
			
			// When set, playback of index 0 starts in onServiceConnected once the service is
			// bound.
			if(getIntent().hasExtra(HPConstants.PLAY_ALL_SONGS))
				isPlayAll = getIntent().getBooleanExtra(HPConstants.PLAY_ALL_SONGS, false);
		} else {		
			Bundle b = getIntent().getExtras();
			
			mSongList = PlaybackUtils.playlist;
			mSelectedSongIndex = (Integer) b.get(HPConstants.INTENT_FILEINDEX);
			mCurrentFile = mSongList.get(mSelectedSongIndex);
		}
}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle)
	{ 
		super.onCreate(icicle);
		setContentView(R.layout.audioplayer);
		
		//init database
		DatabaseManager.getInstance().init(this);
		// Reloads the shared playlist from the database on every creation, replacing whatever
		// PlaybackUtils held.
		PlaybackUtils.playlist = DatabaseManager.getInstance().getPlaylist(HPConstants.PLAYLIST_NAME);

		
		loadAudioPlayerState(icicle);

		setupUI();
		
		// The lock is not reference counted. One release ends the hold however many times play()
		// acquired it, and releasing an unheld lock does not throw.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
	        PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.setReferenceCounted(false);

		updatePlaylistStatusIndicators();
	}

	/**
	 * Update the UI as needed based on the current status.
	 */
	private void updatePlaylistStatusIndicators() {
		
		mShuffle.setImageResource(PlaybackUtils.isShuffleEnabled ? R.drawable.ic_mp_shuffle_on_btn : R.drawable.ic_mp_shuffle_off_btn);
		mRepeat.setImageResource((PlaybackUtils.mRepeatMode == PlaybackUtils.RepeatMode.ALL) ? R.drawable.ic_mp_repeat_all_btn :(PlaybackUtils.mRepeatMode == PlaybackUtils.RepeatMode.ONCE) ? R.drawable.ic_mp_repeat_once_btn :
				R.drawable.ic_mp_repeat_off_btn);
	}
	
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.repeat:
				toggleRepeat();
				
				break;
			case R.id.shuffle:
				toggleShuffle();
				
				break;
				
			case R.id.deleteIcon:
				// The delete icon's tag carries the row position in the list currently shown,
				// shuffled or not. The song, when it is the current one, is stopped before its entry
				// is removed, while the position is still valid.
				int pos = (Integer) v.getTag();
				
				if(PlaybackUtils.isShuffleEnabled) {
					stop(PlaybackUtils.shuffledPlaylist.get(pos).getSongName());
					DatabaseManager.getInstance().deletePlaylistFile(PlaybackUtils.shuffledPlaylist.get(pos).getSongName());
					// The song leaves the playlist too, matched on its name as in the database.
					for (int i = PlaybackUtils.playlist.size() - 1; i >= 0; i--)
						if (PlaybackUtils.playlist.get(i).getSongName().equals(PlaybackUtils.shuffledPlaylist.get(pos).getSongName()))
							PlaybackUtils.playlist.remove(i);
					PlaybackUtils.shuffledPlaylist.remove(pos);
				} else {
					if(PlaybackUtils.playlist.size() > 0) {
						
						stop(PlaybackUtils.playlist.get(pos).getSongName());
						DatabaseManager.getInstance().deletePlaylistFile(PlaybackUtils.playlist.get(pos).getSongName());
						PlaybackUtils.playlist.remove(pos);
					} 
				}
				
				// Rebinds the adapter to the same list object after removal so the rows reflect
				// it.
				dragAdapter.setmContent(PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist);
				mListView.invalidateViews();
				
				break;
		}
	}
	
	private void stop(String filename) {
		// Does nothing while play-now mode is on. A matching name cancels only the current file's
		// download. Null from Clear cancels all downloads. Another song's name leaves playback alone.
		if(!PlaybackUtils.isPlayNowEnabled) {
			if(PlaybackUtils.currentFile != null && PlaybackUtils.currentFile.getSongName().equals(filename)) {
				HPDownloader.getInstance().cancel(PlaybackUtils.currentFile.getSongURL());
				resetPlay();
			} else if (filename == null) {
				HPDownloader.getInstance().cancelAll();
				resetPlay();
			}
		}
	}
	
	private void resetPlay() {
		try {
			mSeeker.setProgress(0);
			mSeeker.setSecondaryProgress(0);
			mSeeker.setEnabled(false);

			mService.stop();
			mService.reset();
			mProgress.setVisible(false, false);
			
			// Sees the list as it is at call time. The delete and clear paths call stop() before
			// removing their entries, so those removals are not counted here.
			if(PlaybackUtils.playlist.size() == 0) {
				finish();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void toggleShuffle() {
		PlaybackUtils.isShuffleEnabled = !PlaybackUtils.isShuffleEnabled;
		
		// Shuffle enabled, generate a shuffled track listing, and
		// update the ListView accordingly.
		if (PlaybackUtils.isShuffleEnabled)
		{
			// Each enable makes a fresh shuffled copy. mSongList keeps its order.
			mShuffledSongList = PlaybackUtils.shuffledPlaylist = shuffleTracks(mSongList);
			setAudioTrackListing(mShuffledSongList);
		}
		// Shuffle disabled, drop the shuffled track listing and show the playlist in order again.
		else {
			PlaybackUtils.shuffledPlaylist = null;			
			setAudioTrackListing(mSongList);
		}

		// Recomputed against the list now shown. It is -1 when mCurrentFile is null or not found.
		mSelectedSongIndex = findAudioTrackIndex(mCurrentFile);
		// The service steps on from the playing song's place in the list now played.
		if (PlaybackUtils.currentFile != null)
			PlaybackUtils.currentlyPlaying = findAudioTrackIndex(PlaybackUtils.currentFile);

		updatePlaylistStatusIndicators();
	}
	
	private void toggleRepeat() {
		// Cycles OFF to ALL to ONCE and back to OFF.
		PlaybackUtils.mRepeatMode = (PlaybackUtils.mRepeatMode == PlaybackUtils.RepeatMode.OFF) ? PlaybackUtils.RepeatMode.ALL
		: (PlaybackUtils.mRepeatMode == PlaybackUtils.RepeatMode.ALL) ? PlaybackUtils.RepeatMode.ONCE	 
	    : PlaybackUtils.RepeatMode.OFF;
		
		updatePlaylistStatusIndicators();
	}

	/**
	 * Returns the actual play list of audio files to play.
	 */
	public ArrayList<PlaylistFile> getAudioFiles()
	{
		return (PlaybackUtils.isShuffleEnabled ? mShuffledSongList : mSongList);
	}

	/**
	 * Sets the audio tracks listing to what is specified
	 * by the provided parameter.
	 * 
	 * @param tracks
	 */
	private void setAudioTrackListing(final ArrayList<PlaylistFile> tracks)
	{
		// A new adapter per call, starting outside edit mode with the current file marked as
		// playing.
		dragAdapter = new DragNDropAdapter(this,
			new int[] { R.layout.playlist_item },
    		new int[] { R.id.fileName, R.id.deleteIcon, R.id.fileIcon, R.id.fileDate, R.id.fileSize }, tracks);
		
		dragAdapter.setEditMode(false);
		
		dragAdapter.setPlayingItem(PlaybackUtils.currentFile);
		
		mListView.setAdapter(dragAdapter);
	}

	private void centerAudioTrackListingOnFile(final PlaylistFile file)
	{
	}

	private ArrayList<PlaylistFile> shuffleTracks(final ArrayList<PlaylistFile> tracksInOrder)
	{
		// Shuffles a copy so the caller's order is untouched.
		final ArrayList<PlaylistFile> shuffledFiles = new ArrayList<PlaylistFile>(tracksInOrder);

		Collections.shuffle(shuffledFiles);

		return (shuffledFiles);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		mToken = PlaybackUtils.bindToService(this, serviceConnection, this);
		
		if(mToken == null)
			HPLog.d(TAG, "Service is not binded");
	}

	@Override
	public void onPause() {
		HPLog.d(TAG, TAG + " onPause called");

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		HPLog.d(TAG, TAG + " onResume called");
		super.onResume();

		if (mSeeker != null)
		{
			mSeeker.setEnabled(true);
			mSeeker.setSecondaryProgress(PlaybackUtils.seekerSecondaryProgress);
		}

		// If we're playing already, need to restart
		// the seek bar updates.
		if (PlaybackUtils.isPlaying)
		{
			// Clearing the flag first makes the check below always pass, so resuming while playing
			// always posts a new update message.
			mHasProgressEvent = false;
			mSeeking = false;

			/* If not currently sending seek position indicators from the selected
			 * index, start and update the UI to reflect the status.
			 */
			if (!mHasProgressEvent)
			{
				Message msg = mHandler.obtainMessage(MSG_AUDIO_SEEK_POSITION);
				mHandler.sendMessageDelayed(msg, 10);
			}
		}
		// Overrides the shared secondary value once the buffer is fully loaded.
		if (PlaybackUtils.isBufferCompleted && mSeeker != null)
			mSeeker.setSecondaryProgress(1000);

		MusicPlaybackService.setMediaListener(this);
		setPauseButtonImage();
		updatePlaylistStatusIndicators();
		setNextAndPrevBtn();
	}

	private void setNextAndPrevBtn() {
		if(PlaybackUtils.isPlayNowEnabled) {
			prev.setEnabled(false);
			next.setEnabled(false);
		} else	{
			prev.setEnabled(true);
			next.setEnabled(true);
		}
	}
	
	private void playUsingService(final int selection)
	{
		HPLog.d(TAG, "FROB - Entered HPAudioPlayer.playUsingService()");
		
		// Stop any downloads in progress
		HPDownloader.getInstance().cancelAll();
		
		if( PlaybackUtils.playlist.size() == 0) {	
			
			HPLog.d(TAG, "FROB - Attempt to play empty playlist!");
			
		} else {
			
			// The selection is a row of the list shown: the shuffled list when shuffle is on.
			PlaylistFile pf = (PlaybackUtils.isShuffleEnabled ? PlaybackUtils.shuffledPlaylist : PlaybackUtils.playlist).get(selection);
			
			String url = "http://127.0.0.1:" + HPSharedData.getInstance().getServerPort() + "/" 
					+ pf.getSongURL() + "&size=" + pf.getSongSize();
			
			// Shared flags are set before the service is asked to open the file, and they are set
			// even when the service is not bound yet.
			PlaybackUtils.isPlaying=true;
			PlaybackUtils.currentFile = pf;
			PlaybackUtils.isBufferCompleted = false;
			
			try {
				if (mService != null) {
					// Resets the service only when it is already playing, before opening the new
					// file.
					if(mService.isPlaying()) {
						mService.reset();
					}
					
					mProgress.setVisible(true, true);
					
					mService.openFile(url,pf.getSongURL(),pf.getSongSize(), selection);
				}
			} catch(RemoteException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Released before unbinding. This is safe even if the lock is not held.
		mWakeLock.release();
		
		if (mToken != null)
			PlaybackUtils.unbindFromService(mToken);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private void play()
	{
		try
		{
			// Toggles playback. Pausing releases the wake lock. Starting acquires it and restarts
			// the seek updates if they are not running.
			if (mService != null && mService.isPlaying())
			{
				mSeeker.setEnabled(false);
				mService.pause();
				
				mWakeLock.release();
			}
			else if(mService != null && PlaybackUtils.playlist.size() > 0	)
			{
				mWakeLock.acquire();
				mService.play();
				mSeeker.setEnabled(true);
				if (!mHasProgressEvent)
				{
					Message msg = mHandler.obtainMessage(MSG_AUDIO_SEEK_POSITION);
					mHandler.sendMessageDelayed(msg, 10);
				}
			}
		}
		catch (final RemoteException ex)
		{
			ex.printStackTrace();
		}

		setPauseButtonImage();
	}
	
	private void setPlaying(final int position)
	{
		// Restores the previous row's icon before marking the new one.
		if (mPlayingIndex >= 0)
		{
			// Reset old item back to non playing state
			IIconifiedText v = (IIconifiedText) mListView.getItemAtPosition(mPlayingIndex);
			IconifiedTextView iv;
			if (v != null) {
		       iv = v.getCurrentView();
		    } else {
		       iv = null;
		    }
			if (iv != null)
			{
				iv.setIconResource(R.drawable.file_audio);
			}
		}

		mPlayingIndex = position;
		HPLog.d(TAG, "SetPlaying for song at pos " + position + ", Object " + mListView.getItemAtPosition(position).toString());
		IIconifiedText v = (IIconifiedText) mListView.getItemAtPosition(position);
		HPLog.d(TAG, "View at current position is " + v.getCurrentView());
		IconifiedTextView iv = v.getCurrentView();
		// The row view is not attached yet. Scroll to the selection and retry after a second via
		// MSG_AUDIO_PLAY_START, which carries mSelectedSongIndex rather than position.
		if (iv == null)
		{
			// We need to wait until this row is attached, then we can
			// manipulate its current view.
			mListView.setSelection(mSelectedSongIndex);
			Message m = mHandler.obtainMessage(MSG_AUDIO_PLAY_START);
			m.arg1 = mSelectedSongIndex;
			mHandler.sendMessageDelayed(m, 1000);
		}
		else // Play!
		{
			iv.setIconResource(R.drawable.indicator_playing);
		}
	}

	/**
	 * Finds the audio file within the ArrayList of audio tracks
	 * being exposed (as per the shuffled state).
	 * 
	 * @param f - the PlaylistFile to look for
	 * @return the index within the array for the corresponding
	 * audio file.
	 */
	private int findAudioTrackIndex(final PlaylistFile f)
	{
		// indexOf matches with PlaylistFile.equals.
		return (f != null) ? getAudioFiles().indexOf(f) : -1;
	}

	private static final int MSG_AUDIO_SEEK_POSITION = 1;
	private static final int MSG_AUDIO_PLAY_START = 2;
	private static final int MSG_AUDIO_PREV = 3;
	private static final int MSG_AUDIO_NEXT = 4;
	private static final int MSG_AUDIO_START_BUFFER_READY = 5;
	private static final int MSG_AUDIO_BUFFER_PROGRESS = 6;
	private static final int MSG_AUDIO_BUFFER_ERROR = 7;
	private static final int MSG_AUDIO_BUFFER_COMPLETE = 8;

	public boolean isRepeating()
	{
		// Reads the shared mode that toggleRepeat changes.
		return (PlaybackUtils.mRepeatMode != PlaybackUtils.RepeatMode.OFF);
	}

	private void prev()
	{
		HPLog.d(TAG, "Playing prev song, current index=" + mSelectedSongIndex);

		if(mService != null && PlaybackUtils.playlist.size() > 0) {
		mSelectedSongIndex--;

		try
		{
			mSeeker.setProgress(0);
			mSeeker.setSecondaryProgress(0);
			mSeeker.setEnabled(false);
			mService.prev();
			mProgress.setVisible(true, true);
		}
		catch (final RemoteException e)
		{
			e.printStackTrace();
		}
		}
		
	}

	private void next()
	{
		HPLog.d(TAG, "Playing next song, current index=" + mSelectedSongIndex);

		if(mService != null && PlaybackUtils.playlist.size() > 0) {
		
			try
			{
				mSeeker.setProgress(0);
				mSeeker.setSecondaryProgress(0);
				mSeeker.setEnabled(false);
				mProgress.setVisible(true, true);
				mService.next();
			}
			catch (final RemoteException e)
			{
				e.printStackTrace();
			}
			mSelectedSongIndex++;
		}
	}

	/**
	 * Set UI Status of whether this media is in progress (true),
	 * or stopped (false).
	 * 
	 * @param status - boolean flag indicating whether playback
	 * is in progress (true), or stopped (false).
	 */
	private void inProgress(final boolean status)
	{
		if (status)
		{
			// While true the play button is disabled and shows the play image.
			mProgressViewSpinner.setVisibility(View.VISIBLE);
			play.setImageResource(android.R.drawable.ic_media_play);
			play.setEnabled(false);
		}
		else
		{
			mProgressViewSpinner.setVisibility(View.GONE);
			play.setEnabled(true);
		}
	}

	/**
	 * Sets the pause button image
	 * taking into consideration whether
	 * the media is playing or not.
	 */
	private void setPauseButtonImage()
	{
		try
		{
			if (mService != null && mService.isPlaying())
			{
				play.setImageResource(android.R.drawable.ic_media_pause);
			}
			else
			{
				play.setImageResource(android.R.drawable.ic_media_play);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Both groups are removed first so repeated preparation does not duplicate items. Edit
		// mode offers only Done.
		menu.removeGroup(2);
		menu.removeGroup(3);

		if(dragAdapter.isEditMode())
			menu.add(3, DONE, 0, "Done").setIcon(android.R.drawable.ic_menu_save);
		else {
			menu.add(2, EDIT_PLAYLIST, 0, "Edit").setIcon(android.R.drawable.ic_menu_edit);
			menu.add(2, CLEAR_PLAYLIST, 0,"Clear").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		switch(item.getItemId()) {
			case EDIT_PLAYLIST :
				dragAdapter.setEditMode(true);
				
				// Drag, drop and remove callbacks only apply when the layout provides a
				// DragNDropListView.
				if (mListView instanceof DragNDropListView) {
					((DragNDropListView)mListView).setDropListener(mDropListener);
					((DragNDropListView)mListView).setRemoveListener(mRemoveListener);
					((DragNDropListView)mListView).setDragListener(mDragListener);
				}
				
				mListView.invalidateViews();
				break;
				
			case DONE :
				dragAdapter.setEditMode(false);
				
				if (mListView instanceof DragNDropListView) {
					((DragNDropListView)mListView).removeListeners();
				}
				
				mListView.invalidateViews();
				break;
				
			case CLEAR_PLAYLIST :
				// A null name never matches the current song, so this takes the cancel-all branch.
				stop(null);
				DatabaseManager.getInstance().deletePlaylist(HPConstants.PLAYLIST_NAME);
				PlaybackUtils.playlist.clear();
				if (PlaybackUtils.shuffledPlaylist != null)
					PlaybackUtils.shuffledPlaylist.clear();
				
				dragAdapter.setEditMode(false);
				
				if (mListView instanceof DragNDropListView) {
					((DragNDropListView)mListView).removeListeners();
				}
				
				mListView.invalidateViews();
				break;
				
			default : return false;
		}

		return false;
	}
	
	private DropListener mDropListener =
		new DropListener() {
	        public void onDrop(int from, int to) {
	            ListAdapter adapter = mListView.getAdapter();
	            
	            if (adapter instanceof DragNDropAdapter) {
	            	((DragNDropAdapter)adapter).onDrop(from, to);
	            	mListView.invalidateViews();
	            }
	        }
	    };
	    
	    private RemoveListener mRemoveListener =
	        new RemoveListener() {
	        public void onRemove(int which) {
	            ListAdapter adapter = mListView.getAdapter();
	            
	            if (adapter instanceof DragNDropAdapter) {
	            	((DragNDropAdapter)adapter).onRemove(which);
	            	mListView.invalidateViews();
	            }
	        }
	    };
	    
	    private DragListener mDragListener =
	    	new DragListener() {

	    		int backgroundColor = 0xe0103010;
	    		int defaultBackgroundColor;

	    		public void onDrag(int from, int to, ListView listView) {
	    		}

	    		public void onStartDrag(View itemView) {
	    			itemView.setVisibility(View.INVISIBLE);
	    			// The row's background is saved here and put back in onStopDrag. The row stays
	    			// hidden while it is dragged.
	    			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	    			itemView.setBackgroundColor(backgroundColor);
	    			ImageView iv = (ImageView)itemView.findViewById(R.id.drag_btn);
	    			if (iv!=null)
	    				iv.setVisibility(View.INVISIBLE);

	    		}

	    		public void onStopDrag(View itemView) {
	    			itemView.setVisibility(View.VISIBLE);
	    			itemView.setBackgroundColor(defaultBackgroundColor);
	    			ImageView iv = (ImageView)itemView.findViewById(R.id.drag_btn);
	    			if (iv!=null)
	    				iv.setVisibility(View.VISIBLE);
	    		}

	    	};

	/**
	 * Called by the playback service when the status of the
	 * media being played has changed.
	 * 
	 * @param status
	 *            media status
	 */
	@Override
	public void onMediaChanged(final int status, final int value1, final int value2)
	{		
		switch (status)
		{
		case HPConstants.STS_PLAY:
		{
			// Buffering has completed
			PlaybackUtils.isBufferCompleted = true;
			mProgress.setVisible(false, false);
			
			setPauseButtonImage();
			mSeeker.setEnabled(true);
			
			if (dragAdapter != null) {
				dragAdapter.setPlayingItem(PlaybackUtils.currentFile);
				mListView.invalidateViews();
			}
			
			if (!mHasProgressEvent)
			{
				Message msg = mHandler.obtainMessage(MSG_AUDIO_SEEK_POSITION);
				mHandler.sendMessageDelayed(msg, 10);
			}
			break;
		}
		case HPConstants.STS_PAUSE:
			{
				mSeeker.setEnabled(false);
				setPauseButtonImage();
				break;
			}
		case HPConstants.STS_STOP:
			{
				PlaybackUtils.isPlaying = false;
				
				// In edit mode the activity stays open so the list can still be changed.
				if(dragAdapter != null && !dragAdapter.isEditMode()) {
					finish();
				}
				
				break;
			}
		case HPConstants.STS_ERROR:
			{
				mSeeker.setProgress(0);
				mSeeker.setSecondaryProgress(0);
				mSeeker.setEnabled(false);
				
				mProgress.setVisible(false, false);				
				break;
			}
		case HPConstants.STS_COMPLETED:
			{
				mSeeker.setProgress(0);
				mSeeker.setSecondaryProgress(0);
				mSeeker.setEnabled(false);
				break;
			}
				
		case HPConstants.STS_BUFFERING:
		{
			// Enable seeking once playback is running.
			if(!mSeeker.isEnabled()) {
				try {
					if(mService != null && mService.isPlaying())
					{
						mSeeker.setEnabled(true);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// Buffered part of the media
			long val = 0;
			if (value2 > 0)
				{
				// Same scaling as the handler's buffer message. value2 must be positive, otherwise
				// the bar is set to 0.
				val = ((long)value1 * mSeeker.getMax()) / value2;
				if (val < 0)
					val = 0;
				}
			
			mSeeker.setSecondaryProgress((int) val);
			break;
		}
		case HPConstants.STS_SEEKCOMPLETED:
		{
			// Holds the bar at the seeked position until playback moves past it, and restarts the
			// update loop if it stopped while dragging.
			mSeekPosition = value1;

			mSeeking = false;

			// If not currently sending seek position indicators from the selected
			// index, start and update the UI to reflect the status.
			if (!mHasProgressEvent)
			{
				Message msg = mHandler.obtainMessage(MSG_AUDIO_SEEK_POSITION);
				mHandler.sendMessageDelayed(msg, 10);
			}

			break;
		}
		case HPConstants.STS_NEXT:
		{
			mSeeker.setProgress(0);
			mSeeker.setSecondaryProgress(0);
			mSeeker.setEnabled(false);
			// The service reports the index of the track it started. The bar is reset and that row
			// is marked as playing.
			setPlaying(value1);
			break;
		}
		case HPConstants.STS_BUFFER_COMPLETED:
		{
			mSeeker.setSecondaryProgress(mSeeker.getMax());
			break;
		}
		default:
			break;
		}
	}

	private void seekBarUpdate()
	{
		// We grab the media position every second.
		try
		{
			// Maps the service position onto the 0..1000 bar as position * 1000 / duration, in long;
			// for example, position 45000 of duration 180000 gives 250. A zero duration throws
			// ArithmeticException, which this catch does not take, so it reaches the handler's
			// catch and ends the update chain.
			final int progressValue = (int) (mService.getQueuePosition() * 1000L / mService.duration());

			// mSeekPosition holds the position reported after a completed seek (status 1006).
			// While the service still reports exactly that position, the bar keeps the user's
			// placement. Once the position moves on, the marker is cleared and the bar follows
			// playback again.
			if (mSeekPosition >= 0)
				if (mService.getQueuePosition() != mSeekPosition)
					mSeekPosition = -1;

			if (mSeekPosition < 0)
			{
				mSeeker.setProgress(progressValue);
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();			
		}
	}
	
	private SeekActionRunnable mSeekAction = new SeekActionRunnable();
	
	/**
	 * Helper inner class to handle the seek operation.
	 *
	 */
	private class SeekActionRunnable implements Runnable
	{
		public int progress = -1;
		
		public void run()
		{
			// Only seeks inside the buffered part shown by the secondary progress, once the service
			// is bound. -1 means the user has not dragged since creation.
			if (mService != null && progress != -1 && progress < mSeeker.getSecondaryProgress()) 
				try
				{
					// Converts the 0..1000 bar value back to a media time as progress * duration /
					// 1000; for example, 250 of 180000 gives 45000. The multiply is done in long
					// before the divide, so media past about 36 minutes does not overflow.
					int newMPTime = (int) (progress * mService.duration() / 1000);
					
					HPLog.d(TAG, "About to seek to " + newMPTime + " (" + progress + "/" + mSeeker.getMax() + " of " + mService.duration() + ")." +
						" Current Media position is " + mService.getQueuePosition());
						
					mService.seek(newMPTime);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}				
		}
	}
	
	/**
	 * A ServiceConnection to facilitate the binding between the
	 * service & the activity.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			System.out.println("service disconnected");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService stays null until this runs. Code running before binding completes sees
			// null.
			mService = MusicPlayback.Stub.asInterface(service);
			
			HPLog.d(TAG, "Service connected in audio player");
			
			if (mService == null)
				System.out.println("problem with service binding");
			else {
				// The play-all request is used once, and only when nothing is already playing.
				if(isPlayAll && !PlaybackUtils.isPlaying) {
					isPlayAll = false;
					playUsingService(0);
				} 
				setPauseButtonImage();
				
				try {
					// When rebinding to playback that is already running, no buffering spinner is
					// needed.
					if(mService.isPlaying()) {
						if(mProgress != null){
							mProgress.setVisible(false, false);
						}
					}
				} catch(RemoteException e) {
					e.printStackTrace();
				}
			}
						
		}
	};
	
	@Override
	public void onBackPressed() {
		try {
			// Leaving while paused cancels downloads, clears the bar and the buffered flag, and
			// clears the service's paused state.
			if(mService != null && mService.isPaused()) {
						
				HPDownloader.getInstance().cancelAll();
				
				mSeeker.setProgress(0);
				mSeeker.setSecondaryProgress(0);
				mSeeker.setEnabled(false);
				
				PlaybackUtils.isBufferCompleted = false;
				mService.setPaused(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Registered in setupUI for call state only, unregistered in onDestroy.
	 */
	private CallStateListener mCallStateListener = new CallStateListener();

	public class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			//Hook up to the phone call state change events
			case TelephonyManager.CALL_STATE_IDLE:
				// Only resumes playback that this listener paused itself. A pause made by the user
				// before the call is left alone.
				if(mPhoneStatePause) {
					HPLog.d(TAG, "Call state in idle, resuming playback");
					
					try {
						mService.play();
					} catch (Exception ex) {
					}
					
					mPhoneStatePause = false;
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				try {
					if(mService != null && mService.isPlaying()) {
						HPLog.d(TAG, "Call state ringing, pausing playback");
						
						mService.pause();
						
						mPhoneStatePause = true;
					}
				} catch (Exception ex) {
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				try {
					if(mService != null && mService.isPlaying()) {
						HPLog.d(TAG, "Call state off hook, pausing playback");
						
						mService.pause();
						
						mPhoneStatePause = true;
					}
				} catch (Exception ex) {
				}
				break;
			default:
				break;
			}
		}
	}

}
