/*
 * Runs parameterised SQL on a connection the caller supplies. prepare binds each argument to its
 * 1-based placeholder. query turns every result row into a DBDYPO keyed by column label, and
 * update returns the affected row count. Statements and result sets are closed here, but the
 * connection stays with the caller, who can choose its commit mode through getConnectionWithTrans.
 */
package com.elnolia.platform;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 数据库连接与带参数的SQL
 */
public class DBHelper {

	/** 默认连接池的新连接 */
	public static Connection getConnectionWithTrans(boolean autoCommit) {
		// The caller owns this connection and must close it; a failing setAutoCommit surfaces as
		// an unchecked IllegalStateException.
		Connection conn = DBConn.getConnection();
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return conn;
	}

	/** 查询，值以参数传入 */
	public static List<DBDYPO> query(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement st = prepare(conn, sql, args); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<DBDYPO> list = new ArrayList<DBDYPO>();
			while (rs.next()) {
				DBDYPO po = new DBDYPO();
				// Column labels are used, so an alias such as CNO AS CODE is stored under CODE.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					po.set(md.getColumnLabel(i), rs.getObject(i));
				}
				list.add(po);
			}
			return list;
		}
	}

	/** 执行更新，值以参数传入，返回行数 */
	public static int update(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement st = prepare(conn, sql, args)) {
			return st.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		// Arguments bind in order, so args[0] fills the first "?" and the argument count must
		// match the placeholders.
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		return st;
	}
}
