package net.qualelia.androidfree.sharelib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPBitmapFile;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.ThumbSpec;

/**
 * Caching wrapper around another IHPFileSystem. Operations are queued through HPFSCacheBase
 * and run against the wrapped filesystem. Directory listings are kept per path, and downloaded
 * files in a per-filesystem file cache.
 */
public class HPCachingFileSystem extends HPFSCacheBase implements IHPCachingFileSystem {

	private static final String TAG = "CacheFS";
	/**
	 * Listings with more than this many entries are not stored. A listing of exactly 1000 entries
	 * is still cached.
	 */
	private static final int LONGEST_CACHEABLE_FILE_LISTING = 1000;
	private IHPFileSystem filesystem;		// The base filesystem where this is a caching wrapper
	private HPFileCache fileCache;
	/**
	 * Keyed by the directory's getPath() string. Filled from successful LISTFILES results and
	 * persisted to getCacheFile().
	 */
	private HPObjectCache<String, ArrayList<HPFile>> cache = new HPObjectCache<String, ArrayList<HPFile>>();
	/**
	 * Created on the first thumbnail request. If the wrapped filesystem returns null, thumbnail
	 * fetches return null and creation is retried on the next call.
	 */
	private HPAsyncThumbnailFetcher thumbnailFetcher = null;
	/**
	 * CTOR.
	 * 
	 * @param fs The filesystem this object wraps.
	 */
	public HPCachingFileSystem(IHPFileSystem fs, Context c) {
		// Must be assigned first, because getFileCacheRoot() and loadCache() both derive file
		// names from filesystem.getID().
		this.filesystem = fs;
		this.fileCache = new HPFileCache(getFileCacheRoot());
		loadCache(c);		
	}
	
	private void initThumbnailFetcher() {
		if (thumbnailFetcher == null) {
			thumbnailFetcher = filesystem.createThumbnailFetcher();
		}
	}
	
	@Override
	public void cancelPendingThumbnailFetches() {
		// Before any thumbnail has been requested there is no fetcher, and this does nothing.
		if (thumbnailFetcher != null) {
			thumbnailFetcher.cancelPendingThumbnailFetches();			
		}
	}
	
	@Override
	public HPBitmapFile fetchThumbnail(Object requestor, HPFile image, ThumbSpec thumbSpec, IHPThumbnailFetchListener thumbListener, 
					boolean cachedOnly) {
		HPLog.d(TAG, "fetchThumnail(" + thumbSpec.getRequestor() + ", " + image + ")");		
		initThumbnailFetcher();
		return (thumbnailFetcher != null) ? thumbnailFetcher.fetchThumbnail(requestor, image, thumbSpec, thumbListener, cachedOnly) : null;
	}
		
	@Override
	public HPBitmapFile getCachedThumbnail(HPFile image, ThumbSpec thumbSpec) {
		// A cache-only fetch with no requestor and no listener.
		return fetchThumbnail(null, image, thumbSpec, null, true);
	}	
	
	@Override
	public HPFile getRootFile() {
		return filesystem.getRootFile();
	}
	
	/**
	 * Locates the root of the file cache storage for this filesystem.
	 * @return The File under which information about this filesystem's cached files is stored .
	 */
	private File getFileCacheRoot() {
		// An ID of "abc" gives "abc.filecache" under the cache root. This is separate from the
		// "abc.cache" listing file.
		return new File(FileUtils.getCacheRoot(), filesystem.getID() + ".filecache");			
	}
	
	/*
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#isLocalFS()
	 */
	public boolean isLocalFS() {
		return filesystem.isLocalFS();
	}	
	
	/*
	 * Returns the file where this filesystem's cache information is stored.
	 */
	private File getCacheFile() {		
		return new File(FileUtils.getCacheRoot(), filesystem.getID() + ".cache");			
	}
	
	private void loadCache(Context c) {
		// A missing or unreadable cache file is logged and ignored, so construction still
		// succeeds.
		try {
			cache.load(getCacheFile());
		} catch (Exception e) {
			Log.w(getClass().getName(), "Failed to load cache from " + getCacheFile(), e);
		} 
	}
	
	@Override
	public void saveCache(Context c) {
		// Save failures are logged only and never reach the caller.
		try {
			HPLog.d(TAG, "Saving cache to " + getCacheFile());
			cache.save(getCacheFile());
		} catch (Exception e) {
			Log.e(getClass().getName(), "Failed to save cache to " + getCacheFile(), e);
		}
	}
		
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#createDirectory(net.qualelia.androidfree.sharelib.HPFile)
	 */
	public HPFSOperation createDirectory(final HPFile dir) {
		return submitOp(new HPFSCreateDirectoryOp(dir));
	}

	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#deleteFile(net.qualelia.androidfree.sharelib.HPFile)
	 */
	public HPFSOperation deleteFile(final HPFile file) {
		return submitOp(new HPFSDeleteFileOp(file));
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#fileAt(java.lang.String)
	 */
	public HPFile fileAt(String path) {
		return filesystem.fileAt(path);
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#directoryAt(java.lang.String)
	 */
	public HPFile directoryAt(String path) {
		return filesystem.directoryAt(path);
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#getBaseFileSystem()
	 */
	public IHPFileSystem getBaseFileSystem() {
		return filesystem;		
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#getCurrentDirectory()
	 */
	public HPFile getCurrentDirectory() {
		return filesystem.getCurrentDirectory();
	}

    public URL getRootURL() {
        return filesystem.getRootURL();
    }	
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#listFiles(net.qualelia.androidfree.sharelib.HPFile, boolean)
	 */
	public HPFSOperation listFiles(HPFile path, boolean getHiddenFiles) {
		return listFiles(path, getHiddenFiles, 0);
	}
	
	/**
	 * Lists the files below an HPFile.
	 * 
	 * @param thePath The node whose children will be listed.
	 * @param getHiddenFiles If this is true, hidden files will be included in the results.
	 * @param maximumTimeAfterLastFetchMillis The maximum time, in milliseconds, to wait after the data has been fetched before scheduling a new fetch.
	 */
	public HPFSOperation listFiles (HPFile thePath, boolean getHiddenFiles, long maximumTimeAfterLastFetchMillis) {
		
		HPFSListFilesOp op = new HPFSListFilesOp(thePath, getHiddenFiles);
		
		HPObjectCache.AgeValue<ArrayList<HPFile>> agev = cache.getAgeValue(thePath.getPath());
		if (agev != null) {
			// The cached listing is attached whether or not a fresh fetch follows, so callers can
			// show it at once.
			op.setCachedData(agev.value);
			
			/*
			 * If the maximum allowable time after fetch has not expired, 
			 * we just return a "cacheonly" operation.
			 */
			if (maximumTimeAfterLastFetchMillis > 0 && (System.currentTimeMillis() - agev.age) <= maximumTimeAfterLastFetchMillis) {
				return op;
			}
		}		
		
		// When the queued listing completes, fireOperationCompleted refreshes the cached entry for
		// this path.
		return submitOp(op);
		
	}	
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#moveFile(net.qualelia.androidfree.sharelib.HPFile, net.qualelia.androidfree.sharelib.HPFile)
	 */
	public HPFSOperation moveFile(HPFile from, HPFile to) {
		return submitOp(new HPFSMoveOp(from, to));
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#copyFile(net.qualelia.androidfree.sharelib.HPFile, net.qualelia.androidfree.sharelib.HPFile)
	 */
	public HPFSOperation copyFile(final HPFile src, final HPFile target) {
		return submitOp(new HPFSOperation(HPFSOperationType.COPY, src) {

			@Override
			public void performOperation() throws Exception {				
				setDstFile(target);
				HPCachingFileSystem.this.filesystem.copyFile(src, target);
			}
			
			@Override
			public String toString() {
				return getOperationType() + ": " + src + " -> " + target;
			}			
		});		
	}
		
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#setCurrentDirectory
	 */
	public void setCurrentDirectory(HPFile newDir) {		
		filesystem.setCurrentDirectory(newDir);
	}
	
	/*
	 * Submits a new operation for this filesystem, to be run against the wrapped filesystem.
	 */
	@Override
	protected HPFSOperation submitOp(HPFSOperation op) {
		// Ops reach the filesystem through getFilesystem(), so it must be set before
		// super.submitOp hands the op to the pool thread.
		op.setFilesystem(filesystem);
		return super.submitOp(op);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void fireOperationCompleted(HPFSOperation op) {
		// Runs on the handler thread. The cache is updated before listeners are notified, so they
		// see the new listing.
		if (op.getOperationType() == HPFSOperationType.LISTFILES && op.isSuccess()) {
			ArrayList<HPFile> fileList = (ArrayList<HPFile>) op.getFinalData();
			// A listing that is too long leaves any earlier cached entry for the path in place.
			if (fileList.size() <= LONGEST_CACHEABLE_FILE_LISTING) {
				cache.setValue(op.getFile().getPath(), fileList);				
			}
		}
		
		super.fireOperationCompleted(op);
	}
	
	/*
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#downloadFile(net.qualelia.androidfree.sharelib.HPFile, net.qualelia.androidfree.sharelib.IHPFileTransferProgressListener, java.lang.Object)
	 */	
	@Override
	public HPFSOperation downloadFile(HPFile remoteFile, final IHPFileTransferProgressListener progress, final Object context) {
		return downloadFile(null, remoteFile, progress, context);
	}
	
	private void doDownloadFile(HPFile target, HPFile remoteFile, IHPFileTransferProgressListener progress, Object context) throws Exception  {
		// The stream is closed in finally whatever the download does. Close errors are swallowed.
		FileOutputStream fos = new FileOutputStream(target.getLocalFile());
		try {
			this.filesystem.downloadFile(fos, remoteFile, progress, context);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				
			}
		}		
	}
	
	@Override
	public HPFSOperation downloadFile(HPFile fileTarget, final HPFile remoteFile, final IHPFileTransferProgressListener progress, final Object context) {
		// The cache is checked when the operation is created, not when it runs. existsInCache
		// reflects that moment.
		final HPFileCache.CacheFile cf = fileCache.getCachedFile(remoteFile);
		HPFSOperation op = new HPFSOperation(HPFSOperationType.DOWNLOAD, remoteFile) {

			@Override
			public void performOperation() throws Exception {
				
				setContext(context);				
				setProgressListener(progress);
				
				
				HPLog.d(TAG, "CACHE CHECK for " + remoteFile.getName() + ": " + (cf.existsInCache ? "EXISTS" : "not in cache" ));
				
				if (!cf.existsInCache) {
					// The operation itself is passed as the progress listener; the caller's
					// listener was attached to it above.
					doDownloadFile(getDstFile(), remoteFile, this, context);
					// Only a download written into the cache file is registered. Downloads to any
					// other target leave the cache unchanged.
					if (cf.file.equals(getDstFile().getLocalFile())) {
						fileCache.registerNewFile(cf.file);
					}
				} else {
					File localDstFile = getDstFile().getLocalFile();
					// If the requested target is the cache file itself, no copy is needed.
					if (!cf.file.equals(localDstFile)) {
						HPUtils.copyFile(cf.file, localDstFile);
					}
					// No transfer runs on a cache hit, so completion is reported here, using the
					// remote file's length as the size.
					fireFileTransferComplete(progress, context, remoteFile.length(), getDstFile(), remoteFile, HPFileTransferDirection.DOWNLOAD);
				}
				
			}
			
			@Override
			public String toString() {
				return getOperationType() + ": " + remoteFile + " -> " + getDstFile();
			}			
		};
		// With no target given, the download goes straight into the cache file.
		op.setDstFile(fileTarget != null ? fileTarget : new HPFile(cf.file));
		return submitOp(op);
	}	
	
	/*
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#uploadFile(net.qualelia.androidfree.sharelib.HPFile, net.qualelia.androidfree.sharelib.HPFile, boolean, net.qualelia.androidfree.sharelib.IHPFileTransferProgressListener, java.lang.Object)
	 */
	@Override
	public HPFSOperation uploadFile(final HPFile localFile, final HPFile remoteFile, final boolean overwrite, final IHPFileTransferProgressListener progress, final Object context) {
		
		HPFSOperation op = new HPFSOperation(HPFSOperationType.UPLOAD, localFile) {

			@Override
			public void performOperation() throws Exception {
				setContext(context);
				setProgressListener(progress);
				setDstFile(remoteFile);
				
				// The stream is closed in finally even if the upload throws. Close errors are
				// swallowed. The length is read now: a download queued before this upload may
				// have written the file after localFile was statted.
				FileInputStream fis = new FileInputStream(localFile.getLocalFile());
				try {
					HPCachingFileSystem.this.filesystem.uploadFile(fis, localFile.getLocalFile().length(), remoteFile, overwrite, this, context);
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						
					}
				}				
			}
			
			@Override
			public String toString() {
				return getOperationType() + ": " + localFile + " -> " + remoteFile;
			}			
		};
		op.setDstFile(remoteFile);
		return submitOp(op);		
	}
	
	/*
	 * @see net.qualelia.androidfree.sharelib.IHPFileSystem#uploadFile(java.io.InputStream, long, net.qualelia.androidfree.sharelib.HPFile, boolean, net.qualelia.androidfree.sharelib.IHPFileTransferProgressListener, java.lang.Object)
	 */
	public HPFSOperation uploadFile(final InputStream localFile, final long size, final HPFile remoteFile, final boolean overwrite, final IHPFileTransferProgressListener progress, final Object context) {
		// There is no source HPFile. The stream is set on the operation when it runs, so the
		// operation's cleanup closes it afterwards.
		HPFSOperation op = new HPFSOperation(HPFSOperationType.UPLOAD, null) {

			@Override
			public void performOperation() throws Exception {
				setInputStream(localFile);
				setContext(context);
				setDstFile(remoteFile);
				
				HPCachingFileSystem.this.filesystem.uploadFile(localFile, size, remoteFile, overwrite, progress, context);				
			}
			
			@Override
			public String toString() {
				return getOperationType() + ": [LOCAL] -> " + remoteFile;
			}			
		};
		// A stream has no length of its own, so the transfer size comes from the caller.
		op.setTransferSize(size);
		op.setDstFile(remoteFile);
		return submitOp(op);
	}	
	
}
