/*
 * Stand-in for the outside web framework (com.xmzy): JDBC reads and writes of DBDYPO rows.
 * Errors are logged and answered as null or 0; the given connection is never closed.
 */
package com.xmzy.frameext.simpledb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.xmzy.frameext.simpledb.page.JdbcPage;

public class DBDYDao {

	private static final Logger LOG = Logger.getLogger(DBDYDao.class);
	private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+([`\\w.]+)");
	/** table (upper case) -> column (upper case) -> column name and java.sql.Types code */
	private static final Map<String, Map<String, Object[]>> COLUMNS = new ConcurrentHashMap<String, Map<String, Object[]>>();

	public static DBDYPO[] selectBySQL(Connection conn, String sql) {
		List<DBDYPO> list = query(conn, sql, null);
		return list == null ? new DBDYPO[0] : list.toArray(new DBDYPO[0]);
	}

	public static List<DBDYPO> selectBySQL2List(Connection conn, String sql) {
		List<DBDYPO> list = query(conn, sql, null);
		return list == null ? new ArrayList<DBDYPO>() : list;
	}

	public static Object selectOneFieldValueBySQL(Connection conn, String sql) {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			LOG.error(sql, e);
			return null;
		}
	}

	/** The rows matching the key values of keyPo, or null when none. */
	public static DBDYPO[] selectByID(Connection conn, DBDYPO keyPo) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM " + keyPo.getTableName() + " WHERE " + keyWhere(keyPo, args, false);
		List<DBDYPO> list = query(conn, sql, args);
		if (list == null || list.isEmpty()) {
			return null;
		}
		for (DBDYPO po : list) {
			po.setTableName(keyPo.getTableName());
			po.setKeyField(join(keyPo.getKeyFields()));
		}
		return list.toArray(new DBDYPO[0]);
	}

	/** Page pageNo (from 1) of pageSize rows. */
	public static JdbcPage select2JdbcPage(Connection conn, String sql, int pageNo, int pageSize) {
		Object count = selectOneFieldValueBySQL(conn, "SELECT COUNT(*) FROM (" + sql + ") T_PAGE");
		int total = count == null ? 0 : Integer.parseInt(count.toString());
		int page = Math.max(pageNo, 1);
		int size = pageSize <= 0 ? Math.max(total, 1) : pageSize;
		List<DBDYPO> rows = query(conn, sql + " LIMIT " + size + " OFFSET " + ((long) (page - 1) * size), null);
		return new JdbcPage(rows == null ? new ArrayList<DBDYPO>() : rows, page, size, total);
	}

	public static int insert(Connection conn, DBDYPO po) {
		Map<String, Object[]> cols = columns(conn, po.getTableName());
		if (cols == null) {
			return 0;
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object[]> args = new ArrayList<Object[]>();
		for (String f : po.getFieldList()) {
			Object[] col = cols.get(f.toUpperCase());
			if (col != null) {
				names.append(names.length() == 0 ? "" : ",").append(col[0]);
				marks.append(marks.length() == 0 ? "?" : ",?");
				args.add(new Object[] { po.get(f), col[1] });
			}
		}
		return write(conn, "INSERT INTO " + po.getTableName() + " (" + names + ") VALUES (" + marks + ")", args);
	}

	public static int insert(Connection conn, DBDYPO[] pos) {
		for (DBDYPO po : pos) {
			if (insert(conn, po) == 0) {
				return 0;
			}
		}
		return 1;
	}

	/** Sets the row's column fields; the row is found by OLD<key> values where given, else by the keys. */
	public static int update(Connection conn, DBDYPO po) {
		Map<String, Object[]> cols = columns(conn, po.getTableName());
		if (cols == null) {
			return 0;
		}
		StringBuilder set = new StringBuilder();
		List<Object[]> args = new ArrayList<Object[]>();
		for (String f : po.getFieldList()) {
			Object[] col = cols.get(f.toUpperCase());
			if (col != null) {
				set.append(set.length() == 0 ? "" : ",").append(col[0]).append("=?");
				args.add(new Object[] { po.get(f), col[1] });
			}
		}
		if (set.length() == 0) {
			return 0;
		}
		List<Object> keys = new ArrayList<Object>();
		String where = keyWhere(po, keys, true);
		for (Object k : keys) {
			args.add(new Object[] { k, Types.VARCHAR });
		}
		return write(conn, "UPDATE " + po.getTableName() + " SET " + set + " WHERE " + where, args);
	}

	public static int delete(Connection conn, DBDYPO po) {
		List<Object> keys = new ArrayList<Object>();
		String where = keyWhere(po, keys, false);
		List<Object[]> args = new ArrayList<Object[]>();
		for (Object k : keys) {
			args.add(new Object[] { k, Types.VARCHAR });
		}
		return write(conn, "DELETE FROM " + po.getTableName() + " WHERE " + where, args);
	}

	public static int insert(HashMap<String, String> log, Connection conn, DBDYPO po) {
		record(log, "insert", po);
		return insert(conn, po);
	}

	public static int insert(HashMap<String, String> log, Connection conn, DBDYPO[] pos) {
		for (DBDYPO po : pos) {
			if (insert(log, conn, po) == 0) {
				return 0;
			}
		}
		return 1;
	}

	public static int update(HashMap<String, String> log, Connection conn, DBDYPO po) {
		record(log, "update", po);
		return update(conn, po);
	}

	public static int delete(HashMap<String, String> log, Connection conn, DBDYPO po) {
		record(log, "delete", po);
		return delete(conn, po);
	}

	public static int delete(HashMap<String, String> log, Connection conn, DBDYPO[] pos) {
		for (DBDYPO po : pos) {
			if (delete(log, conn, po) == 0) {
				return 0;
			}
		}
		return 1;
	}

	static void record(HashMap<String, String> log, String op, Object what) {
		if (log != null) {
			log.put(op + "." + (log.size() + 1), String.valueOf(what));
		}
	}

	private static String keyWhere(DBDYPO po, List<Object> args, boolean useOld) {
		StringBuilder where = new StringBuilder();
		for (String k : po.getKeyFields()) {
			Object v = po.get(k);
			Object old = useOld ? po.get("OLD" + k) : null;
			if (old != null && old.toString().length() > 0) {
				v = old;
			}
			where.append(where.length() == 0 ? "" : " AND ").append(k).append("=?");
			args.add(v == null ? null : v.toString());
		}
		return where.length() == 0 ? "1=0" : where.toString();
	}

	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		}
		return sb.toString();
	}

	private static List<DBDYPO> query(Connection conn, String sql, List<Object> args) {
		Matcher m = FROM.matcher(sql);
		String table = m.find() ? m.group(1).replace("`", "") : null;
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; args != null && i < args.size(); i++) {
				st.setObject(i + 1, args.get(i));
			}
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<DBDYPO> list = new ArrayList<DBDYPO>();
				while (rs.next()) {
					DBDYPO po = new DBDYPO(table, "");
					for (int i = 1; i <= md.getColumnCount(); i++) {
						po.set(md.getColumnLabel(i), rs.getObject(i));
					}
					list.add(po);
				}
				return list;
			}
		} catch (SQLException e) {
			LOG.error(sql, e);
			return null;
		}
	}

	private static int write(Connection conn, String sql, List<Object[]> args) {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.size(); i++) {
				st.setObject(i + 1, value(args.get(i)[0], (Integer) args.get(i)[1]));
			}
			st.executeUpdate();
			return 1;
		} catch (SQLException e) {
			LOG.error(sql, e);
			return 0;
		}
	}

	/** The value as JDBC takes it: "" is NULL outside text columns, a java.util.Date a timestamp. */
	private static Object value(Object v, int type) {
		if (v == null) {
			return null;
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof CharSequence && !(v instanceof String)) {
			v = v.toString();
		}
		boolean text = type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB
				|| type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
		if ("".equals(v) && !text) {
			return null;
		}
		return v;
	}

	/** The columns of a table, read once from a query that returns no row. */
	static Map<String, Object[]> columns(Connection conn, String table) {
		if (table == null || table.length() == 0) {
			return null;
		}
		Map<String, Object[]> cols = COLUMNS.get(table.toUpperCase());
		if (cols == null) {
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
				ResultSetMetaData md = rs.getMetaData();
				cols = new LinkedHashMap<String, Object[]>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					cols.put(md.getColumnName(i).toUpperCase(), new Object[] { md.getColumnName(i), md.getColumnType(i) });
				}
				COLUMNS.put(table.toUpperCase(), cols);
			} catch (SQLException e) {
				LOG.error(table, e);
				return null;
			}
		}
		return cols;
	}
}
