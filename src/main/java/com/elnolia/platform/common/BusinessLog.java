/*
 * Inserts one TS_LOG row per call, filling the operator number and name from the session user,
 * plus the current time, the client address and a 32-character id that starts with "L".
 */
package com.elnolia.platform.common;

import java.sql.Connection;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.framework.context.ActionContext;

/**
 * 业务日志：写一行 TS_LOG。用自己的连接，请求回滚时日志仍保留；失败只记录，不影响调用者。
 */
public class BusinessLog {

	private static final Logger LOG = Logger.getLogger(BusinessLog.class);

	public static void log(ActionContext ac, String level, String type, String table, String id, String op, String content) {
		Connection conn = DBConn.getConnection();
		try {
			// The values follow the order of the column list; without a session user the operator
			// fields are null.
			DBHelper.update(conn, "INSERT INTO TS_LOG (LOGID, LOGLEVEL, LOGTYPE, OPNO, OPNAME, OPTIME, LOGIP, CONTENTS, EXTID, TABLENAME, ACTTYPE)"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?)", GenID.genIdString("L", 32), level, type, SessionUtil.getOpno(ac),
					SessionUtil.getOpName(ac), new Timestamp(System.currentTimeMillis()), ac.getHttpRequest().getRemoteAddr(),
					content, id, table, op);
		} catch (Exception e) {
			// Every exception is logged and swallowed, so callers never see a failed insert.
			LOG.error("TS_LOG", e);
		} finally {
			DBConn.closeConnection(conn);
		}
	}
}
