/*
 * Maintains menu layout schemes, with one header row per scheme in TS_MENUSCHEME and item rows in
 * TS_MENUSCHEMED that share its SCHID. init and goTo choose the page template through FORMNAME.
 * query and queryLayout build SQL into the inherited querySql. save, delete and saveLayout write
 * rows, set a user message and write an audit log entry through the base class. The CMD value that
 * goTo places on the edit bean (A or U) comes back with the form and decides whether save inserts
 * or updates. The entry points check access with checkAuth at a level tied to the action, and free
 * text reaching SQL passes through escapeSql.
 */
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

import javax.servlet.http.HttpServletRequest;

/**
 * @Title: MenuSchemeServices.java
 * @Package com.elnolia.platform.system.services
 */
@Service(name="sys.menuscheme",description="菜单布局")
public class MenuSchemeServices extends BusinessServices{

	
	private UserBean userpo = null;
	/**
	 * Picks insert or update as the action name written to the audit log in save.
	 */
	private boolean isAdd=false;

	
	/**
	 * Function number given to each checkAuth call in this class and published as tabLogo by init.
	 */
	private final String authFuncNo="sys.menuscheme";
	
	
	/**
	 * 初始化方法
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/menuscheme_main.html");
		return 1;
	}
	
	
	/**
	 * 保存菜单布局
	 * @param  ac  ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public int save(ActionContext ac) throws Exception{
		userpo =(UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		// The row is filled from request parameters, including CMD; with any CMD other than A or U
		// neither branch runs, result stays 0 and the save-failure path is taken.
		DBDYPO po = new DBDYPO("TS_MENUSCHEME","SCHID",request);
		int result=0;
		if ("A".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 2);
			isAdd=true;
			po.set("SCHID", super.genIdString(Constants.ID_PREFIX_SYS_MENUSCHEME,20));
			//校验菜单名称
			String sql = "SELECT SCHNAME FROM TS_MENUSCHEME WHERE SCHNAME='"+escapeSql(po.get("SCHNAME"))+"'";
			DBDYPO pos[] = DBDYDao.selectBySQL(ac.getConnection(), sql);
			if(pos != null && pos.length>0){
				setMessage(ac, "菜单名称已经存在");
				return 88;
			}
			//设置了默认的，把系统中所有默认的置为否
			if("1".equals(po.get("ISDEFAULT"))){
				// Clearing ISDEFAULT on every row before this row is written keeps at most one
				// default; e.g. with S1 default and new S2 sent with ISDEFAULT 1, S1 ends as 0 and
				// S2 as 1.
				DBOperate.execute(ac.getConnection(), "update TS_MENUSCHEME set ISDEFAULT='0'");
			}
			result = DBDYDao.insert(ac.getConnection(), po);
		} else if ("U".equals(po.get("CMD"))) {
			checkAuth(ac, authFuncNo, 4);
			//设置了默认的，把系统中所有默认的置为否
			if("1".equals(po.get("ISDEFAULT"))){
				// Same single-default rule as the add branch; it runs before the update so this
				// row's own 1 is written last.
				DBOperate.execute(ac.getConnection(), "update TS_MENUSCHEME set ISDEFAULT='0'");
			}
			result = DBDYDao.update(ac.getConnection(), po);
		}
		// pid is read after the branches so that on an add it holds the newly generated SCHID for
		// the log entry.
		super.pid = po.get("SCHID").toString();
		if (result==0){
			setMessage(ac, "保存失败");
			super.log(ac,"W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),pid, isAdd ? "insert" : "update","保存菜单布局失败!");
			return 0;
		}else{
			setMessage(ac, "保存成功");
			super.log(ac,"I", Constants.SYS_SYSTEM_TYPE, po.getTableName(),pid, isAdd ? "insert" : "update","保存菜单布局成功!");
		}
		return 88;
	}
	
	
	/**
	 * 查询菜单布局
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public int query(ActionContext ac) throws Exception{
		checkAuth(ac, authFuncNo, 1);
		StringBuffer sql = new StringBuffer();
		String schemeName = request.getParameter("SCHNAME");
		sql.append("SELECT * FROM TS_MENUSCHEME WHERE 1=1");
		if(!StringIsNullOrEmpty(schemeName)){
			sql.append(" AND SCHNAME LIKE '%"+escapeSql(schemeName)+"%'");
		}
		sql.append(order(ac, "", ""));
		super.querySql = sql.toString();
		addNameCodeConvert("ISDEFAULT", CodeNameConvert.getCachedData("SYSCODE", "YN"), "U");
		return 88;
	}
	
	
	/**
	 * 删除菜单布局
	 * @param ac ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public int delete(ActionContext ac) throws Exception{
		checkAuth(ac, authFuncNo, 8);
		// SCHID may carry several keys separated by commas; empty pieces, as in a,,b, are skipped,
		// and with no parameter nothing is deleted yet the success message is still set.
		String key = ac.getHttpRequest().getParameter("SCHID");
		String keys [] = null;
		if(key != null){
			keys = key.split(",");
		}
		if(keys!=null){
			for(String k:keys){
				if("".equals(k)) continue;
				po = new DBDYPO("TS_MENUSCHEME","SCHID");
				po.set("SCHID",k);
				//删除布局明细元数据
				DBOperate.execute(ac.getConnection(), "delete from TS_MENUSCHEMED where SCHID='"+escapeSql(k)+"'");
				int result = DBDYDao.delete(ac.getConnection(), po);
				if (result==0){
					// On a failed delete the row is looked up again so the message shows the
					// scheme name, falling back to the raw key; the method returns at the first
					// failure, leaving later keys unprocessed.
					DBDYPO[] rows = DBDYDao.selectByID(ac.getConnection(), po);
					if(rows != null && rows.length>0){
						setMessage(ac,"删除菜单布局<"+rows[0].get("SCHNAME")+">出错，请稍候再试");
					}else{
						setMessage(ac,"删除菜单布局<"+k+">出错，请稍候再试");
					}
					super.log(ac,"W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),k, "delete","删除菜单布局失败!");
					return 0;
				}else{
					super.log(ac,"I", Constants.SYS_SYSTEM_TYPE, po.getTableName(),k, "delete","删除菜单布局成功!");
				}
			}
		}
		setMessage(ac,"删除成功");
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
		// A non-empty SCHID opens an existing scheme with CMD U; otherwise a blank bean with CMD A
		// is prepared, and save reads that CMD back from the submitted form.
		String key = ac.getHttpRequest().getParameter("SCHID");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/menuscheme_edit.html");
		DBDYPO po = new DBDYPO("TS_MENUSCHEME","SCHID",ac.getHttpRequest());
		if (key!=null && !"".equals(key)){
			// Read-only access is checked at level 1, any other at level 4, before the row is
			// loaded.
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
				checkAuth(ac, authFuncNo, 1);
			}else{
				checkAuth(ac, authFuncNo, 4);
			}
			DBDYPO[] rows = DBDYDao.selectByID(ac.getConnection(), po);
			if(rows == null || rows.length == 0){
				setMessage(ac, "菜单布局不存在");
				return 0;
			}
			po = rows[0];
			po.setCmd("U");			
		}else{
			checkAuth(ac, authFuncNo, 2);
			po.setCmd("A");		
		}
		// The loaded or blank row is handed to the page under MENUSCHEME_BEAN.
		ac.setObjValue("MENUSCHEME_BEAN", po);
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
	 * 菜单编辑页面  查询菜单布局
	 * @param ac  ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public int queryLayout(ActionContext ac) throws Exception{
		checkAuth(ac, authFuncNo, 1);
		StringBuffer sql = new StringBuffer();
		// Without SCHID the filter is left out and the item rows of every scheme match.
		String schid = request.getParameter("SCHID");
		sql.append("SELECT * FROM TS_MENUSCHEMED WHERE 1=1");
		if(!StringIsNullOrEmpty(schid)){
			sql.append(" AND SCHID = '"+escapeSql(schid)+"'");
		}
		sql.append(order(ac, "", ""));
		// isPage and querySql are set first because commonQuery runs with them in place.
		super.isPage = false;
		super.querySql = sql.toString();
		super.commonQuery(ac, true);
		return 88;
	}
	
	/**
	 * 编辑页面保存菜单布局
	 * @param  ac  ActionContext
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public int saveLayout(ActionContext ac) throws Exception{
		checkAuth(ac, authFuncNo, 4);
		String schid = ac.getHttpRequest().getParameter("SCHID");
		String itemNo = ac.getHttpRequest().getParameter("ITEMNO");
		//删除原有的详细布局信息
		DBOperate.execute(ac.getConnection(), "delete from TS_MENUSCHEMED where SCHID='"+escapeSql(schid)+"'" );
		String[] items=itemNo.split(",");  //所有选中的菜单编号
		DBDYPO po;
		for(String item:items){
			po = new DBDYPO();
			po.setTableName("TS_MENUSCHEMED");
			po.set("SCHID", schid);
			po.set("ITEMNO", item);
			//放入默认的布局样式
			po.set("LAYOUT", "layout");
			int result=DBDYDao.insert(ac.getConnection(), po);
			// A failed insert returns 0 at once; this method does not remove rows inserted earlier
			// in the loop.
			if (result==0){
				setMessage(ac, "保存失败");
				super.log(ac,"W", Constants.SYS_SYSTEM_TYPE, po.getTableName(),item, "insert","保存菜单布局失败!");
				return 0;
			}
		}
		setMessage(ac, "保存成功");
		super.log(ac,"I", Constants.SYS_SYSTEM_TYPE, "TS_MENUSCHEMED",schid, "insert","保存菜单布局成功!");
		return 88;
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubling each single quote keeps the value inside one SQL string literal, e.g. it's
		// becomes it''s; a null argument becomes the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}
	
}
