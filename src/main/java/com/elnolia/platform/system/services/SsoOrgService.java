/*
 * Maintains organisation records by sending list, add, edit, fetch and delete requests to the
 * remote Org.jws web service, and resets passwords and lists a user's applications through
 * User.jws. Each endpoint is built by appending the service name to the global value stored under
 * key "9". init and goTo only choose an HTML form and place data in the ActionContext. query
 * writes the remote JSON straight to the response, while save, delete, getUserApp and resetPwd
 * pass the remote reply to setMessage. Most entry points first call checkAuth with the level for
 * the action: 1 read, 2 add, 4 edit, 8 delete.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.elnolia.platform.util.SsoUtil;
import com.elnolia.platform.util.WebServiceClient;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import org.apache.commons.lang.StringUtils;

/**
 * 统一认证组织机构维护业务<br/>
 * 调用统一认证Web服务接口
 * 
 */
@Service(name="sys.sso.org", description="统一登录组织机构信息")
public class SsoOrgService extends BusinessServices {

	/**
	 * 权限编号
	 */
	private final String authFuncNo="sys.sso.org"; //记录权限编号
	
	/**
	 * 构造函数
	 */
	public SsoOrgService() {
		super();
	}
	
	/**
	 * 组织机构 初始化
	 */
	@Override
	public int init(ActionContext ac) throws Exception {
		// Read-level check; the same authFuncNo string is also stored as tabLogo for the main
		// page.
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/ssoorg_main.html");	//页面
		return 1;
	}
	
	/**
	 * 重载查询函数
	 */
	@Override
	public int query(ActionContext ac) throws Exception
	{
		// The organisation code comes from the SSO session attributes, not from the request, so
		// the list holds the children of the caller's own organisation; the second argument is
		// always empty.
		String sysOrgCode = SsoUtil.getSsoAttribute(ac, "ORGCODE"); // 组织机构代码
		String sysOpno = SessionUtil.getOpno(ac); 					// 登录用户
		String rval = null;
		if (Constants.SUPER_USER_NAME.equals(sysOpno)) {            // 超级用户
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "listOrgByParentOrgCode", new Object[]{sysOrgCode,""});	
		}  else {
			// 普通用户
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "listOrgByParentOrgCode", new Object[]{sysOrgCode,""});	
		}
		// The reply string is written as-is with a JSON content type; nothing is parsed or checked
		// here.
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
		// po only holds request fields for the remote call; this method writes nothing to TS_ORG
		// itself.
		DBDYPO po = new DBDYPO("TS_ORG","ORGCODE",request); // 组织机构信息对象
		String cmd = ac.getHttpRequest().getParameter("CMD"); // 获取数据库操作命令
		String rval = "";
		// U：编辑
		if ("U".equals(cmd)) {
			// Edit and add both call addOrg with the same 17 positional arguments. Edit passes
			// OLDORGCODE in the second position where add passes an empty string, so the order
			// must match the remote method's parameters.
			checkAuth(ac, authFuncNo, 4);
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "addOrg",
				new Object[]{po.get("ORGCODE"), po.get("OLDORGCODE"), po.get("ORGNAME"),
				po.get("PARENTORGCODE"), po.get("ENGNAME"), po.get("CHARGER_CODE"),
				po.get("CORPMAN"), po.get("CONTACT"), po.get("ADDRESS"),
				po.get("TEL"), po.get("MOBILE"), po.get("FAX"),
				po.get("EMAIL"), po.get("ZIP"), po.get("WEBSITE"),
				po.get("DESCRIPTION"), po.get("ORGTYPE")}
			);
			
		} else if ("A".equals(cmd)) { // A：新增
			checkAuth(ac, authFuncNo, 2);
			rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "addOrg",
					new Object[]{po.get("ORGCODE"), "", po.get("ORGNAME"),
					po.get("PARENTORGCODE"), po.get("ENGNAME"), po.get("CHARGER_CODE"),
					po.get("CORPMAN"), po.get("CONTACT"), po.get("ADDRESS"),
					po.get("TEL"), po.get("MOBILE"), po.get("FAX"),
					po.get("EMAIL"), po.get("ZIP"), po.get("WEBSITE"),
					po.get("DESCRIPTION"), po.get("ORGTYPE")}
				);
		}
		// A CMD other than U or A skips both calls and both permission checks, so an empty message
		// is set.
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
		// A single code is sent; unlike the dictionary category delete, no comma splitting happens
		// here.
		String key = ac.getHttpRequest().getParameter("ORGCODE"); // 获取删除参数
		String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "deleteOrgByOrgCode",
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
		// The request-bound po is used only for add. In edit mode the bean is the getOrgByOrgCode
		// JSON converted to a DBDYPO, with table, key and command set so the edit form treats it
		// as a TS_ORG update.
		DBDYPO po = new DBDYPO("TS_ORG","ORGCODE",ac.getHttpRequest()); // 新建组织机构信息对象
		String key = ac.getHttpRequest().getParameter("ORGCODE"); // 获取编辑参数
		// U：编辑
		if (StringUtils.isNotEmpty(key)) {
			checkAuth(ac, authFuncNo, 4);
			po.setCmd("U");
			String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"Org.jws", "getOrgByOrgCode", new Object[]{key});
			JSONObject obj = JSONObject.parseObject(rval);
			DBDYPO old = FastJsonUtil.jsonObject2DBDYPO(obj);
			old.setTableName("TS_ORG");
			old.setKeyField("ORGCODE");
			old.setCmd("U");
			ac.setObjValue("ORG_BEAN", old);
		} else { // A：新增
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
			ac.setObjValue("ORG_BEAN", po);
		}
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/ssoorg_edit.html");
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
	
	public int getUserApp(ActionContext ac) throws Exception {
		// An OPNO from the request takes priority; an empty or missing one falls back to the
		// logged-in user's number. No permission check is made.
		String sysOpno = ac.getHttpRequest().getParameter("OPNO"); 
		if (StringUtils.isEmpty(sysOpno)) {
			sysOpno = SessionUtil.getOpno(ac); // 读取用户编号
		} 
		String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"User.jws", "getUserAppInfo", new Object[]{sysOpno});
		setMessage(ac, rval);
		return 88;
	}
	
	/**
	 * 重置密码 <br>
	 */
	public int resetPwd(ActionContext ac) throws Exception 
	{
		// Uses the edit level (4) of the organisation function, and calls User.jws rather than
		// Org.jws.
		checkAuth(ac, authFuncNo, 4);
		String key = ac.getHttpRequest().getParameter("OPNO"); // 获取用户编号
		String rval = (String) WebServiceClient.invoke(BaseConstants.getGlobalValue("9","")+"User.jws", "resetPassword", new Object[]{key});
		setMessage(ac, rval);
		return 88;
	}
}
