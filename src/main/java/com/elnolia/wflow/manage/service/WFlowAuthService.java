/*
 * Serves the list, edit, save and delete screens for rows of WF_RESOURCEID keyed by RESOURCEID,
 * and each action first passes checkAuth under the function code in authFuncNo. init and goTo pick
 * an HTML form through FORMNAME and return 1. query only builds querySql. save and delete write
 * through DBDYDao, returning 88 on success and 0 after setting a failure message.
 */
package com.elnolia.wflow.manage.service;

import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import javax.servlet.http.HttpServletRequest;

/**
 * 流程权限代码服务类
 */
@Service(name="workflow.auth",description="流程权限代码")
public class WFlowAuthService extends BusinessServices{
	//当前用户信息
	@SuppressWarnings("unused")
	private UserBean userpo = null;
	private boolean isAdd=false;
	private final String authFuncNo = "workflow.auth";

	@Override
	public int init(ActionContext ac) throws Exception {
		// Level 1 is the query right, as the existing comments mark it; 2 (add) and 4 (modify)
		// guard the write paths, and 8 is checked only in delete.
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowauth_main.html");
		return 1;//进入列表
	}

	@Override
	public int save(ActionContext ac) throws Exception {
		userpo = (UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		//保存流程权限代码
		int result = 0;
		//根据请求，创建相应的PO对象
		DBDYPO po = new DBDYPO("WF_RESOURCEID", "RESOURCEID",request);
		// Only an exact CMD of "A" inserts; any other value, including a missing CMD, updates and
		// needs the modify right instead.
		if ("A".equals(request.getParameter("CMD"))) {
			checkAuth(ac, authFuncNo, 2);//校验增加权限
			result = DBDYDao.insert(ac.getConnection(), po);
		} else {
			checkAuth(ac, authFuncNo, 4);//校验修改权限
			result = DBDYDao.update(ac.getConnection(), po);
		}
		// A result of 0 means no row was inserted or updated, so the failure message is set and 0
		// is returned.
		if (result==0) {
			this.setMessage(ac, "保存失败");
			this.log(ac, "W", Constants.SYS_SYSTEM_TYPE,po.getTableName(),this.pid, (this.isAdd ? "insert" : "update"), "保存参数失败!");
			return 0;
		}
		this.setMessage(ac, "保存成功");
		this.log(ac, "I", Constants.SYS_SYSTEM_TYPE,po.getTableName(),this.pid, (this.isAdd ? "insert" : "update"), "保存参数成功!");
		return 88;
	}

	@Override
	public int query(ActionContext ac) throws Exception {
		//判断用户是否有查询权限
		checkAuth(ac, authFuncNo, 1);
		//构造查询语句
		StringBuffer sql = new StringBuffer("select * from WF_RESOURCEID where 1=1");
		//查询条件一(流程权限代码)
		String resource_id = ac.getHttpRequest().getParameter("RESOURCEID");
		// Each filter is added only for a non-empty parameter, so with none given the where 1=1
		// clause lists every row; e.g. RESOURCEID "ab" becomes like '%ab%', and any % or _ in the
		// input still acts as a wildcard.
		if(!StringIsNullOrEmpty(resource_id)){
			sql.append(" AND RESOURCEID like '%"+escapeSql(resource_id)+"%'");
		}
		String remark = ac.getHttpRequest().getParameter("REMARK");
		if(!StringIsNullOrEmpty(remark)){//备注
			sql.append(" AND REMARK like '%"+escapeSql(remark)+"%'");
		}
		//设置到查询语句上
		this.querySql =sql.toString();
		// Nothing is run here; the SQL is only stored in querySql.
		return 88;
	}

	@Override	
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("RESOURCEID");
		String[] keys = null;
		// RESOURCEID may carry several keys joined by commas; e.g. "a,,b," splits into "a", "" and
		// "b", because split drops trailing empties, and the empty piece is skipped below.
		if(key!=null){
			keys = key.split(",");
		}
		if (keys!=null)
			for (String k:keys) {
				if (!"".equals(k)) {
					po = new DBDYPO("WF_RESOURCEID","RESOURCEID");
					po.set("RESOURCEID", k);
					int result = DBDYDao.delete(ac.getConnection(), po);
					// Stops at the first key whose delete removes no row and returns 0, so later
					// keys are not attempted and the success message is not set.
					if (result==0) {
						this.setMessage(ac, "删除流程权限代码<"+k+">出错，请稍候再试");
						this.log(ac, "W", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k, "delete", "删除流程权限代码失败!");
						return 0;
					}
					this.log(ac, "I", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k, "delete", "删除流程权限代码成功!");
				}
		}
		this.setMessage(ac, "删除成功");
		return 88;
		}

	@Override
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("RESOURCEID");
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowauth_edit.html");
		DBDYPO po = new DBDYPO("WF_RESOURCEID", "RESOURCEID",ac.getHttpRequest());
		// An empty or missing key opens a blank form in add mode; otherwise the row is loaded by
		// key, and the needed right drops to query when RESOURCE_AUTH is "read".
		if (key==null || "".equals(key)) {
			checkAuth(ac, authFuncNo, 2);//校验增加权限
			po.setCmd("A");
		} else {
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);//校验查询权限
			} else {
				checkAuth(ac, authFuncNo, 4);//校验修改权限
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
