/*
 * Edits the four service URLs and the video streaming flag, which onCreate loads through HPUtils.
 * savePreferences writes them back, updates HPSharedData, leaves demo mode, drops the old share
 * list, requests a new one with the current credentials and opens HomeScreen. Save calls it with
 * warnings; onPause calls it silently when the screen is left without being finished.
 */
package net.qualelia.androidfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.qualelia.androidfree.sharelib.HPUtils;

/**
 * URL Settings screen, invoked as an advanced settings option by clicking on version info in Settings screen
 * 
 *         <p>Allows to alter share list url, registration URL, user existence check URL.</p> 
 *
 *
 */
public class UrlSettings extends HPBaseActivity {
	private EditText mShareListURLEditText;
	private EditText mUserRegistrationURLEditText;
	private EditText mUserExistenceCheckURLEditText;
	private EditText mSubscriptionURLEditText;
	
	// video streaming vs download
	private boolean mVideoStreamMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.urlsettings);

		String shareListVal = HPUtils.getShareListURL();
		String userRegistrationURL = HPUtils.getUserRegistrationURL();
		String userExistenceCheckURL = HPUtils.getUserExistenceCheckURL();
		String subscriptionURL = HPUtils.getSubscriptionURL();
		mVideoStreamMode = HPUtils.getVideoStreamingMode();

		mShareListURLEditText = (EditText) findViewById(R.id.sharelisturl);
		mUserRegistrationURLEditText = (EditText) findViewById(R.id.registrationurl);
		mUserExistenceCheckURLEditText = (EditText) findViewById(R.id.usercheckurl);
		mSubscriptionURLEditText = (EditText) findViewById(R.id.subscriptionurl);
		
		mShareListURLEditText.setText(shareListVal);
		mUserRegistrationURLEditText.setText(userRegistrationURL);
		mUserExistenceCheckURLEditText.setText(userExistenceCheckURL);
		mSubscriptionURLEditText.setText(subscriptionURL);

		// video streaming mode
		final ToggleButton togglebutton = (ToggleButton) findViewById(R.id.toggleStreamButton);
		togglebutton.setChecked(mVideoStreamMode);
		
		togglebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (togglebutton.isChecked()) {
					mVideoStreamMode = true;
				} else {
					mVideoStreamMode = false;
				}
			}
		});

		Button saveButton = (Button) this.findViewById(R.id.saveUrlButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				savePreferences(true);
			}
		});

		Button cancelButton = (Button) this.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

	}

    /**
     * Saves share list URL, registration URL, user existence check URL
     * <p>Rises error if the URL are not set</p> 
     * <p>Considers streaming mode</p>
     * <p>Triggers reload of share list</p>
     */
	protected void savePreferences(boolean warnIfUnusable) {
		String shareListUrl = mShareListURLEditText.getText().toString();
		String regUrl = mUserRegistrationURLEditText.getText().toString();
		String userCheckUrl = mUserExistenceCheckURLEditText.getText()
				.toString();
		String subscriptionUrl = mSubscriptionURLEditText.getText().toString();

		// The subscription URL is the only field that may be empty. If any of the other three is,
		// nothing is saved and the screen stays open.
		if (HPUtils.isEmpty(shareListUrl) || HPUtils.isEmpty(regUrl)
				|| HPUtils.isEmpty(userCheckUrl)) {
            // Silent when called from onPause, so leaving with an incomplete form drops the edits
            // without a toast.
            if (warnIfUnusable) Toast.makeText(this, getString(R.string.toast_user_invurl),
					Toast.LENGTH_SHORT).show();
		} else {
			HPUtils.setPreferences("url.sharelist", shareListUrl,
					"url.registration", regUrl, "url.usercheck", userCheckUrl,
					"url.subscription", subscriptionUrl);

			// Save video streaming mode settings
			HPUtils.setPreference("video.stream", mVideoStreamMode);
			// Both the stored preference and the in-memory value in HPSharedData are updated.
			HPSharedData.getInstance().setInVideoStreamMode(mVideoStreamMode);			

            HPSharedData.getInstance().setInDemoMode(false);
			HPSharedData.getInstance().setShareList(null);
			// Uses the credentials HPUtils reports as current, not anything edited on this screen.
			HPSharedData.getInstance().requestShareList(
					HPUtils.getCurrentUserCredentials(), null);

			// switch activity to home screen
			startActivity(new Intent(this, HomeScreen.class));

			// A successful save finishes the activity, so the onPause that follows sees
			// isFinishing() as true and does not save a second time.
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Save and Cancel finish the screen: Save has saved already and Cancel discards.
		if (!isFinishing())
			savePreferences(false);
		super.onPause();
	}

}
