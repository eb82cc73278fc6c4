/*
 * Runs filesystem operations one at a time on a single-thread executor and tracks each pending one
 * with its Future, so it can be cancelled alone, by type, or all at once. submitOp stamps each
 * operation with this object as its cache and listener, the current owner, and a one-shot
 * prerequisite. Start and completion reports arrive from the worker thread and are posted to the
 * Handler. The fire methods then notify the registered listeners on the Handler's thread.
 * Completion also drops the operation from the pending map, which is what isQueueBusy checks.
 */
package net.qualelia.androidfree.sharelib;

import android.os.Handler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.qualelia.androidfree.HPLog;

public abstract class HPFSCacheBase implements IHPCachingFileSystem, IHPFSOperationListener {
	
	private static final String TAG = "HPFSCache";
	private CopyOnWriteArrayList<IHPFSOperationListener> oplisteners = new CopyOnWriteArrayList<IHPFSOperationListener>();		
	protected Handler handler = new Handler();
	private ExecutorService pool = HPUtils.newSingleThreadExecutor();
	private Object operationOwner = null;
	/**
	 * Keyed by identity rather than equals, so two operations that compare equal still get
	 * separate entries and can be cancelled separately.
	 */
	private IdentityHashMap<HPFSOperation, Future<?>> pendingOperationFutures = new IdentityHashMap<HPFSOperation, Future<?>>();
	/**
	 * One-shot: submitOp attaches it to the next submitted operation and then clears it, so it
	 * governs exactly one operation.
	 */
	private HPFSOperation prerequisiteOperation;
	
	/**
	 * CTOR
	 */
	public HPFSCacheBase() {
	}
	
	@Override
	public void cancelPendingOperations() {
		cancelPendingOperationsOfType(null);
	}
	
	public void setPrerequisiteOperation(HPFSOperation prereq) {
		this.prerequisiteOperation = prereq;
	}
	
	public HPFSOperation getPrerequisiteOperation() {
		return prerequisiteOperation;
	}
	
	@Override
	public void cancelPendingOperation(HPFSOperation op) {
		Future<?> future = pendingOperationFutures.get(op);
		if (future != null) {
			future.cancel(true);
		}
		// The flag is set even when no Future was found. An operation already running or no longer
		// tracked still sees the cancel if it checks transferCancelled, as HPFSDeleteFileOp does.
		op.transferCancelled = true;
		pendingOperationFutures.remove(op);
	}
	
	public void runUIAction(Runnable r) {
		handler.post(r);
	}
	
	public void cancelPendingOperationsOfType(HPFSOperationType optype) {
		// Matches are collected first and removed after the loop, because removing entries through
		// the map while iterating its entry set would break the fail-fast iterator.
		ArrayList<HPFSOperation> purgeable = new ArrayList<HPFSOperation>();
		
		Iterator<Map.Entry<HPFSOperation, Future<?>>> iter = pendingOperationFutures.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<HPFSOperation, Future<?>> entry = iter.next();
			HPFSOperation op = entry.getKey();
			// A null optype matches every operation; cancelPendingOperations relies on this to
			// cancel everything.
			if (optype == null || op.getOperationType() == optype) {
				Future<?> future = entry.getValue();
				HPLog.d(TAG, "[CANCEL] op: " + op);
				future.cancel(true);
				purgeable.add(op);
			}
		}
		Iterator<HPFSOperation> purgeIter = purgeable.iterator();
		while (purgeIter.hasNext()) {
			HPFSOperation op = purgeIter.next();
			pendingOperationFutures.remove(op);
			op.cleanup();
		}
	}
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#setOperationOwner(java.lang.Object)
	 */
	public void setOperationOwner(Object owner) {
		this.operationOwner = owner;
	}
	
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#removeOperationOwner(java.lang.Object)
	 */
	public void removeOperationOwner(Object owner) {
		// Compared by reference, so only the object currently set as owner can clear itself; any
		// other owner leaves it in place.
		if (this.operationOwner == owner) {
			this.operationOwner = null;
		}
	}
	
	
	/**
	 * @see net.qualelia.androidfree.sharelib.IHPCachingFileSystem#getOperationOwner()
	 */
	public Object getOperationOwner() {
		return this.operationOwner;
	}
	
	@Override
	public synchronized boolean isQueueBusy() {
		// True from submitOp until the completion event has been handled on the Handler's thread,
		// or until the operation is cancelled.
		return !pendingOperationFutures.isEmpty();
	}

	public void addOperationListener(IHPFSOperationListener listener) {
		// Duplicate registrations are ignored, so each listener gets one callback per event.
		if (!oplisteners.contains(listener)) {
			oplisteners.add(listener);
		}
	}
	
	public void removeOperationListener(IHPFSOperationListener listener) {
		oplisteners.remove(listener);		
	}
	
	/**
	 * Submits an operation.
	 * 
	 * @param op The operation to submit.
	 * @return The submitted operation.
	 */
	protected HPFSOperation submitOp(HPFSOperation op) {
		if (prerequisiteOperation != null) {
			op.setPrerequisite(prerequisiteOperation);
			prerequisiteOperation = null;
		}
		op.setCache(this);
		op.setOpListener(this);
		op.setOwner(operationOwner);
		HPLog.d("HPFSCacheBase", "Submitting " + op + " to pool " + pool);
		// The Future is given to the operation and also kept in the pending map, so cancellation
		// can interrupt it through cancel(true).
		Future<?> opfuture = pool.submit(op);
		op.setFuture(opfuture);
		pendingOperationFutures.put(op, opfuture);
		return op;		
	}
	
	
	public void fireOperationCompleted( HPFSOperation op) {
		// Removed before listeners run, so a listener that calls isQueueBusy already sees this
		// operation gone.
		pendingOperationFutures.remove(op);
		
		// The copy-on-write list iterates over a snapshot, so listeners may register or unregister
		// during the callback without disturbing this loop.
		Iterator<IHPFSOperationListener> iter = oplisteners.iterator();
		while (iter.hasNext()) {
			IHPFSOperationListener listener = iter.next();
			listener.operationCompleted(op);
		}		
	}
	
	public void fireOperationStarted(HPFSOperation op) {
		Iterator<IHPFSOperationListener> iter = oplisteners.iterator();
		while (iter.hasNext()) {
			IHPFSOperationListener listener = iter.next();
			listener.operationStarted(op);
		}			
	}
	
	@Override
	public void operationCompleted(final HPFSOperation op) {
		HPLog.d(TAG, "OPCOMPLETE: " + op);
		// This is the worker-thread callback. Posting moves the pending-map removal and the
		// listener notifications onto the Handler's thread.
		handler.post(new Runnable() {
			public void run() {
				fireOperationCompleted(op);
			}
		});
	}
	
	@Override
	public void operationStarted(final HPFSOperation op) {
		handler.post(new Runnable() {
			public void run () {
				fireOperationStarted(op);
			}
		});
	}	
	
	public void fireFileTransferComplete ( final IHPFileTransferProgressListener progress, final Object context, final long totalSize, final HPFile localFile, final HPFile remoteFile, final HPFileTransferDirection direction) {
		// A null progress listener simply gets no completion callback.
		if (progress != null) {
			handler.post(new Runnable() {
				
				public void run() {
					progress.transferCompleted(context, totalSize, localFile, remoteFile, direction);
				}

			});
		}		
	}
	
	@Override
	public void close() {
		// shutdown refuses further submissions; the cancel that follows then interrupts or drops
		// whatever is still tracked and runs each operation's cleanup.
		pool.shutdown();
		cancelPendingOperations();
	}	
}
