/*
 * Finds the app's hidden cache and e-mail download directories under external storage and creates
 * them when they are needed. It also has small helpers for deleting trees, reading extensions,
 * formatting sizes and trimming names. getCacheRoot and getEmailDownloadsRoot both go through
 * getAppDirectory, so every caller gets a directory that exists. The cleanup methods then list and
 * delete inside those roots. needCacheCleanup reports low free space on the cache's storage, and
 * deleteAllButLatestFiveFilesFromCacheRoot frees space by keeping only the newest plain files;
 * neither one calls the other.
 */
package net.qualelia.androidfree;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Local storage locations and small file helpers. The cache and the e-mail downloads live in
 * ".qualelia" at the store root, which the local browser hides.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * A static final, so it is read once when the class is initialised; a later change of storage
	 * location does not reach these paths.
	 */
	public static final String LOCAL_STORE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

	private static final String APP_DIR = ".qualelia";
	private static final String CACHE_DIR = "cache";
	private static final String EMAIL_DIR = "email";

	/**
	 * The cache is trimmed when less than this many bytes are free on its storage.
	 */
	private static final long CACHE_MIN_FREE_BYTES = 20L * 1024 * 1024;
	/**
	 * The number of newest plain files that deleteAllButLatestFiveFilesFromCacheRoot keeps; that
	 * method's name assumes the value is 5.
	 */
	private static final int CACHE_FILES_KEPT = 5;

	/**
	 * The directory is created if it is missing, so callers can write into it at once.
	 */
	public static File getCacheRoot() {
		return getAppDirectory(CACHE_DIR);
	}

	/**
	 * Remote files are downloaded here before they are attached to an e-mail. Created if missing.
	 */
	public static File getEmailDownloadsRoot() {
		return getAppDirectory(EMAIL_DIR);
	}

	private static File getAppDirectory(String name) {
		File dir = new File(new File(LOCAL_STORE_ROOT, APP_DIR), name);
		// The result of mkdirs is ignored because it is false both when the directory already
		// exists and when creation fails, so a failure only shows up when something is written
		// there.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Deletes everything in the e-mail downloads folder; the folder itself stays.
	 */
	public static void flushEmailFiles() {
		// listFiles gives null when the directory cannot be listed, for example when mkdirs
		// failed, and then nothing is deleted.
		File[] files = getEmailDownloadsRoot().listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	/**
	 * Deletes a file, or a directory with all of its contents.
	 * @return true if the file or directory is gone
	 */
	public static boolean deleteFile(File file) {
		// listFiles is null for a plain file, which ends the recursion there. A directory is
		// emptied first because File.delete removes only empty directories.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Only this file's own result is returned; the results of deleting the children are
		// ignored, though a failed child makes its parent's delete fail too.
		boolean deleted = file.delete();
		if (!deleted) {
			HPLog.d(TAG, "Could not delete " + file);
		}
		return deleted;
	}

	/**
	 * Returns the extension of the last path element with its leading dot, for example ".jpg" for
	 * "/a/b.jpg", or "" when the name has no dot.
	 */
	public static String getExtension(String path) {
		// Comparing against the last slash keeps a dot in a directory name from counting: "/a.b/c"
		// has its dot at 2 and its slash at 4, so the result is "". A hidden name such as "/a/.x"
		// gives ".x", and a trailing dot gives ".".
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot <= slash) {
			return "";
		}
		return path.substring(dot);
	}

	/**
	 * Same as getExtension without the dot: "jpg" for "/a/b.jpg", "" when there is none.
	 */
	public static String getBareExtension(String path) {
		String ext = getExtension(path);
		// An extension of just "." becomes "" here.
		return ext.length() == 0 ? ext : ext.substring(1);
	}

	/**
	 * Human-readable size such as "512 B", "1.5 KB" or "3.2 MB". A negative (unknown) size gives "".
	 */
	public static String getFileSizeStr(long size) {
		if (size < 0) {
			return "";
		}
		if (size < 1024) {
			return size + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		// The value is divided while it is 1024 or more and a larger unit exists: 5,500,000 bytes
		// gives 5371.1, then 5.2, so "5.2 MB". Beyond TB the number simply grows. String.format
		// uses the default locale, so the decimal separator may be a comma.
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}

	/**
	 * True when the storage holding the cache is running out of free space.
	 */
	public static boolean needCacheCleanup() {
		StatFs stat = new StatFs(getCacheRoot().getPath());
		// StatFs measures free space on the whole file system that holds the cache directory, not
		// the size of the cache itself.
		return stat.getAvailableBytes() < CACHE_MIN_FREE_BYTES;
	}

	/**
	 * Deletes the files directly in the cache root except the five most recently modified ones.
	 * Sub-directories are left alone.
	 */
	public static void deleteAllButLatestFiveFilesFromCacheRoot() {
		File[] files = getCacheRoot().listFiles();
		if (files == null) {
			return;
		}
		// The times are read once: a file still being written would otherwise change its place
		// while the sort runs.
		final HashMap<File, Long> modified = new HashMap<File, Long>();
		ArrayList<File> plainFiles = new ArrayList<File>();
		for (File f : files) {
			// Only plain files are sorted and deleted; directories never enter the list, so they
			// and their contents survive.
			if (f.isFile()) {
				modified.put(f, f.lastModified());
				plainFiles.add(f);
			}
		}
		Collections.sort(plainFiles, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b to a sorts newest first, so the files from index CACHE_FILES_KEPT
				// onwards are the older ones. With five or fewer files the delete loop does not
				// run.
				return modified.get(b).compareTo(modified.get(a));
			}
		});
		for (int i = CACHE_FILES_KEPT; i < plainFiles.size(); i++) {
			File f = plainFiles.get(i);
			HPLog.d(TAG, "Removing cached file " + f);
			f.delete();
		}
	}

	/**
	 * Shortens a name longer than maxLength to maxLength characters, the last three being "...".
	 */
	public static String truncateName(String name, int maxLength) {
		if (name.length() <= maxLength) {
			return name;
		}
		// maxLength must be at least 3 for the substring bound. With 10, "holiday_photo.jpg"
		// becomes "holiday" plus "...", 10 characters in all.
		return name.substring(0, maxLength - 3) + "...";
	}
}
