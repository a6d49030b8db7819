/*
 * Serves the maintenance screens for rows of the TS_CODE table: listing code categories, building
 * a tree of the codes in one category, loading one code for editing, and saving or deleting codes.
 * Each public action first checks a permission level for the "sys.usercode" function: 1 for
 * reading, 2 for adding, 4 for updating and 8 for deleting. Actions either name a page template in
 * FORMNAME and return 1, or write a result or JSON to the response and return 88. Rows are located
 * by the pair CNO and CATEGORYNO. Categories whose CODETYPE is "3" are scoped to the session's
 * organisation through ORG_ID.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import java.sql.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * TS_CODE表的维护类
 */
@Service(name = "sys.usercode", description = "用户代码服务")
public class UserCodeServices extends BusinessServices {

	/**
	 * 当前操作员
	 */
	private UserBean userpo = null;

	/**
	 * 是否是新增加
	 */
	private boolean isAdd = false;

	/**
	 * 功能 编号
	 */
	private final String authFuncNo = "sys.usercode";

	/**
	 * Only categories with CODETYPE 2 or 3 are listed, which limits this screen to those kinds of
	 * code.
	 */
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, this.authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		StringBuilder sql = new StringBuilder("select * from TS_CODECATEGORY WHERE CODETYPE IN('2','3')");
		List list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		ac.setObjValue("CODECATEGORY_LIST", list);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/usercode_main.html");
		return 1;
	}

	/**
	 * 保存= 新增 和 更新
	 * 
	 * @param ac
	 */
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		int result = 0;// 保存结果
		HttpServletRequest request = ac.getHttpRequest();
		// The key pair CNO and CATEGORYNO marks the row; the other fields and CMD come from the
		// request parameters.
		DBDYPO po = new DBDYPO("TS_CODE", "CNO,CATEGORYNO", request);
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		po.set("OPTIME", new Date(new java.util.Date().getTime()));
		// CMD "A" adds a row and "U" updates one; any other CMD leaves result at 0, so it is
		// reported as a failed save.
		if ("A".equals(po.get("CMD"))) {
			checkAuth(ac, this.authFuncNo, 2);
			// insert
			isAdd = true;
			// Counts rows with the same key pair so that a duplicate gives a readable message
			// instead of an insert error.
			StringBuilder sql = new StringBuilder("select count(*) from TS_CODE WHERE CNO='").append(escapeSql(po.get("CNO")));
			sql.append("' AND CATEGORYNO='").append(escapeSql(po.get("CATEGORYNO"))).append("'");

			Object count = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql.toString());
			// A duplicate still returns 88, the same code as a success, but only a warning is
			// logged and nothing is inserted.
			if (!"0".equals(count.toString())) {
				this.setMessage(ac, "保存失败," + "代码号<" + po.get("CNO") + ">已经存在");
				super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), po.get("CNO").toString(), isAdd ? "insert" : "update", "保存代码失败!");
				return 88;
			}
			sql = new StringBuilder("SELECT CODETYPE FROM TS_CODECATEGORY WHERE CNO='").append(escapeSql(po.get("CATEGORYNO"))).append("'");
			Object codeType = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql.toString());
			// Type "3" codes belong to one organisation, so the session's org id is stored with
			// them; query later filters on it.
			if ("3".equals(codeType)) { // 登录机构运维代码
				po.set("ORG_ID", SessionUtil.getOrgId(ac));
			}
			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			// When checkKeyUpdate returns false, the save goes through saveWithKeyUpdate instead
			// of a plain update by key.
			checkAuth(ac, this.authFuncNo, 4);
			// update
			if (!checkKeyUpdate(ac.getHttpRequest(), po)) {
				result = saveWithKeyUpdate(ac, null, po);
			} else {
				result = DBDYDao.update(ac.getConnection(), po);
			}
		}
		this.pid = po.get("CNO").toString();
		// A result of 0 counts as failure, whether the insert or update touched no row or the CMD
		// matched no branch.
		if (result == 0) {
			// 失败
			this.setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存代码失败!");
			return 0;
		}
		// Clears the SYSCODE cache kept by CodeNameConvert after each successful save, so later
		// lookups are not served the cached entries.
		CodeNameConvert.clearCache("SYSCODE");
		this.setMessage(ac, "保存成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存代码成功!");
		return 88;
	}

	/**
	 * 查询代码
	 * 
	 * 机构代码，根据机构id查找
	 *
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, this.authFuncNo, 1);
		StringBuffer sql = new StringBuffer();
		// Empty or missing filters are skipped; CNO and CVALUE match as substrings and CATEGORYNO
		// matches exactly.
		String cno = request.getParameter("CNO");
		String cvalue = request.getParameter("CVALUE");
		String categoryNo = request.getParameter("CATEGORYNO");
		String treeType = request.getParameter("TREETYPE");
		sql.append("SELECT * FROM TS_CODE WHERE 1=1");
		if (!this.StringIsNullOrEmpty(cno)) {
			sql.append(" AND CNO LIKE '%").append(escapeSql(cno)).append("%'");
		}
		if (!this.StringIsNullOrEmpty(cvalue)) {
			sql.append(" AND CVALUE LIKE '%").append(escapeSql(cvalue)).append("%'");
		}
		if (!this.StringIsNullOrEmpty(categoryNo)) {
			sql.append(" AND CATEGORYNO = '").append(escapeSql(categoryNo)).append("'");
		}
		// The category row is needed both to pick the ORG_ID filter and to label the tree root;
		// when no row matches, nothing is written and 88 is returned.
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_CODECATEGORY WHERE CNO='" + escapeSql(categoryNo) + "'");
		if (pos == null || pos.length == 0) {
			return 88;
		}
		Object codeType = pos[0].get("CODETYPE");
		// For a type "3" category only the rows of the session's organisation are listed.
		if (!StringUtil.isNullOrEmpty(codeType) && "3".equals(codeType)) {
			sql.append(" AND ORG_ID='").append(SessionUtil.getOrgId(ac)).append("'");
		}

		sql.append(" ORDER BY ORDIDX");
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		
		String jsonString = "";
		// TREETYPE "pop" builds the tree used to pick a parent, whose clicks call getParentInfo;
		// any other value builds the browsing tree, whose clicks call getCodeObject.
		if("pop".equals(treeType)) {
			jsonString = list2ZTreeStringWithPopTree(list, pos[0]);
		} else {
			jsonString = list2ZTreeString(list, pos[0]);
		}
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}

	/**
	 * 删除指定的代码
	 * 
	 * @param ac
	 */
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, this.authFuncNo, 8);
		String cno = ac.getHttpRequest().getParameter("CNO");
		String catNo = ac.getHttpRequest().getParameter("CATEGORYNO");

		// CNO and CATEGORYNO arrive as comma separated lists that are paired by position.
		String[] cnos = null;
		if (cno != null) {
			cnos = cno.split(",");
		}
		String[] catNos = null;
		if (catNo != null) {
			catNos = catNo.split(",");
		}
		int index = 0;
		if (cnos != null) {
			// Empty keys are skipped without advancing index, so CNO "a,,b" with CATEGORYNO "x,y"
			// deletes (a,x) and then (b,y).
			for (String key : cnos) {
				if ("".equals(key)) {
					continue;
				}

				po = new DBDYPO("TS_CODE", "CNO,CATEGORYNO");
				po.set("CNO", key);
				po.set("CATEGORYNO", catNos[index++]);
				int result = DBDYDao.delete(ac.getConnection(), po);
				if (result == 0) {
					// 失败
					this.setMessage(ac, "删除代码号 " + key + " 出错，请稍候再试");
					super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), key, "delete", "删除代码失败!");
					// Stops at the first delete that removes no row; later keys are not tried and
					// the cache is not cleared.
					return 0;
				}
				super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), key, "delete", "删除代码成功!");
			}
		}
		// Reached only when every key was deleted, and also when no CNO was given.
		CodeNameConvert.clearCache("SYSCODE");
		this.setMessage(ac, "删除成功");
		return 88;
	}

	/**
	 * 进入添加修改代码的界面
	 * 
	 * @param ac
	 */
	public int goTo(ActionContext ac) throws Exception {
		String cmd = ac.getHttpRequest().getParameter("CMD");
		DBDYPO po = new DBDYPO("TS_CODE", "CATEGORYNO,CNO", ac.getHttpRequest());
		// CMD "Q" only opens the tab page with the key fields from the request; no permission is
		// checked and no row is read.
		if ("Q".equals(cmd)) {
			ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/usercode_main_tab.html");
			ac.setObjValue("USERCODE_BEAN", po);
			return 1;
		}
		String categoryno = ac.getHttpRequest().getParameter("CATEGORYNO");
		String cno = ac.getHttpRequest().getParameter("CNO");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/usercode_edit.html");
		// A non-empty CNO means editing an existing code; otherwise a blank form is prepared in
		// add mode.
		if (cno != null && (!"".equals(cno))) {
			// A read-only resource needs only read permission; anyone else opening an existing
			// code needs update permission.
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, this.authFuncNo, 1);
			} else {
				checkAuth(ac, this.authFuncNo, 4);
			}
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			// Looks up the parent's CVALUE inside the same category; a missing parent shows as an
			// empty name.
			Object parentName = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),"SELECT CVALUE FROM TS_CODE WHERE CNO='" + escapeSql(po.get("PARENTNO")) + "' and CATEGORYNO='"+escapeSql(categoryno)+"'");
			if (parentName == null) {
				parentName = "";
			}
			po.set("PARENT_NAME", parentName);
			po.setCmd("U");
		} else {
			checkAuth(ac, this.authFuncNo, 2);
			po.setCmd("A");
		}
		// The CMD set here, "U" or "A", is returned to the page so that the next save call takes
		// the matching branch.
		String jsonString = po2JsonString(po);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}

	/**
	 * 导出
	 * 
	 * @param ac
	 */
	public int insertExportData(ActionContext ac) throws Exception {

		return 1;
	}

	/**
	 * 将值中的单引号加倍，使其可安全地放入SQL字符串字面量
	 */
	private static String escapeSql(Object value) {
		// Doubling quotes keeps a value inside its SQL literal, for example a'b becomes a''b; null
		// stays null.
		return value == null ? null : value.toString().replace("'", "''");
	}

	/**
	 * 将值转义为可放入JavaScript单引号字符串字面量（位于HTML属性中）的形式
	 */
	private static String escapeJs(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * PO转 json字符串
	 * 
	 * @param po
	 */
	private String po2JsonString(DBDYPO po) {
		// The set removes repeated field names, so each field is written once, in no fixed order.
		Set fieldSet = new HashSet<>();
		for (Object fieldName : po.getFieldList()) {
			fieldSet.add(fieldName);
		}
		JSONObject jsonObject = new JSONObject();
		for (Object fieldName : fieldSet) {
			// Null values are written as empty strings so that the form receives text for every
			// field.
			String value = (po.get(fieldName.toString()) == null) ? "" : po.get(fieldName.toString()).toString();
			jsonObject.put(fieldName.toString(), value);
		}
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}

	/**
	 * The category itself becomes the root node with pId "-1", and each code is linked to its
	 * parent by PARENTNO.
	 */
	private String list2ZTreeString(List<DBDYPO> list, DBDYPO cat) {
		JSONArray jsonArray = new JSONArray();
		JSONObject pObj = new JSONObject();
		pObj.put("id", cat.get("CNO"));
		pObj.put("pId", "-1");
		pObj.put("name", cat.get("CNAME"));
		pObj.put("isParent", "true");
		jsonArray.add(pObj);
		if(list == null) {
			return jsonArray.toString();
		}
		for (DBDYPO po : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("CNO"));
			jsonObject.put("pId", po.get("PARENTNO"));
			// The label shows value and code, for example CVALUE "Male" and CNO "1" give
			// "Male(1)".
			jsonObject.put("name", po.get("CVALUE") + "(" + po.get("CNO") + ")");
			// Both arguments pass through escapeJs because the handler text is later run as
			// script.
			jsonObject.put("click", "getCodeObject('" + escapeJs(po.get("CNO")) + "','" + escapeJs(po.get("CATEGORYNO")) + "')");
			jsonArray.add(jsonObject);
		}
		
		return jsonArray.toString();
	}
	
	/**
	 * The root node has id "0" instead of the category's CNO, and clicking it passes the
	 * category's CNO and name to getParentInfo.
	 */
	private String list2ZTreeStringWithPopTree(List<DBDYPO> list, DBDYPO cat) {
		JSONArray jsonArray = new JSONArray();
		JSONObject pObj = new JSONObject();
		pObj.put("id", "0");
		pObj.put("pId", "-1");
		pObj.put("name", cat.get("CNAME"));
		pObj.put("isParent", "true");
		pObj.put("click", "getParentInfo('" + escapeJs(cat.get("CNO")) + "','"+escapeJs(cat.get("CNAME"))+"')");
		jsonArray.add(pObj);
		if(list == null) {
			return jsonArray.toString();
		}
		for (DBDYPO po : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("CNO"));
			jsonObject.put("pId", po.get("PARENTNO"));
			jsonObject.put("name", po.get("CVALUE") + "(" + po.get("CNO") + ")");
			// Clicking a code passes its CNO and the same "value(code)" label to getParentInfo.
			jsonObject.put("click", "getParentInfo('" + escapeJs(po.get("CNO")) + "','"+escapeJs(po.get("CVALUE"))+"(" + escapeJs(po.get("CNO")) + ")')");
			jsonArray.add(jsonObject);
		}
		
		return jsonArray.toString();
	}
	
}
