/*
 * Wraps fastjson serialisation: FastJsonUtil for plain output, and JSON.toJSONString directly for
 * the trimmed variant.
 */
package com.elnolia.platform.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.xmzy.frameext.json.FastJsonUtil;

/**
 * 对象、列表的JSON文本（fastjson 的 bean 属性；DBDYPO 的列在 "values" 下）
 */
public class JsonUtil {

	/** JSON数组，空值保留；列表为null或空时为"" */
	@SuppressWarnings("rawtypes")
	public static String list2JsonString(List list) {
		// An empty list gives "", not "[]".
		return list == null || list.isEmpty() ? "" : FastJsonUtil.toJson(list);
	}

	/** JSON数组，去掉值为null的成员 */
	@SuppressWarnings("rawtypes")
	public static String list2JsonStringAndTrim(List list) {
		// Without WriteMapNullValue, fastjson omits null properties; dates use its default date
		// format, and repeated objects are written in full rather than as references.
		return JSON.toJSONString(list, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** JSON对象，空值保留 */
	@SuppressWarnings("rawtypes")
	public static String map2JsonString(Map map) {
		return FastJsonUtil.toJson(map);
	}
}
