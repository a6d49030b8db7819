/*
 * Saves an edited flow definition posted as FLOW_DATA and republishes it. The JSON is stamped with
 * FLOW_ID and FLOW_VERSION and enriched with the global parameters. If the current version (FLAG
 * 1) is already used by WF_INSTANCE rows and UPDATE_VERSION is "1", that version is retired to
 * FLAG 0. A copy with the version plus one and a new UUID is then inserted, and its business form
 * rules are copied to it. Otherwise the existing row is updated in place, and in both cases the
 * saved data is reloaded into the cache and published.
 */
package com.elnolia.wflow.manage.edit.action;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BusinessLog;
import com.elnolia.wflow.core.WFlowLoadUtils;
import com.elnolia.wflow.manage.edit.AddGlobalParamToJsonObject;
import com.elnolia.wflow.utils.StringUtils;
import com.elnolia.wflow.utils.UserInfoUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存工作流数据
 */
public class SaveWFlowData extends ActionImp {
	
	

	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		return super.verifyParameters(ac);
	}
	
	

	@Override
	protected void doException(ActionContext ac, Exception e) {}

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		String flow_id = ac.getHttpRequest().getParameter("FLOW_ID");
		String flow_data = ac.getHttpRequest().getParameter("FLOW_DATA");
		String flow_version = ac.getHttpRequest().getParameter("FLOW_VERSION");
		String updateVersion = ac.getHttpRequest().getParameter("UPDATE_VERSION");
		//拼接SQL用：转义单引号，版本号只接受数字
		String sql_flow_id = flow_id==null?null:flow_id.replace("'", "''");
		// Only all-digit versions are placed into SQL; anything else becomes the literal null, so
		// "3" stays 3 but "3a" becomes null.
		String sql_flow_version = flow_version!=null && flow_version.matches("\\d+")?flow_version:"null";
		
		JSONObject flow_json = JSONObject.parseObject(flow_data);
		flow_json.put("flowId", flow_id);
		flow_json.put("flowVersion", flow_version);
		//添加全局参数
		AddGlobalParamToJsonObject.setParamToJson(ac.getConnection(), flow_json);
		
		// FLOW_ID and FLOW_VERSION are the key columns that pick the row for the in-place update.
		DBDYPO bean = new DBDYPO("WF_DIC_FLOW","FLOW_ID,FLOW_VERSION");
		bean.set("FLOW_VERSION", flow_version);
		bean.set("FLOW_NAME", flow_json.get("flowName"));
		bean.set("FLOW_ID", flow_id);//流程标识ID
		bean.set("FLAG", 1);
		bean.set("FLOW_DATA", flow_json.toString());
		bean.set("UPDATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		bean.set("UPDATE_USER", UserInfoUtil.getWFlowUserBean(ac).getUserName());
		
		//修改流程时判断流程是否已经运行
		StringBuffer sb_sql = new StringBuffer("select FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,"
				+ "UPDATE_USER,UPDATE_AT,DESCRIPTION from WF_DIC_FLOW where "
				+ "exists(select 1 from WF_INSTANCE where WF_DIC_FLOW.UUID=DICFLOW_UUID) ");
		// FLAG=1 restricts the check to the current version, and the exists clause returns it only
		// when some instance references its UUID.
		sb_sql.append(" and FLOW_ID='").append(sql_flow_id).append("' and FLAG=1");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(ac.getConnection(), sb_sql.toString());
		//已经运行的流程在选择升级时，新增一条同流程ID的版本+1的记录，否则直接更新
		if(arr_bean!=null && arr_bean.length>0 && "1".equals(updateVersion)){
			//1.现将历史版本修改为0
			sb_sql = new StringBuffer("update WF_DIC_FLOW set FLAG=0 where FLAG=1");
			sb_sql.append(" and FLOW_ID='").append(sql_flow_id).append("'");
			// Exactly one current row must be retired; zero or several rows abort before anything
			// is inserted.
			if(DBOperate.execute(ac.getConnection(), sb_sql.toString())!=1){
				ac.setStringValue("MESSAGE", "更新流程失败，未能将此流程模型数据保存");
				ac.setIntValue("result", 0);
				return 0;
			}
			//2.新增一条当前版本
			bean  = arr_bean[0];
			bean.setTableName("WF_DIC_FLOW");
			String new_version = String.valueOf(Integer.valueOf(arr_bean[0].get("FLOW_VERSION").toString())+1);
			bean.set("FLOW_VERSION", new_version);
			bean.set("UUID", StringUtils.gen(32));
			bean.set("FLOW_NAME", flow_json.get("flowName"));
			bean.set("FLAG", "1");
			bean.set("UPDATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			bean.set("UPDATE_USER", UserInfoUtil.getWFlowUserBean(ac).getUserName());
			flow_json.put("flowVersion", new_version);
			bean.set("FLOW_DATA", flow_json.toString());
			if(DBDYDao.insert(ac.getConnection(), bean)!=1){
				ac.setStringValue("MESSAGE", "更新流程失败，未能将此流程模型数据保存");
				ac.setIntValue("result", 0);
				return 0;
			}
			//3.拷贝业务规则
			DBDYPO[] arr_datas = DBDYDao.selectBySQL(ac.getConnection(), "select * from WF_BUSINESS_FORM_RULES where "
					+ "exists(select 1 from WF_DIC_FLOW where UUID=WF_BUSINESS_FORM_RULES.WORKFLOW_UUID and "
					+ "FLOW_ID='"+arr_bean[0].get("FLOW_ID")+"' and FLOW_VERSION="+sql_flow_version+")");
			// Rules come from the row matching this FLOW_ID and the posted version; each copy gets
			// a new UUID and points to the new version's UUID.
			if(arr_datas!=null && arr_datas.length>0){
				for(DBDYPO rule:arr_datas){
					rule.setTableName("WF_BUSINESS_FORM_RULES");
					rule.set("UUID", StringUtils.gen(32));
					rule.set("WORKFLOW_UUID", bean.get("UUID"));
				}
				// Only a count of 0 is treated as a failure of the batch insert.
				if(DBDYDao.insert(ac.getConnection(), arr_datas)==0){
					ac.setStringValue("MESSAGE", "拷贝业务规则失败，未能将此流程模型数据保存");
					ac.setIntValue("result", 0);
					return 0;
				}
			}
		}else if(DBDYDao.update(ac.getConnection(), bean)!=1){
			// Reached when updating the existing row does not affect exactly one row.
			ac.setStringValue("MESSAGE", "更新流程失败，未能将此流程模型数据保存");
			ac.setIntValue("result", 0);
			return 0;
		}
		//重新读入流程定义数据到缓存
		WFlowLoadUtils.getInstance().initSingleData(bean.get("FLOW_DATA").toString());
		//发布流程
		WFlowLoadUtils.getInstance().loadResourcId(bean.get("FLOW_ID")+"", bean.get("FLOW_VERSION")+"", ac);
		//写日志
		BusinessLog.log(ac, "I", "C01", "WF_DIC_FLOW",
				"xx", "update", "更新流程定义");
		// Success is reported only after the cache reload and the publish step, and both of those
		// use bean, which is the new version's record after an upgrade.
		ac.setStringValue("MESSAGE", "操作成功");
		ac.setIntValue("result", 1);
			
		return 1;
	}
}
