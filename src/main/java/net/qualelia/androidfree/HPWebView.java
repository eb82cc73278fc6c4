/*
 * Shows the path from the intent extra in a WebView with JavaScript turned off.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HPWebView extends Activity {
	private WebView wv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hpwebview);
		wv = (WebView)findViewById(R.id.webview); 
		wv.getSettings().setJavaScriptEnabled(false);
		// getStringExtra returns null when the extra is missing, and that value goes to loadUrl.
		String filePath=getIntent().getStringExtra("net.qualelia.androidfree.FILE_PATH");
		wv.loadUrl(filePath); 
	}
}
