/*
 * Opens a file browser on a WebDAV share whose URL comes from the intent. It reuses the shared
 * caching remote file system when that already points at the same root URL. Otherwise it builds a
 * WebDAV file system with the stored credentials, wraps it in a cache and stores it in
 * HPSharedData for later browsers.
 */
package net.qualelia.androidfree;

import java.net.URL;

import net.qualelia.androidfree.sharelib.HPCachingFileSystem;
import net.qualelia.androidfree.sharelib.HPWebDavFileSystem;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.sharelib.IHPFileSystem;

import org.apache.commons.httpclient.Credentials;

public class HPRemoteFileBrowser extends HPFileBrowser {
	@Override
	protected IHPCachingFileSystem initHPBrowser() {

		String shareURL = getIntent().getStringExtra("net.qualelia.androidfree.SHARE_URL");
		IHPCachingFileSystem remoteFS = null;

		try {
			URL rootURL = new URL(shareURL);
			remoteFS = sdata.getRemoteFS();

			// A null cached system, or one rooted at a different URL, is replaced.
			if ((remoteFS == null) ||
				!remoteFS.getRootURL().equals(rootURL)) {
				Credentials creds = sdata.getCreds();
				IHPFileSystem fs = new HPWebDavFileSystem(rootURL, creds);
				HPCachingFileSystem cfs =
					new HPCachingFileSystem(fs, getApplicationContext());
				sdata.setRemoteFS(cfs);
				remoteFS = cfs;
			}

		} catch(Exception e) {
			e.printStackTrace();
			// A missing or malformed SHARE_URL, or any failure while building the file system,
			// ends here and returns null.
			remoteFS = null;
		}

		return remoteFS;
	}
}
