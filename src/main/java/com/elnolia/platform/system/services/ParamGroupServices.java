/*
 * Handles the admin screens for system parameter groups (table TS_PARAMGROUP): showing the main
 * form, building a filtered list query, loading a group into the edit form, saving it and deleting
 * groups. goTo loads an existing row and marks it with command "U", or marks a blank one "A"; the
 * edit form sends it back to save, which branches on that CMD value. Each action first calls
 * checkAuth with the "sys.paramgroup" function number and a level: 1 on read paths, 2 on add, 4 on
 * update and 8 on delete. Successful saves and deletes clear the "PARAMGROUP" code-name cache.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * 系统参数分组服务
 */
@Service(name = "sys.paramgroup", description = "系统参数分组服务")
public class ParamGroupServices extends BusinessServices {

	/**
	 * Set by save from the session user bean and used to stamp OPNO.
	 */
	private UserBean userpo = null;

	/**
	 * Only chooses "insert" or "update" as the action text in save's log records; set true on the
	 * add path.
	 */
	private boolean isAdd = false;

	/**
	 * 权功能号
	 */
	final private String authFuncNo = "sys.paramgroup";

	/**
	 * 缓存判断标识
	 */
	final private String CACHE_KEY = "PARAMGROUP";

	/**
	 * 系统参数分组主界面初始化
	 * 
	 * @param ac
	 * @return
	 */
	public int init(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 1);

		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/paramgroup_main.html");

		return 1;
	}

	/**
	 * 系统参数分组保存
	 * 
	 * @param ac
	 * @return
	 */
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		// Built from the request parameters, so CMD, GROUPNAME and (on update) GROUPID all come
		// from the submitted form.
		DBDYPO po = new DBDYPO("TS_PARAMGROUP", "GROUPID", request);
		int result = 0;
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		po.set("OPTIME", new Date());

		// A CMD other than "A" or "U" leaves result at 0, so the request falls into the failure
		// branch below.
		if ("A".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			po.set("GROUPID", super.genIdString(Constants.ID_PREFIX_SYS_PARAMGROUP, 20));

			// An exact name match blocks the add; escapeSql doubles quotes, so O'Neil becomes
			// O''Neil in the literal.
			String sql = "SELECT GROUPNAME FROM TS_PARAMGROUP WHERE GROUPNAME='" + escapeSql(po.get("GROUPNAME")) + "'";
			DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
			if (pos != null && pos.length > 0) {
				setMessage(ac, "分组名称已经存在");
				// Returns 88 after setting a message, without inserting.
				return 88;
			}
			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 4);
			result = DBDYDao.update(ac.getConnection(), po);
		}

		// On the add path this is the id generated above; on update it is the GROUPID sent by the
		// form.
		super.pid = po.get("GROUPID").toString();

		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update",
					"保存系统参数分组失败!");

			return 0;
		} else {

			// Cleared only when a row was written, so code-to-name lookups reload groups on next
			// use.
			CodeNameConvert.clearCache(CACHE_KEY);

			setMessage(ac, "保存成功");
			super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update",
					"保存系统参数分组成功!");

			return 88;
		}
	}

	/**
	 * 系统参数分组查询
	 * 
	 * @param ac
	 * @return
	 */
	public int query(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 1);

		StringBuffer sql = new StringBuffer();

		// request here is the inherited field, not a local.
		String groupName = request.getParameter("GROUPNAME");

		sql.append("SELECT * FROM TS_PARAMGROUP WHERE 1=1");

		if (!StringIsNullOrEmpty(groupName)) {
			// The term is wrapped in %, so "net" matches "Network" and "subnet".
			sql.append(" AND GROUPNAME LIKE '%" + escapeSql(groupName) + "%'");
		}

		sql.append(order(ac, "ORDIDX", "ASC"));

		// The SQL is not run here; it is stored on the superclass along with the name of the JSON
		// hook below.
		super.querySql = sql.toString();
		super.handleJsonStringMethod = "handleJsonString";
		return 88;
	}

	/**
	 * 系统参数分组删除
	 * 
	 * @param ac
	 * @return
	 */
	public int delete(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 8);

		String key = ac.getHttpRequest().getParameter("GROUPID");
		String[] keys = null;
		if (key != null) {
			// GROUPID may hold several ids, e.g. "a,,b" yields "a", "", "b", and the empty entry
			// is skipped.
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k : keys) {
				if (!"".equals(k)) {
					po = new DBDYPO("TS_PARAMGROUP", "GROUPID");
					po.set("GROUPID", k);

					/* 删除组下所有的参数 */
					DBOperate.execute(ac.getConnection(), "DELETE FROM TS_PARAM WHERE GROUPID='" + escapeSql(k) + "'");

					int result = DBDYDao.delete(ac.getConnection(), po);
					if (result == 0) {
						// Reloads the row only to show its name in the error; the raw id is used
						// if it is no longer found.
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);

						if (p != null && p.length > 0)
							setMessage(ac, new StringBuilder().append("删除参数分组<").append(p[0].get("GROUPNAME"))
									.append(">出错，请稍候再试").toString());
						else
							setMessage(ac,
									new StringBuilder().append("删除参数分组<").append(k).append(">出错，请稍候再试").toString());

						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统参数分组失败!");

						// Stops at the first failed id; ids earlier in the list have already been
						// deleted and logged.
						return 0;
					} else {
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统参数分组成功!");
					}
				}
			}
		}

		CodeNameConvert.clearCache(CACHE_KEY);

		setMessage(ac, "删除成功");
		return 88;
	}

	/**
	 * 根据参数路由
	 * 
	 * @param ac
	 * @return
	 */
	public int goTo(ActionContext ac) throws Exception {

		String key = ac.getHttpRequest().getParameter("GROUPID");

		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/paramgroup_edit.html");
		DBDYPO po = new DBDYPO("TS_PARAMGROUP", "GROUPID", ac.getHttpRequest());

		if (key != null && !"".equals(key)) {
			// A RESOURCE_AUTH of "read" lowers the required level from 4 to 1 for opening an
			// existing group.
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);
			} else {
				checkAuth(ac, authFuncNo, 4);
			}
			DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), po);
			if (pos == null || pos.length == 0) {
				setMessage(ac, "参数分组不存在");
				return 0;
			}
			po = pos[0];
			// Marks the loaded row so the edit form submits it back to save as an update.
			po.setCmd("U");
		} else {
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
		}
		ac.setObjValue("PARAMGROUP_BEAN", po);

		return 1;
	}

	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}

	/**
	 * Returns the JSON unchanged; query names this method as its handleJsonStringMethod.
	 */
	public String handleJsonString(String jsonString) {
		return jsonString;
	}

	// 转义单引号，防止SQL注入
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text "null" instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}
}
