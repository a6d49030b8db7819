package com.elnolia.wflow.core;

import com.elnolia.platform.common.StringUtil;
import com.elnolia.wflow.WFlowConstants;
import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.bo.DicNextActivityLine;
import com.elnolia.wflow.bo.DicOperater;
import com.elnolia.wflow.bo.WFlowUserBean;
import com.elnolia.wflow.utils.BeanUtils;
import com.elnolia.wflow.utils.StringUtils;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 工作流处理类
 *
 */
public class WFlowEngine {
	private static Logger logger = Logger.getLogger(WFlowEngine.class);

	/**
	 * Doubles each single quote so a value can sit inside the '...' literals that every query here
	 * builds. A null value comes back as null, which StringBuffer.append and string concatenation
	 * then write as the text "null".
	 */
	private static String escapeSql(String value) {
		return value==null?null:value.replace("'", "''");
	}

	/**
	 * 撤回检查，不考虑中断
	 * @param conn
	 * @param wf_activity_uuid
	 * @param userId
	 * @return
	 */
	public static HashMap<String,String> checkWithDrawWorkFlow(Connection conn, String wf_activity_uuid,String userId) {
		// Only the failing case fills the map. When the user owns the done record, the map comes
		// back empty with no "result" key, so a caller that tests "0".equals(result) treats it as
		// passing.
		HashMap<String,String> hm_result = new HashMap<String,String>();
		
		StringBuffer sb_sql = new StringBuffer("select count(1) as num from WF_INSTANCE_DO a ");
		sb_sql.append("where a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		sb_sql.append(" and USER_ID='").append(escapeSql(userId)).append("'");
		// The count comes back as an object and is parsed through its string form. If the value is
		// null, String.valueOf yields "null" and Integer.valueOf throws NumberFormatException.
		if(Integer.valueOf(String.valueOf(DBDYDao.selectOneFieldValueBySQL(conn,sb_sql.toString()))).intValue()==0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","不是自己办理的，不能撤回.");
			return hm_result;
		}			
		return hm_result;
	}	
	/**
	 * 判断是否能够撤回，包括中断恢复的情况
	 * @param conn
	 * @param wf_activity_uuid
	 * @return 0-不能撤回 1-可以撤回
	 */
	public static HashMap<String,String> checkWithDrawWorkFlow(Connection conn, String wf_activity_uuid) {
		// Runs four checks in a fixed order and returns at the first one that fails, with result
		// "0" and a message. Only a record that passes all four gets result "1", and
		// withDrawWorkFlow relies on that before it changes any data.
		HashMap<String,String> hm_result = new HashMap<String,String>();
		StringBuffer sb_sql = new StringBuffer("select count(1) as num from WF_INSTANCE_DO a ");
		// Refuses two kinds of record. One is a record already withdrawn, because withDrawWorkFlow
		// stamps PROFIX_UUID with 'wf_withdraw'. The other is a record with AUTO_FINISH 2 and no
		// operater; handleAutoFinishTodo writes its done rows with a null OPERATER_ID.
		sb_sql.append("where (a.PROFIX_UUID in('wf_withdraw') or (a.OPERATER_ID is null and a.AUTO_FINISH=2))");
		sb_sql.append(" and a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");		
		if(Integer.valueOf(String.valueOf(DBDYDao.selectOneFieldValueBySQL(conn,sb_sql.toString()))).intValue()>0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","撤回的节点、自动完成的节点，不能撤回.");
			return hm_result;
		}
		
		// ISEND=1 is set by updateInstanceIsEnd once an instance has no to-dos left, so a finished
		// instance cannot be reopened.
		sb_sql = new StringBuffer("select count(1) as num from WF_INSTANCE_DO a ,WF_INSTANCE b");
		sb_sql.append(" where a.INSTANCE_UUID=b.UUID");
		sb_sql.append(" and b.ISEND=1");		
		sb_sql.append(" and a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");		
		if(Integer.valueOf(String.valueOf(DBDYDao.selectOneFieldValueBySQL(conn,sb_sql.toString()))).intValue()>0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","流程已经结束，不能撤回.");
			return hm_result;
		}
		
		// A done record whose PROFIX_UUID points at this one means a step spawned from it has
		// already been handled.
		sb_sql = new StringBuffer("select count(1) as num from WF_INSTANCE_DO a ,WF_INSTANCE_DO b");
		sb_sql.append(" where a.INSTANCE_UUID=b.INSTANCE_UUID");
		sb_sql.append(" and a.uuid=b.PROFIX_UUID");
		sb_sql.append(" and a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		if(Integer.valueOf(String.valueOf(DBDYDao.selectOneFieldValueBySQL(conn,sb_sql.toString()))).intValue()>0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","其它节点已经操作，不能撤回.");
			return hm_result;
		}
		
		// The direct-child check above only sees one level. findInstanceDo also follows archived
		// wait edges through auto-finished steps.
		if(findInstanceDo(conn,wf_activity_uuid)==1) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","其它节点已经操作，不能撤回.");
			return hm_result;
		}		
		
		hm_result.put("result", "1");
		return hm_result;
	}
	
	/**
	 * 递归查找后续节点中是否存在已经办理的记录，存在返回1，否则返回0
	 * @param conn
	 * @param wf_activity_uuid
	 * @return
	 */
	private static int findInstanceDo(Connection conn, String wf_activity_uuid) {
		// Follows archived edges whose prerequisite is this record to the done records that waited
		// on it. A successor with AUTO_FINISH 0 or 1 counts as handled and yields 1. Any other
		// value is searched through recursively. Example: if A unblocked B with AUTO_FINISH 2, and
		// B unblocked C with AUTO_FINISH 0, then the call for A finds B, recurses into B, finds C
		// and returns 1.
		StringBuffer sb_sql = new StringBuffer("select DISTINCT b.AUTO_FINISH,b.UUID");
		sb_sql.append(" from WF_INSTANCE_DO a ,WF_INSTANCE_DO b ,WF_INSTANCE_TODO_PREMISS_HIS c");
		sb_sql.append(" where a.INSTANCE_UUID=b.INSTANCE_UUID and a.INSTANCE_UUID=c.INSTANCE_UUID");		
		sb_sql.append(" and a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		sb_sql.append(" and a.UUID=c.PREMISS_TODO_UUID");
		sb_sql.append(" and c.TODO_UUID=b.UUID ");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn,sb_sql.toString());
		if(arr_bean==null || arr_bean.length==0)
			return 0;
		for(DBDYPO bean:arr_bean) {
			if(bean.get("AUTO_FINISH").toString().equals("1") || bean.get("AUTO_FINISH").toString().equals("0")) 
				return 1;
			if(findInstanceDo(conn,bean.get("UUID").toString())==1)
				return 1;			
		}
		return 0;
	}
	/**
	 * 撤回的操作
	 * @param userBean
	 * @param operater_log
	 * @param conn
	 * @param wf_activity_uuid
	 * @return
	 */
	public static HashMap<String,String> withDrawWorkFlow(WFlowUserBean userBean,HashMap<String,String> operater_log, Connection conn, String wf_activity_uuid) throws Exception {
		// Withdrawal reverses an earlier execution in a fixed order. It removes the to-dos this
		// record created and restores the wait edges it consumed. It then turns the record back
		// into a to-do, restores any break state, and marks the old done row as withdrawn. Last,
		// it pulls dependent done steps back into pending state and re-runs auto-finish.
		HashMap<String,String> hm_result = checkWithDrawWorkFlow(conn,wf_activity_uuid);
		if("0".equals(hm_result.get("result")))
			return hm_result;
		// Deletes the wait edges whose prerequisite is a to-do spawned from this record. This must
		// run before the next statement, because the subquery finds those edges through the
		// spawned to-do rows, which that statement removes.
		if(DBOperate.execute(operater_log,conn,"delete from WF_INSTANCE_TODO_PREMISS where exists(select 1 from WF_INSTANCE_TODO where UUID=WF_INSTANCE_TODO_PREMISS.PREMISS_TODO_UUID AND PROFIX_UUID='"+escapeSql(wf_activity_uuid)+"')")==0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","删除数据失败.");
			return hm_result;			
		}
		if(DBOperate.execute(operater_log,conn,"delete from WF_INSTANCE_TODO where PROFIX_UUID='"+escapeSql(wf_activity_uuid)+"'")==0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","删除数据失败.");
			return hm_result;			
		}
		// Moves archived edges back into the live edge table, depth first from this record, so any
		// chain of edges consumed after it is also restored.
		if(findInstanceTodoPremiss(operater_log,conn,wf_activity_uuid)==0) {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","删除数据失败.");
			return hm_result;			
		}
		
		// Any archived rows still keyed on this record are copied back as live edges, then removed
		// from history. A failed insert or delete returns result "0".
		DBDYPO[] arr_data = DBDYDao.selectBySQL(conn,"select * from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(wf_activity_uuid)+"'");
		if(arr_data!=null && arr_data.length>0) {
			for(DBDYPO d:arr_data)			
				d.setTableName("WF_INSTANCE_TODO_PREMISS");
			if(DBDYDao.insert(operater_log,conn,arr_data)==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","写入数据失败.");
				return hm_result;
			}
			if(DBOperate.execute(operater_log,conn,"delete from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(wf_activity_uuid)+"'")==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","删除数据失败.");
				return hm_result;				
			}
		}
		
		// Exactly one done row must exist for the UUID; otherwise the else branch returns
		// "没有查询到已办数据".
		arr_data = DBDYDao.selectBySQL(conn,"select * from WF_INSTANCE_DO where UUID='"+escapeSql(wf_activity_uuid)+"'");
		if(arr_data!=null && 1==arr_data.length) {
			// The done row is reinserted as a to-do under its own UUID. Restored edges and history
			// rows refer to that UUID, so they point at the pending step again.
			arr_data[0].setTableName("WF_INSTANCE_TODO");
			//新增待办
			if(DBDYDao.insert(operater_log,conn,arr_data[0])==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","写入待办数据错误.");
				return hm_result;
			}
			//处理中断工作流的操作
			hm_result = withdrawBreakWorkFlowOpreation(operater_log,conn,wf_activity_uuid);
			if("0".equals(hm_result.get("result")))
				return hm_result;
			
			// The instance UUID is read now because arr_data is reused for other queries below.
			String instance_uuid = arr_data[0].get("INSTANCE_UUID").toString();
			//将原已办数据标记为撤回
 			arr_data[0].setTableName("WF_INSTANCE_DO");
 			arr_data[0].setKeyField("UUID");
 			arr_data[0].setOldKeyValue();
 			arr_data[0].set("PROFIX_UUID", "wf_withdraw");
 			arr_data[0].set("IS_WITHDRAW", 1);
 			// A null opinion becomes an empty string before the withdrawal note is appended. The
 			// note holds the current time in yyyy-MM-dd HH:mm:ss form.
 			arr_data[0].set("OPINION",(arr_data[0].get("OPINION")==null?"":arr_data[0].get("OPINION"))+"(撤回，操作时间："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+")");
 			arr_data[0].set("UUID", StringUtils.gen(32));
			if(DBDYDao.update(operater_log,conn,arr_data[0])==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","更新已办数据错误.");
				return hm_result;
			}
			
			// Finds done records in this instance that wait, through a now-restored live edge, on
			// something, yet have no to-do row. Such steps were completed after the withdrawn
			// step, so they are copied back as to-dos with IS_VALIDATE 0.
			arr_data = DBDYDao.selectBySQL(conn,"select * FROM WF_INSTANCE_DO where exists(select 1 from WF_INSTANCE_TODO_PREMISS where INSTANCE_UUID='"+escapeSql(instance_uuid)+"' and TODO_UUID=WF_INSTANCE_DO.UUID and not exists(select 1 from WF_INSTANCE_TODO where UUID=WF_INSTANCE_TODO_PREMISS.TODO_UUID))");
			if(arr_data!=null && arr_data.length>0) {
				for(DBDYPO d:arr_data) {
					d.setTableName("WF_INSTANCE_TODO");
					d.setKeyField("UUID");
					d.set("IS_VALIDATE", 0);					
				}
				if(DBDYDao.insert(operater_log,conn,arr_data)==0) {
					hm_result.put("result", "0");					
					hm_result.put("MESSAGE","写入待办数据错误.");
					return hm_result;
				}
			}
			
			// This delete matches done rows that now have a to-do twin. It must come after the
			// insert above, or its exists clause would match nothing.
			if(DBOperate.execute(operater_log,conn,"delete FROM WF_INSTANCE_DO where exists(select 1 from WF_INSTANCE_TODO_PREMISS where INSTANCE_UUID='"+escapeSql(instance_uuid)+"' and TODO_UUID=WF_INSTANCE_DO.UUID and exists(select 1 from WF_INSTANCE_TODO where UUID=WF_INSTANCE_TODO_PREMISS.TODO_UUID))")==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","删除已办数据错误.");
				return hm_result;			
			}
			
			// Every to-do in the instance that still waits on a live edge is made inactive.
			// handleAutoFinishTodo then reactivates the ones with no edges left.
			if(DBOperate.execute(operater_log,conn,"update WF_INSTANCE_TODO SET IS_VALIDATE=0 where INSTANCE_UUID='"+escapeSql(instance_uuid)+"' AND exists(select 1 from WF_INSTANCE_TODO_PREMISS where TODO_UUID=WF_INSTANCE_TODO.UUID ) ")==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","更新待办数据错误.");
				return hm_result;			
			}
			//处理自动完成
			HashMap<String,String> hm_return = handleAutoFinishTodo(userBean,operater_log,conn,instance_uuid);
			if("0".equals(hm_return.get("result"))) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","处理自动完成数据错误.");
				return hm_result;
			}
			hm_result.put("result", "1");
		}else {
			hm_result.put("result", "0");					
			hm_result.put("MESSAGE","没有查询到已办数据.");
			return hm_result;
		}
		return hm_result;
	}
	/**
	 * 查找待办前置，主要用于工作流撤回处理
	 * @param operater_log
	 * @param conn
	 * @param wf_activity_uuid
	 * @return
	 */
	private static int findInstanceTodoPremiss(HashMap<String,String> operater_log,Connection conn,String wf_activity_uuid) {
		DBDYPO[] arr_data = DBDYDao.selectBySQL(conn,"select * from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(wf_activity_uuid)+"'");
		if(arr_data!=null && arr_data.length>0) {
			for(DBDYPO d:arr_data) {
				d.setTableName("WF_INSTANCE_TODO_PREMISS");
				if(findInstanceTodoPremiss(operater_log,conn,d.get("TODO_UUID").toString())==0)
					return 0;
			}
			if(DBDYDao.insert(operater_log,conn,arr_data)==0)
				return 0;
			if(DBOperate.execute(operater_log,conn,"delete from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(wf_activity_uuid)+"'")==0)
				return 0;
			return 1;
		}
		return 1;
	}	
	/**
	 * 撤回时恢复历史前置数据，并将已办数据转回待办
	 * @param operater_log
	 * @param conn
	 * @param activity_uuid
	 * @param arr_do
	 * @return
	 */
	private static HashMap<String,String> handleWithdraw(HashMap<String,String> operater_log,Connection conn,String activity_uuid,DBDYPO[] arr_do) throws Exception {
		// Moves the archived edges of activity_uuid back to the live table one by one. It then
		// copies the given done rows into WF_INSTANCE_TODO and deletes them from WF_INSTANCE_DO.
		// No archived edges means immediate success, and the done rows are left as they are.
		HashMap<String,String> hm_result = new HashMap<String,String>();
		DBDYPO[] arr_his = DBDYDao.selectBySQL(conn,"select * from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(activity_uuid)+"'");
		if(arr_his==null || arr_his.length==0) {
			hm_result.put("result", "1");
			return hm_result;
		}
		
		for(DBDYPO d1:arr_his) {
			d1.setTableName("WF_INSTANCE_TODO_PREMISS");
			// Each live edge is deleted by its three-column key and then inserted. A delete that
			// returns 0 stops the method with a failure, so a live row matching the key has to
			// exist first.
			d1.setKeyField("INSTANCE_UUID,TODO_UUID,PREMISS_TODO_UUID");
			if(DBDYDao.delete(operater_log,conn,d1)==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","删除数据失败.");				
				return hm_result;
			}
			if(DBDYDao.insert(operater_log,conn,d1)==0) {
				hm_result.put("result", "0");					
				hm_result.put("MESSAGE","写入数据失败.");								
				return hm_result;
			}
			// The history delete matches PREMISS_TODO_UUID against the UUID value of the row. On
			// failure it returns "0" without a MESSAGE.
			if(DBOperate.execute(operater_log,conn,"delete from WF_INSTANCE_TODO_PREMISS_HIS where PREMISS_TODO_UUID='"+escapeSql(String.valueOf(d1.get("UUID")))+"'")==0) {
				hm_result.put("result", "0");
				return hm_result;
			}
		}
		// The same objects are inserted as to-dos and then re-targeted at WF_INSTANCE_DO by UUID
		// for the delete, so the insert must succeed before the done rows are removed.
		for(DBDYPO d1:arr_do)
			d1.setTableName("WF_INSTANCE_TODO");		
		if(DBDYDao.insert(operater_log,conn,arr_do)==0) {
			hm_result.put("MESSAGE","写入数据失败.");
			hm_result.put("result", "0");
			return hm_result;
		}
		
		for(DBDYPO d1:arr_do) {
			d1.setTableName("WF_INSTANCE_DO");
			d1.setKeyField("UUID");
		}
		if(DBDYDao.delete(operater_log,conn,arr_do)==0) {
			hm_result.put("MESSAGE","删除数据失败.");
			hm_result.put("result", "0");
			return hm_result;
		}
		hm_result.put("result", "1");
		return hm_result;
	}
	/**
	 * 启动工作流实例；
	 * @return opreation_result
	 * @throws Exception 
	 */
	public static HashMap<String,String> startNewWorkFlowInstance(WFlowUserBean userBean,HashMap<String,String> operater_log, Connection conn, String flow_id, String flow_version,
			String wf_instance_name,
			String[] wf_next_activity_id, String[] wf_next_activity_operater_userids, String[] wf_next_activity_operater_usernames,
			String[] wf_next_activity_operater_user_infos, String wf_activity_id, String wf_operater_id, String wf_flow_opinion) throws Exception {

		// Identifies the flow definition by id and version. Every configuration lookup below goes
		// through it.
		DicFlowId dfi = new DicFlowId(flow_id, flow_version);
		
		// These five arrays run parallel to wf_next_activity_id and are filled by
		// setNextActivityInfos. A position whose activity has no matching configured line stays
		// null. All five are null when no next activities are given.
		String[] wf_next_activity_triggerListNo = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_defaultUser = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_defaultUserActivityId = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_userScope = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_effect = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String wf_activity_uuid = null;		
		
		/**
		 * 获取整个实例的下一个环节配置信息,包括“否”的情况
		 */
		setNextActivityInfos(dfi,wf_activity_id,wf_operater_id,
							wf_next_activity_id, 
							wf_next_activity_triggerListNo,
							wf_next_activity_defaultUser,wf_next_activity_defaultUserActivityId,wf_next_activity_userScope,
							wf_next_activity_effect);

		logger.debug("开始方法："+"startNewWorkFlowInstance");		
		HashMap<String,String> hm_return = new HashMap<String,String>();
		
		
		//处理确定下一步环节的操作人员
		hm_return = handleInstanceOperaterUsers(userBean,operater_log,conn,wf_activity_id,null,wf_next_activity_id,wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
				wf_next_activity_defaultUser,wf_next_activity_defaultUserActivityId,wf_next_activity_userScope);
		if("0".equals(hm_return.get("result")))
			return hm_return;		
		
		//当前时间串
		String currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		//实例对象
		DBDYPO inst = new DBDYPO("WF_INSTANCE", "UUID");
		String inst_uuid = StringUtils.gen(32);
		StringBuffer sb_sql = new StringBuffer("select UUID from WF_DIC_FLOW where FLOW_ID='");
		sb_sql.append(escapeSql(flow_id)).append("' and FLOW_VERSION='").append(escapeSql(flow_version)).append("'");				
		// DICFLOW_UUID links the instance to its flow definition. execWorkFlowInstance and
		// withdrawBreakWorkFlowOpreation later join through it to rebuild the DicFlowId.
		inst.set("DICFLOW_UUID",DBDYDao.selectOneFieldValueBySQL(conn,sb_sql.toString()));
		inst.set("UUID", inst_uuid);
		inst.set("INSTANCE_NAME", wf_instance_name);
		inst.set("REMARK", wf_instance_name);
		inst.set("CREATE_AT", currDate);
		inst.set("USER_ID", userBean.getUserId());
		inst.set("USER_NAME", userBean.getUserName());
		inst.set("USER_INFO", userBean.getRemarks());
		if(DBDYDao.insert(operater_log,conn,inst)==0) {
			hm_return.put("result", "0");
			return hm_return;
		}
		
		//写入已办对象
		if(StringUtil.StringIsNullOrEmpty(wf_activity_uuid))
			wf_activity_uuid = StringUtils.gen(32);		
		// The start activity's user scope decides which identity the start step is sent to. 0
		// means the user, 1 the department, and any other value the organisation. Example: scope 1
		// writes the user's dept id and dept name into SENDTO_ID and SENDTO_NAME. A non-numeric
		// scope makes parseInt throw.
		int userScope = Integer.parseInt(WFlowConfigureInfo.getActivityFromActivityId(dfi,wf_activity_id).getUserScope());
		// The initiator's own step is written straight into the done table, since starting the
		// flow completes it. Its PROFIX_UUID carries the constant start marker instead of a parent
		// UUID.
		DBDYPO inst_do_bean = new DBDYPO("WF_INSTANCE_DO", "UUID");
		inst_do_bean.set("UUID", wf_activity_uuid);
		inst_do_bean.set("PROFIX_UUID", WFlowConstants.WFLOW_ACTIVITY_UUID_FLAG);
		inst_do_bean.set("INSTANCE_UUID", inst_uuid);
		inst_do_bean.set("ACTIVITY_ID", wf_activity_id);
		inst_do_bean.set("ACTIVITY_USERTYPE", "0");
		inst_do_bean.set("OPERATER_ID", wf_operater_id);
		inst_do_bean.set("ACTIVITY_USERSCOPE", userScope);
		inst_do_bean.set("RESOUCE_ID", "");
		inst_do_bean.set("IS_VALIDATE", "1");
		inst_do_bean.set("NEXTACTIVITYLINE_FLAG", "0");
		inst_do_bean.set("CREATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		inst_do_bean.set("CREATE_USER_ID", userBean.getUserId());inst_do_bean.set("CREATE_USER_NAME", userBean.getUserName());inst_do_bean.set("CREATE_USER_INFOS", userBean.getRemarks());
		inst_do_bean.set("AUTO_FINISH", "0");
		//操作结果，用户信息
		inst_do_bean.set("USER_ID", userBean.getUserId());inst_do_bean.set("USER_NAME", userBean.getUserName());
		inst_do_bean.set("USER_ORGID", userBean.getOrgId());inst_do_bean.set("USER_ORGNAME", userBean.getOrgName());
		inst_do_bean.set("USER_DEPTID", userBean.getDeptId());inst_do_bean.set("USER_DEPTNAME", userBean.getDeptName());
		inst_do_bean.set("USER_INFOS", userBean.getRemarks());
		
		inst_do_bean.set("OPERATER_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		inst_do_bean.set("OPERATER_ID", wf_operater_id);
		inst_do_bean.set("OPINION", wf_flow_opinion);
		if(DBDYDao.insert(operater_log,conn,inst_do_bean)==0) {
			hm_return.put("result", "0");
			hm_return.put("MESSAGE","写入已办数据错误.");
			return hm_return;
		}
		//写入待办用户对象		
		DBDYPO inst_todo_user = new DBDYPO("WF_INSTANCE_TODO_USERS", "UUID");
		inst_todo_user.set("UUID", StringUtils.gen(32));
		inst_todo_user.set("TODO_UUID", wf_activity_uuid);		
		inst_todo_user.set("SENDTO_ID", userScope==0?userBean.getUserId():(userScope==1?userBean.getDeptId():userBean.getOrgId()));
		inst_todo_user.set("SENDTO_NAME", userScope==0?userBean.getUserName():(userScope==1?userBean.getDeptName():userBean.getOrgName()));
		inst_todo_user.set("SENDTO_INFOS", userBean.getRemarks());		
		if(DBDYDao.insert(operater_log,conn,inst_todo_user)==0) {
			hm_return.put("result", "0");
			hm_return.put("MESSAGE","写入待办的用户对象错误.");
			return hm_return;
		}
		
		/**
		 * 循环下一步环节信息
		 */
		hm_return = insertInstanceTodo(userBean,operater_log,conn,inst_uuid,wf_next_activity_id, 
				wf_next_activity_triggerListNo, 
				wf_next_activity_operater_userids,
				wf_next_activity_operater_usernames,
				wf_next_activity_operater_user_infos,
				wf_next_activity_effect,
				wf_activity_uuid,dfi,wf_operater_id);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		
				
		//处理自动完成
		hm_return = handleAutoFinishTodo(userBean,operater_log,conn,inst_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		
		
		
		//更新流程是否结束
		hm_return = updateInstanceIsEnd(operater_log,conn,inst_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;	
		
		// The new instance UUID is returned under WF_INSTANCE_UUID on the map from
		// updateInstanceIsEnd, next to its result "1".
		hm_return.put("WF_INSTANCE_UUID", inst_uuid);
		return hm_return;
	}
	
	/**
	 * Undoes breakWorkFlowOpreation for a done record. It looks up the record's flow and operater,
	 * and only when that operater's isBreak is "1" it moves the rows tagged with this BREAK_UUID
	 * back into the live edge and to-do tables. Every other case, including a missing record or
	 * operater, returns "1" and changes nothing.
	 */
	private static HashMap<String, String> withdrawBreakWorkFlowOpreation(HashMap<String, String> operater_log, Connection conn, String wf_activity_uuid) throws Exception{
		HashMap<String, String> hm_return = new HashMap<String, String>();
		StringBuffer sb_sql = new StringBuffer("select a.ACTIVITY_ID,a.OPERATER_ID,c.FLOW_ID,c.FLOW_VERSION ");
		sb_sql.append("from WF_INSTANCE_DO a,WF_INSTANCE b,WF_DIC_FLOW c ");
		sb_sql.append("where c.UUID=b.DICFLOW_UUID");
		sb_sql.append(" and a.INSTANCE_UUID=b.UUID");
		sb_sql.append(" and a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		DBDYPO[] arr_datas = DBDYDao.selectBySQL(conn, sb_sql.toString());
		if(arr_datas!=null && 1==arr_datas.length) {
			DicFlowId dfi = new DicFlowId(arr_datas[0].get("FLOW_ID").toString(),arr_datas[0].get("FLOW_VERSION").toString());
			DicOperater dfo = WFlowConfigureInfo.getOperaterFromOperaterId(dfi, arr_datas[0].get("OPERATER_ID").toString());
			if(dfo!=null && "1".equals(dfo.getIsBreak())) {
				//处理前置
				sb_sql = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS_BREAK ");
				sb_sql.append("where BREAK_UUID='").append(escapeSql(wf_activity_uuid)).append("'");
				arr_datas = DBDYDao.selectBySQL(conn, sb_sql.toString());
				if(arr_datas!=null && arr_datas.length>0) {
					for(DBDYPO bean:arr_datas)
						bean.setTableName("WF_INSTANCE_TODO_PREMISS");
					if(DBDYDao.insert(operater_log, conn, arr_datas)==0) {
						hm_return.put("result", "0");					
						hm_return.put("MESSAGE","写入前置表错误.");
						return hm_return;
					}
					// The delete is made from the select text by swapping its prefix, so it
					// removes exactly the rows just copied, under the same WHERE clause.
					if(DBOperate.execute(operater_log, conn, sb_sql.toString().replace("select * from", "delete from"))==0) {
						hm_return.put("result", "0");					
						hm_return.put("MESSAGE","删除中断前置表错误.");
						return hm_return;
					}
				}
				//处理待办
				sb_sql = new StringBuffer("select * from WF_INSTANCE_TODO_BREAK ");
				sb_sql.append("where BREAK_UUID='").append(escapeSql(wf_activity_uuid)).append("'");
				arr_datas = DBDYDao.selectBySQL(conn, sb_sql.toString());
				if(arr_datas!=null && arr_datas.length>0) {
					for(DBDYPO bean:arr_datas) {
						bean.setTableName("WF_INSTANCE_TODO");
						// Restored to-dos keep BREAK_UUID set to the step whose withdrawal brought
						// them back.
						bean.set("BREAK_UUID", wf_activity_uuid);
					}
					if(DBDYDao.insert(operater_log, conn, arr_datas)==0) {
						hm_return.put("result", "0");					
						hm_return.put("MESSAGE","写入待办表错误.");
						return hm_return;
					}
					if(DBOperate.execute(operater_log, conn, sb_sql.toString().replace("select * from", "delete from"))==0) {
						hm_return.put("result", "0");					
						hm_return.put("MESSAGE","删除中断待办表错误.");
						return hm_return;
					}
				}
				
				hm_return.put("result", "1");
			}else
				hm_return.put("result", "1");
		}else
			hm_return.put("result", "1");
		return hm_return;
	}
	
	private static HashMap<String, String> breakWorkFlowOpreation(HashMap<String, String> operater_log, Connection conn, DicFlowId dfi, String wf_activity_id,
			String wf_operater_id, String instance_uuid, String wf_activity_uuid) throws Exception{
		// Runs only when the operater used is configured with isBreak "1". It parks every live
		// edge of the instance and every other to-do in the _BREAK tables, tagged with the current
		// to-do's UUID, and deletes the originals. Example: with to-dos T1 (the current one), T2
		// and T3, the rows for T2 and T3 land in WF_INSTANCE_TODO_BREAK with BREAK_UUID=T1, and
		// only T1 stays live.
		HashMap<String, String> hm_return = new HashMap<String, String>();
		DicOperater dfo = WFlowConfigureInfo.getOperaterFromOperaterId(dfi, wf_operater_id);
		if(dfo!=null && "1".equals(dfo.getIsBreak())) {
			StringBuffer sb_sql = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS ");
			sb_sql.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
			DBDYPO[] arr_datas = DBDYDao.selectBySQL(conn, sb_sql.toString());
			if(arr_datas!=null && arr_datas.length>0) {
				for(DBDYPO bean:arr_datas) {
					bean.setTableName("WF_INSTANCE_TODO_PREMISS_BREAK");
					bean.set("BREAK_UUID", wf_activity_uuid);
				}
				if(DBDYDao.insert(operater_log, conn, arr_datas)==0) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","写入中断表错误.");
					return hm_return;
				}
				if(DBOperate.execute(operater_log, conn, sb_sql.toString().replace("select * from", "delete from"))==0) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","删除前置表错误.");
					return hm_return;
				}
			}
			// The UUID<> filter keeps the step being executed in place, because
			// handleInstanceTodo2Do must still find it in WF_INSTANCE_TODO.
			sb_sql = new StringBuffer("select * from WF_INSTANCE_TODO ");
			sb_sql.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
			sb_sql.append(" and UUID<>'").append(escapeSql(wf_activity_uuid)).append("'");
			arr_datas = DBDYDao.selectBySQL(conn, sb_sql.toString());
			if(arr_datas!=null && arr_datas.length>0) {
				for(DBDYPO bean:arr_datas) {
					bean.setTableName("WF_INSTANCE_TODO_BREAK");
					bean.set("BREAK_UUID", wf_activity_uuid);
				}
				if(DBDYDao.insert(operater_log, conn, arr_datas)==0) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","写入中断表错误.");
					return hm_return;
				}
				if(DBOperate.execute(operater_log, conn, sb_sql.toString().replace("select * from", "delete from"))==0) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","删除待办表错误.");
					return hm_return;
				}
			}
			
			hm_return.put("result", "1");
		}else
			hm_return.put("result", "1");
		
		return hm_return;
	}
	/**
	 * 执行一次工作流实例	 
	 * @return opreation_result
	 * @throws Exception 
	 */
	public static HashMap<String,String> execWorkFlowInstance(WFlowUserBean userBean,HashMap<String,String> operater_log, Connection conn, String wf_activity_uuid, String wf_flow_opinion, String[] wf_next_activity_id, String[] wf_next_activity_operater_userids,
			String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos,
			String wf_operater_id,
			//追加代办的相关信息
			String[] wf_add_other_todo_activity_id, String[] wf_add_other_todo_activity_operater_userids,
			String[] wf_add_other_todo_activity_operater_usernames, String[] wf_add_other_todo_activity_user_infos) throws Exception {
		// Executes one to-do through numbered steps: added to-dos, operater resolution, break
		// handling, new to-dos, rewiring of wait edges, moving the to-do to done, auto-finish and
		// the end check. The order matters. Break parking runs before the new to-dos are inserted
		// so they are not parked, and edges are rewired before the current to-do is removed.
		logger.debug("开始方法：execWorkFlowInstance");
		HashMap<String,String> hm_return = new HashMap<String,String>(); 
		
		String[] wf_next_activity_triggerListNo = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_defaultUser = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_defaultUserActivityId = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_userScope = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;
		String[] wf_next_activity_effect = wf_next_activity_id!=null?new String[wf_next_activity_id.length]:null;

		// Resolves the flow definition, activity and instance from the to-do UUID. Exactly one row
		// is required; none, or duplicates, returns result "0".
		StringBuffer sb_sql = new StringBuffer("select c.FLOW_ID,c.FLOW_VERSION,a.ACTIVITY_ID,a.INSTANCE_UUID ");
		sb_sql.append("from WF_INSTANCE_TODO a,WF_INSTANCE b,WF_DIC_FLOW c ");
		sb_sql.append("where a.UUID='").append(escapeSql(wf_activity_uuid)).append("'");
		sb_sql.append(" and a.INSTANCE_UUID=b.UUID");
		sb_sql.append(" and b.DICFLOW_UUID=c.UUID");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn,sb_sql.toString());		
		if(arr_bean==null || 1!=arr_bean.length) {					
			//处理结果
			hm_return.put("result", "0");
			hm_return.put("MESSAGE","数据查询错误，没有待办或有多条待办数据.");
			return hm_return;
		}
		
		//当前活动流节点ID
		String wf_activity_id = String.valueOf(arr_bean[0].get("ACTIVITY_ID"));
		//实例ID
		String instance_uuid = String.valueOf(arr_bean[0].get("INSTANCE_UUID"));
		//工作流对象
		DicFlowId dfi = new DicFlowId(String.valueOf(arr_bean[0].get("FLOW_ID")), String.valueOf(arr_bean[0].get("FLOW_VERSION")));
		
		
		//2 处理追加待办
		hm_return = handleAddTodoActivity(dfi,userBean,operater_log,conn,wf_activity_uuid,instance_uuid,wf_add_other_todo_activity_id, wf_add_other_todo_activity_operater_userids,
				wf_add_other_todo_activity_operater_usernames, wf_add_other_todo_activity_user_infos);
		if("0".equals(hm_return.get("result")))
			return hm_return;

		
		/**
		 * 获取整个实例的下一个环节配置信息,包括“否”的情况
		 */
		setNextActivityInfos(dfi,wf_activity_id, wf_operater_id, 
				wf_next_activity_id, 
				wf_next_activity_triggerListNo,
				wf_next_activity_defaultUser,wf_next_activity_defaultUserActivityId,wf_next_activity_userScope,
				wf_next_activity_effect);

		
		//3 处理确定下一步环节的操作人员
		hm_return = handleInstanceOperaterUsers(userBean,operater_log,conn,wf_activity_id,instance_uuid,wf_next_activity_id,wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
				wf_next_activity_defaultUser,wf_next_activity_defaultUserActivityId,wf_next_activity_userScope);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		
		
		// The value comes from String.valueOf, which yields "null" rather than null.
		if(instance_uuid==null || "".equals(instance_uuid)) {			
			//处理结果
			hm_return.put("result", "0");
			hm_return.put("MESSAGE","流程实例uuid不能为空.");
			return hm_return;
		}	
		
		//4 处理中断的情况
		hm_return = breakWorkFlowOpreation(operater_log,conn,dfi,wf_activity_id,wf_operater_id,instance_uuid,wf_activity_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;		
		
		
		/**
		 * 循环下一步环节信息
		 */
		hm_return = insertInstanceTodo(userBean,operater_log,conn,instance_uuid,wf_next_activity_id, 
				wf_next_activity_triggerListNo, 
				wf_next_activity_operater_userids, 
				wf_next_activity_operater_usernames, 
				wf_next_activity_operater_user_infos,
				wf_next_activity_effect,
				wf_activity_uuid,dfi,wf_operater_id);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		
		// A list of every effective new to-do UUID, each preceded by a comma, for example
		// ",u1,u2". handlePremissTodo strips the first comma.
		String todo_uuid_all = hm_return.get("todo_uuid");	
		
		//5 待办对应的前置待办更新为已办
		hm_return = handlePremissTodo(operater_log,conn,wf_activity_uuid,todo_uuid_all,instance_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		

		//6 处理待办转已办
		hm_return = handleInstanceTodo2Do(userBean,operater_log,conn,wf_activity_uuid,instance_uuid,wf_flow_opinion,wf_operater_id);
		if("0".equals(hm_return.get("result")))
			return hm_return;
		
			
		//7 从前置数据表中找到所有自动完成的待办然后转已办，重复执行
		hm_return = handleAutoFinishTodo(userBean,operater_log,conn,instance_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;

		//8 更新流程是否结束
		hm_return = updateInstanceIsEnd(operater_log,conn,instance_uuid);
		if("0".equals(hm_return.get("result")))
			return hm_return;	
		
		hm_return.put("WF_INSTANCE_UUID", instance_uuid);
		return hm_return;
	}
	private static HashMap<String, String> handleAddTodoActivity(DicFlowId dfi,WFlowUserBean userBean, HashMap<String, String> operater_log, Connection conn, String activity_uuid, String instance_uuid, String[] wf_add_other_todo_activity_id, String[] wf_add_other_todo_activity_operater_userids, String[] wf_add_other_todo_activity_operater_usernames, String[] wf_add_other_todo_activity_user_infos) throws Exception {
		// For each added operater list, it picks a template to-do and clones it for the added
		// activity through addTodo. The template is, in order: an existing to-do of that same
		// activity, then a to-do of any other added activity, then the current to-do. The user-id,
		// user-name and user-info arrays are read at the same index as the activity ids, so all
		// four must be the same length. With no added operaters, it returns an empty map.
		HashMap<String, String> hm_return = new HashMap<String, String>();		
		//处理追加待办：优先取追加节点自身的待办，其次取其它追加节点的待办，最后取当前待办作为模板
		if(wf_add_other_todo_activity_operater_userids == null || wf_add_other_todo_activity_operater_userids.length == 0)
			return hm_return;
		for(int i=0;i<wf_add_other_todo_activity_operater_userids.length;i++) {
			logger.debug(i+",添加的待办，userid="+wf_add_other_todo_activity_operater_userids[i]+",name="+wf_add_other_todo_activity_operater_usernames[i]+",infos="+wf_add_other_todo_activity_user_infos[i]);
			// A blank operater entry is skipped, so no to-do is added for that index.
			if(StringUtil.StringIsNullOrEmpty(wf_add_other_todo_activity_operater_userids[i]))
				continue;
			//如果自己追加自己，查询对应自己节点待办数据
			StringBuffer s_sql = new StringBuffer("select * from WF_INSTANCE_TODO where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and ACTIVITY_ID='").append(escapeSql(wf_add_other_todo_activity_id[i])).append("'");
			DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn, s_sql.toString());
			if(arr_bean!=null && arr_bean.length>0) {
				hm_return = addTodo(i,arr_bean[0],dfi,userBean,operater_log,conn,activity_uuid,instance_uuid,wf_add_other_todo_activity_id,wf_add_other_todo_activity_operater_userids,wf_add_other_todo_activity_operater_usernames,wf_add_other_todo_activity_user_infos);
				if("0".equals(hm_return.get("result")))
					return hm_return;
				continue;				
			}
			// Builds an IN list of the other added activity ids, skipping every entry equal to the
			// current one. Example: ids [A,B,A] with i=0 gives ('B').
			s_sql = new StringBuffer("select * from WF_INSTANCE_TODO where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and ACTIVITY_ID in(");
			int i_start = 0;
			for(String activity_id:wf_add_other_todo_activity_id) {
				if(!activity_id.equals(wf_add_other_todo_activity_id[i])) {
					if(i_start!=0)
						s_sql.append(",");
					s_sql.append("'").append(escapeSql(activity_id)).append("'");
					i_start++;
				}
			}
			// If every added activity equals index i, the list stays empty: no query, the current
			// to-do is the template.
			s_sql.append(")");
			arr_bean = i_start==0 ? null : DBDYDao.selectBySQL(conn, s_sql.toString());
			if(arr_bean!=null && arr_bean.length>0) {
				hm_return = addTodo(i,arr_bean[0],dfi,userBean,operater_log,conn,activity_uuid,instance_uuid,wf_add_other_todo_activity_id,wf_add_other_todo_activity_operater_userids,wf_add_other_todo_activity_operater_usernames,wf_add_other_todo_activity_user_infos);
				if("0".equals(hm_return.get("result")))
					return hm_return;
				
			}else {
				//取当前合并办理的数据
				s_sql = new StringBuffer("select * from WF_INSTANCE_TODO where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and UUID='").append(escapeSql(activity_uuid)).append("'");
				arr_bean = DBDYDao.selectBySQL(conn, s_sql.toString());
				if(arr_bean!=null && arr_bean.length>0) {
					hm_return = addTodo(i,arr_bean[0],dfi,userBean,operater_log,conn,activity_uuid,instance_uuid,wf_add_other_todo_activity_id,wf_add_other_todo_activity_operater_userids,wf_add_other_todo_activity_operater_usernames,wf_add_other_todo_activity_user_infos);
					if("0".equals(hm_return.get("result")))
						return hm_return;
				}
					
			}
		}
		return hm_return;
	}
	
	
	/**
	 * Clones the template row b_data, changing it in place, into one or more to-dos of the added
	 * activity. The activity's user type decides how many: "0" gives a single shared to-do, and
	 * any other value gives one to-do per user. Each clone copies two sets of wait edges. Edges
	 * where the template is the prerequisite make the same successors wait on the clone too. Edges
	 * where the template waits make the clone wait on the same prerequisites.
	 */
	private static HashMap<String, String> addTodo(int num,DBDYPO b_data,DicFlowId dfi, WFlowUserBean userBean, HashMap<String, String> operater_log, Connection conn, String activity_uuid, String instance_uuid, String[] wf_add_other_todo_activity_id, String[] wf_add_other_todo_activity_operater_userids, String[] wf_add_other_todo_activity_operater_usernames, String[] wf_add_other_todo_activity_user_infos) throws Exception {
		HashMap<String, String> hm_return = new HashMap<String, String>();
		//获取原始待办UUID
		String old_uuid = String.valueOf(b_data.get("UUID"));
		logger.debug(old_uuid);
		StringBuffer sb_sql = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS ");
		sb_sql.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and PREMISS_TODO_UUID='").append(escapeSql(old_uuid)).append("'");
		// These edges are read while b_data still holds its original UUID, before it is
		// overwritten below.
		DBDYPO[] bean_premiss = DBDYDao.selectBySQL(conn, sb_sql.toString());
		//写入待办对象
		b_data.set("CREATE_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));b_data.set("CREATE_USER_ID", userBean.getUserId());b_data.set("CREATE_USER_NAME", userBean.getUserName());b_data.set("CREATE_USER_INFOS", userBean.getRemarks());
		b_data.set("PROFIX_UUID", activity_uuid);
		b_data.set("ACTIVITY_ID", wf_add_other_todo_activity_id[num]);
		DicActivity da = WFlowConfigureInfo.getActivityFromActivityId(dfi, wf_add_other_todo_activity_id[num]);		
		b_data.set("ACTIVITY_USERTYPE", da.getUserType());
		b_data.set("ACTIVITY_USERSCOPE", da.getUserScope());
		b_data.set("RESOUCE_ID", da.getUserPower());
		// AUTO_FINISH takes the activity type, so an added step of type 2 or 3 can be picked up by
		// handleAutoFinishTodo.
		b_data.set("AUTO_FINISH", da.getType());
		
		b_data.setTableName("WF_INSTANCE_TODO");
		// User ids, names and infos are split on ';' and read at the same index, so the three
		// strings need the same number of parts. Example: "u1;u2" needs names like "N1;N2".
		String[] arr_users = wf_add_other_todo_activity_operater_userids[num].split(";");
		
		// Shared mode inserts one to-do and then one WF_INSTANCE_TODO_USERS row per listed user,
		// all pointing at that to-do's UUID.
		if(da.getUserType().equals("0")) {
			String uuid = StringUtils.gen(32);
			b_data.set("UUID", uuid);			
			if(DBDYDao.insert(operater_log,conn,b_data)==0) {							
				hm_return.put("result", "0");
				hm_return.put("MESSAGE","新增待办表数据错误.");
				return hm_return;
			}
			
			if(bean_premiss!=null && bean_premiss.length>0) {
				for(DBDYPO d:bean_premiss) {
					d.setTableName("WF_INSTANCE_TODO_PREMISS");
					d.set("PREMISS_TODO_UUID", uuid);
					if(DBDYDao.insert(operater_log,conn,d)==0) {							
						hm_return.put("result", "0");
						hm_return.put("MESSAGE","新增待办前置表数据错误.");
						return hm_return;
					}
				}
			}
			
			//写入待办用户数据
			for(int j=0;j<arr_users.length;j++) {
				DBDYPO bean = new DBDYPO("WF_INSTANCE_TODO_USERS","");
				bean.set("SENDTO_ID", arr_users[j]);
				bean.set("SENDTO_NAME", wf_add_other_todo_activity_operater_usernames[num].split(";")[j]);
				bean.set("SENDTO_INFOS", wf_add_other_todo_activity_user_infos[num].split(";")[j]);
				bean.set("TODO_UUID", uuid);
				bean.set("UUID", StringUtils.gen(32));
				if(DBDYDao.insert(operater_log,conn,bean)==0) {							
					hm_return.put("result", "0");
					hm_return.put("MESSAGE","新增待办用户表数据错误.");
					return hm_return;
				}
			}
			//根据实例ID和待办的UUID查询前置节点数据
			StringBuffer sb_sql1 = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS ");
			sb_sql1.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and TODO_UUID='").append(escapeSql(old_uuid)).append("'");
			DBDYPO[] arr_premiss = DBDYDao.selectBySQL(conn, sb_sql1.toString());				
			if(arr_premiss!=null && arr_premiss.length>0) {
				for(DBDYPO d:arr_premiss) {
					d.setTableName("WF_INSTANCE_TODO_PREMISS");
					d.set("TODO_UUID", uuid);
					if(DBDYDao.insert(operater_log,conn,d)==0) {							
						hm_return.put("result", "0");
						hm_return.put("MESSAGE","新增待办前置数据错误.");
						return hm_return;
					}				
				}
			}
		}else {
			// One to-do per user: each pass gives b_data a new UUID and inserts it again, with its
			// own copied edges and one recipient row.
			for(int j=0;j<arr_users.length;j++) {
				String uuid = StringUtils.gen(32);
				b_data.set("UUID", uuid);
				//根据实例ID和待办的UUID查询前置节点数据
				StringBuffer sb_sql1 = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS ");
				sb_sql1.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("' and TODO_UUID='").append(escapeSql(old_uuid)).append("'");
				DBDYPO[] arr_premiss = DBDYDao.selectBySQL(conn, sb_sql1.toString());				
				if(arr_premiss!=null && arr_premiss.length>0) {
					for(DBDYPO d:arr_premiss) {
						d.setTableName("WF_INSTANCE_TODO_PREMISS");
						d.set("TODO_UUID", uuid);
						if(DBDYDao.insert(operater_log,conn,d)==0) {							
							hm_return.put("result", "0");
							hm_return.put("MESSAGE","新增待办前置数据错误.");
							return hm_return;
						}				
					}
				}
				if(DBDYDao.insert(operater_log,conn,b_data)==0) {							
					hm_return.put("result", "0");
					hm_return.put("MESSAGE","新增待办表数据错误.");
					return hm_return;
				}
				
				if(bean_premiss!=null && bean_premiss.length>0) {
					for(DBDYPO d:bean_premiss) {
						d.setTableName("WF_INSTANCE_TODO_PREMISS");
						d.set("PREMISS_TODO_UUID", uuid);
						if(DBDYDao.insert(operater_log,conn,d)==0) {							
							hm_return.put("result", "0");
							hm_return.put("MESSAGE","新增待办前置表数据错误.");
							return hm_return;
						}
					}
				}
				
				
				//写入待办用户数据
				DBDYPO bean = new DBDYPO("WF_INSTANCE_TODO_USERS","");
				bean.set("SENDTO_ID", arr_users[j]);
				bean.set("SENDTO_NAME", wf_add_other_todo_activity_operater_usernames[num].split(";")[j]);
				bean.set("SENDTO_INFOS", wf_add_other_todo_activity_user_infos[num].split(";")[j]);
				bean.set("TODO_UUID", uuid);
				bean.set("UUID", StringUtils.gen(32));
				if(DBDYDao.insert(operater_log,conn,bean)==0) {							
					hm_return.put("result", "0");
					hm_return.put("MESSAGE","新增待办用户表数据错误.");
					return hm_return;
				}
			}			
		}		
		return hm_return;
	}
	/**
	 * 任务完成后更新对应的前置数据为已办状态
	 * @param conn
	 * @param activity_uuid
	 * @param todo_uuid_all
	 * @throws Exception 
	 */
	private static HashMap<String,String> handlePremissTodo(HashMap<String, String> operater_log, Connection conn, 
			String activity_uuid, String todo_uuid_all, String instance_uuid) throws Exception {
		// Hands on the edges that waited on activity_uuid. Each step that waited on it now waits
		// on every new to-do, and the old edge is deleted and archived with a fresh UUID. Example:
		// if X waited on A and A produced B and C, X now waits on B and C, and (X,A) moves to
		// history. Then every inactive to-do of the instance with no live edge left is activated.
		logger.debug("开始方法：handlePremissTodo");
		HashMap<String,String> hm_return = new HashMap<String,String>();
		//更新对应前置数据为已办状态
		String[] arr_todo_uuid = null;
		if(todo_uuid_all!=null && todo_uuid_all.length()>0) {
			// The list starts with a comma, so the first character is dropped before splitting.
			// ",u1,u2" becomes [u1,u2]. A null or empty list means no edges are passed on.
			arr_todo_uuid = todo_uuid_all.substring(1).split(",");
		}
		
		/**
		 * 前置处理
		 */					
		StringBuffer todo_sql = new StringBuffer("select * from WF_INSTANCE_TODO_PREMISS ");
		todo_sql.append("where PREMISS_TODO_UUID='").append(escapeSql(activity_uuid)).append("'");
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn, todo_sql.toString());
		if(arr_bean!=null && arr_bean.length>0) {
			for(DBDYPO o:arr_bean) {
				o.setTableName("WF_INSTANCE_TODO_PREMISS");
				// The delete below relies on this two-column key to remove exactly these edges.
				o.setKeyField("TODO_UUID,PREMISS_TODO_UUID");
				/**
				 * 如果存在下一步节点，则需要写入
				 */
				if(arr_todo_uuid!=null && arr_todo_uuid.length>0) {
					for(String todo_uuid:arr_todo_uuid) {
						DBDYPO bean_todo_premiss = new DBDYPO("WF_INSTANCE_TODO_PREMISS","TODO_UUID,PREMISS_TODO_UUID");
						bean_todo_premiss.set("TODO_UUID", o.get("TODO_UUID"));
						bean_todo_premiss.set("PREMISS_TODO_UUID", todo_uuid);
						bean_todo_premiss.set("INSTANCE_UUID", o.get("INSTANCE_UUID"));
						if(DBDYDao.insert(operater_log,conn,bean_todo_premiss)==0) {
							hm_return.put("result", "0");
							hm_return.put("MESSAGE","写入待办前置表数据错误.");
							return hm_return;
						}
					}					
				}				
			}
			if(DBDYDao.delete(operater_log,conn,arr_bean)==0) {
				hm_return.put("result", "0");
				hm_return.put("MESSAGE","删除待办前置表数据错误.");
				return hm_return;
			}
			
			/**
			 * 将前置数据存入到历史表中
			 */
			for(DBDYPO o:arr_bean) {
				o.setTableName("WF_INSTANCE_TODO_PREMISS_HIS");
				o.setKeyField("UUID");				
				o.set("UUID", StringUtils.gen(32));
			}			
			if(DBDYDao.insert(operater_log,conn,arr_bean)==0) {
				hm_return.put("result", "0");
				hm_return.put("MESSAGE","写入待办前置历史表数据错误.");
				return hm_return;
			}
		}
		// Activation has to follow the edge deletion above; otherwise the to-dos just unblocked
		// would still see their old edge.
		StringBuffer sb_update_sql = new StringBuffer("update WF_INSTANCE_TODO set IS_VALIDATE=1 where IS_VALIDATE=0");
		sb_update_sql.append(" and INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_update_sql.append(" and not exists(select 1 from WF_INSTANCE_TODO_PREMISS where TODO_UUID=WF_INSTANCE_TODO.UUID");
		sb_update_sql.append(" and INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("')");
		if(DBOperate.execute(operater_log,conn,sb_update_sql.toString())==0) {
			hm_return.put("result", "0");					
			hm_return.put("MESSAGE","执行更新待办有效值错误.");
			return hm_return;							
		}
		hm_return.put("result", "1");
		return hm_return;
	}
	
	private static HashMap<String,String> handleAutoFinishTodo(WFlowUserBean userBean, HashMap<String, String> operater_log, Connection conn, String instance_uuid
			) throws Exception {
		// Repeatedly completes pending steps that are configured to finish themselves, until none
		// are left. A step that finishes can unblock the next auto step, which is why it loops.
		// Example: with auto steps A then B, pass one finishes A and B loses its last edge. After
		// re-activation, pass two finishes B, and pass three finds nothing.
		logger.debug("开始方法：handleAutoFinishTodo");
		HashMap<String,String> hm_return = new HashMap<String,String>();
		
		// Activates every inactive to-do of the instance that no longer waits on anything. It runs
		// first so steps freed earlier are visible to the query.
		StringBuffer sb_sql1 = new StringBuffer("update WF_INSTANCE_TODO set IS_VALIDATE=1 where INSTANCE_UUID='");
		sb_sql1.append(escapeSql(instance_uuid)).append("' and IS_VALIDATE=0 and not exists(select 1 from WF_INSTANCE_TODO_PREMISS where TODO_UUID=WF_INSTANCE_TODO.UUID)");
		/**
		 * 从前置数据表中找到所有自动完成的待办然后转已办，重复执行
		 */
		
		//更新已经没有前置节点的待办
		if(DBOperate.execute(conn,sb_sql1.toString())!=1) {
			hm_return.put("result", "0");					
			hm_return.put("MESSAGE","处理自动完成错误.");
			return hm_return;							
		}
		// Selects active to-dos with AUTO_FINISH 2 or 3 that wait on nothing and are named as a
		// prerequisite by at least one live edge in the instance. An auto step that nothing waits
		// on is not matched by this join.
		StringBuffer sb_sql = new StringBuffer("select distinct a.UUID from WF_INSTANCE_TODO a,WF_INSTANCE_TODO_PREMISS b ");
		sb_sql.append("where a.INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_sql.append(" and a.IS_VALIDATE=1");
		sb_sql.append(" and a.AUTO_FINISH in(2,3) ");		
		sb_sql.append(" and b.PREMISS_TODO_UUID=a.UUID AND b.INSTANCE_UUID=a.INSTANCE_UUID");
		sb_sql.append(" and b.INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_sql.append(" and not exists(select 1 from WF_INSTANCE_TODO_PREMISS ");
		sb_sql.append("where INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_sql.append(" and TODO_UUID=a.UUID)");
		

		
		while(true) {
			//有效，且是自动完成的待办，且没有前置待办(根据中间表查，如果数据不存在表示前置数据都已经做完了)
			DBDYPO[] arr_data = DBDYDao.selectBySQL(conn,sb_sql.toString());			
			//没有需要自动完成的待办，结束循环体
			if(arr_data==null || arr_data.length<=0) {
				break;
			}else {		
				for(DBDYPO bean:arr_data) {
					//处理待办的前置待办为已办
					hm_return = handlePremissTodo(operater_log,conn,bean.get("UUID").toString(),null,instance_uuid);
					if("0".equals(hm_return.get("result")))
						return hm_return;
					
					//处理待办转已办
					hm_return = handleInstanceTodo2Do(userBean,operater_log,conn,bean.get("UUID").toString(),instance_uuid,"系统自动完成.",null);
					if("0".equals(hm_return.get("result")))
						return hm_return;
				}
				
				if(DBOperate.execute(conn,sb_sql1.toString())!=1) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","处理自动完成错误.");
					return hm_return;
				}
			}
				
		}
		hm_return.put("result", "1");
		return hm_return;
	}

	/**
	 * 处理待办转已办
	 * @param conn
	 * @param activity_uuid
	 * @return
	 * @throws Exception 
	 */
	private static HashMap<String,String> handleInstanceTodo2Do(WFlowUserBean userBean,HashMap<String, String> operater_log, Connection conn, String activity_uuid, String instance_uuid, String wf_flow_opinion,String wf_operater_id) throws Exception {
		// Moves exactly one to-do into the done table with the same UUID, then deletes it. Keeping
		// the UUID lets later withdrawal and history edges refer to the step by the same key. Zero
		// or several matching rows return result "0".
		logger.debug("开始方法：handleInstanceTodo2Do");
		
		HashMap<String,String> hm_return = new HashMap<String,String>();
		//待办转已办
		StringBuffer todo_sql = new StringBuffer("select * from WF_INSTANCE_TODO ");
		todo_sql.append("where UUID='").append(escapeSql(activity_uuid)).append("'");
		DBDYPO[] arr_activity = DBDYDao.selectBySQL(conn, todo_sql.toString());
		if(arr_activity==null || arr_activity.length!=1) {
			hm_return.put("result", "0");					
			hm_return.put("MESSAGE","待办的查询错误.");
			return hm_return;
		}
		//将对应的待办数据转为已办数据
		arr_activity[0].setTableName("WF_INSTANCE_DO");
		// The acting user is stamped even when auto-finish calls this, so auto-completed steps
		// record the user whose action triggered them.
		arr_activity[0].set("USER_ID", userBean.getUserId());
		arr_activity[0].set("USER_NAME", userBean.getUserName());
		arr_activity[0].set("USER_ORGID", userBean.getOrgId());
		arr_activity[0].set("USER_ORGNAME", userBean.getOrgName());
		arr_activity[0].set("USER_DEPTID", userBean.getDeptId());
		arr_activity[0].set("USER_DEPTNAME", userBean.getDeptName());
		arr_activity[0].set("USER_INFOS", userBean.getRemarks());
		arr_activity[0].set("OPERATER_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		arr_activity[0].set("OPERATER_ID", wf_operater_id);
		arr_activity[0].set("OPINION", wf_flow_opinion);
		if(DBDYDao.insert(operater_log,conn,arr_activity[0])==0) {
			hm_return.put("result", "0");					
			hm_return.put("MESSAGE","写入已办数据错误.");
			return hm_return;
		}
		
		// The delete is made from the select text by replacing "select *", so it removes the same
		// single row that was copied.
		if(DBOperate.execute(operater_log,conn,todo_sql.toString().replace("select *","delete"))==0) {
			hm_return.put("result", "0");					
			hm_return.put("MESSAGE","删除待办数据错误.");
			return hm_return;							
		}
		hm_return.put("result", "1");
		return hm_return;
	}
	/**
	 * 写入待办
	 * @throws Exception 
	 */
	private static HashMap<String,String> insertInstanceTodo(WFlowUserBean userBean,HashMap<String, String> operater_log, 
			Connection conn, String inst_uuid, 
			String[] wf_next_activity_id, String[] wf_next_activity_triggerListNo, String[] wf_next_activity_operater_userids,
			String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos, String[] wf_next_activity_effect,
			String wf_activity_uuid, DicFlowId dfi, String wf_operater_id) throws Exception {
		// Creates the to-dos for all chosen next activities, grouped by trigger sequence number.
		// Groups run in ascending order, and each group's effective to-dos wait on every effective
		// to-do of the previous non-empty group. The sort is on strings, so "10" comes before "2".
		// Example: group "0" = [A] and group "1" = [B,C] give the edges (B waits on A) and (C
		// waits on A).
		logger.debug("开始方法：insertInstanceTodo");
		HashMap<String,String> hm_return = new HashMap<String,String>();
		
		StringBuffer sb_todo_uuid_all = new StringBuffer("");
		if(wf_next_activity_id!=null && wf_next_activity_id.length>0) {
			String[] arr_temp_sequence = BeanUtils.deepCopyBean(wf_next_activity_triggerListNo);
			//去掉重复数字
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < arr_temp_sequence.length; i++) {
				set.add(arr_temp_sequence[i]);
			}
			//先对数字从小到大排序
			String[] arr_sort_sequence = set.toArray(new String[set.size()]);
			Arrays.sort(arr_sort_sequence);
			
			StringBuffer temp_todo_uuid = new StringBuffer("");//保存前一步的WFlow ToDo UUID,避免多个节点为第一次触发
			StringBuffer current_todo_uuid = null;
			//循环所有的下一步环节
			for(int k=0;k<arr_sort_sequence.length;k++) {
				current_todo_uuid = new StringBuffer("");
				for(int i=0;i<wf_next_activity_triggerListNo.length;i++) {
					if(wf_next_activity_triggerListNo[i].equals(arr_sort_sequence[k])) {
						hm_return = insertInstanceTodoFromOneActivityId(userBean,operater_log,conn,inst_uuid,wf_next_activity_id[i],wf_next_activity_triggerListNo[i],
								wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i],wf_activity_uuid,dfi,wf_operater_id);
						if("0".equals(hm_return.get("result")))
							return hm_return;
						// Only entries whose configured effect is "0" count. Other entries are
						// still inserted but are neither returned nor chained to later groups.
						if("0".equals(wf_next_activity_effect[i])) {
							sb_todo_uuid_all.append(hm_return.get("todo_uuid"));
							//记录当前真实生效的待办数据，更新到前置表中
							current_todo_uuid.append(hm_return.get("todo_uuid"));						
						}	
					}					
				}
				
				// A group with no effective to-dos leaves temp_todo_uuid unchanged, so the next
				// group links to the last group that had some.
				if(!StringUtil.StringIsNullOrEmpty(current_todo_uuid.toString())) {
					logger.debug("====="+current_todo_uuid);
					if(!StringUtil.StringIsNullOrEmpty(temp_todo_uuid.toString())) {
						for(String s:current_todo_uuid.substring(1).split(",")) {
							hm_return = insertInstanceTodoPremiss(conn,temp_todo_uuid.substring(1).split(","),s,inst_uuid);
							if("0".equals(hm_return.get("result")))
								return hm_return;
						}
					}
					temp_todo_uuid = new StringBuffer(current_todo_uuid);
				}
			}			
		}
		// The returned list keeps the leading-comma format, for example ",u1,u2". It is empty when
		// nothing was created.
		hm_return.put("todo_uuid",sb_todo_uuid_all.toString());
		hm_return.put("result","1");
		return hm_return;
	}
	private static HashMap<String, String> insertInstanceTodoFromOneActivityId(WFlowUserBean userBean,HashMap<String, String> operater_log, Connection conn, String inst_uuid, 
			String activityId, String sequence, String operater_userid, 
			String operater_username, String operater_userinfo,
			String wf_activity_uuid, DicFlowId dfi, String wf_operater_id) throws Exception {
		logger.debug("开始方法：insertInstanceTodoFromOneActivityId");
		HashMap<String,String> hm_return = new HashMap<String,String>();
		//保存多个待办UUID
		StringBuffer sb_todo_uuid = new StringBuffer("");
		//当前时间串
		String currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		DicActivity dfa = WFlowConfigureInfo.getActivityFromActivityId(dfi, activityId);			
		DBDYPO inst_todo = new DBDYPO("WF_INSTANCE_TODO", "UUID");				
		inst_todo.set("INSTANCE_UUID", inst_uuid);
		inst_todo.set("PROFIX_UUID", wf_activity_uuid);
		inst_todo.set("ACTIVITY_ID", activityId);
		inst_todo.set("ACTIVITY_USERTYPE", dfa.getUserType());
		inst_todo.set("ACTIVITY_USERSCOPE", dfa.getUserScope());
		inst_todo.set("RESOUCE_ID", dfa.getUserPower());
		inst_todo.set("IS_VALIDATE","0".equals(sequence)?"1":"0");
		inst_todo.set("NEXTACTIVITYLINE_FLAG",sequence);
		inst_todo.set("CREATE_AT", currDate);
		inst_todo.set("AUTO_FINISH", dfa.getType());
		inst_todo.set("CREATE_USER_ID", userBean.getUserId());
		inst_todo.set("CREATE_USER_NAME", userBean.getUserName());
		inst_todo.set("CREATE_USER_INFOS", userBean.getRemarks());
			
		//未指定办理人，则是系统自动完成的，不用查询已办的用户
		if(StringUtil.StringIsNullOrEmpty(operater_userid)) {			
			String inst_todo_uuid = StringUtils.gen(32);
			
			inst_todo.set("UUID", inst_todo_uuid);
			logger.debug("activityId="+activityId);
			logger.debug("----------"+WFlowConfigureInfo.getActivityParameterValueFromActivityId(dfi, activityId, "NO_USER_AUTO_FINISH"));
			//未指定办理人且流程参数WF_IF_SELECT_ACTIVITY_USER不为0时，标记为系统自动办理的数据；留下日志痕迹
			if(!"0".equals(WFlowConfigureInfo.getFlowParameterValue(dfi,"WF_IF_SELECT_ACTIVITY_USER")))
				inst_todo.set("AUTO_FINISH", "3");//不执行选择办理人跳过处理
			
			hm_return.put("result", "1");
			hm_return.put("todo_uuid",","+inst_todo_uuid);
			if(DBDYDao.insert(operater_log,conn,inst_todo)==0) {
				hm_return.put("result", "0");
				return hm_return;
			}
			return hm_return;		
		}
		
		DBDYPO inst_todo_user = new DBDYPO("WF_INSTANCE_TODO_USERS", "UUID");
		//单点一人处理
		if("0".equals(dfa.getUserType())) {
			String inst_todo_uuid = StringUtils.gen(32);
			inst_todo.set("UUID", inst_todo_uuid);
			sb_todo_uuid.append(",").append(inst_todo_uuid);
			//先写入待办用户信息
			if(!StringUtil.StringIsNullOrEmpty(operater_userid)) {
				String[] arr_user = operater_userid.split(";");
				for(int i=0;i<arr_user.length;i++) {
					inst_todo_user.set("UUID", StringUtils.gen(32));
					inst_todo_user.set("SENDTO_ID", arr_user[i]);
					inst_todo_user.set("SENDTO_NAME", operater_username.split(";")[i]);
					inst_todo_user.set("SENDTO_INFOS", operater_userinfo.split(";")[i]);
					inst_todo_user.set("TODO_UUID", inst_todo_uuid);
					if(DBDYDao.insert(operater_log,conn,inst_todo_user)==0) {
						hm_return.put("result", "0");
						return hm_return;
					}
				}
			}
			if(DBDYDao.insert(operater_log,conn,inst_todo)==0) {
				hm_return.put("result", "0");
				return hm_return;
			}
			
		}else {
			//单点多人：无需排序/多点多人：需要排序
			if(!StringUtil.StringIsNullOrEmpty(operater_userid)) {				
				String[] arr_user = operater_userid.split(";");
				//保存前一次新增的UUID
				String s_profix_todo_uuid = null;
				// Any other user type gives one to-do per user. For type "2", each user after the
				// first waits on the previous user's to-do and starts inactive, so users act in
				// order. Example: with u1;u2;u3, T2 waits on T1 and T3 waits on T2. Other types
				// create the to-dos side by side.
				for(int i=0;i<arr_user.length;i++) {
					String inst_todo_uuid = StringUtils.gen(32);
					inst_todo.set("UUID", inst_todo_uuid);
					sb_todo_uuid.append(",").append(inst_todo_uuid);
					if(i==0)
						s_profix_todo_uuid = inst_todo_uuid;
					//先写入待办用户信息
					inst_todo_user.set("UUID", StringUtils.gen(32));
					inst_todo_user.set("SENDTO_ID", arr_user[i]);
					inst_todo_user.set("SENDTO_NAME", operater_username.split(";")[i]);
					inst_todo_user.set("SENDTO_INFOS", operater_userinfo.split(";")[i]);
					inst_todo_user.set("TODO_UUID", inst_todo_uuid);
					if(DBDYDao.insert(operater_log,conn,inst_todo_user)==0) {
						hm_return.put("result", "0");
						return hm_return;
					}
					
					//除第一个,连续办理时使用
					if(i>0 && "2".equals(dfa.getUserType())) {
						// inst_todo is reused, so IS_VALIDATE stays "0" for every later copy in
						// this loop once it is set here.
						inst_todo.set("IS_VALIDATE","0");
						hm_return = insertInstanceTodoPremiss(conn,new String[] {s_profix_todo_uuid},inst_todo_uuid,inst_uuid);
						if("0".equals(hm_return.get("result")))
							return hm_return;
						s_profix_todo_uuid = inst_todo_uuid;
					}
					
					if(DBDYDao.insert(operater_log,conn,inst_todo)==0) {
						hm_return.put("result", "0");
						return hm_return;
					}
				}			
			}else {
				//指定自动完成，则没有指定处理人
				String inst_todo_uuid = StringUtils.gen(32);
				inst_todo.set("UUID", inst_todo_uuid);
				sb_todo_uuid.append(",").append(inst_todo_uuid);
				if(DBDYDao.insert(operater_log,conn,inst_todo)==0) {
					hm_return.put("result", "0");
					return hm_return;
				}
			}			
		}
		hm_return.put("result", "1");
		hm_return.put("todo_uuid",sb_todo_uuid.toString());
		return hm_return;
	}
	/**
	 * 写入待办前置关系表
	 * @param conn
	 * @param arr_premiss_uuid
	 * @param todo_uuid
	 * @throws Exception 
	 */
	private static HashMap<String,String> insertInstanceTodoPremiss(Connection conn, String[] arr_premiss_uuid, 
			String todo_uuid, String instance_uuid) throws Exception {
		logger.debug("开始方法：insertInstanceTodoPremiss");
		
		HashMap<String,String> hm_return = new HashMap<String,String>();
		
		if(arr_premiss_uuid!=null && arr_premiss_uuid.length>0) {					
			for(String s:arr_premiss_uuid) {
				DBDYPO inst_todo_premiss = new DBDYPO("WF_INSTANCE_TODO_PREMISS", "TODO_UUID");
				inst_todo_premiss.set("INSTANCE_UUID", instance_uuid);
				inst_todo_premiss.set("TODO_UUID", todo_uuid);
				inst_todo_premiss.set("PREMISS_TODO_UUID", s);
				if(DBDYDao.insert(conn,inst_todo_premiss)==0) {
					hm_return.put("result", "0");
					return hm_return;
				}
			}
		}
		hm_return.put("result", "1");
		return hm_return;
	}
	
	/**
	 * 处理确定下一步环节的操作人员
	 * @param conn
	 * @param wf_activity_id
	 * @param instance_uuid
	 * @param wf_next_activity_id
	 * @param wf_next_activity_operater_userids
	 * @param wf_next_activity_operater_usernames
	 * @param wf_next_activity_operater_user_infos
	 * @param wf_next_activity_defaultUser
	 * @param wf_next_activity_defaultUserActivityId
	 * @throws Exception 
	 */
	private static HashMap<String,String> handleInstanceOperaterUsers(WFlowUserBean userBean,HashMap<String, String> operater_log, Connection conn, String wf_activity_id, String instance_uuid, 			
			String[] wf_next_activity_id, String[] wf_next_activity_operater_userids,
			String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos, 
			String[] wf_next_activity_defaultUser, String[] wf_next_activity_defaultUserActivityId,
			String[] wf_next_activity_userScope) throws Exception {
		// Fills in operaters for next activities whose configured default-user code asks for it.
		// Code "0" copies the current user. Codes "1", "2" and "3" take operaters from another
		// activity through queryInstanceOperaterUser. The "0" pass runs first, so the later pass
		// can copy values already filled into sibling entries. It always returns "1".
		logger.debug("开始方法：handleInstanceOperaterUsers");
		HashMap<String,String> hm_return = new HashMap<String,String>();
		if(wf_next_activity_defaultUser!=null && wf_next_activity_defaultUser.length>0) {
			for(int i=0;i<wf_next_activity_defaultUser.length;i++) {
				if("0".equals(wf_next_activity_defaultUser[i])) {
					setInstanceOperaterUserValue(i,userBean,wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,wf_next_activity_userScope[i]);
				}
			}
			for(int i=0;i<wf_next_activity_defaultUser.length;i++) {	
				// This is a substring test against "1-2-3": "1", "2" and "3" pass, "0" does not,
				// and an empty string also passes because indexOf("") is 0.
				if("1-2-3".indexOf(wf_next_activity_defaultUser[i])>-1) {
					queryInstanceOperaterUser(i,userBean,conn,wf_activity_id,instance_uuid,wf_next_activity_id,wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
							wf_next_activity_defaultUser,wf_next_activity_defaultUserActivityId,wf_next_activity_userScope);
				}									
			}			
		}
		hm_return.put("result", "1");
		return hm_return;
	}
	/**
	 * 更新流程是否结束
	 * @param conn
	 * @param instance_uuid
	 * @throws Exception 
	 */
	private static HashMap<String, String> updateInstanceIsEnd(HashMap<String, String> operater_log, Connection conn, String instance_uuid) throws Exception {
		// Marks an instance ended once no to-do rows reference it, setting ISEND to 1 and END_AT.
		// It then deletes the instance's rows from the history, edge and break tables, which only
		// execution and withdrawal use. An instance that still has to-dos returns "1" untouched.
		HashMap<String,String> hm_return = new HashMap<String,String>();
		//更新是否流程结束状态
		StringBuffer sb_sql = new StringBuffer("select * from  WF_INSTANCE where UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_sql.append(" and not exists(select 1 from WF_INSTANCE_TODO where INSTANCE_UUID=WF_INSTANCE.UUID)");					
		
		DBDYPO[] arr_bean = DBDYDao.selectBySQL(conn, sb_sql.toString());
		if(arr_bean!=null && 1==arr_bean.length) {
			arr_bean[0].setTableName("WF_INSTANCE");
			arr_bean[0].setKeyField("UUID");
			arr_bean[0].set("ISEND", 1);
			arr_bean[0].set("END_AT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));			
			if(DBOperate.update(operater_log,conn,arr_bean[0])==0) {
				hm_return.put("result", "0");					
				hm_return.put("MESSAGE","更新流程是否结束状态值错误.");
				return hm_return;							
			}			
			/**
			 * 删除中间数据表
			 */
			String[] arr_table = new String[] {"WF_INSTANCE_TODO_PREMISS_HIS","WF_INSTANCE_TODO_PREMISS","WF_INSTANCE_TODO_BREAK","WF_INSTANCE_TODO_PREMISS_BREAK"};
			for(String tbname:arr_table) {
				sb_sql = new StringBuffer("delete from ").append(tbname).append(" where INSTANCE_UUID='");
				sb_sql.append(escapeSql(instance_uuid)).append("'");
				// Any delete that reports 0 stops the method with a message naming the table.
				if(DBOperate.execute(operater_log,conn,sb_sql.toString())==0) {
					hm_return.put("result", "0");					
					hm_return.put("MESSAGE","删除"+tbname+"表数据错误.");
					return hm_return;	
				}
			}
			
			hm_return.put("result", "1");
		}else {
			hm_return.put("result", "1");
		}
		return hm_return;
	}

	/**
	 * 查询确定下一步环节的操作人员条件
	 * @param num
	 * @param conn
	 * @param wf_activity_id
	 * @param instance_uuid
	 * @param wf_next_activity_id
	 * @param wf_next_activity_operater_userids
	 * @param wf_next_activity_operater_usernames
	 * @param wf_next_activity_operater_user_infos
	 * @param wf_next_activity_defaultUser
	 * @param wf_next_activity_defaultUserActivityId
	 * @param wf_next_activity_userScope
	 * @throws Exception 
	 */
	private static void queryInstanceOperaterUser(int num, WFlowUserBean userBean,Connection conn, String wf_activity_id, String instance_uuid, String[] wf_next_activity_id, String[] wf_next_activity_operater_userids,
			String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos, String[] wf_next_activity_defaultUser,
			String[] wf_next_activity_defaultUserActivityId, String[] wf_next_activity_userScope) throws Exception {
		// Picks operaters for next-activity entry num from the activity named in its
		// defaultUserActivityId. Code "1" takes the first user, "2" the last, and "3" all of them.
		// Example: a source list "u1;u2;u3" with code "2" gives index 2, which is "u3".
		if(StringUtil.StringIsNullOrEmpty(instance_uuid)) {
			// When the instance does not exist yet, there are no done records. The source is then
			// another submitted next-activity entry, or the current user when the source activity
			// is the current one.
			if(!wf_activity_id.equals(wf_next_activity_defaultUserActivityId[num])) {					
				for(int i=0;i<wf_next_activity_defaultUser.length;i++) {
					if(num!=i && (wf_next_activity_id[i].equals(wf_next_activity_defaultUserActivityId[num]))) {
						if(!StringUtil.StringIsNullOrEmpty(wf_next_activity_operater_userids[i])) {
							if("1".equals(wf_next_activity_defaultUser[num]))								
								setInstanceOperaterUserValue(1,0,num,
										wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
										wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);							
							//取最后一个办理人
							if("2".equals(wf_next_activity_defaultUser[num])) {
								setInstanceOperaterUserValue(1,wf_next_activity_operater_userids[i].split(";").length-1,num,
										wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
										wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);
							}
							if("3".equals(wf_next_activity_defaultUser[num])) {								
								setInstanceOperaterUserValue(0,0,num,
										wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
										wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);
							}
						}
					}
				}
				return;					
			}
			setInstanceOperaterUserValue(num,userBean,wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,wf_next_activity_userScope[num]);
			return;
		}
		//取最后一个办理人
		if("2".equals(wf_next_activity_defaultUser[num])) {			
			for(int i=0;i<wf_next_activity_defaultUser.length;i++) {
				if(num!=i && (wf_next_activity_id[i].equals(wf_next_activity_defaultUserActivityId[num]))) {
					if(!StringUtil.StringIsNullOrEmpty(wf_next_activity_operater_userids[i]) && "2".equals(wf_next_activity_defaultUser[num])) {							
						setInstanceOperaterUserValue(1,wf_next_activity_operater_userids[i].split(";").length-1,num,
								wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
								wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);
						return;
					}
				}
			}			
		}
		// Otherwise the operaters come from the source activity's done records in this instance,
		// ordered by OPERATER_AT, so "1" is the earliest handler and "2" the latest.
		StringBuffer sb_sql = new StringBuffer("select USER_ID,USER_NAME,USER_DEPTID,USER_DEPTNAME,USER_ORGID,USER_ORGNAME,USER_INFOS from WF_INSTANCE_DO where ");
		sb_sql.append(" INSTANCE_UUID='").append(escapeSql(instance_uuid)).append("'");
		sb_sql.append(" and ACTIVITY_ID='").append(escapeSql(wf_next_activity_defaultUserActivityId[num])).append("' order by OPERATER_AT");
		DBDYPO[] arr_data = DBDYDao.selectBySQL(conn, sb_sql.toString());
		if(arr_data!=null && arr_data.length>0) {
			//第一个办理人
			if("1".equals(wf_next_activity_defaultUser[num]))
				setInstanceOperaterUserValue(1,0,num,
						wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
						arr_data,wf_next_activity_userScope[num]);
			if("2".equals(wf_next_activity_defaultUser[num]))
				setInstanceOperaterUserValue(1,arr_data.length-1,num,
						wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
						arr_data,wf_next_activity_userScope[num]);
			if("3".equals(wf_next_activity_defaultUser[num]))
				setInstanceOperaterUserValue(0,0,num,
						wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
						arr_data,wf_next_activity_userScope[num]);	
		}else {
			//从本次提交的其它下一步环节中取办理人
			for(int i=0;i<wf_next_activity_defaultUser.length;i++) {
				if(num==i)
					continue;
				if(wf_next_activity_id[i].equals(wf_next_activity_defaultUserActivityId[num]) && (!StringUtil.StringIsNullOrEmpty(wf_next_activity_operater_userids[i]))){
					if("1".equals(wf_next_activity_defaultUser[num])) {
						setInstanceOperaterUserValue(1,0,num,
								wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
								wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);
						break;
					}
					if("3".equals(wf_next_activity_defaultUser[num])) {
						setInstanceOperaterUserValue(0,0,num,
								wf_next_activity_operater_userids,wf_next_activity_operater_usernames,wf_next_activity_operater_user_infos,
								wf_next_activity_operater_userids[i],wf_next_activity_operater_usernames[i],wf_next_activity_operater_user_infos[i]);
						break;
					}
				}
			}
		}
	}

	/**
	 * 根据人员权限从已办数据表里面提取人员信息，按照权限处理
	 * @param flag 0-拼接全部人员（去重），1-取第num条记录的人员
	 * @param num
	 * @param array_num
	 * @param wf_next_activity_operater_userids
	 * @param wf_next_activity_operater_usernames
	 * @param wf_next_activity_operater_user_infos
	 * @param data
	 */
	private static void setInstanceOperaterUserValue(int flag, int num, int array_num , String[] wf_next_activity_operater_userids,
			String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos, DBDYPO[] data, String authority) {
		// Flag 0 joins all records with ';', removing duplicate IDs.
		if(flag==0) {
			// Authority picks the columns: "0" user, "1" department, "2" organisation. Duplicates
			// are caught by wrapping the ids in semicolons. Example: ";d1;d2" plus ";" contains
			// ";d1;", so a second d1 record is skipped along with its info.
			StringBuffer sb_1 = new StringBuffer("");
			StringBuffer sb_2 = new StringBuffer("");
			StringBuffer sb_3 = new StringBuffer("");
			for(DBDYPO d:data) {
				if("0".equals(authority)) {
					if((sb_1+";").indexOf(";"+d.get("USER_ID")+";")>-1)
						continue;
					sb_1.append(";").append(d.get("USER_ID"));
					sb_2.append(";").append(d.get("USER_NAME"));
				}		
				if("1".equals(authority)) {
					if((sb_1+";").indexOf(";"+d.get("USER_DEPTID")+";")>-1)
						continue;
					sb_1.append(";").append(d.get("USER_DEPTID"));
					sb_2.append(";").append(d.get("USER_DEPTNAME"));
				}		
				if("2".equals(authority)) {
					if((sb_1+";").indexOf(";"+d.get("USER_ORGID")+";")>-1)
						continue;
					sb_1.append(";").append(d.get("USER_ORGID"));
					sb_2.append(";").append(d.get("USER_ORGNAME"));
				}				
				sb_3.append(";").append(d.get("USER_INFOS"));
			}			
			wf_next_activity_operater_userids[array_num] = sb_1.substring(1);
			wf_next_activity_operater_usernames[array_num] = sb_2.substring(1);
			wf_next_activity_operater_user_infos[array_num] = sb_3.substring(1);				
			return;			
		}
		// Flag 1 reads only record num with the same authority mapping. For example, num =
		// length-1 gives the most recent handler.
		if("0".equals(authority)) {
			wf_next_activity_operater_userids[array_num] = String.valueOf(data[num].get("USER_ID"));
			wf_next_activity_operater_usernames[array_num] = String.valueOf(data[num].get("USER_NAME"));
		}		if("1".equals(authority)) {
			wf_next_activity_operater_userids[array_num] = String.valueOf(data[num].get("USER_DEPTID"));
			wf_next_activity_operater_usernames[array_num] = String.valueOf(data[num].get("USER_DEPTNAME"));
		}		if("2".equals(authority)) {
			wf_next_activity_operater_userids[array_num] = String.valueOf(data[num].get("USER_ORGID"));
			wf_next_activity_operater_usernames[array_num] = String.valueOf(data[num].get("USER_ORGNAME"));
		}
		wf_next_activity_operater_user_infos[array_num] = String.valueOf(data[num].get("USER_INFOS"));		
	}
	/**
	 * 
	 * @param flag 0-直接保存，1-按分号拆分后取第num个
	 * @param array_num
	 * @param wf_next_activity_operater_userids
	 * @param wf_next_activity_operater_usernames
	 * @param wf_next_activity_operater_user_infos
	 * @param source_userids
	 * @param source_usernames
	 * @param source_user_infos
	 */
	private static void setInstanceOperaterUserValue(int flag,int num, int array_num, String[] wf_next_activity_operater_userids, String[] wf_next_activity_operater_usernames, String[] wf_next_activity_operater_user_infos, String source_userids, String source_usernames, String source_user_infos) {
		// Flag 0 copies the three source strings whole. Any other flag splits each one on ';' and
		// takes part num. Example: "a;b;c" with num 2 gives "c". All three strings need at least
		// num+1 parts.
		if(flag==0) {
			wf_next_activity_operater_userids[array_num] = source_userids;
			wf_next_activity_operater_usernames[array_num] = source_usernames;
			wf_next_activity_operater_user_infos[array_num] = source_user_infos;
		}else {
			wf_next_activity_operater_userids[array_num] = source_userids.split(";")[num];
			wf_next_activity_operater_usernames[array_num] = source_usernames.split(";")[num];
			wf_next_activity_operater_user_infos[array_num] = source_user_infos.split(";")[num];
		}		
	}
	/**
	 * 根据人员权限设置人员信息
	 * @param num
	 * @param userBean
	 * @param wf_next_activity_operater_userids
	 * @param wf_next_activity_operater_usernames
	 * @param wf_next_activity_operater_user_infos
	 * @param authority
	 */
	private static void setInstanceOperaterUserValue(int num,WFlowUserBean userBean, String[] wf_next_activity_operater_userids,String[] wf_next_activity_operater_usernames,String[] wf_next_activity_operater_user_infos,
			String authority) {
		// Fills entry num from the current user, choosing user, department or organisation by
		// authority. An authority outside "0" to "2" sets only the info field.
		if("0".equals(authority)) {
			wf_next_activity_operater_userids[num] = userBean.getUserId();
			wf_next_activity_operater_usernames[num] = userBean.getUserName();
		}		if("1".equals(authority)) {
			wf_next_activity_operater_userids[num] = userBean.getDeptId();
			wf_next_activity_operater_usernames[num] = userBean.getDeptName();
		}		if("2".equals(authority)) {
			wf_next_activity_operater_userids[num] = userBean.getOrgId();
			wf_next_activity_operater_usernames[num] =userBean.getOrgName();
		}
		wf_next_activity_operater_user_infos[num] = userBean.getRemarks();
		
	}
	
	/**
	 * 获取整个实例的下一个环节配置信息
	 * @param dfi
	 * @param wf_activity_id
	 * @param wf_operater_id
	 * @param wf_next_activity_id
	 * @param wf_next_activity_triggerListNo
	 * @param wf_next_activity_defaultUser
	 * @param wf_next_activity_defaultUserActivityId
	 * @param wf_next_activity_userScope
	 * @param wf_next_activity_effect
	 */
	private static void setNextActivityInfos(DicFlowId dfi, String wf_activity_id, String wf_operater_id,
			String[] wf_next_activity_id, 
			String[] wf_next_activity_triggerListNo,
			String[] wf_next_activity_defaultUser,
			String[] wf_next_activity_defaultUserActivityId,
			String[] wf_next_activity_userScope,
			String[] wf_next_activity_effect) {
		// Copies configuration from each configured line of the operater to the first submitted
		// entry with the same activity id. A later duplicate of that id, or an id with no line,
		// keeps null in every parallel array. Example: lines for X and Y with submitted ids [Y,X]
		// fill index 0 from Y's line and index 1 from X's.
		if(wf_next_activity_id==null || wf_next_activity_id.length==0)
			return;
		List<DicNextActivityLine> dnal_list = WFlowConfigureInfo.getNextActivityLineListFromOperatorId(dfi, wf_operater_id);
		if(dnal_list==null || dnal_list.size()==0)
			return;
		for(DicNextActivityLine dnal:dnal_list) {			
			for(int i=0;i<wf_next_activity_id.length;i++) {
				if(dnal.getActivityId().equals(wf_next_activity_id[i])){
					wf_next_activity_effect[i] = dnal.getEffect();
					wf_next_activity_triggerListNo[i] = dnal.getTriggerListNo();
					wf_next_activity_defaultUser[i] = dnal.getDefaultUser();
					wf_next_activity_defaultUserActivityId[i] = dnal.getDefaultUserActivityId();
					wf_next_activity_userScope[i] = WFlowConfigureInfo.getActivityFromActivityId(dfi, dnal.getActivityId()).getUserScope();					
					break;
				}				
			}			
		}
	}
}
