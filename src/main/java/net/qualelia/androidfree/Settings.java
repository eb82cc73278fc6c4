/*
 * Drives the settings screen. It fills the login fields from the "HPPrefs" preferences; on login
 * it saves the credentials, resets the shared HPSharedData state, requests a new share list and
 * moves to HomeScreen. A clear dialog maps a single-choice index to clearCredentials, clearCache,
 * clearSettings and clearPlaylist. The playback service is bound in onStart and released in
 * onDestroy, and mService stays null until onServiceConnected runs, so clearPlaylist skips the
 * service calls until then. onPause stores the remember flag and, when remembering, saves and
 * reloads edited credentials.
 */
package net.qualelia.androidfree;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.media.playback.MusicPlayback;
import net.qualelia.androidfree.sharelib.HPUtils;
import net.qualelia.androidfree.utils.PlaybackUtils;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class Settings extends HPBaseActivity {
	String TAG = "Settings";

	// whether login credentials should be remembered
	private boolean mRememberCreds;
	/**
	 * Handle from PlaybackUtils.bindToService; when it is null there is nothing to unbind in
	 * onDestroy.
	 */
	private PlaybackUtils.ServiceToken mToken;
	/**
	 * Null until onServiceConnected runs, and also when asInterface returned null, so every use
	 * checks for null first.
	 */
	private MusicPlayback mService;
	// Connection to the media playback service
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			System.out.println("service disconnected");

		}

		// Called at bind
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = MusicPlayback.Stub.asInterface(obj);
			if (mService == null) {
				System.out.println("problem with service binding");
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.settings);

		// populate app version:
		TextView versionText = (TextView) findViewById(R.id.widget104);
		// Picks the premium or free format string by HPApplication.PremiumBundle and fills it with
		// the version name and code.
		versionText.setText(getString(
				HPApplication.PremiumBundle ? R.string.version_premium
						: R.string.version_free, HPApplication.VersionName, HPApplication.VersionCode));

		// get pref info
		final SharedPreferences settingsPrefs = this.getSharedPreferences(
				"HPPrefs", MODE_PRIVATE);
		String uNameVal = settingsPrefs.getString("uname", "");
		String passVal = "";
		// Defaults to true, so when the key is absent a stored password is still shown.
		boolean rememberCreds = settingsPrefs.getBoolean("user.rememberpass",
				true);
		if (rememberCreds) {
			passVal = settingsPrefs.getString("pass", "");
		}

		// username and password text views
		final EditText uNameET = (EditText) findViewById(R.id.widget107);
		final EditText passET = (EditText) findViewById(R.id.widget108);

		if (uNameVal != null && uNameVal.trim().length() > 0) {
			uNameET.setText(uNameVal);
		}

		if (passVal != null && passVal.trim().length() > 0) {
			passET.setText(passVal);
		}

		Button loginButton = (Button) this.findViewById(R.id.widget110);
		final Settings settings = this;
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String uname = uNameET.getText().toString();
				String pass = passET.getText().toString();
				// Both fields must hold a non-whitespace character; a password of three spaces,
				// for example, only shows the toast. The values saved are the untrimmed text.
				if (uname != null && uname.trim().length() > 0 && pass != null
						&& pass.trim().length() > 0) {

					// persist user name and password to shared prefs
					SharedPreferences.Editor editor = settingsPrefs.edit();
					editor.putString("uname", uNameET.getText().toString());
					editor.putString("pass", passET.getText().toString());
					editor.commit();

					// set share list on shared data
					HPSharedData sdata = HPSharedData.getInstance();

					// reset remote file system
					sdata.setRemoteFS(null);

					// reset share list
					sdata.setShareList(null);
					
					// set new credentials
					sdata.setCreds(new UsernamePasswordCredentials(uname, pass));
					// Runs after the remote file system and share list are nulled and the new
					// credentials are set, so the request below starts from empty shared state for
					// these credentials.
					sdata.setInDemoMode(false);	                    
					sdata.requestShareList(new UsernamePasswordCredentials(
							uname, pass), null);
					
					// switch activity to home screen
					startActivity(new Intent(Settings.this, HomeScreen.class));
					finish();
				} else {
					Toast.makeText(settings,
							"Please enter a valid username and password",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button createUserButton = (Button) this.findViewById(R.id.widget102);
		createUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Settings.this, CreateUser.class));
			}
		});

		Button clearCacheButton = (Button) this.findViewById(R.id.widget202);
		clearCacheButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				final CharSequence[] items = { getString(R.string.settings_all),
						getString(R.string.settings_cache), getString(R.string.settings_credentials), getString(R.string.settings_settings) };
			
				// One-element array so the anonymous listeners can update the choice. It starts at
				// 0 to match the item checked by setSingleChoiceItems, so pressing Clear without
				// touching the list clears everything.
				final int[] selected = {0};

				AlertDialog.Builder builder = new AlertDialog.Builder(
						settings);
				builder.setPositiveButton(getString(R.string.settings_clear),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Indexes follow the order of items: 0 all, 1 cache, 2
								// credentials, 3 settings. Case 0 runs clearPlaylist on its own as
								// well as through clearCache.
								switch(selected[0])
								{
									case 0 :
										clearCredentials();
										clearCache();
										clearSettings();
										clearPlaylist();
										break;
									case 1 :
										clearCache();
										break;
									case 2 :
										clearCredentials();
										break;
									case 3 :
										clearSettings();
										break;
								}
								
							}
						});
				builder.setNegativeButton(getString(R.string.settings_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				
				builder.setTitle(R.string.settings_clear_settings);
				builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	selected[0] = item;
				    }
				});
				
				AlertDialog alert = builder.create();
				
				alert.show();
			}
		});

		TextView legalView = (TextView) this.findViewById(R.id.widget103);
		legalView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(settings,
						HPWebView.class);
				intent.putExtra("net.qualelia.androidfree.FILE_PATH",
						"file:///android_asset/legal.html");
				startActivity(intent);
			}
		});

		Button urlSettingsButton = (Button) this.findViewById(R.id.widget205);
		urlSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Settings.this, UrlSettings.class));
			}
		});

		// tapping the version info quickly 10 times reveals the advanced settings
		final long[] versionTaps = { 0, 0 };
		final TextView versionView = (TextView) this
				.findViewById(R.id.widget104);
		versionView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				long t = System.currentTimeMillis();

				// Slot 1 holds the previous tap time and slot 0 the run length. A tap within 500
				// ms of the last one extends the run, and a slower one restarts it at 1. The first
				// tap compares against 0, so it always starts at 1.
				if ((t - versionTaps[1]) < 500)
					versionTaps[0]++;
				else
					versionTaps[0] = 1;

				versionTaps[1] = t;

				// For example, ten taps 400 ms apart reach 10 on the tenth. The count is then
				// reset, so further taps start over while the panel stays visible.
				if (versionTaps[0] >= 10) {
					View advancedSettings = Settings.this.findViewById(R.id.widget203);
					advancedSettings.setVisibility(View.VISIBLE);
					versionTaps[0] = 0;
				}
			}
		});

		// Changed only here and by the toggle; the value reaches the preferences in onPause, not
		// when the toggle is pressed.
		mRememberCreds = HPUtils.isCredsRemembered();

		final ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleCredsRemember);
		togglebutton.setChecked(mRememberCreds);

		togglebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (togglebutton.isChecked()) {
					mRememberCreds = true;
				} else {
					mRememberCreds = false;
				}
			}
		});
	}

	/**
	 * Clears user name and password settings
	 */
	private void clearCredentials() {
		// Blanking the fields as well as the stored values matters for onPause: both then read
		// empty, no change is seen, and no new share-list request follows.
		SharedPreferences settingsPrefs = this.getSharedPreferences(
				"HPPrefs", MODE_PRIVATE);
		// username and password text views
		EditText uNameET = (EditText) findViewById(R.id.widget107);
		EditText passET = (EditText) findViewById(R.id.widget108);
		
		// erases user name and password locally
		uNameET.setText("");
		passET.setText("");
		
		// Erases user name and password in Shared Prefs
		SharedPreferences.Editor editor = settingsPrefs
				.edit();
		editor.putString("uname", "");
		editor.putString("pass", "");
		editor.commit();
		
		// Invalidate share list, credentials
		HPSharedData data = HPSharedData.getInstance();
		data.setShareList(null);
		// Leaves the shared state without the old account's share list or credentials.
		data.setCreds(null);
		
	}
	
	/**
	 * Clear caches both on filesystem and shared data 
	 */
	private void clearCache()
	{
		FileUtils.deleteFile(FileUtils.getCacheRoot());
		clearPlaylist();
		HPSharedData.getInstance().clearCaches();
	}

	/**
	 * Resets the service URL preferences to their defaults
	 */
	private void clearSettings()
	{
		// Only these three URL keys are reset; the subscription URL and the streaming flag saved
		// by UrlSettings keep their values.
		HPUtils.setPreferences("url.sharelist", "https://dav.service.example/configuration/WebDavShares",
				"url.registration", "https://app.service.example/SignUp/ApplePhoneSignUp",
				"url.usercheck", "https://app.service.example/SignUp/ApplePhoneUserExists");

	}	
	@Override
	protected void onPause() {
		HPLog.d(TAG, TAG + " onPause called");

		// Saved on every pause, whether or not the toggle changed.
		HPUtils.setPreference("user.rememberpass", mRememberCreds);
		// When not remembering, the fields are neither compared nor saved, so edits made without
		// pressing login are dropped.
		if (mRememberCreds) {
			SharedPreferences settingsPrefs = this.getSharedPreferences(
					"HPPrefs", MODE_PRIVATE);

			// username and password text views
			final EditText uNameET = (EditText) findViewById(R.id.widget107);
			final EditText passET = (EditText) findViewById(R.id.widget108);
			String uNameVal = settingsPrefs.getString("uname", "");
			String passVal = settingsPrefs.getString("pass", "");

			// A change in either field counts. With stored uname "a" and field "b", both fields
			// are saved and the share list is requested again; identical values do nothing.
			if ((!uNameVal.equals(uNameET.getText().toString()) || !passVal
					.equals(passET.getText().toString()))) {
				HPLog.d(TAG, "Credentials Changed, invalidating share list");

				// persist user name and password to shared prefs
				SharedPreferences.Editor editor = settingsPrefs.edit();
				editor.putString("uname", uNameET.getText().toString());
				editor.putString("pass", passET.getText().toString());
				editor.commit();

				// set share list on shared data
				final UsernamePasswordCredentials unpw = new UsernamePasswordCredentials(
						uNameET.getText().toString(), passET.getText()
								.toString());
				
				HPSharedData.getInstance().setInDemoMode(false);
				HPSharedData.getInstance().setShareList(null);
				HPSharedData.getInstance().setCreds(unpw);				
				HPUtils.runWithActiveContext(this, new Runnable() {
					public void run() {
						HPSharedData.getInstance().requestShareList(unpw, null);
					}
				});				
			}
		}

		super.onPause();
	}

	/**
	 * Clears playback settings
	 * <p>Considers currently using service</p>
	 */
	private void clearPlaylist()
	{
		try {
			// The current download is cancelled only while something is playing, and
			// PlaybackUtils.currentFile is read only in that case.
			if(mService != null && mService.isPlaying())
			{
				mService.stop();
				HPDownloader.getInstance().cancel(
						PlaybackUtils.currentFile.getSongURL());
			}

			if (mService != null)
				mService.reset();

			HPDownloader.getInstance().cancelAll();
			DatabaseManager.getInstance().deletePlaylist("onthego");
			PlaybackUtils.clearPref(this);
			PlaybackUtils.playlist = new ArrayList<>();
			PlaybackUtils.isPlaying = false;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
	}	
	@Override
	protected void onStart() {
		super.onStart();
		// This call does not set mService; only serviceConnection's callback does, so it can still
		// be null right after.
		mToken = PlaybackUtils.bindToService(this, serviceConnection, null);
		if (mToken == null) {
			HPLog.d(TAG, "Service is not binded");
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mToken != null) {
			PlaybackUtils.unbindFromService(mToken);
		}
	}
}
