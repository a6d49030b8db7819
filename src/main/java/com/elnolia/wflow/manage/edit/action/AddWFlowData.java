/*
 * Creates a new flow definition in the editing state. verifyParameters copies FLOW_NAME and
 * DESCRIPTION from the request into fields, and performExecute reads them afterwards.
 * performExecute builds the initial JSON from WFlowConstants.WFLOW_INIT_JSON and merges in the
 * global parameters. It then inserts one WF_DIC_FLOW row at version 1 and reports the outcome
 * through MESSAGE and result.
 */
package com.elnolia.wflow.manage.edit.action;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BusinessLog;
import com.elnolia.wflow.WFlowConstants;
import com.elnolia.wflow.manage.edit.AddGlobalParamToJsonObject;
import com.elnolia.wflow.utils.StringUtils;
import com.elnolia.wflow.utils.UserInfoUtil;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 新增工作流数据
 */
public class AddWFlowData extends ActionImp {
	private String flow_name = null;
	private String description = null;
	
	
	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		flow_name = ac.getHttpRequest().getParameter("FLOW_NAME");//流程名称
		description = ac.getHttpRequest().getParameter("DESCRIPTION");//流程描述
		return super.verifyParameters(ac);
	}
	
	

	@Override
	protected void doException(ActionContext ac, Exception e) {}

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		//自动生成流程ID,规则：当前最大值+1，第一个流程ID，默认10000001
		String flowId = null;
		String version = "1";//默认版本1
		//最大的流程ID值
		Object max_flowId = DBOperate.selectOneFieldValue(ac.getConnection(), "select max(FLOW_ID) from WF_DIC_FLOW");
		if(max_flowId!=null){
			// The new ID is the current maximum plus one, so a maximum of 10000005 gives 10000006;
			// on an empty table max() is null and the ID starts at 10000001.
			flowId = String.valueOf((Integer.valueOf(String.valueOf(max_flowId))+1));
		}else 
			flowId = "10000001";
		
		JSONObject flow_json = JSONObject.parseObject(WFlowConstants.WFLOW_INIT_JSON);
		flow_json.put("flowId", flowId);
		flow_json.put("flowName", flow_name);
		flow_json.put("flowVersion", version);
		//添加全局参数
		 AddGlobalParamToJsonObject.setParamToJson(ac.getConnection(), flow_json);
		
		// UUID is given as the bean's key column, and a newly generated value fills it below.
		DBDYPO bean = new DBDYPO("WF_DIC_FLOW","UUID");
		bean.set("FLOW_ID", flowId);//流程标识ID
		bean.set("FLOW_VERSION", version);//流程版本
		bean.set("FLOW_NAME", flow_name);//流程名称
		bean.set("DESCRIPTION", description);//流程描述
		bean.set("FLAG", 2);//流程状态 0-历史版本  1-当前版本 2-编辑中流程
		bean.set("UUID", StringUtils.gen(32));
		bean.set("CREATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		bean.set("UPDATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// The stored JSON already contains the merged global parameters.
		bean.set("FLOW_DATA", flow_json.toString());
		bean.set("CREATE_USER", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		bean.set("UPDATE_USER", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		// Only exactly one inserted row counts as success; any other count sets result 0 and
		// returns 0.
		if(DBOperate.insert(operateLog, ac.getConnection(), bean)==1){
			BusinessLog.log(ac, "I", "C01", "WF_DIC_FLOW",
					"xx", "delete", "xx");
			ac.setStringValue("MESSAGE", "操作成功");
			ac.setIntValue("result", 1);
		}else{
			ac.setStringValue("MESSAGE", "操作失败");
			ac.setIntValue("result", 0);
			return 0;
		}
		return 1;
	}
}
