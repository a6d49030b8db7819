package com.elnolia.wflow.utils;

import java.util.UUID;

/**
 * Ids of the workflow tables.
 */
public class StringUtils {

	/** A new unique id of length characters (hex digits of random UUIDs). */
	public static String gen(int length) {
		StringBuilder sb = new StringBuilder();
		// Each UUID gives 32 hex digits: length 40 takes two UUIDs and keeps 40. Zero gives "",
		// and a negative length throws.
		while (sb.length() < length) {
			sb.append(UUID.randomUUID().toString().replace("-", ""));
		}
		return sb.substring(0, length);
	}
}
