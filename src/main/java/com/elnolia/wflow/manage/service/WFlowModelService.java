/*
 * Manages workflow models in WF_DIC_FLOW: listing, creating and renaming them, soft deleting by
 * setting FLAG to 0, and opening the designer, the form settings page and an activity tree for one
 * model. save either edits the name and description of an existing model or creates one with the
 * next numeric FLOW_ID, version 1 and FLOW_DATA built from the initial JSON template. getTreeData
 * reads the activities through WFlowConfigureInfo and writes a flat JSON node list straight to the
 * response.
 */
package com.elnolia.wflow.manage.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.wflow.WFlowConstants;
import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.core.WFlowConfigureInfo;
import com.elnolia.wflow.manage.edit.AddGlobalParamToJsonObject;
import com.elnolia.wflow.utils.UserInfoUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 工作流程模型服务类
 */
@Service(name="workflow.model",description="工作流程模型服务类")
public class WFlowModelService extends BusinessServices {
	//当前用户信息
	@SuppressWarnings("unused")
	private final UserBean userpo = null;
	private final boolean isAdd=false;
	private final String authFuncNo = "workflow.model";
	@Override
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);//检查init权限
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowmodel_main.html");
		return 1;//进入列表
	}

	@Override
	public int query(ActionContext ac) throws Exception {
		//判断用户是否有查询权限
		checkAuth(ac, authFuncNo, 1);
		//构造查询语句
		StringBuffer sql = new StringBuffer("select FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW where FLAG<>0 ");
		//查询条件一(流程名称)
		String flow_name = ac.getHttpRequest().getParameter("FLOW_NAME");
		// Rows with FLAG 0, as set by delete, are always excluded; the name and id filters match
		// substrings, and results come with the newest UPDATE_AT first.
		if(!StringIsNullOrEmpty(flow_name)){
			sql.append(" AND FLOW_NAME like '%"+escapeSql(flow_name)+"%'");
		}
		//查询条件二(流程ID)
		String flow_id = ac.getHttpRequest().getParameter("FLOW_ID");
		if(!StringIsNullOrEmpty(flow_id)){
			sql.append(" AND FLOW_ID like '%"+escapeSql(flow_id)+"%'");
		}
		sql.append(" order by UPDATE_AT desc");
		//设置到查询语句上
		this.querySql =sql.toString();
		return 88;
	}

	@Override
	public int save(ActionContext ac) throws Exception {
		String flowId=null;//流程代码
		String version="1";//流程版本
		String uuid = ac.getHttpRequest().getParameter("UUID");//数据库主键
		String flowName=ac.getHttpRequest().getParameter("FLOW_NAME");//流程名称
		String description=ac.getHttpRequest().getParameter("DESCRIPTION");
		// A non-blank UUID edits only FLOW_NAME and DESCRIPTION of the stored row; if selectByID
		// returns null, control falls through and a new model is created instead.
		if(StringUtils.isNotBlank(uuid)){//更新相关信息，主要为流程名称、描述等相关字段
			checkAuth(ac, authFuncNo, 4);//检查权限修改
			DBDYPO bean = new DBDYPO("WF_DIC_FLOW","UUID");
			bean.set("UUID", uuid);
			DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), bean);
			if(pos!=null){
				DBDYPO p =pos[0];
				p.set("FLOW_NAME", flowName);
				p.set("DESCRIPTION", description);
				// Anything but exactly one updated row counts as failure.
				if(DBDYDao.update(ac.getConnection(), p)!=1){
					this.setMessage(ac, "保存失败");
					return 0;
				}
				this.setMessage(ac, "保存成功");
				return 88;
			}
		}
		checkAuth(ac, authFuncNo, 2);//检查权限新增
		// The next id is the numeric maximum plus one, e.g. a maximum of 10000007 gives 10000008,
		// and an empty table starts at 10000001; FLOW_ID values must parse as an int for this
		// step.
		Object maxFlowId = DBOperate.selectOneFieldValue(ac.getConnection(), "select max(FLOW_ID) from WF_DIC_FLOW");
		if(maxFlowId!=null){
			flowId=String.valueOf(Integer.valueOf(String.valueOf(maxFlowId))+1);
		}else{
			flowId="10000001";
		}
		// FLOW_DATA starts from the WFLOW_INIT_JSON template stamped with the new id, name and
		// version, then goes with the connection to AddGlobalParamToJsonObject before it is
		// stored.
		JSONObject flowJson = JSONObject.parseObject(WFlowConstants.WFLOW_INIT_JSON);
		flowJson.put("flowId", flowId);
		flowJson.put("flowName", flowName);
		flowJson.put("flowVersion", version);
		AddGlobalParamToJsonObject.setParamToJson(ac.getConnection(), flowJson);
		DBDYPO bean = new DBDYPO("WF_DIC_FLOW","UUID");
		bean.set("FLOW_ID", flowId);
		bean.set("FLOW_VERSION", version);//流程版本
		bean.set("FLOW_NAME", flowName);//流程名称
		bean.set("DESCRIPTION", description);//流程描述
		// New models start with FLAG 2, while getTreeData reads only FLAG 1 rows and query hides
		// only FLAG 0.
		bean.set("FLAG", 2);					//状态
		bean.set("UUID", com.elnolia.wflow.utils.StringUtils.gen(32));
		bean.set("CREATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		bean.set("UPDATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		bean.set("FLOW_DATA", flowJson.toString());
		bean.set("CREATE_USER", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		bean.set("UPDATE_USER",UserInfoUtil.getWFlowUserBean(ac).getUserName());
		// Anything but exactly one inserted row counts as failure.
		if(DBOperate.insert(ac.getConnection(), bean)!=1){
			this.setMessage(ac, "保存失败");
			return 0;
		}
		this.setMessage(ac, "保存成功");
		return 88;
		}

	@Override
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);//检查权限
		String key = ac.getHttpRequest().getParameter("UUID");
		// The last character of UUID is dropped before use, e.g. "abc," becomes "abc"; a blank
		// value is passed on unchanged.
		if(StringUtils.isNotBlank(key)){
			key=key.substring(0, key.length()-1);
		}
			// The row is kept and only flagged 0, which hides it from query; a result of 0 means
			// no row had that UUID.
			int result =DBOperate.execute(ac.getConnection(),"update WF_DIC_FLOW set FLAG='0' WHERE UUID='"+escapeSql(key)+"'");
			if (result==0) {
				this.log(ac, "W", Constants.SYS_SYSTEM_TYPE,"WF_DIC_FLOW",key, "delete", "删除流程"+key+"失败!");
				return 0;
			}
			this.log(ac, "I", Constants.SYS_SYSTEM_TYPE,"WF_DIC_FLOW",key, "delete", "删除流程"+key+"成功!");
		
		this.setMessage(ac, "删除成功");
		return 88;
		}

	@Override
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter("UUID");
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflowmodel_edit.html");
		DBDYPO po = new DBDYPO("WF_DIC_FLOW", "UUID",ac.getHttpRequest());
		// An empty or missing UUID opens a blank form in add mode; otherwise the row is loaded,
		// and only the query right is needed when RESOURCE_AUTH is "read".
		if (key==null || "".equals(key)) {
			checkAuth(ac, authFuncNo, 2);//检查权限新增
			po.setCmd("A");
		} else {
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, authFuncNo, 1);//检查权限查看
			} else {
				checkAuth(ac, authFuncNo, 4);//检查权限修改
			}
			po = DBDYDao.selectByID(ac.getConnection(),po)[0];
			po.setCmd("U");
		}
		ac.setObjValue("WF_DIC_FLOW_BEAN", po);
		return 1;//进入编辑页面
		}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 0;
		
	}
	
	public int gotoDesigner(ActionContext ac) throws Exception{
		// Unlike query, this select also reads FLOW_DATA and does not filter on FLAG.
		StringBuffer sql = new StringBuffer("select FLOW_DATA,FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW where UUID='");
		sql.append(escapeSql(ac.getHttpRequest().getParameter("UUID"))).append("'");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(ac.getConnection(), sql.toString());
		// Zero or several matches leave WF_DIC_FLOW null for the designer page.
		if(arr_bean!=null&&arr_bean.length==1){
			ac.setObjValue("WF_DIC_FLOW", arr_bean[0]);
		}else{
			ac.setObjValue("WF_DIC_FLOW", null);
		}
		// The designer page also receives the current user's id and name from UserInfoUtil.
		ac.setStringValue("userId", UserInfoUtil.getWFlowUserBean(ac).getUserId());
		ac.setStringValue("userName", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		ac.setStringValue("FORMNAME", "wflow/jsp/wf_main.jsp");
		return 1;//进入设计器页面
	}
	
	public int gotoFormSetting(ActionContext ac) throws Exception{
		String uuid = ac.getHttpRequest().getParameter("UUID");
		ac.setObjValue("UUID", uuid);
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/form/wflow_formsetting.html");
		return 1;//进入表单设置页面
	}
	
	//获取流程各节点信息树
	public int getTreeData(ActionContext ac) throws Exception{
		String uuid = ac.getHttpRequest().getParameter("UUID");
		// The self-join finds the FLAG 1 row sharing the FLOW_ID of the row with the given UUID,
		// so the tree uses that row's version, which need not be the requested row's.
		DBDYPO[] arr_datas = DBDYDao.selectBySQL(ac.getConnection(), "select a.UUID,a.FLOW_ID,a.FLOW_VERSION,a.FLOW_NAME from WF_DIC_FLOW a ,WF_DIC_FLOW b WHERE a.FLAG=1 and a.FLOW_ID=b.FLOW_ID and b.UUID='"+escapeSql(uuid)+"'");
		// A tree is written only when exactly one such row exists; otherwise an empty body is
		// written, and 88 is returned either way.
		if(arr_datas!=null&&1==arr_datas.length){
			DicFlowId bean = new DicFlowId(arr_datas[0].get("FLOW_ID").toString(), arr_datas[0].get("FLOW_VERSION").toString());
			List<DicActivity> list_dfa = WFlowConfigureInfo.getActivityListFormDicFlowID(bean);
			String treeString = getFlowNodeTree(list_dfa,arr_datas[0]);
			ac.getHttpResponse().getWriter().write(treeString);
			return 88;
		}else{
			ac.getHttpResponse().getWriter().write("");
			return 88;
		}
	}
	
	//生成树信息
	private String getFlowNodeTree(List<DicActivity> list,DBDYPO p) throws Exception {
		// Builds a flat array with one root node for the flow and one child per activity, each
		// child pointing at the root through pId.
		JSONArray jsonArray = new JSONArray();
		JSONObject pObj = new JSONObject();//根节点
		pObj.put("id", p.get("FLOW_ID"));
		// Parent id "0" and isParent mark the root as the top node, even when the list is null and
		// it has no children.
		pObj.put("pId", "0");
		pObj.put("name", p.get("FLOW_NAME"));
		pObj.put("version", p.get("FLOW_VERSION"));
		pObj.put("isParent", "true");
		jsonArray.add(pObj);
		if (list == null)
			return jsonArray.toString();
		for (DicActivity df : list) {//子节点，此处不用递归
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", df.getId());
			jsonObject.put("pId", p.get("FLOW_ID"));
			jsonObject.put("name", df.getName());
			// e.g. flow 10000001, version 1 and activity A1 give
			// getSelectedInfo('10000001','1','A1'), with the values inserted into the script text
			// as they are.
			jsonObject.put("click", "getSelectedInfo('"+p.get("FLOW_ID")+"','"+p.get("FLOW_VERSION")+"','"+df.getId()+"')");
			jsonArray.add(jsonObject);
		}
		return jsonArray.toString();
	}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// e.g. it's becomes it''s, so the value stays inside the quoted literal it is appended
		// into.
		return value == null ? null : value.replace("'", "''");
	}

}
