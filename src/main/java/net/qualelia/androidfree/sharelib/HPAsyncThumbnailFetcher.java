package net.qualelia.androidfree.sharelib;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPBitmapFile;
import net.qualelia.androidfree.ThumbSpec;

import org.apache.commons.httpclient.HttpClient;

/** Encapsulates the task of retrieving and generating thumbnails for files.
 *
 * Thumbnails not yet in the cache are fetched asynchronously, and the given
 * listener is called back when the thumbnail is ready. */
public class HPAsyncThumbnailFetcher {
	/** Filesystem ID that this thumbnail cache is associated with */
	private String filesystemID;
	
	/** The thumbnail generator */
	private HPThumbnailFetcher fetcher;
	
	/** The thumbnail file cache */
	private HPFileCache thumbnailFileCache;
	
	/** Thread that does the thumbnailing */
	private ExecutorService thumbnailThread = HPUtils.newSingleThreadExecutor();
	
	/** Those thumbnails that are currently set to be fetched */
	private IdentityHashMap<Runnable, Future<?>> fetchFutureMap =
			new IdentityHashMap<Runnable, Future<?>>();
	
	/** Handler for callbacks back to UI-thread */
	private Handler handler;
	
	public HPAsyncThumbnailFetcher(String filesystemID, HttpClient httpClient) {
		this.filesystemID = filesystemID;
		fetcher = new HPThumbnailFetcher(httpClient);
		thumbnailFileCache = new HPFileCache(getThumbnailCacheRoot());
		handler = new Handler();
	}
	
	/** Get the root of the thumbnail cache */
	private File getThumbnailCacheRoot() {
		// Each filesystem ID gets its own "<id>.thumbs" folder under the cache root, so thumbnails
		// from different filesystems never share entries.
		return new File(FileUtils.getCacheRoot(), filesystemID + ".thumbs");
	}

    /** Get the path under which a file's thumbnail will be cached */
    private String getThumbnailCachePath(HPFile image, ThumbSpec spec) {
    	String extension = FileUtils.getExtension(image.getPath());
        // The key is the image path, then ".t", the spec's file key and the image's extension.
        // Each spec gets its own entry and the file keeps its type.
        return String.format("%s.t%s%s", image.getPath(), spec.getFileKey(), extension);
    }

    /** Get the cache entry for a thumbnail of the given file with the given spec */
    private HPFileCache.CacheFile getCacheEntryForThumbnail(HPFile image, ThumbSpec spec) {
            String cachePath = getThumbnailCachePath(image, spec);
            return thumbnailFileCache.getCachedFile(cachePath, image, false);
    }

    /** Get a cached thumbnail for a file if it exists, or null, if not */
    public HPBitmapFile getCachedThumbnail(HPFile image, ThumbSpec spec) {
            HPFileCache.CacheFile cachedFile = getCacheEntryForThumbnail(image, spec);
            return isValid(cachedFile) ? new HPBitmapFile(cachedFile.file, spec) : null;
    }

    /** A cache entry is usable if it exists and is not empty */
    private boolean isValid(HPFileCache.CacheFile cachedFile) {
        // A zero-length file counts as a miss and is fetched again.
        return (cachedFile.existsInCache && cachedFile.file.length() > 0);
    }

    /** Asynchronously fetch a thumbnail of the given size, and when
     * it's ready, call back on the listener, who can get it from the
     * BitmapFile... BUT if the file's already in cache, we return it
     * immediately */
    public HPBitmapFile fetchThumbnail(final Object context, final HPFile image, final ThumbSpec spec,
                    final IHPThumbnailFetchListener callback, boolean checkCacheOnly) {
        HPBitmapFile file = null;
        HPFileCache.CacheFile cachedFile = getCacheEntryForThumbnail(image, spec);

        // On a hit the callback runs at once on the caller's thread, before this method returns
        // the file.
        if (isValid(cachedFile)) {
                file = new HPBitmapFile(cachedFile.file, spec);
                if (callback != null) {
                        callback.thumbnailFetched(context, image, file);
                }
        } else if (!checkCacheOnly) {
                Runnable thumbnailTask = new Runnable() {
                    public void run() {
                        try {
                                // The entry is checked again when the task runs, because another
                                // task may have written it after this one was queued. The callback
                                // is posted through the handler, as after a fetch.
                                final HPFileCache.CacheFile cachedFile = getCacheEntryForThumbnail(image, spec);
                                if (isValid(cachedFile)) {
                                        if (callback != null) {
                                                handler.post(new Runnable() {
                                                        public void run() {
                                                                callback.thumbnailFetched(context, image,
                                                                        new HPBitmapFile(cachedFile.file, spec));
                                                        }
                                                });
                                        }
                                } else {
                                        runThumbnailFetch(context, image, spec, cachedFile.file, callback);
                                }
                        } finally {
                                // This is in finally so the map entry is removed even when the
                                // fetch throws.
                                clearThumbnailFuture(this);
                        }
                    }
                };
                // Submitted and registered under the lock that the task's removal takes, so a task
                // that ends at once cannot remove its entry before it is added.
                synchronized (this) {
                        Future<?> thumbnailFuture = thumbnailThread.submit(thumbnailTask);
                        registerThumbnailFuture(thumbnailTask, thumbnailFuture);
                }
        }
        
        return file;
    }

    /** Associate a given Future with a fetch runnable */
    private synchronized void registerThumbnailFuture(Runnable task, Future<?> future) {
            fetchFutureMap.put(task, future);
    }

    /** Clear out the Future so it can be GC'd */
    protected synchronized void clearThumbnailFuture(Runnable task) {
            fetchFutureMap.remove(task);
    }

    /** Cancel all pending fetch runnables; fetches already running may not stop. */
    public synchronized void cancelPendingThumbnailFetches() {
            for (Runnable task: fetchFutureMap.keySet()) {
                    // cancel(true) drops tasks that have not started and interrupts a running one.
                    fetchFutureMap.get(task).cancel(true);
            }
            fetchFutureMap.clear();
    }

    /***
     * Run a thumbnail fetch on this file, writing it to the given file.  When complete, it will post the
     * callback onto the main queue (so it can safely touch the UI or do whatever) */
    protected void runThumbnailFetch(final Object context, final HPFile image, final ThumbSpec spec,
                    final File file, final IHPThumbnailFetchListener callback) {
            try {
                    fetcher.fetchThumbnail(image, spec, file);
                    // The file is registered only after the fetcher has written it. On an
                    // exception it stays unregistered, the error is logged and no callback fires.
                    thumbnailFileCache.registerNewFile(file);
                    if (callback != null) {
                            // post the result to the callback
                            handler.post(new Runnable() {
									public void run() {
									    callback.thumbnailFetched(context, image,
									            new HPBitmapFile(file, spec));
									}
                            });
                    }
            } catch (Exception e) {
                    Log.e("THUMBASYNC", "Thumbnail fetch failed for " + image, e);
            }
    }
}
