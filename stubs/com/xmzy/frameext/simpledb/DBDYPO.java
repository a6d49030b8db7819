/*
 * Stand-in for the outside web framework (com.xmzy): a dynamic row, a table name, its key fields
 * and an ordered map of field -> value. Field names are matched without regard to case.
 */
package com.xmzy.frameext.simpledb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class DBDYPO implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Map<String, String> ALIASES = new ConcurrentHashMap<String, String>();

	private String tableName;
	private List<String> keyFields = new ArrayList<String>();
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	private final HashMap<String, String> names = new HashMap<String, String>();

	public DBDYPO() {
	}

	public DBDYPO(String table, String keyFields) {
		this.tableName = table;
		setKeyField(keyFields);
	}

	/** A row of the table holding every request parameter (first value) as a field. */
	public DBDYPO(String table, String keyFields, HttpServletRequest req) {
		this(table, keyFields);
		for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			set(name, req.getParameter(name));
		}
	}

	/** A row holding only the parameters named alias + one separator + field, stored as field. */
	public DBDYPO(String alias, String keyFields, HttpServletRequest req, boolean aliasMode) {
		this(getTableNameByAliasName(alias), keyFields);
		for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			if (name.length() > alias.length() + 1 && name.toUpperCase().startsWith(alias.toUpperCase())
					&& !Character.isLetterOrDigit(name.charAt(alias.length()))) {
				set(name.substring(alias.length() + 1), req.getParameter(name));
			} else if ("CMD".equals(name)) {
				set(name, req.getParameter(name));
			}
		}
	}

	public static String getTableAliasName(String table) {
		if (table == null) {
			return null;
		}
		String alias = table.replace('.', '_');
		ALIASES.put(alias.toUpperCase(), table);
		return alias;
	}

	public static String getTableNameByAliasName(String alias) {
		if (alias == null) {
			return null;
		}
		String table = ALIASES.get(alias.toUpperCase());
		return table == null ? alias : table;
	}

	public Object get(String field) {
		String name = names.get(field.toUpperCase());
		return name == null ? null : values.get(name);
	}

	public void set(String field, Object value) {
		String name = names.get(field.toUpperCase());
		if (name == null) {
			name = field;
			names.put(field.toUpperCase(), field);
		}
		values.put(name, value);
	}

	/** Removes a field. */
	public void remove(String field) {
		String name = names.remove(field.toUpperCase());
		if (name != null) {
			values.remove(name);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setKeyField(String csv) {
		keyFields = new ArrayList<String>();
		if (csv != null) {
			for (String k : csv.split(",")) {
				if (k.trim().length() > 0) {
					keyFields.add(k.trim());
				}
			}
		}
	}

	public List<String> getKeyFields() {
		return keyFields;
	}

	public void setCmd(String cmd) {
		set("CMD", cmd);
	}

	public String getCmd() {
		Object o = get("CMD");
		return o == null ? null : o.toString();
	}

	public List<String> getFieldList() {
		return new ArrayList<String>(values.keySet());
	}

	/** Keeps the current key values as OLD<key>, the locator of the row for an update. */
	public void setOldKeyValue() {
		for (String k : keyFields) {
			set("OLD" + k, get(k));
		}
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public String toString() {
		return tableName + values;
	}
}
