/*
 * Carries out file operations against a directory tree on local storage, rooted at
 * FileUtils.LOCAL_STORE_ROOT, through the same HPFSOperation interface used by the other file
 * systems. Each operation method wraps its work in an anonymous HPFSOperation whose
 * performOperation does the file-system call, sets the destination file when there is one, and
 * hands it to submitOp from HPFSCacheBase. Downloads and uploads become local copies, and
 * thumbnails are built right away from the image file. The current directory is held in a field
 * and is read when listFiles builds its operation.
 */
package net.qualelia.androidfree.sharelib;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPBitmapFile;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.ThumbSpec;

public class HPLocalFileSystem extends HPFSCacheBase {
	private static final String TAG = "LOCALFS"; 
	private File rootDirectory;
	private HPFile currentDirectory;
		
	public HPLocalFileSystem() {
		this.rootDirectory = new File(FileUtils.LOCAL_STORE_ROOT);
		// Built from rootDirectory.toString(), which keeps the path as given, while getRoot uses
		// the absolute path.
		this.currentDirectory = new HPFile(rootDirectory.toString());
	}
	
	public HPFile getRoot() {
		// A new HPFile is returned on each call, so callers cannot change the stored root through
		// it.
		return new HPFile(this.rootDirectory.getAbsolutePath());
	}
		
	public HPFSOperation createDirectory(final HPFile dir) {
		return submitOp(new HPFSOperation(HPFSOperationType.CREATEDIRECTORY, dir) {
			public void performOperation() throws Exception {
				// mkdirs also creates any missing parent directories.
				dir.getLocalFile().mkdirs();
			}
			public String toString() {
				return getOperationType() + ": " + dir;
			}
		});
	}
	
	public HPFSOperation deleteFile(final HPFile file) {
		return submitOp(new HPFSOperation(HPFSOperationType.DELETE, file) {
			public void performOperation() throws Exception {
				if (transferCancelled) {
					return;
				}
				// A prerequisite operation that exists but did not succeed stops the delete
				// without an error.
				if (prerequisite != null && ! prerequisite.isSuccess()) {
					return;
				}
				File localFile = file.getLocalFile();
				HPLog.d(TAG, "LocalFS delete of " + localFile);
				// A false result from FileUtils.deleteFile is turned into an HPIOException for the
				// operation.
				if (! FileUtils.deleteFile(localFile)) {
					throw new HPIOException("Failed to delete " + localFile);
				}
			}
			
			@Override
			public String toString() {
				return getOperationType() + ": " + file;
			}
		});
	}
	
	public HPFile getRootFile() {
		// "/" is passed as a path relative to the root, so this names the root directory itself.
		return fileAt("/");
	}
	
	public HPFile fileAt(String path) {
		return new HPFile(getRoot(), path);
	}
	
	public HPFile directoryAt(String path) {
		HPFile dir = fileAt(path);
		// The flag is set without checking the disk.
		dir.markKnownDirectory();
		return dir;
	}
	
	public IHPFileSystem getBaseFileSystem() {
		// This file system sits on no other file system.
		return null;
	}
	
	public HPFile getCurrentDirectory() {
		return currentDirectory;
	}
	
	public URL getRootURL() {
		URL url = null;
		try {
			// A MalformedURLException is only printed, so the caller gets null.
			url = rootDirectory.toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
		
	public boolean isLocalFS() {
		return true;
	}
	
	private boolean isHiddenFile(File file) {
		// A file counts as hidden when its name starts with a dot.
		return file.getName().startsWith(".");
	}
	
	public HPFSOperation listFiles(final HPFile path, final boolean includeHiddenFiles) {
		
		// Captured when the operation is created, and compares the current directory rather than
		// path. The .qualelia filter therefore applies to any path listed while the current
		// directory is the root.
		final boolean isRoot = this.currentDirectory.getLocalFile().equals(this.rootDirectory);
		
		return submitOp(new HPFSOperation(HPFSOperationType.LISTFILES, path) {
			public void performOperation() throws Exception {
				ArrayList<HPFile> files = new ArrayList<HPFile>();
				// listFiles gives null when the path is not a directory or cannot be read, which
				// leaves the list empty.
				File[] lfiles = path.getLocalFile().listFiles();
				if (lfiles != null) {
					for (File f : lfiles) {
						if (isRoot && f.getName().equals(".qualelia")) {
							continue;
						}
						if (includeHiddenFiles || ! isHiddenFile(f)) {
							files.add(new HPFile(path, f.getName()));
						}
					}
				}
				// Sorting uses HPFile's natural order, so the final data does not depend on the
				// order File.listFiles returns.
				Collections.sort(files);
				setFinalData(files);
			}
			
			public String toString() {
				return getOperationType() + ": " + path;
			}
			
		});
		
	}
	
	public HPFSOperation listFiles(final HPFile path, final boolean includeHiddenFiles, long maximumTimeAfterLastFetchMillis) {
		// The age limit is ignored; the listing is read from disk each time.
		return listFiles(path, includeHiddenFiles);
	}
	
	public HPFSOperation moveFile(final HPFile src, final HPFile target) {
		HPFSOperation op = new HPFSOperation(HPFSOperationType.MOVE, src) {
			public void performOperation() throws Exception {
				File srcFile = src.getLocalFile();
				File dstFile = target.getLocalFile();
				// renameTo reports failure by returning false instead of throwing, so the result
				// is checked here.
				if (! srcFile.renameTo(dstFile)) {
					throw new HPIOException(
							"Failed to move " + srcFile + " to " + dstFile);
				}
			}
			
			public String toString() {
				return getOperationType() + ": " + src + " -> " + target;
			}
		};
		op.setDstFile(target);
		return submitOp(op);
	}
	
	public HPFSOperation copyFile(final HPFile src, final HPFile target) {
		HPFSOperation op = new HPFSOperation(HPFSOperationType.COPY, src) {
			public void performOperation() throws Exception {
				HPUtils.copyLocalFile(src.getLocalFile(), target.getLocalFile());
			}
			public String toString() {
				return getOperationType() + ": " + src + " -> " + target;
			}
		};
		op.setDstFile(target);
		return submitOp(op);
	}
	
	public void setCurrentDirectory(HPFile dir) {
		currentDirectory = dir;
	}
	
	public HPFSOperation downloadFile(final HPFile remoteFile, 
			final IHPFileTransferProgressListener progress, final Object context) {
		// Passing the same file as source and target makes the other overload skip its copy and
		// only fire the completion callback.
		return downloadFile(remoteFile, remoteFile, progress, context);
	}
	
	public HPFSOperation downloadFile(final HPFile localFile, 
			final HPFile remoteFile,
			final IHPFileTransferProgressListener progress, final Object context) {
		HPFSOperation op = new HPFSOperation(HPFSOperationType.DOWNLOAD, remoteFile) {
			public void performOperation() throws Exception {
				setContext(context);
				setDstFile(localFile);
				if (! localFile.equals(remoteFile)) {
					// No copy is made when source and target are equal; the completion callback
					// still fires with the source size.
					HPUtils.copyFile(remoteFile.getLocalFile(), localFile.getLocalFile());
				}
				fireFileTransferComplete(progress, context, remoteFile.size(), 
						localFile, remoteFile, HPFileTransferDirection.DOWNLOAD);
			}
			
			public String toString() {
				return getOperationType() + ": " + remoteFile + " -> " + localFile;
			}
		};
		op.setDstFile(localFile);
		return submitOp(op);
	}
	
	public HPFSOperation uploadFile(HPFile localFile, HPFile remoteFile,
			boolean overwrite, IHPFileTransferProgressListener listener, Object context) {
		// The arguments are swapped into downloadFile's target-then-source order, so the copy runs
		// from localFile to remoteFile.
		return this.downloadFile(remoteFile, localFile, listener, context);
	}
	
	public HPFSOperation uploadFile(final InputStream localFile,
			final long size, final HPFile remoteFile, boolean overwrite,
			final IHPFileTransferProgressListener progress, final Object context) {
		HPFSOperation op = new HPFSOperation(HPFSOperationType.UPLOAD, null) {
			public void performOperation() throws Exception {
				setContext(context);
				setDstFile(remoteFile);
				// The completion callback reports the byte count this copy returned, not the size
				// passed in.
				long copiedSize = HPUtils.copyStreamToFile(localFile, remoteFile.getLocalFile());
				fireFileTransferComplete(progress, context, copiedSize, 
						null, remoteFile, HPFileTransferDirection.UPLOAD);
			}

			public String toString() {
				return getOperationType() + ": [LOCAL] -> " + remoteFile;
			}
		};
		// The given size is set as the transfer size before the operation is submitted.
		op.setTransferSize(size);
		op.setDstFile(remoteFile);
		return submitOp(op);
	}
	
	/**
	 * Nothing to save; local files have no cache.
	 */
	public void saveCache(Context ctx) {
	}
	
	public HPBitmapFile fetchThumbnail(Object context, HPFile image, ThumbSpec spec,
			IHPThumbnailFetchListener callback, boolean checkCacheOnly) {
		HPLog.d(TAG, "fetchThumbnail(" + spec.getRequestor() + ", " + image + ")");
		// The bitmap file is built at once from the image on disk, so checkCacheOnly has no effect
		// and the callback runs before the method returns.
		HPBitmapFile bmfile = new HPBitmapFile(image.getLocalFile(), spec, true);
		if (callback != null) {
			callback.thumbnailFetched(context, image, bmfile);
		}
		return bmfile;
	}
	
	public HPBitmapFile getCachedThumbnail(HPFile image, ThumbSpec spec) {
		return fetchThumbnail(null, image, spec, null, true);
	}
	
	public void cancelPendingThumbnailFetches() {
		// NO-op, these are all done inline.
	}
}
