/*
 * Renders the HTML tab list shown above a workflow form. genWorkflowTabString opens a connection
 * and splits flowInfo into flow ID and version. It then resolves the current activity ID: from the
 * to-do row when an activity UUID is given, otherwise the flow's start activity. It loads that
 * node's WF_NODE_FORM row, stores the command and request IDs on it, and turns it into links. The
 * connection is closed in finally, and any exception is reported through MessageService and yields
 * an empty string.
 */
package com.elnolia.wflow.utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.elnolia.platform.common.StringUtil;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.core.WFlowConfigureInfo;
import com.elnolia.wflow.core.WFlowLoadUtils;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.service.MessageService;

import java.sql.Connection;

public class WorkflowFormParseFacade{
	
	public static String genWorkflowTabString(String flowInfo, String activityUuid, String instanceUuid, String bisId, String cmd){
		StringBuilder sb = new StringBuilder();
		
		String activityId = "";
		Connection conn = null;
		try{
			conn = DBConn.getConnection();
			// flowInfo has the form flowId//version, e.g. "LEAVE//1" gives LEAVE and 1. Without
			// "//", index 1 throws and the caught exception leaves the result empty.
			String flowId = flowInfo.split("//")[0];
			String flowVersion = flowInfo.split("//")[1];
			// getInstance is called and its result discarded before the static dictionary map is
			// read. The map is keyed by the whole flowInfo string, and a missing key throws a
			// NullPointerException, which is caught below.
			WFlowLoadUtils.getInstance();
			DicFlowId dicFlowId = new DicFlowId(flowId, flowVersion, String.valueOf(WFlowLoadUtils.getDicFlowMap().get(flowInfo).getFlowName()));
			if(StringUtils.isNotEmpty(activityUuid)){
				activityId = WorkflowFormParseFacade.getActivityIdByActivityUuid(conn, activityUuid);
			}
			else if(StringUtils.isNotEmpty(flowInfo)){
				activityId = WFlowConfigureInfo.getStartActivityId(dicFlowId);
			}
			
			DBDYPO p = WorkflowFormParseFacade.getNodeFormSetting(conn, dicFlowId.getFlowId(), dicFlowId.getFlowVersion(), activityId);
			
			// These keys are read back by getWorkflowNodeSettingString as link parameters.
			p.setCmd(cmd);
			p.set("WF_DIC", flowInfo);
			p.set("WF_ACTIVITY_UUID", activityUuid);
			p.set("WF_INSTANCE_UUID", instanceUuid);
			p.set("BIS_ID", bisId);
			
			sb.append(WorkflowFormParseFacade.getWorkflowNodeSettingString(p));
			
		}
		catch (Exception e){
			MessageService.errString("", e);
		}
		finally {
			DBConn.closeConnection(conn);
		}
		
		return sb.toString();
	}
	
	/**
	 * The query filters on flow ID and activity ID only, and the first matching row is used. When
	 * no row matches it throws, which the caller turns into an empty string.
	 */
	private static DBDYPO getNodeFormSetting(Connection conn, String flowId, String flowVersion, String activityId) throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM WF_NODE_FORM WHERE FLOW_ID='").append(StringEscapeUtils.escapeSql(flowId)).append("' AND ACTIVITY_ID='").append(StringEscapeUtils.escapeSql(activityId)).append("'");
		DBDYPO[] pos = DBDYDao.selectBySQL(conn, sql.toString());
		if(pos != null && pos.length > 0){
			return pos[0];
		}
		throw new Exception("没有配置流程节点表单");
	}
	
	private static String getWorkflowNodeSettingString(DBDYPO po){
		if(po == null){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		StringBuilder contentDiv = new StringBuilder();
		
		sb.append("<ul>\r\n");
		
		// MODEL_NAME and the three SHOW flags must be non-null in the row, or toString throws. A
		// MODEL_NAME of "m1,m2" gives two business-data tabs, TAB=1 and TAB=2, each carrying the
		// BIS_ID set by the caller.
		String modelNameStr = po.get("MODEL_NAME").toString();
		if(StringUtils.isNotEmpty(modelNameStr)){
			String[] modelNames = modelNameStr.split(",");
			int index = 1;
			for (String modelName : modelNames) {
				sb.append("<li><a href=\"HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=wtfk.problemflow!gotoCommonTab&TAB=").append((index++)).append("&MODEL_KEY=").append(modelName).append("&BIS_ID=").append(po.get("BIS_ID")).append("\">业务数据</a>\r\n");
			}
		}
		
		String showFlowTab = po.get("SHOW_WORKFLOW_TAB").toString();
		String showYbTab = po.get("SHOW_YB_TAB").toString();
		String showDbTab = po.get("SHOW_DB_TAB").toString();
		
		// The opinion tab appears only before an instance exists. Inside, the instance UUID is
		// already known to be empty: command "A" or an empty activity UUID links by dictionary,
		// "U" links by activity, and any other command adds only a line break.
		if("1".equals(showFlowTab) && StringUtil.isNullOrEmpty(po.get("WF_INSTANCE_UUID"))){
			
			if("A".equals(po.getCmd()) || (StringUtil.isNullOrEmpty(po.get("WF_INSTANCE_UUID")) && StringUtil.isNullOrEmpty(po.get("WF_ACTIVITY_UUID")))){
				sb.append("<li><a href=\"HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=workflow.test!startNewOrGetWflowInstance&RESOURCE_AUTH=read&WF_DIC=")
				.append(po.get("WF_DIC"))
				.append("\">办理意见</a></li>");
			}
			else if("U".equals(po.getCmd())){
				sb.append("<li><a href=\"HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=workflow.test!startNewOrGetWflowInstance&RESOURCE_AUTH=read&WF_ACTIVITY_UUID=")
				.append(po.get("WF_ACTIVITY_UUID"))
				.append("\">办理意见</a></li>");
			}
			sb.append("\r\n");
		}
		
		//显示已办
		if("1".equals(showYbTab) || !StringUtil.isNullOrEmpty(po.get("WF_INSTANCE_UUID"))){
			// The done and to-do list tabs appear when their flag is "1", and whenever an instance
			// exists regardless of the flags.
			sb.append("<li><a href=\"HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=workflow.test!goToDoList&WF_ACTIVITY_UUID=")
			.append(po.get("WF_ACTIVITY_UUID")).append("&CMD=").append(po.getCmd()).append("&WF_INSTANCE_UUID=").append(po.get("WF_INSTANCE_UUID"))
			.append("\">已办列表</a></li>\r\n");
		}
		
		//显示待办事宜
		if("1".equals(showDbTab) || !StringUtil.isNullOrEmpty(po.get("WF_INSTANCE_UUID"))){
			sb.append("<li><a href=\"HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=workflow.test!goToToDoList&WF_ACTIVITY_UUID=")
			.append(po.get("WF_ACTIVITY_UUID")).append("&CMD=").append(po.getCmd()).append("&WF_INSTANCE_UUID=").append(po.get("WF_INSTANCE_UUID"))
			.append("\">待办列表</a></li>\r\n");
		}
		
		//显示流程图
		if(!StringUtil.isNullOrEmpty(po.get("WF_INSTANCE_UUID"))){
			// The flow graph needs an existing instance.
			sb.append("<li><a href=\"HttpChannel?action=WFLOW_SHOW_SVG_GRAPH&WF_INSTANCE_UUID=").append(po.get("WF_INSTANCE_UUID")).append("\">流程图</a></li>\r\n");
		}
		
		sb.append("</ul>\r\n");
		sb.append(contentDiv);
		
		return sb.toString();
	}
	
	/**
	 * Returns every TB_TPLITEM row of the template named modelName.
	 */
	private static DBDYPO[] getModelInfoByModelName(Connection conn, String modelName){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TI.* FROM TB_TPL T,TB_TPLITEM TI WHERE T.TPLID=TI.TPLID AND T.TPLNAME = '").append(StringEscapeUtils.escapeSql(modelName)).append("'");
		return DBDYDao.selectBySQL(conn, sql.toString());
	}

	private static String getActivityIdByActivityUuid(Connection conn, String activityUuid){
		String activityId = "";
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ACTIVITY_ID FROM WF_INSTANCE_TODO WHERE UUID='").append(StringEscapeUtils.escapeSql(activityUuid)).append("'");
		
		// An empty or null result keeps activityId as "", which getNodeFormSetting then matches
		// against ACTIVITY_ID.
		Object obj = DBDYDao.selectOneFieldValueBySQL(conn, sql.toString());
		
		if(!StringUtil.isNullOrEmpty(obj)){
			activityId = obj.toString();
		}
				
		return activityId;
	}
}
