/*
 * Fills an ActionContext with what a workflow page needs: the flow definition JSON, the flow id,
 * version and name, a start flag, instance and to-do UUIDs, operator buttons, form rules,
 * parameters, and the done and to-do histories of an instance. setSeeFlowParamToAC serves viewing
 * an instance. setExecFlowParamToAC either starts a flow from a definition key, with flag "1", or
 * opens an existing to-do by its UUID, with flag "0". The view and to-do paths both end in
 * setInstanceDoAndTodoListToAC. A lookup that does not find exactly one row sets MESSAGE and
 * RESULT "0" instead of throwing, while an unknown definition throws.
 */
package com.elnolia.wflow.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.util.JsonUtil;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.bo.DicOperater;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class WFlowSetParamToActionContext {
	private static Logger logger = Logger.getLogger(WFlowSetParamToActionContext.class);
	


	public static void main(String[] args) throws Exception {
		
	}
	/**
	 * 查看流程实例时向ac设置流程参数
	 * @param ac
	 * @param wf_instance_uuid
	 * @throws Exception 
	 */
	public static void setSeeFlowParamToAC(ActionContext ac,String wf_instance_uuid) throws Exception{
		logger.debug(wf_instance_uuid);
		StringBuffer sql = new StringBuffer("select a.FLOW_DATA,a.FLOW_ID,a.FLOW_VERSION,a.FLOW_NAME,b.UUID from WF_DIC_FLOW a,WF_INSTANCE b");
		// The instance UUID selects one WF_INSTANCE row, and the join through DICFLOW_UUID brings
		// in the definition that the instance was created from.
		sql.append(" where b.DICFLOW_UUID=a.UUID and b.UUID='").append(escapeSql(wf_instance_uuid)).append("'");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(ac.getConnection(), sql.toString());
		// Zero rows and several rows both fall to the else branch, which reports "not found"
		// through MESSAGE and RESULT "0" and leaves the other flow keys unset.
		if(null!=arr_bean&&arr_bean.length==1){
			DicFlowId dicFlowId=new DicFlowId(arr_bean[0].get("FLOW_ID").toString(),arr_bean[0].get("FLOW_VERSION").toString(),arr_bean[0].get("FLOW_NAME").toString());
			ac.setObjValue("WF_FLOW_JSON_DATA",arr_bean[0].get("FLOW_DATA"));
			ac.setObjValue("WF_FLOW_ID",dicFlowId.getFlowId());
			ac.setObjValue("WF_FLOW_VERSION",dicFlowId.getFlowVersion());
			// "0" marks a view or a to-do, never a start. A view has no to-do: WF_ACTIVITY_UUID is empty.
			ac.setObjValue("WF_START_FLAG","0");
			ac.setObjValue("WF_FLOW_NAME",dicFlowId.getFlowName());
			ac.setObjValue("WF_INSTANCE_UUID",wf_instance_uuid);
			ac.setStringValue("WF_ACTIVITY_UUID", "");
			// This view path never calls setWFlowReturnParamToAC, so no operator buttons, form
			// rules, activity or parameter strings are set; only the histories are added.
			setInstanceDoAndTodoListToAC(ac,wf_instance_uuid);
		}else{
			ac.setObjValue("MESSAGE","没有查询到已办信息");
			ac.setStringValue("RESULT", "0");
		}
	}
	/**
	 * 发起流程或办理待办时向ac设置流程参数
	 * @param ac
	 * @param wf_dic
	 * @param wf_activity_uuid
	 * @throws Exception
	 */
	public static void setExecFlowParamToAC(ActionContext ac,String wf_dic,String wf_activity_uuid) throws Exception{
		DicFlowId dfi;
		// With no definition key, the call is opening an existing to-do, which wf_activity_uuid
		// identifies.
		if(StringUtil.StringIsNullOrEmpty(wf_dic)){
			setWflowDoAndTodoListToAC(ac,wf_activity_uuid);
		}else{
			// The key is the flow id and version joined by "//", so "LEAVE//1" gives flow id
			// "LEAVE" and version "1"; a key without "//" has no index 1.
			dfi = new DicFlowId(wf_dic.split("//")[0],wf_dic.split("//")[1]);
			if(WFlowConfigureInfo.getDicFlow(dfi)==null){
				ac.setErrorContext("读取流程信息失败,请检查流程是否正确配置.");
				throw new Exception("读取流程信息失败,请检查流程是否正确配置.");
			}else{
				dfi.setFlowName(WFlowConfigureInfo.getDicFlow(dfi).getFlowName());
				// Flag "1" marks a start: no instance or to-do exists yet, so both UUIDs are
				// empty, and WF_FLOW_JSON_DATA is loaded by the fallback query at the end of
				// setWFlowReturnParamToAC.
				setWFlowReturnParamToAC(ac,"1",dfi, WFlowConfigureInfo.getStartActivityId(dfi),"","");
			}
		}
	}
	/**
	 * 将流程实例的已办和待办列表设置到返回参数中
	 * @param ac
	 * @param wf_instance_uuid
	 */
	private static void setInstanceDoAndTodoListToAC(ActionContext ac,String wf_instance_uuid) {
		StringBuffer sql = new StringBuffer("select c.FLOW_ID,c.FLOW_VERSION,a.* from WF_INSTANCE_DO a,WF_INSTANCE b,WF_DIC_FLOW c where b.UUID=a.INSTANCE_UUID and b.DICFLOW_UUID=c.UUID and a.INSTANCE_UUID='");
		sql.append(escapeSql(wf_instance_uuid)).append("' order by a.OPERATER_AT desc");
		List list = DBDYDao.selectBySQL2List(ac.getConnection(),sql.toString());
		// The loop below adds OPERATER_NAME and ACTIVITY_NAME to each done row, resolved from the
		// flow configuration by that row's flow id and version.
		ac.setObjValue("WF_OPERATE_OPINION_LIST",list);
		for(Iterator i=list.iterator();i.hasNext();){
			DBDYPO bean = (DBDYPO)i.next();
			// String.valueOf turns a null column into the text "null" rather than failing.
			bean.set("OPERATER_NAME", WFlowConfigureInfo.getOperaterNameFromOperaterId(String.valueOf(bean.get("FLOW_ID")),
					String.valueOf(bean.get("FLOW_VERSION")), String.valueOf(bean.get("OPERATER_ID"))));
			bean.set("ACTIVITY_NAME", WFlowConfigureInfo.getActivityNameFromActivityId(String.valueOf(bean.get("FLOW_ID")),
					String.valueOf(bean.get("FLOW_VERSION")), String.valueOf(bean.get("ACTIVITY_ID"))));
		}
		// The left join keeps to-dos that have no user row, with SENDTO_NAME and SENDTO_INFOS then
		// null. Rows are sorted newest first, and ties are sorted by activity id.
		sql = new StringBuffer("select a.IS_VALIDATE ,c.FLOW_ID,c.FLOW_VERSION,a.*,d.SENDTO_NAME,d.SENDTO_INFOS from WF_INSTANCE b,WF_DIC_FLOW c,WF_INSTANCE_TODO a left join WF_INSTANCE_TODO_USERS d on d.TODO_UUID=a.UUID where b.UUID=a.INSTANCE_UUID and b.DICFLOW_UUID=c.UUID and a.INSTANCE_UUID='");
		sql.append(escapeSql(wf_instance_uuid)).append("'  order by a.CREATE_AT desc,a.ACTIVITY_ID");
		List list_todo = DBDYDao.selectBySQL2List(ac.getConnection(),sql.toString());
		ac.setObjValue("WF_TODO_LIST",list_todo);
		for(Iterator i=list_todo.iterator();i.hasNext();){
			DBDYPO bean = (DBDYPO)i.next();
			bean.set("ACTIVITY_NAME", WFlowConfigureInfo.getActivityNameFromActivityId(bean.get("FLOW_ID").toString(),
					bean.get("FLOW_VERSION").toString(), bean.get("ACTIVITY_ID").toString()));
		}
		JSONArray array_return = new JSONArray();
		// Each serialized row is an object whose "values" member holds its columns, so only that
		// inner object is kept, giving a plain array of column maps.
		if(!"".equals(JsonUtil.list2JsonString(list_todo))){
			JSONArray array = JSONArray.parseArray(JsonUtil.list2JsonString(list_todo));
			for(int i=0;i<array.size();i++){
				array_return.add(array.getJSONObject(i).getJSONObject("values"));
			}
		}
		// An empty result is stored as an empty string, not as "[]".
		if(array_return.size()>0){
			ac.setObjValue("WF_TODO_JSON_DATA", array_return.toString());
		}else{
			ac.setObjValue("WF_TODO_JSON_DATA", "");
		}
		array_return = new JSONArray();
		// This is the same flattening for the done list read at the start, so WF_DO_JSON_DATA
		// follows the same format and empty-string rule.
		if(!"".equals(JsonUtil.list2JsonString(list))){
			JSONArray array = JSONArray.parseArray(JsonUtil.list2JsonString(list));
			for(int i=0;i<array.size();i++){
				array_return.add(array.getJSONObject(i).getJSONObject("values"));
			}
		}
		if(array_return.size()>0){
			ac.setObjValue("WF_DO_JSON_DATA", array_return.toString());
		}else{
			ac.setObjValue("WF_DO_JSON_DATA", "");
		}
	}
	
	/**
	 * 进入流程查询已办或者待办流程
	 * @param ac
	 * @param wf_activity_uuid
	 * @throws Exception 
	 */
	private static void setWflowDoAndTodoListToAC(ActionContext ac,String wf_activity_uuid) throws Exception{
		logger.debug(wf_activity_uuid);
		StringBuffer sql = new StringBuffer("");
		sql.append("select a.FLOW_ID,a.FLOW_DATA,a.FLOW_VERSION,a.FLOW_NAME,c.ACTIVITY_ID,c.INSTANCE_UUID,b.INSTANCE_NAME from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_TODO c where  b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID ");
		sql.append(" and c.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(ac.getConnection(), sql.toString());
		// Exactly one to-do row is required, and any other count reports "not found" without
		// throwing.
		if(null!=arr_bean&&arr_bean.length==1){
			DicFlowId dicFlowId=new DicFlowId(arr_bean[0].get("FLOW_ID").toString(),arr_bean[0].get("FLOW_VERSION").toString(),arr_bean[0].get("FLOW_NAME").toString());
			ac.setObjValue("INSTANCE_NAME",arr_bean[0].get("INSTANCE_NAME"));
			// Setting WF_FLOW_JSON_DATA here, before the next call, keeps setWFlowReturnParamToAC
			// from querying the definition again.
			ac.setObjValue("WF_FLOW_JSON_DATA",arr_bean[0].get("FLOW_DATA"));
			// Flag "0" marks handling a to-do. The activity and instance come from the to-do row,
			// and the to-do UUID is passed through.
			setWFlowReturnParamToAC(ac,"0",dicFlowId,arr_bean[0].get("ACTIVITY_ID").toString(),arr_bean[0].get("INSTANCE_UUID").toString(),wf_activity_uuid);
			setInstanceDoAndTodoListToAC(ac,arr_bean[0].get("INSTANCE_UUID").toString());
		}else{
			ac.setObjValue("MESSAGE","没有查询到待办信息");
			ac.setStringValue("RESULT", "0");
		}
	}
	
	/**
	 * Sets the activity-level keys shared by the start and to-do paths: buttons, the activity,
	 * form rules, parameter JSON and the flow identity keys. It falls back to loading the
	 * definition JSON only when no caller set it.
	 */
	private static void setWFlowReturnParamToAC(ActionContext ac,String wf_start_flag,DicFlowId dicFlowId,String activity_id,String wf_instance_uuid,String wf_activity_uuid){
		//设置按钮操作选项		
		List<DicOperater> list_operater = WFlowConfigureInfo.getOperaterListFilterFromActivityId(ac.getConnection(), dicFlowId, activity_id,wf_instance_uuid);
		List<DBDYPO> dbdypo_list = new ArrayList<DBDYPO>();
		if(null!=list_operater){
			for(DicOperater  dico:list_operater){
				DBDYPO bean = new DBDYPO();
				bean.set("id", dico.getId());
				bean.set("name", dico.getName());
				bean.set("jsFunc", dico.getJsFunc());
				// Each button carries its parameter map as a JSON string under "jsonString".
				bean.set("jsonString", JsonUtil.map2JsonString(dico.getParametersMap()));
				dbdypo_list.add(bean);
			}
		}
		ac.setObjValue("WF_OPERATER_LIST", dbdypo_list);
		ac.setObjValue("WF_ACTIVITY", WFlowConfigureInfo.getActivityFromActivityId(dicFlowId, activity_id));
		//设置表单业务特性rule
		StringBuffer sb_sql = new StringBuffer("select RULE_TYPE,RULE_CODE,RULE_VALUE from WF_BUSINESS_FORM_RULES where");
		sb_sql.append(" exists(select 1 from WF_DIC_FLOW WHERE UUID=WF_BUSINESS_FORM_RULES.WORKFLOW_UUID AND FLOW_ID='");
		sb_sql.append(escapeSql(dicFlowId.getFlowId())).append("' and FLOW_VERSION='").append(escapeSql(dicFlowId.getFlowVersion()));
		sb_sql.append("') AND ACTIVITY_ID='").append(escapeSql(activity_id)).append("' order by RULE_ORDERBY asc");
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		DBDYPO[] datas = DBDYDao.selectBySQL(ac.getConnection(), sb_sql.toString());
		if(datas!=null){
			for(DBDYPO d : datas){
				jsonObject = new JSONObject();
				jsonObject.put("RULE_TYPE", d.get("RULE_TYPE"));
				jsonObject.put("RULE_CODE", d.get("RULE_CODE"));
				jsonObject.put("RULE_VALUE", d.get("RULE_VALUE"));
				jsonArray.add(jsonObject);
			}
		}
		ac.setStringValue("WF_SET_BUSINESS_RULES",jsonArray.toString());
		
		//设置流程参数,按节点
		ac.setStringValue("WF_ACTIVITY_PARAMETER_JSON_STRING", JsonUtil.list2JsonString(new ArrayList<>(
				WFlowConfigureInfo.getActivityFromActivityId(dicFlowId, activity_id).getParametersMap().values())));
		ac.setStringValue("WF_WORKFLOW_PARAMETER_JSON_STRING", JsonUtil.list2JsonString(WFlowConfigureInfo
				.getFlowParameterList(dicFlowId)));
		logger.debug("活动环节参数WF_ACTIVITY_PARAMETER_JSON_STRING="+ac.getStringValue("WF_ACTIVITY_PARAMETER_JSON_STRING"));
		logger.debug("流程参数WF_WORKFLOW_PARAMETER_JSON_STRING="+ac.getStringValue("WF_WORKFLOW_PARAMETER_JSON_STRING"));
		logger.debug("业务规则WF_SET_BUSINESS_RULES="+ac.getStringValue("WF_SET_BUSINESS_RULES"));
		ac.setObjValue("WF_FLOW_ID",dicFlowId.getFlowId());
		ac.setObjValue("WF_FLOW_VERSION",dicFlowId.getFlowVersion());
		ac.setObjValue("WF_START_FLAG",wf_start_flag);
		ac.setObjValue("WF_FLOW_NAME",dicFlowId.getFlowName());
		ac.setObjValue("WF_INSTANCE_UUID",wf_instance_uuid);		
		ac.setStringValue("WF_ACTIVITY_UUID",wf_activity_uuid);
		// Only the start path reaches this query, since both other paths set the key earlier.
		if(ac.getObjValue("WF_FLOW_JSON_DATA")==null){
			sb_sql = new StringBuffer("select FLOW_DATA FROM WF_DIC_FLOW WHERE FLOW_ID='");
			sb_sql.append(escapeSql(dicFlowId.getFlowId()))
					.append("' and FLOW_VERSION='").append(escapeSql(dicFlowId.getFlowVersion())).append("'");
			datas = DBDYDao.selectBySQL(ac.getConnection(), sb_sql.toString());
			ac.setObjValue("WF_FLOW_JSON_DATA",datas[0].get("FLOW_DATA"));
		}
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号,null原样返回
	 */
	private static String escapeSql(String value){
		// Doubling each quote keeps the value inside its literal, so O'Brien becomes O''Brien.
		// Null stays null, and StringBuffer.append then writes the text "null".
		return value==null?null:value.replace("'", "''");
	}
}
