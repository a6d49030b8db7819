/*
 * Builds SQL text for workflow to-do and done lists, and runs flow and instance deletes. The list
 * queries join the flow dictionary (a), instances (b) and to-do or done rows (c). They can add one
 * business table through three private helpers, and each helper returns an empty string unless its
 * inputs are non-blank. The current user's IDs come from UserInfoUtil each time they are needed.
 * getOrderSql supplies an order clause whose default refers to alias c.
 */
package com.elnolia.wflow.utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

public final class WFlowUtils {

	/**
	 * For alias t this returns "t.*,", which puts the business table's columns first in the select
	 * list. The trailing comma joins them to the fixed columns that follow.
	 */
	private static final String getSelectSql(String tableAliasName)
	{
		if (StringUtils.isNotBlank(tableAliasName)) {
			return tableAliasName + ".*,";
		}
		return "";
	}
	
	/**
	 * For table BIZ_X with alias t this yields ",BIZ_X t", which is appended right after the fixed
	 * FROM list. If either argument is blank, nothing is added.
	 */
	private static final String getTableLinkSql(String tableName, String tableAliasName)
	{
		StringBuilder tableStr = new StringBuilder();
		if (StringUtils.isNotBlank(tableName) && StringUtils.isNotBlank(tableAliasName)) {
			tableStr.append(",").append(tableName).append(" ").append(tableAliasName);
		}
		return tableStr.toString();
	}
	
	/**
	 * For alias t and field FLOW_UUID this yields " and B.UUID=t.FLOW_UUID", which ties each
	 * instance to its business row.
	 */
	private static final String getFieldLinkSql(String tableAliasName, String flowIdFieldName)
	{
		StringBuilder fieldStr = new StringBuilder();
		if (StringUtils.isNotBlank(tableAliasName) && StringUtils.isNotBlank(flowIdFieldName)) {
			fieldStr.append(" and B.UUID=").append(tableAliasName).append(".").append(flowIdFieldName);
		}
		return fieldStr.toString();
	}
	
	/**
	 * 获得我的待办任务
	 * @param ac
	 * @param tableName 关联表
	 * @param tableAliasName 别名
	 * @param flowIdFieldName 关联的主键字段名称
	 * @return
	 */
	public static final String getMyToDoSql(ActionContext ac, String tableName, String tableAliasName, String flowIdFieldName){
		StringBuilder sql = new StringBuilder();
		
		String selectStr = getSelectSql(tableAliasName);
		String tableStr = getTableLinkSql(tableName, tableAliasName);
		String fieldStr = getFieldLinkSql(tableAliasName, flowIdFieldName);
		
		// A to-do row appears once for each recipient row in d that matches the user. A to-do sent
		// both to the user and to the user's department can therefore appear twice.
		sql.append("select ")
		.append(selectStr).append("b.INSTANCE_NAME FLOW_NAME,b.UUID, a.FLOW_ID,a.FLOW_VERSION,c.UUID ACTIVITY_UUID,c.ACTIVITY_ID,c.CREATE_USER_NAME,c.CREATE_AT from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_TODO c ,WF_INSTANCE_TODO_USERS d")
		.append(tableStr)
		.append(" where d.TODO_UUID=c.UUID and b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID").append(fieldStr).append(" and c.IS_VALIDATE=1 ");
				
		//查看我的待办 ACTIVITY_USERSCOPE 作用域 0 个人 1 部门下面所有人 2 单位下面所有人
		sql.append(" and ((c.ACTIVITY_USERSCOPE=0 and d.SENDTO_ID='")
		.append(UserInfoUtil.getWFlowUserBean(ac).getUserId()).append("')");
		sql.append(" or (c.ACTIVITY_USERSCOPE=1 and d.SENDTO_ID='")
		.append(UserInfoUtil.getWFlowUserBean(ac).getDeptId()).append("')");
		sql.append(" or (c.ACTIVITY_USERSCOPE=2 and d.SENDTO_ID='")
		.append(UserInfoUtil.getWFlowUserBean(ac).getOrgId()).append("'))");
		// The outer parentheses above close the scope OR group, so this status test applies to all
		// three scopes.
		sql.append(" and b.STATUS = '0'");
		
		return sql.toString();
	}

	/**
	 * 获得我的已办
	 * @param ac
	 * @param singleFlag 是否是单任务
	 * @param tableName
	 * @param tableAliasName
	 * @param flowIdFieldName
	 * @return
	 */
	public static final String getMyDoSql(ActionContext ac, String singleFlag, String tableName, String tableAliasName, String flowIdFieldName) {
		StringBuilder sql = new StringBuilder();
		
		String selectStr = getSelectSql(tableAliasName);
		String tableStr = getTableLinkSql(tableName, tableAliasName);
		String fieldStr = getFieldLinkSql(tableAliasName, flowIdFieldName);
		// Only singleFlag "1" selects the one-row-per-instance form, which uses EXISTS on
		// WF_INSTANCE_DO. Any other value, including null, joins c directly and returns one row
		// for each done record of the user.
		if("1".equals(singleFlag))	//单任务显示
		{
			sql.append("select ")
			.append(selectStr).append("b.INSTANCE_NAME FLOW_NAME,b.UUID,a.FLOW_ID,a.FLOW_VERSION,'' OPERATER_ID ,0 AUTO_FINISH,'' ACTIVITY_UUID,'' ACTIVITY_ID,'' CREATE_USER_NAME from WF_DIC_FLOW a,WF_INSTANCE b")
			.append(tableStr)
			.append(" where b.DICFLOW_UUID=a.UUID and exists(select 1 from WF_INSTANCE_DO c where b.UUID=c.INSTANCE_UUID ").append(fieldStr);
			// The user filter and the closing parenthesis end the EXISTS subquery. fieldStr sits
			// inside that subquery but refers only to outer aliases.
			sql.append(" and c.USER_ID='")
			.append(UserInfoUtil.getWFlowUserBean(ac).getUserId()).append("')") ;
		}else{
			sql.append("select ")
			.append(selectStr).append("b.INSTANCE_NAME FLOW_NAME,b.REMARK,b.UUID, a.FLOW_ID,a.FLOW_VERSION,c.OPERATER_ID,c.AUTO_FINISH,c.UUID ACTIVITY_UUID,c.ACTIVITY_ID,c.CREATE_USER_NAME,c.CREATE_AT,c.USER_NAME,c.OPERATER_AT,c.IS_WITHDRAW from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_DO c")
			.append(tableStr).append(" where b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID ").append(fieldStr);
			// This branch has no subquery, so only the quote is closed.
			sql.append(" and c.USER_ID='")
			.append(UserInfoUtil.getWFlowUserBean(ac).getUserId()).append("'");
		}
		
		return sql.toString();
	}
	
	/**
	 * 获得所有待办
	 * @param ac
	 * @return
	 */
	public static final String getAllToDoSql(ActionContext ac){
		// This is a fixed query over every valid to-do entry of all users. It has no recipient
		// filter and no instance status filter.
		StringBuilder sql = new StringBuilder();
		sql.append("select b.INSTANCE_NAME FLOW_NAME,b.REMARK,b.UUID,a.FLOW_ID,a.FLOW_VERSION,c.UUID ACTIVITY_UUID,c.AUTO_FINISH,c.ACTIVITY_ID,c.CREATE_USER_NAME,c.CREATE_AT from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_TODO c where b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID and c.IS_VALIDATE=1 ");
		
		return sql.toString();
	}
	
	/**
	 * 获得所有已办
	 * @param ac
	 * @return
	 */
	public static final String getAllDoSql(ActionContext ac) {
		// This is a fixed query over every done record joined to its instance and flow, with no
		// user filter.
		StringBuilder sql = new StringBuilder();
		sql.append("select b.INSTANCE_NAME FLOW_NAME,b.REMARK,b.UUID,a.FLOW_ID,a.FLOW_VERSION,c.UUID ACTIVITY_UUID,c.AUTO_FINISH,c.OPERATER_ID,c.ACTIVITY_ID,c.CREATE_USER_NAME,c.CREATE_AT,c.USER_NAME,c.OPERATER_AT,c.IS_WITHDRAW from WF_DIC_FLOW a,WF_INSTANCE b,WF_INSTANCE_DO c where b.DICFLOW_UUID=a.UUID and b.UUID=c.INSTANCE_UUID ");
		
		return sql.toString();
	}
	
	public static final String getOrderSql(ActionContext ac, String orderSql) {
		// Blank or null input gets the newest-first default. Any other text is returned unchanged,
		// so it must start with a space and its own "order by".
		if (StringUtils.isBlank(orderSql)) {
			orderSql = " order by c.CREATE_AT desc";
		}
		
		return orderSql;
	}
	
    /**
     * 根据流程ID删除流程
     */
    public static final int deleteWFlowByFlowId(ActionContext ac, String flowId) 
    {
    	// This is a soft delete: it sets FLAG to '0' and keeps the row. It returns what
    	// DBOperate.execute returns.
    	return DBOperate.execute(ac.getConnection(), new StringBuilder("update WF_DIC_FLOW set FLAG='0' WHERE UUID='").append(StringEscapeUtils.escapeSql(flowId)).append("'").toString());
    }
    
    /**
     * 根据流程实例ID删除流程实例
     */
    public static final int deleteWFlowInstanceByUuid(ActionContext ac,String instance_uuid) 
    {
    	// The ID is escaped once here and reused by every statement below.
    	instance_uuid = StringEscapeUtils.escapeSql(instance_uuid);
    	//删除WF_INSTANCE_TODO_USERS表中数据
    	StringBuffer sb_sql =new StringBuffer("delete from WF_INSTANCE_TODO_USERS where exists(select 1 from WF_INSTANCE_TODO where ");
    						sb_sql.append("WF_INSTANCE_TODO_USERS.TODO_UUID=UUID and INSTANCE_UUID='").append(instance_uuid).append("')");
    	// A statement that returns 0 stops the method with 0, and the statements already run are
    	// not undone here. An instance that has no recipient rows, or no rows in any listed table,
    	// is therefore reported as 0 and its main row stays.
    	if(DBOperate.execute(ac.getConnection(), sb_sql.toString())==0)
    	{
    		return 0;
    	}
    	//删除各关联表数据
    	String [] arr_table={"WF_INSTANCE_DO","WF_INSTANCE_TODO","WF_INSTANCE_TODO_PREMISS_HIS","WF_INSTANCE_TODO_PREMISS","WF_INSTANCE_TODO_BREAK","WF_INSTANCE_TODO_PREMISS_BREAK"};
    	for(String tbname:arr_table)
    	{
    		sb_sql=new StringBuffer("delete from ").append(tbname).append(" where INSTANCE_UUID='");
    		sb_sql.append(instance_uuid).append("'");
    		if(DBOperate.execute(ac.getConnection(), sb_sql.toString())==0)
    		{
    			return 0;
    		}
    	}
    	//删除实例数据主表
    	sb_sql=new StringBuffer("delete from WF_INSTANCE where UUID='").append(instance_uuid).append("'");
    	if(DBOperate.execute(ac.getConnection(), sb_sql.toString())==0)
    	{
    		return 0;
    	}
    	// 1 means no statement returned 0.
    	return 1;
    }
}
