package net.qualelia.androidfree.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import net.qualelia.androidfree.R;

/**
 * A Dialog with an HTML render frame and a button
 * 
 *
 */
public class HTMLDialog extends Dialog {

	/**
	 * the html view for displaying
	 */
	private WebView mWebView;
	
	/**
	 * close button
	 */
	private Button mCloseButton;
	
	/**
	 * runnable for when closing pressed
	 */
	private Runnable mOnCloseRunnable;
	
	/**
	 * Constructor
	 * @param ctx who owns
	 */
	public HTMLDialog(Context ctx) {
		super(ctx);
		// Must come before setContentView. Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.htmldialog);
		mCloseButton = (Button) findViewById(R.id.htmldialog_closebutton);
		// Set the Button listener. Then you can make upper tasks like closing etc.
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the extra runnable runs.
				dismiss(); // basic
				if (mOnCloseRunnable != null) {
					mOnCloseRunnable.run(); // for additional features
				}
			}
		});
	}
	
	/**
	 * Loads a URL in the webview
	 * @param resourceURL URL to be loaded into WebView
	 */
	public void loadResource(String resourceURL) {
		if (mWebView == null) {
			// Looked up on first load only and reused after that.
			mWebView = (WebView) findViewById(R.id.htmldialog_webview);
		}
		mWebView.loadUrl(resourceURL);
	}
	
	/**
	 * set  a runnable for when close button is pressed
	 * @param close runnable to be executed when the dialog is closed
	 */
	public void setOnCloseRunnable(Runnable close) {
		// Passing null leaves the close button only dismissing the dialog.
		mOnCloseRunnable = close;
	}
}
