/*
 * Collects recipients for a sharing invitation and sends it. The message box is prefilled from the
 * launching intent's "body" extra. The contact picker appends a chosen contact's first email
 * address to the address field. doShare merges the form's addresses, message and login choice with
 * the file and credential extras of the launching intent into a single HPSharingItem, and passes
 * it to HPSharingApi.share.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class InviteActivity extends Activity {
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognize
	 * the picker's reply.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final String DEBUG_TAG = "InviteActivity";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
         
        setContentView(R.layout.invite_form);
        
        final EditText messageEdit = (EditText) findViewById(R.id.invite_message_preview);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	messageEdit.setText(extras.getString("body"));
        } 
    }
    
    /**
     * Takes a View so it can serve as a click handler; the picker's answer arrives later in
     * onActivityResult.
     */
    public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent =
		         new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);   		 
	}
    
    public void doShare (View view) {
    	final EditText emailEntry = (EditText)findViewById(R.id.invite_email);
    	final String emails = emailEntry.getText().toString();
    	Spinner spinner = (Spinner)findViewById(R.id.with_login_spinner);
    	// The spinner's item id decides login: id 0 becomes needlogin "yes", any other id becomes
    	// "no".
    	long selection = spinner.getSelectedItemId();
    	// Only a fully empty field is rejected; the address text is passed on without splitting or
    	// checking.
    	if (emails.length() == 0) {
    		Toast.makeText(this, R.string.enter_emails, Toast.LENGTH_LONG).show();
    	} else {
    		Bundle extras = getIntent().getExtras();
	        // Without launching extras, no item is built and nothing is shared.
	        if (extras != null) {
	        	HPSharingItem[] item = new HPSharingItem[1];
	    	    item[0] = new HPSharingItem();
	    	    item[0].filename = extras.getString("filename");
	    	    item[0].sharename = extras.getString("sharename");
	    	    item[0].path = extras.getString("path");
	    	    item[0].needlogin = selection == 0 ? "yes":"no";
	    	    item[0].people = emails;
	    	    item[0].message = extras.getString("message");
	            final EditText messageEdit = (EditText) findViewById(R.id.invite_message_preview);
	    	    // The body comes from the possibly edited text box rather than the "body" extra,
	    	    // so the user's changes are what gets sent.
	    	    item[0].body = messageEdit.getText().toString();
	    	    item[0].from = extras.getString("from");
	    	    item[0].type = extras.getString("type");
	    	    item[0].intent = "qualelia";
	    	    item[0].needshort = "no";
	    	    HPSharingApi.share(item, this, extras.getString("psw"), extras.getString("url"));
	        }
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case CONTACT_PICKER_RESULT:
					// Starting empty lets the finally block test the length even when the try
					// block failed before any lookup.
					String email = "";
					Cursor c = null;
					try
					{
						// Any exception in this block, including from missing data, is only
						// logged. The email stays empty and the toast below reports it.
						// The picker's reply may carry no extras.
						Bundle results = data.getExtras() != null ? data.getExtras() : new Bundle();
						for (String key : results.keySet())
						{
							Log.v(DEBUG_TAG, key + "[" + results.get(key) + "]");
						}
						Uri result = data.getData();
						Log.v(DEBUG_TAG, "Got a contact result: "
								+ result.toString());
						
						// The last segment of the picked contact's URI is used as the contact id
						// to filter the Email data rows.
						String id = result.getLastPathSegment();
						c = getContentResolver().query(
								Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", 
								new String[] { id }, null);
						int emailIdx = c.getColumnIndex(Email.DATA);
						// Use the first address found for this contact.
						if (c.moveToFirst())
						{
							email = c.getString(emailIdx);
							Log.v(DEBUG_TAG, "Got email: " + email);
							
						}
						else
						{
							Log.w(DEBUG_TAG, "No results");
						}
					}
					catch (Exception e1)
					{
						Log.e(DEBUG_TAG, "Failed to get email data", e1);
					}
					finally
					{
						if (c != null)
						{
							c.close();
						}
						
						if (email.length() == 0)
						{
							Toast.makeText(this, "No email found for contact.", Toast.LENGTH_LONG).show();
						}
						else
						{
							final EditText emailEntry = (EditText) findViewById(R.id.invite_email);
							String emails = emailEntry.getText().toString();
							// An empty field takes the new address alone; otherwise it is appended
							// after a comma, so two picks give "first,second".
							if (emails.length() < 1)
							{
								emails = email;
							}
							else
							{
								emails = emails + "," + email;
							}
							emailEntry.setText(emails);
						}
					}
					break;
			}
		}
		else
		{
			// Also reached when the user backs out of the picker without choosing.
			Log.w(DEBUG_TAG, "Warning: activity result not ok");
		}
	}
}
