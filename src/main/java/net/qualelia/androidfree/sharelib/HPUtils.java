/*
 * Static helpers for the sharing code: a process-wide active Context with lazily opened private
 * SharedPreferences, credentials and service URLs read from those preferences, URL path slash
 * handling and percent-coding, date and number parsing with fallbacks, stream and file copying,
 * selection descriptions, filename checks and a browser launch for upgrading. The preference
 * accessors depend on setActiveContext or runWithActiveContext having been called first.
 * initActivePreferences opens the store from activeContext, and the getters and setters then read
 * activePreferences. Changing or clearing the context drops the cached store, so the next access
 * reopens it from the new context.
 */
package net.qualelia.androidfree.sharelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.R;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HPUtils
{
    /**
     * Looks up a public method, inherited ones included, by reflection; any failure such as a
     * missing signature yields null instead of an exception, so callers must test for null.
     */
    public static Method findMethod(Class<?> c, String name, Class<?>... parameterTypes) {
        Method method = null;

        try {
            method = c.getMethod(name, parameterTypes);
        } catch (Exception ex) {
        }

        return method;
    }

    /**
     * Currently active Android context. Used to look up static values. Set the context to be active immediately after
     * creating it.
     */
    public static Context activeContext;
    /**
     * Opened on first use by initActivePreferences and reset to null whenever the active context
     * changes.
     */
    private static SharedPreferences activePreferences;
    
    /**
     * The pattern's Z reads only numeric offsets such as +0000, which is why parseDate rewrites a
     * trailing "Z" before using it.
     */
    private static final SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Fixed to the US locale so that English day and month names parse whatever the device
     * language is.
     */
    private static final SimpleDateFormat IIS_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    
    /**
     * Set the currently active context to newActiveContext. newActiveContext will be used for looking up
     * Android properties, preferences, etc.
     * 
     * To set an activity as the active activity:
     *      setActiveContext(getActivity())
     * 
     * To restore the previous context (usually in destroyActivity()):
     *      setActiveContext(null)
     *      
     * @param newActiveContext
     */
    public static void setActiveContext(Context newActiveContext) {
    	// Only a real change drops the cached preferences; setting the same context again keeps
    	// them.
    	if (activeContext != newActiveContext) {
	    	activeContext = newActiveContext;
	    	activePreferences = null;
    	}
    }
    
    /**
     * Set the active context to null if this context is already the active context.
     * It is usually a bad idea to use this method if you have not called setActiveContext(context)
     * because some other context may be active.
     * 
     * See also runWithActiveContext(context, runnable).
     * 
     * @param oldActiveContext
     */
    public static void clearActiveContext(Context oldActiveContext) {
    	// Identity comparison leaves any context that replaced this one active, so a caller whose
    	// context is stale cannot clear another caller's.
    	if (activeContext == oldActiveContext) {
    		activeContext = null;
    		activePreferences = null;
    	}
    }
    
    /**
     * Set the specified context as the active context, then run the specified runnable,
     * then restore the previous active context if it exists.
     * 
     * @param ctx
     * @param run
     */
    public static void runWithActiveContext(Context ctx, Runnable run) {
    	// The previous context, possibly null, is restored even if run throws, so nested calls
    	// unwind in order.
    	Context oldContext = activeContext;
    	
    	setActiveContext(ctx);
    	
    	try {
    		run.run();
    	} finally {
    		setActiveContext(oldContext);
    	}
    }
    
    private static final void initActivePreferences() {
    	// Callers must set an active context first: with none, activePreferences stays null and
    	// the accessors below dereference it.
    	if (activePreferences == null && activeContext != null) {
    		activePreferences = activeContext.getSharedPreferences("HPPrefs", Context.MODE_PRIVATE);
    	}
    }
    
    public static String getPreference(String preferenceName, String defaultValue) {
    	initActivePreferences();
    	return activePreferences.getString(preferenceName, defaultValue);
    }
    
    public static boolean getPreference(String preferenceName, boolean defaultValue) {
    	initActivePreferences();
    	return activePreferences.getBoolean(preferenceName, defaultValue);
    }
    
    public static String getPreference(String preferenceName) {
    	// Returns null when the key was never stored.
    	return getPreference(preferenceName, null);
    }
    
    public static UsernamePasswordCredentials getDemoUserCredentials() {
    	return new UsernamePasswordCredentials("demo@mail.example", "DEMO_PASSWORD");
    }
    
    public static UsernamePasswordCredentials getCurrentUserCredentials() {
    	String username = getPreference("uname");
    	String password = getPreference("pass");
    	// Both stored values must contain a non-blank character; otherwise the result is null and
    	// callers must handle that.
    	return (!isEmpty(username) && !isEmpty(password))
    			? new UsernamePasswordCredentials(username, password)
    			: null;
    }
    
    public static void setPreference(String prefsName, boolean value) {
		initActivePreferences();
		SharedPreferences.Editor editor = activePreferences.edit();
		editor.putBoolean(prefsName, value);
		// commit writes synchronously; its boolean result is not checked here.
		editor.commit();
	}
    
    public static void setPreferences(String... preferencePairs) {
    	initActivePreferences();
    	SharedPreferences.Editor editor = activePreferences.edit();
    	// Arguments are read as key, value, key, value; an odd count makes the last key read past
    	// the array, which throws before commit, so nothing is saved.
    	for (int i = 0, n = preferencePairs.length; i < n; i += 2)
    		editor.putString(preferencePairs[i], preferencePairs[i+1]);
    	editor.commit();
    }
    
    public static void saveCredentials(String username, String password) {
    	// Both values go into one commit, so they are stored together.
    	setPreferences("uname", username, "pass", password);
    }
    
    public static String getSharingApiURL() {
    	// Each URL getter returns the stored override for its key if present, else its built-in
    	// default.
    	return getPreference("url.shareingapi", "https://app.service.example/Sharing/Share/");
    }
    
    public static String getShareListURL() {
    	return getPreference("url.sharelist", "https://dav.service.example/configuration/WebDavShares");
    }
    
    public static String getUserRegistrationURL() {
    	return getPreference("url.registration", "https://app.service.example/SignUp/ApplePhoneSignUp");
    }
    
    public static String getUserExistenceCheckURL() {
    	return getPreference("url.usercheck", "https://app.service.example/SignUp/ApplePhoneUserExists");
    }
    
    public static String getSubscriptionURL() {
        return getPreference("url.subscription", "https://dav.service.example/Subscription");
    }
    public static boolean getVideoStreamingMode() {
        return getPreference("video.stream", false);
    }

    public static boolean isCredsRemembered() {
    	HPLog.d(TAG, TAG + " isCredsRemembered called");
    	// Defaults to true when the preference was never written.
    	return getPreference("user.rememberpass", true);
    }
    /**
     * Encodes path as a URL path. All characters are encoded except for forward slashes; double-encoding will occur if path has already
     * been encoded.
     * @param path
     */
    public static String encodeURLPath(String path) {
		try {
			// URLEncoder does form encoding, so %2F is turned back into "/" and the "+" it writes
			// for spaces becomes %20; e.g. "my dir/a+b" gives "my%20dir/a%2Bb", the literal plus
			// having already become %2B.
			return URLEncoder.encode(path, "UTF-8")
					.replaceAll("%2F", "/")
					.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    public static String decodeURLPath(String path) {
    	try {
			// URLDecoder also turns "+" into a space, so a literal plus must arrive as %2B.
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    public static String stripLeadingSlash(String path) {
    	// Only one leading slash is removed, so "//a" becomes "/a"; null passes through.
    	return (path == null || !path.startsWith("/")) ? path : path.substring(1);
    }
    
    public static String stripTrailingSlash(String path) {
    	return (path == null || !path.endsWith("/")) ? path : path.substring(0, path.length() - 1);
    }

    public static String stripPrefixesAndSlash(String path) {
    	// a "scheme://" prefix and the share name after it are removed from the sub path
    	int iSlashes = path.indexOf("://");
    	if (iSlashes!= -1) { // path has a scheme prefix
    		iSlashes += 3; // index just past "://"
    		iSlashes = path.indexOf("/", iSlashes); // first slash after the share name
    		// -1 when nothing follows the share name
    		if (iSlashes >= 3) {
    			return stripTrailingSlash(path.substring(iSlashes));	
    		}
    	}
	    return stripTrailingSlash(path);
    }
    
    public static String stripSlashes(String path) {
    	return stripLeadingSlash(stripTrailingSlash(path));
    }
    
    public static String addSlashPrefix(String path) {
    	return (path == null || path.startsWith("/")) ? path : "/" + path;
    }
    
    public static String addSlashSuffix(String path) {
    	return (path == null || path.endsWith("/")) ? path : path + "/";
    }
    
    public static String catpath(String a, String b) {
    	// catpath("a/", "/b") and catpath("a", "b") both give "a/b"; a second leading slash on b
    	// would survive.
    	return addSlashSuffix(a) + stripLeadingSlash(b);
    }
    
    public static boolean pathsEqual(String a, String b) {
    	// Only one trailing slash is ignored on each side; a must not be null, because equals is
    	// called on it.
    	return stripTrailingSlash(a).equals(stripTrailingSlash(b));
    }
    
    public static String decodeURLString(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(HPUtils.class.getName(), "Unsupported encoding: UTF-8", e);
			return null;
		}
	}
    
    public static Date parseDateWithFormat(String dateStr, DateFormat df) {
    	Date date = null;
    	try {
    		// A ParseException yields null; DateFormat.parse reads from the start of the string
    		// and need not consume all of it.
    		date = df.parse(dateStr);
    	} catch (ParseException pe) {
    	}
    	return date;
    }
    
    public static Date parseDate(String dateStr) {
    	// A UTC "Z" suffix becomes "+0000" so the ISO pattern can read it, e.g. a value ending
    	// ":00Z" ends ":00+0000"; dateStr must not be null.
    	if (dateStr.endsWith("Z"))
    		dateStr = dateStr.substring(0, dateStr.length() - 1) + "+0000";
    	
    	Date d = HPUtils.parseDateWithFormat(dateStr, ISO8601_DATE_FORMAT);
    	// When the ISO attempt returns null the HTTP-style pattern is tried, and null comes back
    	// if neither parses.
    	if (d == null)
    		d = HPUtils.parseDateWithFormat(dateStr, IIS_DATE_FORMAT);
    	
    	return d;
    }
    
    public static long parseLong(String numstr, long onFail) {
    	try {
    		// Non-numeric, out-of-range and null input all raise NumberFormatException and so
    		// return onFail.
    		return Long.parseLong(numstr);
    	} catch (NumberFormatException nfe) {
    		return onFail;
    	}
    }

	public static boolean isEmpty(String token)
	{
		// Whitespace-only strings count as empty.
		return token == null || token.trim().length() == 0;
	}
    
    public static String tagmsg(String tag, String msg) {
    	// No space is inserted: tagmsg("X", "hi") gives "[X]hi", and a null tag gives just msg.
    	return (tag != null ? "[" + tag + "]" : "") + msg;
    }
    
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
    	byte[] buf = new byte[1024];
    	int nread;
    	long nbytes = 0;
    	// Copies until end of stream and returns the byte count; both streams stay open and
    	// nothing is flushed, so the caller owns closing and flushing.
    	while ((nread = in.read(buf)) != -1) {
    		out.write(buf, 0, nread);
    		nbytes += nread;
    	}
    	return nbytes;
    }
    
    public static String slurpStream(InputStream is, String encoding) throws IOException {
    	// Decodes with the named charset; closing the reader also closes is, and close errors are
    	// ignored.
    	BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
    	try {
    		StringBuilder out = new StringBuilder();
    		char[] buf = new char[1024];
    		int nread;
    		while ((nread = br.read(buf)) != -1) {
    			out.append(buf, 0, nread);
    		}
    		return out.toString();
    	} finally {
    		try {
    			br.close();
    		} catch (Exception e) {
    		}
    	}
    }
    
    public static long copyFile(File src, File dst) throws IOException {
		// dst is opened, and so truncated, before src; if opening src fails, the finally still
		// closes the output.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dst));
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(src));
			return HPUtils.copyStream(bis, bos);
		} finally {
			try {
				// Closing the buffered stream flushes its remaining bytes into dst.
				bos.close();
			} catch (IOException e) {
			}
			try {
				if (bis != null)
					bis.close();
			} catch (IOException e) {
			}
		}
    }
    
    public static long copyStreamToFile(InputStream src, File dst) throws IOException {
    	// Only the file stream is closed here, which flushes the 8192-byte buffer; src stays open
    	// for the caller to close.
    	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dst), 8192);
    	try {
    		return copyStream(src, bos);
    	} finally {
    		try {
    			bos.close();
    		} catch (IOException e) {
    		}
    	}
    }
    
    public static <X> String joinC(String separator, Collection<X> pieces) {
    	StringBuilder builder = new StringBuilder();
    	for (X piece : pieces) {
    		// Because the test is on the builder's length, a separator is skipped while everything
    		// appended so far renders as empty text.
    		if (builder.length() > 0)
    			builder.append(separator);
    		builder.append(piece);
    	}
    	return builder.toString();
    }
    
    public static String getSelectedFilesDescription(Collection<HPFile> selectedFiles) {
    	// No selection gives an empty string.
    	if (selectedFiles.isEmpty())
    		return "";
    	
    	ArrayList<HPFile> files = new ArrayList<HPFile>();
    	ArrayList<HPFile> folders = new ArrayList<HPFile>();
    	
    	for (HPFile f : selectedFiles)
    		(f.isDirectory() ? folders : files).add(f);
    
    	int nfiles = files.size();
    	int nfolders = folders.size();
    	int totalSelected = nfiles + nfolders;
    	
    	String desc;
    	
    	// Example: two folders and one file give "2 folders and 1 file"; three files alone give "3
    	// files".
    	if (totalSelected > 1) {
    		ArrayList<String> pieces = new ArrayList<String>();
	    	if (nfolders > 0)
	    		pieces.add(String.format("%d folder%s", nfolders, (nfolders > 1 ? "s" : "")));
	    	if (nfiles > 0)
	    		pieces.add(String.format("%d file%s", nfiles, (nfiles > 1 ? "s" : "")));
	    	desc = joinC(" and ", pieces);
    	} else {
    		// Exactly one item: its name in double quotes.
    		desc = "\"" + (nfiles > 0 ? files.get(0).getName() : folders.get(0).getName()) + "\"";
    	}
    	
    	return desc;
    }
    
    public static String stripFilenameUnsafeCharacters(String rawFilename) {
    	// Removes runs of slash, question mark, asterisk and backslash and keeps everything else,
    	// e.g. "a/b?.txt" becomes "ab.txt".
    	return (rawFilename == null) ? null : rawFilename.replaceAll("[/?*\\\\]+", "");
    }
    
    /**
     * Use ro.product.model to create a version that's easy to understand
     */
    public static String getDeviceName() {
    	String rawDeviceName = Build.MODEL;
    	// "sdk" in any case becomes "Device". Any other value is returned as is.
    	if ("sdk".equalsIgnoreCase(rawDeviceName)) {
    		rawDeviceName = "Device";
    	}
    	return rawDeviceName;
    }
    
    public static void copyLocalFile(File src, File target) throws IOException {
    	if (src.isDirectory()) {
    		// Directories are recreated under target and filled recursively; listFiles returns
    		// null for an unreadable directory, leaving target empty, and the mkdirs result is not
    		// checked.
    		target.mkdirs();
    		File[] children = src.listFiles();
    		if (children != null)
	    		for (File child : children)
	    			copyLocalFile(child, new File(target, child.getName()));
    	} else {
    		copyFile(src, target);
    	}
    }
    
    public static String lastURLPathComponent(URL url) {
		// Example: a path "/a/My%20Share/" loses its trailing slash, File.getName takes
		// "My%20Share" and decoding gives "My Share".
		String path = stripTrailingSlash(url.getPath());
		return decodeURLPath(new File(path).getName());
	}
    
    /**
     * Translates an exception into a user-friendly message.
     * @param res
     * @param e
     */
    public static String friendlyExceptionMessage(Resources res, Exception e) {
    	if (e instanceof HPIOException) {
    		HPIOException io = (HPIOException)e;
    		// Only HTTP 401 gets a translated string; every other exception falls through to its
    		// own message, which may be null.
    		switch (io.getHTTPStatusCode()) {
    			case HttpStatus.SC_UNAUTHORIZED:
    				return res.getString(R.string.error_dav_unauthorized);
    		}
    	}
        
    	return e.getMessage();
    }
    
    /**
     * Same as Executors.newSingleThreadExecutor except threads are set to daemon mode.
     */
    public static ExecutorService newSingleThreadExecutor() {
    	// Daemon threads do not keep the process alive once all non-daemon threads have ended.
    	return Executors.newSingleThreadExecutor(new ThreadFactory() {
    		@Override
    		public Thread newThread(Runnable r) {
    			Thread t = new Thread(r);
    			t.setDaemon(true);
    			return t;
    		}
    	});
    }
    
    /**
     * If value is "1", this function returns true. Otherwise, this java.lang.Boolean.parseBoolean.
     * @param value
     */
    public static boolean parseBoolean(String value) {
    	// Only the "1" test trims: "1" and " 1 " are true, "TRUE" is true, but " true " and "yes"
    	// are false.
    	return value == null ? false : ("1".equals(value.trim()) ? true : Boolean.parseBoolean(value));
    }
    
    /**
     * If (value == null), this function returns null. Otherwise, it returns value.toString().
     * @param value
     */
    public static String toString(Object value) {
    	return value == null ? null : value.toString();
    }
    
    public static boolean toBoolean(Object value) {
    	// value must be a Boolean here and a Long in toLong; any other type throws
    	// ClassCastException.
    	return value == null ? false : (Boolean)value;
    }
    
    public static long toLong(Object value, long defval) {
    	return value != null ? (Long)value : defval;
    }
    
	public static String getShareName(HPFile file) {
		// Local files get a fixed label; remote ones use the decoded last path segment of their
		// root URL.
		if (file.isLocalFile() ) {
			return "Local";
		}
		URL shareURL = file.getRootURL();
		return HPUtils.lastURLPathComponent(shareURL);
	}
	
	public static String getPathTitle(HPFile file) {
		return file.getPath() + " :: " + getShareName(file);
	}

	public static String getHumanReadableSize(long bytes) {
		return FileUtils.getFileSizeStr(bytes);
	}
	
	public static String escapeXMLString(String string) {
		return string == null ? "" : StringEscapeUtils.escapeXml(string);
	}
	
	public static HPFile getEmailDownloadFile(HPFile targetFile) {
		// Local files are used in place; remote ones map to a file of the same name under the
		// email downloads root.
		return targetFile.isLocalFile()
			? targetFile
			: new HPFile(new File(FileUtils.getEmailDownloadsRoot(), targetFile.getName()));
	}
	
	public static boolean isValidFileName(String name) {
		if ((name == null) || (name.trim().length() < 1))
			return false;
		// A name is rejected if it holds any of these characters or has no non-blank character.
		CharSequence[] ILLEGAL_CHARACTERS = {"/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};
		for (CharSequence s : ILLEGAL_CHARACTERS)
			if (name.contains(s))
				return false;
		return true;
				
	}
	
	/**
	 * Logs in with the stored credentials and uses the "_qualelia_session" cookie as a token. If
	 * there is no token, it opens the pricing page instead.
	 */
	public static void PopWebUpgrade()
	{
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // If no credentials are stored this is null, so the getUserName call below throws
            // inside the inner try, is logged, and the token stays empty.
            UsernamePasswordCredentials mCredentials = getCurrentUserCredentials();
            String token = "";
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://app.service.example/authenticate");

                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(2);

                nvps.add(new BasicNameValuePair("login", mCredentials.getUserName()));
                nvps.add(new BasicNameValuePair("password", mCredentials.getPassword()));

                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // Only the cookies set by the login response matter, so the body is consumed
                    // and discarded.
                    entity.consumeContent();
                }
                List<Cookie> cookies = httpclient.getCookieStore().getCookies();
                if (!cookies.isEmpty()) {
                    // The first cookie whose name matches the session cookie, ignoring case,
                    // supplies the token.
                    for (int i = 0; i < cookies.size(); i++) {
                        String name = cookies.get(i).getName();
                        String value = cookies.get(i).getValue();
                        if (name.equalsIgnoreCase("_qualelia_session")) {
                            token = value;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("HPUtils", "Failed to get cookies: " + ex);
                ex.printStackTrace();
            }

            // An empty token, from a failed login, a missing cookie or any exception above, sends
            // the browser to the pricing page.
            if (token.length() == 0) {
                browserIntent.setData(Uri.parse("https://app.service.example/pricing"));
            } else {
                // The user name and the next URL are URI-encoded; the token is inserted as
                // received.
                String callUrl = String.format("https://app.service.example/authenticate?login=%1$s&token=%2$s&next=%3$s",
                        Uri.encode(mCredentials.getUserName()),
                        token,
                        Uri.encode("https://app.service.example/billing/upgrade?plan=premium"));
                browserIntent.setData(Uri.parse(callUrl));
            }
            // Any failure here, including a null activeContext, is logged by the outer catch and
            // not rethrown.
            activeContext.startActivity(browserIntent);
        } catch (Exception e) {
            Log.e("HPUtils", "Failed to navigate to subscription Url: " + e);
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Declared last but assigned during class initialisation, so it is set before
	 * isCredsRemembered can run.
	 */
	private static String TAG = "HPUtils";
}
