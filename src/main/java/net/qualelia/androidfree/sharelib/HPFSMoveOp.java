/*
 * Queued move whose destination is set at construction, so getDstFile is already filled before the
 * executor runs it and toString can show both ends.
 */
package net.qualelia.androidfree.sharelib;

public class HPFSMoveOp extends HPFSOperation {

	public HPFSMoveOp(HPFile src, HPFile dst) {
		super(HPFSOperationType.MOVE, src);
		setDstFile(dst);		
	}
	
	@Override
	public void performOperation() throws Exception {
		getFilesystem().moveFile(getSrcFile(), getDstFile());			
	}
	
	@Override
	public String toString() {
		return getOperationType() + ": " + getSrcFile() + " -> " + getDstFile();				
	}	
}
