/*
 * Builds MariaDB SQL fragments as text for direct concatenation into statements.
 */
package com.elnolia.platform.common;

/**
 * 数据库方言的SQL片段（MariaDB）
 */
public class CONVERTSQL {

	/** 日期（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）的SQL表达式 */
	public static String toSqlDate(String date) {
		// Quotes are doubled; a 10-character value uses the date format, and anything longer uses
		// the date-time one.
		String d = date.trim().replace("'", "''");
		return "STR_TO_DATE('" + d + "','" + (d.length() > 10 ? "%Y-%m-%d %H:%i:%s" : "%Y-%m-%d") + "')";
	}

	/** 当前时间的SQL表达式 */
	public static String getSystemTime() {
		return "NOW()";
	}
}
