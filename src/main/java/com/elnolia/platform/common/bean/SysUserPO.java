/*
 * Wraps one TS_OP row and reads its fields as strings; SessionUtil reads the operator number, name
 * and org code through get.
 */
package com.elnolia.platform.common.bean;

import java.io.Serializable;

import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 登录操作员（TS_OP 的行）
 */
public class SysUserPO implements Serializable {

	private static final long serialVersionUID = 1L;
	private final DBDYPO row;

	public SysUserPO(DBDYPO row) {
		this.row = row;
	}

	public String getOpNo() {
		return get("OPNO");
	}

	public String getOpName() {
		return get("OPNAME");
	}

	/** 行中的字段，没有时为null */
	public String get(String field) {
		// Any non-null value is rendered with toString, so numeric or date columns come back as
		// text.
		Object o = row.get(field);
		return o == null ? null : o.toString();
	}
}
