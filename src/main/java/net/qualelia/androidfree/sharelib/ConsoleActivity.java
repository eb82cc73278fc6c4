/*
 * Shows a placeholder text view and, on a background thread, exercises a WebDAV file system at a
 * fixed root: it lists the root folder, uploads the cow.txt asset there, then downloads it back
 * and compares it with the same asset. Results and mismatches go only to the log, and any
 * exception ends the sequence at that step.
 */
package net.qualelia.androidfree.sharelib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.qualelia.androidfree.HPLog;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class ConsoleActivity extends Activity {
	private TextView consoleView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		consoleView = new TextView(this);
		consoleView.setText("Cowmoo");
		setContentView(consoleView);
		
		// Network calls run on their own thread so they do not block the UI thread; the steps must
		// run in this order, since the download checks the file the upload just wrote.
		new Thread() {
			public void run(){
				try {
					URL rootURL = new URL("http://www.box.net/dav/");
					Credentials creds = new UsernamePasswordCredentials("user@mail.example",
							"PASSWORD");
					
					HPWebDavFileSystem fs = new HPWebDavFileSystem(rootURL, creds);
					testListFiles(fs, "/");
					testFileUpload(fs, "cow.txt", "/");
					testFileDownload(fs, "/cow.txt", "cow.txt");
				} catch (Exception e) {
					Log.e("ConsoleActivity", "Error: ", e);
					e.printStackTrace();
				}
			}
		}.start();
	}
	protected void testListFiles(IHPFileSystem fs, String path) throws HPIOException {
		HPLog.d("ConsoleActivity", "Listing files at " + path +
				" on " + fs.getRootURL());
		List<HPFile> files = fs.listFiles(fs.fileAt(path), false);
		HPLog.d("ConsoleActivity", "Found " + files.size() + " files");
		for(HPFile f : files) {
			HPLog.d("ConsoleActivity", "File: " + f +
					" (size: " + f.size() + "; created: " + f.dateCreated() + ", modified: " +
					f.lastModified() + ", dir: " + f.isDirectory() +")");
		}
	}
	protected void testFileUpload(IHPFileSystem fs, String localFile, String remoteDir) throws IOException {
		InputStream is = getResources().getAssets().open(localFile);
		try {
			// The size passed is whatever available() reports for the asset stream; the remote
			// path joins remoteDir and the asset name.
			fs.uploadFile(is, is.available(), fs.fileAt(HPUtils.catpath(remoteDir, localFile)),
					true, null, null);
		} finally {
			// Closed in finally so the asset stream is released even when the upload throws.
			is.close();
		}
	}
	
	protected void testFileDownload(IHPFileSystem fs, String remotePath, String referenceFile) throws IOException {
		String referenceText = HPUtils.slurpStream(
				getResources().getAssets().open(referenceFile),
				"UTF-8");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		fs.downloadFile(bos, fs.fileAt(remotePath), null, null);
		// Both sides are decoded as UTF-8, so the check compares text rather than raw bytes.
		String result = new String(bos.toByteArray(), "UTF-8");
		
		// A mismatch is only logged; the method returns normally either way.
		if (!result.equals(referenceText)) {
			Log.e("ConsoleActivity", "Contents of " +
					remotePath + " '" +
					result +
					"' do not match expected '" +
					referenceText + "'");
		} else {
			HPLog.d("ConsoleActivity", "Read " + remotePath + ": '" + result + "' as expected.");
		}
	}
}
