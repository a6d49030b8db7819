/*
 * Reads fields of the session user's TS_OP row from the context key SESSION_USER_BEAN; each getter
 * returns null when no user is logged in.
 */
package com.elnolia.platform.util;

import com.elnolia.platform.common.bean.UserBean;
import com.xmzy.framework.context.ActionContext;

/**
 * 会话用户的值
 */
public class SessionUtil {

	private static String get(ActionContext ac, String field) {
		UserBean user = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		// Values come from SysUserPO.get, so absent columns also give null.
		return user == null ? null : user.getSysUserPO().get(field);
	}

	public static String getOpno(ActionContext ac) {
		return get(ac, "OPNO");
	}

	public static String getOpName(ActionContext ac) {
		return get(ac, "OPNAME");
	}

	public static String getOrgCode(ActionContext ac) {
		return get(ac, "ORGCODE");
	}

	public static String getOrgId(ActionContext ac) {
		return get(ac, "ORGCODE");
	}
}
