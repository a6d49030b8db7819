/*
 * Loads one flow definition by the UUID request parameter for the editor. It stores the row under
 * WF_DIC_FLOW together with the current user's id and name. The connection captured in
 * verifyParameters is reused by performExecute, and a null connection stops the action with 0.
 */
package com.elnolia.wflow.manage.edit.action;

import com.elnolia.wflow.utils.UserInfoUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.sql.Connection;

public class GoToWFlowData extends ActionImp {
	Connection conn = null;
	
	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		conn = ac.getConnection();
		if(conn == null){
			logger.debug("连接数据库失败.");
			return 0;
		}
		return 1;
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {}

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		StringBuffer sql = new StringBuffer("select FLOW_DATA,FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,"
				+ "UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW where UUID='");
		String uuid = ac.getHttpRequest().getParameter("UUID");
		//转义单引号
		sql.append(uuid==null?null:uuid.replace("'", "''")).append("'");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn, sql.toString());
		// Both zero matches and several matches leave WF_DIC_FLOW null.
		if(arr_bean!=null && arr_bean.length==1){
			ac.setObjValue("WF_DIC_FLOW", arr_bean[0]);
		}else{
			ac.setObjValue("WF_DIC_FLOW", null);
		}
		ac.setStringValue("userId", UserInfoUtil.getWFlowUserBean(ac).getUserId());
		ac.setStringValue("userName", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		return 1;
	}

}
