/*
 * Administers operator accounts in TS_OP and their rows in the link tables TS_OPROLE and
 * TS_OPAUTHORITY. It creates and edits operators (including changing the operator number),
 * replaces authorities and roles, resets passwords, deletes operators and answers AJAX uniqueness
 * checks. Passwords are stored through Encrypt.getMixMD5 with the operator number as the first
 * argument, so a stored value is tied to that number. In "cas" or "localcas" login mode, user
 * lookups and listing go through the User.jws web service instead of the local table. SQL is
 * assembled by concatenation, with most values passed through escapeSql.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.Encrypt;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.elnolia.platform.util.SsoUtil;
import com.elnolia.platform.util.WebServiceClient;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.core.FrameworkConstant;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 职责：操作人信息
 */
@Service(name = "sys.user", description = "用户信息")
public class UserServices extends BusinessServices {

	/**
	 * Taken from the session's SESSION_USER_BEAN at the start of save, saveAuthority and
	 * saveUserRole; its operator number is written to OPNO_ on rows those methods insert or
	 * update.
	 */
	private UserBean userpo = null;

	/**
	 * Set to true only in save's add branch; it selects "insert" or "update" as the action in
	 * save's log entry.
	 */
	private boolean isAdd = false;

	private final String authFuncNo = "sys.user";

	@Override
	public int init(ActionContext ac) throws Exception {
		// Tags the tab with the function number and selects the main list form.
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/user_main.html");
		return 1;
	}

	@Override
	public int save(ActionContext ac) throws Exception {
		// Must run first, because both the insert and update paths stamp OPNO_ from this bean.
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");

		HttpServletRequest request = ac.getHttpRequest();

		DBDYPO po = new DBDYPO("TS_OP", "OPNO", request);
		po.set("OPNO_", userpo.getSysUserPO().getOpNo());

		// APP_CODE may be posted several times and is stored comma-joined: ["a","b"] builds
		// ",a,b", and the substring below trims it to "a,b". No values gives "".
		String[] appCodes = ac.getHttpRequest().getParameterValues("APP_CODE");
		String appCode = "";
		if (appCodes != null) {
			for (String code : appCodes) {
				appCode += "," + code;
			}
		}

		if (StringUtils.isNotEmpty(appCode)) {
			appCode = appCode.substring(1);
		}

		po.set("APP_CODE", appCode);
		int result = 0;

		// CMD chooses the path: "A" inserts and "U" updates. Any other value leaves result at 0
		// and reports 保存失败.
		if ("A".equals(po.get("CMD"))) {
			isAdd = true;
			String sql = "SELECT COUNT(1) FROM TS_OP WHERE OPNO='" + escapeSql(po.get("OPNO")) + "'";
			Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			// A non-zero count means the number is taken, so save returns 88 with a message and
			// inserts nothing.
			if (!"0".equals(obj.toString())) {
				setMessage(ac, "操作员已经存在");
				return 88;
			}

			Object pwd = po.get("PWD");

			// With no password supplied, the hash is built from the global value stored under the
			// key "8888".
			if (StringIsNullOrEmpty(pwd)) {
				po.set("PWD", Encrypt.getMixMD5(po.get("OPNO").toString(),
						BaseConstants.getGlobalValue("8888")));
			} else {
				po.set("PWD", Encrypt.getMixMD5(po.get("OPNO").toString(), po.get("PWD")
						.toString()));
			}

			po.set("CREATETIME", new java.sql.Date(System.currentTimeMillis()));
			po.set("LOGINTIMES", "0");
			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			if (checkKeyUpdate(ac.getHttpRequest(), po)) {
				// The existing row is loaded so the stored hash can be kept. Indexing [0] requires
				// a row for OLDOPNO.
				DBDYPO oldpo = DBDYDao
						.selectBySQL(ac.getConnection(),
								"SELECT * FROM TS_OP WHERE OPNO='" + escapeSql(po.get("OLDOPNO")) + "'")[0];
				Object pwd = po.get("PWD");
				// An empty password keeps the stored hash, and a value equal to the stored hash is
				// saved unchanged. Only a different value is hashed with the operator number.
				if (StringIsNullOrEmpty(pwd)) {
					po.set("PWD", oldpo.get("PWD"));
				} else if (!pwd.equals(oldpo.get("PWD"))) {
					// 输入了新密码，加密后保存
					po.set("PWD", Encrypt.getMixMD5(po.get("OPNO").toString(), pwd.toString()));
				}
				result = DBDYDao.update(ac.getConnection(), po);

			} else {
				// These two statements repoint role and authority rows from the old number to the
				// new one. They are handed to saveWithKeyUpdate together with the rebuilt row.
				String sql = "update TS_OPROLE set OPNO='" + escapeSql(po.get("OPNO")) + "' where OPNO='"
						+ escapeSql(po.get("OLDOPNO")) + "'";
				String sql2 = "update TS_OPAUTHORITY set OPNO='" + escapeSql(po.get("OPNO"))
						+ "' where OPNO='" + escapeSql(po.get("OLDOPNO")) + "'";

				// Starting from the full old row carries over columns the form does not post. Only
				// the editable fields listed below are overwritten.
				DBDYPO newpo = DBDYDao
						.selectBySQL(ac.getConnection(),
								"SELECT * FROM TS_OP WHERE OPNO='" + escapeSql(po.get("OLDOPNO")) + "'")[0];
				// 重新设置表名和主键
				newpo.setTableName("TS_OP");
				newpo.setKeyField("OPNO");

				newpo.set("OPNO_", userpo.getSysUserPO().getOpNo());
				newpo.set("OPNO", po.get("OPNO"));
				newpo.set("OPNAME", po.get("OPNAME"));
				newpo.set("USERKEY", po.get("USERKEY"));
				newpo.set("OPLIMIT", po.get("OPLIMIT"));
				newpo.set("ENABLED", po.get("ENABLED"));
				newpo.set("OLDOPNO", po.get("OLDOPNO"));
				newpo.set("PERSON_ID", po.get("PERSON_ID"));
				newpo.set("POSTTITLE", po.get("POSTTITLE"));
				Object pwd = po.get("PWD");
				// An empty password is not kept here. It becomes
				// Constants.CONST_SYS_DEFAULTPASSWORD hashed with the new OPNO, whereas the
				// in-place branch keeps the old hash.
				if (StringIsNullOrEmpty(pwd)) {
					newpo.set("PWD", Encrypt.getMixMD5(newpo.get("OPNO").toString(),
							Constants.CONST_SYS_DEFAULTPASSWORD));
				} else if (!pwd.equals(newpo.get("PWD"))) {
					// 输入了新密码，按新操作员号加密
					newpo.set("PWD", Encrypt.getMixMD5(newpo.get("OPNO").toString(), pwd.toString()));
				}

				result = saveWithKeyUpdate(ac, new String[] { sql, sql2 }, newpo);
			}
		}

		// pid identifies the record in the log entry that follows.
		super.pid = po.get("OPNO").toString();
		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(),
					pid, isAdd ? "insert" : "update",
					"保存用户信息失败!");
			return 0;
		} else {
			setMessage(ac, "保存成功");
			super.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(),
					pid, isAdd ? "insert" : "update",
					"保存用户信息成功!");
		}

		// Success and the duplicate case both return 88. Only the failure branch returns 0.
		return 88;
	}

	/**
	 * Writes a JSON pair [fieldId, available]. For example, fieldId "OPNO" with an existing value
	 * prints ["OPNO",false], and a free value prints ["OPNO",true].
	 */
	public int validateUser(ActionContext ac) throws Exception {
		String fieldId = ac.getHttpRequest().getParameter("fieldId");
		String fieldValue = ac.getHttpRequest().getParameter("fieldValue");

		Object obj = "0";

		String loginType = FrameworkConstant.getLoginMode();// cas单点登录

		if ("cas".equals(loginType) || "localcas".equals(loginType)) {
			// WebService方式
			String jsonString = (String) WebServiceClient.invoke(
					BaseConstants.getGlobalValue("9", "") + "User.jws", "getUserByUserId",
					new Object[] { fieldValue });

			// In SSO mode any non-empty reply from the service counts as an existing user.
			if (!StringUtils.isEmpty(jsonString)) {
				obj = "1";
			}

		} else {

			String sql = "SELECT COUNT(1) FROM TS_OP WHERE OPNO='" + escapeSql(fieldValue) + "'";
			obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
		}

		String result = "";
		// Only a count whose text is "0" is treated as free.
		if (!"0".equals(obj.toString())) {
			result = "[\"" + StringEscapeUtils.escapeHtml(fieldId) + "\"," + false + "]";
		} else {
			result = "[\"" + StringEscapeUtils.escapeHtml(fieldId) + "\"," + true + "]";
		}

		ac.getHttpResponse().getWriter().print(result);

		return 88;
	}

	/**
	 * Same response format as validateUser, but always counts rows in the EU_REGUSER table and has
	 * no web-service branch.
	 */
	public int validateRegUser(ActionContext ac) throws Exception {
		String fieldId = ac.getHttpRequest().getParameter("fieldId");
		String fieldValue = ac.getHttpRequest().getParameter("fieldValue");

		String sql = "SELECT COUNT(1) FROM EU_REGUSER WHERE OPNO='" + escapeSql(fieldValue) + "'";
		Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);

		String result = "";
		if (!"0".equals(obj.toString())) {
			result = "[\"" + StringEscapeUtils.escapeHtml(fieldId) + "\"," + false + "]";
		} else {
			result = "[\"" + StringEscapeUtils.escapeHtml(fieldId) + "\"," + true + "]";
		}

		ac.getHttpResponse().getWriter().print(result);

		return 88;
	}

	public int saveAuthority(ActionContext ac) throws Exception {

		// The request connection is closed and replaced by one from
		// DBHelper.getConnectionWithTrans, using the old auto-commit flag. This must happen before
		// any SQL, so the delete and inserts below share that connection.
		boolean autoCommit = ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");

		String opno = ac.getHttpRequest().getParameter("OPNO");
		// Expected format is "FUNCNO=value,FUNCNO=value". Each non-empty entry needs an "="
		// followed by an integer, and the parameter itself must be present.
		String auths = ac.getHttpRequest().getParameter("AHTU");

		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String auth : auths.split(",")) {
			if (!"".equals(auth)) {
				String key = auth.split("=")[0];
				String value = auth.split("=")[1];
				Integer authVal = 0;
				// Values for a repeated function number are added: "F1=1,F1=2,F2=4" yields F1→3
				// and F2→4.
				if (map.get(key) != null) {
					authVal = (Integer.valueOf(value)) + (map.get(key));
				} else {
					authVal = Integer.valueOf(value);
				}

				map.put(key, authVal);
			}
		}

		// Existing authorities are removed before the new set is inserted. A result of 0 from this
		// delete stops the save with 保存失败 before any insert.
		String sql = "DELETE FROM TS_OPAUTHORITY WHERE OPNO='" + escapeSql(opno) + "'";
		int result = DBOperate.execute(ac.getConnection(), sql);

		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SECURITY_TYPE, "TS_OPAUTHORITY",
					opno, "delete", "删除用户原授权信息失败!");
			return 0;
		}

		for (String key : map.keySet()) {

			Integer value = map.get(key);

			// One row is written per distinct function number, keyed by OPNO and FUNCNO.
			DBDYPO po = new DBDYPO("TS_OPAUTHORITY", "OPNO,FUNCNO");
			po.set("OPNO", opno);
			po.set("FUNCNO", key);
			po.set("RIGHTVAL", value);
			po.set("OPNO_", userpo.getSysUserPO().getOpNo());
			po.set("OPTIME", new java.sql.Date(System.currentTimeMillis()));

			result = DBDYDao.insert(ac.getConnection(), po);

			if (result == 0) {
				setMessage(ac, "保存失败");
				super.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(),
						opno + "-" + key, "insert", "保存用户授权信息失败!");
				return 0;
			}
		}

		setMessage(ac, "保存成功");
		super.log(ac, "I", Constants.SYS_SECURITY_TYPE, "TS_OPAUTHORITY",
				opno, "insert", "保存用户授权信息成功!");

		return 88;
	}

	public int saveUserRole(ActionContext ac) throws Exception {

		// Swaps in the same transactional connection as saveAuthority before any statement runs.
		boolean autoCommit = ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");

		String roleIds = ac.getHttpRequest().getParameter("ROLEID");
		String opnoString = ac.getHttpRequest().getParameter("OPNO");
		// Several operators can be assigned at once. With OPNO "u1,u2" and ROLEID "r1,r2", each
		// operator's roles are deleted and then four rows are inserted in total.
		String[] opnos = opnoString.split(",");
		int result = 0;
		for (String opno : opnos) {
			if (StringUtils.isBlank(opno)) {
				continue;
			}
			String sql = "DELETE FROM TS_OPROLE WHERE OPNO='" + escapeSql(opno) + "'";
			result = DBOperate.execute(ac.getConnection(), sql);
			// A delete result of 0 stops processing with 0. Operators earlier in the list have
			// already been handled.
			if (result == 0) {
				setMessage(ac, "保存失败");
				super.log(ac, "W", Constants.SYS_SECURITY_TYPE, "TS_OPROLE",
						opno, "delete", "删除原用户角色失败!");
				return 0;
			}

			// An empty ROLEID only clears the operator's roles.
			if (!StringIsNullOrEmpty(roleIds)) {
				for (String roleId : roleIds.split(",")) {

					DBDYPO po = new DBDYPO("TS_OPROLE", "ROLEID,OPNO");
					po.set("ROLEID", roleId);
					po.set("OPNO", opno);
					po.set("OPNO_", userpo.getSysUserPO().getOpNo());
					po.set("OPTIME", new java.sql.Date(System.currentTimeMillis()));

					result = DBDYDao.insert(ac.getConnection(), po);

					if (result == 0) {
						setMessage(ac, "保存失败");
						super.log(ac, "W", Constants.SYS_SECURITY_TYPE,
								po.getTableName(), roleId + "-" + opno, "insert", "保存用户角色信息失败!");
						// A failed role insert sets 保存失败 but returns 88, not 0.
						return 88;
					}
				}
			}
		}

		setMessage(ac, "保存成功");
		super.log(ac, "I", Constants.SYS_SECURITY_TYPE, "TS_OPROLE",
				ac.getHttpRequest().getParameter("OPNO"), "insert", "保存用户角色信息成功!");
		return 88;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int query(ActionContext ac) throws Exception {

		// request here is the inherited field, not ac.getHttpRequest().
		String opNo = request.getParameter("OPNO");
		String opName = request.getParameter("OPNAME");
		String userKey = request.getParameter("USERKEY");
		String loginType = FrameworkConstant.getLoginMode();// cas单点登录

		if ("cas".equals(loginType) || "localcas".equals(loginType)) {

			// WebService方式

			int pageNumber = BaseConstants.getQueryPageNumber(ac);
			int pageSize = BaseConstants.getQueryPageSize(ac);

			String opno = SsoUtil.getSsoAttribute(ac, "OPNO");
			String orgcode = SsoUtil.getSsoAttribute(ac, "ORGCODE");

			// The super user gets the "--all--" organisation code instead of their own
			// organisation code.
			if (opno.equals(Constants.SUPER_USER_NAME)) {
				orgcode = "--all--";
			}

			// Positional arguments for queryTsOp. opNo is passed in two positions.
			Object[] params = { orgcode, "", opNo, opName, "Y", opNo, userKey, "1",
					String.valueOf(pageNumber), String.valueOf(pageSize) };
			String jsonString = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(
					"9", "") + "User.jws", "queryTsOp", params);

			DBDYPO schoolPo = CodeNameConvert.getCachedData("SCHOOL", "SCHOOLTYPE");
			DBDYPO ynPo = CodeNameConvert.getCachedData("SYSCODE", "YN");
			DBDYPO limitPo = CodeNameConvert.getCachedData("SYSCODE", "LIMIT");
			DBDYPO userkeyPo = CodeNameConvert.getCachedData("SYSCODE", "USERTYPE");

			// Each replaceCodeWithName call rewrites one column's codes into names before the JSON
			// is written out.
			jsonString = FastJsonUtil.replaceCodeWithName(jsonString, "ORGCODE", schoolPo);
			jsonString = FastJsonUtil.replaceCodeWithName(jsonString, "ENABLED", ynPo);
			jsonString = FastJsonUtil.replaceCodeWithName(jsonString, "OPLIMIT", limitPo);
			jsonString = FastJsonUtil.replaceCodeWithName(jsonString, "USERKEY", userkeyPo);

			ac.getHttpResponse().setContentType("text/x-json;");
			ac.getHttpResponse().getWriter().write(jsonString);

			return 88;

		} else {

			// WHERE 1=1 lets each optional filter be appended with AND. Empty parameters add no
			// filter.
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM TS_OP WHERE 1=1");

			if (!StringIsNullOrEmpty(opName)) {
				sql.append(" AND OPNAME LIKE '%" + escapeSql(opName) + "%'");
			}

			if (!StringIsNullOrEmpty(opNo)) {
				sql.append(" AND OPNO LIKE '%" + escapeSql(opNo) + "%'");
			}

			if (!StringIsNullOrEmpty(userKey)) {
				sql.append(" AND USERKEY='" + escapeSql(userKey) + "'");
			}

			// Appends the ordering built by order() after the filters.
			sql.append(order(ac, "", ""));

			// These registrations convert codes to names in the result of querySql. The method
			// only sets querySql and does not run it.
			this.addNameCodeConvert("ENABLED",
					CodeNameConvert.getCachedData("SYSCODE", "YN"),
					"U");
			this.addNameCodeConvert("OPLIMIT",
					CodeNameConvert.getCachedData("SYSCODE", "LIMIT"),
					"U");
			this.addNameCodeConvert("USERKEY",
					CodeNameConvert.getCachedData("SYSCODE", "USERTYPE"),
					"U");
			this.addNameCodeConvert("ORGCODE",
					CodeNameConvert.getCachedData("SCHOOL", "SCHOOLTYPE"),
					"U");

			this.querySql = sql.toString();
			return 88;
		}
	}

	@SuppressWarnings("unchecked")
	public int queryPower(ActionContext ac) throws Exception {
		// All three lists are ordered by ORDIDX, which fixes the node order in the tree JSON.
		List<DBDYPO> moduleList = DBDYDao.selectBySQL2List(ac.getConnection(),
				"SELECT * FROM TS_MODULE ORDER BY ORDIDX");
		List<DBDYPO> funcList = DBDYDao.selectBySQL2List(ac.getConnection(),
				"SELECT * FROM TS_FUNCTION ORDER BY ORDIDX");
		List<DBDYPO> actList = DBDYDao.selectBySQL2List(ac.getConnection(),
				"SELECT * FROM TS_ACTION ORDER BY ORDIDX");

		// 构造JSON格式
		String jsonString = list2ZTreeString(moduleList, funcList, actList);

		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}

	public int resetPwd(ActionContext ac) throws Exception {
		// OPNO may list several operators separated by commas. Empty entries, such as from a
		// trailing comma, are skipped.
		String key = ac.getHttpRequest().getParameter("OPNO");
		String[] keys = null;
		if (key != null) {
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k : keys) {
				if (!"".equals(k)) {
					// po is the inherited field and is reassigned for each operator.
					po = new DBDYPO("TS_OP", "OPNO");
					po.set("OPNO", k);

					// The new hash uses the global value under "8888", falling back to
					// Constants.CONST_SYS_DEFAULTPASSWORD, combined with this operator number.
					po.set(
							"PWD",
							Encrypt.getMixMD5(po.get("OPNO").toString(),
									BaseConstants.getGlobalValue("8888", Constants.CONST_SYS_DEFAULTPASSWORD)));

					String loginType = FrameworkConstant.getLoginMode();
					int result = 0;
					Connection conn = null;
					try {
						conn = ac.getConnection();
						// Outside the "sso" app, CAS modes write to a separate SSOdbService
						// connection. That connection is closed in the finally block, while the
						// request connection is left open.
						if (!FrameworkConstant.getAppCode().equals("sso")) {
							if ("cas".equals(loginType)
									|| "localcas".equals(loginType)) {
								conn = DBConn.getConnection("SSOdbService");
							}
						}

						result = DBDYDao.update(conn, po);
					} finally {
						if (!FrameworkConstant.getAppCode().equals("sso")) {
							if ("cas".equals(loginType)
									|| "localcas".equals(loginType)) {
								DBConn.closeConnection(conn);
							}
						}
					}
					// The first failure returns 0, and operators earlier in the list keep their
					// reset passwords. The name for the message is looked up through the request
					// connection.
					if (result == 0) {
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
						if (p != null && p.length > 0) {
							setMessage(ac, "重置用户" + "<" + p[0].get("OPNAME")
									+ ">密码出错，请稍候再试");
						} else {
							setMessage(ac, "重置用户" + "<" + k + ">密码出错，请稍候再试");
						}

						super.log(ac, "W", Constants.SYS_SECURITY_TYPE,
								po.getTableName(), k, "delete", "重置用户密码失败!");
						return 0;
					} else {
						super.log(ac, "I", Constants.SYS_SECURITY_TYPE,
								po.getTableName(), k, "delete", "重置用户密码成功!");
					}
				}
			}
		}

		setMessage(ac, "操作成功");
		return 88;
	}

	public int delete(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("OPNO");
		String[] keys = null;
		if (key != null) {
			keys = key.split(",");
		}

		if (keys != null) {
			for (String k : keys) {
				if (!"".equals(k)) {
					po = new DBDYPO("TS_OP", "OPNO");
					po.set("OPNO", k);
					// This check runs per entry, so entries listed before the super user have
					// already been deleted when it returns 0.
					if (Constants.SUPER_USER_NAME.equals(k)) {
						setMessage(ac, "超级管理员(admin)不能删除");
						return 0;
					}

					// Role and authority rows are removed before the operator row. Their results
					// are not checked; only the TS_OP delete decides success.
					DBOperate.execute(ac.getConnection(),
							"delete FROM TS_OPROLE where  OPNO='" + escapeSql(k) + "'");
					DBOperate.execute(ac.getConnection(),
							"DELETE FROM TS_OPAUTHORITY WHERE OPNO='" + escapeSql(k) + "'");

					int result = DBDYDao.delete(ac.getConnection(), po);
					if (result == 0) {
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
						if (p != null && p.length > 0) {
							setMessage(ac, "删除用户信息" + "<" + p[0].get("OPNAME")
									+ ">出错，请稍候再试");
						} else {
							setMessage(ac, "删除用户信息" + "<" + k + ">出错，请稍候再试");
						}
						super.log(ac, "W", Constants.SYS_SECURITY_TYPE,
								po.getTableName(), k, "delete", "删除用户信息失败!");
						return 0;
					} else {
						super.log(ac, "I", Constants.SYS_SECURITY_TYPE,
								po.getTableName(), k, "delete", "删除用户信息成功!");
					}
				}
			}
		}

		setMessage(ac, "删除成功");
		return 88;
	}

	public int goTo(ActionContext ac) throws Exception {
		String flag = ac.getHttpRequest().getParameter("FLAG");
		String key = ac.getHttpRequest().getParameter("OPNO");

		DBDYPO po = new DBDYPO("TS_OP", "OPNO", ac.getHttpRequest());

		// A non-empty OPNO means edit (CMD "U"), otherwise add (CMD "A").
		if ((key != null) && (!"".equals(key))) {

			// Only in "normal" login mode is the stored row loaded. In other modes the bean keeps
			// just the request values.
			if (FrameworkConstant.getLoginMode().equals("normal")) {
				// Indexing [0] requires the operator to exist.
				po = DBDYDao.selectByID(ac.getConnection(), po)[0];
				// 翻译编码
				String orgCode = (String) po.get("ORGCODE");
				if (!StringIsNullOrEmpty(orgCode)) {
					// ORGNAME is added for display by converting the stored organisation code
					// through the ORG code table.
					String orgName = CodeNameConvert.getMultiName("ORG", "ORG",
							orgCode);
					po.set("ORGNAME", orgName);
					po.set("ORGCODE", orgCode);
				}
			}
			po.setCmd("U");

		} else {
			po.setCmd("A");
		}

		ac.setObjValue("USER_BEAN", po);

		String appCode = FrameworkConstant.getAppCode();

		// The app code picks the default edit form. A recognised FLAG then overrides it, and the
		// three FLAG values are distinct, so at most one applies.
		if("zkxj".equals(appCode)){
			ac.setStringValue("FORMNAME", "com/elnolia/platform/zkxj/user_edit_zkxj.html");
		}else{
			ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/user_edit.html");
		}

		if ("AUTH".equals(flag)) {
			ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/user_authority.html");
		}
		if ("ROLE_SELECT".equals(flag)) {
			ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/user_role.html");
		}

		if ("EMPLOYEE".equals(flag)) {
			ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/user_emp.html");
		}

		return 1;
	}

	public int insertExportData(ActionContext ac) throws Exception {

		return 1;
	}

	/**
	 * 将模块、功能、动作组成可供ZTree使用的JSON格式字符串
	 * */
	private String list2ZTreeString(List<DBDYPO> moduleList, List<DBDYPO> funcList,
			List<DBDYPO> actList) {
		// Builds one flat node list for zTree, linked by id and pId. A null module list returns
		// "[]" even when functions or actions are present.
		JSONArray jsonArray = new JSONArray();
		if (moduleList == null)
			return jsonArray.toString();
		for (DBDYPO po : moduleList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("MODULENO"));
			jsonObject.put("pId", po.get("PARENTMODULENO"));
			jsonObject.put("name", po.get("MODULENAME"));
			jsonObject.put("drag", false);
			jsonObject.put("isParent", true);
			jsonArray.add(jsonObject);
		}
		if (funcList != null) {
			for (DBDYPO po : funcList) {
				JSONObject jsonObject = new JSONObject();
				// Function ids are prefixed with "_" so they stay distinct from module numbers
				// used as ids.
				jsonObject.put("id", "_" + po.get("FUNCNO"));
				jsonObject.put("pId", po.get("MODULENO"));
				jsonObject.put("name", po.get("FUNCNAME"));
				jsonObject.put("click",
						"setFuncInfo('" + po.get("FUNCNO") + "','" + po.get("FUNCNAME") + "("
								+ po.get("FUNCNO") + ")" + "')");
				jsonObject.put("isParent", true);
				jsonObject.put("drag", false);
				jsonObject.put("iconOpen",
						"/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_open.png");
				jsonObject.put("iconClose",
						"/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_close.png");
				jsonArray.add(jsonObject);
			}
		}
		if (actList != null) {
			for (DBDYPO po : actList) {
				JSONObject jsonObject = new JSONObject();
				// An action with FUNCNO "F1" and ACTID "add" gets id "F1_add" and parent "_F1",
				// the id of its function node.
				jsonObject.put("id", po.get("FUNCNO") + "_" + po.get("ACTID"));
				jsonObject.put("pId", "_" + po.get("FUNCNO"));
				jsonObject.put("name", po.get("ACTNAME") + "(" + po.get("ACTID") + ")");
				jsonObject.put("click",
						"getActionObject('" + po.get("FUNCNO") + "','" + po.get("ACTID") + "')");
				jsonObject.put("isParent", false);
				jsonObject.put("dropInner", false);
				jsonObject.put("icon", "/e9common/jquery/ztree/css/zTreeStyle/img/diy/3.png");
				jsonArray.add(jsonObject);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * 获取登录用户有权限的程序列表
	 */
	public int getUserAppInfo(ActionContext ac) throws Exception{
		JSONArray arr = new JSONArray();

		// APP_CODE from the SSO attributes is a comma-separated list of permitted apps.
		String appCode = SsoUtil.getSsoAttribute(ac, "APP_CODE");
		String sql = "SELECT * FROM TS_APP where 1=1";
		StringBuilder sb = new StringBuilder();
		// The super user skips the filter and sees every row in TS_APP. Other users without codes
		// get AND 1=2, which returns no rows.
		if(!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			if (StringUtils.isNotBlank(appCode)) {
				sb.append(" AND APP_CODE IN('");
				for (String code : appCode.split(",")) {
					if(StringUtils.isNotBlank(code)){
						sb.append(code).append("','");
					}
				}
			}else{
				sql += " AND 1=2";
			}
		}
		if(StringUtils.isNotBlank(sb.toString())) {
			// For "a,b", sb is " AND APP_CODE IN('a','b','". Dropping the last two characters and
			// adding ")" gives IN('a','b').
			sql += sb.substring(0, sb.length() - 2) + ")";
		}
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
		if(pos != null){
			JSONObject obj;
			for(DBDYPO po : pos){
				obj = new JSONObject();
				obj.put("appCode", po.get("APP_CODE"));
				obj.put("appName", po.get("APP_NAME"));
				arr.add(obj);
			}
		}
		ac.getHttpResponse().getWriter().print(arr.toString());
		return 88;
	}

	/**
	 * 转义SQL字符串值中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubles single quotes, so "O'Brien" becomes "O''Brien". A null value becomes the text
		// "null" through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}
}
