/*
 * Stand-in for the outside web framework (com.xmzy): statements and the DBDYDao writes.
 * execute answers 1 when the statement ran, whatever number of rows it touched, and 0 on an error.
 */
package com.xmzy.frameext.simpledb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DBOperate {

	private static final Logger LOG = Logger.getLogger(DBOperate.class);

	public static int execute(Connection conn, String sql) {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
			return 1;
		} catch (SQLException e) {
			LOG.error(sql, e);
			return 0;
		}
	}

	public static int execute(HashMap<String, String> log, Connection conn, String sql) {
		DBDYDao.record(log, "execute", sql);
		return execute(conn, sql);
	}

	public static int update(HashMap<String, String> log, Connection conn, DBDYPO po) {
		return DBDYDao.update(log, conn, po);
	}

	public static int insert(Connection conn, DBDYPO po) {
		return DBDYDao.insert(conn, po);
	}

	public static int insert(HashMap<String, String> log, Connection conn, DBDYPO po) {
		return DBDYDao.insert(log, conn, po);
	}

	public static int delete(Connection conn, DBDYPO po) {
		return DBDYDao.delete(conn, po);
	}

	public static Object selectOneFieldValue(Connection conn, String sql) {
		return DBDYDao.selectOneFieldValueBySQL(conn, sql);
	}
}
