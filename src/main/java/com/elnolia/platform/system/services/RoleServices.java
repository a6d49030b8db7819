/*
 * Handles role management requests: it lists roles, saves a role, replaces a role's function
 * grants and its user list, deletes roles, picks the edit form to show, and builds the permission
 * tree. Each handler first checks the caller's level on "sys.role", then swaps the context's
 * connection for a fresh one from DBHelper before any database work. Save, delete and the two
 * replace methods write through that connection and report by message plus a log entry, returning
 * 88 after completing and 0 on failure. The session user read from "SESSION_USER_BEAN" stamps OPNO
 * on rows and limits which roles are listed or name-checked.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 角色管理
 *
 */
@Service(name="sys.role",description="角色管理")
public class RoleServices extends BusinessServices {
	
	//定义一个记录修改请求的操作人用户实体
	private UserBean	userpo=null;
	/**
	 * Chooses the "insert" or "update" label written to the log by save.
	 */
	private boolean		isAdd=false;
	
	//定义权限功能编号(控制与菜单关联功能的操作权限)
	private final String authFuncNo="sys.role";

	/**
	 * Needs only level 1 on the function, the same level query and read-only goTo use.
	 */
	public int init(ActionContext ac) throws Exception {
		//判断权限
		this.checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/role_main.html");
		return 1;
	}


	@Override
	public int save(ActionContext ac) throws Exception {
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		// autoCommit must be read before the close, because a closed connection cannot be queried;
		// the new connection is then set on ac so every later call in the method uses it.
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		userpo=(UserBean)ac.getObjValue("SESSION_USER_BEAN");//获取当前会话用户
		//根据请求参数构造角色实体
		HttpServletRequest request=ac.getHttpRequest();
		// Fills the role row from request parameters, including CMD, which picks insert or update
		// below.
		DBDYPO po=new DBDYPO("TS_ROLE", "ROLEID", request);
		// Set on both insert and update, so an update moves the role under the current user's OPNO
		// and into that user's query results.
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		po.set("OPTIME", new Date(System.currentTimeMillis()));
		int result=0;
		// An add needs level 2 and an update level 4.
		if("A".equals(po.get("CMD"))){
			//添加新实体角色
			this.checkAuth(ac, authFuncNo, 2);//检查权限
			isAdd = true;
			// The name check counts only rows with the current user's OPNO, so the same name saved
			// by another operator does not block an add.
			String sql = "SELECT COUNT(1) FROM TS_ROLE WHERE ROLENAME='"
					+ quoteLiteral(po.get("ROLENAME")) + "' AND OPNO='" + quoteLiteral(userpo.getSysUserPO().getOpNo()) + "'";
			@SuppressWarnings("unchecked")
			Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);// 查询同名角色的记录数
			if (!"0".equals(obj.toString())) {// 表示记录数多于0条，即添加新实体角色的名字已经存在，应该提示用户不能继续操作
				this.setMessage(ac, "角色名已经存在");
				// A duplicate name still returns 88, but with the "exists" message, and nothing is
				// written.
				return 88;// 终止操作避免角色的名字重复
			}
			// A new ROLEID is generated only for adds; an update keeps the ROLEID posted with the
			// request.
			po.set("ROLEID", genIdString(Constants.ID_PREFIX_SEC_ROLE,20));
			result=DBDYDao.insert(ac.getConnection(), po);
		}else if("U".equals(po.get("CMD"))){
			//更新角色实体
			this.checkAuth(ac, authFuncNo, 4);//检查权限
			result=DBDYDao.update(ac.getConnection(), po);
		}
		// If CMD is neither A nor U, nothing is written, result stays 0, and the failure branch
		// below runs.
		pid=po.get("ROLEID").toString();
		//判断结果
        if(result==0){
        	this.setMessage(ac, "保存失败");
        	this.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), pid, (isAdd?"insert":"update"), "保存角色信息失败!");
        	return 0;
        }else{
        	this.setMessage(ac, "保存成功");
        	this.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(), pid, (isAdd?"insert":"update"), "保存角色信息成功!");
        	return 88;
        }
	}
	
	 // 保存角色权限
    public int saveAuthority(ActionContext ac) throws Exception {
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		
        // Level 16 is required to replace a role's grants.
        this.checkAuth(ac, authFuncNo, 16);// 检查权限
        userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");// 获取当前会话用户
        String roleId = ac.getHttpRequest().getParameter("ROLEID");
        // AHTU is a comma-separated list of FUNCNO=value entries; each non-empty entry must
        // contain "=" and an integer, or the split or Integer.valueOf throws.
        String auths = ac.getHttpRequest().getParameter("AHTU");
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String auth: auths.split(",")) {
            if (!"".equals(auth)) {
                String key = auth.split("=")[0];
                String value = auth.split("=")[1];
                Integer authVal = 0;
                // Entries for the same function are summed, so "sys.role=1,sys.role=4" stores
                // RIGHTVAL 5 for sys.role.
                if (map.get(key) != null) {
                    authVal = Integer.valueOf(value) + map.get(key);
                } else {
                    authVal = Integer.valueOf(value);
                }
                map.put(key, authVal);
            }
        }
        int result = 0;
        // 先删除原授权信息
        String sql="DELETE FROM TS_ROLEAUTHORITY WHERE ROLEID='"+quoteLiteral(roleId)+"'";
        // All old grants are removed before the new ones are inserted, so the posted list fully
        // replaces the role's grants rather than merging with them.
        result = DBOperate.execute(ac.getConnection(), sql);
        if (result == 0) {
            this.setMessage(ac, "保存失败");
            this.log(ac, "W", Constants.SYS_SECURITY_TYPE, "TS_ROLEAUTHORITY", roleId, "delete", "删除角色原授权信息失败!");
            return 0;
        }
        // 然后添加新授权信息
        for (String key : map.keySet()) {
            Integer value = map.get(key);
            // One row per distinct FUNCNO, keyed by ROLEID and FUNCNO; the first failed insert
            // stops the loop and returns 0.
            DBDYPO po = new DBDYPO("TS_ROLEAUTHORITY", "ROLEID,FUNCNO");
            po.set("ROLEID", roleId);
            po.set("FUNCNO", key);
            po.set("RIGHTVAL", value);
            po.set("OPNO", userpo.getSysUserPO().getOpNo());
            po.set("OPTIME", new Date(System.currentTimeMillis()));
            result = DBDYDao.insert(ac.getConnection(), po);
            if (result == 0) {
                this.setMessage(ac, "保存失败");
                this.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), roleId + "-" + key, "insert", "保存角色授权信息失败!");
                return 0;
            }
        }
        this.setMessage(ac, "保存成功");
        this.log(ac, "I", Constants.SYS_SECURITY_TYPE, "TS_ROLEAUTHORITY", roleId, "insert", "保存角色授权信息成功!");
        return 88;
    }
   
    // 保存角色用户
    public int saveRoleUser(ActionContext ac) throws Exception {
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		
        // Level 32 is required to replace a role's user list.
        this.checkAuth(ac, authFuncNo, 32);// 检查权限
        userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");// 获取当前会话用户
        String roleId = ac.getHttpRequest().getParameter("ROLEID");
        String opnos = ac.getHttpRequest().getParameter("OPNO");
        int result = 0;
        // 先删除原角色用户信息
        String sql = "DELETE FROM TS_OPROLE WHERE ROLEID='" + quoteLiteral(roleId) + "'";
        // As with grants, the old membership rows are cleared first so the posted OPNO list
        // becomes the whole membership.
        result = DBOperate.execute(ac.getConnection(), sql);
        if (result == 0) {
            this.setMessage(ac, "保存失败");
            this.log(ac, "W", Constants.SYS_SECURITY_TYPE, "TS_OPROLE", roleId, "delete", "删除原角色用户信息失败!");
            return 0;
        }
        // 然后添加新角色用户信息
        if (!this.StringIsNullOrEmpty(opnos)) {
            for (String opno : opnos.split(",")) {
                DBDYPO po = new DBDYPO("TS_OPROLE", "ROLEID,OPNO");
                po.set("ROLEID", roleId);
                po.set("OPNO", opno);
                // The operator who made the change goes in OPNO_, because OPNO in this table holds
                // the member's number.
                po.set("OPNO_", userpo.getSysUserPO().getOpNo());
                po.set("OPTIME", new Date(System.currentTimeMillis()));
                result = DBDYDao.insert(ac.getConnection(), po);
                if (result == 0) {
                    this.setMessage(ac, "保存失败");
                    this.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), roleId + "-" + opno, "insert", "保存角色用户信息失败!");
                    return 0;
                }
            }
        }
        this.setMessage(ac, "保存成功");
        this.log(ac, "I", Constants.SYS_SECURITY_TYPE, "TS_OPROLE", roleId, "insert", "保存角色用户信息成功!");
        return 88;
     }

    // 分页查询所有角色
    @Override
    public int query(ActionContext ac) throws Exception {
        this.checkAuth(ac, authFuncNo, 1);// 只读权限
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
        // Builds the SQL text only; nothing is executed here.
        StringBuffer sql = new StringBuffer();
        String roleName = request.getParameter("ROLENAME");
        sql.append("SELECT * FROM TS_ROLE WHERE 1=1");
        if (!this.StringIsNullOrEmpty(roleName)) {
            // The name filter is a substring match, so "adm" matches any ROLENAME that contains
            // it.
            sql.append(" AND ROLENAME LIKE '%" + quoteLiteral(roleName) + "%'");
        }
        // Only roles whose OPNO is the current session user's are listed.
        sql.append(" AND OPNO='"+quoteLiteral(((UserBean) ac.getObjValue("SESSION_USER_BEAN")).getSysUserPO().getOpNo())+"'");

        sql.append(BusinessServices.order(ac, "", ""));// 添加排序控制

        querySql = sql.toString();// 设置动态执行SQL，完成查询后将通过模板解析
        return 88;
    }

    // 查询用户拥有功能和操作
    public int queryPower(ActionContext ac) throws Exception {
        // Needs level 16, the same level saveAuthority needs, since this tree feeds the grant
        // form.
        this.checkAuth(ac, authFuncNo, 16);// 保存权限
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		
        // Each list is ordered by ORDIDX, and list2ZTreeString keeps that order within each node
        // type.
        List<DBDYPO> moduleList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_MODULE ORDER BY ORDIDX");
        List<DBDYPO> funcList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_FUNCTION ORDER BY ORDIDX");
        List<DBDYPO> actList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_ACTION ORDER BY ORDIDX");
        String jsonString = this.list2ZTreeString(moduleList, funcList, actList);
        // Writes the JSON straight to the response body instead of going through a form template.
        ac.getHttpResponse().getWriter().write(jsonString);
        return 88;
    }

	@SuppressWarnings("unchecked")
	@Override
	public int delete(ActionContext ac) throws Exception {
		// Level 8 is required to delete.
		this.checkAuth(ac, authFuncNo, 8);//检查权限
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		
		// ROLEID may carry several ids separated by commas; empty pieces such as the one after a
		// trailing comma are skipped.
		String key=ac.getHttpRequest().getParameter("ROLEID");
		String[] keys=null;
		if(key!=null){
			keys=key.split(",");
		}
		if(keys!=null){
			for(String k:keys){
				if(!"".equals(k)){
					//删除数据实体
					po=new DBDYPO("TS_ROLE","ROLEID");
					po.set("ROLEID", k);
					String sql = "SELECT COUNT(1) FROM TS_OPROLE WHERE ROLEID='" + quoteLiteral(k) + "'";
					Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);// 判断结果
					// Roles are checked one at a time, so roles earlier in the list are already
					// deleted on this connection when a later one is refused.
					if (Integer.valueOf(obj.toString()) > 0) {
						this.setMessage(ac, "删除失败：该角色已经存在用户，不能删除");
						return 0;
					} else {
			            // Grants are removed before the role row, and the row count is ignored
			            // because a role may have no grants.
			            sql = "DELETE FROM TS_ROLEAUTHORITY WHERE ROLEID='" + quoteLiteral(k) + "'";
			            DBOperate.execute(ac.getConnection(), sql);
			            int result = DBDYDao.delete(ac.getConnection(), po);            
			            if(result==0){
			                // On failure the role is re-read so the message can show its name; if
			                // no row is found, the raw id is shown.
			                DBDYPO[] p=DBDYDao.selectByID(ac.getConnection(), po);
			                if(p!=null && p.length>0){
			                	this.setMessage(ac, "删除角色信息<"+p[0].get("ROLENAME")+">出错，请稍候再试");
			                }else{
			                    this.setMessage(ac, "删除角色信息<"+k+">出错，请稍候再试");
			                }
			                this.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), k, "delete", "删除角色信息失败!");
			                return 0;
			            }
			            this.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(), k, "delete", "删除角色信息成功!");
	            	}
				}
			}
		}
		this.setMessage(ac, "删除成功");
		return 88;
	}

	@Override
	public int goTo(ActionContext ac) throws Exception {
		String flag=ac.getHttpRequest().getParameter("FLAG");
		String key=ac.getHttpRequest().getParameter("ROLEID");
		//业务开始，防止前面模块暂未提交事务，以免影响当前模块事务
		boolean autoCommit=ac.getConnection().getAutoCommit();
		DBConn.closeConnection(ac.getConnection());
		ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));//连接为自动进入事务状态
		DBDYPO po=new DBDYPO("TS_ROLE","ROLEID",ac.getHttpRequest());
		// No ROLEID means add mode: the row holds only request values, and level 2 is checked.
		if(key==null || "".equals(key)){
			this.checkAuth(ac, authFuncNo, 2);//添加权限
			po.setCmd("A");
		}else{
			// With an id, level 1 suffices when RESOURCE_AUTH is "read"; otherwise editing needs
			// level 4.
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
				this.checkAuth(ac, authFuncNo, 1);//只读权限
			}else{
				this.checkAuth(ac, authFuncNo, 4);//修改权限
			}
			// Takes the first row of the lookup, so the id must exist, or indexing the empty
			// result throws.
			po=DBDYDao.selectByID(ac.getConnection(), po)[0];
			po.setCmd("U");
		}
		//实体放置到Action域中
		ac.setObjValue("ROLE_BEAN", po);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/role_edit.html");
		//根据FLAG选择要显示的表单
		if ("AUTH".equals(flag)) {
			ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/role_authority.html");
		}
        if ("USER_SELECT".equals(flag)) {
            ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/role_user.html");
        }
        if ("SSO_USER_SELECT".equals(flag)) {
            ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/role_user_sso.html");
        }
		return 1;
	}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}

	// 转义SQL字符串常量中的单引号
	private static String quoteLiteral(Object value) {
		// Doubles each single quote so the value stays inside a SQL string literal, e.g. it's
		// becomes it''s; a null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
		
	/**
	 * Builds one flat JSON array of tree nodes linked by id and pId: modules first, then
	 * functions, then actions.
	 */
	private String list2ZTreeString(List<DBDYPO> moduleList, List<DBDYPO> funcList, List<DBDYPO> actList){
		JSONArray jsonArray = new JSONArray();
		if(moduleList == null){
			// A null module list yields "[]", with functions and actions skipped even if present.
			return jsonArray.toString();
		}else{
			JSONObject jsonObject = null;
			for(DBDYPO po: moduleList){
				jsonObject = new JSONObject();
				jsonObject.put("id", po.get("MODULENO"));
				jsonObject.put("pId", po.get("PARENTMODULENO"));
				jsonObject.put("name", po.get("MODULENAME"));
				jsonObject.put("drag", false);
				jsonObject.put("isParent", true);
				jsonArray.add(jsonObject);
			}
			if(funcList != null){
				for(DBDYPO po: funcList){
					jsonObject = new JSONObject();
					// Function ids get a leading "_" so they stay distinct from module numbers;
					// function sys.role becomes node "_sys.role" under its MODULENO.
					jsonObject.put("id", "_" + po.get("FUNCNO"));
					jsonObject.put("pId", po.get("MODULENO"));
					jsonObject.put("name", po.get("FUNCNAME"));
					jsonObject.put("click", "setFuncInfo('" + po.get("FUNCNO") + "','" + po.get("FUNCNAME") + "(" + po.get("FUNCNO") + ")" + "')");
					jsonObject.put("isParent", true);
					jsonObject.put("drag", false);
					jsonObject.put("iconOpen", "/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_open.png");
			        jsonObject.put("iconClose", "/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_close.png");
					jsonArray.add(jsonObject);
				}
			}
			if(actList != null){
				for(DBDYPO po: actList){
					jsonObject = new JSONObject();
					// Action ids join FUNCNO and ACTID, e.g. "sys.role_add", and pId adds the same
					// "_" prefix so each action hangs under its function node.
					jsonObject.put("id", po.get("FUNCNO") + "_" + po.get("ACTID"));
					jsonObject.put("pId", "_" + po.get("FUNCNO"));
					jsonObject.put("name", po.get("ACTNAME") + "(" + po.get("ACTID") + ")");
					jsonObject.put("click", "getActionObject('" + po.get("FUNCNO") + "','" + po.get("ACTID") + "')");
					jsonObject.put("isParent", false);
					jsonObject.put("dropInner", false);
					jsonObject.put("icon", "/e9common/jquery/ztree/css/zTreeStyle/img/diy/3.png");
					jsonArray.add(jsonObject);
				}
			}
			return jsonArray.toString();
		}

	}

}
