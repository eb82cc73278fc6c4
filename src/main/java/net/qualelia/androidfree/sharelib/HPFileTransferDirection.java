/*
 * Which way a transfer runs, as passed to progress-listener callbacks.
 */
package net.qualelia.androidfree.sharelib;

public enum HPFileTransferDirection {
	DOWNLOAD, UPLOAD
}
