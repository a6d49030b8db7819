/*
 * Manages field metadata rows in TB_FIELD, each grouped under a table type in TBLTYPE, and keeps
 * cached templates of that table type in step. save and delete change rows and then call
 * clearCached, which removes the cache entries of each TB_TPL template with the affected TBLTYPE.
 * goTo prepares the edit page, query builds list SQL into querySql, and two lookup methods print
 * JSON lists straight to the HTTP response. queryFieldsByTable reads live column definitions
 * through JDBC metadata, optionally from another named connection. save writes through the private
 * insert and update helpers, which run their own checkAuth before touching the database.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.GenID;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.cache.CachedFactory;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBTypeUtil;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Title: MetadataServices.java
 * @Package com.elnolia.platform.system.services
 */
@Service(name = "form.metadata", description = "元数据服务类")
public class MetadataServices extends BusinessServices {


	private UserBean userpo = null;
	/**
	 * Set only by insert; save reads it to choose insert or update as the log action.
	 */
	private boolean isAdd = false;

	/**
	 * 授权功能号
	 */
	private static final String AUTH_FUNC_NO = "form.metadata";
	/**
	 * 表名
	 */
	private static final String TABLE_NAME = "TB_FIELD";
	/**
	 * 关联字段
	 */
	private static final String KEY_FIELD = "FLDID";
	/**
	 * 功能名
	 */
	private static final String FUNC_NAME = "元数据";

	/**
	 * 初始化方法
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 1);
		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/metadata_main.html");
		return 1;
	}

	/**
	 * 保存元数据
	 * @param  ac  ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public int save(ActionContext ac) throws Exception{
		userpo = getSessionUser(ac);
		// TBLTYPE names the table type whose template cache is cleared after a successful save.
		String tableName = ac.getHttpRequest().getParameter("TBLTYPE");
		HttpServletRequest request = ac.getHttpRequest();
		DBDYPO po = new DBDYPO(TABLE_NAME, KEY_FIELD,request);
		
		//校验规则
		String[] checkRules = request.getParameterValues("CHECKRULE");
		// ArrayUtils.toString renders the selected rules as {a,b}, or the empty string when no
		// CHECKRULE was sent; stripping the first and last characters stores a,b, and an empty
		// array's {} ends as the empty string.
		String checkRule = ArrayUtils.toString(checkRules,"");
		
		if (StringUtils.isNotEmpty(checkRule)) {
			checkRule = checkRule.substring(1,checkRule.length()-1);
		}
		
		po.set("CHECKRULE", checkRule);
		
		int result = 0;
		// A inserts with ENABLED forced to 1, U updates, and any other CMD leaves result at 0; the
		// attachment saves below run before result is checked and use FLDID, which insert has
		// already replaced with a new key on adds.
		if ("A".equals(po.get("CMD"))) {
			po.set("ENABLED", "1");
			result = this.insert(ac, po);
		} else if ("U".equals(po.get("CMD"))) {
			result = this.update(ac, po);
		}
		
		// 保存上传文件
		saveAttachFile(ac, "FILENAME1", po.get(KEY_FIELD).toString(), TABLE_NAME);
		// 保存上传文件
		saveAttachFile(ac, "FILENAME2", po.get(KEY_FIELD).toString(), TABLE_NAME);

		super.pid = po.get(KEY_FIELD).toString();
		
		if (result == 0) {
			setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE",new String[]{FUNC_NAME}));
			super.log(ac, "W",Constants.SYS_SYSTEM_TYPE, po.getTableName(),pid, isAdd ? "insert" : "update",MessageService.getMessage("MSG_SAVE_FAILURE",FUNC_NAME));
			return 0;
		} else {
			setMessage(ac,MessageService.getMessage("MSG_SAVE_SUCCESS",FUNC_NAME));
			super.log(ac, "I",Constants.SYS_SYSTEM_TYPE, po.getTableName(),pid, isAdd ? "insert" : "update",MessageService.getMessage("MSG_SAVE_SUCCESS",FUNC_NAME));
		}
		// Reached only after a successful write, so a failed save leaves the cached templates
		// alone.
		clearCached(ac, tableName);
		return 88;
	}

	/**
	 * 插入
	 * @param ac
	 * @param po
	 * @return
	 * @throws Exception
	 */
	private int insert(ActionContext ac, DBDYPO po) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 2);
		isAdd = true;
		setAddInfo(ac, po);
		// The key is generated after setAddInfo and replaces any FLDID sent from the form.
		po.set(KEY_FIELD, GenID.genIdString("T", 20));
		return DBDYDao.insert(ac.getConnection(), po);
	}

	/**
	 * 更新
	 * @param ac
	 * @param po
	 * @return
	 * @throws Exception
	 */
	private int update(ActionContext ac, DBDYPO po) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 4);
		setUpdateInfo(ac, po);
		return DBDYDao.update(ac.getConnection(), po);
	}

	/**
	 * 查询元数据
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public int query(ActionContext ac) throws Exception{
		checkAuth(ac, AUTH_FUNC_NO, 1);
		StringBuffer sql = new StringBuffer();
		String fldCaption = request.getParameter("FLDCAPTION");
		String tblType = request.getParameter("TBLTYPE");
		
		sql.append("SELECT * FROM " + TABLE_NAME + " WHERE 1=1");
		
		if (StringUtils.isNotBlank(fldCaption)) {
			sql.append(" AND FLDCAPTION LIKE '%" + escapeSql(fldCaption) + "%'");
		}
		if (StringUtils.isNotBlank(tblType)) {
			sql.append(" AND TBLTYPE = '" + escapeSql(tblType) + "'");
		} else {
			// Without a table type the 1=2 condition yields an empty list instead of the metadata
			// of every table.
			sql.append(" AND 1=2");
		}

		// Nothing is executed here; the SQL is left in querySql, and code-to-name conversions are
		// registered for ENABLED and DATATYPE.
		super.querySql = sql.toString();
		addNameCodeConvert("ENABLED",CodeNameConvert.getCachedData("SYSCODE", "YN"), "U");
		addNameCodeConvert("DATATYPE",CodeNameConvert.getCachedData("SYSCODE", "METADATA_TYPE"), "U");
		return 88;
	}

	/**
	 * 根据表名查询该表对应的元数据信息
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public int queryMetadataByTable(ActionContext ac) throws Exception {
		String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
		
		// A blank TABLE_NAME returns without writing anything to the response.
		if (StringUtils.isBlank(tableName)) {
			return 88;
		}
		
		StringBuffer sql = new StringBuffer();
		// Columns are aliased CODE and NAME so the printed JSON holds code/name pairs for the
		// table type.
		sql.append("SELECT FLDNAME CODE,FLDCAPTION NAME FROM " + TABLE_NAME + " WHERE 1=1");
		
		if (StringUtils.isNotBlank(tableName)) {
			sql.append(" AND TBLTYPE = '" + escapeSql(tableName) + "'");
		}

		List<DBDYPO> poList = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		ac.getHttpResponse().getWriter().print(FastJsonUtil.dbdypoList2JsonString(poList));
		return 88;
	}
	
	/**
	 * 查询表的相关字段
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public int queryFieldsByTable(ActionContext ac) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 1);
		String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
		String connId = ac.getHttpRequest().getParameter("CONN_ID");
		String schema = ac.getHttpRequest().getParameter("SCHEMA");
		
		// With connection type 2 the schema argument is dropped, so columns are matched without a
		// schema filter.
		if (DBConn.getConnectionType(true) == 2) {
			schema = null;
		}
		
		//不是从系统的数据库元数据读取元数据
		if (StringUtils.isNotBlank(connId) && !connId.equals("SimpledbService")) {
			DBConn.closeConnection(ac.getConnection());
			ac.setConection(DBConn.getConnection(connId));
		}
		
		if (StringUtils.isEmpty(tableName)) {
			return 88;
		}
		
		//如果传过来的是schema.tableName
		if (tableName.indexOf('.') > 0) {
			tableName = tableName.split("\\.")[1];
		}
		
		ResultSet rs = null;
		List<DBDYPO> poList = new ArrayList<DBDYPO>();
		
		try {
			// getColumns filters by the connection's catalog, the upper-cased schema or none, and
			// the trimmed table name, with no column-name filter.
			rs = ac.getConnection().getMetaData().getColumns(ac.getConnection().getCatalog(), schema==null?null:schema.toUpperCase(), tableName.trim(), null);
			while (rs.next()) {
				DBDYPO po = new DBDYPO();
				po.set("CODE", rs.getString("COLUMN_NAME").toUpperCase());
				// An empty REMARKS falls back to the upper-cased column name, so every entry has a
				// display NAME.
				po.set("NAME", StringUtils.isEmpty(rs.getString("REMARKS")) ? rs.getString("COLUMN_NAME").toUpperCase() : rs.getString("REMARKS"));
				po.set("DATA_TYPE", DBTypeUtil.getType(rs.getInt("DATA_TYPE")));
				po.set("COLUMN_SIZE", rs.getInt("COLUMN_SIZE"));
				po.set("IS_NULLABLE", rs.getString("IS_NULLABLE"));
				poList.add(po);
			}
		} catch (Exception e) {
			// Errors are only logged, so the response still gets whatever columns were collected
			// before the failure, possibly an empty list.
			logger.error("出错了", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.error("出错了", e);
			}
		}
		ac.getHttpResponse().getWriter().print(FastJsonUtil.dbdypoList2JsonString(poList));
		return 88;
	}
	
	
	/**
	 * 删除元数据
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public int delete(ActionContext ac) throws Exception{
		checkAuth(ac, AUTH_FUNC_NO, 8);
		// FLDID may hold several comma-separated keys; empty pieces are skipped.
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);
		String keys [] = null;
		if(key != null){
			keys = key.split(",");
		}
		if(keys!=null){
			for(String k:keys){
				if("".equals(k)) continue;
				po = new DBDYPO(TABLE_NAME,KEY_FIELD);
				po.set(KEY_FIELD,k);
				
				// TBLTYPE is read before the delete, while the row still exists, so clearCached
				// knows which templates to evict.
				DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), po);
				String tableName = "";
				
				if(pos != null && pos.length > 0){
					tableName = pos[0].get("TBLTYPE").toString();
				}
				
				int result = DBDYDao.delete(ac.getConnection(), po);
				// The first failure sets the message and returns 0, leaving the remaining keys
				// unprocessed.
				if (result==0){
					setMessage(ac,MessageService.getMessage("MSG_DEL_FAILURE",FUNC_NAME,k));
					super.log(ac, "W",Constants.SYS_SYSTEM_TYPE, po.getTableName(),k, "delete",MessageService.getMessage("MSG_DEL_FAILURE",FUNC_NAME));
					return 0;
				}else{
					super.log(ac, "I",Constants.SYS_SYSTEM_TYPE, po.getTableName(),k, "delete",MessageService.getMessage("MSG_DEL_SUCCESS",FUNC_NAME));
				}
				// Cache clearing runs once per deleted key, so keys sharing a table type clear its
				// templates repeatedly.
				if (StringUtils.isNotBlank(tableName)) {
					clearCached(ac, tableName);
				}
			}
		}
		setMessage(ac,MessageService.getMessage("MSG_DEL_SUCCESS",FUNC_NAME));
		return 88;
	}
	/**
	 * 到编辑页面
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public int goTo(ActionContext ac) throws Exception{
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);

		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/metadata_edit.html");
		DBDYPO po = new DBDYPO(TABLE_NAME,KEY_FIELD,ac.getHttpRequest());

		// An existing FLDID loads that row and marks it U; otherwise CMD is A and the requested
		// TBLTYPE is put into the blank row.
		if (key!=null && !"".equals(key)){
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
				checkAuth(ac, AUTH_FUNC_NO, 1);
			}else{
				checkAuth(ac, AUTH_FUNC_NO, 4);
			}
			po = DBDYDao.selectByID(ac.getConnection(), po)[0]; 
			po.setCmd("U");			
		}else{
			checkAuth(ac, AUTH_FUNC_NO, 2);
			po.setCmd("A");
			po.set("TBLTYPE", ac.getHttpRequest().getParameter("TBLTYPE"));
		}

		// The page gets the row under TB_FIELD_BEAN, built from TABLE_NAME.
		ac.setObjValue(TABLE_NAME+"_BEAN", po);
		
		return 1;
	}
	
	/**
	 * Overrides the base export hook with no work, returning 1.
	 */
	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}
	
	/**
	 * 清除指定表对应模板的缓存
	 */
	public void clearCached(ActionContext ac, String tableName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM TB_TPL WHERE TBLTYPE='").append(escapeSql(tableName)).append("'");
		List<DBDYPO> poList = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		for (DBDYPO po : poList) {
			StringBuilder cachedKey = new StringBuilder();
			// Cache keys are TPLNAME.ACTTYPE; a template named userForm with ACTTYPE edit has the
			// entry userForm.edit deleted.
			cachedKey.append(po.get("TPLNAME")).append(".").append(po.get("ACTTYPE"));
			
			CachedFactory.getCached().delete(cachedKey.toString());
		}
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubling each single quote keeps the value inside one SQL string literal, e.g. it's
		// becomes it''s; a null argument becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

}
