/*
 * Builds the workflow user bean for the current request from the session user bean and
 * single-sign-on attributes held in the action context.
 */
package com.elnolia.wflow.utils;

import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.util.SsoUtil;
import com.elnolia.wflow.bo.WFlowUserBean;
import com.xmzy.framework.context.ActionContext;

public class UserInfoUtil {
	
	/**
	 * 获得用户信息
	 * @param ac
	 * @return
	 */
	public static WFlowUserBean getWFlowUserBean(ActionContext ac){
		WFlowUserBean sub = new WFlowUserBean();
		
		// The cast requires the SESSION_USER_BEAN entry to be a UserBean. The department and
		// organization names and the remarks are fixed literals and are not looked up.
		UserBean userpo=(UserBean)ac.getObjValue("SESSION_USER_BEAN");
		
		sub.setUserId(userpo.getSysUserPO().getOpNo());
		sub.setUserName(userpo.getSysUserPO().getOpName());
		sub.setDeptId(SsoUtil.getSsoAttribute(ac, "DEPT_ID"));
		sub.setDeptName("部门名称");
		sub.setOrgId(SsoUtil.getSsoAttribute(ac, "ORGCODE"));
		sub.setOrgName("单位名称");
		sub.setRemarks("用户备注信息....");
		
		return sub;
	} 
}
