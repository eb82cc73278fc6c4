/*
 * Login screen that collects a username and password, saves them in the private HPPrefs
 * preferences and starts loading the share list with them. Both the login button and onPause write
 * the fields to preferences, set the new credentials in HPSharedData, leave demo mode and call
 * requestShareList. The button also clears the cached remote file system and opens HomeScreen.
 * onPause acts only when the fields differ from what is saved, so after a button login it finds
 * them equal and does nothing.
 */
package net.qualelia.androidfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.qualelia.androidfree.sharelib.HPUtils;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class HPLogin extends HPBaseActivity {
    String TAG = "HPLogin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final SharedPreferences settingsPrefs =
                getSharedPreferences("HPPrefs", MODE_PRIVATE);

        String uNameVal = settingsPrefs.getString("uname", "");
        final EditText uNameET = (EditText) findViewById(R.id.widget107);
        final EditText passET = (EditText) findViewById(R.id.widget108);

        // A saved name that is blank is not copied into the field.
        if ((uNameVal != null) && (uNameVal.trim().length() > 0)) {
            uNameET.setText(uNameVal);
        }

        Button loginButton = (Button) findViewById(R.id.login);
        final HPLogin login = this;

        loginButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    final String uname = uNameET.getText().toString();
                    final String pass = passET.getText().toString();

                    // A field that is empty or only whitespace is rejected with a toast, and
                    // nothing is saved.
                    if ((uname != null) && (uname.trim().length() > 0) &&
                            (pass != null) && (pass.trim().length() > 0)) {
                        SharedPreferences.Editor editor = settingsPrefs.edit();
                        editor.putString("uname",
                                uNameET.getText().toString());
                        editor.putString("pass", passET.getText().toString());
                        editor.commit();

                        HPSharedData sdata = HPSharedData.getInstance();

                        /* The Share List needs to be reloaded after
                         * the user types in their credentials. */
                        sdata.setRemoteFS(null);
                        // Together with the remote file system cleared above, this makes
                        // HPRemoteFileBrowser build a new WebDAV file system with the new
                        // credentials, since it reuses only a non-null cached one.
                        sdata.setShareList(null);
                        sdata.setCreds(new UsernamePasswordCredentials(uname,
                            pass));


                        sdata.setInDemoMode(false);
                        sdata.requestShareList(
                            new UsernamePasswordCredentials(
                                uname, pass), null);
                        startActivity(new Intent(HPLogin.this,
                                    HomeScreen.class));
                        // Removes the login screen once HomeScreen has been started.
                        finish();
                    } else {
                        Toast.makeText(login, "Please enter a valid " +
                                "username and password", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    @Override
    protected void onPause() {
        final SharedPreferences settingsPrefs =
                getSharedPreferences("HPPrefs", MODE_PRIVATE);

        final EditText uNameET = (EditText) findViewById(R.id.widget107);
        final EditText passET = (EditText) findViewById(R.id.widget108);

        // The empty-string defaults keep the equals calls below working when nothing has been
        // saved yet.
        String uNameVal = settingsPrefs.getString("uname", "");
        String passVal = settingsPrefs.getString("pass", "");

        // Unlike the button path, values are saved here even if blank, and the remote file system
        // held in HPSharedData is left as it is.
        if (!uNameVal.equals(uNameET.getText().toString()) ||
                !passVal.equals(passET.getText().toString())) {
            HPLog.d(TAG, "Credentials Changed, invalidating share list");

            /* Store the new username and password. */
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("uname", uNameET.getText().toString());
            editor.putString("pass", passET.getText().toString());
            editor.commit();

            /* The Share List needs to be reloaded after
             * the user types in their credentials. */
            final UsernamePasswordCredentials unpw =
                    new UsernamePasswordCredentials(
                            uNameET.getText().toString(), passET.getText().toString());
            // Same order as the button path: leave demo mode, drop the old share list, store the
            // credentials, then request the list.
            HPSharedData.getInstance().setInDemoMode(false);
            HPSharedData.getInstance().setShareList(null);
            HPSharedData.getInstance().setCreds(unpw);

            /* Request the share list with the currently active context. */
            HPUtils.runWithActiveContext(this, new Runnable() {
                public void run() {
                    // unpw is final so this Runnable can capture it; the request is made through
                    // HPUtils.runWithActiveContext with this activity rather than directly.
                    HPSharedData.getInstance().requestShareList(unpw, null);
                }
            });
        }

        // super.onPause runs last, after the preferences have been committed.
        super.onPause();
    }
}
