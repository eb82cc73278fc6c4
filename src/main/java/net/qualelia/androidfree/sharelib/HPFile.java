/*
 * Describes a file that is either local, identified by a path on this device, or remote,
 * identified by a path under a root URL and reached through an IHPFileSystem, and caches its
 * metadata. Size, existence, dates and hidden state are loaded by stat the first time any of them
 * is asked for, from java.io.File or from the file system's statFile, and are then kept for the
 * life of the object. For remote files the directory flag comes from a trailing slash in the path.
 * The state travels through Parcel or Java serialization, but the filesystem reference is
 * transient and not parcelled, so a restored remote copy that was not yet statted throws when stat
 * runs.
 */
package net.qualelia.androidfree.sharelib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class HPFile implements Comparable<HPFile>, Serializable, Parcelable
{
    private static final long serialVersionUID = 9096098940413491641L;

    /**
     * Rebuilds an HPFile through the private Parcel constructor, which reads values in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<HPFile> CREATOR = new Parcelable.Creator<HPFile>() {
        public HPFile createFromParcel(Parcel in) {
            return new HPFile(in);
        }

        public HPFile[] newArray(int size) {
            return new HPFile[size];
        }
    };

    protected boolean       local;
    protected URL           rootURL;
    protected String        path;
    protected String        filename;
    
    /**
     * Once true, stat does nothing and the f* fields are returned as they are.
     */
    protected boolean       fStatted       = false;
    protected boolean       fExists        = false;
    protected boolean       fDirectory     = false;
    /**
     * Makes isDirectory work out its answer only once.
     */
    protected boolean       fDirectoryChecked = false;
    protected boolean       fHidden        = false;
    protected long          fSize          = 0;
    /**
     * -1 marks an unknown date.
     */
    protected long          fCreated       = -1;
    protected long          fModified      = -1;

    protected transient IHPFileSystem       filesystem;

    /**
     * Remote file with a known size but no root URL; the string is stored as the path without
     * parsing, and the file is not marked statted.
     */
    public HPFile(long ssize, String url) {
        this.local = false;
        this.fSize = ssize;
        this.path = url;
    }
    
    /**
     * A malformed root URL is logged and leaves rootURL null. The cached filename is not restored
     * and is recomputed when first asked for.
     */
    private HPFile(Parcel parcel) {
        Object rootURLString = parcel.readValue(null);
        try {
            rootURL = rootURLString == null ? null : new URL(rootURLString.toString());
        } catch (MalformedURLException e) {
            Log.e("HPFILE", "Failed to construct root URL", e);
        }
        this.path           = HPUtils.toString(parcel.readValue(null));
        this.local          = HPUtils.toBoolean(parcel.readValue(null));
        this.fStatted       = HPUtils.toBoolean(parcel.readValue(null));
        this.fExists        = HPUtils.toBoolean(parcel.readValue(null));
        this.fDirectory     = HPUtils.toBoolean(parcel.readValue(null));
        this.fDirectoryChecked = HPUtils.toBoolean(parcel.readValue(null));
        this.fHidden        = HPUtils.toBoolean(parcel.readValue(null));
        this.fSize          = HPUtils.toLong(parcel.readValue(null), -1);
        this.fCreated       = HPUtils.toLong(parcel.readValue(null), -1);
        this.fModified      = HPUtils.toLong(parcel.readValue(null), -1);
    }

    public HPFile(String localPath) {
        this.local   = true;
        this.path    = localPath;
    }
    
    public HPFile(URL rootURL, String path) {
        this.local   = false;
        this.rootURL = rootURL;
        this.path    = HPUtils.addSlashPrefix(path);
    }

    /**
     * Joins the child onto the parent's path with java.io.File rules and inherits the parent's
     * locality, root and file system, but none of its metadata.
     */
    public HPFile(HPFile parent, String child) {
        this.filesystem = parent.filesystem;
        this.rootURL = parent.rootURL;
        this.path = HPUtils.addSlashPrefix(new File(parent.getPath(), child).toString());
        this.local = parent.isLocalFile();
    }
    
    /**
     * Stores the path as given; getPath adds the leading slash when it is read.
     */
    public HPFile(IHPFileSystem filesystem, URL rootURL, String path) {
    	this.local      = false;
    	this.filesystem = filesystem;
    	this.rootURL    = rootURL;
    	this.path       = path;
    }
    
    public HPFile(File localFile) {
    	this(localFile.getAbsolutePath());
    }
    
    public boolean isLocalFile() {
    	return local;
    }
    
    /**
     * Returns null when there is no parent path or when the parent path equals this path. Because
     * markKnownDirectory also sets fStatted, exists and size on the returned parent give their
     * defaults, false and 0, instead of querying the file system.
     */
    public HPFile getParentFile() {
        HPFile pf;
        String parentPath = HPUtils.addSlashSuffix(new File(path).getParent());
        if (parentPath == null || parentPath.equals(this.path)) {
            pf = null;
        }
        else {
            if (local) {
                pf = new HPFile(parentPath);
            }
            else {
                pf = new HPFile(this.filesystem, rootURL, parentPath);
            }
            
            pf.markKnownDirectory();
        }
        return pf;
    }
    
    public void markKnownDirectory() {
        this.fStatted = true;
        this.fDirectory = true;
    }
    
    public URL getRootURL() {
    	return rootURL;
    }
    
    public String getPath() {
    	return HPUtils.addSlashPrefix(path);
    }
    
    /**
     * Strips the parent's path off the front of this one. For example, this "/a/b/c.txt" and
     * parent "/a/" give parent prefix "/a", then "/b/c.txt", then "b/c.txt". A path not under the
     * parent comes back whole, minus a trailing slash.
     */
    public String getRelativePath(HPFile parent) {
        String rpath = HPUtils.stripTrailingSlash(getPath());
        final String parentpath = HPUtils.stripTrailingSlash(parent.getPath());
        if (rpath.startsWith(parentpath)) {
            rpath = HPUtils.stripLeadingSlash(rpath.substring(parentpath.length()));
        }
        return rpath;
    }
    
    public File getLocalFile() {
    	return local ? new File(path) : null;
    }
    
    /**
     * Computed once from the path; java.io.File drops a trailing slash, so "/dir/" gives "dir".
     */
    public String getFilename() {
    	if (filename == null) {
    	    filename = new File(path).getName();
    	}
    	
    	return filename;
    }
    
    public String getName() {
        return getFilename();
    }
    
	/**
	 * Synchronized so that concurrent callers stat the file only once. Both successful and failed
	 * stats set fStatted, so metadata is never refreshed afterwards. A remote file without a file
	 * system throws UnsupportedOperationException.
	 */
	protected synchronized void stat() {
		if (!fStatted) {
			if (!local) {
				if (filesystem == null) {
					throw new UnsupportedOperationException("Subclass must provide stat operation");
				}
				
				statRemoteFile();
			}
			else {
				statLocalFile();
			}
		}
	}

	/**
	 * java.io.File has no creation time, so the modification time stands in for it. A missing file
	 * reads as not existing, with length 0 and modification time 0.
	 */
	protected void statLocalFile() {
		File f = new File(path);
		fStatted = true;
		fExists = f.exists();
		fDirectory = f.isDirectory();
		fHidden = f.isHidden();
		fSize = f.length();
		fModified = f.lastModified();
		fCreated = fModified;
	}
	
	/**
	 * Copies the metadata from the HPFile that the file system returns. On HPIOException the file
	 * is treated as missing and still marked statted, so it is not queried again, and the hidden
	 * flag keeps its old value.
	 */
	protected void statRemoteFile() {
		try {
			HPFile statted = filesystem.statFile(this);
			fStatted = true;
			fExists = statted.fExists;
			fDirectory = statted.fDirectory;
			fHidden = statted.fHidden;
			fSize = statted.fSize;
			fCreated = statted.fCreated;
			fModified = statted.fModified;
		}
		catch (HPIOException e) {
			fStatted = true;
			fExists = false;
			fDirectory = false;
			fSize = 0;
			fCreated = -1;
			fModified = -1;
		}
	}
	
    public boolean exists() {
        stat();
        return fExists;    
    }
    
    /**
     * Local files use stat. A remote file counts as a directory only when its path ends in "/",
     * and this replaces any flag set by stat or markKnownDirectory.
     */
    public boolean isDirectory() {
        if (!fDirectoryChecked) {
            fDirectoryChecked = true;
            if (isLocalFile()) {
                stat();
            }
            else {
                this.fDirectory = path.endsWith("/");
            }
        }
        return fDirectory;
    }
    
    public long size() {
        stat();
        return fSize;
    }

    public long length() {
        return size();
    }
    
    public long dateCreated() {
        stat();
        return fCreated;
    }
    
    public long lastModified() {
        stat();
        return fModified;
    }
    
    public String getURLString() {
    	String url;
    	try {
			url = new URL(this.rootURL, HPUtils.encodeURLPath(HPUtils.stripLeadingSlash(path))).toExternalForm();
		} catch (MalformedURLException e) {
			Log.e(this.getClass().getName(), "Broken URL: " + this.rootURL + " + path: " + path, e);
			url = null;
		}
		return url;
    }
    
    public String getRootURLString() {
    	return rootURL != null ? rootURL.toExternalForm() : null;
    }
    
    @Override
    public String toString() {
    	return this.rootURL != null ? getURLString() : path;
    }
    
    /**
     * Directories sort before files, and otherwise names compare with String.compareTo, which is
     * case-sensitive. Calling isDirectory on both sides may stat local files.
     */
    @Override
    public int compareTo(HPFile another) {
        int i;
        
        if (this.isDirectory() != another.isDirectory()) {
            // fDirectory is read here because the isDirectory calls above have already filled it.
            i = this.fDirectory ? -1 : 1;
        }
        else {
            final String name = this.getName();
            final String oname = another.getName();
            i = name.compareTo(oname);
        }
        return i;
    }
    
    private boolean eqo(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
    
    public String describe() {
        return "URL: " + rootURL + ", path: " + path + ", statted: " + fStatted +
                ", dir: " + fDirectory + ", size: " + fSize +
                ", created: " + fCreated + ", modified: " + fModified;
    }
    
    /**
     * Path and root must match, and so must the stat flag; metadata is compared only when both
     * sides are statted. A statted and an unstatted object for the same file are therefore
     * unequal. hashCode uses only path and root, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        boolean r = false;
        if (o instanceof HPFile) {
            HPFile of = (HPFile)o;
            if (this.path.equals(of.path) && (this.rootURL == null ? of.rootURL == null : this.rootURL.equals(of.rootURL))
                    && this.fStatted == of.fStatted 
                    && (!this.fStatted || (this.fExists == of.fExists && this.fDirectory == of.fDirectory
                                           && this.fSize == of.fSize
                                           && eqo(this.fCreated, of.fCreated) && eqo(this.fModified, of.fModified)))
                    ) {
                r = true;
            }
        }
        return r;
    }
    
    @Override
    public int hashCode() {
        int r = this.path.hashCode();
        r += this.rootURL == null ? 0 : this.rootURL.hashCode();
        return r;
    }

    public boolean hidden() {
        stat();
        return fHidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; the filename and the file system are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getRootURLString());
        dest.writeValue(this.path);
        dest.writeValue(this.local);
        dest.writeValue(this.fStatted);
        dest.writeValue(this.fExists);
        dest.writeValue(this.fDirectory);
        dest.writeValue(this.fDirectoryChecked);
        dest.writeValue(this.fHidden);
        dest.writeValue(this.fSize);
        dest.writeValue(this.fCreated);
        dest.writeValue(this.fModified);
    }
}
