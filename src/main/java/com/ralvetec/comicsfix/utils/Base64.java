package com.ralvetec.comicsfix.utils;

/**
 * Base64 through the platform's encoder.
 */
public class Base64 {
	/**
	 * Options 0 gives one line with no line breaks, as the server expects in a form value.
	 */
	public static String encodeBytes(byte[] source, int options) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP | options);
	}
}
