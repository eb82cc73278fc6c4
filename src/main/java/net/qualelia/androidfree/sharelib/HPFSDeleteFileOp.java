/*
 * Queued delete that runs only if it has not been cancelled and any prerequisite has succeeded.
 * Otherwise it returns quietly, without deleting and without throwing.
 */
package net.qualelia.androidfree.sharelib;

public class HPFSDeleteFileOp extends HPFSOperation {
	
	public HPFSDeleteFileOp(HPFile file) {
		super(HPFSOperationType.DELETE, file);
	}
	
	@Override
	public void performOperation() throws Exception {
		if (!transferCancelled && (prerequisite == null || prerequisite.isSuccess())) {
			getFilesystem().deleteFile(getFile());
		}
	}
	
	@Override
	public String toString() {
		return getOperationType() + ": " + getFile();				
	}	
}
