/*
 * Groups several file-system operations into one unit with a shared progress dialog. Each added
 * operation registers this object as a listener on its cache. Progress is counted in transfer
 * units: each operation's own units plus one for its completion. Byte callbacks add per-file
 * deltas, and each successful completion adds the final unit. A failed transfer or operation, or
 * cancelling the dialog, cancels pending operations, detaches listeners, dismisses the dialog and
 * runs the completion callback. When every operation succeeds, it dismisses the dialog, detaches,
 * then runs completion and after it success. All operations must be added before any completes, or
 * the counters can meet early.
 */
package net.qualelia.androidfree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import net.qualelia.androidfree.sharelib.HPFSOperation;
import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.HPFileTransferDirection;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.sharelib.IHPFSOperationListener;
import net.qualelia.androidfree.sharelib.IHPFileTransferProgressListener;

public class HPFSCompoundOp implements IHPFileTransferProgressListener, IHPFSOperationListener {
    /**
     * Progress bar maximum. For example, 3 of 12 units completed shows as 2500.
     */
    private static final int MAX_PROGRESS = 10000;
	
	private Context ctx;
    private Dialog dialog;
    private ProgressBar progress;
    private final ArrayList<HPFSOperation> operations = new ArrayList<HPFSOperation>();
    /**
     * Keyed by object identity, so distinct HPFile instances for the same path are tracked
     * separately. Each value is the last byte count reported for that file.
     */
    private final IdentityHashMap<HPFile, Long> operationProgressMap = new IdentityHashMap<HPFile, Long>();
	private String humanReadableTitle;
	private long totalTransferUnits = 0;
    private long completedTransferUnits = 0;
    private int totalOperationCount = 0;
    private int completedOperationCount = 0;
	private Runnable mOnComplete;
	private boolean cancelled = false;
	private Runnable mOnSuccess;
	
	public HPFSCompoundOp(String descr) {
		this.humanReadableTitle = descr;
	}
	
	public boolean isEmpty() {
		return operations.isEmpty();
	}
	
	public boolean isComplete() {
		// A cancelled compound op is never complete. One with no operations counts as complete
		// because 0 == 0.
		return (!cancelled) && completedOperationCount == totalOperationCount;
	}
		
	public HPFSOperation add(HPFSOperation op) {
		IHPCachingFileSystem cache = op.getCache();
		if (cache != null) {
			cache.addOperationListener(this);
		}
		operations.add(op);
		totalOperationCount++;
		// The extra unit lets operations with zero transfer units still move the bar when they
		// finish, and keeps the total above zero after any add.
		totalTransferUnits += op.getTransferUnits() + 1;
		return op;
	}
	
	@Override
	public void transferCompleted(Object context, long totalSize,
			HPFile localFile, HPFile remoteFile, HPFileTransferDirection direction) {
		
	}
	
	@Override
    public void transferFailed(Object context, long completedSize, HPFile localFile, HPFile remoteFile, HPFileTransferDirection direction)
    {
		HPLog.d("HPFSCompoundOp", "transferFailed: " + remoteFile);
		cancel();

    }
	
	 /**
	  * The primary bar shows overall units; the secondary bar shows the current file's bytes when
	  * its total is known. For example, 50 of 200 units gives 2500.
	  */
	 protected void updateProgress(long secondaryCurrent, long secondaryMax) {
	        if (progress != null && totalTransferUnits > 0) {
	            int progressMark = (int)((completedTransferUnits * MAX_PROGRESS) / totalTransferUnits);
	            progress.setProgress(progressMark);
	            if (secondaryCurrent >= 0 && secondaryMax > 0) {
	                progress.setSecondaryProgress((int) ((secondaryCurrent * MAX_PROGRESS) / secondaryMax));
	            }
	        }
	    }
	
	@Override
	public boolean transferredBytes(Object context, long bytesTransferred,
			long totalBytes, String localFile, HPFile remoteFile,
			HPFileTransferDirection direction) {
		if (cancelled) {
			return false;
		}
		HPLog.d("HPFSCompoundOp", "transferredBytes: " + bytesTransferred + " of " + totalBytes + " for file: " + remoteFile + " (total: " + totalTransferUnits + ")");
		// Reports are cumulative per file, so only the difference is added. Reports of 100 and
		// then 250 add 100 and then 150.
		Long lastTransferPoint = operationProgressMap.get(remoteFile);
		long previousBytes = lastTransferPoint != null ? lastTransferPoint : 0;
		completedTransferUnits += (bytesTransferred - previousBytes);
		updateProgress(bytesTransferred, totalBytes);
		operationProgressMap.put(remoteFile, bytesTransferred);
		return true;
	}

	/**
	 * Clearing progress after dismissing keeps a later cancel or completion from dismissing the
	 * dialog again.
	 */
	public void cancel() {
		cancelled = true;
		for (HPFSOperation op : operations) { 
			IHPCachingFileSystem cache = op.getCache();
			if (cache != null) {
				cache.cancelPendingOperation(op);
				cache.removeOperationListener(this);
			}
		}
		if (progress != null) {
			HPLog.d("HPFSCompoundOp", "Dismissing progress dialog");
			dialog.dismiss();
			progress = null;
		}
		if (mOnComplete != null) {
			mOnComplete.run();
		}
	}
	
	/**
	 * The dialog must contain alertTitle and prompt_text_entry views. Setting the maximum here
	 * keeps the bar on the same scale that updateProgress uses. Cancelling the dialog routes to
	 * cancel().
	 */
	public void bindProgress(Context c, Dialog dialog, ProgressBar progress) {
		HPLog.d("HPFSCompoundOp", "Binding progress dialog for ops: " + operations);
		this.ctx = c;
		this.progress = progress;
		this.dialog = dialog;
		TextView alertTitle = (TextView)dialog.findViewById(R.id.alertTitle);
		 alertTitle.setText(humanReadableTitle);
		TextView tv = (TextView) dialog.findViewById(R.id.prompt_text_entry);
		tv.setText(c.getString(R.string.compoundop_initializing));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		progress.setProgress(0);
		progress.setSecondaryProgress(0);
		progress.setMax(MAX_PROGRESS);
	}
	
	@Override
	public void operationCompleted(HPFSOperation op) {
		// A cache can be shared with other work, so completions of operations not in this group
		// are ignored.
		if (!operations.contains(op)) {
			return;
		}
		
		if (!op.isSuccess()) {
			HPLog.d("HPFSCompoundOp", "Operation failed: " + op + " (exc: " + op.getException() + "), cancelling compound op");
			cancel();
			return;
		}
		HPLog.d("HPFSCompoundOp", "Operation complete: " + op + " (success: " + op.isSuccess() + ", exc: " + op.getException() + ")");
		// This is the extra unit reserved for each operation in add.
		completedTransferUnits += 1; // Each completed operation counts for 1 transfer unit
		updateProgress(0, 1);
		completedOperationCount++;
		if (completedOperationCount == totalOperationCount) {
			if (progress != null) {
				HPLog.d("HPFSCompoundOp", "Completed, dismissing progress dialog");
				dialog.dismiss();
			}
			for (HPFSOperation aop : operations) {
				IHPCachingFileSystem cache = aop.getCache();
				if (cache != null) {
					cache.removeOperationListener(this);
				}
			}
			if (mOnComplete != null) {
				mOnComplete.run();
			}
			
			if(mOnSuccess!=null)
				mOnSuccess.run();
		}
	}

	@Override
	public void operationStarted(HPFSOperation op) {
		// The dialog is touched only after bindProgress has run.
		if (progress != null) {
			TextView tv = (TextView) dialog.findViewById(R.id.prompt_text_entry);
			tv.setText(op.getHumanReadableDescription(ctx));
			progress.setIndeterminate(false);
		}		
	}

	public void setOnComplete(Runnable whatToDo) {
		mOnComplete = whatToDo;
	}

	/**
	 * Get the runnable called when complete (may not be successful).
	 * @return the runnable
	 */
	public Runnable getOnComplete() {
		return mOnComplete;
	}
	/**
	 * Runs after the completion callback and only when every operation succeeded, never on cancel.
	 */
	public void setOnSuccess(Runnable whatToDo) {
		mOnSuccess =whatToDo;
	}


}
