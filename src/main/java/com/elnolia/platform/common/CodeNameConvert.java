package com.elnolia.platform.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import com.elnolia.platform.DBHelper;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 代码转名称（缓存）。来源 SYSCODE：TS_CODE 中某分类的代码；ORG 和 SCHOOL：TS_ORG 的机构。
 */
public class CodeNameConvert {

	private static final ConcurrentHashMap<String, DBDYPO> CACHE = new ConcurrentHashMap<String, DBDYPO>();

	/** 代码 -> 名称 */
	public static DBDYPO getCachedData(String source, String category) {
		String key = source + "." + category;
		DBDYPO names = CACHE.get(key);
		if (names == null) {
			names = new DBDYPO();
			boolean sysCode = "SYSCODE".equals(source);
			String sql = sysCode ? "SELECT CNO AS CODE, CVALUE AS NAME FROM TS_CODE WHERE CATEGORYNO=? ORDER BY ORDIDX"
					: "SELECT ORGCODE AS CODE, ORGNAME AS NAME FROM TS_ORG ORDER BY CONTEXTCODE";
			Connection conn = DBConn.getConnection();
			try {
				for (DBDYPO po : DBHelper.query(conn, sql, sysCode ? new Object[] { category } : new Object[0])) {
					names.set(po.get("CODE").toString(), po.get("NAME"));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			} finally {
				DBConn.closeConnection(conn);
			}
			CACHE.put(key, names);
		}
		return names;
	}

	public static String getName(String source, String category, String code) {
		Object name = code == null ? null : getCachedData(source, category).get(code);
		return name == null ? code : name.toString();
	}
}
