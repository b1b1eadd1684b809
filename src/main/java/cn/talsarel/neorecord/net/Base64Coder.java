/*
 * Encodes a string's UTF-8 bytes as Base64 with no line breaks, so the result fits on one header
 * line.
 */
package cn.talsarel.neorecord.net;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64编码，用于Basic认证头
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * 把字符串的UTF-8字节编码成一行Base64文本
	 */
	public static String encodeString(String s) {
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
