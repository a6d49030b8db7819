/*
 * Serves the workflow test module: each public method reads request parameters from the
 * ActionContext and either picks a form template via FORMNAME, hands the call to WFlowEngine and
 * WFlowConfigureInfo, or builds SQL and writes the result as JSON straight to the response.
 * Listing goes through query, which leaves its SQL in the base class's querySql and names
 * convertActiveNodeDisplayName as the JSON handler for the rows it returns. Node form settings are
 * kept in WF_NODE_FORM and WF_NODE_FORM_DETAIL, and flow dictionaries and instances are changed
 * through their FLAG and STATUS columns. Most data endpoints return 88, page jumps return 1, and
 * failures return 0.
 */
package com.elnolia.wflow.manage.test.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.JsonUtil;
import com.elnolia.platform.util.SessionUtil;
import com.elnolia.wflow.WFlowConstants;
import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.bo.DicParameter;
import com.elnolia.wflow.bo.WFlowUserBean;
import com.elnolia.wflow.core.WFlowConfigureInfo;
import com.elnolia.wflow.core.WFlowEngine;
import com.elnolia.wflow.core.WFlowSetParamToActionContext;
import com.elnolia.wflow.utils.UserInfoUtil;
import com.elnolia.wflow.utils.WFlowUtils;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Title:处理模块内逻辑.
 * 
 */
@Service(name="workflow.test", description="流程实例测试")
public class WFlowTestService extends BusinessServices
{
	/**
	 * 用户PO
	 */
	private UserBean userpo = null;
	
	private final boolean isAdd = false;
	
	/**
	 * Function number handed to checkAuth by init (level 1) and delete (level 8); init also stores
	 * it as tabLogo.
	 */
	private final String authFuncNo = "workflow.test";
	
	/**
	 * 转义SQL字符串常量中的单引号
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value) {
		// Doubles every single quote so the value can sit inside a '...' SQL literal, for example
		// O'Neil becomes O''Neil. Null stays null, and the callers' string concatenation then
		// writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	//--在表单中点击启动流程时的相关功能-------------------------------------------------------------------------------------------
	/**
	 * 编辑业务数据前的相关设置 
	 * @param ac
	 * @return
	 */
	public int gotoNewWflowInstancePage(ActionContext ac) throws Exception
	{
		// Only this entry point copies the request into the context first;
		// startNewOrGetWflowInstance does the same flow setup without this step.
		super.setRequestToActionContext(ac);
		String wf_dic = ac.getHttpRequest().getParameter("WF_DIC");//流程标识id,通过此参数,流程配置信息中会将相对应的流程字典编号设置到参数tag=WF_DIC中.
		String wf_activity_uuid = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");//当前待办环节主键
		// The helper can leave RESULT="0" in the context, and the check below then ends the method
		// with 0 before FORMNAME is set.
		WFlowSetParamToActionContext.setExecFlowParamToAC(ac, wf_dic, wf_activity_uuid);
		if("0".equals(ac.getStringValue("RESULT"))){
			return 0;
		}

		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflowtest_edit.html");
		return 1;
	}
	/**
	 * Same flow setup as gotoNewWflowInstancePage, but it points to the workflow-data tab form.
	 * goToToDoList and goToDoList call it for any CMD other than V, then ignore its return value
	 * and overwrite its FORMNAME.
	 */
	public int startNewOrGetWflowInstance(ActionContext ac) throws Exception
	{//在业务数据表单中点击启动流程时,先将需要的数据返回到前台供页面获取，故需加载此方法在跳转到业务表单页面之前.或者在进入流程页面也可调用.
		String wf_dic = ac.getHttpRequest().getParameter("WF_DIC");//流程标识id,通过此参数,流程配置信息中会将相对应的流程字典编号设置到参数tag=WF_DIC中.
		String wf_activity_uuid = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");//当前待办环节主键
		WFlowSetParamToActionContext.setExecFlowParamToAC(ac, wf_dic, wf_activity_uuid);
		if("0".equals(ac.getStringValue("RESULT"))){
			return 0;
		}
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflowtest_edit_tab_workflow_data.html");
		return 1;
	}
	
	//--在表单中点击查看流程时的相关功能------------------------------------------------------------------------------------------
	public int viewWFlowInfo(ActionContext ac) throws Exception
	{
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflowtest_edit_view.html");
		String wf_instance_uuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");//流程实例的UUID,WF_INSTANCE表中的主键
		// The request value is passed on unchanged, so a missing parameter puts null into the
		// context.
		ac.setStringValue("WF_INSTANCE_UUID",wf_instance_uuid);
		return 1;
	}
	
	//--工作流引擎的相关接口功能,包括前台界面的界面需要的相关数据和操作结果------------------------------------------------------------
	/**
	 * 获取某个操作下的环节及下一环节的相关配置信息,包括参数等
	 * @param ac
	 * @return
	 */
	public int getWorkFlowConfigInfo(ActionContext ac) throws Exception{
		/*传入的参数key分别为:
		 * TYPE=1&WF_FLOW_ID=&WF_FLOW_VERSION=&WF_OPERATER_ID=
		 */
		String type = ac.getHttpRequest().getParameter("TYPE");
		String wfFlowVersion = ac.getHttpRequest().getParameter("WF_FLOW_VERSION");//工作流版本
		String wfFlowId = ac.getHttpRequest().getParameter("WF_FLOW_ID");//工作流标识
		String wfOperaterId = ac.getHttpRequest().getParameter("WF_OPERATER_ID");//操作ID
		// Flow id and version together select the flow configuration that WFlowConfigureInfo looks
		// up.
		DicFlowId dfi = new DicFlowId(wfFlowId,wfFlowVersion);
		// Only TYPE=1 does any work; every other TYPE, including a missing one, returns 88 without
		// setting a message.
		if("1".equals(type)){//返回流程中该操作所在环节的配置信息
			// Each map in the list carries the operator's activity as a DicActivity under the key
			// ACTIVITY, along with its next-line data.
			List<HashMap<String,Object>> dfa = WFlowConfigureInfo.getActivityAndNextLineMapFormOperaterId(dfi, wfOperaterId);
			//下面为:处理返回内容中的ACTIVITY的PARAMERTERS的内容
			for(HashMap<String,Object> hm : dfa){
				DicActivity da = (DicActivity)hm.get("ACTIVITY");
				// The parameter map values are turned into a list and then a JSON string under
				// ACTIVITY_PARAMETERS, so the parameters reach the page apart from the activity
				// object.
				hm.put("ACTIVITY_PARAMETERS", JsonUtil.list2JsonStringAndTrim(new ArrayList<DicParameter>(da.getParametersMap().values())));
				// The operator list is nulled on the object taken from the map, so it is left out
				// of the JSON built below.
				da.setOperaterList(null);//不传送所有操作内容
			}
			// The whole list, with the cleaned activities, becomes the base-class message that the
			// caller reads.
			super.setMessage(ac, JsonUtil.list2JsonStringAndTrim(dfa));
			ac.getStringValue("datas");
			logger.debug("operaterid="+wfOperaterId+ac.getObjValue("MESSAGE"));
			return 88;
		}
		return 88;
	}
	/**
	 * 获取追加待办环节的配置信息及其已指定的待办人员
	 * @param ac
	 * @return
	 */
	public int getAddTodoActivityConfigInfo(ActionContext ac) throws Exception{
		// Comma-separated activity ids, for example "A1,A2" is looked up as A1 and then A2.
		String wf_activity_ids = ac.getHttpRequest().getParameter("WF_ACTIVITY_IDS");//环节ID,多个用','分隔
		String wf_instance_uuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");//流程实例uuid
		String wfFlowVersion = ac.getHttpRequest().getParameter("WF_FLOW_VERSION");//工作流版本
		String wfFlowId = ac.getHttpRequest().getParameter("WF_FLOW_ID");//根据wfFlowId和wfFlowVersion获取缓存里面的流程对象类型DicFlow
		DicFlowId dfi = new DicFlowId(wfFlowId,wfFlowVersion);
		// With no ids, nothing is written to the response and the method still returns 88.
		if(!StringIsNullOrEmpty(wf_activity_ids)){
			List<DicActivity> list_da = new ArrayList<DicActivity>();
			String[] arr_activity = wf_activity_ids.split(",");
			for(String s_data : arr_activity){
				// Ids that resolve to no activity return null and are skipped, so the output can
				// hold fewer entries than ids were sent.
				DicActivity da = WFlowConfigureInfo.getActivityFromActivityId(dfi,s_data);
				if(da!=null){
					da.setOperaterList(null);
					da.setParameters(null);
					da.setX(JsonUtil.list2JsonStringAndTrim(new ArrayList<DicParameter>(da.getParametersMap().values())));
					da.setY(null);
					da.setParametersMap(null);
					list_da.add(da);
				}
			}
			String return_msg = JsonUtil.list2JsonStringAndTrim(list_da);
			JSONArray arr_json = JSONArray.parseArray(return_msg);
			for(Object o : arr_json){
				JSONObject json = (JSONObject)o;
				StringBuffer sb_sql = new StringBuffer("select b.SENDTO_NAME,b.TODO_UUID from WF_INSTANCE_TODO a,WF_INSTANCE_TODO_USERS b where a.UUID=b.TODO_UUID");
				sb_sql.append(" and a.INSTANCE_UUID='").append(escapeSql(wf_instance_uuid)).append("' and a.ACTIVITY_ID='");
				sb_sql.append(json.get("id")).append("'");
				logger.debug(sb_sql);
				DBDYPO[] arr_todo = DBDYDao.selectBySQL(ac.getConnection(), sb_sql.toString());
				if(arr_todo!=null && arr_todo.length>0){
					sb_sql = new StringBuffer("");
					for(DBDYPO b : arr_todo){
						//读取已指定的操作人。用于js格式化操作人员信息
						sb_sql.append(",").append(b.get("SENDTO_NAME"));
						sb_sql.append(",").append(b.get("TODO_UUID"));
						Object todoUsername = json.get("todoUsername");
						if(todoUsername!=null){
							json.put("todoUsername", todoUsername+","+b.get("SENDTO_NAME"));
							json.put("todoUserUUID", json.get("todoUserUUID")+","+b.get("TODO_UUID"));						
						}
						else{
							json.put("todoUsername", b.get("SENDTO_NAME"));
							json.put("todoUserUUID", b.get("TODO_UUID"));	
						}						
					}
				}			
			}
			// The enriched array is written directly to the response; the debug log below shows
			// the JSON from before enrichment.
			ac.getHttpResponse().getWriter().write(arr_json.toJSONString());
			logger.debug("json_return"+return_msg);
		}
		
		return 88;
	}
	//--进入待办界面功能------------------------------------------------------------------------------------------------------------
	/**
	 * 进入待办列表界面,CMD=V时只查看流程
	 * @param ac
	 * @return
	 */
	public int goToToDoList(ActionContext ac) throws Exception{
		String cmd = ac.getHttpRequest().getParameter("CMD");
		// V opens the instance read-only, so no execution setup runs for it.
		if("V".equals(cmd)){//V:只查看此表单流程
			String wf_instance_uuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");//流程实例的UUID,WF_INSTANCE表中的主键
			// The helper can set RESULT="0", and the next check then returns 0 before any form is
			// chosen.
			WFlowSetParamToActionContext.setSeeFlowParamToAC(ac, wf_instance_uuid);
			if("0".equals(ac.getStringValue("RESULT"))){
				return 0;
			}
		}
		else{
			this.startNewOrGetWflowInstance(ac);
		}
		// This page differs from goToDoList only in this template.
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflow_common_todo_list.html");
		return 1;
	}
	//--进入待办界面功能------------------------------------------------------------------------------------------------------------
	/**
	 * 进入带处理意见的待办界面,CMD=V时只查看流程
	 * @param ac
	 * @return
	 */
	public int goToDoList(ActionContext ac) throws Exception{
		String cmd = ac.getHttpRequest().getParameter("CMD");
		// Same flow as goToToDoList; only the opinion form template set at the end differs.
		if("V".equals(cmd)){//V:只查看此表单流程
			String wfInstanceUuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");//流程实例的UUID,WF_INSTANCE表中的主键
			WFlowSetParamToActionContext.setSeeFlowParamToAC(ac, wfInstanceUuid);
			if("0".equals(ac.getStringValue("RESULT"))){
				return 0;
			}
		}
		else{
			this.startNewOrGetWflowInstance(ac);
		}
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflow_common_opinion.html");
		return 1;
	}
	/**
	 * 进入待办界面的业务页面
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int gotoBusiPage(ActionContext ac) throws Exception{
		// Only selects the business form; no flow data is put into the context here.
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/test_busi.html");
		return 1;
	}
	public int executeWFlowInstance(ActionContext ac) throws Exception{
		String WF_IF_EXEC_WORKFLOW = ac.getHttpRequest().getParameter("WF_IF_EXEC_WORKFLOW");//是否执行流程
		String WF_START_FLAG = ac.getHttpRequest().getParameter("WF_START_FLAG");//是否启动流程
		String WF_OPERATER_ID = ac.getHttpRequest().getParameter("WF_OPERATER_ID");//操作ID
		String WF_ACTIVITY_ID = ac.getHttpRequest().getParameter("WF_ACTIVITY_ID");//环节ID
		// These four next-activity arrays come from repeated request parameters and are passed to
		// the engine side by side. A parameter that is absent gives null, as getParameterValues
		// does.
		String[] WF_NEXT_ACTIVITY_ID = ac.getHttpRequest().getParameterValues("WF_NEXT_ACTIVITY_ID");//下一环节ID
		String[] WF_NEXT_ACTIVITY_OPERATER_USERIDS = ac.getHttpRequest().getParameterValues("WF_NEXT_ACTIVITY_OPERATER_USERIDS");//下一环节参与者的USERUUID
		String[] WF_NEXT_ACTIVITY_OPERATER_USERNAMES = ac.getHttpRequest().getParameterValues("WF_NEXT_ACTIVITY_OPERATER_USERNAMES");//下一环节参与者的用户名称;
		String[] WF_NEXT_ACTIVITY_OPERATER_USER_INFOS = ac.getHttpRequest().getParameterValues("WF_NEXT_ACTIVITY_OPERATER_USER_INFOS");//下一环节参与者的USER_INFO
		
		// The parameter names are WF_ADD_OTHER_*, which differ from the variable names. These
		// arrays are sent only on the continue path below, never when starting a flow.
		String[] WF_ADD_OTHER_TODO_ACTIVITY_ID = ac.getHttpRequest().getParameterValues("WF_ADD_OTHER_ACTIVITY_ID");//追加待办环节ID
		String[] WF_ADD_OTHER_TODO_ACTIVITY_OPERATER_USERIDS = ac.getHttpRequest().getParameterValues("WF_ADD_OTHER_OPERATER_USERIDS");//追加待办环节参与者的USERUUID
		String[] WF_ADD_OTHER_TODO_ACTIVITY_OPERATER_USERNAMES = ac.getHttpRequest().getParameterValues("WF_ADD_OTHER_OPERATER_USERNAMES");//追加待办环节参与者的用户名称;
		String[] WF_ADD_OTHER_TODO_ACTIVITY_USER_INFOS = ac.getHttpRequest().getParameterValues("WF_ADD_OTHER_OPERATER_USER_INFOS");//追加待办环节参与者的USER_INFO
		
		
		String WF_FLOW_VERSION = ac.getHttpRequest().getParameter("WF_FLOW_VERSION");//此为流程布局的版本
		String WF_FLOW_ID = ac.getHttpRequest().getParameter("WF_FLOW_ID");//此为流程布局的ID
		String WF_INSTANCE_NAME = ac.getHttpRequest().getParameter("WF_INSTANCE_NAME");//流程实例名称
		String WF_ACTIVITY_UUID = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");
		String WF_FLOW_OPINION = ac.getHttpRequest().getParameter("WF_FLOW_OPINION");//审批意见
		// The current operator, built from the session, is passed to the engine together with the
		// operate log and the connection.
		WFlowUserBean currentUserBean = UserInfoUtil.getWFlowUserBean(ac);
		HashMap<String,String> hm_return = null;
		// Any value other than "1", missing included, stops before the engine runs; MESSAGE,
		// result=0 and the base message are all set.
		if(!"1".equals(WF_IF_EXEC_WORKFLOW)){
			ac.setStringValue("MESSAGE", "执行失败,未执行流程.");
			ac.setIntValue("result", 0);
			this.setMessage(ac, "执行失败,未执行流程.");
			return 0;
		}
		
		if("1".equals(WF_START_FLAG)){//若为1则为启动流程
			hm_return = WFlowEngine.startNewWorkFlowInstance(currentUserBean,this.getOperateLog(), ac.getConnection(), WF_FLOW_ID, WF_FLOW_VERSION, WF_INSTANCE_NAME, WF_NEXT_ACTIVITY_ID, WF_NEXT_ACTIVITY_OPERATER_USERIDS,WF_NEXT_ACTIVITY_OPERATER_USERNAMES,WF_NEXT_ACTIVITY_OPERATER_USER_INFOS,WF_ACTIVITY_ID,WF_OPERATER_ID,WF_FLOW_OPINION);
		}
		else{
			hm_return = WFlowEngine.execWorkFlowInstance(currentUserBean,this.getOperateLog(),ac.getConnection(),WF_ACTIVITY_UUID,WF_FLOW_OPINION,WF_NEXT_ACTIVITY_ID, WF_NEXT_ACTIVITY_OPERATER_USERIDS,WF_NEXT_ACTIVITY_OPERATER_USERNAMES,WF_NEXT_ACTIVITY_OPERATER_USER_INFOS,WF_OPERATER_ID,WF_ADD_OTHER_TODO_ACTIVITY_ID, WF_ADD_OTHER_TODO_ACTIVITY_OPERATER_USERIDS,WF_ADD_OTHER_TODO_ACTIVITY_OPERATER_USERNAMES,WF_ADD_OTHER_TODO_ACTIVITY_USER_INFOS);//return返回的map中有WF_INSTANCE_UUID=***;WF_ACTIVITY_UUID= 的键值对返回信息
		}
		// The engine reports failure as result "0" in its returned map; any other value counts as
		// success.
		if ("0".equals(hm_return.get("result"))) {
			ac.setStringValue("MESSAGE", "操作失败");
			ac.setIntValue("result", 0);
			this.setMessage(ac, "执行流程失败");
			return 0;
		}
		
		DicFlowId dfi = new DicFlowId(WF_FLOW_ID,WF_FLOW_VERSION);
		WFlowConfigureInfo.getFlowParameterList(dfi);
		WFlowConfigureInfo.getActivityListFormOperaterId(dfi,WF_OPERATER_ID);
		// Parameters of the chosen operator go back to the page under OPERATER_PARAM_MAP, next to
		// the engine's return map.
		Map<String,DicParameter> operaterParamMap = WFlowConfigureInfo.getOperaterParameterMapFromOperatorId(dfi,WF_OPERATER_ID);
		WFlowConfigureInfo.getFlowParameterValue(dfi,"WF_INSTANCE_ISEND");
		WFlowConfigureInfo.getFlowParameterValue(dfi,"WF_DEFAULT_NEXT_OPERATOR");
		logger.debug("流程实例uuid="+hm_return.get("WF_INSTANCE_UUID"));
		// The page uses this map, for example its WF_INSTANCE_UUID, to update the flow fields on
		// the form.
		ac.setObjValue("WORKFLOW_RETURN_MAP", hm_return);//流程执行的返回值,返回到前台后据此修改流程表单上的参数
		ac.setObjValue("OPERATER_PARAM_MAP", operaterParamMap);
		ac.setStringValue("MESSAGE", "操作成功");
		this.setMessage(ac, "执行流程成功");
		return 88;
	}
	//--检查可否撤回流程------------------------------------------------------------------------------------------------------------
	public int checkWithDrawWorkflow(ActionContext ac) throws Exception
	{
		String wfActivityUuid = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");
		// An empty uuid is reported both as a message and as error context, and the method returns
		// 0.
		if (StringIsNullOrEmpty(wfActivityUuid) ){
			this.setMessage(ac,"撤回失败，<WF_ACTIVITY_UUID>参数值为空");
			ac.setErrorContext("撤回失败，WF_ACTIVITY_UUID 参数值为空");
			return 0;
		}
		// First check uses the session operator number; if it fails, its MESSAGE is returned and
		// the check without the operator is skipped.
		HashMap<String,String> hmResult = WFlowEngine.checkWithDrawWorkFlow(ac.getConnection(), wfActivityUuid, SessionUtil.getOpno(ac));
		if("0".equals(hmResult.get("result"))){
			this.setMessage(ac,hmResult.get("MESSAGE"));
			return 88;
		}
		// Second check runs only after the first passes. The message "1" therefore means both
		// checks passed, and both outcomes return 88.
		hmResult = WFlowEngine.checkWithDrawWorkFlow(ac.getConnection(), wfActivityUuid);
		if("0".equals(hmResult.get("result"))){
			this.setMessage(ac,hmResult.get("MESSAGE"));
		}else{
			this.setMessage(ac,"1");//1表示可以撤回
		}
		return 88;
	}
	
	//--撤回流程-------------------------------------------------------------------------------------------------------------------
	public int withDrawWorkflow(ActionContext ac) throws Exception
	{
		WFlowUserBean currentUserBean = UserInfoUtil.getWFlowUserBean(ac);//获取当前操作人员信息
		String wfActivityUuid = ac.getHttpRequest().getParameter("WF_ACTIVITY_UUID");
		// Returns 0 here; every engine outcome below returns 88, with "1" or the engine's MESSAGE
		// as the message.
		if (StringIsNullOrEmpty(wfActivityUuid) ){
			this.setMessage(ac,"回收失败，<WF_ACTIVITY_UUID>参数值为空");
			return 0;
		}
		
		HashMap<String,String> hmResult = WFlowEngine.withDrawWorkFlow(currentUserBean,this.getOperateLog(),ac.getConnection(),wfActivityUuid);
		if("0".equals(hmResult.get("result"))){
			this.setMessage(ac,hmResult.get("MESSAGE"));
		}else{
			this.setMessage(ac,"1");//1表示撤回成功
		}
		return 88;
	}
	
	
	/**
	 * 初始化调用的方法
	 * @param ac
	 * @throws Exception
	 */
	public int init(ActionContext ac) throws Exception 
	{
		// Level 1 here, while delete checks level 8 on the same function number.
		checkAuth(ac, authFuncNo, 1);//权限检查
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflowtest_main.html");
		return 1;
	}
	
	
	/**
	 * 保存调用的方法
	 * 
	 * @param ac
	 * @throws Exception
	 */
	public int save(ActionContext ac) throws Exception {
		// Only copies the session user into the userpo field; nothing is written to the database.
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");	
		return 88;
	}	

	
	/**
	 * 查询方法,根据TAB查询流程字典表（WF_DIC_FLOW）或流程实例的待办、已办数据.
	 * 
	 * @param ac
	 * @throws Exception
	 */
	public int query(ActionContext ac) throws Exception  {
		String dataFlag = ac.getHttpRequest().getParameter("TAB");
		// Echoed into the context for the page. For tab 3 it is also passed to getMyDoSql and
		// picks the sort column.
		String singleFlag = ac.getHttpRequest().getParameter("SINGLE_FLAG");//待办列表和已办列表单独分页标志,0-分页标志:前台条件;1-分页标志:加载单条待办或已办数据
		ac.setStringValue("SINGLE_FLAG", singleFlag);
		String sOrder = null;
		StringBuffer sql = new StringBuffer("");
		// Tab 1 lists only flows with FLAG=1, so flows soft-deleted by delete (FLAG '0') are
		// hidden. The table alias a keeps the FLOW_ID filter below valid.
		if("1".equals(dataFlag)){//dataflag=1:流程查询界面
			sql.append("select FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW a where FLAG=1 ");
			sOrder = " order by UPDATE_AT desc";
		}else if("2".equals(dataFlag)){//dataflag=2:待办
			sql.append(WFlowUtils.getMyToDoSql(ac,null,null,null));
			sOrder =WFlowUtils.getOrderSql(ac," order by c.CREATE_AT desc");
		}else if("3".equals(dataFlag)){//dataflag=3:已办
            sql.append(WFlowUtils.getMyDoSql(ac,singleFlag,null,null,null));
            // "1" loads a single done record ordered by b.CREATE_AT; any other value sorts the
            // paged list by c.OPERATER_AT.
            if("1".equals(singleFlag)){
            	sOrder = WFlowUtils.getOrderSql(ac," order by b.CREATE_AT desc");
            }
            else{
            	sOrder = WFlowUtils.getOrderSql(ac," order by c.OPERATER_AT desc");
            }
		}else if("4".equals(dataFlag)){//dataflag=4:所有流程实例(待办)
			sql.append("select b.INSTANCE_NAME FLOW_NAME,b.REMARK,b.UUID,"
					+" a.FLOW_ID,a.FLOW_VERSION,"
					+"c.UUID ACTIVITY_UUID,c.AUTO_FINISH,c.ACTIVITY_ID,"
					+"c.CREATE_USER_NAME,c.CREATE_AT"
					+" from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_TODO c"
					+" where b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID and c.IS_VALIDATE=1 and b.STATUS = '0'");
			sOrder = " order by c.CREATE_AT desc";
		}else if("5".equals(dataFlag)){//dataflag=5:所有流程实例(已办)
			// Done records of every instance, whatever its STATUS.
			sql.append("select b.INSTANCE_NAME FLOW_NAME,b.REMARK,b.UUID,"
					+" a.FLOW_ID,a.FLOW_VERSION,"
					+"c.UUID ACTIVITY_UUID,c.AUTO_FINISH,c.OPERATER_ID,c.ACTIVITY_ID,"
					+"c.CREATE_USER_NAME,c.CREATE_AT,c.USER_NAME,c.OPERATER_AT,c.IS_WITHDRAW"
					+" from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_DO c"
					+" where b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID ");
			sOrder = " order by c.OPERATER_AT desc";
		}else{
			// Any other TAB, missing included, returns 99 without building SQL.
			ac.setObjValue("MESSAGE", "非法标签页!");//此处返回信息可自行定制,但前台必须与此处相匹配,否则界面上没有任何提示
			return 99;
		}
		String flowName = ac.getHttpRequest().getParameter("FLOW_NAME");
		if(!StringIsNullOrEmpty(flowName)){
			if("1".equals(dataFlag)){
				sql.append(" AND FLOW_NAME like '%"+escapeSql(flowName)+"%'");
			}
			else{
				sql.append(" AND b.INSTANCE_NAME like '%"+escapeSql(flowName)+"%'");
			}
		}
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		if(!StringIsNullOrEmpty(flowId)){
			// The FLOW_ID filter uses alias a in every tab, which each base query has to provide.
			sql.append(" AND a.FLOW_ID like '%"+escapeSql(flowId)+"%'");
		}
		if(!StringIsNullOrEmpty(sOrder)){
			sql.append(sOrder);			
		}
		// No query runs here. The SQL is left in querySql, and convertActiveNodeDisplayName is
		// named as the handler that turns ACTIVITY_ID into names.
		super.querySql = sql.toString();
		super.handleJsonStringMethod = "convertActiveNodeDisplayName";
       
		return 88;
	}
	
	public int workflowList(ActionContext ac) throws Exception  {
		// FLAG<>0 keeps every flow not soft-deleted by delete, which is wider than tab 1's FLAG=1.
		StringBuffer sql = new StringBuffer("select FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW where FLAG<>0 ");
		String flowName = ac.getHttpRequest().getParameter("FLOW_NAME");
		if(!StringIsNullOrEmpty(flowName)){
			sql.append(" AND FLOW_NAME like '%"+escapeSql(flowName)+"%'");
		}
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		if(!StringIsNullOrEmpty(flowId)){
			sql.append(" AND FLOW_ID like '%"+escapeSql(flowId)+"%'");
		}
		sql.append(" order by UPDATE_AT desc");
		super.querySql = sql.toString();
		// Unlike query, this runs the query itself through the base class's commonQuery.
		super.commonQuery(ac, false);
		return 88;
	}
	public int gotoEditTab(ActionContext ac) throws Exception{
		// Same edit form as gotoNewWflowInstancePage, but without any flow parameter setup.
		super.setRequestToActionContext(ac);
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflowtest_edit.html");
		return 1;
	}
	
	/**
	 * 打开流程经办人选择界面
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int popSelectUser(ActionContext ac) throws Exception{
		this.setRequestToActionContext(ac);
		ac.setStringValue("FORMNAME","com/elnolia/wflow/manage/test/form/wflow_select_user.html");
		return 1;
	}
	
	/**
	 * 删除方法
	 * 
	 * @param ac
	 * @throws Exception
	 */
	public int delete(ActionContext ac) throws Exception
	{
		checkAuth(ac, authFuncNo, 8);
		String key = ac.getHttpRequest().getParameter("UUID");
		// Drops the last character of a non-blank UUID, so "X1," becomes "X1"; a blank or null
		// value goes into the update unchanged.
		if(StringUtils.isNotBlank(key)){
			key = key.substring(0,key.length()-1);
		}	
		// Soft delete: FLAG '0' hides the flow from query tab 1 and from workflowList. When no row
		// is updated, a warning is logged and 0 is returned without a message.
		int result = DBOperate.execute(ac.getConnection(),"update WF_DIC_FLOW set FLAG='0' WHERE UUID='"+escapeSql(key)+"'");
		if (result == 0)
		{
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, "WF_DIC_FLOW",key, "delete", "删除流程"+key+"失败!");
			return 0;
		}
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, "WF_DIC_FLOW",key, "delete", "删除流程"+key+"成功!");
		super.setMessage(ac, "删除成功");

		return 88;
	}
	
	/**
	 * 打开标签页调用的方法
	 * 
	 * @param ac
	 * @throws Exception
	 */
	public int goTo(ActionContext ac) throws Exception
	{
		String tabIndex = ac.getHttpRequest().getParameter("TAB");
		// TAB is spliced into the template name, for example TAB=2 opens wflowtest_main_tab2.html.
		ac.setStringValue("FORMNAME", "com/elnolia/wflow/manage/test/form/wflowtest_main_tab"+tabIndex+".html");
		return 1;
	}
	
	/**
	 * 导出运行后自定义插入的内容写在此方法中
	 * @param ac
	 * @throws Exception
	 */
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}
	
	
	/**
	 * 对查询后的结果做节点名称转换
	 * @param jsonString
	 * @return
	 */
	public String convertActiveNodeDisplayName(String jsonString) {
		// Expects a JSON object whose Rows array holds query rows. Each row that has ACTIVITY_ID
		// gets an ACTIVITY_ID_NAME looked up from its own FLOW_ID and FLOW_VERSION, while tab 1
		// rows, which lack ACTIVITY_ID, pass through unchanged.
		String fieldName = "ACTIVITY_ID";
		JSONObject obj = JSONObject.parseObject(jsonString);
		JSONArray jsonArray = JSON.parseArray(obj.get("Rows").toString());
		JSONArray newArray = new JSONArray();
		for(int i=0; i<jsonArray.size(); i++){
			JSONObject o =JSON.parseObject(jsonArray.get(i).toString());
			if(o.containsKey(fieldName) ){
				String activeUuid = o.getString(fieldName);
				String flowId = o.getString("FLOW_ID");
				String flowVersion = o.getString("FLOW_VERSION");
				try {
					String activeName = WFlowConfigureInfo.getActivityNameFromActivityId(flowId, flowVersion, activeUuid);
					o.put(fieldName+"_NAME", activeName);
				} catch (Exception e) {
					// A failed lookup is only printed to stderr; the row is still kept, just
					// without the name field.
					System.err.println("节点代码转名称失败，不显示");
				}
			}
			newArray.add(o);
		}
		// Only Rows is replaced, so other keys of the result object stay as they were.
		obj.remove("Rows");
		obj.put("Rows", newArray);
		return obj.toString();
	}
	/**
	 * 根据流程ID和节点ID获取节点表单配置,ajax调用使用
	 * @param ac
	 * @return
	 */
	public int getNodeFormSetting(ActionContext ac) throws Exception {
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		String activityId = ac.getHttpRequest().getParameter("ACTIVITY_ID");
		
		StringBuilder sql = new StringBuilder();
		// saveNodeSetting deletes before it inserts, so only the first matching row is used here.
		// When none matches, an empty string is written.
		sql.append("SELECT * FROM WF_NODE_FORM WHERE FLOW_ID='").append(escapeSql(flowId)).append("' AND ACTIVITY_ID='").append(escapeSql(activityId)).append("'");
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql.toString());
		String jsonString = "";
		if(pos!=null && pos.length>0) {
			jsonString = FastJsonUtil.po2JsonString(pos[0]);
		}
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}
	
	/**
	 * 保存流程节点配置
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int saveNodeSetting(ActionContext ac) throws Exception {
		// CODE, NAME and OPT are read again by saveNodeFormDetail, which is called at the end.
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		String nodes = ac.getHttpRequest().getParameter("NODES");
		String modelName = ac.getHttpRequest().getParameter("MODEL_NAME");
		String showWorkflowTab = ac.getHttpRequest().getParameter("WORKFLOW_TAB");
		String showDbTab = ac.getHttpRequest().getParameter("DB_TAB");
		String showYbTab = ac.getHttpRequest().getParameter("YB_TAB");
		ac.getHttpRequest().getParameterValues("CODE");
		ac.getHttpRequest().getParameterValues("NAME");
		ac.getHttpRequest().getParameterValues("OPT");
		int result = 0;
		StringBuilder sql = null;
		// For each comma-separated activity, the old WF_NODE_FORM row is deleted and a new one is
		// inserted with a fresh NF id. All nodes get the same model and tab settings.
		if(StringUtils.isNotEmpty(nodes)){
			String [] node = nodes.split(",");
			for(String activityId: node){
				DBDYPO po = new DBDYPO();
				sql = new StringBuilder();
				po.setTableName("WF_NODE_FORM");
				po.setKeyField("NODE_FORM_ID");
				po.set("NODE_FORM_ID",genIdString("NF",20));
				po.set("FLOW_ID",flowId);
				po.set("ACTIVITY_ID",activityId);
				po.set("MODEL_NAME",modelName);
				po.set("SHOW_WORKFLOW_TAB",showWorkflowTab);
				po.set("SHOW_YB_TAB",showYbTab);
				po.set("SHOW_DB_TAB",showDbTab);
				sql.append("DELETE FROM WF_NODE_FORM WHERE FLOW_ID='").append(escapeSql(flowId)).append("' AND ACTIVITY_ID='").append(escapeSql(activityId)).append("'");
				DBOperate.execute(ac.getConnection(), sql.toString());
				result = DBDYDao.insert(ac.getConnection(), po);
				// The first failed insert stops the loop and returns 0, so later nodes and the
				// detail rows are not processed.
				if(result == 0)
				{
					super.setMessage(ac, "操作失败!");
					super.log(ac, "W", WFlowConstants.WFLOW_LOG_TYPE, po.getTableName(), po.get("NODE_FORM_ID").toString(), "update", "保存流程节点表单配置失败!");
					return 0;
				}
			}	
		}
		// Runs even when NODES is empty; in that case saveNodeFormDetail writes nothing and
		// returns 1.
		result = saveNodeFormDetail(ac);
		if(result == 0) {
			super.setMessage(ac, "操作失败!");
			return 0;
		}
		super.setMessage(ac, "操作成功!");
		super.log(ac, "I", WFlowConstants.WFLOW_LOG_TYPE, "WF_NODE_FORM_DETAIL", "", "update", "保存流程节点表单配置成功!");
		
		return 88;
	}
	
	/**
	 * 保存流程节点表单配置明细
	 * @param ac
	 * @return
	 */
	private int saveNodeFormDetail(ActionContext ac) throws Exception {
		String nodes = ac.getHttpRequest().getParameter("NODES");
		String[] codes = ac.getHttpRequest().getParameterValues("CODE");
		String[] names  = ac.getHttpRequest().getParameterValues("NAME");
		String[] opt = ac.getHttpRequest().getParameterValues("OPT");
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		
		// With no NODES or no CODE values, nothing is inserted and the method still returns 1.
		if(StringUtils.isNotEmpty(nodes)&&codes!=null){
			String [] node = nodes.split(",");
			for(String activityId: node){
				int index = 0;
				// For every node, each non-blank CODE becomes a detail row taking NAME and OPT at
				// the same index. Blank codes still advance index, so CODE [c1,"",c3] uses
				// names[0]/opt[0] and names[2]/opt[2]; NAME and OPT must be at least as long as
				// CODE.
				for(String code: codes){
					if(StringUtils.isNotBlank(code)){
						DBDYPO p = new DBDYPO("WF_NODE_FORM_DETAIL","NODE_FORM_DETAIL_ID");
						p.set("NODE_FORM_DETAIL_ID", genIdString("NF",20));
						p.set("FLOW_ID", flowId);
						p.set("ACTIVITY_ID", activityId);
						p.set("ELEMENT_CODE", code);
						p.set("ELEMENT_NAME", names[index]);
						p.set("ELEMENT_ATTR", opt[index]);
						// Each call adds rows; nothing in this method removes earlier detail rows
						// for the node.
						int result = DBDYDao.insert(ac.getConnection(), p);
						if(result == 0) {
							// Only a failed insert returns 0, and saveNodeSetting then reports
							// failure.
							return 0;
						}	
					}
					index++;
				}		
			}
			return 1;
		}
		return 1;
		
	}
	
	/**
	 * 获取对应流程id的最新版本 
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int getLastFlowVersion(ActionContext ac) throws Exception {
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		// Highest FLOW_VERSION for the id across all flows, soft-deleted ones included.
		String sql = "SELECT max(FLOW_VERSION) FROM WF_DIC_FLOW where FLOW_ID='"+escapeSql(flowId)+"'";
		Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),sql);
		// Writes {"flowVersion":...} only when a value comes back; otherwise the response body
		// stays empty.
		if(obj!=null){
			JSONObject jobj = new JSONObject();
			jobj.put("flowVersion", obj);
			ac.getHttpResponse().getWriter().print(jobj.toString());
		}
		return 88;
	}
	
	public int getNodeFormSettingDetail(ActionContext ac) throws Exception {
		String flowId = ac.getHttpRequest().getParameter("FLOW_ID");
		String activityId = ac.getHttpRequest().getParameter("ACTIVITY_ID");	
		// Lists every detail row saved by saveNodeFormDetail for this flow and activity as JSON.
		String sql = "SELECT * FROM WF_NODE_FORM_DETAIL WHERE FLOW_ID='"+escapeSql(flowId)+"' AND ACTIVITY_ID='"+escapeSql(activityId)+"'";
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);

		return 88;
	}
	
	/**
	 * 获取表单帧模板明细
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int getTemplateDetail(ActionContext ac) throws Exception {
		String tplName = ac.getHttpRequest().getParameter("TPL_NAME");
		// Items of the named template, leaving out the label and hidden control types.
		String sql = "SELECT PI.* FROM TB_TPL P,TB_TPLITEM PI WHERE P.TPLID=PI.TPLID AND CTLTYPE<>'label' and CTLTYPE<>'hidden' AND P.TPLNAME='"+escapeSql(tplName)+"'";
		List list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);
		return 88;
	}
	
	/**
	 * 获取流程id和节点id
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int getFlowIdAndActivityIdByActivityUuid(ActionContext ac) throws Exception {
		String activityUuid = ac.getHttpRequest().getParameter("ACTIVITY_UUID");
		String sql = "SELECT IT.ACTIVITY_ID,DF.FLOW_ID FROM WF_INSTANCE I,WF_INSTANCE_TODO IT,WF_DIC_FLOW DF WHERE IT.INSTANCE_UUID=I.UUID AND I.DICFLOW_UUID=DF.UUID AND IT.UUID='"+escapeSql(activityUuid)+"'";
		List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql);
		JSONObject obj = new JSONObject();
		if(list!=null && list.size()>0){
			DBDYPO p = list.get(0);					
			obj.put("ACTIVITY_ID", p.get("ACTIVITY_ID"));
			obj.put("FLOW_ID", p.get("FLOW_ID"));
		}
		ac.getHttpResponse().getWriter().print(obj.toString());
		return 88;
	}
	
	
	/**
	 * 终止流程
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int terminate(ActionContext ac) throws Exception {
		// Status 1 marks termination; the result of handleFlow is ignored and 88 is returned in
		// every case.
		this.handleFlow(ac,"1");
		return 88;
	}
	
	/**
	 * 挂起流程
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int suspend(ActionContext ac) throws Exception {
		// Status 2 marks suspension; like terminate, it always returns 88.
		this.handleFlow(ac,"2");
		return 88;
	}
	
	/**
	 * 处理流程
	 * @param ac
	 * @param status
	 * @return
	 * @throws Exception
	 */
	private int handleFlow(ActionContext ac,String status) throws Exception {
		String flowUuid = ac.getHttpRequest().getParameter("FLOW_UUID");	
		DBDYPO p = new DBDYPO("WF_INSTANCE","UUID");
		p.set("UUID", flowUuid);
		p.set("STATUS", status);
		int result = DBDYDao.update(ac.getConnection(), p);
		String handleTypeStr = "";
		String handleType = "";
		// The status code picks the log verb and message text; any code other than 1 or 2 leaves
		// both empty.
		if("1".equals(status)){
			handleType = "terminate";
			handleTypeStr="终止";
		}
		if("2".equals(status)){
			handleType = "suspend";
			handleTypeStr="挂起";
		}
		// Zero updated rows are logged as a warning, and 0 is passed back.
		if(result==0){
			this.setMessage(ac,handleTypeStr +"流程失败.");
			super.log(ac, "W", WFlowConstants.WFLOW_LOG_TYPE, "WF_INSTANCE", flowUuid, handleType, handleTypeStr +"流程失败.");
			return result;
		}
		super.log(ac, "I", WFlowConstants.WFLOW_LOG_TYPE, "WF_INSTANCE", flowUuid, handleType, handleTypeStr +"流程成功.");
		this.setMessage(ac,handleTypeStr +"流程成功.");
		return result;
	}
	

    public int deltodoUser(ActionContext ac) throws Exception {
    	String todoUserUUID=ac.getHttpRequest().getParameter("todoUserUUID");
    	try{
    		DBOperate.execute(ac.getConnection(),"update WF_INSTANCE_TODO set AUTO_FINISH=3 where UUID='"+escapeSql(todoUserUUID)+"'");
    		DBOperate.execute(ac.getConnection(),"DELETE from WF_INSTANCE_TODO_USERS where TODO_UUID='"+escapeSql(todoUserUUID)+"'");
    		ac.getHttpResponse().getWriter().print("删除成功！");
    	}
	  	catch(Exception e){
	  		ac.getHttpResponse().getWriter().print("删除失败！");
	  	}
    	return 88;
    }
	
	

}
