/*
 * Downloads HTTP content, one download per URL, into cache files on background threads, and lets
 * readers stream those files out while they are still growing. A singleton keeps one Downloader
 * per URL in a map. start() creates or reuses one and launches a thread whose run() loop fetches
 * with Basic auth, reconnects with a Range header after a broken connection, appends to the cache
 * file and advances readBytes. One shared ReentrantLock and Condition link the two sides: the
 * download thread signals after each chunk and when it ends, while writeContent() and
 * waitForData() wait until enough bytes exist or the download is cancelled. suspend(), resume()
 * and the cancel methods set flags that the thread checks between chunks, and progress, completion
 * and errors reach an optional Handler as messages.
 */
package net.qualelia.androidfree.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.qualelia.androidfree.Base64;
import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPConstants;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.HPSharedData;
import net.qualelia.androidfree.utils.PlaybackUtils;

/**
 * Reached through getInstance(). Every downloader and reader shares this object's lock and
 * condition, so one signalAll wakes all waiters, and each waiter rechecks its own condition before
 * going on.
 */
public class HPDownloader
{
    private static final String TAG = "HPDownloader";
    /**
     * When true, every received chunk in run() and writes in writeContent() are logged with
     * position and rate.
     */
    private static final boolean ENABLE_VERBOSE_LOGGING = true;

    /**
     * Created on the first call to getInstance() and reused afterwards.
     */
    protected static HPDownloader theDownloader = null;
    /**
     * Set by setContext(); writeContent() passes it on when it records a finished song's cache
     * path.
     */
    protected Context context = null;
    /**
     * Guards the waits on condition; a thread must hold it to await or signal.
     */
    protected ReentrantLock lock = null;
    /**
     * Signalled after each downloaded chunk, on cancel, on resume and when a download thread ends;
     * every waiter loops on its own predicate because one signal serves all URLs.
     */
    protected Condition condition = null;
    /**
     * Keyed by URL, one Downloader per URL; every method that touches it synchronizes on the map
     * itself.
     */
    protected HashMap<String,Downloader> downloaderMap = null;
    /**
     * Next id handed out by getDownloader(); it only labels log lines.
     */
    protected int downloadID = 0;

    /**
     * State of one URL's download, shared between its download thread and caller threads. The
     * thread field is guarded by threadMutex and the handler by handlerMutex, while the flags are
     * read by the thread between chunks.
     */
    protected class Downloader implements Runnable
    {
        public int id = 0;                      // ID for logging & debug
        public Handler handler = null;          // progress update handler
        /**
         * Overwritten by every start() call; the download counts as complete once readBytes
         * reaches it, and it also gives the end of the Range header.
         */
        public long downloadSize = 0;           // total download size
        /**
         * Equals the number of bytes in the cache file. It survives thread restarts, so a resumed
         * or reconnected download continues at this offset instead of starting over.
         */
        public long readBytes = 0;              // bytes already read
        public boolean isRunning = false;       // true if download is running
        public boolean isCancelled = false;     // true if download is cancelled
        public boolean isWaiting = false;       // true if downloader is waiting to start
        public boolean isSuspended = false;     // true if download is suspended
        public String url = null;               // URL to download from
        public long downloadPos = 0;            // starting position to download at
        public Thread thread = null;            // object that manages the download
        public long createTime = 0;             // download/downloader creation time
        public long lastActivityTime = 0;       // time of last download activity
        /**
         * 0 means no limit. For example, 256000 bits per second becomes a limit of 32000 bytes per
         * second in run().
         */
        public int maxReadRate = 0;             // maximum read rate in bits per second

        // mutex used for synchronizing access to the thread object
        protected Object threadMutex = null;
        // mutex used for synchronizing access to the handler
        protected Object handlerMutex = null;

        /**
         * The mutexes exist before any thread or caller can synchronize on them.
         */
        public Downloader()
        {
            threadMutex = new Object();
            handlerMutex = new Object();
        }

        /**
         * Replacing thread under threadMutex is what retires an older thread: its run() sees that
         * its thread no longer matches and leaves. The new thread is started outside the lock, so
         * its run() can take threadMutex at once.
         */
        public void start()
        {
            Thread t = null;
            synchronized(threadMutex)
            {
                thread = new Thread(this);
                t = thread;
            }
            t.start();
        }

        /**
         * The current song's download is named after the song, so every downloader and reader of
         * it uses the same file; any other download (a streamed video) after its URL.
         */
        protected String getOutputFilename()
        {
            // The default name is the last URL segment; a URL ending in /media/track.mp3 gives
            // track.mp3.
            String filename = url.substring(url.lastIndexOf('/') + 1);
            if(PlaybackUtils.currentFile != null && url.equals(PlaybackUtils.currentFile.getSongURL()))
            {
                filename = PlaybackUtils.currentFile.getSongName();
            }
            else if(PlaybackUtils.playNow != null && url.equals(PlaybackUtils.playNow.getURLString()))
                filename = PlaybackUtils.playNow.getFilename();
            // run() and writeContent() both call this, so they resolve the same file, but the name
            // depends on PlaybackUtils state at the moment of the call.
            return (FileUtils.getCacheRoot() + "/" + filename + ".dat");
        }

        /**
         * Loops until the download is complete, cancelled, replaced by a newer thread, or fails.
         * Each pass either blocks while suspended or makes one HTTP request that streams chunks
         * into the cache file.
         */
        public void run()
        {
            // Records which thread this run belongs to, so later passes can tell whether start()
            // has replaced it.
            Thread runthread = null;
            synchronized(threadMutex)
            {
                runthread = thread;
            }
            if(runthread != null)
            {
                // While this is set, start() does not launch a second thread for the same URL.
                isRunning = true;

                HPLog.d(TAG, "#" +id+ " Thread start for \"" +url+ "\", start position " +downloadPos);

                boolean error = false;
                // A connection that ends before the file is complete falls through to the next
                // pass, which reconnects from readBytes.
                while(true)
                {
                    if(isCancelled)
                    {
                        HPLog.d(TAG, "#" +id+ " Thread abort (cancelled)");
                        break;
                    }

                    synchronized(threadMutex)
                    {
                        // restart on new download thread (old thread gets canceled)
                        if (runthread != thread)
                        {
                            HPLog.d(TAG, "#" +id+ " Thread abort (run thread changed)");
                            break;
                        }
                    }

                    // Suspended threads block here. resume() also starts a fresh thread, so after
                    // waking, this thread finds thread changed at the top of the next pass and
                    // exits.
                    if(isSuspended)
                    {
                        HPLog.d(TAG, "#" +id+ " Thread suspend");

                        // wait for resume
                        lock.lock();
                        // Rechecks after every wakeup because the shared condition is also
                        // signalled for other downloads and for new data.
                        for (; isSuspended && !isCancelled;)
                        {
                            try
                            {
                                condition.await();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        lock.unlock();

                        if (!isSuspended)
                            HPLog.d(TAG, "#" +id+ " Thread resume after suspend");
                    }
                    else
                    {
                        try
                        {
                            // Rate figures and throttling are measured per request, from this time
                            // and requestbytes.
                            long starttime = System.currentTimeMillis();

                            // start the transaction
                            long requestbytes = 0;
                            URL httpurl = new URL(url);
                            HttpURLConnection http = (HttpURLConnection) httpurl.openConnection();

                            // set authentication info
                            String creds = HPSharedData.getInstance().getCreds().getUserName() + ":" + HPSharedData.getInstance().getCreds().getPassword();
                            // Credentials come from HPSharedData and go out as Basic auth on every
                            // request, including reconnects.
                            String authstring = "Basic " + new String(Base64.encode(creds.getBytes()));
                            http.setRequestProperty("Authorization", authstring);

                            // range header used for resuming downloads after broken connections
                            if(readBytes > 0)
                            {
                                HPLog.d(TAG, "#" +id+ " Set Range header: bytes="+readBytes+"-"+(downloadSize-1));
                                http.setRequestProperty("Range", "bytes="+readBytes+"-"+(downloadSize-1));
                            }

                            int responsecode = http.getResponseCode();
                            HPLog.d(TAG, "#" +id+ " GET \"" +url+ "\" - response code: " +responsecode);
                            // Only 200 and 206 are accepted; any other code goes to the error
                            // branch below.
                            if((responsecode == HttpURLConnection.HTTP_OK) || (responsecode == HttpURLConnection.HTTP_PARTIAL))
                            {
                                InputStream in = http.getInputStream();

                                // open output stream
                                byte[] buf = new byte[32768];
                                // Opens in append mode when bytes already exist, so a reconnect
                                // extends the file; with readBytes 0 the file is truncated and
                                // rewritten.
                                FileOutputStream out = new FileOutputStream(new File(getOutputFilename()), readBytes > 0);

                                HPLog.d(TAG, "#" +id+ " Start receiving data for \"" +url+ "\", start position " +readBytes);
                                int len = 0;
                                while(true)
                                {
                                    try
                                    {
                                        // A read failure is treated like end of stream, so the
                                        // loop reconnects instead of failing the download.
                                        len = in.read(buf);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                        len = -1;
                                    }
                                    // Cancel and suspend are checked after every read, so a stop
                                    // takes effect within one 32 KB chunk.
                                    if((len < 0) || (isCancelled) || (isSuspended))
                                        break;

                                    synchronized(threadMutex)
                                    {
                                        // stop if a new download thread is added (old one gets canceled)
                                        if (runthread != thread)
                                            break;
                                    }

                                    // Keeps cleanupDownloaders() from removing a downloader that
                                    // is still receiving data.
                                    lastActivityTime = System.currentTimeMillis();

                                    // write to output stream
                                    if(len > 0)
                                    {
                                        out.write(buf, 0, len);
                                        readBytes += len;
                                        requestbytes += len;

                                        // Elapsed time is floored at 1 ms so the division below
                                        // never divides by zero.
                                        long elapsed = System.currentTimeMillis() - starttime;
                                        if(elapsed <= 0)
                                            elapsed = 1;
                                        // For example, 64000 bytes in 2000 ms gives 32000 bytes
                                        // per second, which the log shows as 8*32000/1024 = 250
                                        // kbps.
                                        long bytespersec = 1000*requestbytes / elapsed;
                                        if(ENABLE_VERBOSE_LOGGING)
                                            HPLog.d(TAG, "#" +id+ " Received data (" +len+ " bytes) for \"" +url+ "\" - position " +readBytes+"/"+downloadSize+", total " +requestbytes+ " in " +(elapsed/1000)+ "s (" +((8*bytespersec)/1024)+ " kbps)");

                                        // update progress
                                        synchronized(handlerMutex)
                                        {
                                            if(handler != null)
                                            {
                                                Message m = handler.obtainMessage();
                                                m.what = HPConstants.MSG_AUDIO_BUFFER_PROGRESS;
                                                m.arg1 = (int)readBytes;
                                                m.arg2 = (int)downloadSize;
                                                m.sendToTarget();
                                            }
                                        }

                                        // notify anyone waiting on data
                                        lock.lock();
                                        condition.signalAll();
                                        lock.unlock();

                                        // observe rate limit
                                        if(maxReadRate > 0)
                                        {
                                            long maxbytespersec = (maxReadRate / 8);
                                            if(bytespersec > maxbytespersec)
                                            {
                                                do
                                                {
                                                    try
                                                    {
                                                        Thread.sleep(300);
                                                    }
                                                    catch(Exception e)
                                                    {
                                                    }
                                                    elapsed = System.currentTimeMillis() - starttime;
                                                    if(elapsed <= 0)
                                                        elapsed = 1;
                                                    bytespersec = 1000*requestbytes / elapsed;
                                                } while(bytespersec > maxbytespersec);
                                            }
                                        }
                                    }
                                }

                                // close output stream and the connection
                                try
                                {
                                    if(out != null)
                                        out.close();
                                    in.close();
                                    http.disconnect();
                                }
                                catch(Exception e) {}

                                // if we made it here and read the entire file, we're done, else attempt to resume
                                if(readBytes >= downloadSize)
                                {
                                    // file was successfully downloaded

                                    synchronized(handlerMutex)
                                    {
                                        if(!error)
                                        {
                                            if(handler != null)
                                            {
                                                Message m = handler.obtainMessage();
                                                m.what = HPConstants.MSG_AUDIO_BUFFER_COMPLETE;
                                                m.sendToTarget();
                                            }
                                        }
                                    }
                                    break;
                                }
                                else
                                {
                                    // Cancelled or suspended downloads are handled at the top of
                                    // the next pass; otherwise that pass reconnects with a Range
                                    // header.
                                    if((!isCancelled) && (!isSuspended))
                                        HPLog.d(TAG, "Connection broken while receiving data for \"" +url+ "\", attempting to re-establish");
                                }
                            }

                            // else http error
                            else
                            {
                                // Reports the error with -1 for both counts, then throws so the
                                // catch below ends the loop with error set.
                                HPLog.d(TAG, "#" +id+ " GET \"" +url+ "\" - non success response code, abort");
                                if(handler != null)
                                {
                                    Message m = handler.obtainMessage();
                                    m.what = HPConstants.MSG_AUDIO_BUFFER_ERROR;
                                    m.arg1 = -1;
                                    m.arg2 = -1;
                                    m.sendToTarget();
                                }
                                http.disconnect();
                                throw new Exception("HTTP request failed");
                            }
                        }

                        // exception occurred
                        catch(Exception e)
                        {
                            // Any exception, such as a bad URL, a failed connection or a file that
                            // cannot be opened, ends this thread with no retry.
                            e.printStackTrace();
                            error = true;
                            break;
                        }
                    }
                }

                // download ended in error
                if(error)
                {
                    // The error message is suppressed for cancelled downloads and for threads that
                    // a newer thread has replaced, so a superseded thread does not report on the
                    // current download.
                    synchronized(handlerMutex)
                    {
                        if(handler != null)
                        {
                            boolean send = true;
                            if ((isCancelled))
                                send = false;
                            synchronized(threadMutex)
                            {
                                if(runthread != thread)
                                    send = false;
                            }
                            if(send)
                            {
                                Message m = handler.obtainMessage();
                                m.what = HPConstants.MSG_AUDIO_BUFFER_ERROR;
                                m.arg1 = (int)readBytes;
                                m.arg2 = (int)downloadSize;
                                m.sendToTarget();
                            }
                        }
                    }
                    // no more data comes unless resume() restarts a suspended download, so the
                    // cancel lets waiting readers stop (start() uncancels)
                    synchronized(threadMutex)
                    {
                        if((runthread == thread) && (!isSuspended))
                            isCancelled = true;
                    }
                }

                synchronized(threadMutex)
                {
                    // only clear the running flag if we're not a leftover thread
                    if (runthread == thread)
                        isRunning = false;
                }

                // A final signal lets waiting readers recheck now that the thread has ended and
                // the download may be cancelled.
                lock.lock();
                condition.signalAll();
                lock.unlock();

                HPLog.d(TAG, "#" +id+ " Thread end");
            }
            else
            {
                HPLog.d(TAG, "#" +id+ " Thread abort on start (null run thread)");
            }
        }
    }

    /**
     * The condition comes from this lock, so waiters must hold lock while they await.
     */
    public HPDownloader()
    {
        lock = new ReentrantLock();
        condition = lock.newCondition();
        downloaderMap = new HashMap<String,Downloader>();
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static HPDownloader getInstance()
    {
        if(theDownloader == null)
            theDownloader = new HPDownloader();
        return theDownloader;
    }

    /**
     * Acts only for a new, non-null context: it deletes that context's private files whose names
     * begin with hpdownload. Repeat calls with the same context do nothing.
     */
    public void setContext(Context ctx)
    {
        if((ctx != null) && (context != ctx))
        {
            context = ctx;

            // nuke all old downloads
            String[] files = ctx.fileList();
            for(int i=0; i<files.length; i++)
            {
                String filename = files[i];
                if(filename.startsWith("hpdownload"))
                    ctx.deleteFile(filename);
            }
        }
    }

    /**
     * Creates or reuses the downloader for url and overwrites its size on every call. A running
     * download is left alone; a cancelled one is uncancelled and continues from readBytes.
     */
    public void start(String url, long downloadSize)
    {
        Downloader dl = getDownloader(url, true);
        dl.downloadSize = downloadSize;

        // don't start a downloader that is already running
        if(!dl.isRunning)
        {
            dl.lastActivityTime = System.currentTimeMillis();

            if(dl.isCancelled)
            {
                dl.isCancelled = false;
                HPLog.d(TAG, "#" +dl.id+ " Uncancel download for \"" +dl.url+ "\", read bytes " +dl.readBytes);
            }

            // Starts a thread only if bytes remain. For example, readBytes 100000 with
            // downloadSize 100000 starts nothing and just reports 100000/100000 as progress.
            if(dl.readBytes < dl.downloadSize)
            {
                dl.start();
            }

            // else already downloaded
            else
            {
                HPLog.d(TAG, "#" +dl.id+ " Skip thread start for \"" +dl.url+ "\" (already downloaded)");
            }

            // Progress is sent even when no thread starts, so the handler learns the current state
            // at once.
            synchronized(dl.handlerMutex)
            {
                // update progress
                if(dl.handler != null)
                {
                    Message m = dl.handler.obtainMessage();
                    m.what = HPConstants.MSG_AUDIO_BUFFER_PROGRESS;
                    m.arg1 = (int)dl.readBytes;
                    m.arg2 = (int)dl.downloadSize;
                    m.sendToTarget();
                }
            }
        }

        // Every start() also prunes cancelled and stale downloaders; the one just started is kept
        // because it was created or active moments ago.
        cleanupDownloaders();
    }

    /**
     * Creates the downloader if needed, so a handler can be attached before start().
     */
    public void setHandler(String url, Handler handler)
    {
        Downloader dl = getDownloader(url, true);
        synchronized(dl.handlerMutex)
        {
            dl.handler = handler;
        }
    }

    /**
     * Only detaches handlers; downloads keep running and stop sending messages.
     */
    public void clearAllHandlers()
    {
        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);
                synchronized(dl.handlerMutex)
                {
                    dl.handler = null;
                }
            }
        }
    }

    /**
     * Sets flags only: the thread stops after its current read, and waiting readers are woken to
     * see the cancel. An unknown URL does nothing. The downloader stays in the map until
     * cleanupDownloaders() drops it.
     */
    public void cancel(String url)
    {
        Downloader dl = null;
        synchronized(downloaderMap)
        {
            dl = downloaderMap.get(url);
            if(dl != null)
            {
                HPLog.d(TAG, "#" +dl.id+ " Cancel download for \"" +dl.url+ "\"");
                dl.isCancelled = true;
                dl.lastActivityTime = System.currentTimeMillis();
            }
        }
        if(dl != null)
        {
            // wakeup threads that are waiting on download progress
            lock.lock();
            condition.signalAll();
            lock.unlock();
        }
    }

    /**
     * Emptying the map means later calls create fresh downloaders that start at byte 0, while the
     * old threads keep their own objects and stop after their current read.
     */
    public void cancelAll()
    {
        HPLog.d(TAG, "Cancel all downloads");
        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);
                HPLog.d(TAG, "#" +dl.id+ " Cancel download for \"" +dl.url+ "\"");
                dl.isCancelled = true;
            }
            downloaderMap.clear();
        }
        // wakeup threads that are waiting on download progress
        lock.lock();
        condition.signalAll();
        lock.unlock();
    }

    /**
     * Cancels only the downloaders marked through setWaiting(url, true), and clears that mark.
     */
    public void cancelWaiting()
    {
        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);
                if(dl.isWaiting)
                {
                    HPLog.d(TAG, "#" +dl.id+ " Cancel waiting download for \"" +dl.url+ "\"");
                    dl.isCancelled = true;
                    dl.isWaiting = false;
                }
            }
        }
    }

    /**
     * Cancelled and finished downloads are not suspended. Running threads stop reading after their
     * current chunk.
     */
    public void suspend()
    {
        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);
                if(!dl.isCancelled && dl.readBytes < dl.downloadSize)
                    dl.isSuspended = true;
            }
        }
    }

    /**
     * Each suspended downloader gets a new thread that continues from readBytes, including one
     * whose thread had already ended. Nulling thread first makes the old thread see a mismatch,
     * and the signal wakes it from its suspend wait so it can exit.
     */
    public void resume()
    {
        boolean wakeup = false;
        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);
                if(dl.isSuspended)
                {
                    wakeup = true;

                    HPLog.d(TAG, "#" +dl.id+ " Resume suspended downloader for \"" +dl.url+ "\"");

                    dl.isSuspended = false;
                    dl.thread = null;
                    dl.start();
                }
            }
        }

        if(wakeup)
        {
            lock.lock();
            condition.signalAll();
            lock.unlock();
        }
    }

    /**
     * Creates the downloader if needed. The thread reads the value on every chunk, so a change
     * applies to a download that is already running.
     */
    public void setMaxReadRate(String url, int bitsPerSecond)
    {
        Downloader dl = getDownloader(url, true);
        dl.maxReadRate = bitsPerSecond;
    }

    /**
     * Copies the cached file to out from startPos while the download fills it, blocking whenever
     * the reader catches up with the writer. It writes nothing for a URL that was never started or
     * is cancelled.
     */
    public void writeContent(OutputStream out, String url, long startPos)
    {
        HPLog.d(TAG, "Source URL " +url);

        // Trims the cache before streaming, so the file being streamed is written into a pruned
        // cache.
        if(FileUtils.needCacheCleanup())
        {
            HPLog.d(TAG, "Attempting to free up storage in the content cache...");
            FileUtils.deleteAllButLatestFiveFilesFromCacheRoot();
        }

        boolean success = true;

        // look up the downloader for this URL
        Downloader dl = getDownloader(url, false);
        // Looks up without creating, so only URLs passed to start() or the other creating calls
        // are served.
        if((dl != null) && (!dl.isCancelled))
        {
            long writepos = startPos;
            HPLog.d(TAG, "Write content from \"" +url+ "\", start position " +writepos+ ", read bytes " +dl.readBytes);
            dl.lastActivityTime = System.currentTimeMillis();

            // wait for data
            long minread = 0;
            // Waits until at least one byte exists and readBytes has reached the start position.
            // For example, startPos 50000 with readBytes 20000 blocks until the download passes
            // 50000 or is cancelled.
            if((writepos > dl.readBytes) || (dl.readBytes <= minread))
            {
                lock.lock();
                for(;;)
                {
                    if(((writepos <= dl.readBytes) && (dl.readBytes > minread)) || (dl.isCancelled))
                    {
                        break;
                    }
                    try
                    {
                        condition.await();
                    }
                    catch(Exception e)
                    {
                    }
                }
                lock.unlock();
            }

            if(!dl.isCancelled)
            {
                // open input file
                FileInputStream in = null;

                int lastsec = 0;
                long starttime = System.currentTimeMillis();
                byte[] buf = new byte[4096];
                long writebytes = 0;
                try
                {
                    in = new FileInputStream(new File(dl.getOutputFilename()));

                    // The file always holds the download from byte 0, so the reader skips to the
                    // requested position.
                    if(writepos > 0)
                        in.skip(writepos);

                    for(;;)
                    {
                        if(dl.isCancelled)
                        {
                            success = false;
                            break;
                        }

                        // available() gives the bytes left in the file; 0 means the reader has
                        // caught up with the download and must wait for the next chunk signal.
                        int availbytes = in.available();
                        if(availbytes <= 0)
                        {
                            HPLog.d(TAG, "Begin read wait (available " +availbytes+ ", pos " +writepos+ ", readbytes " +dl.readBytes+ ")");
                            lock.lock();
                            for(;;)
                            {
                                availbytes = in.available();
                                // Rechecks the file after each wakeup, since a signal may come
                                // from another download.
                                if((availbytes > 0) || (dl.isCancelled))
                                {
                                    break;
                                }
                                try
                                {
                                    condition.await();
                                }
                                catch(Exception e)
                                {
                                }
                            }
                            lock.unlock();
                            HPLog.d(TAG, "Done read wait");
                            if(dl.isCancelled)
                            {
                                success = false;
                                break;
                            }
                        }

                        int readlen = 0;
                        // Reads no more than is available and at most 4096 bytes, so the read
                        // never waits at the current end of the file.
                        if(availbytes < buf.length)
                            readlen = availbytes;
                        else
                            readlen = buf.length;

                        // A read returning nothing ends the copy below.
                        int len = in.read(buf, 0, readlen);
                        if(len > 0)
                        {
                            writepos += len;

                            // write to output stream
                            out.write(buf, 0, len);
                            out.flush();

                            // update write stats
                            writebytes += len;
                        }
                        else
                            break;
                        dl.lastActivityTime = System.currentTimeMillis();

                        // print some performance stats every couple of seconds
                        long elapsed = dl.lastActivityTime - starttime;
                        if(elapsed <= 0)
                            elapsed = 1;

                        long bytespersec = 1000*writebytes / elapsed;
                        int sec = (int)(elapsed/1000);
                        // Logs at most once per whole second, and only from the second second on.
                        if((sec != lastsec) && (sec >= 2))
                        {
                            if(ENABLE_VERBOSE_LOGGING)
                                HPLog.d(TAG, writebytes+ " bytes written in " +sec+ "s (" +((8*bytespersec)/1024)+ " kbps), pos " +writepos+"/"+dl.downloadSize+", bytes available "+dl.readBytes+" (+"+(dl.readBytes-writepos)+")");
                            lastsec = sec;
                        }

                        // observe 512kbps rate limit
                        long maxbytespersec = (512*1024)/8;
                        if(bytespersec > maxbytespersec)
                        {
                            do
                            {
                                try
                                {
                                    Thread.sleep(300);
                                }
                                catch(Exception e)
                                {
                                }
                                elapsed = System.currentTimeMillis() - starttime;
                                if(elapsed <= 0)
                                    elapsed = 1;
                                bytespersec = 1000*writebytes / elapsed;
                            } while(bytespersec > maxbytespersec);
                        }

                        // done writing if we've downloaded the whole file
                        if(writepos >= dl.downloadSize)
                            break;
                    }
                }
                catch(Exception e)
                {
                    // I/O failures, such as a missing cache file or a closed output, mark the copy
                    // as failed, so no path is recorded.
                    success = false;
                    e.printStackTrace();
                }

                // close input stream
                if(in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch(Exception e) {}
                }

                // record the cached file for the current song (not for another download)
                if(success)
                {
                    // songfile stays null for other downloads, so no path is recorded even though
                    // both log lines still print.
                    String songfile = null;
                    if(PlaybackUtils.currentFile != null && dl.url.equals(PlaybackUtils.currentFile.getSongURL()))
                    {
                        songfile = PlaybackUtils.currentFile.getSongName();
                    }
                    else if(PlaybackUtils.playNow != null && dl.url.equals(PlaybackUtils.playNow.getURLString()))
                        songfile = PlaybackUtils.playNow.getFilename();
                    if(songfile != null)
                        PlaybackUtils.addStreamedSongPath(songfile, dl.getOutputFilename(), context);
                    HPLog.d(TAG, "File successfully saved to '" +songfile+ "'");
                    HPLog.d(TAG, "Content write complete for '" +url+ "' (" +writebytes+ " bytes written)");
                }
            }
        }
    }

    /**
     * Returns true once readBytes reaches bytespos, blocking until then. It returns false for an
     * unknown URL or when the download is cancelled first; for example, bytespos 8192 with 4096
     * read waits for the next chunk signals.
     */
    public boolean waitForData(String url, long bytespos)
    {
        boolean ret = false;
        Downloader dl = getDownloader(url, false);

        if(dl != null)
        {
            if(dl.readBytes >= bytespos)
            {
                ret = true;
            }

            // wait for data
            else
            {
                lock.lock();
                while (!dl.isCancelled)
                {
                    if (dl.readBytes >= bytespos)
                    {
                        ret = true;
                        break;
                    }
                    try
                    {
                        condition.await();
                    }
                    catch (Exception e)
                    {
                    }
                }
                lock.unlock();
            }
        }

        return(ret);
    }

    /**
     * Returns 0 for a URL with no downloader, without creating one.
     */
    public long getReadBytes(String url)
    {
        long ret = 0;
        Downloader dl = getDownloader(url, false);
        if(dl != null)
            ret = dl.readBytes;
        return(ret);
    }

    /**
     * Creates the downloader if needed. Waiting downloaders are exempt from age-based cleanup, and
     * cancelWaiting() targets them.
     */
    public void setWaiting(String url, boolean flag)
    {
        Downloader dl = getDownloader(url, true);
        dl.isWaiting = flag;
    }

    /**
     * Lookup and creation happen under the map lock, so two callers asking for the same URL always
     * share one Downloader.
     */
    protected Downloader getDownloader(String url, boolean create)
    {
        Downloader ret = null;
        synchronized(downloaderMap)
        {
            ret = downloaderMap.get(url);
            if(create)
            {
                if(ret == null)
                {
                    ret = new Downloader();
                    ret.id = downloadID;
                    ret.createTime = System.currentTimeMillis();
                    ret.url = url;
                    downloadID++;
                    downloaderMap.put(url, ret);
                }
            }
        }
        return(ret);
    }

    /**
     * A cancelled downloader is always removed. Any other one is kept while it is waiting, younger
     * than one minute, or active in the last ten minutes. For example, one last active 12 minutes
     * ago and not waiting is removed. One that was created by setHandler() and never started has
     * no activity time, so it goes after its first minute.
     */
    protected void cleanupDownloaders()
    {
        long now = System.currentTimeMillis();
        ArrayList<Downloader> removelist = null;

        synchronized(downloaderMap)
        {
            Set<String> keyset = downloaderMap.keySet();
            for(Iterator<String>k = keyset.iterator(); k.hasNext();)
            {
                String url = k.next();
                Downloader dl = downloaderMap.get(url);

                // remove ended (cancelled) downloads
                if((dl.isCancelled) ||
                        !(
                        // keep downloaders that are waiting or were created within the last minute
                        (dl.isWaiting || (now-dl.createTime < (60*1000))) ||

                        // don't remove within 10 minutes of last download activity
                        // this will give "longer" media files the chance to be played from cache
                        ((now-dl.lastActivityTime < (10*60*1000)))))
                {
                    // Only the downloader is cancelled and dropped from the map; this method does
                    // not delete the file.
                    HPLog.d(TAG, "#" +dl.id+ " Cleanup downloader for \"" +dl.url+ "\", remove output file \"" +dl.getOutputFilename()+ "\"");
                    dl.isCancelled = true;

                    if(removelist == null)
                        removelist = new ArrayList<Downloader>();
                    removelist.add(dl);
                }
            }

            // Removal happens after the key iteration, because removing from the map during it
            // would break the iterator.
            if(removelist != null)
            {
                for(int i=0, size=removelist.size(); i<size; i++)
                    downloaderMap.remove(removelist.get(i).url);
            }
        }

        // make sure ending (cancelled) threads get notified
        if(removelist != null)
        {
            // Readers still waiting on removed downloaders wake up and see the cancel flag.
            lock.lock();
            condition.signalAll();
            lock.unlock();
        }
    }
}
