/*
 * Holds the shares parsed from one share-list reply, keyed by URL, along with the agent-installed
 * flag and the credentials and URL the reply was fetched for. getShareList builds, on first call
 * only, the menu the user sees. That menu is a local-folders entry, then the remote shares (other
 * users' first, then the user's own), then settings and help. The result is cached, so shares put
 * into shareMap later never appear in it.
 */
package net.qualelia.androidfree.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.qualelia.androidfree.HPConstants;
import net.qualelia.androidfree.R;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class ShareList implements Serializable {
	
	private static final long serialVersionUID = 6255366232833948469L;
	/**
	 * Keys are share URLs as put by ShareListRPCHandler; with case-insensitive ordering, two URLs
	 * differing only in case collapse to one entry, and the later one wins.
	 */
	public Map<String, Share> shareMap = new TreeMap<String,Share>(String.CASE_INSENSITIVE_ORDER);
	public boolean agentInstalled = true;
	private ArrayList<Share> shareArrList;
    private UsernamePasswordCredentials mCredentials;
    private String mShareListURL;
	
	public ShareList(UsernamePasswordCredentials credentials, String shareListURL) {
	    mCredentials = credentials;
	    mShareListURL = shareListURL;
	}

	public UsernamePasswordCredentials getCredentials() {
	  return mCredentials;
	}

	public String getShareListURL() {
	  return mShareListURL;
	}
	
	/**
	 * Credentials are compared with equals and the URL as a string; a null stored credential
	 * matches only a null argument.
	 */
	public boolean isValidForCredentialsAndURL(UsernamePasswordCredentials credentials, String shareListURL) {
	  return ((mCredentials == null ? mCredentials == credentials : mCredentials.equals(credentials)) &&
	          (mShareListURL == null ? shareListURL == null : mShareListURL.equals(shareListURL)));
	}
	
	public ArrayList<Share> getShareList() {
		if(shareArrList==null){
			shareArrList = new ArrayList<Share>();
			shareArrList.add(new Share("Local Folders", "", R.drawable.local_fs, HPConstants.LOCAL_FOLDER_ICON_TYPE));

			addAllSharesToList(shareMap, shareArrList);
			
			shareArrList.add(new Share("Settings","",R.drawable.settings, HPConstants.SETTINGS_ICON_TYPE));
			shareArrList.add(new Share("Help","",R.drawable.help, HPConstants.HELP_ICON_TYPE));
		}
		return (shareArrList);
	}

    /**
     * Within each group the map's case-insensitive URL order is kept.
     */
    private void addAllSharesToList(Map<String, Share> shareMap, List<Share> shareArrList) {
        ArrayList<Share> somebodyList = new ArrayList<Share>();
        ArrayList<Share> myList = new ArrayList<Share>();
        
        // Shares of other users come first, then the user's own shares.
        for(Iterator<Share> itr = shareMap.values().iterator() ; itr.hasNext();){
            Share s = itr.next();
    		if(s.ownedByUser) {
                myList.add(s);
    		} else {
    		    somebodyList.add(s);
    		}
    	}
        shareArrList.addAll(somebodyList);
        shareArrList.addAll(myList);
    }
	
	public boolean hasRemote(){
		return (!shareMap.isEmpty());
	}
	/**
	 * Index 1 is the first remote share because index 0 is always the local-folders entry; returns
	 * null when shareMap is empty.
	 */
	public Share getFirstRemote(){
		Share n = null;
		if(hasRemote()){
			n = getShareList().get(1);
		}
		return (n);
	}	

	public String toString(){
		StringBuilder bldr = new StringBuilder();
		bldr.append("AgentStatus = "+ agentInstalled);
		for (Iterator<?> it = shareMap.entrySet().iterator(); it.hasNext();) {
	        Map.Entry<?, ?> pairs = (Map.Entry<?, ?>)it.next();
	        bldr.append("\n" + pairs.getKey() + " = " + pairs.getValue());
	    }
		return (bldr.toString());
    }
}
