/*
 * Serves TS_PARAM values from a map that is loaded on first read and kept until initGlobalValue
 * drops it. It also reads the page number and page size from grid requests. Reads and the reset
 * are synchronized on the class, so a reload never interleaves with another load.
 */
package com.elnolia.platform.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

/**
 * 系统参数（TS_PARAM，缓存）与分页参数
 */
public class BaseConstants {

	private static Map<String, String> globalValues;

	public static String getGlobalValue(String id) {
		return values().get(id);
	}

	public static String getGlobalValue(String id, String dflt) {
		String v = getGlobalValue(id);
		return StringUtils.isEmpty(v) ? dflt : v;
	}

	public static String getGlobalValue(ActionContext ac, String id) {
		return getGlobalValue(id);
	}

	/** TS_PARAM 改变后重新读取：清空缓存，下次读取时（修改已提交）从表中载入 */
	public static synchronized void initGlobalValue() {
		globalValues = null;
	}

	/**
	 * Builds the whole map from one query on its own pooled connection, which is closed even on
	 * failure; a null CVALUE becomes "", which getGlobalValue(id, dflt) then treats as missing.
	 */
	private static synchronized Map<String, String> values() {
		if (globalValues != null) {
			return globalValues;
		}
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = DBConn.getConnection();
		try {
			for (DBDYPO po : DBDYDao.selectBySQL(conn, "SELECT CNO, CVALUE FROM TS_PARAM")) {
				map.put(po.get("CNO").toString(), po.get("CVALUE") == null ? "" : po.get("CVALUE").toString());
			}
		} finally {
			DBConn.closeConnection(conn);
		}
		globalValues = map;
		return map;
	}

	/** 表格请求的页号，默认1 */
	public static int getQueryPageNumber(ActionContext ac) {
		String page = ac.getHttpRequest().getParameter("page");
		// StringUtils.isNumeric is true for "", hence the length test; a missing or non-numeric
		// "page" gives 1.
		return StringUtils.isNumeric(page) && page.length() > 0 ? Integer.parseInt(page) : 1;
	}

	/** 表格请求的每页行数，默认系统参数 */
	public static int getQueryPageSize(ActionContext ac) {
		String size = ac.getHttpRequest().getParameter("pagesize");
		// "pagesize" wins over "rows" when both are sent.
		if (StringUtils.isEmpty(size)) {
			size = ac.getHttpRequest().getParameter("rows");
		}
		if (StringUtils.isEmpty(size) || !StringUtils.isNumeric(size)) {
			// Falls back to the PAGESIZE parameter, then to "20"; a stored value that is not a
			// number makes parseInt throw NumberFormatException.
			size = getGlobalValue(Constants.PARA_SYS_PAGESIZE, Constants.CONST_SYS_PAGESIZE);
		}
		return Integer.parseInt(size);
	}
}
