/*
 * Loads workflow definitions from the WF_DIC_FLOW table into one shared singleton map keyed
 * "flowId//flowVersion", which WFlowConfigureInfo reads. init selects the rows and passes each
 * row's FLOW_DATA JSON to initSingleData. That method parses the JSON with fastjson, builds
 * id-keyed maps of parameters, activities, operaters and next-activity lines, and links each
 * activity to its operators and each operator to its lines. It then fills per-node parameter
 * values, drops the raw JSON sections and puts the flow into the map. loadResourcId writes the
 * activities' userPower values to WF_RESOURCEID.
 */
package com.elnolia.wflow.core;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlow;
import com.elnolia.wflow.bo.DicNextActivityLine;
import com.elnolia.wflow.bo.DicOperater;
import com.elnolia.wflow.bo.DicParameter;
import com.elnolia.wflow.utils.BeanUtils;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 初始化配置工具,启动流程时,基于此
 * 
 */
public class WFlowLoadUtils {

	private static Logger log = Logger
			.getLogger(WFlowLoadUtils.class);

	// 单例
	private static WFlowLoadUtils instance = new WFlowLoadUtils();

	/**
	 * 获取单例类
	 * 
	 * @return
	 */
	public static WFlowLoadUtils getInstance() {
		return instance;
	}

	/**
	 * Shared by all callers; a reload writes into this same map while readers may be using it.
	 */
	private ConcurrentHashMap<String, DicFlow> dicFlowMap = new ConcurrentHashMap<String, DicFlow>();

	/**
	 * 流程字典库
	 * 
	 * @return
	 */
	public static ConcurrentHashMap<String, DicFlow> getDicFlowMap() {
		// Returns the live map itself, so readers see flows that later reloads put into it.
		return instance.dicFlowMap;
	}

	/**
	 * 初始化所有流程
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception {
		log.debug("开始加载流程引擎配置...");
		Connection conn = null;
		DBDYPO[] arr_bean = null;
		try {
			// The connection is closed in finally before parsing, which needs only the rows
			// already read.
			conn = DBConn.getConnection();
			if (conn == null) {
				log.error("连接数据库失败.");
				return;
			}
			// Loads flows with FLAG=1 as well as any flow a WF_INSTANCE row points to through
			// DICFLOW_UUID.
			arr_bean = DBDYDao.selectBySQL(conn, "select * from WF_DIC_FLOW where FLAG=1 or exists(select 1 from WF_INSTANCE where DICFLOW_UUID=WF_DIC_FLOW.UUID)");
		} catch (Exception e) {
			log.error("流程加载失败.");
			e.printStackTrace();
			// On a query error the map is left as it was. A reload never clears it either, so
			// flows missing from the new result stay cached.
			return;
		} finally {
			DBConn.closeConnection(conn);
		}
		//遍历所有流程
		log.debug("开始解析流程内容...");
		for(DBDYPO bean:arr_bean){
			// A failing flow is logged and skipped; the flows after it are still loaded.
			try {
				// Concatenating with "" turns the column value into the JSON text.
				this.initSingleData(bean.get("FLOW_DATA")+"");
			} catch (Exception e) {
				log.error("流程加载失败,UUID=" + bean.get("UUID"), e);
			}
		}
		log.debug("解析流程内容结束...");
	}
	
	public static void main(String args[]) throws Exception{
	}
	/**
	 * JSON格式
	 * 
	 * @param data
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void initSingleData(String data) throws Exception {
		Iterator<String> keyIter = null;
		// The raw sections stay JSON objects in DicFlow until the maps below are built from them.
		DicFlow df = JSONObject.toJavaObject(JSONObject.parseObject(data), DicFlow.class);

		log.debug("加载流程,标识=" + df.getFlowId() + "，版本=" + df.getFlowVersion()+"，名称="+df.getFlowName());
		
		if (df.getFlowParameter() != null) {// 全局参数
			HashMap<String, DicParameter> dicp_map = new HashMap<String, DicParameter>();
			keyIter = df.getFlowParameter().keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getFlowParameter().get(key);
				// Each entry's value is parsed as its own JSON object; the map key becomes the
				// parameter id.
				DicParameter dicP = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicParameter.class);
				dicP.setId(key);
				dicp_map.put(key, dicP);
			}
			df.setFlowParameterMap(dicp_map);
		}
		
		if (df.getActivityParameter() != null) {// 活动参数
			HashMap<String, DicParameter> dic_pa_map = new HashMap<String, DicParameter>();
			keyIter = df.getActivityParameter().keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getActivityParameter().get(key);
				DicParameter dicP = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicParameter.class);
				dicP.setId(key);
				dic_pa_map.put(key, dicP);
			}
			df.setActivityParameterMap(dic_pa_map);
		}
		
		if (df.getOperaterParameter() != null) {// 操作按钮参数
			HashMap<String, DicParameter> dic_po_map = new HashMap<String, DicParameter>();
			keyIter = df.getOperaterParameter().keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getOperaterParameter().get(key);
				DicParameter dicP = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicParameter.class);
				dicP.setId(key);
				dic_po_map.put(key, dicP);
			}
			df.setOperaterParameterMap(dic_po_map);
		}

		if (df.getActivity() != null) {// 活动节点
			keyIter = df.getActivity().keySet().iterator();
			HashMap<String, DicActivity> activityMap = new HashMap<String, DicActivity>();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getActivity().get(key);
				// The key in the activity JSON becomes the activity id that operaters and lines
				// refer to.
				DicActivity dicA = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicActivity.class);
				dicA.setId(key);
				activityMap.put(key, dicA);
			}
			df.setActivityMap(activityMap);
		}

		// Unlike the other sections, an empty operater section is skipped too.
		if(df.getOperater()!=null && !df.getOperater().isEmpty()){
			// 操作按钮
			HashMap<String, DicOperater> operaterMap = new HashMap<String, DicOperater>();
			keyIter = df.getOperater().keySet().iterator();
			
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getOperater().get(key);
				DicOperater dicO = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicOperater.class);
				dicO.setId(key);
				operaterMap.put(key, dicO);
			}
			df.setOperaterMap(operaterMap);
		}
		if (df.getNextActivityLine() != null) {// 下级分支线条
			HashMap<String, DicNextActivityLine> nextActivityLineMap = new HashMap<String, DicNextActivityLine>();
			keyIter = df.getNextActivityLine().keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = df.getNextActivityLine().get(key);
				// The line's operaterId and activityId tie it to an operator and a target
				// activity.
				DicNextActivityLine dicNal = JSONObject.toJavaObject(JSONObject.parseObject(value.toString()), DicNextActivityLine.class);
				dicNal.setId(key);
				nextActivityLineMap.put(key, dicNal);
			}
			df.setNextActivityLineMap(nextActivityLineMap);
		}
		
		//根据activityId关联operaterList
		for(String a_key:df.getActivityMap().keySet()){
			List<String> operaterId = new ArrayList<String>();
			for(String o_key:df.getOperaterMap().keySet()){
				if(df.getOperaterMap().get(o_key).getActivityId().equals(df.getActivityMap().get(a_key).getId())){
					operaterId.add(df.getOperaterMap().get(o_key).getId());
				}
			}
			df.getActivityMap().get(a_key).setOperaterList(operaterId);
			
			// Reads the activity's raw "parameters" JSON, so this must run before the raw sections
			// are cleared.
			JSONObject tmp_json = df.getActivity().getJSONObject(a_key).getJSONObject("parameters");
			
			if(tmp_json!=null && !tmp_json.isEmpty()){
				// 活动参数值
				HashMap<String, DicParameter> tmp_dicp_map = new HashMap<String, DicParameter>();
				keyIter = tmp_json.keySet().iterator();
				
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					// Each entry is an object with a "value". The definition of the same key is
					// deep-copied and given that value, so the shared definition keeps its own.
					// For example, a definition with value "0" set to "1" on one activity stays
					// "0" for the others.
					String value = tmp_json.getJSONObject(key).getString("value");
					DicParameter dp  = BeanUtils.deepCopyBean(df.getActivityParameterMap().get(key));
					dp.setValue(value);
					tmp_dicp_map.put(key, dp);
				}
				df.getActivityMap().get(a_key).setParametersMap(tmp_dicp_map);
				// The raw parameters are dropped once they are turned into parametersMap.
				df.getActivityMap().get(a_key).setParameters(null);
			}
		}
		
		//根据operaterId调整nextActivityLine
		for(String o_key:df.getOperaterMap().keySet()){
			List<String> nextActivityLineId = new ArrayList<String>();
			for(String l_key:df.getNextActivityLineMap().keySet()){
				if(df.getNextActivityLineMap().get(l_key).getOperaterId().equals(df.getOperaterMap().get(o_key).getId())){
					nextActivityLineId.add(df.getNextActivityLineMap().get(l_key).getId());
				}
			}
			df.getOperaterMap().get(o_key).setNextActivityList(nextActivityLineId);
			
			JSONObject tmp_json = df.getOperater().getJSONObject(o_key).getJSONObject("parameters");
			
			if(tmp_json!=null && !tmp_json.isEmpty()){
				// 操作按钮参数值
				keyIter = tmp_json.keySet().iterator();
				HashMap<String, DicParameter> tmp_dicp_map = new HashMap<String, DicParameter>();
				
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					String value = tmp_json.getJSONObject(key).getString("value");
					// Copies the operator parameter definition of the same key, so only this
					// operator gets the overridden value.
					DicParameter dp  = BeanUtils.deepCopyBean(df.getOperaterParameterMap().get(key));
					dp.setValue(value);
					tmp_dicp_map.put(key, dp);
				}
				df.getOperaterMap().get(o_key).setParametersMap(tmp_dicp_map);
				df.getOperaterMap().get(o_key).setParameters(null);
			}
		}
		
		//释放不用的对象
		df.setActivity(null);
		// The raw JSON sections are cleared after both linking loops, which read them.
		df.setOperater(null);
		df.setNextActivityLine(null);
		df.setFlowParameter(null);
		df.setActivityParameter(null);
		df.setOperaterParameter(null);
		
		// The flow is put only once it is fully built. A flow with the same id and version
		// replaces the earlier entry.
		dicFlowMap.put(df.getFlowId() + "//" + df.getFlowVersion(), df);
	}
	
	
	/**
	 * 加载资源标识类型
	 * @throws Exception 
	 */
	public void loadResourcId(String flowId,String flowVersion,ActionContext ac)throws Exception{
		// The flow must already be loaded under this id and version.
		Collection<DicActivity> list = dicFlowMap.get(flowId+"//"+flowVersion).getActivityMap().values();
		for (DicActivity da : list) {
			// Activities with a null or empty userPower write nothing.
			if(da.getUserPower()!=null && !"".equals(da.getUserPower())){
				DBDYPO bean = new DBDYPO("WF_RESOURCEID", "RESOURCEID");
				bean.set("RESOURCEID", da.getUserPower());
				bean.set("REMARK", da.getName());
				// Delete then insert by RESOURCEID, so running again replaces the row instead of
				// adding a duplicate. When two activities share a userPower, the last one's name
				// stays in REMARK.
				DBOperate.delete(ac.getConnection(), bean);
				DBOperate.insert(ac.getConnection(), bean);
			}
		}
	}

}
