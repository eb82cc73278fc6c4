/*
 * String fields fill the request's same-named placeholders; response is set once the item is
 * shared.
 */
package net.qualelia.androidfree;

public class HPSharingItem {
	String sharename;
	String path;
	String needlogin;
	String people;
	String message;
	String body;
	String from;
	String type;
	String intent;
	String needshort;
	String filename;
	HPSharingApiResponse response;
	
}
