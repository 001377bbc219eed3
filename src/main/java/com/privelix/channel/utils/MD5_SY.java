package com.privelix.channel.utils;

import java.security.MessageDigest;

/**
 * MD5 of a string's UTF-8 bytes as 32 lowercase hex chars.
 */
public class MD5_SY {
	private static final MD5_SY instance = new MD5_SY();

	public static MD5_SY getInstance() {
		return instance;
	}

	public String Md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
