/*
 * Serves the metadata-table page backed by TB_METATABLE. init and goTo pick the HTML form to
 * render and put a bean for it into the context. save sends a request to insert or update
 * according to its CMD value, and query only builds the SQL that the base class runs later. delete
 * removes comma-separated keys one at a time, and queryTableByTree writes every row to the
 * response as a JSON node list. Each write path calls checkAuth first, and save reads the isAdd
 * field that insert sets to choose the log action.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 元数据表 <b>Service</b>.
 * @ClassName: MetatableService
 */

@Service(name = "form.metatable", description = "TbMetatableService")
public class MetatableService extends BusinessServices {

	/**
	 * Set to true only in insert; save reads it after the call to write "insert" or "update" into
	 * the log entry.
	 */
	private boolean isAdd = false;
	private static final String AUTH_FUNC_NO = "form.metatable";
	private static final String TABLE_NAME = "TB_METATABLE";
	private static final String TABLE_KEY = "METATABLE_ID";
	private static final String FUNC_NAME = "元数据表";

	// 初始化
	public int init(ActionContext ac) throws Exception {

		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/metatable_main.html");
		return 1;
	}

	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		// The bean is filled from the request parameters for TB_METATABLE, keyed by METATABLE_ID,
		// and the CMD value is read from that same bean.
		DBDYPO po = new DBDYPO(TABLE_NAME, TABLE_KEY, request); // 当前bean
		int result = 0;
		// Any CMD other than A or U leaves result at 0, so the request is reported and logged as a
		// failed save.
		if ("A".equals(po.get("CMD"))) { // 新增

			result = insert(ac, po);

		} else if ("U".equals(po.get("CMD"))) { // 修改

			result = update(ac, po);
		}
		// Read after insert so that pid holds the newly generated id; if get returns null here,
		// toString throws NullPointerException.
		super.pid = po.get(TABLE_KEY).toString();

		if (result == 0) {
			this.setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid,
					isAdd ? "insert" : "update",
							MessageService.getMessage("MSG_SAVE_FAILURE"));
			return 0;
		}
		this.setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS"));
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid,
				isAdd ? "insert" : "update",
						MessageService.getMessage("MSG_SAVE_SUCCESS"));
		return 88;

	}

	private int insert(ActionContext ac, DBDYPO po) throws Exception {
		// checkAuth runs before the bean is changed, and value 2 is the one this class passes for
		// adding.
		checkAuth(ac, AUTH_FUNC_NO, 2);
		this.isAdd = true;
		po = setAddInfo(ac, po);
		// The generated id with prefix P and length argument 20 overwrites any METATABLE_ID sent
		// with the request.
		po.set(TABLE_KEY, super.genIdString("P", 20));
		return DBDYDao.insert(ac.getConnection(), po);
	}

	private int update(ActionContext ac, DBDYPO po) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 4);
		po = setUpdateInfo(ac, po);
		// When checkKeyUpdate returns false the row is saved through saveWithKeyUpdate instead of
		// a plain update by key.
		if (!checkKeyUpdate(ac.getHttpRequest(), po))
		{
			return saveWithKeyUpdate(ac, null, po);
		}
		return DBDYDao.update(ac.getConnection(), po);
	}

	public int query(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		StringBuffer sql = new StringBuffer();
		String tablecode = request.getParameter("TABLECODE"); //表编码
		String tablename = request.getParameter("TABLENAME"); //表名
		String tableschema = request.getParameter("TABLESCHEMA"); //表模式

		// WHERE 1=1 lets every filter below start with AND, whether or not an earlier filter was
		// added.
		sql.append("SELECT * FROM "+TABLE_NAME+" WHERE 1=1");

		if (StringUtils.isNotEmpty(tablecode)) {
			// Single quotes are doubled before the value goes inside the literal, and % on both
			// sides makes it a substring match; for example TABLECODE O'X becomes LIKE '%O''X%'.
			sql.append(" AND TABLECODE LIKE '%").append(StringUtils.replace(tablecode, "'", "''")).append("%'");
		}
		if (StringUtils.isNotEmpty(tablename)) {
			sql.append(" AND TABLENAME LIKE '%").append(StringUtils.replace(tablename, "'", "''")).append("%'");
		}
		if (StringUtils.isNotEmpty(tableschema)) {
			sql.append(" AND TABLESCHEMA LIKE '%").append(StringUtils.replace(tableschema, "'", "''")).append("%'");
		}
		sql.append(order(ac, "", ""));
		// No query runs here; the finished SQL is left in querySql for the base class to execute.
		super.querySql = sql.toString();
		return 88;
	}


	public int queryTableByTree(ActionContext ac) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM TB_METATABLE");
		// All rows are read with no filter.
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(),sql.toString());
		String jsonString = list2ZTreeStringWithPopTree(list);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}

	/**
	 * Builds a flat two-level tree: a fixed root with id 0 and pId -1, then one child per row with
	 * pId 0 and the row's TABLECODE as its id. The root node is returned even when list is null or
	 * empty.
	 */
	private String list2ZTreeStringWithPopTree(List<DBDYPO> list) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		JSONObject pObj = new JSONObject();
		pObj.put("id","0");
		pObj.put("pId","-1");
		pObj.put("name","表");
		pObj.put("isParent","true");
		pObj.put("click","setTableInfo('','')");
		jsonArray.add(pObj);
		if(list == null){
			return jsonArray.toString();
		}
		for (DBDYPO po: list) {
			jsonObject = new JSONObject();
			jsonObject.put("id",po.get("TABLECODE"));
			jsonObject.put("pId","0");
			jsonObject.put("name",po.get("TABLENAME")+"("+po.get("TABLENAME")+")");
			jsonObject.put("click","setTableInfo('"+po.get("TABLECODE")+"','"+po.get("TABLECODE")+"')");
			jsonArray.add(jsonObject);
		}

		return jsonArray.toString();

	}

	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 8);
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		// METATABLE_ID may carry several keys separated by commas; if the parameter is missing,
		// nothing is deleted and success is still reported.
		String key = ac.getHttpRequest().getParameter(TABLE_KEY);
		String ids[] = null;
		if (key != null) {
			ids = key.split(",");
		}
		if (ids != null) {
			for (String id : ids) {
				// Empty pieces, such as the one after the trailing comma in "a,b,", are skipped.
				if (!"".equals(id)) {
					po = new DBDYPO(TABLE_NAME, TABLE_KEY);
					po.set(TABLE_KEY, id);
					// The method returns 0 at the first key whose delete count is 0, and keys
					// deleted before that one are not restored here.
					int result = DBDYDao.delete(ac.getConnection(), po);
					if (result == 0) {
						this.setMessage(ac,"删除出错，请稍候再试");
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE,
								po.getTableName(), id, "delete",
										MessageService.getMessage("MSG_SAVE_SUCCESS",
												FUNC_NAME));
						return 0;
					}
					super.log(ac, "I", Constants.SYS_SYSTEM_TYPE,
							po.getTableName(), id, "delete",
									MessageService.getMessage("MSG_SAVE_SUCCESS", FUNC_NAME));
				}
			}
		}

		this.setMessage(ac, "删除成功");

        return 88;
    }
    public int insertExportData(ActionContext ac) throws Exception {
        return 1;
    }

	public int goTo(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		DBDYPO po; // 当前bean
		String cmd = ac.getHttpRequest().getParameter("CMD");
		po = new DBDYPO(TABLE_NAME, TABLE_KEY, ac.getHttpRequest());
		// CMD=TAB only switches the form to metatable_main_tab<TABID>.html and returns without an
		// auth check or a database read; with an empty TABID the form already in the context is
		// kept.
		if ("TAB".equals(cmd)) {
			String tabid = ac.getHttpRequest().getParameter("TABID");
			po.set("TABID", tabid);
			if (!StringIsNullOrEmpty(tabid)) {
				ac.setStringValue("FORMNAME",
						"com/elnolia/platform/system/form/metatable_main_tab" + tabid + ".html");
			}
			ac.setObjValue(TABLE_NAME+"_BEAN", po);
			return 1;
		}
		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		String key = ac.getHttpRequest().getParameter(TABLE_KEY);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/metatable_edit.html");
		// A non-empty key means an existing row is opened: checkAuth gets 1 when RESOURCE_AUTH is
		// read and 4 otherwise.
		if (key != null && !"".equals(key)) {
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, AUTH_FUNC_NO, 1);
			} else {
				checkAuth(ac, AUTH_FUNC_NO, 4);
			}
			// The first row found for the key becomes the bean, and CMD U makes the next save
			// update it.
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			po.setCmd("U");

		}
		else {
			checkAuth(ac, AUTH_FUNC_NO, 2);
			// With no key a new record is started, and CMD A makes save insert it.
			po.setCmd("A");
		}
		ac.setObjValue(TABLE_NAME+"_BEAN", po);

		return 1;
    }


}
