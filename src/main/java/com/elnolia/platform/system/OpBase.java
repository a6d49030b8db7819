/*
 * Builds an operator's permission rows from TS_ROLEAUTHORITY through TS_OPROLE, optionally adding
 * the operator's own TS_OPAUTHORITY rows; BusinessServices.loadAuthMap runs the same RIGHTS query.
 */
package com.elnolia.platform.system;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.elnolia.platform.DBHelper;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 操作员的权限
 */
public class OpBase {

	/** 经由角色的权限 */
	private static final String ROLE_RIGHTS = "SELECT A.FUNCNO, A.RIGHTVAL FROM TS_ROLEAUTHORITY A, TS_OPROLE R WHERE A.ROLEID=R.ROLEID AND R.OPNO=?";
	/** 经由角色的和自己的权限，参数为两次操作员号 */
	public static final String RIGHTS = ROLE_RIGHTS + " UNION ALL SELECT FUNCNO, RIGHTVAL FROM TS_OPAUTHORITY WHERE OPNO=?";

	/** 为true时，操作员自己的权限（TS_OPAUTHORITY）也算在内 */
	private final boolean withOwnRights;

	public OpBase(boolean withOwnRights) {
		this.withOwnRights = withOwnRights;
	}

	/** 操作员经由角色（以及自己）得到的权限行：FUNCNO、RIGHTVAL；出错时为null */
	public List<DBDYPO> getRoleAuthByOpNo(String opno) {
		Connection conn = DBConn.getConnection();
		try {
			return withOwnRights ? DBHelper.query(conn, RIGHTS, opno, opno) : DBHelper.query(conn, ROLE_RIGHTS, opno);
		} catch (SQLException e) {
			// Callers must check for null, since any SQLException is reduced to it; the connection
			// is still closed.
			return null;
		} finally {
			DBConn.closeConnection(conn);
		}
	}
}
