/*
 * Holds one playlist entry (song name, size, URL, owning playlist name and last-modified time) and
 * lets it cross Android component boundaries as a Parcel. writeToParcel flattens the five fields,
 * and CREATOR sends unparceling through the Parcel constructor, which reads them back. Because the
 * two sides match by position rather than by name, any new field has to be added to both at the
 * same place. The setters and getters simply expose the fields.
 */
package net.qualelia.androidfree.media.playback;

import android.os.Parcel;
import android.os.Parcelable;

import net.qualelia.androidfree.HPLog;

public class PlaylistFile implements Parcelable {
	private static String TAG = "PlaylistFile";
	
    @Override
		public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	HPLog.d(TAG, "writeToParcel - parceling PlaylistFile for song "+ this.songName);
		    // Same order and types as read back in PlaylistFile(Parcel)
		    dest.writeString(this.songName);
		    dest.writeLong(this.songSize);
		    dest.writeString(this.songURL);
		    dest.writeString(this.plistName);
		    dest.writeLong(this.lastModified);
    }
    
    /**
     * The platform looks this up by this exact name and calls it to rebuild single objects and
     * arrays written by writeToParcel.
     */
    public static final Parcelable.Creator<PlaylistFile> CREATOR
            = new Parcelable.Creator<PlaylistFile>() {
        public PlaylistFile createFromParcel(Parcel in) {
            return new PlaylistFile(in);
        }

        public PlaylistFile[] newArray(int size) {
            return new PlaylistFile[size];
        }
    };
    
	private String songName;
	private long songSize;
	private String songURL;
	private String plistName;
	private long lastModified;
	
	/**
	 * Leaves the strings null and the size and time zero until the setters fill them.
	 */
	public PlaylistFile() {
		
	}
	public PlaylistFile(String sname, long ssize, String surl, String pname, long modified) {
		this.songName = sname;
		this.songSize = ssize;
		this.songURL = surl;
		this.plistName = pname;
		this.lastModified=modified;
	}

	/**
	 * Parcel.readString returns null for a string written as null, so null fields survive the
	 * round trip unchanged.
	 */
	public PlaylistFile(Parcel in) {
			HPLog.d(TAG, "Instantiating PlaylistFile from parcel");
			this.songName = in.readString();
			this.songSize = in.readLong();
			this.songURL = in.readString();
			this.plistName = in.readString();
			this.lastModified = in.readLong();
  }

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public long getSongSize() {
		return songSize;
	}

	public void setSongSize(long songSize) {
		this.songSize = songSize;
	}

	public String getSongURL() {
		return songURL;
	}

	public void setSongURL(String songURL) {
		this.songURL = songURL;
	}

	public String getPlistName() {
		return plistName;
	}

	public void setPlistName(String plistName) {
		this.plistName = plistName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
