/*
 * Maintains SSO login users by calling the remote User.jws service to list, add, update, fetch,
 * delete and reset passwords. It also offers a user picker that reads TS_OP directly through the
 * SSOdbService connection pool. The User.jws address is the global value for key "9", resolved
 * through the ActionContext. init, goTo and openSelector set FORMNAME and a bean for the page;
 * query and selector write JSON to the response; save, delete and resetPwd report the remote reply
 * through setMessage.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.elnolia.platform.util.SsoUtil;
import com.elnolia.platform.util.WebServiceClient;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.page.JdbcPage;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.core.FrameworkConstant;
import com.xmzy.framework.service.MessageService;

import java.io.IOException;
import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

/**
 * 统一认证登录用户信息维护业务<br/>
 * 调用统一认证Web服务接口
 * 
 */
@Service(name="platform.sso.user", description="统一登录用户信息")
public class SsoUserService extends BusinessServices {

	/**
	 * 权限编号
	 */
	private final String authFuncNo="platform.sso.user"; //记录权限编号
	
	/**
	 * 构造函数
	 */
	public SsoUserService() {
		super();
	}
	
	/**
	 * 登录用户 初始化
	 */
	@Override
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/ssouser_main.html");	//页面
		return 1;
	}
	
	/**
	 * 重载查询函数
	 */
	@Override
	public int query(ActionContext ac) throws Exception
	{
		// Starts from the caller's SSO organisation; for the super user this is widened to the
		// marker "--all--", which is sent as the organisation filter.
		String sysOrgCode = SsoUtil.getSsoAttribute(ac, "ORGCODE");                            	// 组织机构代码
		String tableOpno = ac.getHttpRequest().getParameter("OPNO"); 							// 登录用户
		String tableOpName = ac.getHttpRequest().getParameter("OPNAME"); 						// 登录用户名称
		String rval = null;
		// 如果是超级用户，查询所有机构
		if (Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			sysOrgCode = "--all--";
		}
		String tApp = "";
		// 非sso应用登录，取应用编号，只查此应用的用户
		if (!"sso".equals(FrameworkConstant.getAppCode()))
		{
			// Outside the application coded "sso" the list is limited to the current application's
			// code; inside it tApp stays empty.
			tApp = FrameworkConstant.getAppCode();
		}
		// Page number and size are sent as strings; the OPNO and OPNAME filters are passed through
		// unchanged and may be null.
		rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "listUserByOrgAndApp", 
				new Object[]{sysOrgCode,tApp,tableOpno,tableOpName,
						BaseConstants.getQueryPageNumber(ac)+"",BaseConstants.getQueryPageSize(ac)+""});
		ac.getHttpResponse().setContentType("text/x-json;");
		ac.getHttpResponse().getWriter().write(rval);
		return 1; // 返回成功
	}
	
	/**
	 * 重载保存函数
	 */
	@Override
	public int save(ActionContext ac) throws Exception
	{
		String cOpno = ac.getHttpRequest().getParameter("OPNO"); // 用户编号
		String cPwd = ac.getHttpRequest().getParameter("PWD"); // 密码
		String cOpname = ac.getHttpRequest().getParameter("OPNAME"); // 用户名称
		// A new user's organisation is the caller's SSO organisation, not a request field.
		String cOrgCode = SsoUtil.getSsoAttribute(ac, "ORGCODE");
		String enabled = ac.getHttpRequest().getParameter("ENABLED"); // 是否启用
		
		String cApps = "";
		String cmd = ac.getHttpRequest().getParameter("CMD"); // 获取数据库操作命令
		// Multi-valued APP_CODE is joined into a comma list: values {"A","B"} give ",A,B", then
		// "A,B" once the leading comma is dropped; with no values cApps stays empty.
		String[] app = ac.getHttpRequest().getParameterValues("APP_CODE");
		if (app != null)
		{
			for(String v:app)
			{	
				cApps = cApps + "," + v;
			}
		}
		// 去掉最前面一个逗号
		if (StringUtils.isNotEmpty(cApps))
		{
			cApps = cApps.substring(1);
		}
		
		String rval = "";
		// U：编辑
		if ("U".equals(cmd)) {
			checkAuth(ac, authFuncNo, 4);
			// Update sends only number, name, enabled flag and apps. The password and organisation
			// are sent only on add, which also passes the creator's name from the session.
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "updateUserInfo",
					new Object[]{cOpno, cOpname, enabled, cApps});
		} else if ("A".equals(cmd)) { // A：新增
			checkAuth(ac, authFuncNo, 2);
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "addUser",
					new Object[]{cOpno, cPwd, cOpname, cOrgCode, SessionUtil.getOpName(ac), enabled, cApps});
		}
		// An unknown CMD leaves rval empty and skips the permission check.
		setMessage(ac, rval);
		return 88;
	}
	
	/**
	 * 重载删除函数
	 */
	@Override
	public int delete(ActionContext ac) throws Exception
	{
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("OPNO"); // 获取删除参数
		String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "deleteUserByOpno",
				new Object[]{key});
		setMessage(ac, rval);
		return 88;
	}

	/**
	 * 重载编辑函数
	 */
	@Override
	public int goTo(ActionContext ac) throws Exception
	{
		// As in the organisation editor, edit mode replaces the request-bound bean with the
		// getUserByUserId JSON converted and marked as a TS_OP update.
		DBDYPO po = new DBDYPO("TS_OP","OPNO",ac.getHttpRequest()); // 新建登录用户信息对象
		String key = ac.getHttpRequest().getParameter("OPNO"); // 获取编辑参数
		// U：编辑
		if (StringUtils.isNotEmpty(key)) {
			checkAuth(ac, authFuncNo, 4);
			po.setCmd("U");
			String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "getUserByUserId", new Object[]{key});
			JSONObject obj = JSONObject.parseObject(rval);
			DBDYPO old = FastJsonUtil.jsonObject2DBDYPO(obj);
			old.setTableName("TS_OP");
			old.setKeyField("OPNO");
			old.setCmd("U");
			ac.setObjValue("USER_BEAN", old);
		} else { // A：新增
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
			ac.setObjValue("USER_BEAN", po);
		}
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/ssouser_edit.html");
		return 1;
	}

	/**
	 * 重载导出函数
	 */
	@Override
	public int insertExportData(ActionContext ac) throws Exception
	{
		return 0;		
	}
	
	/**
	 * 重置密码 <br>
	 */
	public int resetPwd(ActionContext ac) throws Exception 
	{
		// Password reset is gated by the edit level (4) of this user function; OPNO is passed on
		// unchecked, even when null.
		checkAuth(ac, authFuncNo, 4);
		String key = ac.getHttpRequest().getParameter("OPNO");
		String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue(ac,"9")+"User.jws", "resetPassword", new Object[]{key});
		setMessage(ac, rval);
		return 88;
	}
	
	/**
	 * 重载打开选择器函数，传递参数：<br/>
	 *  SELECTED_USER_ID 选中用户ID<br/>
	 *  CODE_INPUT_ID 用户编码存放处元素ID<br/>
	 *  NAME_INPUT_ID 用户姓名存放处元素ID<br/>
	 *  POP_SOURCE 来源<br/>
	 *  ONLYONE 仅可选择一个<br/>
	 *  CALLBACK 回调函数<br/>
	 *  ORGCODE 组织机构代码<br/>
	 */
	public int openSelector(ActionContext ac) {
		// Each picker parameter is copied from the request as read into a plain DBDYPO. It is
		// stored under USER_BEAN, the same attribute goTo uses for the edit form.
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/tsop_select.html"); // 用户选择器
		// 选中id，在主界面上存储
		DBDYPO userSelectPo = new DBDYPO();
		userSelectPo.set("SELECTED_USER_ID", request.getParameter("SELECTED_USER_ID"));
		// 编码id，在主界面上存储
		userSelectPo.set("CODE_INPUT_ID", request.getParameter("CODE_INPUT_ID"));
		// 名称id，在主界面上存储
		userSelectPo.set("NAME_INPUT_ID", request.getParameter("NAME_INPUT_ID"));
		// 来源
		userSelectPo.set("POP_SOURCE", request.getParameter("POP_SOURCE"));
		// 仅可选择一个
		userSelectPo.set("ONLYONE", request.getParameter("ONLYONE"));
		// 回调函数
		userSelectPo.set("CALLBACK", request.getParameter("CALLBACK"));
		// 机构代码
		userSelectPo.set("ORGCODE", request.getParameter("ORGCODE"));
		ac.setObjValue("USER_BEAN", userSelectPo);
		return 1;
	}
	
	/**
	 * 用户选择器查询
	 */
	public int selector(ActionContext ac) throws IOException {
		/*
		 * 显示字段：
		 * 	PERSON_ID 人员ID
		 * 	OPNO 用户编号
		 * 	OPNAME 用户姓名
		 * 	ORGCODE 单位编码
		 * 	IS_ENABLED 是否启用
		 */
		// 通用sql
		StringBuffer sql = new StringBuffer();
		// Only users with ENABLED='1' are listed. The LEFT JOIN keeps users with no GO_REGUSER
		// row, whose IS_ENABLED is then null.
		sql.append("SELECT OP.PERSON_ID, OP.OPNO, OP.OPNAME, OP.ORGCODE, R.IS_ENABLED FROM TS_OP OP ");
		sql.append("LEFT JOIN GO_REGUSER R ON OP.PERSON_ID = R.PERSON_ID ");
		sql.append("WHERE OP.ENABLED='1'");
		
		String opno = request.getParameter("OPNO");
		// OPNO and OPNAME match by prefix and ORGCODE matches exactly; single quotes are doubled
		// so each value stays inside its SQL literal.
		if (!StringIsNullOrEmpty(opno)) {
			sql.append("AND OP.OPNO LIKE '"+opno.replace("'", "''")+"%' ");
		}
		String opname = request.getParameter("OPNAME");
		if (!StringIsNullOrEmpty(opname)) {
			sql.append("AND OP.OPNAME LIKE '"+opname.replace("'", "''")+"%' ");
		}
		String orgcode = request.getParameter("ORGCODE");
		if (!StringIsNullOrEmpty(orgcode)) {
			sql.append("AND OP.ORGCODE = '"+orgcode.replace("'", "''")+"' ");
		}
		Connection conn = null;
		try {
			// Reads from the SSOdbService pool rather than ac.getConnection(); the finally block
			// returns the connection even when paging or conversion fails.
			conn = DBConn.getConnection("SSOdbService"); // 获取连接池
			int pageNumber = BaseConstants.getQueryPageNumber(ac); // 获取当前查询分页
			int pageSize = BaseConstants.getQueryPageSize(ac); // 获取当前查询分页大小
			JdbcPage jp = DBDYDao.select2JdbcPage(conn, sql.toString(), pageNumber, pageSize);
			String jsonString = FastJsonUtil.jdbcPage2JsonString(jp);
			// IS_ENABLED codes are replaced with their names from the cached SYSCODE/YN list
			// before writing.
			DBDYPO codePo = CodeNameConvert.getCachedData("SYSCODE", "YN");
			jsonString = FastJsonUtil.replaceCodeWithName(jsonString, "IS_ENABLED", codePo); 
			ac.getHttpResponse().getWriter().write(jsonString);
		} catch (Exception e) {
			// Errors go to MessageService and are not rethrown, so the method still returns 88 and
			// the response may be empty.
			MessageService.errString("", e);
		} finally {
			DBConn.closeConnection(conn);
		}
		return 88;
	}
	
}
