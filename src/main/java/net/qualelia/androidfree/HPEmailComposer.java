package net.qualelia.androidfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.qualelia.androidfree.sharelib.HPFile;

public class HPEmailComposer {
	private static final String TAG = "HPEmailComposer";
	private static final String DEFAULT_MIME = "*/*";

	private MimeTypes mMimeTypes;
	private Activity mActivity;
	private int mActivityRequest;

	public HPEmailComposer(Activity a, MimeTypes mt, int request) {
		mActivity = a;
		mMimeTypes = mt;
		mActivityRequest = request;
	}

	public void composeLink(HPSharingItem[] links) {
		String messageTitle = "";

		for (int i = 0; i < links.length; i++) {
			HPLog.d(TAG, "Title to send: " + links[i].filename);
			messageTitle += "http://" + links[i].response.ShortLink + " \n";
		}

		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.shared_short_messages));
		emailIntent.putExtra(Intent.EXTRA_TEXT, messageTitle);
		launchEmailChooserActivity(emailIntent);
	}

	/**
	 * An empty list sends nothing. Exactly one file takes the single path, so its exact MIME type
	 * and filename subject are used.
	 */
	public void compose(ArrayList<HPFile> files) {
		if (!files.isEmpty()) {
			if (files.size() == 1) {
				emailSingleFile(files.get(0));
			} else {
				emailMultipleFiles(files);
			}
		}
	}

	private void emailSingleFile(HPFile file) {
		// The attached stream is the file's local copy, turned into a Uri by FileUtils.
		File localFile = file.getLocalFile(); 
		String filename = file.getName();
		HPLog.d(TAG, "Title to send: " + filename);

		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);

		String mimeType = mMimeTypes.getMimeType(filename, DEFAULT_MIME);
		emailIntent.setType(mimeType);
		HPLog.d(TAG, "Mime type to send: " + mimeType);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
		emailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(localFile));
		launchEmailChooserActivity(emailIntent);
	}

	private void emailMultipleFiles(ArrayList<HPFile> files) {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType(getCombinedMIMEType(files));
		emailIntent.putExtra(
				Intent.EXTRA_SUBJECT, mActivity.getString(R.string.email_subject_multiplefiles));
		emailIntent.putExtra(Intent.EXTRA_STREAM, getArrayListExtra(files));
		launchEmailChooserActivity(emailIntent);
	}

	private ArrayList<Uri> getArrayListExtra(ArrayList<HPFile> files) {
		ArrayList<Uri> fileURIs = new ArrayList<Uri>();

		for (HPFile file : files) {
			fileURIs.add(FileUtils.getUri(file.getLocalFile()));
		}

		return fileURIs;
	}

	private static class SplitMIME {
		public String baseType;
		public String subType;
		public SplitMIME(String baseType, String subType) {
			this.baseType = baseType;
			this.subType = subType;
		}
		@Override
		public String toString() {
			return baseType + "/" + subType;
		}
	}

	private String getCombinedMIMEType(ArrayList<HPFile> files) {
		String combinedMIME = null;
		for (HPFile file : files) {
			String thisFileMIME = mMimeTypes.getMimeType(file.getName(), DEFAULT_MIME);
			combinedMIME = combineMIMETypes(combinedMIME, thisFileMIME);
			if (combinedMIME == DEFAULT_MIME) { // Unable to combine, stop immediately
				break;
			}
		} // for
		Log.i(TAG, "Combined MIME type '" + combinedMIME + "' for " + files);
		return combinedMIME;
	}

	/**
	 * On the first call prev is null, so the first file's type is taken as is.
	 */
	private String combineMIMETypes(String prev, String next) {
		String combinedMime = next;
		if (prev != null) {
			if (prev.equals(next)) {
				combinedMime = prev;
			} else {
				SplitMIME prevSpl = splitMIMEType(prev);
				SplitMIME nextSpl = splitMIMEType(next);
				if (prevSpl.baseType.equals(nextSpl.baseType)) {
					combinedMime = prevSpl.baseType + "/*";
				} else {
					combinedMime = DEFAULT_MIME;
				}
			}
		}
		return combinedMime;
	}

	private SplitMIME splitMIMEType(String type) {
		int slashPos = type.indexOf('/');
		if (slashPos == -1) {
			// Not a standard MIME type, treat as wildcard
			return new SplitMIME("*", "*");
		}
		String baseType = type.substring(0, slashPos);
		String subType = type.substring(slashPos + 1);
		return new SplitMIME(baseType, subType);
	}

	private void launchEmailChooserActivity(Intent emailIntent) {
		Intent emailChooserIntent = Intent.createChooser(
				emailIntent, mActivity.getString(R.string.menu_send));
		mActivity.startActivityForResult(emailChooserIntent, mActivityRequest);
	}
}
