/*
 * Holds the logged-in operator's row wrapper; LoginAction stores it in the session, and
 * SessionUtil and BusinessServices read it back under SESSION_USER_BEAN.
 */
package com.elnolia.platform.common.bean;

import java.io.Serializable;

/**
 * 会话用户，存于会话属性 SESSION_USER_BEAN
 */
public class UserBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private final SysUserPO sysUserPO;

	public UserBean(SysUserPO sysUserPO) {
		this.sysUserPO = sysUserPO;
	}

	public SysUserPO getSysUserPO() {
		return sysUserPO;
	}
}
