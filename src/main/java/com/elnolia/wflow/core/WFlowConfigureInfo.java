package com.elnolia.wflow.core;

import com.elnolia.platform.common.StringUtil;
import com.elnolia.wflow.WFlowConstants;
import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlow;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.bo.DicNextActivityLine;
import com.elnolia.wflow.bo.DicOperater;
import com.elnolia.wflow.bo.DicParameter;
import com.elnolia.wflow.bo.comparator.ComparatorDicActivity;
import com.elnolia.wflow.bo.comparator.ComparatorDicNextActivityLine;
import com.elnolia.wflow.bo.comparator.ComparatorDicOperater;
import com.elnolia.wflow.utils.BeanUtils;
import com.xmzy.frameext.simpledb.DBDYDao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 获取配置信息
 * 
 * 
 */
public class WFlowConfigureInfo {
	private static Logger log = Logger.getLogger(WFlowConfigureInfo.class);
	
	public static void main(String args[]) throws Exception{
	}
	
	/**
	 * 从opertaterId中获取operaterName
	 * 
	 * @param flowId
	 * @param flowVersion
	 * @param opertaterId
	 * @return
	 */
	public static String getOperaterNameFromOperaterId(String flowId,
			String flowVersion, String opertaterId) {
		log.debug("opertaterId="+opertaterId);
		// Null, empty or the literal text "null" in any letter case yields "" before any flow
		// lookup.
		if(StringUtil.StringIsNullOrEmpty(opertaterId) || "null".equalsIgnoreCase(opertaterId)){
			return "";
		}
		DicFlowId dfi = new DicFlowId(flowId, flowVersion);
		// Returns the name from the stored operater; an id missing from the operater map throws
		// here.
		return getDicFlow(dfi).getOperaterMap().get(opertaterId).getName();
	}
	
	/**
	 * 从activityId中获取activityName
	 * 
	 * @param flowId
	 * @param flowVersion
	 * @param activityId
	 * @return
	 */
	public static String getActivityNameFromActivityId(String flowId,
			String flowVersion, String activityId) {
		DicFlowId dfi = new DicFlowId(flowId, flowVersion);
		return getDicFlow(dfi).getActivityMap().get(activityId).getName();
	}
	
	/**
	 * 过滤操作按钮,不显示某些操作
	 * @param list
	 * @return
	 */
	public static List<DicOperater> getFilterOperaterList(
			List<DicOperater> list){
		// Empty or null input gives null, not an empty list.
		if(list==null || list.size()==0)
			return null;
		
		//去掉已隐藏的按钮及过滤列表中的按钮
		
		List<DicOperater> dfo_list = BeanUtils.deepCopyBean(list);
		
		// Works on a deep copy, so the caller's list is never shortened. It walks backwards so
		// that remove(i) only shifts entries already visited: with 3 entries, removing index 2
		// leaves indices 1 and 0 in place.
		for (int i = dfo_list.size()-1; i >= 0; i--) {
			// An isHide of "1" drops the operator outright; any other value keeps it unless its
			// jsFunc matches an entry in the filter list.
			if(!"1".equals(dfo_list.get(i).getIsHide())){
				// Entries are compared exactly, so a space after a comma in the constant becomes
				// part of the next entry.
				String [] filter_array = WFlowConstants.WORKFLOW_OPERATION_ID_JS_FUNC_FILTER.split(",");
				for (String s : filter_array) {
					if(dfo_list.get(i).getJsFunc().equals(s)){
						// Break after removal, because index i no longer refers to this operator.
						dfo_list.remove(i);
						break;
					}
				}
			}else{
				dfo_list.remove(i);
			}
			
		}
		return dfo_list;
	}
	
	/**
	 * 根据Activity获取操作按钮
	 * 
	 * @param activityId
	 * @return
	 */
	public static List<DicOperater> getOperaterListFilterFromActivityId(Connection conn,DicFlowId dfi,
			String activityId,String wf_instance_uuid) {

		// Already deep-copied and sorted, so the removals below never touch the loaded flow.
		List<DicOperater> list = getOperaterListFromActivityId(dfi, activityId); 

		// Null when the activity has no operators. After filtering, the list can still come back
		// empty rather than null.
		if(list==null || list.size()==0)
			return null;
		
		list = getFilterOperaterList(list);
		
		// The extra check needs an instance, so it runs only for a non-null, non-empty uuid.
		if(!"".equals(wf_instance_uuid) && wf_instance_uuid!=null){
			for (int i = list.size()-1; i >=0; i--) {
				// Copies the values into a list so the parameter map is only read.
				List<DicParameter> list_dfp = new ArrayList<DicParameter>(list.get(i).getParametersMap().values());

				if(list_dfp!=null && list_dfp.size()>0){
					for (DicParameter dfp : list_dfp) {
						if("WF_SHOW_OPERATEION_NO_OTHER_ACTIVITY".equals(dfp.getId()) && "1".equals(dfp.getValue())){
							StringBuffer sb_sql = new StringBuffer("");

							sb_sql.append("select count(1) num from WF_INSTANCE_TODO where ACTIVITY_ID!='");
							// Both values are quoted through escapeSql because they are pasted
							// into the SQL text.
							sb_sql.append(escapeSql(activityId));
							sb_sql.append("' and INSTANCE_UUID='");
							sb_sql.append(escapeSql(wf_instance_uuid));
							sb_sql.append("' and IS_VALIDATE=1");
							
							// String.valueOf turns the count into text. Any result other than "0",
							// including "null" for a null result, removes the operator.
							String s_num = String.valueOf(DBDYDao.selectOneFieldValueBySQL(conn, sb_sql.toString()));
							
							if(!"0".equals(s_num)){
								list.remove(i);
								// Stops scanning this operator's parameters once it has been
								// removed.
								break;
							}
							
						}						
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien. Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 根据流程标识获取活动节点列表
	 * 
	 * @param dfi
	 * @return
	 */
	public static HashMap<String, DicActivity> getActivityMapFormDicFlowID(
			DicFlowId dfi) {
		// Returns the stored map itself; changes to it reach every later caller.
		return getDicFlow(dfi).getActivityMap();
	}

	/**
	 * 根据流程标识获取活动节点列表
	 * 
	 * @param dfi
	 * @return
	 */
	public static List<DicActivity> getActivityListFormDicFlowID(DicFlowId dfi) {
		// The new list holds the stored activity objects, not copies; only the order is new.
		List<DicActivity> r_list = new ArrayList(getActivityMapFormDicFlowID(
				dfi).values());

		ComparatorDicActivity comparator = new ComparatorDicActivity();
		Collections.sort(r_list, comparator);
		return r_list;
	}

	/**
	 * 
	 * @param dfi
	 * @return
	 */
	public static DicFlow getDicFlow(DicFlowId dfi) {
		// The key format must match the one initSingleData uses, for example "leave//1" for flow
		// "leave", version "1". An unloaded flow gives null.
		return WFlowLoadUtils.getDicFlowMap().get(
				dfi.getFlowId() + "//" + dfi.getFlowVersion());
	}

	/**
	 * 根据流程标识获取启动活动节点标识
	 * 
	 * @param dfi
	 * @return
	 */
	public static String getStartActivityId(DicFlowId dfi) {
		return getDicFlow(dfi).getStartActivityId();
	}

	/**
	 * 根据活动ID获取用户按钮列表
	 * 
	 * @param activityId
	 * @return
	 */
	public static List<DicOperater> getOperaterListFromActivityId(
			DicFlowId dfi, String activityId) {
		List<DicOperater> r_list = new ArrayList<DicOperater>();
		// The operator ids were linked to each activity at load time by matching each operater's
		// activityId.
		List<String> t_list = getDicFlow(dfi).getActivityMap()
				.get(activityId).getOperaterList();
		for (String s : t_list) {
			// Each operater is deep-copied, so callers can edit the returned buttons without
			// changing the cached flow.
			r_list.add(BeanUtils
					.deepCopyBean(getDicFlow(dfi).getOperaterMap().get(s)));
		}

		ComparatorDicOperater comparator = new ComparatorDicOperater();

		Collections.sort(r_list, comparator);
		return r_list;
	}

	/**
	 * 根据活动ID获取活动内容
	 * 
	 * @param activityId
	 * @return
	 */
	public static DicActivity getActivityFromActivityId(DicFlowId dfi,
			String activityId) {
		// An unknown activity gives null instead of throwing, but the flow itself must be loaded.
		if (getDicFlow(dfi).getActivityMap().get(activityId) != null) {
			return BeanUtils.deepCopyBean(getDicFlow(dfi)
					.getActivityMap().get(activityId));
		} else {
			return null;
		}
	}

	/**
	 * 根据操作按钮标识获取下级活动列表
	 * 
	 * @param operaterId
	 * @return
	 */
	public static List<DicActivity> getActivityListFormOperaterId(
			DicFlowId dfi, String operaterId) {
		List<DicActivity> r_list = new ArrayList<DicActivity>();
		List<DicNextActivityLine> r_list_nextLine = new ArrayList<DicNextActivityLine>();
		// The line ids were linked to each operater at load time by matching each line's
		// operaterId.
		List<String> t_list = getDicFlow(dfi).getOperaterMap()
				.get(operaterId).getNextActivityList();
		for (String s : t_list) {
			r_list_nextLine.add(BeanUtils
					.deepCopyBean(getDicFlow(dfi).getNextActivityLineMap()
							.get(s)));
		}
		ComparatorDicNextActivityLine comparator = new ComparatorDicNextActivityLine();
		// The lines are sorted first, so the target activities come back in line order.
		Collections.sort(r_list_nextLine, comparator);
		if (r_list_nextLine != null && r_list_nextLine.size() > 0) {
			for (DicNextActivityLine next_line : r_list_nextLine) {
				// Each line's activityId is resolved to a deep copy of its target activity.
				r_list.add(BeanUtils.deepCopyBean(getDicFlow(dfi)
						.getActivityMap().get(next_line.getActivityId())));
			}
		} else {
			return r_list;
		}
		return r_list;
	}

	/**
	 * 根据操作按钮标识获取下级活动列表,并关联好下级分支线
	 * 
	 * @param operaterId
	 * @return
	 */
	public static List<HashMap<String, Object>> getActivityAndNextLineMapFormOperaterId(
			DicFlowId dfi, String operaterId) {
		List<HashMap<String, Object>> r_list = new ArrayList<HashMap<String, Object>>();
		List<DicNextActivityLine> r_list_nextLine = new ArrayList<DicNextActivityLine>();
		List<String> t_list = getDicFlow(dfi).getOperaterMap()
				.get(operaterId).getNextActivityList();
		for (String s : t_list) {
			r_list_nextLine.add(BeanUtils.deepCopyBean
					(getDicFlow(dfi).getNextActivityLineMap().get(s)));
		}
		ComparatorDicNextActivityLine comparator = new ComparatorDicNextActivityLine();
		Collections.sort(r_list_nextLine, comparator);
		if (r_list_nextLine != null && r_list_nextLine.size() > 0) {
			for (DicNextActivityLine next_line : r_list_nextLine) {
				// Each entry pairs the copied line under "NEXT_ACTIVITY_LINE" with a copy of its
				// target activity under "ACTIVITY".
				HashMap<String, Object> hm = new HashMap<String,Object>();
				hm.put("NEXT_ACTIVITY_LINE", next_line);
				hm.put("ACTIVITY",BeanUtils.deepCopyBean
						(getDicFlow(dfi).getActivityMap().get(next_line.getActivityId())));
				r_list.add(hm);
			}
		} else {
			return r_list;
		}
		return r_list;
	}

	/**
	 * 根据操作按钮获取下级活动分支线条列表
	 * 
	 * @param dfi
	 * @param operaterId
	 * @return
	 */
	public static List<DicNextActivityLine> getNextActivityLineListFromOperatorId(
			DicFlowId dfi, String operaterId) {
		List<DicNextActivityLine> r_list = new ArrayList<DicNextActivityLine>();
		List<String> t_list = getDicFlow(dfi).getOperaterMap()
				.get(operaterId).getNextActivityList();
		for (String s : t_list) {
			r_list.add(BeanUtils
					.deepCopyBean(getDicFlow(dfi).getNextActivityLineMap()
							.get(s)));
		}
		ComparatorDicNextActivityLine comparator = new ComparatorDicNextActivityLine();
		// Sorted copies of the lines themselves, without resolving their target activities.
		Collections.sort(r_list, comparator);
		return r_list;
	}

	/**
	 * 根据操作按钮标识获取操作参数值
	 * 
	 * @param dfi
	 * @param operaterId
	 * @param key
	 * @return
	 */
	public static String getOperaterParameterValueFromOperatorId(
			DicFlowId dfi, String operaterId, String key) {
		// Gives null when the operator has no parameter map or no entry for the key.
		HashMap<String, DicParameter> hm = getOperaterParameterMapFromOperatorId(
				dfi, operaterId);
		if (hm != null) {
			DicParameter dp = hm.get(key);
			if (dp != null) {
				return dp.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取操作按钮被修改过后的参数值列表
	 * 
	 * @param dfi
	 * @param operaterId
	 * @return
	 */
	public static HashMap<String, DicParameter> getOperaterParameterMapFromOperatorId(
			DicFlowId dfi, String operaterId) {
		// The map holds the parameter definitions with values overridden from the operator's own
		// "parameters" JSON at load time.
		return getDicFlow(dfi).getOperaterMap().get(operaterId)
				.getParametersMap();
	}

	/**
	 * 根据活动标识获取活动参数值
	 * 
	 * @param dfi
	 * @param activityId
	 * @param key
	 * @return
	 */
	public static String getActivityParameterValueFromActivityId(
			DicFlowId dfi, String activityId, String key) {
		HashMap<String, DicParameter> hm = getActivityParameterMapFromActivityId(
				dfi, activityId);
		if (hm != null) {
			DicParameter dp = hm.get(key);
			if (dp != null) {
				return dp.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取活动节点被修改过后的参数值列表
	 * 
	 * @param dfi
	 * @param activityId
	 * @return
	 */
	public static HashMap<String, DicParameter> getActivityParameterMapFromActivityId(
			DicFlowId dfi, String activityId) {
		// Same stored map as the activity's, built at load from the activity parameter definitions
		// plus the activity's own values.
		return getDicFlow(dfi).getActivityMap().get(activityId)
				.getParametersMap();
	}

	/**
	 * 获取流程的全局参数值
	 * 
	 * @param dfi
	 * @param key
	 * @return
	 */
	public static String getFlowParameterValue(DicFlowId dfi, String key) {
		// Global parameters keep the values from the flow definition itself, with no per-node
		// overrides.
		HashMap<String, DicParameter> hm = getDicFlow(dfi)
				.getFlowParameterMap();
		if (hm != null) {
			DicParameter dp = hm.get(key);
			if (dp != null) {
				return dp.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取全局参数列表
	 * 
	 * @param dfi
	 * @return
	 */
	public static List<DicParameter> getFlowParameterList(DicFlowId dfi) {
		HashMap<String, DicParameter> hm = getDicFlow(dfi)
				.getFlowParameterMap();
		// The order follows the HashMap, so it is unspecified.
		return new ArrayList<DicParameter>(hm.values());
	}

	/**
	 * 根据operaterId获取操作按钮
	 * 
	 * @param operaterId
	 * @return
	 */
	public static DicOperater getOperaterFromOperaterId(DicFlowId dfi,
			String operaterId) {
		// Returns the stored operater, not a copy as getOperaterListFromActivityId does.
		return getDicFlow(dfi).getOperaterMap().get(operaterId);
	}

}
