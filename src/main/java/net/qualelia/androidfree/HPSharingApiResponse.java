/*
 * Holds one sharing API reply; fields left unset keep these defaults, so a missing ErrorCode reads
 * as 0, meaning success.
 */
package net.qualelia.androidfree;

public class HPSharingApiResponse {
	/*  <ErrorCode>0</ErrorCode>
	  <ErrorString/>
	  <SharedLink>share/ABCDEF1234</SharedLink>
	  <ShortLink>short link</ShortLink>
	  <DavPrefix>/share/ABCDEF1234</DavPrefix>*/
	
	int ErrorCode = 0;
	String ErrorString = "";
	String SharedLink = "";
	String ShortLink = "";
	String DavPrefix = "";
}
