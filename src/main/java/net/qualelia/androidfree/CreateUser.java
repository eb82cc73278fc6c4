/*
 * Registration screen that reads an email-style username, a password and its confirmation, and
 * checks them locally before any network call. Valid input starts a background task that shows a
 * progress dialog and calls the registration RPC twice. On success it saves the credentials,
 * leaves demo mode, flags the welcome screen and opens the home screen; each failure kind maps to
 * its own toast.
 */
package net.qualelia.androidfree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.qualelia.androidfree.rpc.HPXMLRPC;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPUtils;

public class CreateUser extends HPBaseActivity {

	/**
	 * Dialog id for showDialog: onCreateDialog builds the dialog once, and onPrepareDialog
	 * refreshes its message each time it is shown.
	 */
	private static final int DIALOG_PROGRESS = 10001;

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[a-zA-Z0-9_+'.-]+@[a-zA-Z0-9_+.-]+[.][a-zA_Z0-9_+.-]+$",
			Pattern.CASE_INSENSITIVE);

	private EditText mUsernameEditText;
	private EditText mPasswordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createuser);

		mUsernameEditText = (EditText) findViewById(R.id.uname);
		mPasswordEditText = (EditText) findViewById(R.id.passw);

		final EditText cpassET = (EditText) findViewById(R.id.cpassw);

		Button createButton = (Button) findViewById(R.id.createButton);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String uname = mUsernameEditText.getText().toString();
				String pass = mPasswordEditText.getText().toString();
				String cpass = cpassET.getText().toString();
				if (checkInput(uname, pass, cpass)) {
					// The confirmation value is passed, which equals the password once checkInput
					// has passed.
					registerNewUser(uname, cpass);
				} else {
					// One toast covers every validation failure, whether empty fields, a short
					// password, a mismatch or a bad email.
					showToast(R.string.toast_user_invuser);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreateUser.this.finish();
			}
		});

	}

	private void registerNewUser(final String username, final String password) {
		// Shown before the task starts and dismissed in onPostExecute, whatever the outcome.
		CreateUser.this.showDialog(DIALOG_PROGRESS);
		new AsyncTask<Integer, Integer, Boolean>() {

			// Set inside doInBackground and read in onPostExecute after it returns; at most one is
			// set, because only one exception can be caught.
			private boolean userExists = false;
			private boolean invalidEmail = false;

			protected Boolean doInBackground(Integer... params) {
				boolean registrationSuccessful = false;
				try {
					// The second call runs only if the first returns true, because &&
					// short-circuits.
					if (HPXMLRPC.registerUser(username, password, true)
							&& HPXMLRPC.registerUser(username, password, false)) {
						// TODO here we should compare contensts of return value
						// in case of requests are changed server side.
						registrationSuccessful = true;
					} else {
						registrationSuccessful = false;
					}
				} catch (HPXMLRPC.HPRegistrationUserExistsException e) {
					userExists = true;
				} catch (HPXMLRPC.HPRegistrationInvalidEmailAddress e) {
					invalidEmail = true;
				} catch (HPIOException e) {
					// TODO: log this.
				}
				// Stays false when any of the three exceptions is caught, so onPostExecute picks
				// the toast from the flags.
				return registrationSuccessful;
			}

			@Override
			protected void onPostExecute(Boolean userRegistered) {
				CreateUser.this.dismissDialog(DIALOG_PROGRESS);

				if (userRegistered.booleanValue()) {
					// finish() does not stop the method, so the shared state, saved credentials
					// and home screen start all still run.
					CreateUser.this.finish();
					HPSharedData.getInstance().setInDemoMode(false);
					HPSharedData.getInstance()
							.setNewlyRegisteredUserNeedsWelcome(true);
					HPUtils.saveCredentials(username, password);
					startActivity(new Intent(CreateUser.this, HomeScreen.class));
				} else if (userExists) {
					showToast(getString(R.string.toast_user_exists, username));
				} else if (invalidEmail) {
					showToast(getString(R.string.userregistration_invalidemail,
							username));
				} else {
					showToast(R.string.toast_user_regfail);
				}

				super.onPostExecute(userRegistered);
			}

		}.execute();
	}

	private void showToast(final int stringID) {
		Toast.makeText(this, stringID, Toast.LENGTH_LONG).show();
	}

	private void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		ProgressDialog dialog = null;

		switch (id) {
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			break;
		default:
			break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			// The message is built from the username field's text at the moment the dialog is
			// shown.
			progressDialog.setMessage(getString(
					R.string.userregistration_progress, mUsernameEditText
							.getText().toString()));
			break;
		}
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	private boolean checkInput(final String uname, final String pass,
			final String cpass) {
		// The password must have more than 3 characters after trimming, so "  abc " is rejected;
		// the email regex runs last, and only when the other checks pass.
		return !HPUtils.isEmpty(uname) && !HPUtils.isEmpty(pass)
				&& pass.trim().length() > 3 && pass.equals(cpass)
				&& isEmailValid(uname);
	}

	private boolean isEmailValid(String email) {
		return EMAIL_PATTERN.matcher(email).matches();
	}

}
