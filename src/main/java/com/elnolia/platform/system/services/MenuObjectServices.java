/*
 * Serves the "sys.menu" business type by loading, editing, reordering and deleting rows of
 * TS_MENUOBJECT, a tree in which PARENTITEMNO points to a row's parent and ORDIDX orders siblings
 * from 1 upward. Each public method takes an ActionContext, checks a permission level for the
 * "sys.menu" function number and runs SQL on the context's connection. It then either writes JSON
 * for a zTree client to the response or sets a message. save routes on CMD to insert or update, or
 * hands drag moves to sort, which keeps sibling ORDIDX values in sequence through the two
 * sibling-shifting helpers. save and delete remove the "MENU_CACHED" entry after a successful
 * change.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.cache.CachedFactory;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

@Service(name = "sys.menu", description = "菜单")
public class MenuObjectServices extends BusinessServices {

	/**
	 * Set to true only in the add branch of save, and read only to choose "insert" or "update" as
	 * the operation name in log entries.
	 */
	private boolean isAdd=false;
	private final String authFuncNo="sys.menu";  //菜单的权限功能号
	public int init(ActionContext ac) throws Exception {		
		// Level 1 is also the level query checks, and the level goTo checks for read-only access.
		super.checkAuth(ac,authFuncNo,1);
		ac.setObjValue("tabLogo",authFuncNo);
		ac.setStringValue("FORMNAME","com/elnolia/platform/system/form/menuobject_main.html");	
		return 1;
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(Object value){
		// Doubling single quotes keeps the value inside a single-quoted SQL literal, so O'Brien
		// becomes O''Brien; String.valueOf turns null into the text "null".
		return String.valueOf(value).replace("'","''");
	}
	
	public int save(ActionContext ac) throws Exception {
		userpo=(UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request= ac.getHttpRequest();
		DBDYPO po = new DBDYPO("TS_MENUOBJECT","ITEMNO",request);
		int result=0;		
		if("A".equals(po.get("CMD"))){ 
			super.checkAuth(ac,authFuncNo,2);
			this.isAdd=true;
			//计算同一父菜单下子菜单的数量
			String ordidx=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),"SELECT COUNT(1) FROM TS_MENUOBJECT WHERE PARENTITEMNO='"+escapeSql(po.get("PARENTITEMNO"))+"'").toString();
			po.set("ORDIDX",Integer.valueOf(ordidx)+1);
			result=DBDYDao.insert(ac.getConnection(),po);			
		}else if("U".equals(po.get("CMD"))){  //更新操作
			super.checkAuth(ac,authFuncNo,4);
			// The branch where checkKeyUpdate is false is treated as an ITEMNO change: OLDITEMNO
			// is replaced in the scheme links and in the children's PARENTITEMNO, and those two
			// updates are passed to saveWithKeyUpdate along with the row.
			if(!super.checkKeyUpdate(ac.getHttpRequest(),po)){ //主键更新
				String sql="update TS_MENUSCHEMED set ITEMNO='"+escapeSql(po.get("ITEMNO"))+"' where ITEMNO='"+escapeSql(po.get("OLDITEMNO"))+"'";
				String sql2="update TS_MENUOBJECT set PARENTITEMNO='"+escapeSql(po.get("ITEMNO"))+"' where PARENTITEMNO='"+escapeSql(po.get("OLDITEMNO"))+"'";
				result=super.saveWithKeyUpdate(ac,new String[]{sql,sql2},po);
			}else{
				result=DBDYDao.update(ac.getConnection(),po);
			}
		}else if(ac.getHttpRequest().getParameter("moveType")!=null && !"".equals(ac.getHttpRequest().getParameter("moveType"))){	//移动菜单(拖动)
			super.checkAuth(ac,authFuncNo,4);
			result=sort(ac);
			// pid names the moved node in the log entries below.
			super.pid=request.getParameter("selectedid");
			if(result==0){
				super.setMessage(ac,"保存失败");
				super.log(ac,"W",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","更新菜单排序失败!");
				return 0;
			}else{
				super.setMessage(ac,"保存成功");
				CachedFactory.getCached().delete("MENU_CACHED");
				super.log(ac,"I",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","更新菜单排序成功!");
				return 88;
			}
		}		
		// With no CMD and no moveType, result stays 0 and the failure path is taken.
		super.pid=po.get("ITEMNO").toString();
		if(result==0){
			super.setMessage(ac,"保存失败");
			super.log(ac,"W",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","保存菜单失败!");
			return 0;
		}else{
			CachedFactory.getCached().delete("MENU_CACHED");
			super.log(ac,"I",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","保存菜单成功!");
			// Replies with one zTree node for the saved row so the client can place or refresh it.
			String jsonString = this.po2ZTreeString(po);
			ac.getHttpResponse().getWriter().write(jsonString);
			return 88;
		}
	}
	
	//菜单节点移动拖动排序，根据父子节点的不同分3种情况处理：选中节点（移动的节点）改变父节点、成为目标节点的兄弟节点（后）、成为目标节点的兄弟节点（前）
	public int sort(ActionContext ac) throws Exception {
		//获取参数信息：移动类型、目标节点、目标父节点、选中节点、选中父节点
		HttpServletRequest request= ac.getHttpRequest();
		String moveType=request.getParameter("moveType");					
		String targetid=request.getParameter("targetid");
		String targetPid=request.getParameter("targetpid");
		String selectedid=request.getParameter("selectedid");		
		String selectedPid=request.getParameter("selectedpid");			
		
		DBDYPO spo = new DBDYPO("TS_MENUOBJECT","ITEMNO");	
		//先获取选中节点的相关信息
		spo=DBDYDao.selectBySQL(ac.getConnection(),"SELECT * FROM TS_MENUOBJECT WHERE ITEMNO='"+escapeSql(selectedid)+"'")[0];
		// Key and table are set so that DBDYDao.update below writes back to TS_MENUOBJECT by
		// ITEMNO.
		spo.setKeyField("ITEMNO");		//主键
		spo.setTableName("TS_MENUOBJECT");   //表名	
		// Captured before any change, because it marks the gap to close among the old siblings.
		String selectedOrdidx=spo.get("ORDIDX").toString();
		//选中节点移动至目标节点下，则 1.需要调整选中节点和兄弟节点之间的顺序；2.需要调整目标节点和其子节点的顺序。
		if("inner".equals(moveType)){
			//计算同一目标菜单下，子菜单的ORDIDX的最大值
			String sql="SELECT MAX(ORDIDX) FROM TS_MENUOBJECT WHERE PARENTITEMNO='"+escapeSql(targetid)+"'";
			Object obj=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),sql);
			// MAX is null when the target has no children, so the moved node gets ORDIDX 1; with
			// children numbered 1..3 it gets 4.
			if(obj==null) obj="0";
			spo.set("ORDIDX",Integer.valueOf(obj.toString())+1);
			spo.set("PARENTITEMNO", targetid);
			DBDYDao.update(ac.getConnection(), spo);
			//更新旧父目录下的子菜单的排序
			updateOldSiblingOrder(ac,selectedPid,selectedOrdidx);
		}
		//选中节点移动至目标节点之后，则 1.需要调整目标节点和兄弟节点之间的顺序；2.需要调整选中节点和兄弟节点的顺序
		if("next".equals(moveType)){
			//更新旧父目录下的子菜单的排序
			updateOldSiblingOrder(ac,selectedPid,selectedOrdidx);
			//获取目标节点的排序号
			String sql="SELECT ORDIDX FROM TS_MENUOBJECT WHERE ITEMNO='"+escapeSql(targetid)+"'";
			// Read after the old siblings have shifted down. Example in one parent with nodes
			// 1..5, moving node 2 after node 4: nodes 3..5 become 2..4, the target now reads 3,
			// the node now at 4 moves to 5, and the moved node takes 4.
			Object targetOrdidx=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),sql);
			//更新目标父目录下的子菜单的排序：targetOrderidx以下的都要加1
			updateNewSiblingOrder(ac,targetPid,String.valueOf(Integer.valueOf(targetOrdidx.toString())+1));//更新新父目录下的菜单中ordidx大于目标菜单ordix的记录的ordidx加1
			//更新选中节点的排序号：选中节点的排序号应该比目标节点大1；然后更新选中节点的父节点
			spo.set("ORDIDX",Integer.valueOf(targetOrdidx.toString())+1);
			spo.set("PARENTITEMNO",targetPid);
			DBDYDao.update(ac.getConnection(), spo);
		}
		//选中节点移动至目标节点之前，则 1.需要调整目标节点和兄弟节点之间的顺序；2.需要调整选中节点和兄弟节点的顺序
		if("prev".equals(moveType)){
			//更新旧父目录下的子菜单的排序
			updateOldSiblingOrder(ac,selectedPid,selectedOrdidx);
			//更新目标父目录下的子菜单的排序：targetid以下的都要加1
			String sql="SELECT ORDIDX FROM TS_MENUOBJECT WHERE ITEMNO='"+escapeSql(targetid)+"'";
			Object targetOrdidx=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),sql);
			// The target itself is shifted up with the nodes after it, and the moved node takes
			// the target's former number.
			updateNewSiblingOrder(ac,targetPid,targetOrdidx.toString());//更新新父目录下的菜单中ordidx大于等于目标菜单ordix的记录的ordidx加1
			//更新选中节点的排序号：选中节点的排序号应该等于目标节点
			spo.set("ORDIDX",Integer.valueOf(targetOrdidx.toString()));
			spo.set("PARENTITEMNO",targetPid);
			DBDYDao.update(ac.getConnection(), spo);
		}
		// Returns 1 whenever it completes, including for a moveType other than inner, next or
		// prev, which changes nothing.
		return 1;
	}
	
	/**
	 * 更新「原」父目录下的子菜单的排序：所有ordidx大于选中菜单ordix的记录的ordidx需要减1
	 * @param oldParent 原父菜单
	 * @param oldOrdidx 选中菜单原来的排序号
	 */
	private int updateOldSiblingOrder(ActionContext ac,String oldParent,String oldOrdidx){
		// Strict > leaves the moved node itself untouched; oldOrdidx is inserted unquoted, so it
		// must be numeric text. The row count returned is ignored by sort.
		String updateSql="UPDATE TS_MENUOBJECT SET ORDIDX=ORDIDX-1 WHERE PARENTITEMNO='"+escapeSql(oldParent)+"' AND ORDIDX>"+oldOrdidx;
		return DBOperate.execute(ac.getConnection(),updateSql);
	}
	
	/**
	 * 更新「新」父目录下的子菜单的排序：所有ordidx大于等于给定排序号的记录的ordidx需要加1
	 * @param newParent 新父菜单
	 * @param newOrdidx 起始排序号
	 */
	private int updateNewSiblingOrder(ActionContext ac,String newParent,String newOrdidx){
		// >= includes the starting number, which opens a free slot at newOrdidx for the moved
		// node.
		String updateSql="UPDATE TS_MENUOBJECT SET ORDIDX=ORDIDX+1 WHERE PARENTITEMNO='"+escapeSql(newParent)+"' AND ORDIDX>="+newOrdidx;
		return DBOperate.execute(ac.getConnection(),updateSql);
	}
	
	/**
	 * 查询目录数据，并组成JSON字符串，返回给客户端，以便JavaScript调用
	 */
	public int query(ActionContext ac) throws Exception {
		super.checkAuth(ac,authFuncNo,1);
		//按APP_CODE过滤菜单
		String appCode=ac.getHttpRequest().getParameter("APP_CODE");
		String appConditionStr="" ;
		if(StringUtils.isNotBlank(appCode)){
			appConditionStr=" AND APP_CODE='"+escapeSql(appCode)+"' " ;
		}
		
		String treeType=ac.getHttpRequest().getParameter("TREETYPE");//用以获得目录树的类型，如果等于pop，返回弹出树专用的数据，只包含目录
		// The pop tree takes only group rows (ISGROUP=1), and its nodes use a different click
		// handler.
		if("pop".equals(treeType)){//只要目录
			StringBuffer sql=new StringBuffer();
			sql.append("SELECT * FROM TS_MENUOBJECT WHERE ISGROUP=1")
			   .append(appConditionStr)
			   .append(" ORDER BY APP_CODE,ORDIDX");
			List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
			String jsonString = this.list2ZTreeStringWithPopTree(list);
			ac.getHttpResponse().getWriter().write(jsonString);
		}else{//包含目录和菜单
			StringBuffer sql=new StringBuffer();
			sql.append("SELECT * FROM TS_MENUOBJECT WHERE 1=1")
			   .append(appConditionStr)
			   .append(" ORDER BY APP_CODE,ORDIDX");
			List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
			String jsonString = this.list2ZTreeString(list);
			ac.getHttpResponse().getWriter().write(jsonString);
		}
		return 88;
	}
	
	/**
	 * 删除菜单
	 */
	public int delete(ActionContext ac) throws Exception {
		super.checkAuth(ac,authFuncNo,8);
		String key = ac.getHttpRequest().getParameter("ITEMNO");
		String[] keys=null;
		if(key!=null){
			// ITEMNO may hold several comma-separated keys; empty pieces such as the middle of
			// "a,,b" are skipped below.
			keys = key.split(",");
		}		
		if(keys!=null)
			for(String k:keys) {
				if(!"".equals(k)){//如果ID不为空
					po = new DBDYPO("TS_MENUOBJECT","ITEMNO");
					po.set("ITEMNO", k) ;	
					// Descendants and their scheme links are removed before the row itself.
					delSubMenus(ac,k);		//删除目录下的子菜单（逐层）及其与菜单方案的关系
					DBOperate.execute(ac.getConnection(),"DELETE FROM TS_MENUSCHEMED WHERE ITEMNO='"+escapeSql(k)+"'");    	//删除菜单与菜单权限的关系
					int result = DBDYDao.delete(ac.getConnection(),po);
					if(result==0){  
						// After a failed delete, the row is looked up so the message can show its
						// caption; if it is gone, the raw key is shown instead.
						DBDYPO[] p=DBDYDao.selectByID(ac.getConnection(),po);
						if(p!=null&&p.length>0){
							this.setMessage(ac,"删除菜单<"+p[0].get("CAPTION")+">出错，请稍候再试");	
						}else{
							this.setMessage(ac, "删除菜单<"+k+">出错，请稍候再试");	
						}
						super.log(ac,"W",Constants.SYS_SYSTEM_TYPE,po.getTableName(),k,"delete","删除菜单失败!");
						// Stops at the first failing key, and the cache entry is left in place.
						return 0;
					}else{
						super.log(ac,"I",Constants.SYS_SYSTEM_TYPE,po.getTableName(),k,"delete","删除菜单成功!");
					}
				}
			}
		CachedFactory.getCached().delete("MENU_CACHED");
		this.setMessage(ac,"删除成功");
		return 88;
	}
	
	//删除目录下的子菜单及其与菜单方案的关系，再逐层删除子菜单的下级菜单
	private void delSubMenus(ActionContext ac,String parent) throws Exception {
		// Child ids are read before the rows are deleted, so the recursion still has them to
		// descend into.
		List<DBDYPO> children=DBHelper.query(ac.getConnection(),"SELECT ITEMNO FROM TS_MENUOBJECT WHERE PARENTITEMNO=?",parent);
		DBHelper.update(ac.getConnection(),"DELETE FROM TS_MENUOBJECT WHERE PARENTITEMNO=?",parent);
		for(DBDYPO child:children){
			DBHelper.update(ac.getConnection(),"DELETE FROM TS_MENUSCHEMED WHERE ITEMNO=?",child.get("ITEMNO"));
			// Goes depth-first, so the recursion depth equals the depth of the subtree.
			delSubMenus(ac,child.get("ITEMNO").toString());
		}
	}
	
	/**
	 * 跳转到菜单编辑界面
	 */
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("ITEMNO");
		DBDYPO po = new DBDYPO("TS_MENUOBJECT","ITEMNO",ac.getHttpRequest());
		// An empty key opens the add form, which needs level 2, and CMD is set to A.
		if(key==null||"".equals(key)){
			super.checkAuth(ac,authFuncNo,2);
			po.setCmd("A");
		}else{
			// Read-only access needs level 1; editing needs level 4.
			if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
				super.checkAuth(ac,authFuncNo,1);
			}else{
				super.checkAuth(ac,authFuncNo,4);	
			}				
			//菜单ID不为空，跳转到修改菜单界面，将菜单数据反馈给前端
			po = DBDYDao.selectByID(ac.getConnection(),po)[0];
			Object parentName=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),"SELECT CAPTION FROM TS_MENUOBJECT WHERE ITEMNO='"+escapeSql(po.get("PARENTITEMNO"))+"'");
			// A root item has no parent row, so an empty name is sent.
			if(parentName==null) parentName="";
			po.set("PARENTITEM_NAME",parentName);
			Object funcName=DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),"SELECT FUNCNAME FROM TS_FUNCTION WHERE FUNCNO='"+escapeSql(po.get("FUNCNO"))+"'");				
			if(funcName==null) funcName="";
			po.set("FUNCNAME",funcName);
			po.setCmd("U");
		}
		ac.setObjValue("MENUOBJECT_BEAN",po);
		String jsonString = this.po2JsonString(po);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;	
	}
	
	public int insertExportData(ActionContext ac) throws Exception {
		// Does nothing and returns 1.
		return 1;
	}
	
	//将PO对象转换为json形式，供前端构建Form或者URL之用
	private String po2JsonString(DBDYPO po){
		// The set removes duplicate field names before the JSON is built.
		Set fieldSet = new HashSet();
		for(Object name:po.getFieldList()){
			fieldSet.add(name);
		}
		JSONObject jsonObject= new JSONObject();
		for(Object fieldName: fieldSet){
			// Null fields are sent as empty strings.
			String value=po.get(fieldName.toString())==null?"":po.get(fieldName.toString()).toString();
			jsonObject.put(fieldName.toString(), value);
		}
		// Added last, so it replaces any field named "result".
		jsonObject.put("result", "操作成功"); //提示前端操作成功
		return jsonObject.toString();
	}
	
	//将PO对象转换为ztree所需要的json形式，供前端构建Form或者URL之用
	private String po2ZTreeString(DBDYPO po){
		JSONObject jsonObject= new JSONObject();
		jsonObject.put("id", po.get("ITEMNO"));
		jsonObject.put("pId", po.get("PARENTITEMNO"));
		// The display name is CAPTION followed by ITEMNO in parentheses.
		jsonObject.put("name", po.get("CAPTION")+"("+po.get("ITEMNO")+")");
		jsonObject.put("myurl","HttpChannel?action=GOTO_ACTION&"+"BUSINESS_TYPE=sys.menu&ITEMNO="+po.get("ITEMNO"));
		jsonObject.put("click", "getMenuObject('"+po.get("ITEMNO")+"')");
		// ISGROUP is compared with the String "1"; any other value gives a leaf node.
		jsonObject.put("isParent",po.get("ISGROUP").equals("1")?true:false);
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}
	
	//将LIST对象转换为ztree所需要的json数组形式
	private String list2ZTreeString(List<DBDYPO> list){
		JSONArray jsonArray = new JSONArray();
		// A null list produces an empty array "[]".
		if(list==null) return jsonArray.toString();
		for(DBDYPO po : list){
			JSONObject jsonObject= new JSONObject();
			jsonObject.put("id", po.get("ITEMNO"));
			jsonObject.put("pId", po.get("PARENTITEMNO"));
			// Example: a group with APP_CODE "sys", CAPTION "Users" and ITEMNO "10" is shown as
			// "sys-Users(10)"; non-group items get no prefix.
			jsonObject.put("name", (po.get("ISGROUP").equals("1")?po.get("APP_CODE")+"-":"")+po.get("CAPTION")+"("+po.get("ITEMNO")+")");//1类型菜单的标题前面加上APPCODE,以区别不同模块
			jsonObject.put("myurl","HttpChannel?action=GOTO_ACTION&"+"BUSINESS_TYPE=sys.menu&ITEMNO="+po.get("ITEMNO"));
			jsonObject.put("click", "getMenuObject('"+po.get("ITEMNO")+"')");
			jsonObject.put("isParent",po.get("ISGROUP").equals("1")?true:false);
			jsonArray.add(jsonObject);
		}
		return jsonArray.toString();
	}
	
	/**
	 * 用于弹出窗口树的菜单节点专用，返回的点击事件点击的值与其它不一样
	 */
	private String list2ZTreeStringWithPopTree(List<DBDYPO> list){
		JSONArray jsonArray = new JSONArray();
		if(list==null) return jsonArray.toString();
		for(DBDYPO po : list){
			JSONObject jsonObject= new JSONObject();
			jsonObject.put("id", po.get("ITEMNO"));
			jsonObject.put("pId", po.get("PARENTITEMNO"));
			jsonObject.put("name", (po.get("ISGROUP").equals("1")?po.get("APP_CODE")+"-":"")+po.get("CAPTION")+"("+po.get("ITEMNO")+")");//1类型菜单的标题前面加上APPCODE,以区别不同模块
			jsonObject.put("myurl","HttpChannel?action=GOTO_ACTION&"+"BUSINESS_TYPE=sys.menu&ITEMNO="+po.get("ITEMNO"));
			// getMenuInfo receives both the id and the display text, without the APP_CODE prefix,
			// whereas the full tree passes only the id to getMenuObject.
			jsonObject.put("click", "getMenuInfo('"+po.get("ITEMNO")+"','"+po.get("CAPTION")+"("+po.get("ITEMNO")+")"+"')");
			jsonObject.put("isParent",po.get("ISGROUP").equals("1")?true:false);
			jsonArray.add(jsonObject);
		}
		return jsonArray.toString();
	}
	
}
