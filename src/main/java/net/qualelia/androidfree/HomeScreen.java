/*
 * Runs the home screen: a grid of share icons where a tap opens the local file browser, a remote
 * share browser, settings or the help page. The share list lives in the HPSharedData singleton.
 * onCreate shows whatever list is cached there. onResume, the Refresh menu item and a detected
 * shake go through setupShares, which passes this activity as the callback, so results come back
 * to onShareListLoad or onShareListLoadFailure. Those callbacks are ignored while the activity is
 * paused. The welcome and no-agents HTML pages share one managed dialog id, and mDialogVisible
 * keeps them to one at a time. The accelerometer listener is registered in onCreate and onResume
 * and removed in onPause and onStop.
 */
package net.qualelia.androidfree;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.dialogs.HTMLDialog;
import net.qualelia.androidfree.rpc.Share;
import net.qualelia.androidfree.rpc.ShareList;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.utils.PlaybackUtils;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class HomeScreen extends HPBaseActivity  implements SensorEventListener, HPSharedData.ShareListCallback {

    private static String TAG = "HomeScreen";

    /**
     * Fetched again on each registerAccelerometerSensor call; onPause and onStop unregister
     * through it, so it must be set before either runs, which onCreate ensures.
     */
    private SensorManager sensorManager;
    
    private List<Sensor> sensors;
    /**
     * Holds the last accelerometer found in the sensor list; it stays null on a device without
     * one, and then no listener is registered.
     */
    private Sensor sensor;

    /**
     * Axis values of the previous sample that passed the 100 ms gate; they start at zero, so the
     * first accepted sample is compared against a zero sum.
     */
    private float last_x, last_y, last_z;

    private float current_x, current_y, current_z, currentForce;

    /**
     * Compared against currentForce, which is the change in the axis sum per millisecond scaled by
     * 10000.
     */
    private static final int FORCE_THRESHOLD = 900;

   
    /**
     * Process-wide singleton that holds the cached share list, display scale, demo flag and
     * current remote location across activities.
     */
    private HPSharedData sdata = HPSharedData.getInstance();
    
    /**
     * Set in onPause and cleared in onResume; share-list callbacks arriving while it is true are
     * dropped.
     */
    private boolean mPaused = false;

    /**
     * Written by showHTMLDialog just before showDialog and read back in onPrepareDialog to choose
     * the page to load.
     */
    private String mHTMLResourceURL = null;

    private static final int DIALOG_HTMLTEXT = 10001;

    /**
     * True until the end of the first onResume; it gates the demo welcome and the jump to settings
     * when there are no credentials.
     */
    private boolean mFirstView = true;

    /**
     * Per activity instance, so the no-agents warning appears at most once per instance.
     */
    private boolean mShowedNoAgentsWarning = false;

    /**
     * Set when an HTML dialog is requested and cleared by the dialog's close runnable; while set,
     * further HTML dialogs are skipped.
     */
    private boolean mDialogVisible = false;


    private static final String ASSET_NEWUSERWELCOME = "WelcomeNewUser.html";
    private static final String ASSET_TESTDRIVEWELCOME = "TestDrive.html";
    private static final String ASSET_NOAGENTSWARNING = "NoAgentsWarning.html";

    //TODO: clean up this next section...

    private GridView mGridView;
    
    static final int MENU_REFRESH = 1;
    static final int MENU_PLAYLIST = 2;

    private View mProgressView;

    /**
     * Starting at -1 lets the first event pass the 100 ms gate with a huge diffTime, so that
     * sample's force is near zero and cannot count as a shake.
     */
    private long lastUpdate = -1;

    private long currentTime = -1;

    /**
     * Time of the last accepted shake; shakes closer than 1500 ms to it are ignored.
     */
    private long lastShake = -1;

    // indices to the axis in the array
    private final int DATA_X = 0;

    private final int DATA_Y = 1;

    private final int DATA_Z = 2;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {	//TODO: save instance state, probably
        HPLog.d(TAG, TAG + " onCreate called");

       super.onCreate(savedInstanceState);

        // Stores the screen density in the shared data so other screens can scale pixel sizes.
        sdata.setScale(getResources().getDisplayMetrics().density);
        
        DatabaseManager.getInstance().init(this);
        // TODO: save playlist ID in share prefs so this doesn't have to be a static/global thing
        PlaybackUtils.playlist = DatabaseManager.getInstance().getPlaylist("onthego");
        setContentView(R.layout.hphome);
        // Registers early; onResume registers again, and that second call is what restores the
        // listener after onPause has removed it.
        this.registerAccelerometerSensor();
        CheckSubscription.querySubscription();
        mGridView = (GridView) findViewById(R.id.gridview);
        mProgressView = findViewById(R.id.hphome_progress);

        /*
         *  The home screen gets created whenever the activity is started
         *  and our persistent application-wide data maintains the shares list.
         *  
         *  If the app is still on the stack and gets restarted, we've probably got a shares list
         *  and don't need to recompute it.
         */   
        ShareList shareList = HPSharedData.getInstance().getShareList();
        // A list cached by an earlier instance is reused; only when none exists is a fresh
        // ShareList built here.
        if (shareList == null) {
            shareList = new ShareList(null, null);
            shareList.getShareList();
        }
        // mPaused is still false here, so the grid gets an adapter at once, before onResume
        // requests an up-to-date list.
        onShareListLoad(shareList);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter was installed by onShareListLoad, so the clicked position indexes
                // the same share list the grid is showing.
                HPHomeImageAdapter hpAdapter = (HPHomeImageAdapter) mGridView.getAdapter();

                final Share share = hpAdapter.getShares().getShareList().get( position ); 
                // A share whose type matches none of these cases does nothing when tapped.
                switch( share.type ) {
                	case HPConstants.LOCAL_FOLDER_ICON_TYPE: { // local share
                		Intent localIntent = new Intent( HomeScreen.this, HPLocalFileBrowser.class );
                		localIntent.putExtra( "net.qualelia.androidfree.SHARE_FOLDER", "/"); //TODO: eliminate this hardcoded string and this extra junk
                		startActivity( localIntent );
                		break;
                	}
                	case HPConstants.REMOTE_FOLDER_ICON_TYPE: { // remote share
                		Intent remoteIntent = new Intent( HomeScreen.this, HPRemoteFileBrowser.class );
                        remoteIntent.putExtra( "net.qualelia.androidfree.SHARE_URL", share.url);
                		remoteIntent.putExtra( "net.qualelia.androidfree.SHARE_FOLDER", "/"); //TODO: eliminate this hardcoded string and this extra junk
                        remoteIntent.putExtra( "net.qualelia.androidfree.ownedByUser", share.ownedByUser); 
                		startActivity( remoteIntent );
                        // store the current folder and such in our shared data so we can easily determine whether a request is still pertinent
                		sdata.setCurrentRemoteShareURL(share.url);
                		sdata.setCurrentRemoteFolder("/");
                		break;
                	}
                	case HPConstants.SETTINGS_ICON_TYPE: { // settings
                		Intent settingsIntent = new Intent( HomeScreen.this, Settings.class );
                		startActivity( settingsIntent );
                		break;
                	}
                	case HPConstants.HELP_ICON_TYPE: { // help
                		// The help address comes from a string resource and opens in whatever app
                		// handles ACTION_VIEW for that URI.
                		Intent help = new Intent(Intent.ACTION_VIEW, 
                                 Uri.parse(getString(R.string.help_url)));
                		startActivity( help );
                		break;
                	}
                	
                }
             }
        });

    }
    
    //TODO: put the graphics stuff in values.xml
    @Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		menu.add(1, MENU_REFRESH, 0, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(1, MENU_PLAYLIST, 0, "Playlist").setIcon(R.drawable.ic_mp_current_playlist_btn);
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true even for ids it does not handle, so every item is reported as consumed.
        switch (item.getItemId()) {
        case MENU_REFRESH:
        	HPLog.d(getClass().getName(), "Home screen refresh requested from menu");
            // Passing true drops the cached list before the new request.
            setupShares(true);
            break;
        case MENU_PLAYLIST:
            Intent playlistIntent = new Intent( HomeScreen.this, HPAudioPlayer.class );
            startActivity( playlistIntent );
            break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        HPLog.d(TAG, TAG + " onResume called");

        super.onResume();
        // Cleared before setupShares runs below, so that the callback it triggers is not dropped.
        mPaused = false;

        this.registerAccelerometerSensor();

        HPSharedData sharedData = HPSharedData.getInstance();

        // The demo welcome appears only on the first resume; the else branch means at most one
        // welcome per resume, and clearing the flag shows the new-user page only once.
        if (sharedData.isInDemoMode() && mFirstView) {
            // on first load, show welcome popup if using demo mode  
            showTestDriveWelcome();
        } else if (sharedData.getNewlyRegisteredUserNeedsWelcome()) {
            HPLog.d("HPHomeScreen", "Showing welcome for new user");
            sharedData.setNewlyRegisteredUserNeedsWelcome(false);
            showNewUserWelcome();
        }

        // refresh shares on resume
        setupShares(false);
			
		// Cleared after setupShares, so on the first resume missing credentials send the user to
		// settings; on later resumes the request goes out anyway.
		mFirstView = false;
    }

    @Override
    public void onPause() {
        HPLog.d(TAG, TAG + " onPause called");

        // Set before the listener is removed, so any load result that arrives from now on is
        // ignored.
        mPaused = true;
        // stop listening to the accelerometer
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        HPLog.d(TAG, TAG + " onStop called");

        super.onStop();
        // stop listening to the accelerometer
        sensorManager.unregisterListener(this);       
    }

    protected String getAssetURL(String filename) {
        return "file:///android_asset/" + filename;
    }

    private void showHTMLDialog(String assetName) {
        HPLog.d("HPHomeScreen", "showHTMLDialog(" + assetName + "); dialog visible: " + mDialogVisible);

        // Only one HTML page at a time: a request made while a dialog is up is dropped, not
        // queued.
        if (!mDialogVisible) {
            mDialogVisible = true;
            mHTMLResourceURL = getAssetURL(assetName);
            showDialog(DIALOG_HTMLTEXT);
        }
    }

    protected void showTestDriveWelcome() {
        showHTMLDialog(ASSET_TESTDRIVEWELCOME);
    }

    protected void showNewUserWelcome() {
        showHTMLDialog(ASSET_NEWUSERWELCOME);
    }

    protected void showNoAgentsWarningIfNecessary() {
        if (!mShowedNoAgentsWarning) {
            // Deferred while a new user welcome is pending or another dialog is up. The flag is set
            // only when the warning is actually shown, so a later load can still show it.
            if (!sdata.getNewlyRegisteredUserNeedsWelcome() && !mDialogVisible) {
                mShowedNoAgentsWarning = true;
                showHTMLDialog(ASSET_NOAGENTSWARNING);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_HTMLTEXT:
            // A managed dialog is built once per id and then reused, so page-specific setup
            // belongs in onPrepareDialog.
            dialog = new HTMLDialog(this);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_HTMLTEXT:
            {
                HTMLDialog htmlDialog = (HTMLDialog)dialog;
                // Loads the URL saved by the latest showHTMLDialog call, so the reused dialog
                // shows the page that was just requested.
                htmlDialog.loadResource(mHTMLResourceURL);
                // The close runnable is the only place that clears mDialogVisible; without it no
                // further HTML dialog could be shown.
                htmlDialog.setOnCloseRunnable(new Runnable() {
                        public void run() {
                            HPLog.d("HPHomeScreen", "Dialog is no longer visible");
                            mDialogVisible = false;
                        }
                    });
                break;
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Supplies the credentials for setupShares, which treats a null result as having no account.
     */
    public UsernamePasswordCredentials getUserCredentials() {
    	UsernamePasswordCredentials creds = null;
        
        if (sdata.isInDemoMode()) {
        	// demo mode uses a fixed account
        	creds = new UsernamePasswordCredentials( "demo@service.example", "DEMO_PASSWORD" );
        } else {
        	creds = getStoredUserCredentials();
        }
        return creds;
    }
    
    public UsernamePasswordCredentials getStoredUserCredentials() {
        // Credentials are read from the private preferences file "HPPrefs" and decoded by the
        // shared data object.
        SharedPreferences settingsPrefs = getSharedPreferences("HPPrefs",
                MODE_PRIVATE);

        return sdata.getStoredCreds(settingsPrefs);
    }

    private void viewSettingsScreen() {
    	Intent settingsIntent = new Intent( HomeScreen.this, Settings.class );
        startActivity( settingsIntent );
    }
    
    /**
     * INVISIBLE, not GONE, keeps the indicator's layout space, so the grid does not shift when it
     * toggles.
     */
    private void setProgressVisible(boolean visible) {
    	mProgressView.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
    }
    
	@Override
	public void onShareListLoad(ShareList shareList) {
		// A result arriving while paused is discarded, and the grid keeps its old adapter; the
		// next onResume requests a new list.
		if (!mPaused) {
            setProgressVisible(false);
			if (shareList != null) {
	    	    // Each load installs a new adapter rather than updating the old one, so the grid
	    	    // always reflects exactly this list.
	    	    HPHomeImageAdapter hpAdapter = new HPHomeImageAdapter(this);
	    	    hpAdapter.setShares( shareList );
	            mGridView.setAdapter( hpAdapter );
	            // The warning is considered only when the list has no remote share and reports no
	            // agent installed.
	            if (!shareList.hasRemote() && !shareList.agentInstalled) {
                    showNoAgentsWarningIfNecessary();    
                }
	        }
		}
	}
    @Override
    public void onShareListLoadFailure(Throwable cause) {
        if (!mPaused) {
            setProgressVisible(false);
            
            // An HPIOException supplies its own localized message built from resources; any other
            // failure gets the generic error string.
            if (cause instanceof HPIOException) {
                reportError(((HPIOException) cause).getLocalizedMessage(getResources()));
            } else {
                reportError(getString(R.string.shareload_unknownerror));
            }
            
            // Sends a newly built ShareList through the normal load path, so the grid is rebuilt
            // rather than left showing the previous shares.
            onShareListLoad( new ShareList(null, null) );
        }
    }
	
    private void reportError(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
    }

	private void setupShares(boolean force) {
		UsernamePasswordCredentials creds = getUserCredentials();
		// Only the user name is logged, never the password.
		HPLog.d( "HomeScreen", "setupShares(" + (creds != null ? creds.getUserName() : "(null)") + ")");

        // Null credentials open settings only on the first view; later the request still goes out
        // with null credentials.
        if (creds == null && mFirstView ) {
            viewSettingsScreen();
        } else {
            if (force) {
                // Clearing the cached list here is what makes a forced refresh differ from an
                // ordinary one.
                sdata.setShareList(null);
            }
            setProgressVisible(true);
            // This activity is the callback, so the result returns through onShareListLoad or
            // onShareListLoadFailure.
            sdata.requestShareList(creds, this);                
        }
    }
	
	private void registerAccelerometerSensor() {
	     sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

	     sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

	     Iterator<Sensor> sensorsIt = sensors.iterator();
	     // Walks every sensor and keeps the last accelerometer seen, replacing any found on an
	     // earlier call.
	     while(sensorsIt.hasNext()) {
	          Sensor s = sensorsIt.next();
	          if(s.getType() == Sensor.TYPE_ACCELEROMETER) {
	        	  HPLog.d( getClass().getName(), s.getName() + s.getType());
	              sensor = s;
	          }
	    }
	    if (sensor != null) {	    
	    	// SENSOR_DELAY_GAME delivers events often; onSensorChanged thins them out to at most
	    	// one evaluation every 100 ms.
	    	sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	    }
	}

    /**
     * Accuracy changes do not affect shake detection, so this is left empty.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The length check guards the reads of indices 0 to 2 below.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {

            currentTime = System.currentTimeMillis();

            // only allow one update every 100ms.
            if ((currentTime - lastUpdate) > 100) {
                // Always over 100 here, so the division below never divides by zero.
                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;

                current_x = event.values[SensorManager.DATA_X];
                current_y = event.values[SensorManager.DATA_Y];
                current_z = event.values[SensorManager.DATA_Z];

                // Only the change in the sum of the three axes counts, divided by the elapsed
                // time. Example: the sum moves from 9.8 to 19.8 over 110 ms, giving 10 / 110 *
                // 10000 ≈ 909, which beats 900 and triggers a refresh.
                currentForce = Math.abs(current_x + current_y + current_z - last_x
                        - last_y - last_z) / diffTime * 10000;

                // Refresh the shares if the rate of change is high enough
                if (((currentTime - lastShake) > 1500)
                        && (currentForce > FORCE_THRESHOLD)) {
                	HPLog.d(getClass().getName(), "Shake event detected");
                    // Recording the time enforces the 1500 ms gap, so one physical shake spread
                    // over several samples causes only one refresh.
                    lastShake = currentTime;
                    setupShares(true);
                }

                // Updated only for samples that pass the gate, so each comparison spans at least
                // 100 ms of movement.
                last_x = current_x;
                last_y = current_y;
                last_z = current_z;
            }

        }
    }
}
