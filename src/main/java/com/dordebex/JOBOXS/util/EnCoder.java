/*
 * Hashes the UTF-8 bytes of the text with MD5 and writes the 16-byte digest as hex.
 */
package com.dordebex.JOBOXS.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EnCoder {

	/**MD5加密，返回32位小写十六进制*/
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so -1 prints as ff, and %02x pads
				// 0x0a to "0a".
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 or UTF-8 is unavailable; the caller then gets an empty string.
		return "";
	}
}
