/*
 * Holds one shared set of WebDAV property names (creation date, last-modified date, content length
 * and content type), filled once by the static initializer when the class loads.
 */
package net.qualelia.androidfree.sharelib;

import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;

public class HPDAVConstants {	
	public static final DavPropertyNameSet DEFAULT_PROPERTIES = new DavPropertyNameSet();
	
	static {
		DEFAULT_PROPERTIES.add(DavPropertyName.CREATIONDATE);
		DEFAULT_PROPERTIES.add(DavPropertyName.GETLASTMODIFIED);
		DEFAULT_PROPERTIES.add(DavPropertyName.GETCONTENTLENGTH);
		DEFAULT_PROPERTIES.add(DavPropertyName.GETCONTENTTYPE);		
	}
}
