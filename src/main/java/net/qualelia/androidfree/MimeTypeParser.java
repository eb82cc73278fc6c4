/*
 * Walks the pull parser's events from its current position to the end of the document and puts
 * each type element's extension and mimetype attributes into a new MimeTypes. Other elements are
 * passed over, however they are nested.
 */
package net.qualelia.androidfree;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads res/xml/mimetypes.xml, a list of
 * &lt;type extension=".jpg" mimetype="image/jpeg"/&gt; elements inside &lt;MimeTypes&gt;.
 */
public class MimeTypeParser {
	private static final String TAG_TYPE = "type";
	private static final String ATTR_EXTENSION = "extension";
	private static final String ATTR_MIMETYPE = "mimetype";

	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();

		// Starts from the parser's current event, so elements before that point are not read.
		int eventType = in.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
				String extension = in.getAttributeValue(null, ATTR_EXTENSION);
				String mimetype = in.getAttributeValue(null, ATTR_MIMETYPE);
				// A missing attribute comes back as null and is passed to put as it is. A repeated
				// extension goes to put a second time.
				mimeTypes.put(extension, mimetype);
			}
			eventType = in.next();
		}

		return mimeTypes;
	}
}
