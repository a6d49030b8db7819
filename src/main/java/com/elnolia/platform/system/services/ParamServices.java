/*
 * Handles the admin screens for individual system parameters (table TS_PARAM, keyed by CNO): the
 * main form with its list of groups, the filtered list query, the edit and tab forms, saving and
 * deleting. goTo marks a loaded row "U" or a blank one "A", and save branches on that CMD,
 * checking level 2 for adds and 4 for updates; deletes need level 8. After a successful save or
 * delete the "PARAM" code-name cache is cleared and BaseConstants.initGlobalValue is called, so
 * the stored values are loaded again.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import java.sql.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 系统参数服务
 */
@Service(name = "sys.param", description = "系统参数服务")
public class ParamServices extends BusinessServices {

	private UserBean userpo = null;

	private boolean isAdd = false;

	/**
	 * 权功能号
	 */
	final private String authFuncNo = "sys.param";

	/**
	 * 系统参数主界面初始化
	 * 
	 * @param ac
	 * @return
	 */
	public int init(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 1);
		// Groups are listed in ORDIDX order for the main form's group selection.
		String sql = "select * from ts_paramgroup order by ordidx";
		List list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		ac.setObjValue("PARAMGROUP_LIST", list);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/param_main.html");

		return 1;
	}

	/**
	 * 系统参数保存
	 * 
	 * @param ac
	 * @return
	 */
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		DBDYPO po = new DBDYPO("TS_PARAM", "CNO", request);
		int result = 0;
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		// Date here is java.sql.Date, built from the current time in milliseconds.
		po.set("OPTIME", new Date(new java.util.Date().getTime()));

		if ("A".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			// Duplicate check on the exact CNO; count is compared as text, so only "0" lets the
			// insert go ahead.
			String sql = "select count(*) from TS_PARAM WHERE CNO='" + escapeSql(po.get("CNO")) + "'";
			Object count = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			if (!"0".equals(count.toString())) {
				setMessage(ac, "保存失败,参数号<" + po.get("CNO") + ">已经存在");
				super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), po.get("CNO").toString(), isAdd ? "insert" : "update",
						"保存系统参数失败!");

				// Unlike the failure branch below, a duplicate returns 88 after setting the
				// message and logging a warning.
				return 88;
			}
			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 4);
			// checkKeyUpdate returning false is treated as the key having been changed, which
			// routes the save through saveWithKeyUpdate instead of a plain update.
			if (!checkKeyUpdate(ac.getHttpRequest(), po)) {
				// 主键改变
				result = saveWithKeyUpdate(ac, null, po);
			} else {
				result = DBDYDao.update(ac.getConnection(), po);
			}
		}

		super.pid = po.get("CNO").toString();

		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存系统参数失败!");

			return 0;
		} else {
			setMessage(ac, "保存成功");

			CodeNameConvert.clearCache("PARAM");
			// Runs after the cache clear so global values are reloaded from the saved parameter.
			BaseConstants.initGlobalValue();

			super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存系统参数成功!");

			return 88;
		}
	}

	/**
	 * 系统参数查询
	 * 
	 * @param ac
	 * @return
	 */
	public int query(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 1);

		StringBuffer sql = new StringBuffer();

		String cno = request.getParameter("CNO");
		String cname = request.getParameter("CNAME");
		String groupId = request.getParameter("GROUPID");

		sql.append("SELECT * FROM TS_PARAM WHERE 1=1");

		if (!StringIsNullOrEmpty(cno)) {
			sql.append(" AND CNO LIKE '%" + escapeSql(cno) + "%'");
		}
		if (!StringIsNullOrEmpty(cname)) {
			sql.append(" AND CNAME LIKE '%" + escapeSql(cname) + "%'");
		}
		if (!StringIsNullOrEmpty(groupId)) {
			// Group is an exact match while CNO and CNAME use substring LIKE matches.
			sql.append(" AND GROUPID = '" + escapeSql(groupId) + "'");
		}

		sql.append(order(ac, "ORDIDX", "ASC"));

		super.querySql = sql.toString();
		return 88;
	}

	/**
	 * 系统参数删除
	 * 
	 * @param ac
	 * @return
	 */
	public int delete(ActionContext ac) throws Exception {

		checkAuth(ac, authFuncNo, 8);

		String cno = ac.getHttpRequest().getParameter("CNO");

		String[] cnos = null;
		if (cno != null) {
			cnos = cno.split(",");
		}
		if (cnos != null) {
			for (String key : cnos) {
				if (!"".equals(key)) {
					po = new DBDYPO("TS_PARAM", "CNO");
					po.set("CNO", key);
					// Each CNO is deleted on its own; on the first failure the method returns 0,
					// leaving earlier deletes in place.
					int result = DBDYDao.delete(ac.getConnection(), po);
					if (result == 0) {
						setMessage(ac, "删除参数号 " + key + " 出错，请稍候再试");
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), key, "delete", "删除系统参数失败!");
						return 0;
					}
					super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), key, "delete", "删除系统参数成功!");
				}
			}
		}

		CodeNameConvert.clearCache("PARAM");
		// Done once after the loop, and only if every id was deleted.
		BaseConstants.initGlobalValue();

		setMessage(ac, "删除成功");
		return 88;
	}

	/**
	 * 根据cmd命令判断跳转
	 * 
	 * @param ac
	 * @return
	 */
	public int goTo(ActionContext ac) throws Exception {

		String cmd = ac.getHttpRequest().getParameter("CMD");
		DBDYPO po = new DBDYPO("TS_PARAM", "CNO", ac.getHttpRequest());

		// CMD "Q" opens the tab form with the bean built from the request and returns without
		// reading the database.
		if ("Q".equals(cmd)) {
			ac.setObjValue("tabLogo", authFuncNo);
			ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/param_main_tab.html");
			ac.setObjValue("PARAM_BEAN", po);
			return 1;
		} else {
			String key = ac.getHttpRequest().getParameter("CNO");
			ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/param_edit.html");

			if (key != null && !"".equals(key)) {

				// A RESOURCE_AUTH of "read" lowers the required level from 4 to 1 for opening an
				// existing parameter.
				if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
					checkAuth(ac, authFuncNo, 1);
				} else {
					checkAuth(ac, authFuncNo, 4);
				}

				DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), po);
				if (pos == null || pos.length == 0) {
					setMessage(ac, "参数不存在");
					return 0;
				}
				po = pos[0];
				// Marks the loaded row so the edit form posts it back to save as an update.
				po.setCmd("U");
			} else {
				checkAuth(ac, authFuncNo, 2);
				po.setCmd("A");
			}
			ac.setObjValue("PARAM_BEAN", po);
			return 1;
		}
	}

	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}

	// 转义单引号，防止SQL注入
	private static String escapeSql(Object value) {
		// Doubles each single quote; a null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
}
