/*
 * Returns 1 after a successful login, and 0 with a MESSAGE otherwise. The permission map is
 * computed once here and then kept in the session.
 */
package com.elnolia.platform.security;

import java.time.LocalDate;

import javax.servlet.http.HttpSession;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.Encrypt;
import com.elnolia.platform.common.bean.SysUserPO;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

/**
 * 登录：核对 TS_OP 的操作员与密码，会话中放入 SESSION_USER_BEAN 和 SESSION_AUTH_MAP，并计入当天的登录次数
 */
public class LoginAction extends ActionImp {

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		String opno = ac.getHttpRequest().getParameter("OPNO");
		String pwd = ac.getHttpRequest().getParameter("PWD");
		DBDYPO key = new DBDYPO("TS_OP", "OPNO");
		key.set("OPNO", opno == null ? "" : opno);
		// Looks up by the primary key OPNO; a missing OPNO parameter is looked up as "".
		DBDYPO[] ops = DBDYDao.selectByID(ac.getConnection(), key);
		// The digest of the stored OPNO plus the given password must equal PWD; an unknown
		// operator and a wrong password get the same message.
		if (ops == null || pwd == null || !Encrypt.getMixMD5(ops[0].get("OPNO").toString(), pwd).equals(ops[0].get("PWD"))) {
			ac.setStringValue("MESSAGE", "操作员或密码错误");
			return 0;
		}
		// Only an ENABLED value equal to the string "1" lets the operator in, and it is checked
		// after the password.
		if (!"1".equals(ops[0].get("ENABLED"))) {
			ac.setStringValue("MESSAGE", "操作员已停用");
			return 0;
		}
		HttpSession session = ac.getHttpSession();
		session.setAttribute("SESSION_USER_BEAN", new UserBean(new SysUserPO(ops[0])));
		session.setAttribute("SESSION_AUTH_MAP", BusinessServices.loadAuthMap(ac.getConnection(), ops[0].get("OPNO").toString()));
		LocalDate today = LocalDate.now();
		// When the insert hits a unique key, ON DUPLICATE KEY UPDATE adds 1 to the existing row;
		// otherwise a new row starts at 1.
		DBHelper.update(ac.getConnection(), "INSERT INTO TS_LOGIN_COUNT (YEAR, MONTH, DAY, LOGIN_NUMBER) VALUES (?,?,?,1)"
				+ " ON DUPLICATE KEY UPDATE LOGIN_NUMBER=LOGIN_NUMBER+1", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		// Exposes the raw TS_OP row to the next page under USER_BEAN.
		ac.setObjValue("USER_BEAN", ops[0]);
		return 1;
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {
		logger.error("login", e);
	}
}
