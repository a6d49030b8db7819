/*
 * Lists, edits, saves and deletes rows of WF_GLOBAL_PARAMETER keyed by UUID, and each action first
 * passes checkAuth under authFuncNo. save chooses insert or update from whether the request
 * carries a UUID, creating the key itself for new rows. query stores its SQL in querySql and
 * registers a code-to-name conversion for PARAM_TYPE. delete accepts comma-joined keys and stops
 * at the first failure.
 */
package com.elnolia.wflow.manage.service;

import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 流程全局参数服务类
 */
@Service(name="workflow.param",description="流程全局参数")
public class WFlowParamService extends BusinessServices{
	//当前用户信息
	private UserBean userpo = null;
	private final boolean isAdd=false;
	private final String authFuncNo = "workflow.param";

	@Override
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowparam_main.html");
		return 1;//进入列表
	}

	@Override
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		//保存流程全局参数
		int result = 0;
		//根据请求，创建相应的PO对象
		DBDYPO po = new DBDYPO("WF_GLOBAL_PARAMETER", "UUID",request);
		// A blank UUID means a new row, so a key from gen(32) is set before the insert; otherwise
		// the row with that UUID is updated and needs the modify right.
		if (StringUtils.isBlank(request.getParameter("UUID"))) {
			checkAuth(ac, authFuncNo, 2);
			po.set("UUID",com.elnolia.wflow.utils.StringUtils.gen(32));
			result = DBDYDao.insert(ac.getConnection(), po);
		} else {
			checkAuth(ac, authFuncNo, 4);
			result = DBDYDao.update(ac.getConnection(), po);
		}
		// A result of 0 means no row was written, so the failure message is set and 0 is returned.
		if (result==0) {
			this.setMessage(ac, "保存失败");
			this.log(ac, "W", Constants.SYS_SYSTEM_TYPE,po.getTableName(),this.pid, "update", "保存参数失败!");
			return 0;
		}
		this.setMessage(ac, "保存成功");
		this.log(ac, "I", Constants.SYS_SYSTEM_TYPE,po.getTableName(),this.pid, "update", "保存参数成功!");
		return 88;
	}

	@Override
	public int query(ActionContext ac) throws Exception {
		//判断用户是否有查询权限
		checkAuth(ac, authFuncNo, 1);
		//构造查询语句
		StringBuffer sql = new StringBuffer("select * from WF_GLOBAL_PARAMETER where 1=1 ");
		//查询条件一(参数代码)
		String param_code = ac.getHttpRequest().getParameter("PARAM_CODE");
		// Each filter is added only for a non-empty parameter and matches substrings, e.g.
		// PARAM_CODE "x" becomes like '%x%'; with none given, where 1=1 lists every row.
		if(!StringIsNullOrEmpty(param_code)){
			sql.append(" AND PARAM_CODE like '%"+escapeSql(param_code)+"%'");
		}
		String param_name = ac.getHttpRequest().getParameter("PARAM_NAME");
		if(!StringIsNullOrEmpty(param_name)){
			sql.append(" AND PARAM_NAME like '%"+escapeSql(param_name)+"%'");
		}
		//设置到查询语句上
		this.querySql =sql.toString();
		// PARAM_TYPE values in the results are converted using the cached WORKFLOW_PARAM_TYPE
		// codes under SYSCODE.
		this.addNameCodeConvert("PARAM_TYPE", CodeNameConvert.getCachedData("SYSCODE", "WORKFLOW_PARAM_TYPE"),"U");
		return 88;
	}

	@Override	
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("UUID");
		String[] keys = null;
		if(key!=null){
			// e.g. "a,,b" splits into "a", "" and "b", and the empty piece is skipped below.
			keys = key.split(",");
		}
		if (keys!=null)
			for (String k:keys) {
				if (!"".equals(k)) {
					po = new DBDYPO("WF_GLOBAL_PARAMETER","UUID");
					po.set("UUID", k);
					int result = DBDYDao.delete(ac.getConnection(), po);
					if (result==0) {
						// After a failed delete the row is looked up again so the message can name
						// it by PARAM_NAME; if no row is found, the raw key is shown.
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
						if(p!=null&&p.length>0){
							this.setMessage(ac, "删除参数<"+p[0].get("PARAM_NAME")+">出错，请稍候再试");
						}else{
							this.setMessage(ac, "删除参数<"+k+">出错，请稍候再试");
						}
						this.log(ac, "W", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k, "delete", "删除系统参数失败!");
						// Later keys are not attempted once one delete fails.
						return 0;
					}
					this.log(ac, "I", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k, "delete", "删除系统参数成功!");
				}
		}
		this.setMessage(ac, "删除成功");
		return 88;
		}

	@Override
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("UUID");
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowparam_edit.html");
		DBDYPO po = new DBDYPO("WF_GLOBAL_PARAMETER", "UUID",ac.getHttpRequest());
		// An empty or missing UUID opens a blank form in add mode; otherwise the row is loaded,
		// and only the query right is needed when RESOURCE_AUTH is "read".
		if (key==null || "".equals(key)) {
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");
		} else {
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);
			} else {
				checkAuth(ac, authFuncNo, 4);
			}
			po = DBDYDao.selectByID(ac.getConnection(),po)[0];
			po.setCmd("U");
		}
		ac.setObjValue("BEAN", po);
		return 1;//进入编辑页面
		}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
		}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// e.g. it's becomes it''s, so the value stays inside the quoted literal it is appended
		// into.
		return value == null ? null : value.replace("'", "''");
	}

}
