/*
 * Copies one stream into another through a buffer supplied by the caller, returns the number of
 * bytes, and can close both streams.
 */
package net.qualelia.androidfree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HPStreamUtils {

	/**
	 * Copies in to out until the end of in, through the caller's buffer, and flushes out.
	 * @param close if true, both streams are closed afterwards, also on failure
	 * @param buffer transfer buffer; its length is the largest chunk read at once
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, boolean close, byte[] buffer) throws IOException {
		long total = 0;
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
			}
			out.flush();
		} finally {
			if (close) {
				// The nested finally closes out even when closing in throws. An exception from the
				// copy itself still propagates after both streams are closed.
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
		return total;
	}
}
