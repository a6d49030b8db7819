package com.elnolia.platform.system.services;

import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.sql.Date;

import javax.servlet.http.HttpServletRequest;

/**
 *  代码分类定义
 * 
 */
@Service(name="sys.syscodecategory", description="系统字典分类服务")
public class SysCodeCategoryServices extends BusinessServices
{
	/**
	 * Set on each save from the session's SESSION_USER_BEAN; only save reads it.
	 */
	private UserBean userpo=null;		// 用户信息对象
	/**
	 * Set to true on an add; it chooses "insert" or "update" in the log text.
	 */
	private boolean isAdd = false;		// 新增数据标识
	
	/**
	 * 权限编号
	 */
	private final String authFuncNo="sys.syscodecategory"; //记录权限编号
	
	// 构造函数
	public SysCodeCategoryServices()
	{
		super();
	}
	
	/**
	 * 参数分类 初始化 <br>
	 * 权限：已检查 RESOURCE_PERM_READ <br>
	 */
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/syscodecategory_main.html");	//页面
		return 1;
	}

	/**
	 * 保存编辑对象数据 <br>
	 * 权限：A-检查 RESOURCE_PERM_ADD		<br>
	 * 		U-检查 RESOURCE_PERM_UPDATE		<br>
	 * 提示消息：保存成功、保存失败			<br>
	 */
	public int save(ActionContext ac) throws Exception {
		// The session bean supplies the operator number stamped into OPNO, together with the
		// current time in OPTIME.
		this.userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");   // 登录用户信息
		HttpServletRequest request = ac.getHttpRequest();
		DBDYPO po = new DBDYPO("TS_CODECATEGORY", "CNO", request);
		// 操作员编号，操作时间
		po.set("OPNO", userpo.getSysUserPO().getOpNo());
		po.set("OPTIME", new Date(new java.util.Date().getTime()));
		int result=0;
		// 新增
		if( "A".equals(po.get("CMD")) ) {
			checkAuth(ac, authFuncNo, 2);
			isAdd = true;
			// 分类名称不可重复
			String sql = "SELECT CNAME FROM TS_CODECATEGORY WHERE CNAME='" + String.valueOf(po.get("CNAME")).replace("'", "''") + "'";
			DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
			if(pos!=null && pos.length>0) {
				setMessage(ac, "分类名称已经存在");
				return 88;
			}
			result = DBDYDao.insert(ac.getConnection(), po);
		}
		else if( "U".equals(po.get("CMD")) ) {
			checkAuth(ac, authFuncNo, 4);
			// A false result from checkKeyUpdate is taken as a changed key. TS_CODE rows pointing
			// at OLDCNO are moved to the new CNO and the SQL goes to saveWithKeyUpdate with po:
			// OLDCNO "A01" and CNO "A02" give update TS_CODE set CATEGORYNO='A02' where
			// CATEGORYNO='A01'.
			if( !checkKeyUpdate(ac.getHttpRequest(), po) ) {
				// 分类编号有更改时，同步更新所属代码的分类编号
				String sql = "update TS_CODE set CATEGORYNO='" + String.valueOf(po.get("CNO")).replace("'", "''") + "' where CATEGORYNO='" + String.valueOf(po.get("OLDCNO")).replace("'", "''") + "'";
				result = saveWithKeyUpdate(ac, new String[]{sql}, po);
			}
			else {
				result = DBDYDao.update(ac.getConnection(), po);
			}
		}
		
		// pid is set for the log before the result check; a CMD other than A or U leaves result at
		// 0, which is reported as a failed save.
		super.pid = po.get("CNO").toString();
		if(result==0) {
			setMessage(ac, "保存失败");
			// 写操作日志
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" :"update", "保存系统字典分类失败!");
			return 0;
		}
		CodeNameConvert.clearCache("SYSCODECATEGORY");
		setMessage(ac, "保存成功");
		// 写操作日志
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" :"update", "保存系统字典分类成功!");
		return 88;
	}
	
	/**
	 * 查询对象数据 <br>
	 * 权限：检查 RESOURCE_PERM_READ
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		// Filters come from the inherited request field, not from ac.
		String CNAME = request.getParameter("CNAME");
		String codeType = request.getParameter("CODETYPE");
		// 基础sql
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM TS_CODECATEGORY WHERE 1=1");
		// 分类名称过滤
		if (!StringIsNullOrEmpty(CNAME)) {
			sql.append(" AND CNAME LIKE '%" + CNAME.replace("'", "''") + "%'");
		}
		// 代码类型过滤
		if (!StringIsNullOrEmpty(codeType)) {
			codeType = codeType.replace("'", "''");
			// A comma list becomes an IN clause: "1,2" turns into "1','2", giving CODETYPE in
			// ('1','2').
			if (codeType.indexOf(',') >= 0) {
				codeType = codeType.replace(",", "','");
				sql.append(" AND CODETYPE in ('" + codeType + "')");
			} else {
				sql.append(" AND CODETYPE = '" + codeType + "'");
			}
		}
		// 添加排序
		sql.append(order(ac, "", ""));
		// No query runs here; the SQL, with ordering from order(), is only stored in the inherited
		// querySql field.
		super.querySql = sql.toString();
		return 88;
	}
	
	/**
	 * 删除对象数据 <br>
	 * 权限：检查 (支持批量操作)  RESOURCE_PERM_DELETE<br>
	 */
	public int delete(ActionContext ac) throws Exception 
	{
		checkAuth(ac, authFuncNo, 8);
		
		String key = ac.getHttpRequest().getParameter("CNO");
		String[] keys = null;
		// CNO may be a comma list: "A,,B" splits into A, "" and B, and the empty entry is skipped.
		// A missing CNO deletes nothing but still reports success.
		if( key != null ) {
			// 支持批量删除
			keys = key.split(",");
		}
		if( keys != null ) {

			for(String k : keys) {
				if( "".equals(k) ) {
					continue;
				}
				po = new DBDYPO("TS_CODECATEGORY", "CNO");
				po.set("CNO", k);
				// A category's codes are deleted before the category row. On the first failing key
				// the method returns 0, and keys handled earlier are not revisited.
				DBOperate.execute(ac.getConnection(), "DELETE FROM TS_CODE WHERE CATEGORYNO='"+k.replace("'", "''")+"'");
				int result = DBDYDao.delete(ac.getConnection(), po);
				if( result==0 ) {
					// After a failed delete the row is looked up to name the category in the
					// message, falling back to the raw key.
					DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
					if(p!=null && p.length>0) {
						setMessage(ac, "删除参数分类<"+p[0].get("CNAME")+">出错，请稍候再试");
					}
					else {
						setMessage(ac, "删除参数分类<"+k+">出错，请稍候再试");
					}					
					// 写操作日志
					super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统字典分类失败!");
					return 0;
				}
				super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除系统字典分类成功!");
			}
		}
		CodeNameConvert.clearCache("SYSCODECATEGORY");
		setMessage(ac, "删除成功");
		return 88;
	} 
	
	/**
	 * 编辑对象数据 <br>
	 * 权限：新增检查 RESOURCE_PERM_ADD，编辑检查 RESOURCE_PERM_UPDATE，只读检查 RESOURCE_PERM_READ<br>
	 */		
	public int goTo(ActionContext ac) throws Exception 
	{
		String key = ac.getHttpRequest().getParameter("CNO");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/syscodecategory_edit.html");
		DBDYPO po = new DBDYPO("TS_CODECATEGORY", "CNO", ac.getHttpRequest());
		if( key!=null && !"".equals(key) ) {
			
			// If RESOURCE_AUTH is "read", an existing row opens with only a read-level check;
			// otherwise the edit level is needed.
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);
			}
			else {
				checkAuth(ac, authFuncNo, 4);
			}
			// The request-bound bean only carries the key; the stored row replaces it and is
			// marked for update.
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			po.setCmd( "U");
		}
		else {
			checkAuth(ac, authFuncNo, 2);
			po.setCmd( "A");
		}
		
		ac.setObjValue("CODECATEGORY_BEAN", po);
		return 1;
	}
	
	public int insertExportData(ActionContext ac) throws Exception
	{
		return 1;
	}

}
