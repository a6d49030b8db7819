/*
 * Serves employee administration actions, keeping TS_EMPLOYEE rows in step with TB_PERSON,
 * TB_PERSON_ORG, TS_OP and TS_USER_HEADPHOTO. Page actions put a FORMNAME and request values into
 * the ActionContext and return 1. Data actions either build SQL into the inherited querySql for
 * commonQuery, or write JSON straight to the response, and then return 88. Most actions that take
 * CONN_ID close the context connection and install another one first, so every later DAO call
 * through ac.getConnection() uses that data source. Save creates the person row before the
 * employee row, then stores the head photo and org links; delete removes the employee and then its
 * dependent rows.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.form.FormUtil;
import com.elnolia.platform.util.FormSqlUtil;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.frameext.simpledb.page.JdbcPage;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.core.FrameworkConstant;
import com.xmzy.framework.service.MessageService;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <li>说明：用户管理服务</li>
 * 
 */
@Service(name = "sso.employee" , description = "职员管理")
public class EmployeeService extends BusinessServices{

	/**权限模块代码*/
	private static final String AUTH_FUNC_NO="sso.employee";
	
	/**表名*/
	private static final String TABLE_NAME="TS_EMPLOYEE";
	
	/**人员信息表*/
	private static final String TABLE_NAME_PERSON="TB_PERSON";
	
	/**操作方式*/
	private static final String CMD="CMD";
	
	/**跳转到前台的名称*/
	private static final String FORMNAME="FORMNAME";
	
	/**
	 * 程序初始化
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int init(ActionContext ac) throws Exception {
		// The module code doubles as the tab marker that the main page reads.
		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		ac.setStringValue(FORMNAME, "com/elnolia/platform/security/form/employee_main.html");
		// MODEL_KEY is passed through unchanged so the main page keeps the caller's model.
		ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
		return 1;
	}

	/**
	 * 根据组织查询职员
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int query(ActionContext ac) throws Exception {
		String tableName=ac.getHttpRequest().getParameter("TABLE_NAME");
		String connId=ac.getHttpRequest().getParameter("CONN_ID");
		DBDYPO po=new DBDYPO(DBDYPO.getTableAliasName(tableName),"",ac.getHttpRequest(),true);
		String orgId=ac.getHttpRequest().getParameter("ORG_ID");
		String init=ac.getHttpRequest().getParameter("INIT");
		ac.getHttpRequest().getParameter("FOREIGN_KEY");
		// A CONN_ID other than SimpledbService replaces the context connection, so the query runs
		// against that source.
		if (StringUtils.isNotBlank(connId) && (!"SimpledbService".equals(connId))) {
			DBConn.closeConnection(ac.getConnection());
			Connection conn = DBConn.getConnection(connId);
			ac.setConection(conn);
		}
		StringBuffer sql = new StringBuffer();
		// The join to TB_PERSON_ORG repeats an employee once per org row; DISTINCT collapses those
		// repeats, so an employee in two departments is listed once.
		sql.append("SELECT DISTINCT E.* FROM ").append(BusinessServices.sqlName(tableName)).append(" E,TB_PERSON_ORG EO WHERE E.EMPLOYEE_ID=EO.PERSON_ID");
		// INIT=TRUE adds an always-false condition, so the first page load returns an empty list
		// while keeping the same SQL shape.
		if ("TRUE".equals(init)) {
			sql.append(" AND 1=2");
		}
		String sqlCondition=FormSqlUtil.getSelectedQuerySql(ac, po);
		sql.append(sqlCondition);
		// One ORG_ID matches either the org or the department column, so picking a department also
		// finds employees linked to it only as DEPT_ID.
		if (StringUtils.isNotBlank(orgId)) {
			sql.append(" and (EO.ORG_ID='").append(sqlLiteral(orgId)).append("' or EO.DEPT_ID='").append(sqlLiteral(orgId)).append("')");
		}
		// Everyone except the super user is also limited to the session's org code, on top of any
		// ORG_ID filter.
		if (!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			sql.append(" and (EO.ORG_ID='").append(sqlLiteral(SessionUtil.getOrgCode(ac))).append("' or EO.DEPT_ID='").append(sqlLiteral(SessionUtil.getOrgCode(ac))).append("')");
		}
		sql.append(BusinessServices.order(ac, "", ""));
		// The SQL is only stored in the inherited querySql here and is run later by commonQuery,
		// as popQueryEmp does straight after this call.
		querySql = sql.toString();
		FormUtil.code2Name(this, ac, TABLE_NAME, "sso.employee.list", "LT", "SYSCODE");
		return 88;
	}
	
	/**
	 * 查询用户列表
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int queryEmployee(ActionContext ac) throws Exception {
		// Lists login accounts joined to their employee rows, limited to accounts whose APP_CODE
		// contains the current application code.
		String appCode=FrameworkConstant.getAppCode();
    	StringBuffer sql = new StringBuffer();
		sql.append("SELECT OP.OPNO, OP.OPNAME, OP.USERTYPE, OP.ORGCODE, EMP.MANAGETYPE, EMP.SEX FROM TS_OP OP, TS_EMPLOYEE EMP ");
		sql.append("WHERE OP.PERSON_ID = EMP.EMPLOYEE_ID AND OP.APP_CODE LIKE '%" + appCode + "%' ");
		
		String opno = request.getParameter("OPNO");
		// OPNO and OPNAME are prefix matches, so "ad" finds "admin"; ORGCODE below is an exact
		// match.
		if (!StringIsNullOrEmpty(opno)){
			sql.append("AND OP.OPNO LIKE '" + sqlLiteral(opno) + "%' ");
		}
		
		String opname = request.getParameter("OPNAME");
		if (!StringIsNullOrEmpty(opname)){
			sql.append("AND OP.OPNAME LIKE '" + sqlLiteral(opname) + "%' ");
		}
		
		String orgcode = request.getParameter("ORGCODE");
		if (!StringIsNullOrEmpty(orgcode)){
			sql.append("AND OP.ORGCODE = '" + sqlLiteral(orgcode) + "' ");
		}
		Connection conn=null;
    	try {
    		// A separate SSOdbService connection is opened here and closed in finally, leaving the
    		// context connection untouched.
    		conn=DBConn.getConnection("SSOdbService");
    		int pageNumber = BaseConstants.getQueryPageNumber(ac);
    		int pageSize = BaseConstants.getQueryPageSize(ac);
    		JdbcPage jp = DBDYDao.select2JdbcPage(conn, sql.toString(), pageNumber, pageSize);
			String jsonString=FastJsonUtil.jdbcPage2JsonString(jp);
			// SEX codes in the paged JSON are replaced by their names from the cached SYSCODE
			// table before the JSON is written.
			DBDYPO codePo=CodeNameConvert.getCachedData("SYSCODE", "SEX");
			jsonString=FastJsonUtil.replaceCodeWithName(jsonString, "SEX", codePo);
			ac.getHttpResponse().getWriter().write(jsonString);
		} catch (Exception e) {
			// On failure the error goes to MessageService, nothing is written, and the method
			// still returns 88.
			MessageService.errString("", e);
		} finally {
			DBConn.closeConnection(conn);
		}
		return 88;
	}
	
	/**
	 * 弹出职员选择页面
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int popEmp(ActionContext ac) throws Exception
	{
		// Copies the caller's selection settings (already chosen ids, input field ids, the limit
		// and the callback) into BEAN, so the employee picker page can return its choice to the
		// opener.
		request=ac.getHttpRequest();
		DBDYPO po=new DBDYPO();
		po.set("SELECTED_EMP_ID", request.getParameter("SELECTED_EMP_ID"));
		po.set("EMP_CODE_INPUT", request.getParameter("EMP_CODE_INPUT"));
		po.set("EMP_NAME_INPUT", request.getParameter("EMP_NAME_INPUT"));
		po.set("MAX_SELECTED_EMP", request.getParameter("MAX_SELECTED_EMP"));
		po.set("POP_SOURCE", request.getParameter("POP_SOURCE"));
		po.set("CALLBACK", request.getParameter("CALLBACK"));
		ac.setObjValue("BEAN", po);
		ac.setStringValue("MODEL_KEY", "sso.employee.poplist");
		ac.setStringValue(FORMNAME, "com/elnolia/platform/common/form/emp_select.html");
		return 1;
	}
	
	/**
	 * 弹出页面中查询用户列表
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int popQueryEmp(ActionContext ac) throws Exception
	{
		// query fills querySql with the org-filtered SQL, and commonQuery then runs it with false.
		query(ac);
		commonQuery(ac,false);
		return 88;
	}
	
	/**
	 * 获取前台的外键和值拼接
	 * @param ac
	 * @return
	 */
	private String getForeignKeyAndValue(ActionContext ac) {
		// Collects every request parameter named FOREIGN_KEY_<column> as "<column>,<value>". For
		// example, FOREIGN_KEY_EMPLOYEE_ID=P001 gives "EMPLOYEE_ID,P001".
		Enumeration<String> names=ac.getHttpRequest().getParameterNames();
		StringBuilder sb=new StringBuilder();
		String foreignKeyPrefix="FOREIGN_KEY_";
		while(names.hasMoreElements()){
			String name=names.nextElement();
			// indexOf(...)==0 keeps only names that start with the prefix, not names that merely
			// contain it.
			if(StringUtils.isNotBlank(name)&&name.indexOf(foreignKeyPrefix)==0){
				sb.append(name.substring(foreignKeyPrefix.length())).append(",");
				sb.append(ac.getHttpRequest().getParameter(name));
			}
		}
		return sb.toString();
	}
	
	/**
	 * 跳转到编辑页面tab视图
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int goToEditTabList(ActionContext ac) throws Exception {
		// Passes the table, foreign key and model key on to the tab list page, which later calls
		// queryEditTabList with them.
		ac.setStringValue(FORMNAME, "com/elnolia/sso/user/form/edit_tab_list.html");
		ac.setStringValue("TABLE_NAME", ac.getHttpRequest().getParameter("TABLE_NAME"));
		ac.setStringValue("FOREIGN_KEY", ac.getHttpRequest().getParameter("FOREIGN_KEY"));
		ac.setStringValue("FOREIGN_KEY_VALUE", ac.getHttpRequest().getParameter("FOREIGN_KEY_VALUE"));
		ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
		return 1;
	}
	/**
	 * 根据外键显示内容
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int queryEditTabList(ActionContext ac) throws Exception {
		String tableName=ac.getHttpRequest().getParameter("TABLE_NAME");
		String connId=ac.getHttpRequest().getParameter("CONN_ID");
		// Whether a foreign key filter is applied depends on parameters named
		// FOREIGN_KEY_<column>, not on a FOREIGN_KEY parameter.
		String foreignKeyAndValue =getForeignKeyAndValue(ac) ;
		if (StringUtils.isNotBlank(connId) && (!"SimpledbService".equals(connId))) {
			DBConn.closeConnection(ac.getConnection());
			Connection conn = DBConn.getConnection(connId);
			ac.setConection(conn);
		}
		StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(BusinessServices.sqlName(tableName)).append(" WHERE 1=1");
		// With no foreign key parameter, every row of the table is listed.
		if (StringUtils.isNotBlank(foreignKeyAndValue)) {
			String foreignKey=foreignKeyAndValue.split(",")[0];
			// Only the first two comma parts are used as column and value, so a value with its own
			// comma is cut off at that comma.
			String foreignKeyValue=foreignKeyAndValue.split(",").length>1?foreignKeyAndValue.split(",")[1]:"";
			// A foreign key with a blank value returns no rows, so a new parent record shows an
			// empty tab instead of every row.
			if (StringUtils.isBlank(foreignKeyValue)) {
				sql.append(" AND 1=2") ;
			}else{
				sql.append(" AND ").append(BusinessServices.sqlName(foreignKey)).append(" = '").append(sqlLiteral(foreignKeyValue)).append("'");
			}	
		}
		sql.append(BusinessServices.order(ac, "", ""));
		querySql = sql.toString();
		commonQuery(ac,true);
		return 88;
	}
	
	/**
	 * 人员信息字段设置
	 * @param p
	 * @return
	 */
	public static DBDYPO setPerson(DBDYPO p) {
		// Maps the employee fields onto TB_PERSON columns, such as SEX to GENDER, MOBILE to MPHONE
		// and TITLE to REMARK. PERSON_ID takes EMPLOYEE_ID, which is how the two rows stay linked.
		DBDYPO personPo=new DBDYPO("TB_PERSON","PERSON_ID");
		personPo.set("PERSON_ID", p.get("EMPLOYEE_ID"));
		personPo.set("GENDER", p.get("SEX"));
		personPo.set("PERSON_NAME", p.get("EMPLOYEE_NAME"));
		personPo.set("BIRTHDAY", p.get("BIRTHDAY"));
		personPo.set("IDCARD", p.get("IDCARD"));
		personPo.set("MPHONE", p.get("MOBILE"));
		personPo.set("EMAIL", p.get("EMAIL"));
		personPo.set("REMARK", p.get("TITLE"));
		personPo.set("NATION", p.get("NATIVE_CODE"));
		// DATASOURCE is always set to 1 for person rows created or updated from this service.
		personPo.set("DATASOURCE", 1);
		return personPo;
	}
	
	/**
	 * 保存用户
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int save(ActionContext ac) throws Exception 
	{
		// result stays 0 if TABLE_NAME resolves to a blank table name, so that case ends in the
		// save-failure message.
		int result = 0;
		String tableAliasName = ac.getHttpRequest().getParameter(
				"TABLE_NAME");

		String tableName = DBDYPO.getTableNameByAliasName(tableAliasName);
		String connId = ac.getHttpRequest().getParameter("CONN_ID");
		String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");
		String primaryKey = ac.getHttpRequest().getParameter("PRIMARYKEY");
		// Unlike the other actions, this also treats the literal string "null" as no connection
		// id.
		if (StringUtils.isNotBlank(connId)
				&& (!"SimpledbService".equals(connId))
				&& !"null".equals(connId)) {
			DBConn.closeConnection(ac.getConnection());
			Connection conn = DBConn.getConnection(connId);
			ac.setConection(conn);
		}
		if (StringUtils.isNotBlank(tableName)) {
			DBDYPO po = new DBDYPO(tableAliasName,primaryKey,ac.getHttpRequest(), true);
			
			// Strips a "<schema>." prefix, so with schema SSO the table SSO.TS_EMPLOYEE becomes
			// TS_EMPLOYEE. A TABLESCHEMA value must be sent, or indexOf fails on null.
			if (tableName.indexOf(schema) > -1) {
				po.setTableName(tableName.substring(schema.length() + 1));
			}
			// Strips the alias prefix from the key; with alias A, "A.EMPLOYEE_ID" becomes
			// "EMPLOYEE_ID", which the guard below needs.
			if (StringUtils.isNotBlank(primaryKey) && primaryKey.indexOf(tableAliasName)>-1) {
			   primaryKey=primaryKey.substring(tableAliasName.length()+1);
			}
			//只保存职员表的职员
			if (!TABLE_NAME.equalsIgnoreCase(po.getTableName()) || !"EMPLOYEE_ID".equalsIgnoreCase(primaryKey)) {
				setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
				return 0;
			}
			// A non-blank key value means an existing employee, so the person row is updated first
			// and the result comes from the employee update only.
			if (po.get(primaryKey) != null
					&& StringUtils.isNotBlank(po.get(primaryKey).toString())) {
				//按照添加人员的外键，更新人员信息表
				DBDYPO personPo=setPerson(po);
				DBDYDao.update(ac.getConnection(), personPo);
				
				result = DBDYDao.update(ac.getConnection(),po);
			} else {
				// A new employee gets a generated id with prefix P before setPerson runs, so the
				// person row and the employee row share it.
				po.set(primaryKey.toUpperCase(), genIdString("P",20));
				setAddInfo(ac, po);
				
				//先往人员信息表中添加数据
				DBDYPO personPo=setPerson(po);
				// The person row is inserted before the employee row, and the employee insert
				// decides the result.
				DBDYDao.insert(ac.getConnection(), personPo);
				result = DBDYDao.insert(ac.getConnection(), po);
			}
			if (result == 1) {
				// 上传处理
				result=saveHeadImage(ac,po.get("EMPLOYEE_ID").toString());
				if (result==0) {
					setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
					return 0;
				}else{
					// 添加组织
					String orgOp=ac.getHttpRequest().getParameter("ORG_OP");
					// Org links are rewritten only when ORG_OP is "1"; otherwise the existing
					// TB_PERSON_ORG rows stay as they are.
					if ("1".equals(orgOp)) {
						result=addOrgInfo(ac,po.get("EMPLOYEE_ID").toString());
					}
				}
		    }
		}
		if (result == 0) {
			setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
			return 0;
		} else {
			setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS"));
		}
		return 88;
	}
	/**
	 * 保存任职的组织结构
	 * @param ac
	 * @param personId
	 * @return
	 * @throws Exception
	 */
	private int addOrgInfo(ActionContext ac,String personId) throws Exception {
		// ORG_ID, DEPT_ID and POST_ID are parallel arrays: entry i of each forms one link, so
		// DEPT_ID and POST_ID need at least as many entries as ORG_ID.
		String[] orgIds=ac.getHttpRequest().getParameterValues("ORG_ID");
		String[] deptIds=ac.getHttpRequest().getParameterValues("DEPT_ID");
		String[] postIds=ac.getHttpRequest().getParameterValues("POST_ID");
		//删除原有部门
		executeUpdate(ac.getConnection(), "DELETE FROM TB_PERSON_ORG WHERE PERSON_ID=?", personId);
		int result=0;
		//选中的默认单位和默认用户不删除
		String opSql="SELECT ORGCODE,OPNO FROM TS_OP WHERE PERSON_ID='"+sqlLiteral(personId)+"'";
		// Login accounts of this person are loaded so that any account whose org is still
		// submitted can be marked IS_CLEAR=NO in memory.
		List<DBDYPO> opList=DBDYDao.selectBySQL2List(ac.getConnection(), opSql);
		if (orgIds!=null) {
			for (int i=0;i<orgIds.length;i++) {
				for (DBDYPO p:opList) {
					if (orgIds[i].equals(p.get("ORGCODE"))) {
						p.set("IS_CLEAR", "NO");
					}
				}
				DBDYPO p=new DBDYPO("TB_PERSON_ORG", "PERSON_ORG_ID");
				p.set("PERSON_ORG_ID", genIdString("EO", 20));
				p.set("PERSON_ID", personId);
				p.set("ORG_ID", orgIds[i]);
				p.set("DEPT_ID", deptIds[i]);
				p.set("POST_ID", postIds[i]);
				// Each link gets its own generated id with prefix EO; a failed insert throws and
				// stops the save.
				result=DBDYDao.insert(ac.getConnection(), p);
				if (result==0) {
					throw new Exception("添加用户组织机构失败");
				}
			}
		}
		// Accounts whose ORGCODE is no longer among the submitted orgs have it set to NULL. For
		// example, with accounts in orgs A and B and only A submitted, the B account loses its
		// org.
		if (opList.size()>0) {
			for (DBDYPO p:opList) {
				if (!"NO".equals(p.get("IS_CLEAR"))) {
					executeUpdate(ac.getConnection(), "UPDATE TS_OP SET ORGCODE=NULL WHERE OPNO=?",
							String.valueOf(p.get("OPNO")));
				}
			} 
		}else{
			// Both branches return 1, so the caller's result only changes when an exception is
			// thrown.
			return 1;
		}
		return 1;
	}
	
	/**
	 * 上传头像
	 * @param ac
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	private int saveHeadImage(ActionContext ac,String userId) throws Exception {
    	int result=0;
    	// PHOTOS carries the file name plus a marker: blank, or containing "--old", means the
    	// stored photo is kept and 1 is returned; "--new" is removed to get the real temp file
    	// name.
    	String filename=ac.getHttpRequest().getParameter("PHOTOS");
    	if (StringUtils.isNotBlank(filename)) {
			if (filename.indexOf("--old")>-1) {
				return 1;
			}
			filename=filename.replace("--new", "");
		}else{
			return 1;
		}
    	String imgFilePath = ac.getHttpSession().getServletContext().getRealPath("tmpfiles");
		//头像文件只取自临时文件夹
		if (!Paths.get(imgFilePath+File.separator+filename).normalize().startsWith(Paths.get(imgFilePath+File.separator).normalize())) {
			return 0;
		}
    	imgFilePath=imgFilePath+File.separator+filename;
		// The temp file is turned into the encoded text stored in IMGDATA before any database
		// change.
		String code = convertToBase64(imgFilePath);
		//判断头像是否存在
		StringBuffer sql=new StringBuffer("SELECT count(*) FROM TS_USER_HEADPHOTO WHERE USER_ID='");
		sql.append(sqlLiteral(userId)).append("'");
		Object obj=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql.toString());
		// Any existing photo row is deleted first, so each user keeps at most one photo row from
		// this path.
		if (obj!=null && Integer.valueOf(obj.toString())>0) {
			//删除原有头像
			executeUpdate(ac.getConnection(), "DELETE FROM TS_USER_HEADPHOTO WHERE USER_ID=?", userId);
		}
		
		DBDYPO headPhoto = new DBDYPO("TS_USER_HEADPHOTO", "USER_ID");
		headPhoto.set("USER_ID", userId);
		// IMGTYPE is the text after the first dot: "face.jpg" gives "jpg", but "a.b.png" gives
		// "b.png".
		headPhoto.set("IMGTYPE", filename.substring(filename.indexOf(".")+1));
		headPhoto.set("IMGDATA", code);
		result= DBDYDao.insert(ac.getConnection(), headPhoto);
    	return result;
		
	}
	
	/**
	 * 删除用户
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int delete(ActionContext ac) throws Exception {
		// PRIMARYVALUE may hold several ids separated by commas, and each one is deleted in turn.
		String keyCode = ac.getHttpRequest().getParameter("PRIMARYKEYCODE");
		String key = ac.getHttpRequest().getParameter("PRIMARYVALUE");
		String tableName = ac.getHttpRequest().getParameter("TABLENAME");
		String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");

		String connId = ac.getHttpRequest().getParameter("CONN_ID");
		
		// StringUtil.isChangeConn decides here whether the connection is switched, not the
		// explicit SimpledbService check used elsewhere.
		if (StringUtil.isChangeConn(connId)) {
			DBConn.closeConnection(ac.getConnection());
			Connection conn = DBConn.getConnection(connId);
			ac.setConection(conn);
		}

		if (tableName.indexOf(schema) > -1) {
			tableName = tableName.substring(schema.length() + 1);
		}
		//只删除职员表的职员
		if (!TABLE_NAME.equalsIgnoreCase(tableName) || !"EMPLOYEE_ID".equalsIgnoreCase(keyCode)) {
			setMessage(ac, MessageService.getMessage("MSG_DEL_FAILURE", key));
			return 0;
		}

		String[] keys = null;
		if (key != null) {
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k : keys) {
				// Empty parts are skipped, so "P1,,P2" deletes P1 and P2.
				if (!"".equals(k)) {
					po = new DBDYPO(tableName, keyCode);
					po.set(keyCode, k);
					// The row is loaded into the inherited po before deletion, so the table name
					// used by the log calls below is set.
					DBDYDao.selectByID(ac.getConnection(), po);
					int result = DBDYDao.delete(ac.getConnection(), po);
					//删除用户头像
					executeUpdate(ac.getConnection(), "DELETE FROM TS_USER_HEADPHOTO WHERE USER_ID=?", k);
					//删除登录用户
					executeUpdate(ac.getConnection(), "DELETE FROM TS_OP WHERE PERSON_ID=?", k);
					executeUpdate(ac.getConnection(), "DELETE FROM TB_PERSON_ORG WHERE PERSON_ID=?", k);
					executeUpdate(ac.getConnection(), "DELETE FROM TB_PERSON WHERE PERSON_ID=?", k);
					// A failure stops the loop and returns 0, but ids handled earlier in the list
					// stay deleted.
					if (result == 0) {
						setMessage(ac, MessageService.getMessage(
										"MSG_DEL_FAILURE", k));
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE,
								po.getTableName(), k, "delete",
								MessageService.getMessage("MSG_DEL_FAILURE"));
						return 0;
					} else {
						super.log(ac, "I",
								Constants.SYS_SYSTEM_TYPE,
								po.getTableName(), k, "delete",
								MessageService.getMessage("MSG_DEL_SUCCESS"));
					}
				}
			}
		}		
		setMessage(ac, MessageService.getMessage("MSG_DEL_SUCCESS"));
		return 88;
	}

	/**
	 * 添加或编辑用户
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int goTo(ActionContext ac) throws Exception{
		// CMD=USER_SELECT opens the user selection page with its own bean and returns at once,
		// before any record is loaded.
		String cmd = request.getParameter(CMD);
		if(cmd!=null&&"USER_SELECT".equals(cmd)){   //用户选择域
			ac.setStringValue(FORMNAME, "com/elnolia/platform/system/form/employee_select.html");
			DBDYPO userSelectPo = new DBDYPO();
			userSelectPo.set("SELECTED_USER_ID", request.getParameter("SELECTED_USER_ID"));
			userSelectPo.set("CODE_INPUT_ID", request.getParameter("CODE_INPUT_ID"));
			userSelectPo.set("NAME_INPUT_ID", request.getParameter("NAME_INPUT_ID"));
			userSelectPo.set("POP_SOURCE", request.getParameter("POP_SOURCE"));
			userSelectPo.set("ONLYONE", request.getParameter("ONLYONE"));
			userSelectPo.set("CALLBACK", request.getParameter("CALLBACK"));
			ac.setObjValue("tabLogo", AUTH_FUNC_NO);
			ac.setObjValue("USER_BEAN", userSelectPo);
			return 1;
		}else{
			ac.setStringValue(FORMNAME, "com/elnolia/platform/security/form/employee_edit.html");
		}
		String keyCode = ac.getHttpRequest().getParameter("PRIMARYKEYCODE");
		String key = ac.getHttpRequest().getParameter("PRIMARYKEYVALUE");
		ac.getHttpRequest().getParameter("TABLESCHEMA");
		String connId = ac.getHttpRequest().getParameter("CONN_ID");
		ac.setStringValue("ALIAS_TABLENAME",DBDYPO.getTableAliasName(TABLE_NAME));
		DBDYPO po = new DBDYPO(TABLE_NAME,keyCode,ac.getHttpRequest());
		// A blank key means add mode: EMPLOYEE_ID is set empty and CMD becomes "A".
		if (key == null || "".equals(key)) {
			keyCode = "EMPLOYEE_ID";
			po.set(keyCode, "");
			po.setCmd("A");
			ac.setStringValue(CMD, "A");
			ac.setObjValue("TS_EMPLOYEE_BEAN", po);
			return 1;
		} else {
			if (StringUtils.isNotBlank(connId) && (!"SimpledbService".equals(connId))) {
				DBConn.closeConnection(ac.getConnection());
				Connection conn = DBConn.getConnection(connId);
				ac.setConection(conn);
			}
			po.set(keyCode, key);
			// Edit mode takes the first row returned by selectByID, so the key must match an
			// existing row or indexing [0] fails.
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			po.setCmd("U");
			ac.setStringValue(CMD, "U");
			ac.setObjValue("TS_EMPLOYEE_BEAN", po);
		}
		return 1;
	}
	
	/**
	 * 显示头像内容
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int showHeadImage(ActionContext ac) throws Exception{
    	// Writes {"IMGTYPE":...,"IMGDATA":...} from the user's first photo row, or "{}" when the
    	// user has none.
    	DBDYPO userheadphotopo = new DBDYPO();
    	JSONObject obj=new JSONObject();
    	String userId = ac.getHttpRequest().getParameter("USER_ID");
	    String headphotosql = "SELECT USER_ID, IMGTYPE,  IMGDATA FROM TS_USER_HEADPHOTO WHERE USER_ID = '"+sqlLiteral(userId)+"'";
	    DBDYPO[] poArr=DBDYDao.selectBySQL(ac.getConnection(), headphotosql);
	    if(poArr!=null && poArr.length>0 ){
	    	userheadphotopo = poArr[0];	
	    	obj.put("IMGTYPE", userheadphotopo.get("IMGTYPE"));
	    	obj.put("IMGDATA", userheadphotopo.get("IMGDATA"));
		}
	    ac.getHttpResponse().getWriter().print(obj.toString());
		return 88;
	}
	
	/**
	 * 跳转到编辑页面中公共信息页面
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int goToEditMain(ActionContext ac) throws Exception {
		// Hands the selected key, connection id and all request parameters (as JSON) to the
		// common-information page.
		ac.setStringValue(FORMNAME, "com/elnolia/platform/security/form/employee_edit_main.html");
		ac.setStringValue("SELECTED_KEY_VALUE", ac.getHttpRequest().getParameter("SELECTED_KEY_VALUE"));
		ac.setStringValue("CONN_ID", ac.getHttpRequest().getParameter("CONN_ID"));
		ac.setObjValue("PARAM_JSON", FormUtil.param2Json(ac));
		return 1;
	}
	
	/**
	 * 导出数据插入，当前不做处理
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int insertExportData(ActionContext ac) throws Exception{
		
		// Exports are not handled: the method always returns 0.
		return 0;
	}
	
	/**
	 * 跳转到用户的组织信息表
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int gotoOrgInfo(ActionContext ac) throws Exception {
		// Copies the request values into the context so the org edit page can read them, then
		// forwards with the same tab marker as init.
		setRequestToActionContext(ac);
		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		ac.setStringValue(FORMNAME, "com/elnolia/platform/security/form/employee_org_edit.html");
		return 1;
	}
	
	/**
	 * 根据用户查询组织信息
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int queryEmployeeOrg(ActionContext ac) throws Exception {
		String employeeId=ac.getHttpRequest().getParameter("EMPLOYEE_ID");
		// With a blank EMPLOYEE_ID nothing is written to the response.
		if (StringUtils.isNotBlank(employeeId)) {
		  // Joins each org link to TS_ORG to add ORGNAME; a link whose ORG_ID has no TS_ORG row is
		  // left out.
		  String sql="SELECT EO.*,ORG.ORGNAME FROM TB_PERSON_ORG EO,TS_ORG ORG WHERE EO.ORG_ID=ORG.ORGCODE AND PERSON_ID='"+sqlLiteral(employeeId)+"'";
			List<DBDYPO> list=DBDYDao.selectBySQL2List(ac.getConnection(), sql);
			String jsonString=FastJsonUtil.dbdypoList2JsonString(list);
			ac.getHttpResponse().getWriter().print(jsonString);
		}
		return 88;
	}
	
	/**
	 * 提示登录用户（所在组织、帐号）
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int getEmployeeOrgInTsOp(ActionContext ac) throws Exception {
		// Lists login accounts of the employee whose org is among the comma-separated ORG_ID_STR
		// values, so the page can warn which accounts are tied to those orgs.
		String employeeId=ac.getHttpRequest().getParameter("EMPLOYEE_ID");
		String orgIdStr=ac.getHttpRequest().getParameter("ORG_ID_STR");
		StringBuilder orgName=new StringBuilder();
		if (StringUtils.isNotBlank(employeeId) && StringUtils.isNotBlank(orgIdStr)) {
			String[] orgIds=orgIdStr.split(",");
			if (orgIds!=null) {
				for(String orgId:orgIds){
					String sql="SELECT ORGNAME,OPNO FROM TS_OP OP,TS_ORG ORG WHERE OP.ORGCODE=ORG.ORGCODE AND OP.PERSON_ID='"+sqlLiteral(employeeId)+"' AND OP.ORGCODE='"+sqlLiteral(orgId)+"'";
					List<DBDYPO> list=DBDYDao.selectBySQL2List(ac.getConnection(), sql);
					if (list!=null&&list.size()>0) {
						for (DBDYPO p:list) {
							// Each match adds ",<org name>;<opno>", so two matches give
							// ",Sales;u01,HR;u02".
							orgName.append(",").append(p.get("ORGNAME")+";"+p.get("OPNO"));
						}
					}
				}
			}
		}
		if (StringUtils.isNotBlank(orgName.toString())) {
		 // substring(1) drops the leading comma; when nothing matched, no message is set.
		 setMessage(ac, orgName.substring(1));
		}
		return 88;
	}
	/**
	 * 判断当前登录用户身份
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int checkUserType(ActionContext ac) throws Exception{
		JSONObject o=new JSONObject();
		// Returns {"orgcode":"all"} for the super user and the session org code for everyone else,
		// matching the org limit that query applies.
		if (Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			o.put("orgcode", "all");
		} else {
			o.put("orgcode", SessionUtil.getOrgCode(ac));
		}
		ac.getHttpResponse().getWriter().print(o.toString());
		return 88;
	}

	/**
	 * 字符串常量中的单引号转义
	 * @param value
	 * @return
	 */
	private static String sqlLiteral(String value) {
		// Doubles each single quote so the value stays inside a quoted SQL literal: O'Neil becomes
		// O''Neil. null is returned as null, and StringBuffer then appends it as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 以绑定参数执行更新语句
	 * @param conn
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	private static int executeUpdate(Connection conn, String sql, String... params) throws SQLException {
		// Binds the params in order as strings, one per placeholder, and returns the updated row
		// count; the statement is closed in finally even when the update throws.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
}
