/*
 * Shows the splash layout, initialises DatabaseManager and seeds HPSharedData with the streaming
 * mode and screen density, then picks the next screen from the stored preferences. Without
 * remembered credentials it schedules HPLogin. With remembered but unset credentials it shows
 * signup and demo buttons. Otherwise it starts the share-list request and schedules HomeScreen, or
 * Settings when no stored credentials come back. Scheduled switches run through mHandler and
 * mScreenSwitch, which onPause cancels and onResume posts again.
 */
package net.qualelia.androidfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.qualelia.androidfree.database.DatabaseManager;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * <p>Splash screen, Signup and Demo buttons</p>
 */
public class SplashScreen extends HPBaseActivity {
	private static String TAG = "SplashScreen";
    protected boolean _active = true;
    protected int _splashTime = 5000;
    
    protected HPSharedData sdata = HPSharedData.getInstance();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.setContentView(R.layout.splash);
        DatabaseManager.getInstance().init(this);
        
        ImageView emptySplash = (ImageView)findViewById(R.id.splash);
        ImageView grassSplash = (ImageView)findViewById(R.id.splashgrass);
        LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.splashbuttonbar);
        
        // get pref info
    	SharedPreferences settingsPrefs = this.getSharedPreferences("HPPrefs", MODE_PRIVATE);
    	// The returned value is not used.
    	sdata.isInVideoStreamingMode(settingsPrefs);
    	
		sdata.setScale(getResources().getDisplayMetrics().density);

        if (!sdata.isCredsRemembered(settingsPrefs)) {
            // if credentials not saved, choose login screen as the landing screen
            emptySplash.setVisibility(View.VISIBLE);
                        
            scheduleScreenSwitch(HPLogin.class);
            
        } else if (!sdata.isCredsSet(settingsPrefs)) {
        	// credentials not set, offer signup and demo
        	
        	grassSplash.setVisibility(View.VISIBLE);
        	buttonLayout.setVisibility(View.VISIBLE);
        	// Brought to the front so the buttons sit above the splash images.
        	buttonLayout.bringToFront();
        	
        	
        	Button signupButton = (Button)this.findViewById(R.id.signup);
    		signupButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View view)
    			{
    				startActivity(new Intent(SplashScreen.this, Settings.class));
    				finish();
    			}
    		});
    		
    		Button demoButton = (Button)this.findViewById(R.id.demo);
    		demoButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View view)
    			{
                    // The demo setup and the switch to HomeScreen run on a new thread rather than
                    // in the click handler.
                    Thread demoThread = new Thread() {
                        public void run()
                        {
        					sdata.setShareList(null);
        					sdata.setCreds(null);
        					sdata.setInDemoMode(true);
        					startActivity(new Intent(SplashScreen.this, HomeScreen.class));
        					finish();
                        }
                    };
                    demoThread.start();
    				
    			}
    		});
        	
        	
        	
        } else {
            emptySplash.setVisibility(View.VISIBLE);
            // activate splash screen
        	
            UsernamePasswordCredentials credentials = sdata.getStoredCreds(settingsPrefs);
            // Remembered credentials can still come back null; that case goes to Settings and
            // starts no request.
            if (credentials == null) {
                scheduleScreenSwitch(Settings.class);
            } else {
                // The share-list request starts now, about two seconds before HomeScreen opens.
                sdata.requestShareList(credentials, null);
                scheduleScreenSwitch(HomeScreen.class);
            }
            
        }
    }
    
    private Handler mHandler = new Handler();
    private Runnable mScreenSwitch;

    /**
     * The field keeps the last scheduled Runnable so onPause and onResume can cancel and repost
     * it. The demo branch never calls this, so mScreenSwitch stays null there.
     */
    private void scheduleScreenSwitch(final Class<?> screen) {
    	mHandler.postDelayed(mScreenSwitch = new Runnable(){
    		public void run() {
    			startActivity(new Intent(SplashScreen.this, screen));
    			finish();
    		}
    	}, 2000);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// a switch held back while the user was away waits its time again
    	if (mScreenSwitch != null) {
    		mHandler.removeCallbacks(mScreenSwitch);
    		// The full 2000 ms is posted again. Leaving 1.5 s into the wait and coming back gives
    		// a fresh 2 s, not the remaining 0.5 s. On first start this repost follows the one
    		// made in onCreate.
    		mHandler.postDelayed(mScreenSwitch, 2000);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// the user left the app: the switch must not open a screen over whatever is in front
    	mHandler.removeCallbacks(mScreenSwitch);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		_active = false;
    	}
    	// Returns true for every touch, marking it consumed.
    	return true;
    }
}
