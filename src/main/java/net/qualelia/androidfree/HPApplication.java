/*
 * Application subclass that runs once per process, stores itself as a static instance for context
 * lookup, and holds version info and ad flags. On startup it reads the ads flag from a string
 * resource, sets the premium flag to its inverse, reads the package version, and starts the audio
 * proxy listener thread.
 */
package net.qualelia.androidfree;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.http.RequestListenerThread;

public class HPApplication extends Application {

    private static final String TAG = "HPApplication";

    /**
     * Remain 0 and null if the package lookup fails, because that exception is ignored.
     */
    public static int VersionCode;
    public static String VersionName;

    private static HPApplication instance;
    
    public static boolean AdsEnabled=false;
    /**
     * Set only in onCreate; DisableAds later clears AdsEnabled but leaves this value unchanged.
     */
    public static boolean PremiumBundle=false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getHPApplicationContext works for the rest of startup.
        instance = this;
        
        // parseBoolean gives true only for "true" in any case; any other resource text disables
        // ads.
        AdsEnabled=Boolean.parseBoolean(getString(R.string.ads_enabled));
        PremiumBundle=!AdsEnabled;
        
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo("net.qualelia.androidfree", 0);
			VersionName = packageInfo.versionName;
			VersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}

        startAudioStreamingProxyServer();
    }

    private void startAudioStreamingProxyServer() {
        // The downloader receives its context before the proxy thread starts.
        HPDownloader.getInstance().setContext(this);

        try {
            RequestListenerThread requestListener =
                    new RequestListenerThread(0, this);
            requestListener.start();
        } catch (Exception e) {
            Log.e(TAG, "Unable to start Audio proxy", e);
        }
    }

	public static void DisableAds(){
		AdsEnabled=false;
	}
    public static Context getHPApplicationContext() {
        // Null until onCreate has run.
        return instance;
    }

}
