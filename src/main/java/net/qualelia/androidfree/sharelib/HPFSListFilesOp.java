/*
 * Lists a directory through the operation's filesystem, with hidden entries if asked. It sorts the
 * result by HPFile's natural order and stores it as the operation's final data.
 */
package net.qualelia.androidfree.sharelib;

import java.util.Collections;
import java.util.List;

import net.qualelia.androidfree.HPLog;

public class HPFSListFilesOp extends HPFSOperation {

	private boolean includeHiddenFiles = false;
	
	public HPFSListFilesOp(HPFile directory,  boolean includeHiddenFiles) {
		super(HPFSOperationType.LISTFILES, directory);
		this.includeHiddenFiles = includeHiddenFiles;
	}
	
	@Override
	public void performOperation() throws Exception {
		List<HPFile> files = getFilesystem().listFiles(getSrcFile(), this.includeHiddenFiles);
		
		HPLog.d("HPFSListFilesOp", "Listing files for '" + getSrcFile().getURLString() + "'");
		
		// Sorts the returned list in place, so the filesystem must hand back a modifiable list.
		Collections.sort(files);
		
		setFinalData(files);		
	}
	
	@Override
	public String toString() {
		return getOperationType() + ": " + getFile();				
	}	
}
