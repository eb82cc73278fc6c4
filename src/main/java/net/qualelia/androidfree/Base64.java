/*
 * Encodes bytes as standard, padded Base64 through the JDK encoder.
 */
package net.qualelia.androidfree;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
