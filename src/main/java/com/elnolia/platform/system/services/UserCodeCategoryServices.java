/*
 * Manages user code categories in TS_CODECATEGORY, keyed by CNO, and keeps their child rows in
 * TS_CODE linked through CATEGORYNO. save stamps the operator and time and rejects a duplicate
 * CNAME on add. When the key changes, it passes an UPDATE of TS_CODE.CATEGORYNO to
 * saveWithKeyUpdate along with the record. delete removes a category's TS_CODE rows before the
 * category itself, and a successful save or delete clears the SYSCODECATEGORY cache of
 * CodeNameConvert. Rights levels are 1 to view, 2 to add, 4 to update and 8 to delete, and a
 * failed save, delete or lookup returns 0.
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

import java.sql.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * <b>类名: UserCodeCategoryServices.java </b>
 * <br> <b>描述: </b>用户码表分类服务
 */
@Service(name = "sys.usercodecategory",description = "用户码表分类服务")
public class UserCodeCategoryServices extends BusinessServices {
	private UserBean userpo = null;
	/**
	 * Set on the add path of save and read there to label the log entry as insert or update.
	 */
	private boolean isAdd = false;
	private final String authFuncNo = "sys.usercodecategory";// 功能编号

	/**
	 * 初始化
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/usercodecategory_main.html");
		return 1;
	}

	/**
	 * <b>方法名: save </b>
	 * <br> <b>描述: </b>保存参数
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int save(ActionContext ac) throws Exception {
		int result;
		// The session user is read from the SESSION_USER_BEAN context value, and its operator
		// number is written to OPNO.
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();

		DBDYPO po = new DBDYPO("TS_CODECATEGORY", "CNO", request);
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		// OPTIME is stamped with the current time as a java.sql.Date.
		po.set("OPTIME", new Date(new java.util.Date().getTime()));

		if ("A".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			// Checks the category name for duplicates, with quotes doubled; any match sets a
			// message and returns 88 without inserting.
			String sql = "SELECT CNAME FROM TS_CODECATEGORY WHERE CNAME='" + String.valueOf(po.get("CNAME")).replace("'", "''") + "'";
			DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
			if (pos != null && pos.length > 0) {
				setMessage(ac, "分类名称已经存在");
				return 88;
			}

			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 4);
			if (!checkKeyUpdate(ac.getHttpRequest(), po)) {
				// 主键变更时同步更新字典小类的分类编号
				String sql = "update TS_CODE" + " set CATEGORYNO='" + String.valueOf(po.get("CNO")).replace("'", "''")
						+ "' where CATEGORYNO='" + String.valueOf(po.get("OLDCNO")).replace("'", "''") + "'";
				// Example: when CNO is edited from C01 to C02 with OLDCNO holding C01, the TS_CODE
				// rows with CATEGORYNO='C01' are rewritten to 'C02'.
				result = saveWithKeyUpdate(ac, new String[] {
						sql }, po);
			} else {
				result = DBDYDao.update(ac.getConnection(), po);
			}
		}
		else {
			result = 0;
		}
		super.pid = po.get("CNO").toString();// 保存当前编辑记录ID
		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存系统字典分类失败!");
			return 0;
		}

		// The cache is cleared only after a successful save, so a failed save leaves it as it was.
		CodeNameConvert.clearCache("SYSCODECATEGORY");
		setMessage(ac, "保存成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存系统字典分类成功!");

		return 88;
	}

	/**
	 * <b>方法名: query </b>
	 * <br> <b>描述: </b>查询
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		StringBuffer sql = new StringBuffer();// 查询SQL
		String CNAME = request.getParameter("CNAME");
		String codeType = request.getParameter("CODETYPE");

		sql.append("SELECT * FROM TS_CODECATEGORY WHERE 1=1");
		if (!StringIsNullOrEmpty(CNAME)) {
			sql.append(" AND CNAME LIKE '%" + CNAME.replace("'", "''") + "%'");
		}
		if (!StringIsNullOrEmpty(codeType)) {
			codeType = codeType.replace("'", "''");
			// Quotes are doubled before each comma becomes ',' so the quotes added here are not
			// doubled; CODETYPE 1,2 gives CODETYPE in ('1','2').
			if (codeType.indexOf(',') >= 0) {
				codeType = codeType.replace(",", "','");
				sql.append(" AND CODETYPE in ('" + codeType + "')");
			} else {
				sql.append(" AND CODETYPE = '" + codeType + "'");
			}
		}
		// Empty strings give BusinessServices.order no default ordering.
		sql.append(BusinessServices.order(ac, "", ""));
		super.querySql = sql.toString();
		return 88;
	}

	/**
	 * <b>方法名: delete </b>
	 * <br> <b>描述: </b>删除
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("CNO");
		String[] keys = null;
		if (key != null) {
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k: keys) {
				// Empty pieces of the comma-separated CNO list, as in C01,,C02, are skipped.
				if (!"".equals(k)) {
					po = new DBDYPO("TS_CODECATEGORY", "CNO");
					po.set("CNO", k);

					int result = 0;

					// Child TS_CODE rows go first, keyed by the same CNO; they are removed even
					// when the category delete below then fails.
					DBOperate.execute(ac.getConnection(), "DELETE FROM TS_CODE WHERE CATEGORYNO='" + k.replace("'", "''") + "'");// 删除字典小类数据

					result = DBDYDao.delete(ac.getConnection(), po);
					if (result == 0) {
						// The category is looked up for a readable name in the message; if it is
						// gone, the raw key is shown instead.
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
						if (p != null && p.length > 0) {
							setMessage(ac, "删除参数分类<" + p[0].get("CNAME") + ">出错，请稍候再试");
						} else {
							setMessage(ac, "删除参数分类<" + k + ">出错，请稍候再试");
						}
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统字典分类失败!");
						// Processing stops at the first failed key; earlier keys have already been
						// deleted and logged.
						return 0;
					} else {
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统字典分类成功!");
					}
				}
			}
		}
		// Reached only when no key failed, so the cache is cleared once per successful delete
		// request.
		CodeNameConvert.clearCache("SYSCODECATEGORY");
		setMessage(ac, "删除成功");
		return 88;
	}

	/**
	 * <b>方法名: goTo </b>
	 * <br> <b>描述: </b>详细
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("CNO");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/usercodecategory_edit.html");
		DBDYPO po = new DBDYPO("TS_CODECATEGORY", "CNO", ac.getHttpRequest());
		if (key == null || "".equals(key)) {
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
		} else {
			DBDYPO[] pos = null;
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);
			} else {
				checkAuth(ac, authFuncNo, 4);
			}
			pos = DBDYDao.selectByID(ac.getConnection(), po);
			// A missing category sets a message and returns 0 instead of opening the edit form.
			if (pos == null || pos.length == 0) {
				setMessage(ac, "代码分类不存在");
				return 0;
			}
			po = pos[0];
			po.setCmd("U");
		}
		// Stored as CODECATEGORY_BEAN for the edit template to read.
		ac.setObjValue("CODECATEGORY_BEAN", po);
		return 1;
	}
	@Override

	public int insertExportData(ActionContext ac) throws Exception {
		// Returns 1 without inserting anything.
		return 1;
	}

}
