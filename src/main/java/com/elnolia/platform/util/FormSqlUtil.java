/*
 * Turns a filter row into LIKE conditions meant to be appended after an existing WHERE clause.
 */
package com.elnolia.platform.util;

import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

/**
 * 自定义表单的查询条件
 */
public class FormSqlUtil {

	/** 查询表单中每个非空字段的条件 " AND 字段 LIKE '%值%'"（CMD 不是字段） */
	public static String getSelectedQuerySql(ActionContext ac, DBDYPO filter) {
		StringBuilder sql = new StringBuilder();
		for (String field : filter.getFieldList()) {
			Object v = filter.get(field);
			if (!"CMD".equalsIgnoreCase(field) && field.matches("\\w+") && v != null && v.toString().length() > 0) {
				// Quotes in the value are doubled and only \w+ field names are used; e.g. NAME
				// "ab" adds " AND NAME LIKE '%ab%'".
				sql.append(" AND ").append(field).append(" LIKE '%").append(v.toString().replace("'", "''")).append("%'");
			}
		}
		return sql.toString();
	}
}
