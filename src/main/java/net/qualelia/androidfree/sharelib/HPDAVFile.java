package net.qualelia.androidfree.sharelib;

import java.net.URL;
import java.util.Date;

public class HPDAVFile extends HPFile {
	
	private static final long serialVersionUID = 1936440412574676499L;

	/**
	 * CTOR
	 * 
	 * @param filesystem The filesystem to which this file belongs
	 * @param rootURL The root URL of the resource below which this object appears.
	 * @param fullPath The full path to this file.
	 */
	public HPDAVFile(IHPFileSystem filesystem, URL rootURL, String fullPath) {
		super(filesystem, rootURL, fullPath);
	}
		
	protected Date parseDate(String date) {
		return HPUtils.parseDate(date);
	}
	
	protected long dateValue(Date date) {
		// -1 marks an unknown or unparseable date. fixup() relies on this value.
		return (date == null) ? -1 : date.getTime();
	}
	
	public void bindProperty(String pname, String value) {
		// Binding any property, even one with an unrecognised name, marks the file as statted and
		// existing.
		fStatted = true;
		fExists = true;
		if (pname.equals("creationdate")) {
			fCreated = dateValue(parseDate(value));
		} else if (pname.equals("getlastmodified")) {
			fModified = dateValue(parseDate(value));
		} else if (pname.equals("getcontenttype")) {
			// A content type containing "directory" anywhere counts as a directory.
			fDirectory = (value.indexOf("directory") != -1);
		} else if (pname.equals("getcontentlength")) {
			fSize = HPUtils.parseLong(value, -1);
		} else if (pname.equals("ishidden")) {
			this.fHidden = HPUtils.parseBoolean(value);						
		}
	}
	
	public void fixup() {
		// Fills a missing date from the other one. If both are -1, both stay -1.
		if (fCreated == -1 && fModified != -1) {
			fCreated = fModified;
		} else if (fModified == -1 && fCreated != -1) {
			fModified = fCreated;
		}		
	}	
	
}
