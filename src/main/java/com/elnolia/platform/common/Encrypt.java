/*
 * Produces the stored password digest: MD5 over the operator number followed by the password,
 * taken as UTF-8 bytes.
 */
package com.elnolia.platform.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 密码加密
 */
public class Encrypt {

	/** 以操作员号加盐的密码摘要（MD5，小写十六进制） */
	public static String getMixMD5(String opno, String password) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((opno + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Each byte gives exactly two lowercase hex digits, with negative bytes shown
				// unsigned (-1 becomes "ff"), so the result is always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
