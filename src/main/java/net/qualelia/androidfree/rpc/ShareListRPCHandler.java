/*
 * Turns share-list XML into a ShareList as a SAX handler. Elements are matched case-insensitively
 * by local name, and text is gathered into one buffer that every start and end tag clears. When a
 * usershare element closes, the name, url and owner values seen inside it become one Share, keyed
 * by its URL with spaces turned into %20, and the per-share state is reset. The text of
 * agentinstalled sets the list's flag.
 */
package net.qualelia.androidfree.rpc;

import net.qualelia.androidfree.HPLog;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShareListRPCHandler extends DefaultHandler{
	
	public ShareList parsedShareList;
	private boolean in_shares = false, in_usershare = false ;
    private boolean in_name = false, in_url = false, in_agentinstalled = false;
    private String shareName = null, url = null;
    /**
     * Defaults to true, so a share without an owner element counts as the user's own.
     */
    private boolean ownedByUser = true;

    private StringBuilder characters = new StringBuilder();

    public ShareListRPCHandler(UsernamePasswordCredentials c, String shareListURL) {
      parsedShareList = new ShareList(c, shareListURL);
    }
    
    public ShareList getParsedData() {
        return this.parsedShareList;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	// Clearing on every start tag keeps only text after the most recently opened element; for
    	// example, <name>A</name> yields A.
    	characters.delete(0,characters.length());
        if(localName.equalsIgnoreCase("agentinstalled")){
        	in_agentinstalled = true;
        } else if(localName.equalsIgnoreCase("shares")){
            in_shares = true;
        } else if(localName.equalsIgnoreCase("usershare")){
        	in_usershare = true;
        } else if(localName.equalsIgnoreCase("name")){
            in_name = true;
        } else if (localName.equalsIgnoreCase("url")){
            in_url = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	   	// Example: <agentinstalled>TRUE</agentinstalled> gives val TRUE and sets the flag to true;
	   	// any other text, empty included, makes it false.
	   	final String val = characters.toString();
        characters.delete(0,characters.length());
        if(in_agentinstalled){
        	parsedShareList.agentInstalled = ("true".equalsIgnoreCase(val));
        }
        if(in_name) {
             shareName = val;
        }
        // Boolean.parseBoolean is true only for "true" in any case, so an empty or unexpected
        // owner value marks the share as someone else's.
        if(localName.equalsIgnoreCase("owner")) {
            ownedByUser = Boolean.parseBoolean(val);
        }
	   	if(localName.equalsIgnoreCase("agentinstalled")){
	   		in_agentinstalled = false;
	   	} else if (localName.equalsIgnoreCase("shares")){
             in_shares = false;
        } else if (localName.equalsIgnoreCase("name")){
            in_name = false;
        } else if (localName.equalsIgnoreCase("url")){
            url = val;
            in_url = false;
        } else if (localName.equalsIgnoreCase("usershare")) {
        	in_usershare = false;
        	HPLog.d("ShareListRPC", "Share URL: "+url);
        	// Example: a url of /My Music becomes /My%20Music and is used both as the map key and
        	// as the Share URL.
        	final String fixedUrl = fixupURL(url);
    	    parsedShareList.shareMap.put(fixedUrl, new Share(shareName, fixedUrl, ownedByUser));
        	shareName = null; // Get ready for the next entry
        	ownedByUser = true; // Default until an owner element says otherwise.
        }
    }

    // TODO: Move to escapeURL thing.
    private String fixupURL(final String url) {
        // Only spaces are replaced; all other characters pass through unchanged.
        return url.replaceAll(" ", "%20");
     }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split text across several calls, so pieces are appended rather than assigned.
        characters.append(ch, start, length);
    }

    private String flags() {
        return "" + in_usershare+":"+in_agentinstalled+":"+in_shares+":"+in_name+":"+in_url;
    }
}
