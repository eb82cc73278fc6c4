/*
 * Thrown when a progress listener asks to stop a transfer, carrying the message "CANCEL".
 */
package net.qualelia.androidfree.sharelib;

public class HPOpCancelException extends HPIOException {
	private static final long serialVersionUID = 3199146072954459774L;

	public HPOpCancelException() {
		super("CANCEL");
	}
}
