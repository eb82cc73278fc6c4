/*
 * Keeps local copies of remote files under a root directory, mirroring each remote path, and
 * evicts the oldest copies when limits are exceeded. getCachedFile maps a remote file to its local
 * path and deletes a stale copy, while registerNewFile adds a freshly written copy to the running
 * totals and then deletes files by oldest modification time until both the file-count and byte
 * limits hold again. The totals come from a walk of the whole tree the first time they are needed
 * and are then adjusted step by step.
 */
package net.qualelia.androidfree.sharelib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HPFileCache
{
    public interface FileVisitor
    {
        public void visitFile(File file);
    }
    
    private int         maxFileCount = 1000;
    /**
     * 100 MiB.
     */
    private long        maxSize = 100 * 1024 * 1024;
    private int         fileCount = 0;
    private long        totalSize = 0;
    private boolean     synced = false;
    private File      rootDirectory;
    
    public static class CacheFile {
        public File file;
        public boolean existsInCache;
        
        public CacheFile(File f, boolean inCache) {
            this.file = f;
            this.existsInCache = inCache;
        }
    }

    public HPFileCache(File cacheRoot) {
        this.rootDirectory = cacheRoot;
        if (!this.rootDirectory.isDirectory()) {
            this.rootDirectory.mkdirs();
        }
    }
    
    /**
     * Remote paths keep their layout under the root, so "/docs/a.txt" maps to root/docs/a.txt.
     */
    private File resolveFile(String remote) {
    	return new File(rootDirectory, HPUtils.stripLeadingSlash(remote));
    }
    
    /**
     * A copy is fresh when it exists, is not older than the remote file, and, if checkSize is set,
     * has the same length; reading the remote time and length may stat the remote file.
     */
    private boolean cachedFileMatchesRemote(File cached, HPFile remote, boolean checkSize) {
        return cached.exists() && cached.lastModified() >= remote.lastModified() &&
        		(!checkSize || cached.length() == remote.length());
    }
    
    /**
     * Creates the parent directories so a download can write straight to the returned path; the
     * file itself is not created.
     */
    public File getCachePath(String remotePath) {
    	File cacheFile = resolveFile(remotePath);
    	if (!cacheFile.exists()) {
            cacheFile.getParentFile().mkdirs();
        }
        return cacheFile;
    }
    
    public CacheFile getCachedFile(HPFile remoteFile) {
    	return getCachedFile(remoteFile.getPath(), remoteFile, true);
    }
    
    public CacheFile getCachedFile(String remotePath, HPFile remoteFile, boolean checkSize) {
    	File cacheFile = getCachePath(remotePath);
    	CacheFile cf = new CacheFile(cacheFile, cachedFileMatchesRemote(cacheFile, remoteFile, checkSize)); 
    	// A stale copy is deleted and taken off the totals. syncStats runs first so that, if the
    	// first tree walk happens now, the file is counted before it is subtracted.
    	if (!cf.existsInCache && cacheFile.exists()) {
    	    syncStats();
    	    this.totalSize -= cacheFile.length();
    	    this.fileCount--;
    	    cacheFile.delete();
    	}
    	return cf;
    }
    
    /**
     * After the first walk, the totals only change through this class, so files added or removed
     * by other code are not noticed.
     */
    private void syncStats() {
        if (!synced) {
            calculateStats();
            synced = true;
        }
    }
    
    private void visitFiles(File dir, FileVisitor visitor) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f: files) {
                if (f.isFile()) {
                    visitor.visitFile(f);
                }
                else if (f.isDirectory()) {
                    visitFiles(f, visitor);
                }
            }
        }
    }
    
    private void calculateStats() {
        this.fileCount = 0;
        this.totalSize = 0;
        visitFiles(rootDirectory, new FileVisitor() {
            @Override
            public void visitFile(File file) {
                fileCount++;
                totalSize += file.length();
            }
        });
    }
    
    private ArrayList<File> filesSortedByModificationTime() {
        final ArrayList<File> files = new ArrayList<File>();
        visitFiles(rootDirectory, new FileVisitor() {
            @Override
            public void visitFile(File file) {
                files.add(file);
            }
        });
        
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        
        return files;
    }
    
    private boolean needsFlush() {
        return this.fileCount > this.maxFileCount || this.totalSize > this.maxSize;
    }
    
    /**
     * Deletes the oldest files first and stops as soon as both limits hold; a file that fails to
     * delete is skipped and the totals stay unchanged. With the default limit of 1000 files and
     * 1001 present, only the single oldest file goes, which can be the one just registered.
     */
    private void flush() {
        if (needsFlush()) {
            ArrayList<File> files = filesSortedByModificationTime();
            for (File f: files) {
                long size = f.length();
                if (f.delete()) {
                    this.totalSize -= size;
                    this.fileCount--;
                    if (!needsFlush()) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Call this only once the file is fully written, because its current length is what gets
     * counted.
     */
    public void registerNewFile(File newFile) {
        syncStats();
        this.fileCount++;
        this.totalSize += newFile.length();
        
        flush();
    }
    
    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
