/*
 * Builds string ids from the clock and a counter shared across threads.
 */
package com.elnolia.platform.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 主键生成
 */
public class GenID {

	private static final AtomicLong COUNTER = new AtomicLong();

	/** 以prefix开头、长度为length的唯一编号 */
	public static String genIdString(String prefix, int length) {
		// The body is the millisecond time followed by the counter modulo 1000000 in six digits;
		// e.g. a 19-character body with prefix "L" and length 32 gets 12 zeros after "L".
		String body = System.currentTimeMillis() + String.format("%06d", COUNTER.incrementAndGet() % 1000000);
		int need = length - prefix.length();
		if (body.length() > need) {
			// When the body is too long, only its last need characters are kept.
			body = body.substring(body.length() - need);
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = body.length(); i < need; i++) {
			sb.append('0');
		}
		return sb.append(body).toString();
	}
}
