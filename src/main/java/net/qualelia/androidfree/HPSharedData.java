/*
 * Holds app-wide session state in one lazily created singleton: the credentials, the loaded share
 * list, the current local and remote folders and share URL, the remote and local caching file
 * systems, and a few UI flags and the display scale. Credentials come either from requestShareList
 * or, lazily in getCreds, from the "HPPrefs" preferences. createCachingRemoteFS uses them to build
 * WebDAV-backed caches, which getCacheForFile picks or makes per file. requestShareList returns a
 * cached list while it still matches the credentials and URL; otherwise it runs one background
 * fetch per credentials/URL pair and queues callbacks that arrive while that fetch is pending.
 * Loading a list also points the current remote share at its first remote share.
 */
package net.qualelia.androidfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.qualelia.androidfree.rpc.HPXMLRPC;
import net.qualelia.androidfree.rpc.Share;
import net.qualelia.androidfree.rpc.ShareList;
import net.qualelia.androidfree.sharelib.HPCachingFileSystem;
import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPLocalFileSystem;
import net.qualelia.androidfree.sharelib.HPUtils;
import net.qualelia.androidfree.sharelib.HPWebDavFileSystem;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.sharelib.IHPFileSystem;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class HPSharedData {
	
	private static final String TAG = "HPSharedData";

	private UsernamePasswordCredentials mCredentials = null;
	private ShareList mShareList;
	private String currentLocalFolder = "/";
	private String currentRemoteFolder = "/";
	private String currentRemoteShareURL = "";
	private IHPCachingFileSystem remoteFS;
	private IHPCachingFileSystem localFS;
	/**
	 * Initialised by calling getInstance during class loading, which finds the field null and
	 * builds the single instance; later getInstance calls return that same object.
	 */
	private static HPSharedData instance = getInstance();
	private int serverPort;
	private float scale;

	private boolean inDemoMode = false;
	private boolean inVideoStreamMode = false;
	
	private boolean mNewlyRegisteredUserNeedsWelcome = false;
	
	public static synchronized HPSharedData getInstance() {
		if (instance == null)
			instance = new HPSharedData();		
		return instance;
	}
	
	/**
	 * False until a share list has been loaded or set.
	 */
	public boolean hasRemote() {
		return mShareList != null && mShareList.hasRemote();
	}
	
	/**
	 * Local files go to the shared local file system. For a remote file, the stored remoteFS is
	 * reused only when its root URL equals the file's. Otherwise a new caching file system is made
	 * for that root and returned without being stored, so each call for another root builds a new
	 * one.
	 */
	public IHPCachingFileSystem getCacheForFile(HPFile file, Context ctx) {
		IHPCachingFileSystem cacheForFile = null;
		if (file.isLocalFile())
			cacheForFile = getLocalFS();
		else {
			if (remoteFS != null && remoteFS.getRootURL().equals(file.getRootURL()))
				cacheForFile = remoteFS;
			else {
				cacheForFile = createCachingRemoteFS(file.getRootURL(), ctx);
			}
		}
		return cacheForFile;
	}
	
	/**
	 * Wraps a WebDAV file system for rootURL in a cache bound to ctx, using getCreds, which may
	 * fall back to stored preferences or give null.
	 */
	public IHPCachingFileSystem createCachingRemoteFS(URL rootURL, Context ctx) {
		Credentials creds = getCreds();
		IHPFileSystem fs = new HPWebDavFileSystem(rootURL, creds);
		HPCachingFileSystem cfs = new HPCachingFileSystem(fs, ctx);
		return cfs;		
	}
	 
	/**
	 * Reads the "video.stream" preference (false when absent) and copies it into the in-memory
	 * flag that isInVideoStreamMode returns afterwards.
	 */
	public boolean isInVideoStreamingMode(SharedPreferences settingsPrefs) {
		boolean inVideoStreaming = settingsPrefs.getBoolean("video.stream", false);
		setInVideoStreamMode(inVideoStreaming);
		return inVideoStreaming;
	}
	
	public boolean isInVideoStreamMode() {
		return inVideoStreamMode;
	}

	public void setInVideoStreamMode(boolean inVideoStreamMode) {
		this.inVideoStreamMode = inVideoStreamMode;
	}

	public boolean isCredsSet(SharedPreferences settingsPrefs) {
		return getStoredCreds(settingsPrefs) != null;
	}
	
	/**
	 * Returns null unless both the stored user name and password are non-empty per
	 * HPUtils.isEmpty; both default to "" when the keys are missing, so a saved name with no saved
	 * password gives null.
	 */
	public UsernamePasswordCredentials getStoredCreds(SharedPreferences settingsPrefs) {
		String uNameVal = getStoredUserName(settingsPrefs);
		String passVal = getStoredPassword(settingsPrefs);
		
		if (HPUtils.isEmpty(uNameVal) || HPUtils.isEmpty(passVal))
			return null;
		
		return new UsernamePasswordCredentials(uNameVal, passVal);
	}

	/**
	 * Defaults to true when the "user.rememberpass" key was never written.
	 */
	public boolean isCredsRemembered(SharedPreferences settingsPrefs) {
		return settingsPrefs.getBoolean("user.rememberpass", true);
	}

	public String getStoredUserName(SharedPreferences settingsPrefs) {
		return settingsPrefs.getString("uname", "");
	}

	public String getStoredPassword(SharedPreferences settingsPrefs) {
		return settingsPrefs.getString("pass", "");
	}

	/**
	 * Fetches the list over XML-RPC. When the list has a remote share, the current remote share
	 * URL becomes that share's URL and the remote folder is reset to "/". Failures propagate to
	 * the caller as HPIOException.
	 */
	private ShareList loadShareList(String shareListURL, UsernamePasswordCredentials credentials) throws HPIOException {
		HPLog.d(TAG, "Loading share list");
		ShareList shareList;
		shareList = HPXMLRPC.getShares(shareListURL, credentials);
		Share firstRemote = shareList != null  ? shareList.getFirstRemote() : null;
		if (firstRemote != null) {
			setCurrentRemoteShareURL(firstRemote.url);
			setCurrentRemoteFolder("/");
		}
		HPLog.d(getClass().getName(), "Done getting shares");
		return shareList;
	}
	
	/**
	 * Called either synchronously from requestShareList or from the fetch task's onPostExecute on
	 * the main thread.
	 */
	public interface ShareListCallback {
		public void onShareListLoad(ShareList result);
		public void onShareListLoadFailure(Throwable cause);
	}
	
	/**
	 * Used by the fetch logic to cache parameters to get a unique key for the credentials and url that
	 * are being requested.
	 */
	private static class ShareListFetchParameters {
		public UsernamePasswordCredentials credentials;
		public String shareListURL;
		
		public ShareListFetchParameters(
			UsernamePasswordCredentials credentials,
			String shareListURL)
		{
			this.credentials = credentials;
			this.shareListURL = shareListURL;
		}
		
		/**
		 * With null credentials on this side only the other's credentials are compared; otherwise
		 * credentials and then URL must both be equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ShareListFetchParameters))
				return false;
			ShareListFetchParameters other = (ShareListFetchParameters) o;
			if (this.credentials == null)
				return other.credentials == null;
			if (!this.credentials.equals(other.credentials))
				return false;
			if (shareListURL == null)
				return other.shareListURL == null;
			return this.shareListURL.equals(other.shareListURL);
		}
		
		/**
		 * Hashes only the credentials, which equals always compares, so equal parameters hash
		 * alike.
		 */
		@Override
		public int hashCode() {
			return credentials == null ? 0 : credentials.hashCode();
		}
	}
	
	/**
	 * Fetches in flight, keyed and valued by the same parameters; an entry is added before the
	 * task starts and removed in the task's finally block whether it succeeded or failed.
	 */
	private ConcurrentMap<ShareListFetchParameters, ShareListFetchParameters>
		mPendingShareListFetchParameters =
			new ConcurrentHashMap<ShareListFetchParameters, ShareListFetchParameters>();
	/**
	 * Callbacks from requests that found a fetch already running; guarded by the instance lock and
	 * drained by whichever fetch task finishes next, whatever its parameters.
	 */
	private HashSet<ShareListCallback> mShareListCallbacks =
		new HashSet<ShareListCallback>();
	
	/**
	 * Stores the credentials first, even null ones. Null credentials fail at once with the
	 * invalid-credentials error, and a cached list valid for these credentials and URL is returned
	 * at once. Otherwise a new fetch starts, unless one with equal parameters is pending; then the
	 * callback waits in mShareListCallbacks. For example, with two quick calls for the same user,
	 * the first starts the task, the second is queued, and both are called when the task ends.
	 */
	public synchronized void requestShareList(final UsernamePasswordCredentials credentials, final ShareListCallback callback) {
		final String shareListURL = HPUtils.getShareListURL();
		final ShareListFetchParameters shareListFetchParameters =
			new ShareListFetchParameters(credentials, shareListURL);
		HPLog.d(
			TAG,
			"requestShareList(" +
				(credentials != null ? credentials.getUserName() : "(null)") +
				", " +
				callback +
				"); URL: " + shareListURL);
		setCreds(credentials);
		if (credentials == null) {
			if (callback != null)
				callback.onShareListLoadFailure(new HPIOException(R.string.shareload_invalidcredentials));
		} else if (
			mShareList != null &&
			mShareList.isValidForCredentialsAndURL(credentials, shareListURL))
		{
			HPLog.d(TAG, "Not refetching share list: " + mShareList);
			if (callback != null)
				callback.onShareListLoad(mShareList);
		} else {
			if (mShareList != null)
				HPLog.d(
					TAG,
					"Current share list credentials for " + mShareList.getCredentials().getUserName() +
						" not valid for request: " + credentials.getUserName());
			if (mPendingShareListFetchParameters.get(shareListFetchParameters) == null) {
				mPendingShareListFetchParameters.put(shareListFetchParameters, shareListFetchParameters);
				new AsyncTask<Integer, Integer, ShareList>() {
					
					private Throwable mFailCause;
	
					@Override
					protected ShareList doInBackground(Integer... params) {
						try {
							// Runs off the main thread; the list is published under the instance
							// lock, the same lock requestShareList holds while it reads
							// mShareList.
							ShareList shareList = loadShareList(shareListURL, credentials);
							synchronized (HPSharedData.this) {
								if (mPendingShareListFetchParameters.get(shareListFetchParameters) != null)
									mShareList = shareList;
							}
							return shareList;
						} catch (Throwable e) {
							Log.e(TAG, "Share list fetch failed", e);
							mFailCause = e;
							return null;
						} finally {
							// Removing the entry here, on success or failure, lets the next
							// request with the same parameters start a new fetch.
							mPendingShareListFetchParameters.remove(shareListFetchParameters);
						}
					}
					
					@Override
					protected void onPostExecute(ShareList result) {
						// A null result with no recorded exception calls no callbacks and leaves
						// queued ones waiting for a later fetch.
						if (result == null) {
							if (mFailCause != null) {
								if (callback != null)
									callback.onShareListLoadFailure(mFailCause);
								synchronized (HPSharedData.this) {
									// Queued callbacks get the same failure and are then cleared
									// so each is called once.
									for (ShareListCallback cb : mShareListCallbacks)
										cb.onShareListLoadFailure(mFailCause);
									mShareListCallbacks.clear();
								}
							}
						}
						else {
							if (callback != null)
								callback.onShareListLoad(result);
							synchronized (HPSharedData.this) {
								for (ShareListCallback cb : mShareListCallbacks) {
									cb.onShareListLoad(result);
								}
								mShareListCallbacks.clear();
							}
						}
					}					
					
				}.execute();
			} else {
				HPLog.d(TAG, "Fetch already scheduled for share list for: " + credentials.getUserName());
				if (callback != null)
					mShareListCallbacks.add(callback);
			}
		}
	}

	public ShareList getShareList() {
		return mShareList;
	}

	public void setShareList(ShareList shareList) {
		this.mShareList = shareList;
	}
	
	public void setCreds(UsernamePasswordCredentials pCreds) {
		mCredentials = pCreds;
	}
	
	/**
	 * Lazily fills the live credentials from the "HPPrefs" private preferences through
	 * HPUtils.activeContext, which must already be set. The result stays null when no full
	 * name/password pair is stored, and the lookup repeats on each later call until one is.
	 */
	public UsernamePasswordCredentials getCreds() {
		if (mCredentials == null) {
			HPLog.d(TAG, "no live creds, trying to populate with stored creds...");
			SharedPreferences settingsPrefs = HPUtils.activeContext.getSharedPreferences("HPPrefs", Context.MODE_PRIVATE);
			if (getStoredCreds(settingsPrefs) == null) {
				HPLog.d(TAG, "No stored creds in shared preferences, creds remain null");
			}
			else
				setCreds(getStoredCreds(settingsPrefs));
		}
		return mCredentials;
	}	
	
	public void setCurrentLocalFolder(String currentLocalFolder) {
		this.currentLocalFolder = currentLocalFolder;
	}
	
	public String getCurrentLocalFolder() {
		return currentLocalFolder;
	}
	
	/**
	 * Resolves the current folder against FileUtils.LOCAL_STORE_ROOT with java.io.File.
	 */
	public String getCurrentAbsoluteLocalPath() {
		return new File(FileUtils.LOCAL_STORE_ROOT, currentLocalFolder).toString();
	}

	public void setCurrentRemoteFolder(String currentRemoteFolder) {
		this.currentRemoteFolder = currentRemoteFolder;
	}
	
	public String getCurrentRemoteFolder() {
		return currentRemoteFolder;
	}

	public void setCurrentRemoteShareURL(String currentRemoteShareURL) {
		this.currentRemoteShareURL = currentRemoteShareURL;
	}
	
	public String getCurrentRemoteShareURL() {
		return currentRemoteShareURL;
	}

	public void setRemoteFS(IHPCachingFileSystem remoteFS) {
		this.remoteFS = remoteFS;
	}

	public IHPCachingFileSystem getRemoteFS() {
		return remoteFS;
	}

	/**
	 * Only drops the remote cache, so getCacheForFile builds a fresh one for the next remote file;
	 * the local file system is kept.
	 */
	public void clearCaches() {
		remoteFS = null;
	}
	
	/**
	 * Created on first use and then reused for every local file.
	 */
	public IHPCachingFileSystem getLocalFS() {
		if (localFS == null)
			localFS = new HPLocalFileSystem();
		return localFS;
	}

	public boolean isInDemoMode() {
		return inDemoMode;
	}

	public void setInDemoMode(boolean inDemoMode) {
		this.inDemoMode = inDemoMode;
	}

	public void setNewlyRegisteredUserNeedsWelcome(boolean needsWelcome) {
		this.mNewlyRegisteredUserNeedsWelcome = needsWelcome;
	}
	
	public boolean getNewlyRegisteredUserNeedsWelcome() {
		return this.mNewlyRegisteredUserNeedsWelcome;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}
	
	/**
	 * Rounds dp times scale to the nearest int. For example, scale 1.5 and 11 dp give 16.5
	 * + 0.5, which is 17. Until setScale is called, scale is 0 and this returns 0.
	 */
	public int dpToPx(int dp) {
		return (int)(dp * scale + 0.5f); 
	}
}
