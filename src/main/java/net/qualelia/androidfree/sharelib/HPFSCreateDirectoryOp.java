/*
 * Queued operation that asks the filesystem set on it to create the directory given at
 * construction, when the executor runs it.
 */
package net.qualelia.androidfree.sharelib;

public class HPFSCreateDirectoryOp extends HPFSOperation {

	public HPFSCreateDirectoryOp(HPFile directory) {
		super(HPFSOperationType.CREATEDIRECTORY, directory);
	}
	
	@Override
	public void performOperation() throws Exception {
		getFilesystem().createDirectory(getFile());				
	}
	
	@Override
	public String toString() {
		return getOperationType() + ": " + getFile();				
	}
}
