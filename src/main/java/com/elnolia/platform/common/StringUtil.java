/*
 * Small string helpers for null checks, SQL IN lists, connection-pool ids and
 * underscore-to-camel-case names.
 */
package com.elnolia.platform.common;

import com.xmzy.frameext.simpledb.DBConn;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean StringIsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	/** connId 指另一个连接池时为true */
	public static boolean isChangeConn(String connId) {
		// Blank, the default pool id and the text "null" all count as the default pool.
		return connId != null && connId.trim().length() > 0 && !DBConn.DEFAULT_POOL.equals(connId) && !"null".equals(connId);
	}

	/** "a,b" -> 'a','b'，供 IN (...) 使用 */
	public static String formatString2Sql(String csv) {
		StringBuilder sb = new StringBuilder();
		for (String s : (csv == null ? "" : csv).split(",")) {
			// Each item is trimmed and its quotes doubled: " a, b" gives 'a','b', while null or ""
			// gives a single empty quoted item.
			sb.append(sb.length() == 0 ? "" : ",").append('\'').append(s.trim().replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/** 类名形式：user_info -> UserInfo */
	public static String formatClassName(String name) {
		String s = upcaseFirstLetter(name, "_");
		return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** 按 sep 分开后驼峰连接：USER_NAME -> userName */
	public static String upcaseFirstLetter(String s, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String part : s.split(java.util.regex.Pattern.quote(sep))) {
			if (part.length() == 0) {
				continue;
			}
			// Only all-uppercase parts are lowercased, so "USER_NAME" gives "userName" while
			// "user_Info" keeps "Info"; empty parts from doubled separators are skipped.
			String p = part.equals(part.toUpperCase()) ? part.toLowerCase() : part;
			sb.append(sb.length() == 0 ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1));
		}
		return sb.toString();
	}
}
