/*
 * Loads code/name rows once per "source.category" key into a process-wide map and derives
 * code-to-name lookups from them on each call. SYSCODE reads the category's TS_CODE rows in ORDIDX
 * order. Every other source reads all of TS_ORG, so there the category only separates cache
 * entries. Entries stay until clearCache removes them.
 */
package com.elnolia.platform.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import com.elnolia.platform.DBHelper;
import com.xmzy.frameext.cache.CachedFactory;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 代码转名称（缓存）。来源 SYSCODE：TS_CODE 中某分类的代码；ORG 和 SCHOOL：TS_ORG 的机构。
 */
public class CodeNameConvert {

	private static final ConcurrentHashMap<String, DBDYPO[]> CACHE = new ConcurrentHashMap<String, DBDYPO[]>();

	/** 缓存的行：CACHED_TYPE（NAME2CODE）、CODE、NAME，以及来源自己的列（SCHOOLTYPE） */
	public static DBDYPO[] getCodeNamePOS(String source, String category) {
		String key = source + "." + category;
		DBDYPO[] rows = CACHE.get(key);
		if (rows == null) {
			boolean sysCode = "SYSCODE".equals(source);
			String sql = sysCode
					? "SELECT 'NAME2CODE' AS CACHED_TYPE, CNO AS CODE, CVALUE AS NAME FROM TS_CODE WHERE CATEGORYNO=? ORDER BY ORDIDX"
					: "SELECT 'NAME2CODE' AS CACHED_TYPE, ORGCODE AS CODE, ORGNAME AS NAME, ORGTYPE AS SCHOOLTYPE FROM TS_ORG ORDER BY CONTEXTCODE";
			// A miss queries on a pooled connection that is closed in finally; an SQL error
			// becomes IllegalStateException and nothing is cached.
			Connection conn = DBConn.getConnection();
			try {
				rows = DBHelper.query(conn, sql, sysCode ? new Object[] { category } : new Object[0]).toArray(new DBDYPO[0]);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			} finally {
				DBConn.closeConnection(conn);
			}
			CACHE.put(key, rows);
		}
		return rows;
	}

	/** 代码 -> 名称 */
	public static DBDYPO getCachedData(String source, String category) {
		// Rebuilt from the cached rows on every call; for a repeated CODE the later row's NAME
		// wins.
		DBDYPO names = new DBDYPO();
		for (DBDYPO po : getCodeNamePOS(source, category)) {
			names.set(po.get("CODE").toString(), po.get("NAME"));
		}
		return names;
	}

	public static String getName(String source, String category, String code) {
		Object name = code == null ? null : getCachedData(source, category).get(code);
		// Unknown or null codes come back unchanged, e.g. code "9" with no matching row returns
		// "9".
		return name == null ? code : name.toString();
	}

	/** 逗号分隔的代码对应的名称，逗号分隔 */
	public static String getMultiName(String source, String category, String csvCodes) {
		StringBuilder sb = new StringBuilder();
		// Empty pieces are skipped: "1,,2" gives two names joined by one comma, and null gives "".
		for (String code : (csvCodes == null ? "" : csvCodes).split(",")) {
			if (code.length() > 0) {
				sb.append(sb.length() == 0 ? "" : ",").append(getName(source, category, code));
			}
		}
		return sb.toString();
	}

	/** 清除缓存：key 为来源（如 SYSCODE、ORG）时清除其全部分类；分类（SYSCODECATEGORY）改变时清除其代码；模板的缓存（键 <TPLNAME>.<ACTTYPE>）同样清除 */
	public static void clearCache(String key) {
		// Also deletes the key from the shared CachedFactory cache; then, for example, "ORG"
		// removes every "ORG.*" and "SCHOOL.*" entry, and "SYSCODECATEGORY" removes every
		// "SYSCODE.*" entry.
		CachedFactory.getCached().delete(key);
		for (String k : CACHE.keySet()) {
			if (k.equals(key) || k.startsWith(key + ".") || ("ORG".equals(key) && k.startsWith("SCHOOL."))
					|| ("SYSCODECATEGORY".equals(key) && k.startsWith("SYSCODE."))) {
				CACHE.remove(k);
			}
		}
	}
}
