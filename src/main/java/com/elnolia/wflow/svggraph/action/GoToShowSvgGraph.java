/*
 * Loads the parameters for showing a workflow graph into the action context. verifyParameters
 * requires a database connection. performExecute then loads viewing parameters by instance UUID or
 * execution parameters by WF_DIC and activity UUID. Either branch returns 0 when the helper leaves
 * RESULT as "0".
 */
package com.elnolia.wflow.svggraph.action;

import com.elnolia.wflow.core.WFlowSetParamToActionContext;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.sql.Connection;

public class GoToShowSvgGraph extends ActionImp {

	Connection conn=null;
			
	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		// The connection is kept in a field, and returning 0 stops the action when the context has
		// none.
		conn=ac.getConnection();
		if(conn==null) {
            logger.debug("连接数据库失败.");
            return 0;
        }
		
		return 1;
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {
		
	}

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		String wf_dic = ac.getHttpRequest().getParameter("WF_DIC");
		// A request without WF_DIC is treated as viewing an existing instance rather than
		// executing a step.
		if(StringIsNullOrEmpty(wf_dic)) {
			String wf_instance_uuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");
			WFlowSetParamToActionContext.setSeeFlowParamToAC(ac, wf_instance_uuid);
			if("0".equals(ac.getStringValue("RESULT"))) {
				return 0;
			}
		}else {
			String wf_activity_uuid = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");
			WFlowSetParamToActionContext.setExecFlowParamToAC(ac, wf_dic,wf_activity_uuid);
			if("0".equals(ac.getStringValue("RESULT"))) {
				return 0;
			}
		}
		
		return 1;
	}

}
