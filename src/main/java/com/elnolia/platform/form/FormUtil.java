/*
 * Helpers for form templates: code2Name registers code-to-name rules on a service from the
 * template's field list, and param2Json echoes the request parameters as JSON.
 */
package com.elnolia.platform.form;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

/**
 * 表单模板（TB_TPL、TB_TPLITEM）的公用处理
 */
public class FormUtil {

	/**
	 * 模板 modelKey（类型 actType，表 table）中名为代码分类的字段，在查询结果中由代码转为名称（来源 source，如 SYSCODE）
	 */
	public static void code2Name(BusinessServices svc, ActionContext ac, String table, String modelKey, String actType,
			String source) {
		List<DBDYPO> items;
		try {
			// Each template field name is used as a code category of the given source.
			items = DBHelper.query(ac.getConnection(), "SELECT I.FLDNAME FROM TB_TPL T, TB_TPLITEM I"
					+ " WHERE T.TPLID=I.TPLID AND T.TPLNAME=? AND T.ACTTYPE=? AND T.TBLTYPE=?", modelKey, actType, table);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		for (DBDYPO item : items) {
			String field = item.get("FLDNAME").toString();
			DBDYPO names = CodeNameConvert.getCachedData(source, field);
			// Fields whose category has no codes get no rule, so their values pass through
			// unchanged.
			if (!names.getFieldList().isEmpty()) {
				svc.addNameCodeConvert(field, names, "U");
			}
		}
	}

	/** 请求参数（各取第一个值）的JSON对象 */
	public static String param2Json(ActionContext ac) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Enumeration<String> e = ac.getHttpRequest().getParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			// getParameter keeps only the first value of a repeated parameter, so every value is a
			// JSON string.
			params.put(name, ac.getHttpRequest().getParameter(name));
		}
		return FastJsonUtil.toJson(params);
	}
}
