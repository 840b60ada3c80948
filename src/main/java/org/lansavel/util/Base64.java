package org.lansavel.util;

/**
 * Base64 encoding (RFC 2045 alphabet, padded, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
