/*
 * Creates share links for a batch of items, one server request at a time, driven by static state.
 * share stores the items, context, password and API URL, shows a progress dialog and starts
 * querySharingApi. Each task builds the XML request for item _current with makePostBody and sends
 * it through HPSharingApiCall; on success it stores the response in the item and starts the next
 * task. After the last item it either shows a confirmation or opens an email composer with the
 * links, and any failed item stops the batch with a toast.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

public class HPSharingApi {

	private static final int EMAIL_ACTIVITY = 402;

	/**
	 * Shared by share, the background tasks and the dialog callbacks, so only one batch can run at
	 * a time; a new call to share overwrites them.
	 */
	static Context _context;
	static HPSharingItem[] _items;
	static String _psw;
	static String _url;
	static String SHARE_FILES_TEMPLATE = 
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		"<sharing_information xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		"  <sharename>$sharename</sharename>" +
		"  <path>$path</path>" +
		"  <needlogin>$needlogin</needlogin>" +
		"  <people>$people</people>" +
		"  <message>$message</message>" +
		"  <body>$body</body>" +
		"  <from>$from</from>" +
		"  <type>$type</type>" +
		"  <intent>$intent</intent>" +
		"  <needshort>$needshort</needshort>" +
		"</sharing_information>";
	static ProgressDialog _dialog;
	/**
	 * Index of the item being sent; advanced only after a response with ErrorCode 0.
	 */
	static int _current = 0;
	static String TAG = "HPSharingApi";
	
	/**
	 * Always returns true; the outcome is reported later through dialogs and toasts. context must
	 * be an Activity for the email and finish paths.
	 */
	static boolean share(
		HPSharingItem[] items,
		Context context,
		String psw,
		String url)
	{
		_items = items;
		_context = context;
		_psw = psw;
		_url = url;
		_current = 0;
		_dialog = new ProgressDialog(context);
		_dialog.setMessage(_context.getString(R.string.wait_creating_share_link));
		_dialog.setIndeterminate(true);
		_dialog.setCancelable(false);
		_dialog.show();
		querySharingApi();

		return true;
	}
	
	// Escapes XML markup characters so item values cannot alter the request document
	static String escapeXml(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Fills each $placeholder with the escaped field of the same name from item i; for example, a
	 * message of "a<b" is sent as "a&lt;b".
	 */
	static String makePostBody(int i) {
		String post = SHARE_FILES_TEMPLATE;
		post = post.replace("$sharename", escapeXml(_items[i].sharename));
		post = post.replace("$sharename", escapeXml(_items[i].sharename));
		post = post.replace("$path", escapeXml(_items[i].path));
		post = post.replace("$needlogin", escapeXml(_items[i].needlogin));
		post = post.replace("$people", escapeXml(_items[i].people));
		post = post.replace("$message", escapeXml(_items[i].message));
		post = post.replace("$body", escapeXml(_items[i].body));
		post = post.replace("$from", escapeXml(_items[i].from));
		post = post.replace("$type", escapeXml(_items[i].type));
		post = post.replace("$intent", escapeXml(_items[i].intent));
		post = post.replace("$needshort", escapeXml(_items[i].needshort));
		
		return post;
	}
	
	/**
	 * Authenticates every item's request with the first item's from value and the stored password.
	 */
	static HPSharingApiResponse callShare(int index)
	{
		return HPSharingApiCall.getSharingApiResponse(_items[0].from, _psw, _url, makePostBody(index));		
	}

	public static void showAlert( String msg) {
		new AlertDialog.Builder(_context)
			.setTitle(msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) { 
	        	 // Here _context must be an Activity. OK closes it only for the "qualelia" intent.
	        	 if (_items[0].intent.equals("qualelia"))
	        		 ((Activity)_context).finish();
	         }
	     })
			.create()
			.show();

	}

	
	public static void querySharingApi() {
		new AsyncTask<Integer, Integer, HPSharingApiResponse>() {
			@Override
			protected void onPostExecute(HPSharingApiResponse result) {
				_dialog.dismiss();
				if (result != null) {
					if (result.ErrorCode==0) {
						_items[_current].response=result;
						_current++;
						if (_current<_items.length) {
							querySharingApi();
						} else {
							// Only the first item's intent decides how the finished batch is
							// reported.
							if (_items[0].intent.equals("qualelia")) {
								showAlert( _context.getString(R.string.shared));
							} else {
								try {
									new HPEmailComposer( (Activity)_context, 
														 new MimeTypes(), EMAIL_ACTIVITY).composeLink(_items);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(_context, R.string.send_not_available, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else 
						Toast.makeText(_context, R.string.cant_share, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(_context, R.string.cant_share, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected HPSharingApiResponse doInBackground(Integer... params) {
				return callShare(_current);
			}
		}.execute();
	}
}
