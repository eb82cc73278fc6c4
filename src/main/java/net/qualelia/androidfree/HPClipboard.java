/*
 * Holds a selection of files plus a cut-or-copy flag. It is reached through two lazily created
 * shared instances, one used as the clipboard and one as the active selection. A null list means
 * the selection is empty. Copy and cut replace the list with a fresh copy of the given collection,
 * and cut sets the flag only when that copy left something. Location queries work out the
 * containing folder from the parent of the first stored file.
 */
package net.qualelia.androidfree;

import java.util.ArrayList;
import java.util.Collection;

import net.qualelia.androidfree.sharelib.HPFile;

public class HPClipboard {

	private static HPClipboard clipboardInstance = null;
	private static HPClipboard activeSelectionInstance = null;
	
	public static HPClipboard getClipboard() {
	    if (clipboardInstance == null) {
	        clipboardInstance = new HPClipboard();
	    }
	    return clipboardInstance;
	}
	
	public static HPClipboard getActiveSelection() {
		  if (activeSelectionInstance == null) {
			  activeSelectionInstance = new HPClipboard();
		  }
		  return activeSelectionInstance;
		}
	
	private ArrayList<HPFile> files;
	private boolean cut;
	
	public void clear() {
	    files = null;
	    cut = false;
	}
	
	public boolean isCut() {
	    return cut;
	}
	public boolean isEmpty() {
	    return files == null;
	}
	
	/**
	 * Walks backward so that removing index i does not shift entries that have not been checked
	 * yet. If every entry was a folder, the list goes back to null so that isEmpty reports true.
	 */
	public void deselectFolders() {
		 if (files != null) {
			    for (int i = files.size() - 1; i >= 0; i--) {
			        HPFile test = files.get(i);
			        if (test.isDirectory()) {
			            files.remove(i);
			        }
			    }
			    if (files.isEmpty()) {
			        files = null;
			    }
		 }
	}
	
	/**
	 * True only when both sides are local, or both are remote with equal root URLs. An empty
	 * clipboard gives false because its containing folder is null.
	 */
	public boolean isSameFilesystemAsFile(HPFile sample) {
	    HPFile us = getContainingFolder();
	    return (us != null && us.isLocalFile() == sample.isLocalFile() &&
	                (us.isLocalFile() || us.getRootURL().equals(sample.getRootURL())));
	}
	
	public boolean isLocal() {
	    HPFile us = getContainingFolder();
	    return (us != null && us.isLocalFile());
	}
	
	public boolean isInFolder(HPFile folder) {
	    HPLog.d("CLIP", "Clip folder: " + getContainingFolder().describe() + "; directory: " + folder.describe() +
	            "; match: " + folder.equals(getContainingFolder()));
	    return folder.equals(getContainingFolder());
	}
	
	/**
	 * Only the first file's parent is consulted; the parents of the other stored files are not
	 * compared.
	 */
	public HPFile getContainingFolder() {
	    HPFile containingFolder = null;
	    if (files != null && !files.isEmpty()) {
	        HPFile first = files.get(0);
	        containingFolder = first.getParentFile();
	    }
	    return containingFolder;
	}
	
	public HPFile getSingleSelectedFile() {
	    return files != null && files.size() == 1 ? files.get(0) : null;
	}
	
	/**
	 * Returns the internal list itself, or null when empty, so changes made through it alter this
	 * selection.
	 */
	public ArrayList<HPFile> getSelectedFiles() {
	    return files;
	}
	
	/**
	 * copy resets the flag first, so cutting an empty or null collection leaves the clipboard
	 * empty with isCut false.
	 */
	public void cut(Collection<HPFile> files) {
	    copy(files);
	    if (this.files != null) {
	        this.cut = true;
	    }
	}
	
	public void copy(Collection<HPFile> files) {
	    this.cut = false;
	    if (files == null || files.isEmpty()) {
	        clear();
	    } else {
	        // Copies into a new list so later changes to the caller's collection do not reach this
	        // selection.
	        this.files = new ArrayList<HPFile>(files);
	    }
	}
	/**
	 * Takes the other selection's files without clearing the other instance.
	 */
	public void cut(HPClipboard other) {
	    cut(other.getSelectedFiles());
	}
	
	public void copy(HPClipboard other) {
	    copy(other.getSelectedFiles());
	}
	}
