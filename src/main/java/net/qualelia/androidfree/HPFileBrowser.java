/*
 * An abstract Android activity that shows one directory of a caching filesystem, which the
 * subclass supplies through initHPBrowser, and runs file actions on the listed entries. onCreate
 * wires up the list, menus and ad panel and restores saved state; onResume registers this activity
 * as the filesystem's listener and requests a listing, whose result arrives in operationCompleted
 * and is drawn by populateFileTable, which then fetches thumbnails for the visible image rows.
 * File actions are batched through beginCompoundOp, add and commitCompoundOp, and a non-empty
 * batch shows a progress dialog; finished operations trigger refreshes. The activity also drives a
 * bound music playback service, streams video through a local proxy, and refreshes the listing on
 * a device shake.
 */
package net.qualelia.androidfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.media.playback.MusicPlayback;
import net.qualelia.androidfree.media.playback.PlaylistFile;
import net.qualelia.androidfree.sharelib.HPFSOperation;
import net.qualelia.androidfree.sharelib.HPFSOperationType;
import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPUtils;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.sharelib.IHPFSOperationListener;
import net.qualelia.androidfree.sharelib.IHPThumbnailFetchListener;
import net.qualelia.androidfree.utils.PlaybackUtils;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xmlpull.v1.XmlPullParserException;

public abstract class HPFileBrowser extends HPBaseActivity implements IHPFSOperationListener, SensorEventListener, IHPThumbnailFetchListener, AbsListView.OnScrollListener, View.OnClickListener {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = this.getClass().getName();
	/**
	 * Keys that onSaveInstanceState writes and restoreFileBrowserState reads: the whole listing,
	 * the names of the checked files, and the context file.
	 */
	private static final String BUNDLE_KEY_FILELIST = "bundle.filelist";
	private static final String BUNDLE_KEY_SELECTION = "bundle.selection";
	private static final String BUNDLE_KEY_CONTEXTITEM = "bundle.contextitem";
	/**
	 * Passed to listFiles as the largest age a cached listing may have before it is fetched again;
	 * a forced refresh passes 0 instead.
	 */
	private static final long REFRESH_INTERVAL_MILLIS = 30000;
	/**
	 * Request codes that onActivityResult switches on; the email code is passed to
	 * HPEmailComposer.
	 */
	private static final int IMAGEPICKER_ACTIVITY = 401;
	private static final int EMAIL_ACTIVITY = 402;

	/* Dialog IDs */
	private static final int DIALOG_I_KEY          = 200;
	/**
	 * Ids that onCreateDialog builds dialogs for and onPrepareDialog refreshes before each
	 * showing.
	 */
	private static final int DIALOG_DIR_CREATE     = 201;
	private static final int DIALOG_DELETE         = 202;
	private static final int DIALOG_RENAME         = 203;
	private static final int DIALOG_OP_PROGRESS    = 204;

    /* Menu IDs */
    static final int MENU_REFRESH            = Menu.FIRST;
    /**
     * Both the options menus and the context menu reuse these ids, and onOptionsItemSelected and
     * onContextItemSelected dispatch on them, so every value must stay distinct.
     */
    static final int MENU_NEW_FOLDER         = Menu.FIRST + 1;
    static final int MENU_PASTE              = Menu.FIRST + 2;
    static final int MENU_CAMERA             = Menu.FIRST + 3; 
	static final int MENU_REMOTE             = Menu.FIRST + 5;
	static final int MENU_INFO               = Menu.FIRST + 6;
	static final int MENU_DOWNLOAD           = Menu.FIRST + 7;
	static final int MENU_COPY               = Menu.FIRST + 8;
	static final int MENU_MOVE               = Menu.FIRST + 9;
	static final int MENU_DELETE             = Menu.FIRST + 10;
	static final int MENU_RENAME             = Menu.FIRST + 11;
	static final int MENU_EMAIL              = Menu.FIRST + 12;
	static final int MENU_LOCAL              = Menu.FIRST + 13;
	static final int MENU_UPLOAD             = Menu.FIRST + 14;
    static final int MENU_PROPERTIES         = Menu.FIRST + 15;
    static final int MENU_CLEAR_SELECTION    = Menu.FIRST + 16;
    static final int MENU_SHARE_QUALELIA     = Menu.FIRST + 20;
    static final int MENU_SHARE_EMAIL        = Menu.FIRST + 19;
	static final int MENU_SHARE_SMS          = Menu.FIRST + 18;
	static final int MENU_SHARE_FACEBOOK     = Menu.FIRST + 17;
	/**
	 * In the context menu this id is labelled Email and runs downloadAndEmailFiles; in both
	 * options menus it opens the audio player.
	 */
	static final int MENU_PLAYLIST     = Menu.FIRST + 21;

    /**
     * Message codes handled by mHandler: two switch the title-bar spinner and two show or dismiss
     * the blocking DIALOG_I_KEY dialog.
     */
    static final int MSG_IPRGRS_START        = 300;
    static final int MSG_IPRGRS_STOP         = 301;
    static final int MSG_IPRGRS_DIALOG_START = 302;
    static final int MSG_IPRGRS_DIALOG_STOP  = 303;
    static final int MSG_OPEN_FILE           = 304;

	/**
	 * Context tag attached to a download; when such a download succeeds, operationCompleted opens
	 * the downloaded file.
	 */
	public static final String          OPEN_CONTEXT = "C.OPEN";
	public static final String          EMAIL_CONTEXT = "C.EMAIL";
	public static final String          MOVE_CONTEXT = "C.MOVE";
	
    /**
     * Delay between the last scroll callback and the thumbnail fetch; delayedLoadThumbnails
     * reposts the task on every scroll, so one fetch runs once scrolling settles.
     */
    public static final long            POST_SCROLL_THUMB_FETCH_INTERVAL_MILLIS = 500;
    
    /**
     * Set in onCreate from the screen density: 35 dp rounded to pixels, for example 53 × 53 at
     * density 1.5.
     */
    public static PixelSize THUMBNAIL_SIZE;
    /**
     * Threshold for the scaled change in acceleration that onSensorChanged treats as a shake.
     */
    private static final int FORCE_THRESHOLD = 900;
    
	static String DownloadCachePath = "/QualeLia/Cache/";
	
	/* Options offered when a streamable audio file is opened */
	ArrayList<String> popupOptions = new ArrayList<String>();
	/**
	 * Decoded thumbnail bitmaps; onPause resets the cache.
	 */
	private final HPFileDrawableCache mDrawableCache = new HPFileDrawableCache();
	
	DatabaseManager dbManager;
	
	/**
	 * Current listing; null until the first populateFileTable. It is saved across restarts, and
	 * its order matches dirEntries, so a list position indexes both.
	 */
	ArrayList<HPFile> dirFiles = null;
	/**
	 * Row items, one per file in dirFiles and in the same order; each one carries the row's
	 * checked flag.
	 */
	List<IconifiedFile> dirEntries = new ArrayList<IconifiedFile>();
	/**
	 * Files the user has checked. markFileVisuallyChecked keeps it in step with the rows' flags,
	 * and populateFileTable drops files that left the listing.
	 */
	HashSet<HPFile> checkedSet = new HashSet<HPFile>();
	private HPFile selectedFile;
	
	/* Views */
	protected View         mRootView;
    protected ListView     mListView;
    protected View         mProgressBar;
    /**
     * Batch of filesystem operations being built. beginCompoundOp replaces it, and
     * commitCompoundOp either shows the progress dialog for it or sets it to null when it is
     * empty.
     */
    protected HPFSCompoundOp compoundOp;
    protected ViewGroup mAdPanel;
    protected AdView mAdView;
    protected HPListActivityIndeterminateProgress mProgress;
    
	MimeTypes          	 mMimeTypes;
    /**
     * Filesystem from initHPBrowser; it serves the listing and every file operation started here.
     */
    protected IHPCachingFileSystem  filesystem = null;
    /**
     * The other side's filesystem, remote for a local browser and local otherwise; onResume sets
     * it and onPause unbinds it.
     */
    protected IHPCachingFileSystem  shadow = null;
    protected HPFile              currentDirectory = null;
	/**
	 * File that was last long-pressed; getSelection falls back to it when nothing is checked, and
	 * the rename dialog acts on it.
	 */
	protected HPFile mContextFile;
	/* The files the delete dialog asks about and deletes */
	private Collection<HPFile> mDeletees;
	/**
	 * Share address from the launching intent, passed on when a subfolder is opened.
	 */
	protected String shareURL;
	
	protected long mLastScrollEndTime = -1;
	protected boolean mNeedThumbnailRefresh = false;
	
    /**
     * True between onPause and onResume; thumbnail loading does nothing while it is set.
     */
    protected boolean             mPaused = false;
   
    public boolean isPaused() {
        return mPaused;
    }
    
    // sensor related vars
    private SensorManager sensorManager;
    private Sensor sensor;
    private List<Sensor> sensors;
    /**
     * Starting at -1 means the first sensor event always passes the 100 ms gate in
     * onSensorChanged.
     */
    private long lastUpdate = -1    ;
    private long currentTime = -1;
    /**
     * Time of the last detected shake; refreshes are at least 1500 ms apart.
     */
    private long lastShake = -1;
    
	//Previous values of the sensor
    private float last_x;
    private float last_y;
    private float last_z;
    
  //Current values of the sensor
    private float current_x;
    private float current_y;
    private float current_z;
    private float currentForce;
    
    /* Indicator of the lowest thumbnail entry index that was updated */
    protected int mLastThumbUpdateMinIndex = -1;

    /* Indicator of the highest thumbnail entry index that was updated */
    protected int mLastThumbUpdateMaxIndex = -1;

    /* External filesystems that have been bound to this activity */
    protected HashSet<IHPCachingFileSystem> mBoundExternalFilesystems = new HashSet<IHPCachingFileSystem>();
    
    /**
     * Process-wide state shared between browser activities: current folders, filesystems, the
     * proxy port and the stream mode.
     */
    HPSharedData sdata = HPSharedData.getInstance(); 
    
    /**
     * Indexes into SensorEvent.values; onSensorChanged returns early when an event carries fewer
     * than three values.
     */
    private final int DATA_X = SensorManager.DATA_X;
    private final int DATA_Y = SensorManager.DATA_Y;
    private final int DATA_Z = SensorManager.DATA_Z; 
    
    /**
     * Now-playing bar; it is shown while PlaybackUtils reports playback and hidden otherwise.
     */
    private View playbackView;
	private Button nowPlayingBtn;
	private TextView currentSong;
	
	/**
	 * Token from bindToService in onStart; a null token means binding failed, and onPause and
	 * onDestroy unbind only when it is set.
	 */
	private PlaybackUtils.ServiceToken mToken;
	/**
	 * Remote playback interface, set once the service connects; playNow and addToPlayList call
	 * into it.
	 */
	private MusicPlayback mService;
	
	/**
	 * When the service connects, its binder is wrapped as MusicPlayback, and if it is already
	 * playing the bar shows the song's name.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			System.out.println("service disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService  = MusicPlayback.Stub.asInterface(service);
			if(mService == null){
				System.out.println("problem with service binding");
			} else {
				try {
					if(mService.isPlaying()){
						// A playlist song takes precedence; otherwise the name comes from the file
						// started with playNow.
						currentSong.setText(PlaybackUtils.currentFile != null ? PlaybackUtils.currentFile.getSongName() : PlaybackUtils.playNow.getName());
						playbackView.setVisibility(View.VISIBLE);
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	
	/**
	 * Starts playback as soon as a media player has prepared its source.
	 */
	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			HPLog.d(TAG, "Media prepared to play");
			mp.start();
		}
	};
    
	/**
	 * Decides menu entries, the upload or download direction, which shared folder chdir updates,
	 * and which filesystem becomes the shadow.
	 */
	public boolean isLocalBrowser() {
		return filesystem.isLocalFS();
	}
	
	
	
	/**
	 * 
	 * If the user selected check boxes, they take priority, but if not, then
	 * should the user have action clicked or context-clicked on a file instead,
	 * it is implicitly selected.  @see mContextFile
	 * 
	 * @return a selection array containing implicitly and/or explicitly
	 *         selected files
	 */
	protected Collection<HPFile> getSelection() {
		// The returned checked set is the live field, not a copy, so later checks and unchecks
		// show through it. With nothing checked and no context file, the result is that same empty
		// set.
		HPLog.d(TAG, "Selection: (checked: " + checkedSet + "; context: " + mContextFile + ")");
	    return !checkedSet.isEmpty() ?
                checkedSet : 
                (mContextFile != null ? Arrays.asList(new HPFile[] { mContextFile }) : checkedSet);
	}

    /**
     * Called when the activity is first created
     * 
     * @param icicle bundle containing saved view information
     */
    @Override
    public void onCreate(Bundle icicle) {
    	// Setup order matters: window features before setContentView, type detection and MIME
    	// tables before any rows are built, and the filesystem and its listener before the saved
    	// state is restored.
    	HPLog.d(TAG, TAG + " onCreate called");
    	
        super.onCreate(icicle);
        // The screen receiver records whether the screen last went off; onResume and onPause read
        // the flag, and onDestroy unregisters the receiver.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, screenFilter);
    	
    	// The database must be initialised before the stored playlist is read from it.
    	dbManager = DatabaseManager.getInstance();
    	dbManager.init(this);
    	
    	// The shared static playlist is emptied and then replaced by the list stored under the
    	// name onthego.
    	PlaybackUtils.playlist.clear();
    	PlaybackUtils.playlist = dbManager.getPlaylist("onthego");

        final float scale = getResources().getDisplayMetrics().density;
        // thumbnail edge length in density-independent pixels
        final int td = 35;
        
        // Adding 0.5 before truncation rounds to the nearest pixel: 35 × 1.5 = 52.5, plus 0.5,
        // gives 53.
        final int tScaled = (int) (td * scale + 0.5f);
        
        THUMBNAIL_SIZE = new PixelSize(tScaled, tScaled);
        
        // populateFileTable asks the detector for each row's icon, so it is initialised before any
        // listing is shown.
        HPFileTypeDetector.initialize(getResources());
        FileUtils.flushEmailFiles();
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
    	setContentView(R.layout.fileview);
    	// Registers the shake listener; onResume registers it again, and onPause and onStop
    	// unregister it.
    	registerAccelerometerSensor();
    	playbackView = findViewById(R.id.now_playing);
		currentSong = (TextView) findViewById(R.id.song_name);
		nowPlayingBtn = (Button) findViewById(R.id.playlist_button);
	    nowPlayingBtn.setOnClickListener(this);
    	
        mRootView = findViewById(R.id.fileview_root);
    	mListView = (ListView) findViewById(R.id.fileview_list);
    	mAdView = (AdView) findViewById(R.id.ad);
    	mProgressBar = findViewById(R.id.fileview_progress);
    	// Lets several rows be checked at once, which fills checkedSet and switches the options
    	// menu to the selection menu.
    	mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	
    	mProgress = new HPListActivityIndeterminateProgress(this, mProgressBar);
    	mAdPanel = (ViewGroup) findViewById(R.id.ad_container);
    	
    	popupOptions.add(getString(R.string.add_to_playlist));
        popupOptions.add(getString(R.string.add_all_in_playlist));
        popupOptions.add(getString(R.string.play_now));
    	
    	// The ad view is removed when ads are disabled for the application or when the hasAds
    	// preference is false.
    	if (!HPApplication.AdsEnabled) {
            mAdPanel.removeView(mAdView);
        }
    	
    	 if (!HPUtils.getPreference("hasAds", true)) {
            mAdPanel.removeView(mAdView);
        }
    	
    	// While an ad is shown, the list gets a 46 dp bottom padding so the ad panel does not
    	// cover the last rows; a failed first ad hides the panel and removes the padding.
    	mAdView.setAdListener(new AdListener() {
            @Override
            public void onReceiveRefreshedAd(AdView arg0) {
                mAdPanel.setVisibility(View.VISIBLE);
                // The dp value is turned into pixels for the current density before it is used as
                // padding.
                mListView.setPadding(0, 0, 0, sdata.dpToPx(46));
                
            }
            
            @Override
            public void onReceiveAd(AdView arg0) {

                mAdPanel.setVisibility(View.VISIBLE);
                
                mListView.setPadding(0, 0, 0, sdata.dpToPx(46));
            }
            
            
            @Override
            public void onFailedToReceiveRefreshedAd(AdView arg0) {
                HPLog.d(TAG, "Failed to receive refreshed Ad");
            }
            
            @Override
            public void onFailedToReceiveAd(AdView arg0) {
                // INVISIBLE keeps the panel's space in the layout, while the padding is removed.
                mAdPanel.setVisibility(View.INVISIBLE);
                HPLog.d(TAG, "Failed to receive Ad");
                
                mListView.setPadding(0, 0, 0, 0);
            }
            
            
        });
        
        // Saved so that folder intents opened from this listing reach the same share.
        shareURL = getIntent().getStringExtra("net.qualelia.androidfree.SHARE_URL");
        
        getMimeTypes();
        // The subclass chooses the filesystem. Listings still queued on it are cancelled before
        // this activity becomes its listener and owner.
        filesystem = initHPBrowser();
        filesystem.cancelPendingOperationsOfType(HPFSOperationType.LISTFILES);
        
        filesystem.addOperationListener(this);
        // operationStarted and operationCompleted act only on operations whose owner is this
        // activity.
        filesystem.setOperationOwner(this);
        
        mListView.setOnScrollListener(this);
       
        mListView.setOnCreateContextMenuListener (new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
            		populateContextMenu(menu, v, menuInfo);
            }
        });
        
        // The click position indexes dirEntries directly, which holds because the adapter is
        // filled from dirEntries in the same order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				openItem(dirEntries.get(position));
			}
		});
        // Restores the listing and selection when the activity is recreated; onResume still asks
        // for a fresh listing afterwards.
        restoreFileBrowserState(icicle);
    }
        
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binds to the playback service for the activity's visible lifetime.
		mToken = PlaybackUtils.bindToService(this, serviceConnection, null);
		if(mToken == null){
			Log.d(TAG, "Service is not binded");
		}
	}



	/**
	 * Moves the focus from the ad back to the file list when the user presses
	 * D-pad up while the ad is focused.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only D-pad up is handled, and only while the ad or its panel has focus; other keys fall
		// through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mAdView.hasFocus() || mAdPanel.hasFocus()) {
				HPLog.d(TAG, "onKey(" + keyCode + ", " + event + "); adView has focus: " + mAdView.hasFocus());
				mListView.requestFocus();
				return true;
			}
		}
	    return super.onKeyDown(keyCode, event);
	}



	/**
	 * Scroll state is ignored; onScroll drives thumbnail loading.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll callback reposts the fetch, so thumbnails are requested once, 500 ms after
        // scrolling stops.
        delayedLoadThumbnails();
    }
    
    /**
     * Removing the pending task first keeps at most one load queued.
     */
    protected void delayedLoadThumbnails() {
        mHandler.removeCallbacks(mLoadThumbnails);
        mHandler.postDelayed(mLoadThumbnails, POST_SCROLL_THUMB_FETCH_INTERVAL_MILLIS);
    }
    
    /**
     * Not forced, so the load is skipped when the visible range matches the last one loaded.
     */
    final Runnable mLoadThumbnails = new Runnable() {
    	public void run() {
    		loadThumbnailsInView("SCROLL", false);
    	}
    };
    
    /**
     * Get the lowest index of a visible entry in the list view.
     * @return index of the lowest visible entry
     */
    private int getFirstVisibleIndex() {
        return clampToBounds(mListView.getFirstVisiblePosition());
    }
    
    /**
     * Get the highest index of a visible entry in the list view.
     * @return index of the highest visible entry
     */
    private int getLastVisibleIndex() {
        return clampToBounds(mListView.getLastVisiblePosition());
    }
    
    /**
     * Clamps a list position to the last entry, and maps negative positions or a missing listing
     * to 0. With 10 entries, 12 becomes 9. With an empty list, 0 becomes -1, which
     * loadThumbnailsInView rejects.
     */
    private int clampToBounds(int index) {
        if (index >= 0 && dirFiles != null && dirEntries != null) {
            int size = dirEntries.size();
            if (index >= size) {
                index = size - 1;
            }
        } else {
            index = 0;
        }
        return index;
    }
    
	/**
	 * Loads thumbnails for the visible rows when forced or when the range differs from the last
	 * one loaded; onResume sets the stored minimum to -1 so the next check reloads.
	 */
	protected void loadThumbnailsInView(String ctx, boolean force) {
		if (!mPaused) {
			int minIndex = getFirstVisibleIndex();
			int maxIndex = getLastVisibleIndex();
	
			HPLog.d("CR", "[" + ctx + "] Checking refresh for " + ctx + " (force: " + force + "): " + minIndex + "->" + maxIndex + " (prev: " + mLastThumbUpdateMinIndex + "->" + mLastThumbUpdateMaxIndex + ")");
	
			// An empty list gives 0 to -1, so minIndex ≤ maxIndex fails and nothing is loaded.
			if ((force || minIndex != mLastThumbUpdateMinIndex || maxIndex != mLastThumbUpdateMaxIndex) && minIndex <= maxIndex) {
				loadThumbnailsInView(ctx, minIndex, maxIndex);
			}
		}
	}
	
    /**
     * Iterates dirFiles by position, which lines up with the rows because populateFileTable builds
     * both lists in the same order.
     */
    protected void loadThumbnailsInView(String ctx, int minIndex, int maxIndex) {
        if (dirFiles != null && minIndex >= 0 && maxIndex >= 0) {
            mNeedThumbnailRefresh = false;
            
            if (!mPaused) {
                HPLog.d("BROWSER", "************* LOAD THUMBS (" + ctx + ") ***************");
                // Fetches for rows no longer on screen are dropped before the new range is
                // requested.
                filesystem.cancelPendingThumbnailFetches();
                
                // Only image files get thumbnails; other rows keep their type icon.
                for (int i = minIndex; i <= maxIndex; i++) {
                    HPFile file = dirFiles.get(i);
                    if (HPFileTypeDetector.isImageFile(file)) {
                        loadThumbnailForFile(ctx, file);
                    }
                }
                
                // Recorded so that a later unforced check with the same range does nothing.
                mLastThumbUpdateMinIndex = minIndex;
                mLastThumbUpdateMaxIndex = maxIndex;
            }
        }
    }
    
    /**
     * Requests a fetch when no cached thumbnail exists; the result reaches thumbnailFetched or the
     * drawable cache callback.
     */
    protected void loadThumbnailForFile(String requestor, HPFile file) {
        getImageThumbnail(requestor, file, THUMBNAIL_SIZE, true);
    }
    
    /**
     * Attempts to restore the state of the browser from the provided
     * archived instance state, and refreshes the file listing.
     * 
     * @param icicle the bundle containing the saved state
     */
    protected void restoreFileBrowserState(Bundle icicle) {
    	// Without a saved bundle nothing is restored. The saved listing is drawn with force set,
    	// and checks are matched by file name because the saved HPFile objects are new instances.
    	if (icicle != null) {
    		dirFiles = (ArrayList<HPFile>) icicle.getSerializable(BUNDLE_KEY_FILELIST);

    		if (dirFiles != null) {
	    		populateFileTable(dirFiles, true);
                // Matches the first row with each saved name; a name that is no longer listed is
                // ignored.
                reselectFilesByFilenames((ArrayList<String>) icicle.getSerializable(BUNDLE_KEY_SELECTION));
				mContextFile = (HPFile) icicle.getSerializable(BUNDLE_KEY_CONTEXTITEM);
	    	}
    		// A delete dialog shown again after a restart asks about the selection.
    		mDeletees = getSelection();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved for an empty or missing listing, so the selection and context file are
		// lost in that case.
		if (dirFiles != null && !dirFiles.isEmpty()) {
			outState.putSerializable(BUNDLE_KEY_FILELIST, dirFiles);
	        
			if (!checkedSet.isEmpty()) {
				// Names rather than files are saved, and reselectFilesByFilenames matches them
				// against the rebuilt rows.
				outState.putSerializable(BUNDLE_KEY_SELECTION, getFilenamesForCheckedFiles());
			}
			
			if (mContextFile != null) {
				outState.putSerializable(BUNDLE_KEY_CONTEXTITEM, mContextFile);
			}
		}
    	
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * 
	 * Get a list of the file names, (rather than HPFile instances) of the
	 * currently-checked files, so they can be stored in the saved
	 * instance state.
	 * 
	 * @return List of file names
	 */
    protected ArrayList<String> getFilenamesForCheckedFiles() {
    	ArrayList<String> filenames = new ArrayList<String>();
    	
    	for (HPFile file : checkedSet) {
    		filenames.add(file.getName());
    	}
    	
    	return filenames;
    }

	/**
	 * For each name, marks the first row with an equal name; a null list does nothing. The adapter
	 * is not notified here.
	 */
	protected void reselectFilesByFilenames(ArrayList<String> previouslySelectedFilenames) {
        if (previouslySelectedFilenames != null) {
            for (String filename : previouslySelectedFilenames) {
            	for (IconifiedFile file : dirEntries) {
            		if (file.getFile().getName().equals(filename)) {
            	    	markFileVisuallyChecked(file, true);
            	    	break;
            		}
            	}
            }
        }	
	}

    /**
     * Goes through names so that files from an earlier listing select the matching new rows, which
     * populateFileTable creates unchecked.
     */
    protected void reselectFiles(Collection<HPFile> files) {
        ArrayList<String> filenames = new ArrayList<String>();
        
        for (HPFile file : files) {
            filenames.add(file.getName());
        }

        reselectFilesByFilenames(filenames);
    }

    /**
     * Keeps a row's checked flag and checkedSet in agreement.
     */
    protected void markFileVisuallyChecked(IconifiedFile file, boolean checked) {
        file.setChecked(checked);
        if (checked) {
            checkedSet.add(file.getFile());
        } else {
            checkedSet.remove(file.getFile());
        }
    }

    /**
     * Called when the activity enters the foreground.
     */
    @Override
    protected void onResume() {
        // Cleared first so the thumbnail loads triggered below are not skipped.
        mPaused = false;
        // onPause removed this activity as listener, so it is added back before any operation can
        // complete.
        bindFilesystem(filesystem);
        // onPause and onStop unregister the shake listener.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        // Forces the next thumbnail check to reload even if the visible range has not changed.
        mLastThumbUpdateMinIndex = -1;
        HPLog.d(TAG, "******* onResume " +  this.currentDirectory  + " ********");
        // Makes this activity's folder the filesystem's current directory again and stores it as
        // the shared current folder.
        if(currentDirectory != null){
        	chdir(this.currentDirectory);
        }
        
        // If the receiver last saw the screen turn off, the refresh is skipped; otherwise the
        // listing is fetched again with a zero maximum age.
        if (!ScreenReceiver.wasScreenOn) {
            HPLog.d(this.TAG, "SCREEN TURNED ON - skipping refresh");
        } else {
            HPLog.d(TAG, "SCREEN ALREADY ON - performing refresh");
            refreshIfNecessary("onResume");
        }

        // The other side's filesystem is picked here so onPause can unbind it.
        shadow = isLocalBrowser() ? sdata.getRemoteFS() : sdata.getLocalFS(); 
        
        // With play-now active, the bar shows the play-now file's name; otherwise it shows the
        // current playlist song.
        if(PlaybackUtils.isPlaying){
        	String s = PlaybackUtils.isPlayNowEnabled ? PlaybackUtils.playNow.getName() : PlaybackUtils.currentFile.getSongName() ;
        	currentSong.setText(s);
        	playbackView.setVisibility(View.VISIBLE);
        } else {
        	playbackView.setVisibility(View.GONE);
        }
        super.onResume();
    }
    
    /**
     * Makes this activity the listener and owner of a filesystem's operations; null is ignored.
     * beginCompoundOp calls it again before each batch.
     */
    protected void bindFilesystem(IHPCachingFileSystem fs) {
        if (fs != null) {
            fs.addOperationListener(this);
            fs.setOperationOwner(this);
        }
    }

    /**
     * Cancels whatever is still queued on the filesystem and stops listening to it; null is
     * ignored.
     */
    protected void unbindFilesystem(IHPCachingFileSystem fs) {
        if (fs != null) {
            fs.cancelPendingOperations(); 
            fs.removeOperationListener(this);
        }
    }

    /**
     * Revalidates the file listing by browsing to the start folder again.
     * @param where descriptive context
     */
    protected void refreshIfNecessary(String where) {
        // Both a resume and a manual refresh reload the start folder with force set, so the cache
        // is never used as-is.
        browseToStartFolder(where, true);
    }
    
    /**
     * Unbinds every filesystem bound for cut-and-paste and forgets it, so the next paste binds it
     * again.
     */
    private void unbindExternalFilesystems() {
        for (IHPCachingFileSystem filesystem : mBoundExternalFilesystems) {
            unbindFilesystem(filesystem);
        }
        mBoundExternalFilesystems.clear();
    }
    
    /**
     * HashSet.add returns false for a filesystem already held, so each one is bound only once.
     */
    private void bindExternalFilesystem(IHPCachingFileSystem fs) {
        if (mBoundExternalFilesystems.add(fs)) {
            bindFilesystem(fs);
        }
    }
    
    /**
     * Unbind listener reference from the main file system.
     */
    private void unbindFilesystems() {
        // Other filesystems are unbound before the main one; pending thumbnail fetches are
        // cancelled and the main filesystem's cache is saved to storage.
        HPLog.d(this.TAG, "******* onPause " +  this.currentDirectory  + " ********");
            unbindExternalFilesystems();
            unbindFilesystem(shadow);
            unbindFilesystem(filesystem);
            filesystem.cancelPendingThumbnailFetches();
        HPLog.d(this.TAG, "Saving cache at " +  this.currentDirectory);
        filesystem.saveCache(this);
        HPLog.d(this.TAG, "Done saving cache at " +  this.currentDirectory);
    }
    
    /**
     * Called when the activity goes into the background without explicitly
     * being finished.
     */
    @Override
    protected void onPause() {
        // mPaused is set first so thumbnail callbacks arriving during teardown do not start new
        // loads.
        mPaused = true;
        unbindFilesystems();
        // Decoded bitmaps are dropped while the activity is in the background.
        mDrawableCache.reset();
        sensorManager.unregisterListener(this);
        
        // Playback continues in the service; only this activity's binding is released.
        if(mToken != null){
			PlaybackUtils.unbindFromService(mToken);
		}
        
        if (ScreenReceiver.wasScreenOn) {
            HPLog.d(TAG, "SCREEN TURNED OFF");
          } else {
              HPLog.d(TAG, "ONPAUSE() CALLED WITHOUT SCREEN STATE CHANGE");
          }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Stops owning operations on the filesystem and releases the playback binding and the
        // screen receiver registered in onCreate.
        filesystem.removeOperationOwner(this);
        if(mToken != null){
			PlaybackUtils.unbindFromService(mToken);
		}
        unregisterReceiver(mScreenReceiver);
        
        super.onDestroy();
    }


    @Override
    public void onStop(){
    	super.onStop();
    	sensorManager.unregisterListener(this);
    }
    
    @SuppressWarnings("deprecation")
    private void getMimeTypes() {
        
        // A broken MIME table fails onCreate with a RuntimeException instead of leaving mMimeTypes
        // null.
        MimeTypeParser mtp = new MimeTypeParser();
        
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(this.getClass().getName(),"PreselectedChannelsActivity: XmlPullParserException",e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e(this.getClass().getName(),"PreselectedChannelsActivity: IOException",e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }
    
    /* Menu group 2 holds the main options, group 3 the options for selected files */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it opens: the selection menu when any file is checked,
        // the main menu otherwise.
        menu.removeGroup(2);
        menu.removeGroup(3);
        // Only explicit checks count here, not the context file.
        if (!checkedSet.isEmpty()) { 
        	populateSelFileOptionMenu(menu);
        } else {
            populateMainOptionMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Unwraps the row item to its file and updates checkedSet only, not the row's own flag.
     */
    public void setItemChecked(IIconifiedText ict, boolean checked) {
    	HPLog.d(TAG, "Item checked: " + ((IconifiedFile)ict).getFile());
        HPFile checkedFile = ((IconifiedFile)ict).getFile();
        setItemChecked(checkedFile, checked);
    }
    
    public void setItemChecked(HPFile checkedFile, boolean checked) {
    	if (checked) {
	        checkedSet.add(checkedFile);
	    } else {
	        checkedSet.remove(checkedFile);
	    }
    }
    
    protected ListAdapter getListAdapter() {
    	return mListView.getAdapter();
    }
    
    protected void setListAdapter(ListAdapter adapter) {
    	mListView.setAdapter(adapter);
    }
    
    /**
     * Menu info other than an adapter item makes the method return with no entries. The adapter's
     * item id is used as the index into dirEntries.
     */
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The id indexes dirEntries, so the adapter's ids must equal list positions.
        int id = (int) getListAdapter().getItemId(info.position);
        HPFile f = dirEntries.get(id).getFile();
        
        menu.setHeaderTitle(dirEntries.get(id).getText());
        
        // Sharing is offered only on remote shares the user owns.
        if (!isLocalBrowser() && ownedByUser()) {
        	menu.add(3, MENU_SHARE_QUALELIA, 0, R.string.menu_share_qualelia);
    		menu.add(3, MENU_EMAIL, 0, R.string.menu_share);
        }
        
        // Files, not folders, can be transferred: upload from a local browser, download from a
        // remote one.
        if (!f.isDirectory()) {
	    	if (isLocalBrowser()) {
	    		menu.add(3, MENU_UPLOAD, 0, R.string.menu_upload);
	    	} else {
	    		menu.add(3, MENU_DOWNLOAD, 0, R.string.menu_download);
	    	}
        }
        
        // The Email entry reuses MENU_PLAYLIST, which onContextItemSelected maps to
        // downloadAndEmailFiles.
        if (!f.isDirectory()){
        	menu.add(3, MENU_COPY, 0, R.string.menu_copy);
        	menu.add(3, MENU_MOVE, 0, R.string.menu_move);
        	menu.add(3, MENU_PLAYLIST, 0, "Email");
        }
        menu.add(3, MENU_DELETE, 0, R.string.menu_delete);
        menu.add(3, MENU_RENAME, 0, R.string.menu_rename);
        
        menu.add(3, MENU_PROPERTIES, 0, R.string.menu_properties);
    }
    
	@SuppressWarnings("deprecation")
	protected void populateMainOptionMenu(Menu menu) {
		// Paste appears only when the clipboard holds files. Its label offers cancelling when
		// those files already sit in this folder, and otherwise gives the count, for example the
		// plural text with 3.
		menu.add(2, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(2, MENU_NEW_FOLDER, 0, R.string.menu_new_folder).setIcon(android.R.drawable.ic_menu_add);

        HPClipboard clip = HPClipboard.getClipboard();
        HPLog.d(TAG, "Populating option menu, clipboard: " + clip.getSelectedFiles());
        if (!clip.isEmpty()) {
        	// Choosing paste while the label reads cancel runs
        	// pasteClipboardFilesIntoCurrentDirectory, which clears the clipboard in that case.
        	menu.add(2, MENU_PASTE, 0, 
        			clip.isInFolder(currentDirectory) ? 
        				getString(R.string.filebrowser_paste_cancel) :
        				(clip.getSelectedFiles().size() == 1 ? 
        					getString(R.string.filebrowser_paste_singular) :
        					getString(R.string.filebrowser_paste_plural, clip.getSelectedFiles().size()))).setIcon(android.R.drawable.ic_menu_save);
        }
        
        menu.add(2, MENU_CAMERA, 0, R.string.menu_from_camera).setIcon(android.R.drawable.ic_menu_camera);
        
        if (isLocalBrowser()) {
        	if (sdata.hasRemote()) {
        		menu.add(2, MENU_REMOTE, 0, R.string.menu_remote_files).setIcon(android.R.drawable.ic_menu_view);
        	}
        } else {
        	menu.add(2, MENU_LOCAL, 0, R.string.menu_local_files).setIcon(android.R.drawable.ic_menu_view);
        }
        menu.add(2, MENU_PLAYLIST, 0, "Playlist").setIcon(R.drawable.ic_mp_current_playlist_btn);
	}
	
	/**
	 * Scans the checked files for a directory. Move and transfer are offered only when none of
	 * them is a directory; delete, playlist and clear are always offered.
	 */
	protected void populateSelFileOptionMenu(Menu menu) {
		boolean notHasDirs = true;
		for(Iterator<HPFile> itr = checkedSet.iterator();itr.hasNext();){
			if(itr.next().isDirectory()){
				notHasDirs = false;
				break;
			}
		}
		// The transfer entry uses MENU_DOWNLOAD, and its label and action depend on whether this
		// browser is local.
		if(notHasDirs){
			menu.add(3, MENU_MOVE, 0, R.string.menu_move)
            .setIcon(android.R.drawable.ic_menu_rotate);
		}
		menu.add(3, MENU_DELETE, 0, R.string.menu_delete)
        .setIcon(android.R.drawable.ic_menu_delete);
		if(notHasDirs){
			menu.add(3, MENU_DOWNLOAD, 0, filesystem.isLocalFS() ? "Upload" : "Download")
            .setIcon(android.R.drawable.ic_menu_save);
		}
        menu.add(3, MENU_PLAYLIST, 0, "Playlist")
        .setIcon(R.drawable.ic_mp_current_playlist_btn);
        menu.add(3, MENU_CLEAR_SELECTION, 0, R.string.menu_clearselection)
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		// Sharing entries appear only for shares the launching intent marks as owned by the user.
		if (ownedByUser()) {
	    	menu.add(3, MENU_EMAIL, 0, R.string.menu_share)
	        .setIcon(android.R.drawable.ic_menu_share);
	    	menu.add(3, MENU_SHARE_QUALELIA, 0, R.string.menu_share_qualelia)
	        .setIcon(android.R.drawable.ic_menu_share);
		} 
    }
	
	/**
	 * Read from the launching intent, false when absent; it is passed on to every browser, viewer
	 * and property screen opened from here.
	 */
	public boolean ownedByUser() {
		return getIntent().getBooleanExtra("net.qualelia.androidfree.ownedByUser", false);
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context actions apply to the single long-pressed file, wrapped in a one-element list.
		AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo());
        IconifiedFile it = (IconifiedFile)getListAdapter().getItem(info.position);
        List<HPFile> files = Arrays.asList(new HPFile[] { it.getFile() });
        
        // mContextFile is set before dispatch. The rename dialog reads it when it is prepared and
        // when it is confirmed, and a delete dialog restored after a restart through getSelection().
        mContextFile = it.getFile();
        HPLog.d(TAG, "ContextItemSelected: " + it.getFile());
        switch (item.getItemId()) {
            case MENU_DOWNLOAD:         downloadFiles(files); return true;
            case MENU_REFRESH:          refresh("menu_refresh"); return true;
            case MENU_COPY:				selectFilesForMove(files, false); return false;
            case MENU_MOVE:				selectFilesForMove(files, true); return false;
            case MENU_DELETE:           deleteFiles(files); return true;
            case MENU_UPLOAD:           uploadFiles(files); return true;
            case MENU_RENAME:           this.showDialog(DIALOG_RENAME); return true;
            case MENU_PROPERTIES: 		viewFileProperties(it.getFile());  return false;
            
            case MENU_EMAIL: shareGenericaly(files); return true;
            case MENU_SHARE_QUALELIA: shareFromQualeLia(files); return false;
            case MENU_PLAYLIST:  downloadAndEmailFiles(files);return true;
            default:                    break;
        }
		return false;
	}


	
	protected void viewFileProperties(HPFile fileBeingViewed) {
		Intent viewFilePropertiesIntent = new Intent(this, HPFileProperties.class);
		viewFilePropertiesIntent.putExtra("net.qualelia.androidfree.FILE", (Serializable) fileBeingViewed);
		viewFilePropertiesIntent.putExtra("net.qualelia.androidfree.ownedByUser", ownedByUser());
		
		startActivity(viewFilePropertiesIntent);
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options actions apply to checkedSet. Transfers uncheck the files once they are queued.
        switch (item.getItemId()) {
		case MENU_REFRESH:			refresh("menu_refresh"); return true;
		case MENU_NEW_FOLDER:		showDialog(DIALOG_DIR_CREATE); return true;
		case MENU_PASTE:			HPClipboard clip = HPClipboard.getClipboard(); pasteClipboardFilesIntoCurrentDirectory(clip); return false;
		case MENU_CAMERA:			captureImage(); return false;
		case MENU_EMAIL:			shareGenericaly(checkedSet);  return true;
		case MENU_SHARE_QUALELIA:	shareFromQualeLia(checkedSet); return false;
    	// Opens a remote browser on the shared current remote share and folder, only when one is
    	// known.
    	case MENU_REMOTE:
			if (sdata.hasRemote()) {
				Intent remoteIntent = new Intent(this, HPRemoteFileBrowser.class);
				
				remoteIntent.putExtra("net.qualelia.androidfree.SHARE_URL", sdata.getCurrentRemoteShareURL());
				remoteIntent.putExtra("net.qualelia.androidfree.SHARE_FOLDER", sdata.getCurrentRemoteFolder());
				remoteIntent.putExtra("net.qualelia.androidfree.ownedByUser", ownedByUser());
				
				startActivity(remoteIntent);
			}
			
			return true;
    	// Opens a local browser on the folder last recorded through chdir.
    	case MENU_LOCAL:	
    		
			String currentFolder = sdata.getCurrentLocalFolder();
			Intent localIntent = new Intent(this,HPLocalFileBrowser.class);
			localIntent.putExtra("net.qualelia.androidfree.SHARE_FOLDER", currentFolder);
			startActivity(localIntent);
			return true;
		case MENU_DELETE:
			 HPLog.d(TAG, "Delete selected for checked set: " + checkedSet.size() + " items");
	            deleteFiles(checkedSet);
	            return true;
		case MENU_MOVE:	selectFilesForMove(checkedSet, true);  return false;
		// The direction follows this browser's filesystem: a local browser uploads and a remote
		// one downloads.
		case MENU_DOWNLOAD: 
			if (filesystem.isLocalFS()) {
                uploadFiles(checkedSet);
            } else {
                downloadFiles(checkedSet);
            }
			uncheckFiles(checkedSet);
			return true;
		case MENU_CLEAR_SELECTION:
			
			uncheckFiles(checkedSet);
			
			return true;
		case MENU_PLAYLIST: 
			launchAudioPlayer();
			return true;
        }
        
        return false;
    }

    /**
     * Attempt to paste the files currently in the HPClipboard into the currently
     * viewed directory.
     * 
     * @param clip
     */
    protected void pasteClipboardFilesIntoCurrentDirectory(HPClipboard clip) {
    	 // An empty clipboard does nothing. A clipboard that already sits in this folder is
    	 // treated as a cancel: a toast is shown and the clipboard is cleared.
    	 if (!clip.isEmpty()) {
             // Compares the clipboard's folder with the current directory.
             if (clip.isInFolder(currentDirectory)) {
                 Toast.makeText(this,
                                 clip.isCut() ? R.string.filebrowser_movefailed_cancel :
                                     R.string.filebrowser_copyfailed_cancel, Toast.LENGTH_SHORT).show();
                 clip.clear();
             } else {
            	 beginCompoundOp(clip.isCut() ? R.string.filebrowser_movefiles_title :
                     R.string.filebrowser_copyfiles_title);
                 // Within one filesystem, files are moved or copied there directly; across
                 // filesystems they are transferred.
                 if (clip.isSameFilesystemAsFile(currentDirectory)) {
                     pasteClipIntraFS(clip, currentDirectory);
                 } else {
                     pasteClipAcrossFS(clip, currentDirectory);
                 }
            	 // Once the whole batch finishes, the clipboard is emptied and the listing
            	 // refreshed.
            	 compoundOp.setOnComplete(new Runnable() {
                     public void run() {
            			 clip.clear();
            			 refresh("pasteClipboardFilesIntoCurrentDirectory");
                     }
                 });
            	 commitCompoundOp();
            }
        }
    }
    
	/**
	 * Folders are removed from the clipboard first. If nothing is left, a toast reports it and
	 * nothing is queued; otherwise the local and remote sides of the two ends choose the transfer
	 * path.
	 */
	private void pasteClipAcrossFS(HPClipboard clip, HPFile currentDirectory) {
	   	 // Removes the folders from the clipboard itself, not from a copy.
	   	 clip.deselectFolders();
    	 if (clip.isEmpty()) {
	         HPLog.d(TAG, "Empty clipboard, aborting paste");
	         Toast.makeText(this, getString(R.string.filebrowser_movefailed_crossfs_folders), Toast.LENGTH_SHORT).show();
	     } else if (clip.isLocal() != currentDirectory.isLocalFile()) {
	         pasteClipLocalRemote(clip, currentDirectory);
	     } else {
	     	 pasteClipRemoteToRemote(clip, currentDirectory);
	     }
	}
    
    /**
     * Paste files from the current source remote file system into the destination file system.
     * Note that while atomicity of the operation should be guaranteed locally for each file,
     * if a failure occurs after a subset of the source files have been downloaded to the target
     * file system, those filesystem modifications will stay in place.
     * 
     * @param clip System clipboard containing the files to transfer
     * @param currentDirectory Current directory
     */
    private void pasteClipRemoteToRemote(HPClipboard clip, HPFile currentDirectory) {
        /* TODO: Restrict clip entries entries to a single remote */
        IHPCachingFileSystem sourceRemoteFS = sdata.getCacheForFile(clip.getSelectedFiles().get(0), this);
        
        // Each file is downloaded from the source filesystem, then uploaded to this one. A cut
        // also deletes the source once the upload finishes. The first clipboard file selects the
        // source filesystem for all files.
        for (HPFile src : clip.getSelectedFiles()) {
            // Downloads to the source filesystem's own destination, which the upload then reads
            // through getDstFile.
            HPFSOperation download = compoundOp.add(sourceRemoteFS.downloadFile(src, compoundOp, null));
            
            /* The upload waits for the download to finish */
            filesystem.setPrerequisiteOperation(download);
            
            // Uploads under the source's name into the current directory; a prerequisite makes it
            // wait for the download.
            HPFSOperation upload = compoundOp.add(filesystem.uploadFile(download.getDstFile(), 
                    new HPFile(currentDirectory, src.getName()), true, compoundOp, null));
            
            // A cut deletes the source only after the upload, through a prerequisite on the source
            // filesystem.
            if (clip.isCut()) {
                sourceRemoteFS.setPrerequisiteOperation(upload);
                compoundOp.add(sourceRemoteFS.deleteFile(src));
            }
        }
    }
    
    /**
     * Paste files into the target local/remote file system from the source file system (remote/local, respectively).
     * @param clip
     * @param currentDirectory
     */
    private void pasteClipLocalRemote(HPClipboard clip, HPFile currentDirectory) {
        // Pastes local files into a remote folder, or remote files into a local one. For a cut,
        // each deletion waits for its file's transfer.
        boolean isCutOperation = clip.isCut();
        
        // A local destination means the files are downloaded from the remote filesystem of the
        // first clipboard file.
        if (currentDirectory.isLocalFile()) {
            IHPCachingFileSystem remoteFS = sdata.getCacheForFile(clip.getSelectedFiles().get(0), this);
            
            // For a cut, the remote filesystem is bound too, so its delete operations report here
            // and are cancelled on pause.
            if (isCutOperation) {
                bindExternalFilesystem(remoteFS);
            }
            
            for (HPFile remote : clip.getSelectedFiles()) {
                assert !remote.isLocalFile();
                
                HPFSOperation download = compoundOp.add(remoteFS.downloadFile(
                                                    new HPFile(currentDirectory, remote.getName()), 
                                                    remote, compoundOp, null));
                
                if (isCutOperation) {
                    remoteFS.setPrerequisiteOperation(download);
                    compoundOp.add(remoteFS.deleteFile(remote));
                }
            }
        } else {
            IHPCachingFileSystem localFS = sdata.getLocalFS();
            
            if (isCutOperation) {
                bindExternalFilesystem(localFS);
            }
            
            // Each local file is uploaded under its own name into the current remote directory.
            for (HPFile local : clip.getSelectedFiles()) {
                assert local.isLocalFile();
            	
                HPFSOperation upload = compoundOp.add(filesystem.uploadFile(
                                local, new HPFile(currentDirectory, local.getName()), 
                                true, compoundOp, null));
    
                // The local copy is deleted only after its upload completes.
                if (isCutOperation) {
                    localFS.setPrerequisiteOperation(upload);
                    compoundOp.add(localFS.deleteFile(local));
                }
            }
        }
    }
    
	private void pasteClipIntraFS(HPClipboard clip, HPFile destinationDirectory) {
        for (HPFile file : clip.getSelectedFiles()) {
        	HPLog.d(TAG, "Move: " + file.getPath() + " -> " + destinationDirectory.getPath());
        	
        	// Skips pasting a folder into itself or into one of its descendants. The test is on
        	// whole path segments: moving /a into /a/b is skipped, into /ab it is not.
        	if (file.isDirectory() && (HPUtils.stripTrailingSlash(destinationDirectory.getPath()) + "/").startsWith(HPUtils.stripTrailingSlash(file.getPath()) + "/")) {
        		continue;
        	}
    		// A cut becomes a move and a copy a copy; the target keeps the source's name inside
    		// the destination folder.
    		if (clip.isCut()) {
                compoundOp.add(filesystem.moveFile(file, new HPFile(destinationDirectory, file.getName())));
            } else {
            	compoundOp.add(filesystem.copyFile(file, new HPFile(destinationDirectory, file.getName())));
            }
        }
	}

	/**
	 * Matches files to rows by identity. The rows are gathered first and unchecked afterwards, so
	 * passing checkedSet itself does not modify the set while it is being iterated.
	 */
	protected void uncheckFiles(Collection<HPFile> files) {
		ArrayList<IconifiedFile> deselectees = new ArrayList<IconifiedFile>();
		for (HPFile file : files) {
			for (IconifiedFile ifile : dirEntries) {
				if (ifile.getFile() == file) {
					deselectees.add(ifile);
					break;
				}
			}
		}
		
        // Unchecking removes each file from checkedSet and clears the row flag.
        for (IconifiedFile file : deselectees) {
            markFileVisuallyChecked(file, false);
        }
        // The adapter redraws the rows with their cleared flags.
        getCurrentListAdapter().notifyDataSetChanged();
	}
    
    /**
     * Puts the files on the shared clipboard as a cut or a copy; pasting happens later from the
     * options menu in the target folder.
     */
    protected void selectFilesForMove(Collection<HPFile> selectedFiles, boolean move) {
    	HPLog.d(TAG, "Selecting files for move: " + selectedFiles);
        HPClipboard clip = HPClipboard.getClipboard();
    	
        if (move) {
        	clip.cut(selectedFiles);
        } else {
        	clip.copy(selectedFiles);
        }
        
        // With an empty selection the clipboard is still set, but nothing is unchecked and no hint
        // is shown.
        if (!selectedFiles.isEmpty()) {
            uncheckFiles(clip.getSelectedFiles());
	        Toast.makeText(this, R.string.copypaste_howto, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a content picker for any image; onActivityResult uploads the picked image.
     */
    private void captureImage() {
    	Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, IMAGEPICKER_ACTIVITY);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		final Intent i) {
        // Results without data are only logged.
        super.onActivityResult(requestCode, resultCode, i);
        
        // Both handled results need the returned intent.
        if (i == null) {
            Log.e(TAG, "onActivityResult called with null data.");
        } else {
            HPLog.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + i);

            switch (requestCode) {
            	case IMAGEPICKER_ACTIVITY:
            		Uri uri = i.getData();
            	
            		if (uri != null) {
            			// Size and display name come from the provider's OpenableColumns. A null
            			// cursor stops the upload with a toast.
            			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            			if (cursor == null) {
            				HPLog.d(TAG, "Image not retrieved...");
            				Toast.makeText(this, "Unable to retrieve image", Toast.LENGTH_LONG).show();
            				break;
            			}
            			// Reads the first row only.
            			cursor.moveToFirst();
            			long imageSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            			String imageName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            		
            			InputStream in;
            			try {
            				in = getContentResolver().openInputStream(uri);
            				beginCompoundOp(R.string.compoundop_upload);
            				// Uploads the opened stream with the reported size into the current
            				// directory, under its display name. Errors are printed, and the
            				// cursor is closed in every case.
            				compoundOp.add(filesystem.uploadFile(in, imageSize, new HPFile(currentDirectory, imageName), true, compoundOp, null));
            				commitCompoundOp();
            			} catch (Exception e) {
            				e.printStackTrace();
            			} finally {
            				cursor.close();
            			}
            		} else {
            			System.out.println("No image selected");
            			Toast.makeText(this, "No image selected", Toast.LENGTH_LONG).show();
            		}
            	
            		break;
            	// After the mail app returns, the temporary email copies are removed.
            	case EMAIL_ACTIVITY:
            		FileUtils.flushEmailFiles();
            		break;
            	default:
            		break;
            }
        }
    }

    HPSharingItem makeSharingItem(HPFile file) {
    	HPSharingItem item = new HPSharingItem();
		
		// Fewer than five segments would make parts[4] throw.
		String[] parts = file.getURLString().split("/");
		
		item.filename = file.getFilename();
		// /url.port/user/share/path
		item.sharename = parts[4];
		item.path = file.getPath();
		item.needlogin = "no";
		item.people = "nobody";
		item.message = getString(file.isDirectory() ? R.string.shared_files : R.string.shared_file);
		item.body = getString(R.string.sharing_body);
		item.from = HPUtils.getCurrentUserCredentials().getUserName();
		item.type = file.isDirectory() ? "folder" : "file";
		item.intent = "qualelia";
		item.needshort = "no";
		
		return item;
    }
 
    /**
     * Sends exactly one file to the invite screen; zero or several files only show a toast.
     */
    void shareFromQualeLia(Collection<HPFile> files) {
    	
    	int length = files.size();
    	
		// Exactly one file is allowed.
		if (length < 1) {
			Toast.makeText(this, R.string.nothing_to_share, Toast.LENGTH_SHORT).show();
			return;
		} else if (length > 1) {
			Toast.makeText(this, R.string.too_much_to_share, Toast.LENGTH_SHORT).show();
			return;
		} else {
			HPSharingItem item = makeSharingItem((HPFile)files.toArray()[0]);
			
			Intent intent = new Intent(this, InviteActivity.class);

			intent.putExtra("filename", item.filename);
			intent.putExtra("sharename", item.sharename);
			intent.putExtra("path", item.path);
			intent.putExtra("message", item.message);
			intent.putExtra("type", item.type);
			intent.putExtra("body", item.body);
			intent.putExtra("from", item.from);
			intent.putExtra("psw", HPUtils.getCurrentUserCredentials().getPassword());
			intent.putExtra("url", HPUtils.getSharingApiURL());
			
			startActivity(intent);
		}
	}
    
    /**
     * Shares every given file through HPSharingApi. Each item is switched to the android intent
     * with a shortened link.
     */
    void shareGenericaly(Collection<HPFile> files) {
    	int length = files.size();
    	
		if (length < 1) {
			Toast.makeText(this, R.string.nothing_to_share, Toast.LENGTH_SHORT).show();
			return;
		} else {
			HPSharingItem[] items = new HPSharingItem[length];
			int i = 0;
			// Fields set by makeSharingItem are overridden for this path.
			for (HPFile file: files) {
				items[i] = makeSharingItem(file);
				items[i].needlogin = "no";
				items[i].people = "nobody";
				items[i].intent = "android";
				items[i].needshort = "yes";
				i++;
			}
			
			HPSharingApi.share(items, this, HPUtils.getCurrentUserCredentials().getPassword(), HPUtils.getSharingApiURL());
		}
	}

	/**
     * Try to open a local file using the appropriate platform external viewer.
     * 
     * @param file
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
	protected void viewLocalFile(HPFile file) throws IllegalArgumentException, IllegalStateException, IOException {
	    // Opens a downloaded file. Images are handed to the media scanner notifier instead of a
	    // viewer. When this activity was started to pick content, the view intent is returned as
	    // the result and the activity finishes; otherwise a viewer is started, and a toast names
	    // the extension when none is found.
	    File f = file.getLocalFile();
	
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	
	    Uri data = FileUtils.getUri(f);
	    String type = mMimeTypes.getMimeType(f.getName());
	    if (type==null) type = "*/*";
	
	    HPLog.d(TAG, "viewLocalFile: " + file + " (uri: " + data + "; type: " + type + ")");
	    
	    // Only the image branch takes the scanner path; every other type builds a view intent.
	    if (type != null && type.startsWith("image")) {
	    	new HPMediaScannerNotifier(this, f.getAbsolutePath(), type);
	    } else {
		    intent.setDataAndType(data, type);
		    
			// Picker mode is detected from the launching intent's action.
			Intent originalIntent = getIntent();
			if (originalIntent != null && originalIntent.getAction() != null &&
					originalIntent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
			    setResult(RESULT_OK, intent);
			    finish();
			} else {
		        try {
		    		startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	// The toast names the lowercase extension, or a generic type when the name has
		        	// none.
		        	String ext = FileUtils.getExtension(f.getName());
		        	Toast.makeText(
		        					this, 
		        					getString(R.string.error_fileopen_unknownfiletype,
		        								ext != null && ext.length() > 0 ?
		        										getString(R.string.filetype_x, ext.toLowerCase()) :
		        										getString(R.string.filetype_generic)),
		        					Toast.LENGTH_SHORT).show();
		
		        }
			}
	    }
	}

    /**
     * Runs before every showing of a managed dialog, so titles and prompts reflect the current
     * mDeletees, mContextFile and compoundOp. Any exception is logged instead of failing the
     * showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
        	 // Each case fills in the parts that change between showings.
        	 switch (id) {
        		case DIALOG_DIR_CREATE:
        			TextView label = (TextView)dialog.findViewById(R.id.prompt_text_entry);
        			label.setText(getString(R.string.prompt_folder_name));
        			break;
	            // The title is rebuilt from the files passed to the latest deleteFiles call.
	            case DIALOG_DELETE: 
		            Collection<HPFile> targetFiles = mDeletees;
		            String itemPrompt = HPUtils.getSelectedFilesDescription(targetFiles); 
		            dialog.setTitle(getString(R.string.really_delete, itemPrompt));
		            break;
	            case DIALOG_RENAME: 
		            // The prompt names the item type and name of the long-pressed file.
		            HPFile target = mContextFile;
        			TextView lbl = (TextView)dialog.findViewById(R.id.prompt_text_entry);
        			lbl.setText(getString(R.string.prompt_rename_item,
									  getString(target.isDirectory() ?
											  R.string.item_type_folder :
											  R.string.item_type_file), target.getName()));
		            break;
		       
	            // Attaches the current batch to this dialog and its horizontal bar.
	            case DIALOG_OP_PROGRESS: 
	            	ProgressBar bar = (ProgressBar)dialog.findViewById(R.id.progress_horizontal);
		            compoundOp.bindProgress(this, dialog, bar);
		            break;
	        } 
        } catch (Exception e) {
        	Log.e(TAG, "Unknown exception in onPrepareDialog", e);
        	e.printStackTrace();
        }
        super.onPrepareDialog(id, dialog);
    }

    
    /**
     * Android builds a managed dialog once per id and reuses it afterwards; onPrepareDialog
     * updates it before each showing.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        // Ids without a case return null.
        Dialog result = null;
 
	    switch (id) {
	    	case DIALOG_I_KEY:
	    		ProgressDialog keyProgressDlg = new ProgressDialog(this);
	    		result = keyProgressDlg;
	    		keyProgressDlg.setMessage("Please wait ...");
	    		keyProgressDlg.setIndeterminate(true);
	    		keyProgressDlg.setCancelable(false);	    		
	    		break;
	    	case DIALOG_DIR_CREATE:
	            View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_new_folder, null);
                final EditText et = (EditText) view.findViewById(R.id.foldername);
                // The field is emptied only when the dialog is first built, so text typed earlier
                // stays on later showings.
                et.setText("");
                
                result = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.create_new_folder)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   
                	@Override
                    public void onClick(DialogInterface dialog, int which) {
                		String name = et.getText().toString();
                		// Invalid names show a toast and create nothing.
                		if(HPUtils.isValidFileName(name)){
                			createNewFolder(name);
                		}else{
                			//show toast
                			HPLog.d(TAG, "Invalid file name used for creating dir : " + name);
                			Toast.makeText(HPFileBrowser.this, "Please use a valid name for the new directory!", Toast.LENGTH_SHORT).show();
                		}
                		
                    } 
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                break;
	    	 case DIALOG_DELETE:
	             // The first title is built here; later showings get theirs from onPrepareDialog.
	             result = new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(getString(R.string.really_delete, HPUtils.getSelectedFilesDescription(mDeletees)))
	                .setPositiveButton(R.string.confirm_delete_selected_items, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // The files are read again at confirm time, not taken from when the
	                        // dialog was built.
	                        forceDeleteFiles(mDeletees);
	                        //not removing files from list, on deleted event we will refresh the list
	                    }
	                })
	
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).create();
	            break;
	    	 case DIALOG_RENAME:
				 View viewRename = LayoutInflater.from(this)
	                .inflate(R.layout.dialog_new_folder, null);
	                // The rename dialog reuses the new-folder layout.
	                final EditText etRename = (EditText) viewRename.findViewById(R.id.foldername);
	                
				 result = new AlertDialog.Builder(this)
	               .setTitle(R.string.menu_rename)
	               .setView(viewRename)
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) {
	                       String name = etRename.getText().toString();
	                       // The new name is applied to the file that is the context file at the
	                       // time of confirming.
	                       if(HPUtils.isValidFileName(name)){
	                			renameFile(mContextFile, name);
	                		}else{
	                			//show toast
	                			HPLog.d(TAG, "Invalid file name used for creating dir : " + name);
	                			Toast.makeText(HPFileBrowser.this, "Please use a valid new name for " + mContextFile.getName(), Toast.LENGTH_SHORT).show();
	                		}
	                   }})
	               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) {
	                   }
	               })
	               .create();
				 break;
	    	case DIALOG_OP_PROGRESS:
	    		// A plain untitled dialog with a progress layout; onPrepareDialog binds the batch
	    		// to it.
	    		result = new Dialog(this);
	    		result.requestWindowFeature(Window.FEATURE_NO_TITLE);
                result.setContentView(R.layout.ppdialog);
	    		break;
        }
        return result;
        
	}
	
    protected void downloadAndEmailFiles(Collection<HPFile> files) {
    	// Old email copies are removed before new ones are downloaded.
    	FileUtils.flushEmailFiles();
    
    	ArrayList<HPFile> localFiles = new ArrayList<HPFile>();
    
    	beginCompoundOp(R.string.compoundop_download);
    	for (HPFile file : files) {
    		localFiles.add(downloadFileForEmail(file));
    	}
    	
    	// The email is composed only if every download succeeds; an empty batch sends nothing.
    	if (!compoundOp.isEmpty()) {
    		compoundOp.setOnSuccess(new Runnable() {
    			public void run() {
    				emailLocalFiles(localFiles);
    			}
    		});
    		
    	}
    	
    	commitCompoundOp();
    }
    
    private HPFile downloadFileForEmail(HPFile file) {
    	// Each file goes to its email download path, which is what the composer attaches.
    	HPFile destination = HPUtils.getEmailDownloadFile(file);

    	compoundOp.add(filesystem.downloadFile(destination, file, compoundOp, null));
    	
    	return destination;
    }
    
    private void emailLocalFiles(ArrayList<HPFile> files) {
    	// Without a mail app, the copies are deleted and a toast explains.
    	try {
    		HPEmailComposer composer = new HPEmailComposer(this, mMimeTypes, EMAIL_ACTIVITY);
    	
    		composer.compose(files);
    	} catch (ActivityNotFoundException anfe) {
    		FileUtils.flushEmailFiles();
    		Toast.makeText(this, R.string.send_not_available, Toast.LENGTH_SHORT).show();
    		HPLog.d(TAG, "Email client not installed");
    	}
    
    }
	
	private void createNewFolder(String name) {
        // The batch is opened and committed around the call.
        beginCompoundOp(R.string.compoundop_mkdir);
        // The directory operation is issued to the filesystem directly and not added to the batch,
        // so the batch stays empty and commitCompoundOp discards it; completion still reaches
        // operationCompleted, which refreshes on CREATEDIRECTORY.
        filesystem.createDirectory(new HPFile(filesystem.getCurrentDirectory(), name));
        commitCompoundOp();
	}
 
	protected void browseToStartFolder(String where, boolean forceRefresh) {
		// The folder comes from the launching intent; each activity instance shows one folder, and
		// subfolders open new instances.
		String startFolder = getIntent().getStringExtra("net.qualelia.androidfree.SHARE_FOLDER");
		
		HPLog.d(TAG, "BROWSE(" + where + ": " + startFolder);
		
		// directoryAt resolves the relative folder on this filesystem.
		browseTo(where, filesystem.directoryAt(startFolder), forceRefresh);
	}
	
	protected void chdir(HPFile dir) {
		// Sets the filesystem's current directory and records the folder relative to the
		// filesystem root in shared state, local or remote depending on this browser.
		filesystem.setCurrentDirectory(dir);
		
		// Relative to the root, so the same folder can be reopened by another browser.
		String currentFolder = dir.getRelativePath(filesystem.getRootFile());
		HPLog.d(TAG, "Current folder: " + currentFolder + " (dir: " + dir + "; root: " + filesystem.getRootFile() + ")");
		
		if (isLocalBrowser()) {
			sdata.setCurrentLocalFolder(currentFolder);
		} else {
			sdata.setCurrentRemoteFolder(currentFolder);
		}
	}
	
	protected void browseTo(String where, HPFile aDirectory, boolean forceRefresh) {
		// Sets the title and current directory, then lists. With forceRefresh the maximum age is
		// 0; otherwise a listing up to 30 s old may be reused.
		currentDirectory = aDirectory;
        setTitle(HPUtils.getPathTitle(currentDirectory));
        
		chdir(aDirectory);
		
		HPLog.d(TAG, "listFiles(" + where + ": " + aDirectory);
	    // The operation runs asynchronously; its final listing arrives in operationCompleted.
	    HPFSOperation op = filesystem.listFiles(aDirectory, false, forceRefresh ? 0 : REFRESH_INTERVAL_MILLIS);
	    List<HPFile> cachedFileListing = (List<HPFile>) op.getCachedData();
	    
	    // A cached listing is drawn at once; the final one replaces it only if it differs.
	    if (cachedFileListing != null) {
	    	populateFileTable(cachedFileListing, false);
	    }

	}
    
    protected IconifiedTextListAdapter getCurrentListAdapter() {
    	// A new adapter is created when none is bound yet; rebindListAdapter then attaches it.
    	ListAdapter currentAdapter = getListAdapter();
    	return (currentAdapter instanceof IconifiedTextListAdapter ? (IconifiedTextListAdapter) currentAdapter : new IconifiedTextListAdapter(this));
    }
    
    protected void rebindListAdapter(IconifiedTextListAdapter adapter) {
    	// Setting an adapter again resets the list, so a bound adapter is only notified.
    	if (getListAdapter() != adapter) {
	    	setListAdapter(adapter);
	    } else {
	    	adapter.notifyDataSetChanged();
	    }
    }
    
    public Bitmap getImageThumbnail(String requestor, final HPFile file, PixelSize size, boolean fetchIfUnavailable) {
    	// With fetchIfUnavailable a missing thumbnail is requested from the filesystem; otherwise
    	// only the cached one is read.
    	HPBitmapFile thumbnailFile = fetchIfUnavailable ? 
    								 	filesystem.fetchThumbnail(this, file, new ThumbSpec(requestor, size, false), this, false) : 
    								 	filesystem.getCachedThumbnail(file, new ThumbSpec(requestor, size, false));

        // When the bitmap finishes decoding, the callback binds it to the file's row if that row
        // is still on screen.
        return mDrawableCache.loadDrawable(thumbnailFile, this, new HPFileDrawableCache.DrawableLoadListener() {
            @Override
            public void loadedDrawable(final HPBitmapFile loadedThumbnail, Bitmap drawable, Object context) {
                bindThumbnailForFile(file, loadedThumbnail, drawable);
            }
        }, false);
    }


    protected void bindThumbnailForFile(final HPFile file, final HPBitmapFile thumbnail, Bitmap drawable) {
        // Only a row currently on screen receives the bitmap; off-screen files are skipped.
        IconifiedTextView itextview = findVisibleFileObject(file);

        if (itextview != null) {
            // Without a bitmap, the thumbnail file is decoded and this method runs again with the
            // result.
            if (drawable == null) {
                drawable = mDrawableCache.loadDrawable(thumbnail, this, new HPFileDrawableCache.DrawableLoadListener() {
                    @Override
                    public void loadedDrawable(final HPBitmapFile loadedThumbnail, Bitmap loadedDrawable, Object context) {
                        // A null result is not bound again, which stops the method from calling
                        // itself repeatedly.
                        if (loadedDrawable != null) {
                            bindThumbnailForFile(file, loadedThumbnail, loadedDrawable);
                        }
                    }
                }, false);
            }

            if (drawable != null) {
                    itextview.setIconBitmap(drawable);
            }
        }
    }

	@Override
	public void thumbnailFetched(Object context, final HPFile remote, final HPBitmapFile thumbnail) {
        // Called when a requested thumbnail arrives; it is decoded through the cache and then
        // bound to the file's visible row.
        mDrawableCache.loadDrawable(thumbnail, this, new HPFileDrawableCache.DrawableLoadListener() {
            @Override
            public void loadedDrawable(final HPBitmapFile loadedThumbnail, Bitmap drawable, Object context) {
                bindThumbnailForFile(remote, loadedThumbnail, drawable);
            }
        }, false);
	}
	
	/**
	 * Finds the view of a visible row by file identity. The child index is the position minus the
	 * first visible position: with rows 5 to 9 on screen, a match at 7 is child 2.
	 */
	protected IconifiedTextView findVisibleFileObject(HPFile file) {
    	int minIndex = getFirstVisibleIndex();
    	int maxIndex = getLastVisibleIndex();
    	
    	// An empty list clamps to 0 and -1, so the loop does not run.
    	for (int i = minIndex; i <= maxIndex; i++) {
    		IconifiedFile icf = dirEntries.get(i);
    		
    		if (icf.getFile() == file) { 
    			// ListView children cover only the visible rows, so the position is made relative
    			// to the first one.
    			return (IconifiedTextView) mListView.getChildAt(i - minIndex);
    		}
    	}
    	
    	return null;
	}
	
    /**
     * Populates the file ListView with the given files.
     * This clears any previous entries.
     * 
     * @param files files to show
     * @param force repopulate even if the listing did not change
     */
	@SuppressWarnings("unchecked")
	protected void populateFileTable(List<HPFile> files, boolean force) {
		// Skipped when the new listing equals the shown one, unless forced. A cached listing
		// followed by an identical final listing is therefore drawn once.
		if (force || dirFiles == null || !dirFiles.equals(files)) {
			HPLog.d(TAG, "populateFileTable: old size: " + dirEntries.size() + ", new size: " + (files == null ? 0 : files.size()));

            // The listing is copied so later changes to the caller's list do not reach dirFiles.
            if (dirFiles != files) {
    			dirFiles = new ArrayList<HPFile>(files);
            }

			dirEntries.clear();
 
            if (files != null) {
                for (HPFile currentFile : files) {
                    dirEntries.add(new IconifiedFile(this, currentFile, HPFileTypeDetector.getFileTypeImage(currentFile)));
                }
            }
		
            /* Remove any items from the check set which disappeared on refresh */
            HashSet<HPFile> availableFiles = new HashSet<HPFile>(dirFiles);
            // Checks on files missing from the new listing are dropped.
            checkedSet.retainAll(availableFiles);
            
            IconifiedTextListAdapter itla = getCurrentListAdapter();
            // The adapter gets its own copy of the rows, so removeFileFromList changes it
            // separately from dirEntries.
            itla.setListItems((List<IIconifiedText>)(List<?>) new ArrayList<IconifiedFile>(dirEntries));
	        rebindListAdapter(itla);
	
	        // The new rows start unchecked; matching by name re-marks those still checked.
	        reselectFiles(checkedSet);
	        // Forced, because the rows are new views even when the visible range has not changed.
	        loadThumbnailsInView("LISTFILES", true);
		}
    }
	
	/**
	 * The confirmation dialog takes the given files when it is prepared and again when delete is
	 * confirmed.
	 */
	protected boolean deleteFiles(Collection<HPFile> deletees) {
		 // The files are stored for the dialog. Nothing is deleted until the user confirms, and
		 // the method returns false in every case.
		 mDeletees = deletees;
		 showDialog(DIALOG_DELETE);
		 
		 return false;
	}
	
	protected boolean forceDeleteFiles(Collection<HPFile> deletees) {
		HPLog.d(TAG, "Deleting files: " + deletees);
		// Each file gets a delete operation in one batch; the DELETE completion triggers a
		// refresh.
		beginCompoundOp(R.string.compoundop_delete);
		
        for (HPFile file : deletees) {
            compoundOp.add(filesystem.deleteFile(file));
		}
        commitCompoundOp();
		 
		 return false;
	}

	protected boolean renameFile(HPFile it, String newName) {
		// Unsafe characters are stripped first. If nothing remains, no operation is added and
		// commit discards the empty batch.
		String sName = HPUtils.stripFilenameUnsafeCharacters(newName);
		beginCompoundOp(R.string.compoundop_rename);
        
		// A rename is a move to the same parent under the new name.
		if (sName != null && sName.length() > 0) {            
		    compoundOp.add(filesystem.moveFile(it, new HPFile(it.getParentFile(), sName)));
		}
		
		commitCompoundOp();
		 
		 return false;
	}
	
	protected boolean moveFiles(Collection<HPFile> itIter) {
		 return false;
	}
	
	/**
	 * Unlike createNewFolder, this adds the operation to the batch, so the progress dialog tracks
	 * it.
	 */
	protected void createDirectory(String name) {
		beginCompoundOp(R.string.compoundop_mkdir);
        compoundOp.add(filesystem.createDirectory(new HPFile(currentDirectory, name)));
        commitCompoundOp();
	}
	
	protected boolean uploadFiles(Collection<HPFile> itIter) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the now-playing bar's button is handled; the player opens at the current song's
		// playlist index.
		if(v.getId() == R.id.playlist_button){
			
			Intent playerIntent = new Intent(this, HPAudioPlayer.class);
			
			// The index is -1 when no playlist song is current.
			int currentSongIndex = PlaybackUtils.playlist.indexOf(PlaybackUtils.currentFile);
			playerIntent.putExtra("bundle.selecteditem", currentSongIndex);
			startActivity(playerIntent);
		}
		
	}

	/**
	 * Chooses an action by file kind. A directory opens a new instance of this activity class;
	 * remote streamable audio offers playlist options; images open a slideshow; video in stream
	 * mode plays through the local proxy; anything else is downloaded and opened.
	 */
	public void openItem(IconifiedFile fText) {
        HPFile file = fText.getFile();
        
		// Folders open as a new activity instead of replacing this listing.
		if (file.isDirectory()) {
        	// The same subclass is started, so a local browser stays local and a remote one stays
        	// remote.
        	Intent folderIntent = new Intent(this, this.getClass());
        	
        	folderIntent.putExtra("net.qualelia.androidfree.SHARE_URL", shareURL);
        	folderIntent.putExtra("net.qualelia.androidfree.SHARE_FOLDER", file.getRelativePath(filesystem.getRootFile()));
        	folderIntent.putExtra("net.qualelia.androidfree.ownedByUser", ownedByUser());
        	startActivity(folderIntent);
            
        } else if (HPFileTypeDetector.isStreamableAudioFile(file) && !isLocalBrowser()) {
        	
        	final HPFile audioFile = fText.getFile();
        	
        	
        	
        	
        	// Audio is offered for streaming only from a remote browser; local audio falls through
        	// to downloadAndOpenFile.
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        	// The option order from onCreate gives 0 add to playlist, 1 add all, 2 play now,
        	// matching the cases below.
        	String[] items = new String[3];
        	dialog.setTitle(file.getFilename());
            dialog.setItems(popupOptions.toArray(items),
            		new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(final DialogInterface dialog, final int item) 
    					{
    						// Dismissing the dialog without choosing does nothing.
    						switch (item){
    						
    						case 0 : 
    							addToPlayList(audioFile);
    							break;
    							
    						case 1 : 
    							addAllToPlayList();
    							break;
    							
    						case 2 : 
    							playNow(audioFile);
    							break;
    						}
    					}

    				});

            dialog.create().show();
        } else if (HPFileTypeDetector.isImageFile(file)) {
            openImageSlideshow(file);
        } else if (HPFileTypeDetector.isVideoFile(file) && sdata.isInVideoStreamMode()) {
        	// Streaming needs the videoStreaming preference; without it an upgrade dialog is shown
        	// and nothing plays.
        	if (!HPUtils.getPreference("videoStreaming", false)) {
        		OfferUpgrade(getString(R.string.upgrade_for_video_streaming));
    			return;
    		}
        	final HPFile f = fText.getFile();
        	// The transcode flag asks the server for a streamable copy, and the request's redirect
        	// gives its address.
        	final String linkUrl = f.getURLString()+"?transcode=true";
        	
        	// getVideoUrl blocks on the network, so it runs in doInBackground.
        	HPLog.d(TAG, "Trying to stream " + linkUrl);
        	
        	// The redirect is resolved off the UI thread; the viewer starts once it is known.
        	new AsyncTask<Void, Void, String>() {
        		@Override
        		protected String doInBackground(Void... params) {
        	// resolve the redirected location of the transcoded video
	    	return getVideoUrl(linkUrl);
        		}

        		@Override
        		protected void onPostExecute(String redirectUrl) {
	    	HPLog.d(TAG, "Trying to play new remote redirected Url : " + redirectUrl);
	    	
        	 // The proxy address carries the redirect address and the file size. An empty redirect
        	 // from a failed request still yields a proxy address.
        	 String localProxyUrl = "http://127.0.0.1:" + HPSharedData.getInstance().getServerPort()  + "/" + redirectUrl + "&size="+f.size();
        	 // The proxy serves what the downloader fetches, so the download starts before the viewer asks.
        	 HPDownloader.getInstance().start(redirectUrl, f.size());
             Uri data = Uri.parse(localProxyUrl);
             String type = mMimeTypes.getMimeType(f.getName());
             if (type==null) type = "*/*";

             HPLog.d(TAG, "viewLocalFile: " + file + " (uri: " + data + "; type: " + type + ")");
        	Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        	   
            viewIntent.setDataAndType(data, type);
            
    	    // In picker mode the stream intent is returned as the result instead of being viewed.
    	    Intent originalIntent = getIntent();
    	    if (originalIntent != null && originalIntent.getAction() != null &&
    	            originalIntent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
    	        setResult(RESULT_OK, viewIntent);
    	        finish();
    	    } else {
    	        try {
    	            startActivity(viewIntent);
    	        } catch (ActivityNotFoundException e) {
    	            String ext = FileUtils.getExtension(f.getName());
    	            Toast.makeText(
    	                            HPFileBrowser.this, 
    	                            getString(R.string.error_fileopen_unknownfiletype,
    	                                        ext != null && ext.length() > 0 ?
    	                                                getString(R.string.filetype_x, ext.toLowerCase()) :
    	                                                getString(R.string.filetype_generic)),
    	                            Toast.LENGTH_SHORT).show();

    	        }
    	    }
        		}
        	}.execute();
		} else {
            downloadAndOpenFile(file);
        }
    }
	
	
	
	/**
	 * Starts a single file outside the playlist: any playing song is stopped and its download
	 * cancelled, then the file is opened through the local proxy from position 0 and the play-now
	 * flags are set.
	 */
	private void playNow(HPFile hFile) {
		try {
			// The song being stopped is the playlist song if one is current, otherwise the
			// previous play-now file.
			if(PlaybackUtils.isPlaying){
				mService.stop();
				mService.reset();
				String s = PlaybackUtils.currentFile != null ? PlaybackUtils.currentFile.getSongURL() : PlaybackUtils.playNow.getURLString(); 
				HPDownloader.getInstance().cancel(s);
			}
			// All proxy downloads are cancelled so only the new file is fetched.
			HPDownloader.getInstance().cancelAll();
			// Same proxy address form as video: port, then the file URL, then the size.
			String path = "http://127.0.0.1:" + HPSharedData.getInstance().getServerPort() + "/" + hFile.getURLString() + "&size=" + hFile.size() ; 
			PlaybackUtils.currentlyPlaying = 0;
			PlaybackUtils.playNow = hFile;
			PlaybackUtils.isPlaying = true;
			PlaybackUtils.currentFile = null;
			PlaybackUtils.isPlayNowEnabled = true;
			// The flags are set before openFile, so onResume shows this file's name.
			mService.openFile(path, hFile.getURLString(), hFile.size(), 0);
			playbackView.setVisibility(View.VISIBLE);
			currentSong.setText(hFile.getName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires the onTheGoPlaylist preference. While something plays, a new song is only appended
	 * and stored; otherwise it is appended and starts playing at once. A song whose name is
	 * already listed shows a toast and opens the player.
	 */
	private void addToPlayList(HPFile hFile) {
		if (!HPUtils.getPreference("onTheGoPlaylist", false)) {
    		OfferUpgrade(getString(R.string.upgrade_for_playlist));
			return;
		}
		try {
			PlaylistFile file = new PlaylistFile(hFile.getName(), hFile.size(), hFile.getURLString(), "onthego", hFile.lastModified());
			// Appending while playing does not change the current song.
			if(PlaybackUtils.isPlaying){
				if(!containsFile(PlaybackUtils.playlist, file)){
					PlaybackUtils.playlist.add(file);
					dbManager.addSongtoPlayList("onthego", hFile);
				}else{
					Toast.makeText(this, "This song already exists in the playlist.", Toast.LENGTH_SHORT).show();
					launchAudioPlayer();
				}
			}else{
				// Nothing is playing, so the added song becomes the current file and plays through
				// the proxy.
				String path = "http://127.0.0.1:" + HPSharedData.getInstance().getServerPort() + "/" + hFile.getURLString() + "&size=" + hFile.size() ; 
				HPLog.d(TAG, "file path  " + path);
				if(!containsFile(PlaybackUtils.playlist, file)){
					PlaybackUtils.playlist.add(file);
					dbManager.addSongtoPlayList("onthego", hFile);
					PlaybackUtils.currentlyPlaying = 0;
					PlaybackUtils.currentFile = file;
					mService.openFile(path, file.getSongURL(), hFile.size(), 0);
					selectedFile = hFile;
					playbackView.setVisibility(View.VISIBLE);
					currentSong.setText(hFile.getName());
					PlaybackUtils.isPlaying = true;
					PlaybackUtils.isPlayNowEnabled = false;
				}else{
					Toast.makeText(this, "This song already exists in the playlist.", Toast.LENGTH_SHORT).show();
					launchAudioPlayer();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the player without a selected index.
	 */
	private void launchAudioPlayer() {
		Intent playerIntent = new Intent(this, HPAudioPlayer.class);
		startActivity(playerIntent);
	}

	/**
	 * Compares song names ignoring case, so two files with the same name in different folders
	 * count as one entry.
	 */
	private boolean containsFile(ArrayList<PlaylistFile> list, PlaylistFile file) {
		 boolean found = false;
		for (PlaylistFile playlistFile : list) {
			// The first match ends the scan.
			if(playlistFile.getSongName().equalsIgnoreCase(file.getSongName())){
				found = true;
				break;
			}
		}
		 return found;
	}

	/**
	 * Adds every streamable audio file in this listing whose name is not yet in the playlist,
	 * storing each one, then opens the player.
	 */
	private void addAllToPlayList() {
        Intent playerIntent = new Intent(this, HPAudioPlayer.class);
        
    	// The list is rebuilt from dirFiles on each call, so it must not change during the loop.
    	int size = getAllStreamableAudioFiles().size();
    	for (int i = 0; i <size; i++) {
    		
			HPFile sFile = getAllStreamableAudioFiles().get(i);
			PlaylistFile pFile = new PlaylistFile(sFile.getName(), sFile.size(), sFile.getURLString(), "onthego", sFile.lastModified());
			if(!containsFile(PlaybackUtils.playlist, pFile)){
				PlaybackUtils.playlist.add(pFile);
				dbManager.addSongtoPlayList("onthego", sFile);
			}
		}
    	// Without current playback, the index is reset to the first song.
    	if(!PlaybackUtils.isPlaying){
    		PlaybackUtils.currentlyPlaying = 0;
    	}
    	// open all files to playlist for on the go service
		playerIntent.putExtra("net.qualelia.androidfree.PLAYALLSONG", !PlaybackUtils.isPlaying);
    	startActivity(playerIntent);
	}

	/**
	 * Requests the transcode URL without following redirects and returns its Location header. It
	 * returns the empty string when the header is missing or the request fails, because exceptions
	 * are printed and swallowed.
	 */
	private synchronized String getVideoUrl(String url) {
		HttpClient client = HPHttpClientManager.getSharedAuthenticatedHttpClient(HPSharedData.getInstance().getCreds());
		GetMethod httpget = new GetMethod(url);
		String redirectLocation = "";
		try {
			// Redirects are off so the 302 response, with its Location header, is what gets read.
			httpget.setFollowRedirects(false);
			httpget.setDoAuthentication(true);
			int statusCode = client.executeMethod(httpget);
			HPLog.d(TAG,"About to check for httpstatus code");
			checkHttpStatus(statusCode, "GET: " + url);
			HPLog.d(TAG,"Done checking response code from qualelia, all fine");
			HPLog.d(TAG,"Printing response headers from QualeLia - " + toHeaderArrStr(httpget.getResponseHeaders()));

			// A 200 response without Location leaves the result empty.
			Header locationHeader = httpget.getResponseHeader("location");
            if (locationHeader != null) {
                redirectLocation = locationHeader.getValue();
                HPLog.d(TAG,"------------- Location is : " + redirectLocation);
            }else{
            	HPLog.d(TAG," ========== No redirect? :( ");
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is released whether the request succeeded or not.
			httpget.setFollowRedirects(true);
			httpget.releaseConnection();
		}
		// Empty when no redirect was read.
		return redirectLocation;

	}

	/**
	 * Joins name : value pairs with no separator between headers, for logging.
	 */
	private String toHeaderArrStr(Header[] allHeaders) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0;i < allHeaders.length; i++){
			buf.append(allHeaders[i].getName() + " : " + allHeaders[i].getValue());
		}
		return buf.toString();
	}
	
	/**
	 * 403 maps to invalid credentials; any status other than 200 or 302 maps to an unknown error,
	 * so 404 gives the unknown error. The status code is kept on the exception.
	 */
	private void checkHttpStatus(int httpStatusCode, String operation) throws HPIOException {
		HPLog.d("HPHttpAudioHandler", "HTTP status for " + operation + ": " + httpStatusCode);
		
		// Credential failures get their own message.
		if (httpStatusCode == 403) {
			HPIOException exc = new HPIOException(R.string.shareload_invalidcredentials);
			exc.setHTTPStatusCode(httpStatusCode);
			throw exc;
		} else if (httpStatusCode != 200 && httpStatusCode != 302) {
			HPIOException exc = new HPIOException(R.string.shareload_unknownerror);
			exc.setHTTPStatusCode(httpStatusCode);
			throw exc;
		}
		
		HPLog.d(TAG,"Http status good : " + httpStatusCode);
	}
    
	/**
	 * Images in listing order; openImageSlideshow uses positions in this list.
	 */
	protected ArrayList<HPFile> getAllImageFiles() {
		ArrayList<HPFile> images = new ArrayList<HPFile>();
        for (HPFile file : dirFiles) {
            if (HPFileTypeDetector.isImageFile(file)) {
                images.add(file);
            }
        }
		
        return images;
	}
	
	
	/**
	 * Streamable audio in listing order, for addAllToPlayList.
	 */
	private ArrayList<HPFile> getAllStreamableAudioFiles() {
		ArrayList<HPFile> songs = new ArrayList<HPFile>();
        for (HPFile file : dirFiles) {
            if (HPFileTypeDetector.isStreamableAudioFile(file)) {
            	songs.add(file);
            }
        }
		
        return songs;
	}

	/**
	 * Starts the slideshow at the opened image's position among the listing's images, for example
	 * 2 when two images come before it. indexOf gives -1 if the file is not in the listing.
	 */
	protected void openImageSlideshow(HPFile image) {
		ArrayList<HPFile> images = getAllImageFiles();

		// Found with equals, so the image must be an element of dirFiles.
		int selectedImageFileIndex = images.indexOf(image);
		
        Intent imageSlideshowIntent = new Intent(this, HPViewImage.class);
        imageSlideshowIntent.putExtra("net.qualelia.androidfree.FILELIST", images);
        imageSlideshowIntent.putExtra("net.qualelia.androidfree.FILEINDEX", selectedImageFileIndex);
        imageSlideshowIntent.putExtra("net.qualelia.androidfree.ownedByUser", ownedByUser());

        startActivity(imageSlideshowIntent);
	}
    
    /**
     * The OPEN context makes operationCompleted open the local copy once the download succeeds.
     */
    protected void downloadAndOpenFile(HPFile remoteFile) {
        beginCompoundOp(R.string.compoundop_download);
        compoundOp.add(filesystem.downloadFile(remoteFile, compoundOp, OPEN_CONTEXT));
        commitCompoundOp();
    }
    
	/**
	 * Adds one download to the open batch, saving the file under its own name in the current local
	 * folder. beginCompoundOp must be called first.
	 */
	protected void downloadFile(HPFile it) {
		
		System.out.println("Downloading file " + it);
		
		// The target folder is the shared current local folder, not this listing's folder.
		HPFile downloadSavePath = new HPFile(new File(sdata.getCurrentAbsoluteLocalPath(),
                                                    it.getName()));
		compoundOp.add(filesystem.downloadFile(downloadSavePath, it, compoundOp, null));
	}
	
	/**
	 * Folders are skipped. A batch without files is discarded by commit, and a toast then says
	 * folders cannot be downloaded. The method returns true in every case.
	 */
	protected boolean downloadFiles(Collection<HPFile> files) {
        beginCompoundOp(R.string.compoundop_download);
        boolean selectedAny = false;

        for (HPFile file : files) {
        	// Only files count toward selectedAny.
        	if (!file.isDirectory()) {
                selectedAny = true;
	        	downloadFile(file);
        	}
		}
        
        commitCompoundOp();
        
        // Shown only when every selected item was a folder or nothing was selected.
        if (!selectedAny) {
        	showLongToast(R.string.error_download_folder);
        }
        
		return true;
	}
	
	private void showLongToast(int resourceID) {
		Toast.makeText(this, resourceID, Toast.LENGTH_LONG).show();
	}

    /**
     * Same forced reload of the start folder as refreshIfNecessary.
     */
    protected void refresh(String where) {
    	browseToStartFolder(where, true);
    }

	/**
	 * Removes a file from the checked set, the context file and the bound adapter's items by
	 * identity, then redraws the list.
	 */
	protected void removeFileFromList(HPFile file) {
		HPLog.d(TAG, "Removing file " + file + " from dir: " + dirEntries);
		
		dirEntries.remove(file);
		checkedSet.remove(file);
        
        // Identity comparison, so only the same HPFile instance clears the context file.
        if (mContextFile == file) {
        	mContextFile = null;
        }
		setItemChecked(file, false);
		
		// Only an iconified adapter holds removable items; the first item for the file is removed.
		if (getListAdapter() instanceof IconifiedTextListAdapter) {
			IconifiedTextListAdapter adapter = ((IconifiedTextListAdapter) getListAdapter());
		    
		    for (IIconifiedText listItem : adapter.getListItems()) {
		    	IconifiedFile icf = (IconifiedFile) listItem;
		    	
		    	if (icf.getFile() == file) {
		    		adapter.removeItem(listItem);
		    		break;
		    	}
		    }
		}
		rebindListAdapter(getCurrentListAdapter());
	}
	
	/**
	 * Reports failed operations 500 ms later on the handler. Cancelled operations and operations
	 * without an exception are not reported. A not-found error refreshes the listing, or for a
	 * failed listing clears the share list and returns home.
	 */
	private void reportOperationError(final HPFSOperation op) {
        final Exception e = op.getException();
        
        // Cancelled operations, for example those cancelled on pause, are not reported.
        if (e != null && !op.isCancelled()) {
            // Posted with a delay so the toast appears after the operation's own callbacks.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	Toast.makeText(HPFileBrowser.this, op.getOperationType().getPrintableName() + " failed: " + HPUtils.friendlyExceptionMessage(getResources(), e), Toast.LENGTH_LONG).show();
                
                    // Not-found errors recover instead of only showing the toast.
                    if (e instanceof HPIOException && ((HPIOException) e).isNotFound()) {
                        // A missing file refreshes the folder; a missing folder means the share no
                        // longer lists it.
                        if (op.getOperationType() != HPFSOperationType.LISTFILES) {
                            refresh("reportOperationError:NOTFOUND");
                        } else {
                            // Clearing the share list means the home screen loads it again.
                            sdata.setShareList(null);
                            returnToHomeScreen();
                        }
                    }
                }
            }, 500);
        }
	}

	/**
	 * Starts the home screen and closes this browser.
	 */
	protected void returnToHomeScreen() {
		startActivity(new Intent(this, HomeScreen.class));
		finish();
	}

	/**
	 * The progress helper is told whether the list is empty, so it can show a different indicator
	 * for an empty list.
	 */
	protected void setHPProgressBarVisible(boolean visible) {
		mProgress.setVisible(visible, dirEntries.isEmpty());
	}
    
	@Override
	public void operationStarted(HPFSOperation op) {
	    // Only operations this activity owns show progress.
	    if (op.getOwner() == this) {
		    HPLog.d(TAG, "operationStarted: " + op);
		    setHPProgressBarVisible(true);
	    }
	}
	
	/**
	 * Handles completion of owned operations. The indicator hides only when the filesystem queue
	 * is idle; failures are reported, and successes update the list or open the file by type.
	 */
	@Override
	public void operationCompleted(final HPFSOperation op) {
		HPLog.d(TAG, "operationCompleted: " + op + " (owner: " + op.getOwner() + ", success: " + op.isSuccess() + ", context: " + op.getContext() + ")");
		if (op.getOwner() == this) {
            // With several queued operations, the indicator stays until the last one finishes.
            if (!filesystem.isQueueBusy()) {
                HPLog.d(TAG, "Hiding progress indicator");
                setHPProgressBarVisible(false);
            }
		    
	        // Failed operations are reported and nothing else changes.
	        if (!op.isSuccess()) {
	            HPLog.d(TAG, "Reporting operation error for op: " + op + " (error: " + op.getException() + ")");
	            reportOperationError(op);
	         } else {
	             switch (op.getOperationType()) {
	                 // The final listing replaces the shown one only if it differs, because force
	                 // is false.
	                 case LISTFILES:
	                     ArrayList<HPFile> files = (ArrayList<HPFile>) op.getFinalData();
	                     HPLog.d(TAG, "LISTFILES done, file count: " + files.size());
	                     populateFileTable(files, false);
	                     break;
	                    
	                 // Only downloads tagged with the open context are opened; other downloads
	                 // stay where they were saved.
	                 case DOWNLOAD:
	                	 Object opContext = op.getContext();
	                	 
	                	 // A failure to open shows a toast naming the file.
	                	 if (OPEN_CONTEXT.equals(opContext)) {
	                		 try {
	                		     viewLocalFile(op.getDstFile());
	                		 } catch (Exception e) {
	                		     Toast.makeText(this, "A problem occurred while opening " + op.getDstFile().getName(), Toast.LENGTH_SHORT).show();
	                		 }
	                	 }
	                	 
	                     break;                    
	                     
	                 // These change the folder's contents, so the listing is reloaded.
	                 case DELETE:
	                 case CREATEDIRECTORY:
	                 case UPLOAD:
	                	 HPLog.d(TAG, "Forcing refresh of file listing");
	                	 refresh("delete/mkdir/upload: " + op.getOperationType());
	                	 break;
	                 // Moves also cover renames, which stay in the same parent.
	                 case MOVE:
	                	 HPLog.d(TAG, "Current dir: " + currentDirectory.describe() + ", move dest parent: " + op.getDstFile().getParentFile().describe());
	                     // A refresh happens only when the target lies in this folder; moving a
	                     // file out of it does not refresh.
	                     if (currentDirectory.equals(op.getDstFile().getParentFile())) {
	                    	 HPLog.d(TAG, "MOVE: forcing refresh");
	                    	 refresh("MOVE");
	                     }
	                	 break;
	               default:
	                     break;
	             }
	         }
		}
	}

	/**
	 * Starts a new batch titled with the string resource; any previous batch is dropped. The
	 * filesystem is bound again so this activity receives the batch's events.
	 */
	protected void beginCompoundOp(int titleID) {
        bindFilesystem(filesystem);
		// The title is resolved once here; the batch keeps the string.
		compoundOp = new HPFSCompoundOp(getString(titleID));
	}
	
	/**
	 * A non-empty batch is shown in the progress dialog, which onPrepareDialog binds to it; an
	 * empty one is discarded.
	 */
	protected void commitCompoundOp() {
	    if (!compoundOp.isEmpty()) {
	        HPLog.d(TAG, "Opening dialog for compound op");
	        showDialog(DIALOG_OP_PROGRESS);
	    } else {
	        // Null here means a later onPrepareDialog for the progress dialog would have no batch.
	        compoundOp = null;
	    }
	}
	
	/**
	 * Drops the batch reference without cancelling operations already added.
	 */
	protected void cancelCompoundOp() {
	        compoundOp = null;
	    }
    
    /**
     * An {@link android.os.Handler Handler} used for updating the display.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The spinner messages use the window feature requested in onCreate, and the dialog
            // messages show or dismiss the managed DIALOG_I_KEY dialog.
            switch (msg.what) {
	            case MSG_IPRGRS_START:
	                setProgressBarIndeterminateVisibility(true);
	                break;
	                
	            case MSG_IPRGRS_STOP:
	                setProgressBarIndeterminateVisibility(false);
	                break;
	                
	            case MSG_IPRGRS_DIALOG_START:
	                	showDialog( DIALOG_I_KEY);
	                break;
	                
	            case MSG_IPRGRS_DIALOG_STOP:
                	dismissDialog( DIALOG_I_KEY);
                    break;
            }
        }
    };
    
    /**
     * Keeps the last accelerometer in the sensor list and registers at game rate; a device without
     * one gets no shake refresh.
     */
    private void registerAccelerometerSensor() {
    	sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	//detect and list all the sensors
    	sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    	// Walks every sensor, so a later accelerometer replaces an earlier one.
    	Iterator<Sensor> sensorsIt = sensors.iterator();
    	while(sensorsIt.hasNext()){
    		Sensor s = sensorsIt.next();
    		// Only the accelerometer type is kept.
    		if(s.getType() == Sensor.TYPE_ACCELEROMETER){
    			sensor = s;
    		}
    	}
    	// Without an accelerometer, onResume skips registration as well.
    	if(sensor != null){
    		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    	
    	}
    }

	/**
	 * Accuracy changes do not affect shake detection.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
		
	}

	/**
	 * Detects a shake from the change in the sum of the three axes between samples at least 100 ms
	 * apart, scaled per millisecond. A change of 10 over 110 ms gives 10 / 110 × 10000 ≈ 909,
	 * above 900, so the listing refreshes, at most once per 1500 ms.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Fewer than three values cannot be indexed by DATA_Z.
			if (event.values.length < 3) {
				return;
			}
			
			// Wall-clock time is compared with lastUpdate and lastShake.
			currentTime = System.currentTimeMillis();
			// Samples closer than 100 ms are ignored, which also keeps diffTime above zero.
			if(currentTime - lastUpdate > 100){
				long diffTime = currentTime - lastUpdate;
		        lastUpdate = currentTime;
		        
		        current_x = event.values[DATA_X];
	            current_y = event.values[DATA_Y];
	            current_z = event.values[DATA_Z];
		        // The first sample compares against zeros over a huge diffTime, so its force is
		        // near zero.
		        currentForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z) / diffTime * 10000;
		        
		        // Both the 1500 ms spacing and the threshold must hold.
		        if ((currentTime - lastShake) > 1500 && currentForce > FORCE_THRESHOLD) {
		        	HPLog.d(getClass().getName(), "Shake event detected");
		        	lastShake = currentTime;
		        	refresh("deviceShake");
		        }
		        
		        // The previous reading is updated on every accepted sample, shake or not.
		        last_x = current_x;
	            last_y = current_y;
	            last_z = current_z;
			}
		}
		
		
	}
	
	
	
	 /**
	  * Records screen on and off broadcasts in a static flag that onResume and onPause read.
	  */
	 public static class ScreenReceiver extends BroadcastReceiver {
	    
	    /**
	     * Static, so every browser instance sees the last screen event; true until a screen-off
	     * broadcast arrives.
	     */
	    public static boolean wasScreenOn = true; 
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            wasScreenOn = false;
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            wasScreenOn = true;
	        }
	    }
	 }

	 /**
	  * Registered in onCreate and unregistered in onDestroy.
	  */
	 BroadcastReceiver mScreenReceiver;

	 /**
	  * Shows a subscription dialog with the given reason on HPUtils.activeContext; when there is
	  * no active context it returns silently. Subscribe calls the upgrade flow, and Continue
	  * closes the dialog.
	  */
	 private void OfferUpgrade(String whyUpgrade) {
		 // The dialog is built on the shared active context, not on this activity.
		 if (HPUtils.activeContext == null) return;
		 
		 final Dialog notification = new Dialog(HPUtils.activeContext);
		
		 notification.setContentView(R.layout.hpsubscriptionview);
		 
		 notification.setTitle(HPApplication.getHPApplicationContext()
			.getString(R.string.subscription_and_use));
		 
		 ImageView gauge = (ImageView) notification.findViewById(R.id.subscription_gauge);
		 
		 ImageView niddle = (ImageView) notification.findViewById(R.id.subscription_needle);
			
		 Button subscribe_button = (Button) notification.findViewById(R.id.subscription_subscribe);
         
         subscribe_button.setText(HPApplication.getHPApplicationContext().getString(R.string.subscribe_button));
         
         // Subscribing leaves the dialog open.
         subscribe_button.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				
				HPUtils.PopWebUpgrade();
					
					
			}
		});
         
         Button cancel_button = (Button) notification.findViewById(R.id.subscription_cancel);
         
         cancel_button.setVisibility(View.GONE);
         
         TextView reminedText = (TextView)notification.findViewById(R.id.subscription_reminder);
         
         reminedText.setText(whyUpgrade);
         
         reminedText.setVisibility(View.VISIBLE);
         
         TextView expiredText = (TextView)notification.findViewById(R.id.subscription_expired);
         
         expiredText.setVisibility(View.GONE); 
         
         gauge.setVisibility(View.GONE); 
         
         niddle.setVisibility(View.GONE);
         
         Button continue_button = (Button) notification.findViewById(R.id.subscription_continue);
         
         // Continue is the only way out, because the dialog cannot be cancelled.
         continue_button.setOnClickListener(new Button.OnClickListener() {
             
             public void onClick(View v) { 
                 
                 notification.dismiss();
                 
                 
             }
         });
         
         // Back presses cannot dismiss the dialog.
         notification.setCancelable(false);
         notification.show();
         
	}
    
    /**
     * Returns the filesystem this browser lists; onCreate calls it once, before cancelling stale
     * listings and registering as listener.
     */
    protected abstract IHPCachingFileSystem initHPBrowser();
    
}
