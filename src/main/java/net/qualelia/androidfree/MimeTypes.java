/*
 * Maps a file path to a MIME type by its extension. The platform MimeTypeMap is tried first, then
 * a local table filled through put, then the caller's default.
 */
package net.qualelia.androidfree;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

public class MimeTypes {
	private HashMap<String, String> mMimeTypes = new HashMap<String, String>();

	public void put(String extension, String mimeType) {
		mMimeTypes.put(extension, mimeType.toLowerCase());
	}
	

	public String getMimeType(String path, String defaultMimeType) {
		String type = getMimeType(path);
		
		if (type == null) {
			type = defaultMimeType;
		}
		
		return type;
	}


	public String getMimeType(String path) {
		final String ext = FileUtils.getExtension(path);
		String type = null;
		if(ext != null && ext.length() != 0) {
			// The platform lookup drops the extension's first character, while the local table is
			// searched with the whole lowercased extension.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
			if(type == null) {
				type = mMimeTypes.get(ext.toLowerCase());
			}
		}
		return type;
	}

}
