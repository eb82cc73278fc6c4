/*
 * Represents one entry in the share browser: a display name, a URL, an icon resource and a type
 * code. The three-argument constructor is for remote shares and picks the icon from ownership. The
 * four-argument one serves fixed entries such as local folders, settings and help, and leaves
 * ownedByUser false. Equality and hashing use only the exact name, while sorting compares names
 * ignoring case.
 */
package net.qualelia.androidfree.rpc;

import java.io.Serializable;

import net.qualelia.androidfree.HPConstants;
import net.qualelia.androidfree.R;

public class Share implements Serializable, Comparable {
  
	private static final long serialVersionUID = 274943008490099984L;
	public String name, url;
	public int resourceID, type;
    public boolean ownedByUser;
	public Share(final String name, final String url, boolean ownedByUser) {
        this.name = name;
        this.url = url;
        this.resourceID = ownedByUser ? R.drawable.remote_fs : R.drawable.public_fs;
        this.type = HPConstants.REMOTE_FOLDER_ICON_TYPE;
        this.ownedByUser = ownedByUser;
    }
    public Share(final String name, final String url, int iconID, int type) {
        this.name = name;
        this.url = url;
        this.resourceID = iconID;
        this.type = type;
    }
    public String toString() { return name + " : " + url; }
    /**
     * Two shares with the same name but different URLs count as equal.
     */
    public boolean equals(Object o){
    	if(!(o instanceof Share)) {
            return false;
        }
        Share n = (Share)o;
        return (n.name.equals(this.name));
    }
    /**
     * Hashes only the name, consistent with equals.
     */
    public int hashCode(){ return this.name.hashCode()*666; }
  	public int compareTo(Object n) {
  		return this.name.compareToIgnoreCase(((Share)n).name);
  	}
}
