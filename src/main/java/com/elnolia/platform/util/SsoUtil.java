/*
 * Returns one named value from the SysUserPO of the UserBean stored under SESSION_USER_BEAN in the
 * context, or null when no user is stored.
 */
package com.elnolia.platform.util;

import com.elnolia.platform.common.bean.UserBean;
import com.xmzy.framework.context.ActionContext;

/**
 * 单点登录的属性；登录方式 normal 时取自操作员的 TS_OP 行
 */
public class SsoUtil {

	public static String getSsoAttribute(ActionContext ac, String name) {
		UserBean user = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		return user == null ? null : user.getSysUserPO().get(name);
	}
}
