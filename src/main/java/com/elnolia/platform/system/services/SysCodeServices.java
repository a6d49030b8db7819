/*
 * Serves the maintenance screens for system codes kept in TS_CODE, each keyed by code number plus
 * category number. Each public method reads request parameters through the ActionContext, checks a
 * right code for this function, runs SQL, then either names a form to render and returns 1, or
 * writes JSON/a message and returns 88. Category rows in TS_CODECATEGORY steer the work: a
 * CODETYPE of "3" ties codes to the session's organisation on insert and on listing. Successful
 * saves and deletes clear the "SYSCODE" name cache so lookups reread the table.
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
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import java.sql.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

@Service(name="sys.syscode",description="系统代码服务")
public class SysCodeServices extends BusinessServices {
	private UserBean userpo = null;
	private boolean isAdd = false;
	private final String authFuncNo = "sys.syscode";
	/**
	 * Loads every category row for the main page's category list and names the main form to
	 * render.
	 */
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac,authFuncNo,1);
		ac.setObjValue("tabLogo", authFuncNo);
		String sql = "select * from TS_CODECATEGORY";
		List list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		ac.setObjValue("CODECATEGORY_LIST", list);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/syscode_main.html");
		return 1; 
	}
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		// The record is built from request fields with CNO and CATEGORYNO as its composite key;
		// CMD in the request picks add ("A") or update ("U").
		DBDYPO po = new DBDYPO("TS_CODE","CNO,CATEGORYNO",request);
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		po.set("OPTIME", new Date(new java.util.Date().getTime()));
		int result = 0;
		if("A".equals(po.get("CMD"))){
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			// A duplicate check on both key columns; a count other than "0" refuses the add with a
			// message and returns 88 without inserting.
			String sql = "select count(*) from TS_CODE WHERE CNO='"+escapeSql(po.get("CNO"))+"' AND CATEGORYNO='"+escapeSql(po.get("CATEGORYNO"))+"'";
			Object count = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			if("0".equals(count.toString())){
				sql = "SELECT CODETYPE FROM TS_CODECATEGORY WHERE CNO='"+escapeSql(po.get("CATEGORYNO"))+"'";
				Object codeType = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
				// Only categories whose CODETYPE is "3" get ORG_ID stamped from the session, which
				// matches the ORG_ID filter query() applies to the same categories.
				if("3".equals(codeType)){
					po.set("ORG_ID", SessionUtil.getOrgId(ac));					
				}
				result = DBDYDao.insert(ac.getConnection(), po);
			}else{
				setMessage(ac, "保存失败,代码号<"+po.get("CNO")+">已经存在");
				super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),
							po.get("CNO").toString(), isAdd?"insert":"update", "保存系统代码失败!");
				return 88;
			}
		}else if("U".equals(po.get("CMD"))){
			checkAuth(ac, authFuncNo, 4);
			// When checkKeyUpdate returns false, the save goes through saveWithKeyUpdate instead
			// of a plain update by key.
			if(!checkKeyUpdate(ac.getHttpRequest(), po)){
				result = saveWithKeyUpdate(ac, null, po);
			} else {
				result = DBDYDao.update(ac.getConnection(), po);
			}
		}
		pid = po.get("CNO").toString();
		// A result of 0 covers a failed insert or update and also a CMD that is neither "A" nor
		// "U", since result is then never set.
		if(result == 0){
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),
					pid, isAdd?"insert":"update", "保存系统代码失败!");
			return 0;
		}
		// The cache is cleared only after a write reported rows, so a failed save leaves cached
		// names alone.
		CodeNameConvert.clearCache("SYSCODE");
		setMessage(ac, "保存成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(),
				pid, isAdd?"insert":"update", "保存系统代码成功!");
		return 88; 
	}
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac,authFuncNo,1);
		StringBuffer sql = new StringBuffer();
		String cno = request.getParameter("CNO");
		String cvalue = request.getParameter("CVALUE");
		String categoryNo = request.getParameter("CATEGORYNO");
		String treeType = request.getParameter("TREETYPE");
		// "WHERE 1=1" lets every optional filter begin with AND; e.g. CNO "a" and CATEGORYNO "X"
		// give "SELECT * FROM TS_CODE WHERE 1=1 AND CNO LIKE '%a%' AND CATEGORYNO = 'X' ORDER BY
		// ORDIDX".
		sql.append("SELECT * FROM TS_CODE WHERE 1=1");
		if(!StringIsNullOrEmpty(cno)) sql.append(" AND CNO LIKE '%"+escapeSql(cno)+"%'");
		if(!StringIsNullOrEmpty(cvalue)) sql.append(" AND CVALUE LIKE '%"+escapeSql(cvalue)+"%'");
		if(!StringIsNullOrEmpty(categoryNo)) sql.append(" AND CATEGORYNO = '"+escapeSql(categoryNo)+"'");
		
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_CODECATEGORY WHERE CNO='"+escapeSql(categoryNo)+"'");
		// With no matching category the method returns 88 without writing anything, so the caller
		// gets an empty response rather than a tree.
		if(pos==null || pos.length==0) return 88;
		Object codeType = pos[0].get("CODETYPE");
		if(!StringUtil.isNullOrEmpty(codeType)){
			if("3".equals(codeType)){
				sql.append(" AND ORG_ID='"+SessionUtil.getOrgId(ac)+"'");
			}
		}
		sql.append(" ORDER BY ORDIDX");
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		String jsonString;
		// TREETYPE "pop" selects the popup tree whose nodes report parent choices; any other value
		// gives the editing tree.
		if("pop".equals(treeType)){
			jsonString = list2ZTreeStringWithPopTree(list,pos[0]);
		}else{
			jsonString = list2ZTreeString(list, pos[0]);
		}
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88; 
	}
	
	public int getCodeListByOrgId(ActionContext ac) throws Exception{
		String codeCategory = ac.getHttpRequest().getParameter("CODECATEGORY");
		String orgId = ac.getHttpRequest().getParameter("ORG_ID");
		// Returns code/name pairs aliased as CODE and NAME, serialised to JSON for the given
		// category and organisation.
		String sql = "SELECT CNO CODE,CVALUE NAME FROM TS_CODE WHERE CATEGORYNO='"+escapeSql(codeCategory)+"' AND ORG_ID='"+escapeSql(orgId)+"'";
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);
		return 88;
	}
	
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);
		String cno = ac.getHttpRequest().getParameter("CNO");
		String catNo = ac.getHttpRequest().getParameter("CATEGORYNO");
		String[] cnos =null;
		if(cno!=null){
			cnos = cno.split(",");
		}
		String[] catNos = null;
		if(catNo!=null){
			catNos = catNo.split(",");
		}
		// CNO and CATEGORYNO are parallel comma lists, and index advances only for non-empty
		// codes; e.g. CNO "A,,B" with CATEGORYNO "X,Y" deletes (A,X) then (B,Y). CATEGORYNO needs
		// one entry per non-empty code, in the same order.
		int index =0;
		if(cnos!=null){
			for(String key : cnos){
				if(!"".equals(key)){
					int  result = 0;
					po = new DBDYPO("TS_CODE","CNO,CATEGORYNO");
					po.set("CNO", key);
					po.set("CATEGORYNO", catNos[index++]);
					result = DBDYDao.delete(ac.getConnection(), po);
					// The loop stops at the first delete that affects no row and returns 0;
					// earlier deletes in the same request were already run and logged, and the
					// cache is not cleared.
					if(result == 0){
						setMessage(ac, "删除代码号 "+key+" 出错，请稍候再试");
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),
								key, "delete", "删除系统代码失败!");
						return 0;
					}else{
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(),
								key, "delete", "删除系统代码成功!");
					}
				}
			}
		}
		CodeNameConvert.clearCache("SYSCODE");
		setMessage(ac, "删除成功");
		return 88; 
	}

	public int goTo(ActionContext ac) throws Exception {
		String cmd = ac.getHttpRequest().getParameter("CMD");
		DBDYPO po = new DBDYPO("TS_CODE","CNO,CATEGORYNO",ac.getHttpRequest());
		// CMD "Q" only opens the tab page with the request's key fields bound; no record is read.
		if("Q".equals(cmd)){
			ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/syscode_main_tab.html");
			ac.setObjValue("SYSCODE_BEAN", po);
			return 1; 
		}
		String categoryno = ac.getHttpRequest().getParameter("CATEGORYNO");
		String cno = ac.getHttpRequest().getParameter("CNO");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/syscode_edit.html");
		// A non-empty CNO means editing: the row is loaded by its key, which must exist since
		// element 0 is taken, and the parent's CVALUE from the same category is added as
		// PARENT_NAME, or "" when none is found.
		if(cno!=null && !"".equals(cno)){
			// Read-only resources need right 1 to view an existing code; otherwise right 4 is
			// required, the same one save() checks for updates.
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
				checkAuth(ac, authFuncNo, 1);
			}else
				checkAuth(ac, authFuncNo, 4);
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			Object parentName = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT CVALUE FROM TS_CODE WHERE CNO='"+escapeSql(po.get("PARENTNO"))+"' and CATEGORYNO='"+escapeSql(categoryno)+"'");
			if(parentName == null) parentName = "";
			po.set("PARENT_NAME", parentName);
			po.setCmd("U");
		} else {
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
		}
		String jsonString = po2JsonString(po);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88; 
	}

	public int insertExportData(ActionContext ac) throws Exception {
		return 1; 
	}	
	// Doubles single quotes so a value can sit inside a quoted SQL literal; null stays null
	private static String escapeSql(Object value){
		return value == null ? null : value.toString().replace("'", "''");
	}
	// Escapes a value for a single-quoted string literal in script; null reads "null" as before
	private static String escapeJs(Object value){
		return StringEscapeUtils.escapeJavaScript(String.valueOf(value));
	}
	/**
	 * Field names pass through a set so each appears once; null values become "" and a fixed
	 * "result" entry is added for the caller.
	 */
	private String po2JsonString(DBDYPO po){
		Set fieldSet = new HashSet();
		for(Object s : po.getFieldList()){
			fieldSet.add(s);
		}
		JSONObject jsonObject = new JSONObject();
		String value;
		for(Object s : fieldSet){
			value = po.get(s.toString())==null?"":po.get(s.toString()).toString();
			jsonObject.put(s.toString(), value);
		}
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}
	private String list2ZTreeString(List<DBDYPO> list,DBDYPO cat){
		JSONArray jsonArray = new JSONArray();
		// The category itself becomes the root node with pId "-1"; codes whose PARENTNO equals the
		// category's CNO attach beneath it by id/pId matching.
		JSONObject pObj = new JSONObject();
		pObj.put("id", cat.get("CNO"));
		pObj.put("pId", "-1");
		pObj.put("name", cat.get("CNAME"));
		pObj.put("isParent", "true");
		jsonArray.add(pObj);
		if(list==null) return jsonArray.toString();
		for(DBDYPO po : list){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("CNO"));
			jsonObject.put("pId", po.get("PARENTNO"));
			// Labels show value then code, e.g. CVALUE "Male" with CNO "1" gives "Male(1)".
			jsonObject.put("name", po.get("CVALUE") + "(" + po.get("CNO") + ")");
			jsonObject.put("click", "getCodeObject('" + escapeJs(po.get("CNO")) +"','"+ escapeJs(po.get("CATEGORYNO")) +"')");

			jsonArray.add(jsonObject);			
		}
		System.out.println(jsonArray.toString());
		return jsonArray.toString();
	}
	private String list2ZTreeStringWithPopTree(List<DBDYPO> list,DBDYPO cat){
		JSONArray jsonArray = new JSONArray();
		JSONObject pObj = new JSONObject();
		pObj.put("id", cat.get("CNO"));
		pObj.put("pId", "-1");
		pObj.put("name", cat.get("CNAME"));
		pObj.put("isParent", "true");
		// Unlike the editing tree, the root here is clickable too, so the category itself can be
		// picked as a parent.
		pObj.put("click", "getParentInfo('" +escapeJs(cat.get("CNO"))+"','"+escapeJs(cat.get("CNAME"))+"')");
		jsonArray.add(pObj);
		if(list==null) return jsonArray.toString();
		for(DBDYPO po : list){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", po.get("CNO"));
			jsonObject.put("pId", po.get("PARENTNO"));
			jsonObject.put("name", po.get("CVALUE") + "(" + po.get("CNO") + ")");
			// The handler receives the code and the same "value(code)" label shown on the node,
			// each escaped for a single-quoted script literal.
			jsonObject.put("click", "getParentInfo('" +escapeJs(po.get("CNO"))+"','"+escapeJs(po.get("CVALUE"))+"("+escapeJs(po.get("CNO"))+
					")')");
			jsonArray.add(jsonObject);			
		}
		return jsonArray.toString();
	}
}
