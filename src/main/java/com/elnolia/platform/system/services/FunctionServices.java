/*
 * Runs the admin pages for function records in TS_FUNCTION: the module/function tree, the edit
 * form, saving, drag-reordering and deleting. Every entry point first calls checkAuth with the
 * shared function number and a level, which the code's own comments tie to view (1), add (2),
 * modify (4) and delete (8). In the tree, function ids carry a leading "_" so they never collide
 * with module ids, and sort, delete and goTo strip it before querying. ORDIDX numbers siblings
 * within a MODULENO, and sort shifts those numbers so they stay contiguous. Paths that write JSON
 * straight to the response return 88; paths that set FORMNAME for a page return 1.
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
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 功能管理基础类</br> 包括功能树展示，查询，添加，更新，删除操作
 */
@Service(name = "platform.function", description = "功能管理")
public class FunctionServices extends BusinessServices {

	private UserBean userpo = null;
	/**
	 * Picks the "insert" or "update" label in save's log entries; only the add path sets it to
	 * true.
	 */
	private boolean isAdd = false;
	/**
	 * Function number passed to every checkAuth call in this class, and the tab id handed to the
	 * main page.
	 */
	private final String authFuncNo = "sys.action";

	/**
	 * 功能管理首页</br> 检查是否有权限
	 */
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);

		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/function_main.html");
		return 1;
	}

	/**
	 * 功能管理</br>
	 * 新建和修改功能</br>
	 * 检查key是否发生了修改，如果发生修改，后台数据表中所有的关联相应修改
	 */
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();

		// Builds the record from request parameters, keyed by FUNCNO; its CMD value picks the
		// branch below.
		DBDYPO po = new DBDYPO("TS_FUNCTION", "FUNCNO", request);

		int result = 0;

		if("A".equals(po.get("CMD"))) {
			/*添加功能表操作*/
			//检查增加权限
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			//设置默认排序
			String ordidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT COUNT(1) FROM TS_FUNCTION WHERE MODULENO='"+escapeSql(po.get("MODULENO"))+"'").toString();
			po.set("ORDIDX", Integer.valueOf(ordidx)+1);

			result = DBDYDao.insert(ac.getConnection(), po);

		} else if("U".equals(po.get("CMD"))) {
			/*修改功能表操作*/
			//检查修改权限
			checkAuth(ac, authFuncNo, 4);

			// On a false result, the five statements below move every row referring to OLDFUNCNO
			// over to the new FUNCNO, and they are handed to saveWithKeyUpdate together with the
			// record.
			if(!checkKeyUpdate(ac.getHttpRequest(), po)) {
				//需要修改关联操作
				String actionsql = "update TS_ACTION set FUNCNO='"+escapeSql(po.get("FUNCNO"))+"' where FUNCNO='"+escapeSql(po.get("OLDFUNCNO"))+"'";
				String logsql = "update TS_ACTIONLOG set FUNCNO='"+escapeSql(po.get("FUNCNO"))+"' where FUNCNO='"+escapeSql(po.get("OLDFUNCNO"))+"'";
				String opauthsql = "update TS_OPAUTHORITY set FUNCNO='"+escapeSql(po.get("FUNCNO"))+"' where FUNCNO='"+escapeSql(po.get("OLDFUNCNO"))+"'";
				String roleauthsql = "update TS_ROLEAUTHORITY set FUNCNO='"+escapeSql(po.get("FUNCNO"))+"' where FUNCNO='"+escapeSql(po.get("OLDFUNCNO"))+"'";
				String menusql = "update TS_MENUOBJECT set FUNCNO='"+escapeSql(po.get("FUNCNO"))+"' where FUNCNO='"+escapeSql(po.get("OLDFUNCNO"))+"'";
				result = saveWithKeyUpdate(ac, new String[]{actionsql, logsql, opauthsql, roleauthsql, menusql}, po);
			} else {
				result = DBDYDao.update(ac.getConnection(), po);
			}

		} else if(request.getParameter("moveType")!=null&&(!"".equals(request.getParameter("moveType")))) {
			/*拖动排序操作*/
			//检查修改权限
			checkAuth(ac, authFuncNo, 4);

			// A request with neither A nor U but a non-empty moveType is a tree drag. The logged
			// pid comes straight from the request, so it keeps the leading "_" that sort strips
			// for its own queries.
			result = sort(ac);
			super.pid = request.getParameter("selectedid");

			if(result==0) {
				setMessage(ac, "保存失败");
				super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd?"insert":"update", "更新功能表排序失败!");
				return 0;
			} else {
				setMessage(ac, "保存成功");
				
				JSONObject obj = new JSONObject();
				obj.put("result", "保存成功");
				obj.put("MODULENO", po.get("MODULENO"));
				
				// Responds with the function's MODULENO so the client knows which module was
				// reordered.
				ac.getHttpResponse().getWriter().write(obj.toString());

				super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd?"insert":"update", "更新功能表排序成功!");
				return 88;
			}
		}

		super.pid = po.get("FUNCNO").toString();

		if (result == 0) {
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd?"insert":"update", "保存功能表失败!");
			return 0;
		} else {
			super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd?"insert":"update", "保存功能表成功!");
		}


		// Replies with one tree node shaped like the function nodes of list2ZTreeString, so the
		// client can place the saved item in the tree.
		String jsonString = po2ZTreeString(po);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}


	/**
	 * ztree拖动排序</br>
	 */
	public int sort(ActionContext ac) throws Exception {
		//检查修改权限
		checkAuth(ac, authFuncNo, 4);
		HttpServletRequest request = ac.getHttpRequest();

		// targetid and selectedid are tree ids, while targetpid and selectedpid are parent module
		// numbers used as given.
		String moveType = request.getParameter("moveType");
		String targetid = request.getParameter("targetid");
		String targetPid = request.getParameter("targetpid");
		String selectedid = request.getParameter("selectedid");
		//功能节点id带有"_"前缀，在此去掉
		if(selectedid.indexOf("_")==0) {
			selectedid = selectedid.substring(1);
		}
		if(targetid.indexOf("_")==0) {
			targetid = targetid.substring(1);
		}

		String selectedPid = request.getParameter("selectedpid");

		DBDYPO spo = new DBDYPO("TS_FUNCTION", "FUNCNO");
		spo = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_FUNCTION WHERE FUNCNO='"+escapeSql(selectedid)+"'")[0];
		// Sets the key on the loaded row so the update calls below match it by FUNCNO.
		spo.setKeyField("FUNCNO");
		String selectedOrdidx = spo.get("ORDIDX").toString();

		// inner puts the node last under the target module: with MAX(ORDIDX) 7 it gets 8, and an
		// empty module (NULL max) gives 1. The gap left in the old module is closed afterwards.
		if ( "inner".equals(moveType) ) {
			//拖动放在里面，则ordidx最大值
			String sql = "SELECT MAX(ORDIDX) FROM TS_FUNCTION WHERE MODULENO='"+escapeSql(targetid)+"'";
			Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			if(obj==null) {
				obj = "0";
			}

			spo.set("ORDIDX", Long.valueOf(obj.toString())+1);
			spo.set("MODULENO", targetid);
			DBDYDao.update(ac.getConnection(), spo);

			//更新原来排序
			updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
		}

		// Example: selected at 2 in module M, target at 5 in M. Closing the gap first turns the
		// target into 4, so reading its ORDIDX afterwards yields 4. Siblings at 5 and above move
		// up, and the node takes 5, directly after the target.
		if ( "next".equals(moveType) ) {
			//先更新原来兄弟排序
			updateOldSiblingOrder( ac, selectedPid, selectedOrdidx );

			//在目标后面一个，目标排序数不变，后面的自增1
			String sql = "SELECT ORDIDX FROM TS_FUNCTION WHERE FUNCNO='"+escapeSql(targetid)+"'";
			Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);

			//更新拖动目标后面的兄弟排序
			updateNewSiblingOrder( ac, targetPid, Integer.valueOf(targetOrdidx.toString())+1 +"" );

			spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString())+1);
			spo.set("MODULENO", targetPid);

			DBDYDao.update(ac.getConnection(), spo);
		}

		// prev shifts the target and every later sibling up by one, then gives the node the
		// target's former ORDIDX. Example: with the target read as 3, the target becomes 4 and the
		// node 3.
		if ( "prev".equals(moveType) ) {
			//先更新原来兄弟排序
			updateOldSiblingOrder( ac, selectedPid, selectedOrdidx );

			//在目标前面一个，目标排序数自增，后面的也自增1
			String sql = "SELECT ORDIDX FROM TS_FUNCTION WHERE FUNCNO='"+escapeSql(targetid)+"'";
			Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);

			//更新拖动目标及后面的兄弟排序
			updateNewSiblingOrder(ac, targetPid, targetOrdidx.toString());

			spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString()));
			spo.set("MODULENO", targetPid);

			DBDYDao.update(ac.getConnection(), spo);
		}

		// Every path that completes returns 1, whatever moveType held.
		return 1;
	}

	/**
	 * Closes the gap left by a removed node. With old ORDIDX 2, siblings 3, 4, 5 become 2, 3, 4.
	 */
	private int updateOldSiblingOrder(ActionContext ac, String oldParent, String oldOrdidx) {
		//更新原来兄弟排序
		String updateSql = "UPDATE TS_FUNCTION SET ORDIDX=ORDIDX-1 WHERE MODULENO='"+escapeSql(oldParent)+"' AND ORDIDX>"+oldOrdidx;
		return DBOperate.execute(ac.getConnection(), updateSql);
	}

	/**
	 * Opens a gap at newOrdidx by moving every sibling at or above it up by one.
	 */
	private int updateNewSiblingOrder(ActionContext ac, String newParent, String newOrdidx) {
		//更新新的兄弟排序
		String updateSql = "UPDATE TS_FUNCTION SET ORDIDX=ORDIDX+1 WHERE MODULENO='"+escapeSql(newParent)+"' AND ORDIDX>="+newOrdidx;
		return DBOperate.execute(ac.getConnection(), updateSql);
	}


	/**
	 * 返回功能组成的树结构
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);

		// pop returns modules only, popInMenu returns modules and functions with menu click
		// handlers, and any other value returns the standard tree.
		String type = ac.getHttpRequest().getParameter("TREETYPE");


		StringBuffer sql = new StringBuffer();
		// Ordering by ORDIDX makes siblings appear in the tree in their stored order.
		sql.append("SELECT * FROM TS_FUNCTION ORDER BY ORDIDX");

		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		List<DBDYPO> moduleList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_MODULE ORDER BY ORDIDX");
		String jsonString = "";
		if("pop".equals(type)) {
			jsonString = list2ZTreeStringWithPopup(list, moduleList);
		} else if("popInMenu".equals(type)) {
			jsonString = list2ZTreeStringWithPopupInMenu(list, moduleList);
		} else {
			jsonString = list2ZTreeString(list, moduleList);
		}

		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}


	/**
	 * 删除功能
	 * 并删除关联操作
	 */
	public int delete(ActionContext ac) throws Exception {
		//检查删除权限
		checkAuth(ac, authFuncNo, 8);

		// FUNCNO may hold several comma-separated ids. Only a leading "_" on the whole string is
		// removed, so later entries are used exactly as given.
		String key = ac.getHttpRequest().getParameter("FUNCNO");
		if(key.indexOf("_")==0) {
			key = key.substring(1);
		}

		String[] keys = null;
		if(key !=null) {
			keys = key.split(",");
		}
		for (String k : keys) {
			if (!"".equals(k)) {
				po = new DBDYPO("TS_FUNCTION", "FUNCNO");
				po.set("FUNCNO", k);

				//功能关联的操作
				String sql1 = "DELETE FROM TS_ACTION WHERE FUNCNO='"+escapeSql(k)+"'";
				//功能关联的权限信息
				String sql2 = "DELETE FROM TS_OPAUTHORITY WHERE FUNCNO='"+escapeSql(k)+"'";
				String sql3 = "DELETE FROM TS_ROLEAUTHORITY WHERE FUNCNO='"+escapeSql(k)+"'";
				// Removes the authority and action rows that refer to the function before removing
				// the function row itself.
				DBOperate.execute(ac.getConnection(), sql2);
				DBOperate.execute(ac.getConnection(), sql3);
				DBOperate.execute(ac.getConnection(), sql1);
				//最后删除功能
				int result = DBDYDao.delete(ac.getConnection(), po);
				// Stops at the first failed delete and returns 0, so keys after it are not
				// processed. The message uses the function's name when the row can still be found.
				if (result == 0) {
					DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
					if (p != null && p.length > 0) {
						setMessage(ac, "删除功能表<" + p[0].get("FUNCNAME")
								+ ">出错，请稍候再试");
					} else {
						setMessage(ac, "删除功能表<" + k + ">出错，请稍候再试");
					}
					super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除功能表失败!");
					return 0;
				} else {
					super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除功能表成功!");
				}
			}
		}
		setMessage(ac, "删除成功");
		return 88;
	}


	/**
	 * 进入功能的编辑页面，根据对象id去数据库中查询信息
	 */
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("FUNCNO");
		// StringUtils.isNotEmpty guards the prefix check here, because a missing FUNCNO means the
		// form opens in add mode.
		if(StringUtils.isNotEmpty(key) && key.indexOf("_")==0) {
			key = key.substring(1);
		}
		DBDYPO po = new DBDYPO("TS_FUNCTION", "FUNCNO", ac.getHttpRequest());
		po.set("FUNCNO", key);

		// Add mode pre-fills the module from the request so the form opens inside the module the
		// user picked.
		if(key==null||"".equals(key)) {
			//检查添加权限
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
			po.set("MODULENO", ac.getHttpRequest().getParameter("MODULENO"));
			po.set("MODULENAME", ac.getHttpRequest().getParameter("MODULENAME"));
		} else {
			//检查修改权限
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);
			} else {
				checkAuth(ac, authFuncNo, 4);
			}

			po = DBDYDao.selectByID(ac.getConnection(), po)[0];

			// TS_FUNCTION does not hold the module name, so it is looked up here and left blank
			// when no module row matches.
			Object moduleName = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT MODULENAME FROM TS_MODULE WHERE MODULENO='"+escapeSql(po.get("MODULENO"))+"'");
			if (null==moduleName) {
				moduleName = "";
			}
			po.set("MODULENAME", moduleName);
			po.setCmd("U");
		}

		ac.setObjValue("FUNCTION_BEAN", po);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/function_edit.html");
		return 1;
	}

	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}


	/*********************private*********************/
	
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubles single quotes for use inside a quoted SQL literal, so a'b becomes a''b.
		// String.valueOf turns null into the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	private String po2JsonString(DBDYPO po) {
		// The set drops repeated field names, and HashSet iteration means the JSON key order is
		// not the field order.
		Set fieldSet = new HashSet();
		for (Object fieldName : po.getFieldList()) {
			fieldSet.add(fieldName);
		}

		JSONObject jsonObject = new JSONObject();
		for (Object fieldName : fieldSet) {
			String value = po.get(fieldName.toString()) == null ? "" : po
					.get(fieldName.toString()).toString();
			jsonObject.put(fieldName.toString(), value);
		}
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}


	/**
	 * Builds the node id with the same "_" prefix as the full tree, so the client can match the
	 * node.
	 */
	private String po2ZTreeString(DBDYPO po) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", "_"+po.get("FUNCNO"));
		jsonObject.put("pId", po.get("MODULENO"));
		jsonObject.put("name", po.get("FUNCNAME")+"("+po.get("FUNCNO")+")");
		jsonObject.put("click", "getFunctionObject('"+po.get("FUNCNO")+"')");
		jsonObject.put("isParent", false);
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}

	/**
	 * Module nodes come first and cannot be dragged, and function nodes cannot take drops inside
	 * them. With a null moduleList the result is "[]", even when functions exist.
	 */
	private String list2ZTreeString(List<DBDYPO> list, List<DBDYPO> moduleList) {
		JSONArray jsonArray = new JSONArray();
		if(moduleList==null) {
			return jsonArray.toString();
		}
		for (DBDYPO po : moduleList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("MODULENO"));
			jsonObject.put("pId", po.get("PARENTMODULENO"));
			jsonObject.put("name", po.get("MODULENAME"));
			jsonObject.put("drag", false);
			jsonObject.put("isParent", true);
			jsonArray.add(jsonObject);
		}
		if(list!=null) {
		for(DBDYPO po : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", "_"+po.get("FUNCNO"));
			jsonObject.put("pId", po.get("MODULENO"));
			jsonObject.put("name", po.get("FUNCNAME")+"("+po.get("FUNCNO")+")");
			jsonObject.put("click", "getFunctionObject('"+po.get("FUNCNO")+"')");
			jsonObject.put("isParent", false);
			jsonObject.put("dropInner",false);
			jsonArray.add(jsonObject);
		}
		}
		return jsonArray.toString();
	}

	/**
	 * The function list is ignored, so the popup lists modules only. The module name is escaped
	 * for JavaScript because it is embedded in a quoted click handler.
	 */
	private String list2ZTreeStringWithPopup(List<DBDYPO> list, List<DBDYPO> moduleList) {
		JSONArray jsonArray = new JSONArray();

		if(moduleList==null) {
			return jsonArray.toString();
		}
		for (DBDYPO po : moduleList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("MODULENO"));
			jsonObject.put("pId", po.get("PARENTMODULENO"));
			jsonObject.put("name", po.get("MODULENAME"));
			jsonObject.put("drag", false);
			jsonObject.put("click", "getModuleInfo('"+po.get("MODULENO")+"','"+StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("MODULENAME")))+"')");
			jsonObject.put("isParent", true);
			jsonArray.add(jsonObject);
		}

		return jsonArray.toString();
	}

	/**
	 * Same layout as list2ZTreeString, but module clicks call resetAction and function clicks pass
	 * both number and name to getFunctionInfo.
	 */
	private String list2ZTreeStringWithPopupInMenu(List<DBDYPO> list, List<DBDYPO> moduleList) {
		JSONArray jsonArray = new JSONArray();
		if(moduleList==null) {
			return jsonArray.toString();
		}
		for (DBDYPO po : moduleList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("MODULENO"));
			jsonObject.put("pId", po.get("PARENTMODULENO"));
			jsonObject.put("name", po.get("MODULENAME"));
			jsonObject.put("click", "resetAction()");
			jsonObject.put("drag", false);
			jsonObject.put("isParent", true);
			jsonArray.add(jsonObject);
		}
		if(list!=null) {
		for(DBDYPO po : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", "_"+po.get("FUNCNO"));
			jsonObject.put("pId", po.get("MODULENO"));
			jsonObject.put("name", po.get("FUNCNAME")+"("+po.get("FUNCNO")+")");
			jsonObject.put("click", "getFunctionInfo('"+po.get("FUNCNO")+"','"+po.get("FUNCNAME")+"')");
			jsonObject.put("isParent", false);
			jsonObject.put("dropInner",false);
			jsonArray.add(jsonObject);
		}
		}
		return jsonArray.toString();
	}

}
