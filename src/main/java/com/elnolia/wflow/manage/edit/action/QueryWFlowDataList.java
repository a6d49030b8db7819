/*
 * Lists flow definitions whose FLAG is not 0, one page at a time, most recently updated first. The
 * list can be narrowed by partial matches on FLOW_NAME and FLOW_ID. The connection is stored by
 * verifyParameters and used by performExecute. The page goes into ListPage and its rows into
 * WF_DIC_FLOW_LIST.
 */
package com.elnolia.wflow.manage.edit.action;

import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.Constants;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.page.JdbcPage;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.sql.Connection;

/**
 * 查询工作流数据
 */
public class QueryWFlowDataList extends ActionImp {
	Connection conn = null;
	int pageNumber = 1;
	
	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		conn = ac.getConnection();
		if(conn == null){
			logger.debug("连接数据库失败.");
			return 0;
		}
		return 1;
	}
	
	
	@Override
	protected void doException(ActionContext ac, Exception e) {}


	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		StringBuffer sql = new StringBuffer("select FLOW_ID,FLOW_VERSION,FLOW_NAME,CREATE_USER,CREATE_AT,"
				+ "UPDATE_USER,UPDATE_AT,DESCRIPTION,FLAG,UUID from WF_DIC_FLOW where FLAG<>0 ");
		
		String pageNumber = ac.getHttpRequest().getParameter("PageNumber");//第几页
		String pageSize = BaseConstants.getGlobalValue(Constants.PARA_SYS_PAGESIZE+"", Constants.CONST_SYS_PAGESIZE);//每页显示的数量
		//一页默认数据
		int pagen;
		// A missing or empty PageNumber means page 1, while a non-numeric value makes parseInt
		// throw NumberFormatException.
		if(StringIsNullOrEmpty(pageNumber)){
			pagen = 1;
		}else {
			pagen = Integer.parseInt(pageNumber);
		}
		// The page-size setting must be a numeric string, or parseInt throws here.
		int pagesize = Integer.parseInt(pageSize);
		//流程名称
		String flow_name = ac.getHttpRequest().getParameter("FLOW_NAME");
		if(!StringIsNullOrEmpty(flow_name)){
			// The text is wrapped in % wildcards and its single quotes are doubled, so ab matches
			// any name containing ab.
			sql.append(" AND FLOW_NAME like '%").append(flow_name.replace("'", "''")).append("%'");
		}
		
		//编号
		String flow_id = ac.getHttpRequest().getParameter("FLOW_ID");
		if(!StringIsNullOrEmpty(flow_id)){
			// FLOW_ID is matched with LIKE as text, so 1000 matches 10000001.
			sql.append(" AND FLOW_ID like '%").append(flow_id.replace("'", "''")).append("%'");
		}
		
		sql.append(" order by UPDATE_AT desc");
		JdbcPage jp = DBDYDao.select2JdbcPage(conn, sql.toString(), pagen, pagesize);
		// If no page object comes back, neither context key is set.
		if(jp!=null){
			ac.setObjValue("WF_DIC_FLOW_LIST", jp.getThisPageList());
			ac.setObjValue("ListPage", jp);
		}
		return 1;
	}

}
