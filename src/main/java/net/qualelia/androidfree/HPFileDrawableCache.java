/*
 * Loads bitmaps for HPBitmapFile keys on one background thread and caches them through soft
 * references, so memory pressure can drop entries. On a cache hit, loadDrawable returns the bitmap
 * and notifies the listener at once. On a miss it queues a load and later posts the listener
 * through the handler. reset replaces the executor, dropping queued loads and interrupting the
 * running one, but keeps cached entries.
 */
package net.qualelia.androidfree;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import net.qualelia.androidfree.sharelib.HPUtils;

public class HPFileDrawableCache {
	public static final int CACHE_FLUSH_THRESHOLD = 200;
	private ExecutorService /* single-threaded */ pool = HPUtils.newSingleThreadExecutor();
	/**
	 * A Handler built with no arguments binds to the creating thread's Looper. The object must
	 * therefore be created on a looper thread, and listener callbacks from background loads run
	 * there.
	 */
	private Handler handler = new Handler();
	/**
	 * Lookups rely on HPBitmapFile's equals and hashCode.
	 */
	private HashMap<HPBitmapFile, SoftReference<Bitmap> > drawableCache =
	        new HashMap<HPBitmapFile, SoftReference<Bitmap> >();

	/**
	 * Synchronized because callers and the pool thread both read and write the map.
	 */
	private synchronized Bitmap getCachedDrawable(HPBitmapFile file) {
	    SoftReference<Bitmap> cached = drawableCache.get(file);
	    Bitmap drawable = (cached != null ? cached.get() : null);
	    HPLog.d("DRC", "Cached drawable for " + file + ": " + drawable);
	    return drawable;
	}
	
	public void reset() {
	    // Listeners of dropped or interrupted loads are never called.
	    pool.shutdownNow();
	    pool = HPUtils.newSingleThreadExecutor();
	}
	
	public interface DrawableLoadListener {
	    public void loadedDrawable(HPBitmapFile file, Bitmap bitmap, Object context);
	}
	
	/**
	 * Returns null on a miss even when a load was queued. With cachedOnly set, nothing is queued.
	 */
	public Bitmap loadDrawable(final HPBitmapFile file, final Object context, final DrawableLoadListener listener,
	        boolean cachedOnly) {
	    Bitmap drawable = null;
	    if (file == null) {
	        return null;
	    }
	    final String requestor = file.getSpec().getRequestor();
	    HPLog.d("DRC", "loadDrawable(" + requestor + "," + file + ")");
	    drawable = getCachedDrawable(file);
	    if (drawable != null) {
	        if (listener != null) {
	            listener.loadedDrawable(file, drawable, context);
	        }
	    } else {
	        if (cachedOnly) {
	            return null;
	        }
	        pool.submit(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // Checks the cache again because an earlier queued request for the same
	                    // file may already have filled it.
	                    Bitmap drawable = getCachedDrawable(file);
	                    if (drawable == null) {
	                        HPLog.d("DRC", "loadDrawable::bitmapLoad(" + requestor + "," + file + ")");
	                        drawable = file.loadBitmap();
	                        HPLog.d("DRC", "loadDrawable::bitmapLoaded(" + requestor + "," + file + ") == " + drawable +
	                            (drawable != null ? " (" + drawable.getWidth() + "x" + drawable.getHeight() + ")" : ""));
	                    }
	                    if (drawable != null) {
	                    	cacheDrawable(file, drawable);
	                        if (listener != null) {
	                        	final Bitmap loadedBitmap = drawable;
	                            // Posted so the listener runs on the handler's thread, not the
	                            // pool thread.
	                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.loadedDrawable(file, loadedBitmap, context);
                                    }
	                            });
	                        }
	                    }
	                } catch(Throwable t) {
	                    // Any failure, including from loadBitmap, is only logged and the listener
	                    // is not called.
	                    Log.e("DRC", "Error occurred: " + "loadDrawable::bitmapLoad(" + requestor + ", " + file + ")", t);
	                }
	            }
	        });
	    }
	    return drawable;
	}

	protected void cacheDrawable(HPBitmapFile file, Bitmap drawable) {
		synchronized (this) {
		    drawableCache.put(file, new SoftReference<Bitmap>(drawable));
		    // The whole map is cleared when the 201st distinct key arrives, which bounds its size
		    // without tracking use order.
		    if (drawableCache.size() > CACHE_FLUSH_THRESHOLD) {
		        drawableCache.clear();
		    }
		}
	}

}
