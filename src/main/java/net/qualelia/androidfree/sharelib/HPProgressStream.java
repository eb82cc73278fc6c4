/*
 * Wraps input and output streams so that bulk reads and writes report progress to a listener and
 * can be cancelled by it. The factory methods return the wrapper only when a listener is given;
 * otherwise they return the base stream as is. Both wrappers count bytes and call fireProgress,
 * which limits updates to steps of at least 1024 bytes or the end of the transfer and throws
 * HPOpCancelException when the listener refuses to go on. A failing read or write reports
 * transferFailed with the count so far and then rethrows.
 */
package net.qualelia.androidfree.sharelib;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HPProgressStream {
	
	private static final long MINIMUM_UPDATE_SIZE = 1024;
	
	private static class HPProgressOutputStream extends OutputStream {
		private OutputStream baseStream;
		private IHPWrappingFileTransferProgressListener progress;
		private long totalSize = 0;
		private long transferred = 0;
		/**
		 * Byte count at the last reported update, used to measure the next 1024-byte step.
		 */
		private long lastUpdated = 0;
		
		public HPProgressOutputStream(long total, OutputStream b,
				IHPWrappingFileTransferProgressListener p) {
			baseStream = b;
			progress = p;
			totalSize = total;
		}
		
		public void write(int b) throws IOException {
			baseStream.write(b);	
		}
		
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}
		
		public void flush() throws IOException {
			baseStream.flush();
		}
		
		public void write(byte[] buffer, int offset, int len) throws IOException {
			try {
				transferred += len;
				// Progress is reported before the bytes reach the base stream, so a cancel stops
				// this block from being written.
				if (fireProgress(progress, lastUpdated, transferred, totalSize)) {
					lastUpdated = transferred;
				}
				baseStream.write(buffer, offset, len);
				// Completion fires only when the running count lands exactly on totalSize.
				if (transferred == totalSize) {
					progress.transferCompleted(totalSize);
				}
			} catch (IOException e) {
				// HPOpCancelException is an IOException, so a cancel also reaches this catch and
				// is reported as a failure.
				progress.transferFailed(transferred);
				throw e;
			}
		}
		
		public void close() throws IOException {
			baseStream.close();
		}
		
	}
	
	private static class HPProgressInputStream extends InputStream {
		private InputStream baseStream;
		private IHPWrappingFileTransferProgressListener progress;
		private long totalSize = 0;
		private long transferred = 0;
		private long lastUpdated = 0;

		public HPProgressInputStream(long total, InputStream b,
				IHPWrappingFileTransferProgressListener p) {
			baseStream = b;
			progress = p;
			totalSize = total;
		}

		public int available() throws IOException {
			return baseStream.available();
		}
		
		public void close() throws IOException {
			baseStream.close();
		}
		
		public void mark(int readlimit) {
			baseStream.mark(readlimit);
		}
		
		public boolean markSupported() {
			return baseStream.markSupported();
		}
		
		public int read() throws IOException {
			return baseStream.read();
		}
		
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
		
		public int read(byte[] b, int offset, int length) throws IOException {
			try {
				int transfering = baseStream.read(b, offset, length);
				// A return of -1 at end of stream, or 0, leaves the counters and listener alone.
				if (transfering > 0) {
					transferred += transfering;
					if (fireProgress(progress, lastUpdated, transferred, totalSize)) {
						lastUpdated = transferred;
					}
					// Completion fires whenever the count is at or past totalSize, so it can fire
					// on more than one read.
					if (transferred >= totalSize) {
						progress.transferCompleted(totalSize);
					}
				}
				return transfering;

			} catch (IOException e) {
				progress.transferFailed(transferred);
				throw e;
			}
		}
		
		public long skip(long count) throws IOException {
			return baseStream.skip(count);
		}
		
	}
	
	public static OutputStream getProgressOutputStream(long totalSize, OutputStream baseStream,
			IHPWrappingFileTransferProgressListener progress) {
		if (progress != null) {
			return new HPProgressOutputStream(totalSize, baseStream, progress);
		} else {
			return baseStream;
		}
	}
	
	public static InputStream getProgressInputStream(long totalSize, InputStream baseStream,
			IHPWrappingFileTransferProgressListener progress) {
		if (progress != null) {
			return new HPProgressInputStream(totalSize, baseStream, progress);
		} else {
			return baseStream;
		}
	}
	
	protected static boolean fireProgress(IHPWrappingFileTransferProgressListener progress,
			long lastUpdated, long transferred, long totalSize)
			throws HPOpCancelException {
		boolean updated = false;
		// For example, with lastUpdated 0 and 512-byte blocks, the first block does not fire, the
		// second fires at 1024, and the caller then sets lastUpdated to 1024; reaching totalSize
		// always fires.
		if (transferred >= totalSize
				|| transferred - lastUpdated >= MINIMUM_UPDATE_SIZE) {
			updated = true;
			// A false return from the listener means stop, so the transfer ends with
			// HPOpCancelException.
			if (!progress.transferredBytes(transferred, totalSize)) {
				Log.w("HPProgressStream", "Canceling file transfer");
				throw new HPOpCancelException();
			}
		}
		return updated;
	}
}
