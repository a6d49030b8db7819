/*
 * Merges the rows of WF_GLOBAL_PARAMETER into a flow definition JSON. The public method loads
 * every row and passes each one to the private overload. That overload maps PARAM_TYPE 1, 2 or 3
 * to the flowParameter, activityParameter or operaterParameter section. It adds an entry keyed by
 * PARAM_CODE only where that section lacks a non-empty one.
 */
package com.elnolia.wflow.manage.edit;

import com.alibaba.fastjson.JSONObject;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 添加全局参数
 */
public class AddGlobalParamToJsonObject {
	private static Logger logger = Logger.getLogger(AddGlobalParamToJsonObject.class);
	public static void main(String[] args) throws Exception {
	}
	
	/** 设置流程参数 */
	public static void setParamToJson(Connection conn,JSONObject flow_json){
		//数据配置流程参数
		DBDYPO[] arr_param = DBDYDao.selectBySQL(conn, "select * from WF_GLOBAL_PARAMETER");
		// With no rows, flow_json is left untouched.
		if(arr_param==null || arr_param.length<=0){
			return;
		}
		for(DBDYPO param:arr_param){
			setParamToJson(param,flow_json);
		}
	}
	
	/** 设置一个参数 */
	private static void setParamToJson(DBDYPO param,JSONObject flow_json){
		String flag = null;
		if("1".equals(param.get("PARAM_TYPE").toString()))
			flag = "flowParameter";
		if("2".equals(param.get("PARAM_TYPE").toString()))
			flag = "activityParameter";
		if("3".equals(param.get("PARAM_TYPE").toString()))
			flag = "operaterParameter";
		logger.debug("参数："+flag);
		// Other PARAM_TYPE values, such as "4", are skipped without changes.
		if(flag==null){
			return;
		}
		// The target section must already exist in flow_json, and PARAM_TYPE and PARAM_CODE must
		// be non-null because toString is called on them.
		JSONObject data = flow_json.getJSONObject(flag).getJSONObject(param.get("PARAM_CODE").toString());
		// An existing non-empty entry is kept, so values already in the flow win over the global
		// defaults; for example, {"value":"5"} stays as it is.
		if(data==null || data.isEmpty()){
			JSONObject paramJson = new JSONObject();
			if("flowParameter".equals(flag)){
				// Only flow parameters get a value, and a null PARAM_VALUE becomes an empty
				// string.
				paramJson.put("value", param.get("PARAM_VALUE")==null?"":String.valueOf(param.get("PARAM_VALUE")));
			}
			paramJson.put("remark", param.get("REMARK"));
			flow_json.getJSONObject(flag).put(param.get("PARAM_CODE").toString(), paramJson);
		}
	}
}
