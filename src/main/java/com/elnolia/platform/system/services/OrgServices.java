/*
 * Handles the organisation tree kept in TS_ORG: page set-up, create, edit, drag-and-drop
 * reordering, delete, list and tree queries, and JSON feeds for pickers. Each row has a parent
 * code, a sibling position ORDIDX and a CONTEXTCODE, which is the parent's CONTEXTCODE followed by
 * the row's own ORDIDX padded to four digits. save and sort keep ORDIDX gap-free within each
 * parent and rebuild CONTEXTCODE through getContextCode and updateChildContextCode whenever
 * position or parent changes. The query branches and getDeptInfo use CONTEXTCODE prefixes and
 * PARENTORGCODE links to select subtrees. Successful writes clear the cached "ORG" code-name data
 * so later lookups see the change.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 组织机构服务
 * 
 */
@Service(name = "sys.org", description = "组织机构服务")
public class OrgServices extends BusinessServices {

	/**
	 * Filled from the session in save each time it runs.
	 */
	private UserBean userpo = null;//当前登录用户
	/**
	 * Set true only in the add branch of save, and read only to choose "insert" or "update" in the
	 * log entries.
	 */
	private boolean isAdd = false;//是否是新增标识

	//调用权限key
	private final String authFuncNo = "sys.org"; //系统管理组织机构
	
	/**
	 * Opens the main organisation page by naming the form and the permission key the page uses.
	 */
	public int init(ActionContext ac) throws Exception{
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/org_main.html");
		return 1;
	}
	
	/**
	 * CMD "A" inserts a new row, CMD "U" edits one, and any other CMD with a moveType parameter is
	 * handed to sort; returns 88 on success and 0 on failure, with a message set.
	 */
	public int save(ActionContext ac) throws Exception{
		int result = 0;
		userpo = (UserBean)ac.getObjValue("SESSION_USER_BEAN");
		HttpServletRequest request = ac.getHttpRequest();
		DBDYPO po = new DBDYPO("TS_ORG","ORGCODE",request);
		if("A".equals(po.get("CMD"))){
			isAdd = true;
			// Rejects an add whose ORGCODE is already present before anything is written.
			Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT ORGCODE FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(po.get("ORGCODE"))+"'");
			if(obj != null){
				setMessage(ac, "保存失败：组织编号已经存在");
				return 0;
			}
			
			//取得新的ORDIDX
			String ordidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT COALESCE(MAX(ORDIDX),0) FROM TS_ORG WHERE PARENTORGCODE='"+escapeSqlValue(po.get("PARENTORGCODE"))+"'").toString();
			// The new row goes last among its siblings; COALESCE makes the first child of a parent
			// get 1.
			po.set("ORDIDX", Integer.valueOf(ordidx)+1);
			Object pContextCode = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(po.get("PARENTORGCODE"))+"'");
			// A parent with no row, such as a top-level parent code, gives an empty prefix, so the
			// code is just the padded ORDIDX.
			if(pContextCode == null){
				pContextCode = "";
			}
			po.set("CONTEXTCODE", getContextCode(po.get("ORDIDX").toString(), pContextCode.toString()));
			result = DBDYDao.insert(ac.getConnection(), po);
			
		}else if("U".equals(po.get("CMD"))){
			// Both the old parent and the old context code are read before the update, because the
			// update may overwrite them and they are needed to detect a move and to rewrite
			// descendants.
			Object oldParentCode = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT PARENTORGCODE FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(po.get("OLDORGCODE"))+"'");
			Object oldContextCode = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(po.get("OLDORGCODE"))+"'");
			if(!checkKeyUpdate(ac.getHttpRequest(),po)){
				//下级机构随编号变更
				DBHelper.update(ac.getConnection(), "UPDATE TS_ORG SET PARENTORGCODE=? WHERE PARENTORGCODE=?", po.get("ORGCODE"), po.get("OLDORGCODE"));
				result = saveWithKeyUpdate(ac, new String[]{}, po);
			}else{
				result = DBDYDao.update(ac.getConnection(), po);
			}
			if(result == 1){
				//更新上下级关系及顺序
				DBDYPO newpo = new DBDYPO("TS_ORG","ORGCODE",request);
				newpo.set("ORGCODE", po.get("ORGCODE"));
				// OLDORGCODE is blanked so this second update targets the row by its current
				// ORGCODE.
				newpo.set("OLDORGCODE", "");
				//上级机构发生了变更
				if(!oldParentCode.equals(po.get("PARENTORGCODE"))){
					//重新取得ordidx
					String ordidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT COALESCE(MAX(ORDIDX),0)+1 FROM TS_ORG WHERE PARENTORGCODE='"+escapeSqlValue(po.get("PARENTORGCODE"))+"' AND ORGCODE<>'"+escapeSqlValue(po.get("ORGCODE"))+"'").toString();
					newpo.set("ORDIDX", Integer.valueOf(ordidx));
					Object pContextCode = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(po.get("PARENTORGCODE"))+"'");
					if(pContextCode == null){
						pContextCode = "";
					}
					newpo.set("CONTEXTCODE", getContextCode(newpo.get("ORDIDX").toString(), pContextCode.toString()));
					result = DBDYDao.update(ac.getConnection(), newpo);
					//更改下级信息
					DBDYPO[] childs = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_ORG WHERE CONTEXTCODE LIKE '"+escapeSqlValue(oldContextCode)+"%'");
					for(DBDYPO p:childs){
						//重新设置下级的contextcode
						String cOldContextCode = p.get("CONTEXTCODE").toString();
						String newParentContextCode = newpo.get("CONTEXTCODE").toString();
						// Swaps the old subtree prefix for the new one; e.g. old "00010002" under
						// a new parent "0003" at ORDIDX 2 becomes "00030002", and a child
						// "000100020001" becomes "000300020001".
						String newContextCode = cOldContextCode.replaceFirst(oldContextCode.toString(),newParentContextCode );
						p.setKeyField("ORGCODE");
						p.set("CONTEXTCODE", newContextCode);
						DBDYDao.update(ac.getConnection(), p);
					}
				}
			}
			
		}else{
			//树状结构拖拽排序，参数为moveType、targetid、targetpid、selectedid、selectedpid
			if(request.getParameter("moveType") != null && !"".equals(request.getParameter("moveType"))){
				result = sort(ac);
				// Drag-and-drop saves log the dragged node's code and return here, so the cache
				// clear at the end of save is not reached on this path.
				super.pid = request.getParameter("selectedid");
				if(result == 0){
					setMessage(ac, "保存失败");
					super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "更新组织机构排序失败!");
					return 0;
				}else{
					setMessage(ac, "保存成功");
					super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "更新组织机构排序成功!");
					return 88;
				}
			}
		}
		// Set before logging so that the log entry carries the saved row's code.
		super.pid = po.get("ORGCODE").toString();
		if(result == 0){
			setMessage(ac, "保存失败");
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存组织机构失败!");
			return 0;
		}else{
			setMessage(ac, "保存成功");
			// Cleared only after a successful save, so code-to-name lookups for "ORG" reload with
			// the new data.
			CodeNameConvert.clearCache("ORG");
			super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update", "保存组织机构成功!");
			return 88;
		}
	}
	/**
	 * Moves the dragged node selectedid as specified by moveType: "inner" makes it the last child
	 * of targetid, "next" places it right after targetid, and "prev" places it right before
	 * targetid. The parent it left and the parent it joined are then renumbered and their
	 * subtrees' context codes are rebuilt. Always returns 1.
	 */
	public int sort(ActionContext ac) throws Exception{
		HttpServletRequest request = ac.getHttpRequest();
		
		String moveType = request.getParameter("moveType");
		String targetid = request.getParameter("targetid");
		String targetPid = request.getParameter("targetpid");
		String selectedid = request.getParameter("selectedid");
		String selectedPid = request.getParameter("selectedpid");
		
		DBDYPO spo = new DBDYPO("TS_ORG", "ORGCODE");
		spo = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(selectedid)+"'")[0];
		spo.setKeyField("ORGCODE");
		String selectedOrdidx = spo.get("ORDIDX").toString();

		if("inner".equals(moveType)){
		    String sql = "SELECT MAX(ORDIDX) FROM TS_ORG WHERE PARENTORGCODE='"+escapeSqlValue(targetid)+"'";
			Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);//目标下面排序最后的数值
			// A target with no children gives MAX null, so the dragged node gets ORDIDX 1.
			if(obj == null) obj = "0";
			spo.set("ORDIDX", Integer.valueOf(obj.toString()) + 1);
			spo.set("PARENTORGCODE", targetid);
			DBDYDao.update(ac.getConnection(), spo);
			updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
		}
		if("next".equals(moveType)){
			//更新要移动节点的原兄弟节点的排序，所有排在原位置之后的节点的ORDIDX-1
			updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
			//然后更新目标节点之后的排序加1
			String sql = "SELECT ORDIDX FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(targetid)+"'";
			Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			updateNewSiblingOrder(ac, targetPid, String.valueOf(Integer.valueOf(targetOrdidx.toString()) + 1));
			spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString()) + 1);
			spo.set("PARENTORGCODE", targetPid);
			DBDYDao.update(ac.getConnection(), spo);
		}
		if("prev".equals(moveType)){
			updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
			String sql = "SELECT ORDIDX FROM TS_ORG WHERE ORGCODE='"+escapeSqlValue(targetid)+"'";
			Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
			// Target and every later sibling move up one, and the dragged node takes the target's
			// old slot.
			updateNewSiblingOrder(ac, targetPid, targetOrdidx.toString());
			spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString()));
			spo.set("PARENTORGCODE", targetPid);
			DBDYDao.update(ac.getConnection(), spo);
		}
		//按新的排序重新生成原父节点和新父节点下各级机构的contextcode
		for(String pid : new String[]{selectedPid, "inner".equals(moveType) ? targetid : targetPid}){
			List<DBDYPO> parent = DBHelper.query(ac.getConnection(), "SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE=?", pid);
			updateChildContextCode(ac, pid, parent.isEmpty() ? "" : parent.get(0).get("CONTEXTCODE"));
		}
		return 1;
	}
	
	/**
	 * 按排序和父节点的contextcode重新生成各级下级机构的contextcode
	 * @param ac
	 * @param parent 父节点
	 * @param parentContext 父节点的contextcode
	 */
	private void updateChildContextCode(ActionContext ac, Object parent, Object parentContext) throws SQLException {
		// Depth-first: each child gets its code from its ORDIDX and the parent's code, then its
		// own children are rebuilt from that new code, until a node has no children.
		for(DBDYPO p : DBHelper.query(ac.getConnection(), "SELECT ORGCODE,ORDIDX FROM TS_ORG WHERE PARENTORGCODE=?", parent)){
			String contextCode = getContextCode(p.get("ORDIDX").toString(), parentContext == null ? "" : parentContext.toString());
			DBHelper.update(ac.getConnection(), "UPDATE TS_ORG SET CONTEXTCODE=? WHERE ORGCODE=?", contextCode, p.get("ORGCODE"));
			updateChildContextCode(ac, p.get("ORGCODE"), contextCode);
		}
	}
	
	/** 
	 * 更新原先的兄弟节点的顺序
	 * @param ac
	 * @param oldParent 原父节点
	 * @param oldOrdidx 当前节点原排序
	 * @return 执行结果
	*/
	private int updateOldSiblingOrder(ActionContext ac, String oldParent, String oldOrdidx) {
		// Closes the gap left by a node leaving oldParent: siblings after its old position shift
		// down by one.
		String updateSql = "UPDATE TS_ORG SET ORDIDX=ORDIDX-1 WHERE PARENTORGCODE='"+escapeSqlValue(oldParent)+"' AND ORDIDX>"+oldOrdidx;
		return DBOperate.execute(ac.getConnection(), updateSql);
	}
	
	/**
	 * 更新拖拽过去后的兄弟节点
	 * @param ac
	 * @param newParent
	 * @param newOrdidx
	 * @return 执行结果
	*/
	private int updateNewSiblingOrder(ActionContext ac, String newParent, String newOrdidx) {
		// Opens a slot at newOrdidx under newParent: siblings at or after it shift up by one.
		String updateSql = "UPDATE TS_ORG SET ORDIDX=ORDIDX+1 WHERE PARENTORGCODE='"+escapeSqlValue(newParent)+"' AND ORDIDX>="+newOrdidx;
		return DBOperate.execute(ac.getConnection(), updateSql);
	}
	
	/**
	 * 查询
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int query(ActionContext ac) throws Exception{
		
		// "pop" and "common" write a tree JSON straight to the response; any other value builds
		// the paged list SQL into querySql.
		String treeType = ac.getHttpRequest().getParameter("TREETYPE");
		
		String orgCondition = " AND orgcode='"+escapeSqlValue(SessionUtil.getOrgCode(ac))+"'";
		
		if("pop".equals(treeType)){
			StringBuffer sql = new StringBuffer();
			// Users other than the super user see only their own organisation row in the pop tree.
			if(!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
				sql.append("SELECT * FROM ").append(Constants.DATABASE_SSO).append("TS_ORG WHERE 1=1").append(orgCondition).append(" ORDER BY ORDIDX");
			}else{
				sql.append("SELECT * FROM ").append(Constants.DATABASE_SSO).append("TS_ORG ORDER BY ORDIDX");
			}
			
			List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
			String jsonString = this.list2ZTreeStringWithPopTree(list,ac);
			ac.getHttpResponse().getWriter().write(jsonString);
			return 88;
		}
		if("common".equals(treeType)){
			StringBuffer sql = new StringBuffer();
			
			Object orgContextCode = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT CONTEXTCODE FROM " + Constants.DATABASE_SSO + "TS_ORG WHERE 1=1"+orgCondition);
			//普通树状结构最多只显示当前用户所在组织机构的下级组织机构
			String contextCondition="";
			// The user's context code as a prefix covers their organisation and every descendant;
			// if it is blank, no prefix filter is added.
			if(orgContextCode!= null && StringUtils.isNotBlank(orgContextCode.toString())){
				contextCondition=" AND CONTEXTCODE LIKE '"+escapeSqlValue(orgContextCode)+"%'";
			}
			if(!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
				sql.append("SELECT * FROM ").append(Constants.DATABASE_SSO).append("TS_ORG WHERE 1=1").append(contextCondition).append(" ORDER BY ORDIDX");
			}else{
				sql.append("SELECT * FROM ").append(Constants.DATABASE_SSO).append("TS_ORG ORDER BY ORDIDX");
			}
			
			List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
			String jsonString = this.list2ZTreeString(list);
			ac.getHttpResponse().getWriter().write(jsonString);
			return 88;
		}else{
		
		
		StringBuffer sql = new StringBuffer();
		
		String orgName = request.getParameter("ORGNAME");
		String orgCode = request.getParameter("ORGCODE");
		String pOrgCode = request.getParameter("PARENTORGCODE");
		String contextCode = request.getParameter("CONTEXTCODE");
		String includeChild = request.getParameter("CHILDFLAG");
		sql.append("SELECT * FROM ").append(Constants.DATABASE_SSO).append("TS_ORG WHERE 1=1");
		if(!StringIsNullOrEmpty(orgName)){
			sql.append(" AND ORGNAME LIKE '%").append(escapeSqlValue(orgName)).append("%'");
		}
		if(!StringIsNullOrEmpty(orgCode)){
			sql.append(" AND ORGCODE = '").append(escapeSqlValue(orgCode)).append("'");
		}
		if(!StringIsNullOrEmpty(pOrgCode)){
		    // CHILDFLAG "1" widens the search to the given organisation plus its direct children;
		    // otherwise it matches only the given organisation.
		    if("1".equals(includeChild)){
		        sql.append(" AND (PARENTORGCODE = '").append(escapeSqlValue(pOrgCode)).append("' OR ORGCODE='").append(escapeSqlValue(pOrgCode)).append("')");
		    }else{
		        sql.append(" AND ORGCODE = '").append(escapeSqlValue(pOrgCode)).append("'");
		    }
		}else{
			//页面未设置上级机构且用户非超级用户时，缺省过滤条件为该用户所在机构及其直接下级机构
			if(!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
				sql.append(" AND (PARENTORGCODE = '"+escapeSqlValue(SessionUtil.getOrgCode(ac))+"' OR ORGCODE='"+escapeSqlValue(SessionUtil.getOrgCode(ac))+"')");
			}
		}
		
		// The prefix filter applies only together with CHILDFLAG "1", and then limits results to
		// that context subtree.
		if(StringUtils.isNotBlank(contextCode) && "1".equals(includeChild)){
			sql.append(" AND CONTEXTCODE LIKE '").append(escapeSqlValue(contextCode)).append("%'");
		}
		
		// Sorting by CONTEXTCODE ascending lists each parent before its children and keeps
		// siblings in ORDIDX order, because the codes are fixed-width segments; e.g. "0001" <
		// "00010001" < "00010002" < "0002".
		sql.append(BusinessServices.order(ac, "CONTEXTCODE", "ASC"));
		
		this.addNameCodeConvert("PARENTORGCODE", CodeNameConvert.getCachedData("ORG", "ORG"), "U");
		// Parent code "0" shows as the top-level label in the list.
		this.addNameCodeConvert("PARENTORGCODE",new String[]{"0"},new String[]{"顶级"},"U");
		this.addNameCodeConvert("ENABLED",CodeNameConvert.getCachedData("SYSCODE", "YN"), "U");
		this.addNameCodeConvert("ORGTYPE",CodeNameConvert.getCachedData("SYSCODE", "ORGTYPE"), "U");
		super.querySql = sql.toString();
		return 88;
	}
	}
	
	//组织机构弹出窗口
	public int popOrg(ActionContext ac) throws Exception{
		
		String onlyOne = request.getParameter("ONLY_ONE");
		if (StringUtils.isBlank(onlyOne))
		{
			onlyOne = "N";
		}
		
		DBDYPO po =	new DBDYPO("TS_ORG","ORGCODE",ac.getHttpRequest());
		
		ac.setStringValue("ONLY_ONE", onlyOne);
		ac.setObjValue("ORG_BEAN", po);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/common/form/org_pop.html");
		return 1;
	}
		

	/**
	 * 根据机构编号递归查询该机构下的所有部门
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int getDeptInfoByOrgId(ActionContext ac) throws Exception{
		// A blank ORG_ID returns at once and writes nothing to the response.
		String orgId = ac.getHttpRequest().getParameter("ORG_ID");
		if (StringUtils.isBlank(orgId))
		{
			//机构编号为空, 直接返回
			return 88;
		}
		
		List<DBDYPO> list = new ArrayList<DBDYPO>();
		//把所有的子部门递归上去
		this.getDeptInfo(ac, orgId, list);		
		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);
		
		return 88;
	}
	
	/**
	 * 递归查询所有的部门信息  
	 * @param ac
	 * @param orgId
	 * @param all
	 * @throws Exception
	 * void
	 */
	private void getDeptInfo(ActionContext ac, String orgId, List<DBDYPO> all) throws Exception{
		
		// Only rows with ORGTYPE '2' are collected, and the walk continues only through them, so a
		// department under a row of another type is not reached. The columns are aliased CODE and
		// NAME.
		String sql = "SELECT ORGCODE CODE,ORGNAME NAME FROM TS_ORG WHERE PARENTORGCODE='"+ escapeSqlValue(orgId) + "' AND ORGTYPE='2'";
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		if (list != null){
			// Each level's rows are appended before the recursion into any of them, so the list
			// holds siblings first and then the descendants of each one in turn.
			all.addAll(list);
			for (DBDYPO p : list)
			{
				if (p.get("CODE") != null ) this.getDeptInfo(ac, p.get("CODE").toString(), all);
							
			}
		}else{
			return; //结束
		}

	}
	
	//删除
	public int delete(ActionContext ac) throws Exception{
		// Every requested code must pass this permission check before anything is deleted.
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("ORGCODE");
		String[] keys = null;
		if(key!=null){
			// ORGCODE may hold several comma-separated codes; empty entries are skipped.
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k : keys) {
				if(!"".equals(k)){
					po = new DBDYPO("TS_ORG","ORGCODE");
					po.set("ORGCODE", k);
					//判断该机构是否存在子机构
					String sql = "SELECT COUNT(*) FROM TS_ORG WHERE PARENTORGCODE='"+escapeSqlValue(k)+"'";
					Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
					// An organisation with children stops the whole request with a message; codes
					// earlier in the list have already been deleted.
					if(obj!=null && Integer.valueOf(obj.toString()) > 0){
						DBDYPO p = DBDYDao.selectByID(ac.getConnection(), po)[0];
						setMessage(ac, "组织机构<"+p.get("ORGNAME")+">已经存在子机构，不能删除");
						return 88;
					}
					int result = DBDYDao.delete(ac.getConnection(), po);
					if(result == 0){
						// Checks whether the row still exists so the message can show its name,
						// and falls back to the raw code if it does not.
						DBDYPO[] p = DBDYDao.selectByID(ac.getConnection(), po);
						if(p!=null&&p.length>0){
							setMessage(ac, "删除组织机构<" + p[0].get("ORGNAME")
									+ ">出错，请稍候再试");
						}else{
							setMessage(ac, "删除组织机构<" + k
									+ ">出错，请稍候再试");
						}
						//写日志
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除组织机构失败!");
						return 88;
					}else{
						//写日志
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete", "删除组织机构成功!");
					}

				}
			}
		}
		// Reached only when every listed code was deleted.
		CodeNameConvert.clearCache("ORG");
		setMessage(ac, "删除成功");
		return 88;
	}
	

	/*修改完跳转*/
	public int goTo(ActionContext ac) throws Exception{
		// With an ORGCODE the row is loaded for editing with CMD "U"; without one, a new record is
		// bound from the request with CMD "A". Either CMD steers the branch taken in save.
		String key = ac.getHttpRequest().getParameter("ORGCODE");
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/org_edit.html");
		DBDYPO po = new DBDYPO("TS_ORG","ORGCODE",ac.getHttpRequest());
		if(key!=null && !"".equals(key)){
			String authType = ac.getStringValue("RESOURCE_AUTH");
			if("read".equals(authType)){//查看权限暂未单独处理
			}
			po = DBDYDao.selectByID(ac.getConnection(), po)[0];
			po.setCmd("U");
		}else{
			po.setCmd("A");
		}
		ac.setObjValue("ORG_BEAN", po);
		return 1;
	}

	
	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}
	
	//po转换成json格式
	private String po2JsonString(DBDYPO po)
	{
		// Field names go through a set so that each appears once in the JSON, and null values
		// become empty strings.
		Set<Object> fieldSet = new HashSet<Object>();
		for(Object fieldName :po.getFieldList())
		{
			fieldSet.add(fieldName);
		}
		JSONObject jsonObject = new JSONObject();
		for(Object fieldName : fieldSet)
		{
			String value = po.get(fieldName.toString()) == null ? "" : po.get(fieldName.toString()).toString();
			jsonObject.put(fieldName.toString(), value);
		}
		jsonObject.put("result", "操作成功");
		
		return jsonObject.toString();
	}
	
	//po转换为zTree所需要的json格式
	private String po2ZTreeString(DBDYPO po)
	{
		// zTree node for one row, with id and pId taken from ORGCODE and PARENTORGCODE, and a
		// label made from CAPTION and the code.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", po.get("ORGCODE"));
		jsonObject.put("pId", po.get("PARENTORGCODE"));
		jsonObject.put("name", po.get("CAPTION") + "(" + po.get("ORGCODE") + ")");
		jsonObject.put("click", "getMenuObject('"+po.get("ORGCODE")+"')");
		jsonObject.put("result", "操作成功");
		return jsonObject.toString();
	}
	
	//将机构对象列表转换为zTree需要的json格式
		private String list2ZTreeString(List<DBDYPO> list)
		{
			// A fixed root with id "0" is always added first, so rows whose parent code is "0"
			// appear under it.
			JSONArray jsonArray = new JSONArray();
			JSONObject pObj=new JSONObject();
			pObj.put("id", "0");
			pObj.put("pId", "-1");
			pObj.put("name", "组织机构");
			pObj.put("isParent", "true");
			pObj.put("click", "setOrgInfo('none','none','未选择机构')");
			jsonArray.add(pObj);	
			if(list == null) return jsonArray.toString();
			for(DBDYPO po : list)
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", po.get("ORGCODE"));
				jsonObject.put("pId", po.get("PARENTORGCODE"));
				// ORGTYPE "1" is labelled 机构 and every other value 部门.
				jsonObject.put("name", po.get("ORGNAME") +"("+ ("1".equals(po.get("ORGTYPE")) ? "机构":"部门") + ")");
				// The click handler passes code, context code and name to setOrgInfo, with code
				// and name escaped for a JavaScript string literal.
				jsonObject.put("click", "setOrgInfo('"+StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("ORGCODE")))+"','"+po.get("CONTEXTCODE")+"','"+StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("ORGNAME")))+"')");
				jsonArray.add(jsonObject);
			}
			return jsonArray.toString();
		}
		
		//将机构对象列表转换为zTree需要的json格式，超级用户增加顶级根节点
		private String list2ZTreeStringWithPopTree(List<DBDYPO> list,ActionContext ac)
		{
			JSONArray jsonArray = new JSONArray();
			// Only the super user gets the "0" root, which allows choosing the top level as a
			// parent.
			if(Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
				JSONObject pObj=new JSONObject();
				pObj.put("id", "0");
				pObj.put("pId", "-1");
				pObj.put("name", "顶级");
				pObj.put("isParent", "true");
				pObj.put("click", "setOrgInfo('0','顶级')");
				jsonArray.add(pObj);	
			}
			if(list == null) return jsonArray.toString();
			for(DBDYPO po : list)
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", po.get("ORGCODE"));
				jsonObject.put("pId", po.get("PARENTORGCODE"));
				jsonObject.put("name", po.get("ORGNAME") +"("+ ("1".equals(po.get("ORGTYPE")) ? "机构":"部门") + ")");
				jsonObject.put("click", "setOrgInfo('"+StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("ORGCODE")))+"','"+StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("ORGNAME")))+"')");
				jsonArray.add(jsonObject);
			}
			return jsonArray.toString();
		}
		
	/** 
	 * 根据顺序和父节点的contextcode获取新的contextcode
	 * @param ordidx
	 * @param parentContext
	 * @return String
	*/
	private String getContextCode(String ordidx, String parentContext){
		String padding = "";
		// Left-pads ordidx with zeros to four characters and appends it to the parent code; e.g.
		// ordidx "3" under "00010002" gives "000100020003". A value of four or more digits gets no
		// padding.
		for(int i=0;i<4-ordidx.length();i++){
			padding += "0";
		}
		return parentContext+padding+ordidx;
	}
	
	
	/**
	 * 获取学校名称和编码
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int buildAutoSchool(ActionContext ac) throws Exception{
		// Lists schools from the cached "SCHOOL"/"SCHOOLTYPE" code-name data as autocomplete JSON
		// items with label, name and studySchoolId fields.
		String schoolType = request.getParameter("SCHOOLTYPE");
		boolean byType = false;//是否按学校类型获取
		JSONArray jsonArr = new JSONArray();
    	if(!StringIsNullOrEmpty(schoolType)){
    		byType = true;
    	}
		for(DBDYPO dbdypo : CodeNameConvert.getCodeNamePOS("SCHOOL", "SCHOOLTYPE")){
    		Object type = dbdypo.get("CACHED_TYPE");
    		Object rowSchoolType = dbdypo.get("SCHOOLTYPE");
    		// Only NAME2CODE cache entries are kept; with SCHOOLTYPE set, rows whose SCHOOLTYPE
    		// differs are dropped.
    		if(type.equals("NAME2CODE") && (!byType || (rowSchoolType!=null && rowSchoolType.equals(schoolType)))){
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put("label", dbdypo.get("NAME"));
    			jsonObj.put("name", dbdypo.get("NAME"));
    			jsonObj.put("studySchoolId", dbdypo.get("CODE"));
    			jsonArr.add(jsonObj);
    		}
		}
		ac.getHttpResponse().getWriter().write(jsonArr.toString());
		return 88;
	}
	
	//转义拼接到SQL字符串中的值，null仍按"null"拼接
	private static String escapeSqlValue(Object value){
		// escapeSql doubles single quotes, e.g. O'Brien becomes O''Brien, so the value stays
		// inside its quoted literal.
		return StringEscapeUtils.escapeSql(String.valueOf(value));
	}
	
}
