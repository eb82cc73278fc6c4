/*
 * Base for a file-system operation that runs as a Runnable: run hands performOperation to
 * wrapAction, which first blocks on the prerequisite operation's Future, marks the operation
 * started, notifies the operation listener, runs the subclass work, records any thrown exception,
 * then marks it completed, notifies again and closes the streams. The same object is the progress
 * listener for its own transfer and forwards each callback to an optional outer listener on the UI
 * thread through the cache's runUIAction. A false answer from that outer listener becomes the
 * transferCancelled flag, which later progress calls return to the transfer code. The opListener
 * must be set before run, and the cache whenever a progress listener is set.
 */
package net.qualelia.androidfree.sharelib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Future;

import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.R;

public abstract class HPFSOperation implements Runnable, IHPFileTransferProgressListener
{
    private HPFile          srcFile;
    private HPFile          dstFile;
    private Object          cachedData;
    private Object          finalData;
    /**
     * Holds whatever the operation threw, or null; once completed, null means success, and
     * isCancelled and isNotFound classify a non-null value.
     */
    protected Exception     exception;

    protected boolean started   = false;
    protected boolean completed = false;
    
    /**
     * Operation that wrapAction waits on before starting this one; it is only waited for once it
     * has been given a Future.
     */
    protected HPFSOperation prerequisite;
    
    private Object              context;
    private IHPFileSystem       filesystem;
    private IHPCachingFileSystem cache;
    private HPFSOperationType   operationType;
    private Future<?>           future;
    private Object              owner;
    private InputStream         inputStream;
    private OutputStream        outputStream;
    private IHPFSOperationListener opListener;
    
    /**
     * Explicit size in bytes; zero means getTransferUnits derives the size from the source file or
     * the input stream instead.
     */
    private long                transferSize = 0;
    
    private boolean             overwrite = false;
    
    /**
     * Set once the outer progress listener declines to continue; read and written under this
     * object's lock.
     */
    public boolean              transferCancelled = false;
    
    private IHPFileTransferProgressListener progressListener;

    /**
     * Returns transferSize when it is non-zero. Otherwise a download uses the source file size,
     * which may stat the file, and an upload uses the source file size or, with no source file,
     * the byte count the input stream reports as available without blocking, which can be less
     * than the full length. Other operation types, and an available() failure, give 0.
     */
    public long getTransferUnits() {
        long r = 0;
        if (transferSize != 0) {
            r = transferSize;
        } else {
            switch (getOperationType()) {
            case DOWNLOAD:
                r = getSrcFile().size();
                break;
            case UPLOAD:
                if (getSrcFile() != null) {
                    r = getSrcFile().size();
                } else {
                    if (getInputStream() != null) {
                        try {
                            r = getInputStream().available();
                        } catch (IOException e) {
                        }
                    }
                }
                break;
            }
        }
        return r;
    }
    
    /**
     * Called by the transfer code for each progress step; returning false asks it to stop. Once
     * cancelled it returns false at once. Otherwise it returns true immediately and posts the
     * outer listener call to the UI thread, so a refusal there only takes effect on the next
     * progress call, when transferCancelled is seen.
     */
    @Override
    public boolean transferredBytes(Object context, final long bytesTransferred, final long totalBytes, final String message, 
                final HPFile remoteFile, final HPFileTransferDirection direction) {
        
        synchronized (this) {
            if (transferCancelled) {
                return false;
            }
        }
        
        if (progressListener == null) {
            return true;
        } else {
            cache.runUIAction(new Runnable() {
                @Override
                public void run() {
                    // Re-checks the flag inside the posted task so that updates already queued
                    // behind a cancellation do not reach the outer listener again.
                    if (!transferCancelled && !progressListener.transferredBytes(context, bytesTransferred, totalBytes, message, remoteFile, direction)) {
                        HPLog.d(TAG, "File transfer for " + remoteFile + " cancelled!");
                        synchronized (HPFSOperation.this) {
                            transferCancelled = true;
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * Forwards completion to the outer listener on the UI thread; does nothing when no listener is
     * set.
     */
    @Override
    public void transferCompleted(final Object context, final long totalSize, final HPFile localFile, final HPFile remoteFile,
            final HPFileTransferDirection direction) {
        if (progressListener != null) {
            cache.runUIAction(new Runnable() {
                @Override
                public void run() {
                    progressListener.transferCompleted(context, totalSize, localFile, remoteFile, direction);
                }
            });
        }
    }
    
    /**
     * Forwards failure to the outer listener on the UI thread; does nothing when no listener is
     * set.
     */
    @Override
    public void transferFailed(final Object context, final long completedSize, final HPFile localFile, final HPFile remoteFile,
            final HPFileTransferDirection direction) {
        if (progressListener != null) {
            cache.runUIAction(new Runnable() {
                @Override
                public void run() {
                    progressListener.transferFailed(context, completedSize, localFile, remoteFile, direction);
                }
            });
        }
    }

    static final String TAG = "HPFSOperation";
    
    public HPFSOperation(HPFSOperationType op, HPFile srcFile) {
        this.setOperationType(op);
        this.setSrcFile(srcFile);
    }
    
    /**
     * Closes both streams, ignoring close errors, and drops the references so a second call does
     * nothing; wrapAction calls it after every run.
     */
    public synchronized void cleanup() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
        inputStream = null;
        outputStream = null;
    }
    
    public synchronized boolean isRunning() {
        return started && !completed;
    }
    
    /**
     * A cancelled operation is one that failed with an interrupt, an interrupted blocking I/O
     * call, or an HPOpCancelException; such an operation is also not a success, because its
     * exception is set.
     */
    public synchronized boolean isCancelled() {
        return exception instanceof InterruptedException || exception instanceof InterruptedIOException
                || exception instanceof HPOpCancelException;
    }
    
    /**
     * An operation that has not finished yet is neither a success nor a failure.
     */
    public synchronized boolean isSuccess() {
        return completed && exception == null;
    }
    
    public synchronized Exception getException() {
        return exception;
    }
    
    /**
     * True only when the recorded failure is an HPIOException that reports a missing file.
     */
    public synchronized boolean isNotFound() {
        return exception != null && (exception instanceof HPIOException) && ((HPIOException)exception).isNotFound();
    }
    
    /**
     * Unit of work for wrapAction; any Exception it throws is recorded on the operation rather
     * than passed to the caller.
     */
    public interface Action {
        public void run() throws Exception;
    }

    // Waits for the prerequisite, runs the action and records its outcome for the listener.
    public void wrapAction(Action act) {
        final String desc = this.toString();
        final String tag = this.getClass().getName();
        try {
            // If the prerequisite's Future was cancelled, get throws CancellationException, and an
            // interrupt while waiting throws InterruptedException; either is caught below and
            // recorded as this operation's failure, and the action is skipped.
            if (prerequisite != null && prerequisite.getFuture() != null) {
                HPLog.d(tag, "[WAIT] " + desc + " waiting for " + prerequisite);
                prerequisite.getFuture().get();
                HPLog.d(tag, "[DONEWAIT] " + desc + " done waiting for " + prerequisite);
            }
            
            HPLog.d(tag, "[BEGIN] " + desc);
            synchronized (this) {
                started = true;
            }
            opListener.operationStarted(HPFSOperation.this);

            act.run();
            
            HPLog.d(tag, "[OK] " + desc);
        } catch (Exception e) {
            Log.e(tag, "[ERR] " + desc, e);
            synchronized (this) {
                this.exception = e;
            }
        } finally {
            HPLog.d(tag, "[DONE] " + desc);
            synchronized (this) {
                completed = true;
            }
            opListener.operationCompleted(HPFSOperation.this);
            cleanup();
        }
    }

    @Override
    public void run() {
        wrapAction(new Action() {
            @Override
            public void run() throws Exception {
                performOperation();
            }
        });
    }

    /**
     * Subclass work; throwing signals failure, and throwing an interrupt or HPOpCancelException is
     * reported as a cancellation.
     */
    public abstract void performOperation() throws Exception;
    
    public void setProgressListener(IHPFileTransferProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public IHPFileTransferProgressListener getProgressListener() {
        return progressListener;
    }

    public void setSrcFile(HPFile srcFile) {
        this.srcFile = srcFile;
    }

    public HPFile getSrcFile() {
        return srcFile;
    }

    /**
     * Same as getSrcFile.
     */
    public HPFile getFile() {
        return srcFile;
    }
    
    public void setDstFile(HPFile dstFile) {
        this.dstFile = dstFile;
    }

    public HPFile getDstFile() {
        return dstFile;
    }

    public void setCachedData(Object cachedData) {
        this.cachedData = cachedData;
    }

    public Object getCachedData() {
        return cachedData;
    }

    public void setFinalData(Object finalData) {
        this.finalData = finalData;
    }

    public Object getFinalData() {
        return finalData;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public Object getContext() {
        return context;
    }

    public void setFilesystem(IHPFileSystem filesystem) {
        this.filesystem = filesystem;
    }

    public IHPFileSystem getFilesystem() {
        return filesystem;
    }
    
    public void setCache(IHPCachingFileSystem cache) {
        this.cache = cache;
    }

    public IHPCachingFileSystem getCache() {
        return cache;
    }
    
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
    
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isOverwrite() {
        return overwrite;
    }
    
    public void setOperationType(HPFSOperationType operationType) {
        this.operationType = operationType;
    }

    public HPFSOperationType getOperationType() {
        return operationType;
    }
    
    public void setOpListener(IHPFSOperationListener oplistener) {
        this.opListener = oplistener;
    }

    public IHPFSOperationListener getOpListener() {
        return opListener;
    }
    
    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }
    
    /**
     * Builds a localized label from string resources. An upload names the destination file and a
     * move names the source and the destination's parent folder; other types fall back to the type
     * name plus the source name. The files that a type uses must be set.
     */
    public String getHumanReadableDescription(Context ctx) {
        String desc;
        final HPFSOperationType type = getOperationType();
        switch (type) {
        case DOWNLOAD:
            desc = ctx.getString(R.string.opdesc_download, getSrcFile().getName());
            break;
        case UPLOAD:
            desc = ctx.getString(R.string.opdesc_upload, getDstFile().getName());
            break;
        case LISTFILES:
            desc = ctx.getString(R.string.opdesc_listfiles, getSrcFile().getName());
            break;
        case DELETE:
            desc = ctx.getString(R.string.opdesc_delete, getSrcFile().getName());
            break;
        case MOVE:
            desc = ctx.getString(R.string.opdesc_move, getSrcFile().getName(), getDstFile().getParentFile().getName());
            break;
        case CREATEDIRECTORY:
            desc = ctx.getString(R.string.opdesc_mkdir, getSrcFile().getName());
            break;
        
        default:
            desc = type + " " + getSrcFile().getName();
        }
        
        return desc;
    }

    /**
     * Lets operations that name this one as their prerequisite wait for it to finish.
     */
    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public Future<?> getFuture() {
        return future;
    }
    
    public void setPrerequisite(HPFSOperation prerequisite) {
        this.prerequisite = prerequisite;
    }

    public HPFSOperation getPrerequisite() {
        return prerequisite;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }

    public long getTransferSize() {
        return transferSize;
    }
}
