/*
 * Stand-in for the outside web framework (com.xmzy): DBDYPO rows to and from JSON, with fastjson.
 */
package com.xmzy.frameext.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.page.JdbcPage;

public class FastJsonUtil {

	/** Dates as yyyy-MM-dd HH:mm:ss, null values kept. */
	public static String toJson(Object o) {
		return JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}

	@SuppressWarnings("rawtypes")
	public static List<Map<String, Object>> rows(List list) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (list != null) {
			for (Object o : list) {
				rows.add(new LinkedHashMap<String, Object>(((DBDYPO) o).getValues()));
			}
		}
		return rows;
	}

	@SuppressWarnings("rawtypes")
	public static String dbdypoList2JsonString(List list) {
		return toJson(rows(list));
	}

	public static String jdbcPage2JsonString(JdbcPage page) {
		Map<String, Object> grid = new LinkedHashMap<String, Object>();
		grid.put("Rows", rows(page.getThisPageList()));
		grid.put("Total", page.getTotalCount());
		return toJson(grid);
	}

	/** Every value of key field in the grid object or array becomes its name, where codeNames has one. */
	public static String replaceCodeWithName(String json, String field, DBDYPO codeNames) {
		if (json == null || json.trim().length() == 0 || codeNames == null) {
			return json;
		}
		Object parsed = JSON.parse(json);
		JSONArray rows = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("Rows") : (JSONArray) parsed;
		if (rows == null) {
			return json;
		}
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Object code = row.get(field);
			Object name = code == null ? null : codeNames.get(code.toString());
			if (name != null) {
				row.put(field, name);
			}
		}
		return toJson(parsed);
	}

	public static List<DBDYPO> jsonArray2DbdypoList(JSONArray array) {
		List<DBDYPO> list = new ArrayList<DBDYPO>();
		for (int i = 0; array != null && i < array.size(); i++) {
			list.add(jsonObject2DBDYPO(array.getJSONObject(i)));
		}
		return list;
	}

	public static DBDYPO jsonObject2DBDYPO(JSONObject obj) {
		DBDYPO po = new DBDYPO();
		if (obj != null) {
			for (Map.Entry<String, Object> e : obj.entrySet()) {
				po.set(e.getKey(), e.getValue());
			}
		}
		return po;
	}

	public static String po2JsonString(DBDYPO po) {
		return toJson(po.getValues());
	}
}
