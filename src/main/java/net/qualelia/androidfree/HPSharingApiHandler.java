/*
 * Collects the sharing API's reply fields in a SAX handler. startElement clears the text buffer
 * and raises the flag for a recognised element, and characters appends text. endElement copies the
 * buffered text into the matching HPSharingApiResponse field and lowers all flags. result turns
 * true once any recognised element closes, and HPSharingApiCall uses it to decide whether there is
 * a response at all.
 */
package net.qualelia.androidfree;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HPSharingApiHandler extends DefaultHandler
{

	// ===========================================================
	// Fields
	// ===========================================================
/*  <ErrorCode>0</ErrorCode>
  <ErrorString/>
  <SharedLink>share/ABCDEF1234</SharedLink>
  <ShortLink>short link</ShortLink>
  <DavPrefix>/share/ABCDEF1234</DavPrefix>		
	*/
	
	private static final String HPXMLErrorCode = "ErrorCode";
	private static final String HPXMLErrorString = "ErrorString";
	private static final String HPXMLSharedLink = "SharedLink";
	private static final String HPXMLShortLink = "ShortLink";
	private static final String HPXMLDavPrefix = "DavPrefix";
	
	private boolean in_ErrorCode = false;
	private boolean in_ErrorString = false;
	private boolean in_SharedLink = false;
	private boolean in_ShortLink = false;
	private boolean in_DavPrefix = false;

	public HPSharingApiResponse response;
	
	/**
	 * Stays false for a reply with none of the five element names, even if it parsed.
	 */
	public boolean result;
	
	/**
	 * Text can arrive in several characters calls per element, so it is accumulated here.
	 */
	private StringBuilder characters;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public HPSharingApiHandler ()
	{
		response = new HPSharingApiResponse();
		result = false;
		characters = new StringBuilder();
		initilizeTrigers();
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void endDocument() throws SAXException
	{
		
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		
		characters.delete(0, characters.length());

		// Matching uses the local name, case-insensitively, so a prefixed or lower-case tag such
		// as errorcode still counts.
		if (localName.equalsIgnoreCase(HPXMLErrorCode)) {
			in_ErrorCode = true;
		}
		else if (localName.equalsIgnoreCase(HPXMLErrorString)) {
			in_ErrorString = true;			
		}
		else if (localName.equalsIgnoreCase(HPXMLSharedLink)) {
			in_SharedLink = true;			
		}		
		else if (localName.equalsIgnoreCase(HPXMLShortLink)) {
			in_ShortLink = true;			
		}		
		else if (localName.equalsIgnoreCase(HPXMLDavPrefix)) {
			in_DavPrefix = true;			
		}		
		
	}
	


	public void initilizeTrigers( ) {
		in_ErrorCode = false;
		in_ErrorString = false;
		in_SharedLink = false;		
		in_ShortLink = false;		
		in_DavPrefix = false;		
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException
	{
		String val = characters.toString();
		characters.delete(0, characters.length());
		// A non-numeric ErrorCode, including an empty one, makes parseInt throw
		// NumberFormatException and stops the parse.
		if (in_ErrorCode) {
			response.ErrorCode = Integer.parseInt(val);
			result = true;
		} else if (in_ErrorString) {
			response.ErrorString = val;		
			result = true;
		} else if (in_SharedLink) {
			response.SharedLink = val;
			result = true;
		} else if (in_ShortLink) {
			response.ShortLink = val;
			result = true;
		} else if (in_DavPrefix) {
			response.DavPrefix = val;
			result = true;
		}
		// Resetting after every end tag means the text of a later unrecognised element is never
		// stored in a field.
		initilizeTrigers();
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		characters.append(ch, start, length);
	}
}
