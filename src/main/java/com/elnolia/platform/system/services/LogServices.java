/*
 * Backs the log screen under function key "sys.log". init checks authority and names the main
 * form. query builds a filtered SELECT on TS_LOG into the inherited querySql and registers
 * code-to-name conversions. insertExportData runs a similar filtered select at once and keeps the
 * rows in exportDataList with codes already turned into names. Both read the same request filters,
 * double single quotes in text filters, and limit rows to the session operator unless that
 * operator is the super user; save, delete and goTo do no work.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.CONVERTSQL;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志查询
 */
@Service(name = "sys.log", description = "日志服务")
public class LogServices  extends BusinessServices {

    /**
     * Filled only by insertExportData from the session attribute SESSION_USER_BEAN, so it holds
     * the user of the latest export on this instance.
     */
    private UserBean userpo = null;
    private final boolean isAdd = false;
    /**
     * Key passed to every checkAuth call here at level 1 and shown as the tab logo; excelKey in
     * insertExportData uses the same text.
     */
    private final String authFuncNo = "sys.log";

    /**
     * 初始化
     */
	@Override
	public int init(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		// Classpath location of the page template the framework renders for this screen.
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/log_main.html");
		return 1;
	}
	
	/**
	 * 保存
	 */
	@Override
	public int save(ActionContext ac) throws Exception {
		return 88;
	}
	
	/**
	 * 查询
	 */
	@Override
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		StringBuffer sql = new StringBuffer();
		
		String LOGLEVEL = request.getParameter("LOGLEVEL");//日志等级
		String LOGTYPE = request.getParameter("LOGTYPE");//日志类型
		String OPNAME = request.getParameter("OPNAME");//操作人名称
		String CONTENTS = request.getParameter("CONTENTS");//操作详情
		String OPTIME_BEG = request.getParameter("OPTIME_BEG");//操作时间（前）
		String OPTIME_END = request.getParameter("OPNAME_END");//操作时间（后）
		String EXTID = request.getParameter("EXTID");//表单编号
		
		// WHERE 1=1 lets every optional filter below start with AND, whatever mix of parameters is
		// present.
		sql.append("SELECT * FROM TS_LOG WHERE 1=1");
		if(!StringIsNullOrEmpty(LOGLEVEL)){
			// Quotes are doubled before the value goes inside the literal, so a'b becomes LOGLEVEL
			// = 'a''b'.
			sql.append(" AND LOGLEVEL = '" + LOGLEVEL.replace("'", "''") + "'");
		}
		if(!StringIsNullOrEmpty(LOGTYPE)){
			sql.append(" AND LOGTYPE = '" + LOGTYPE.replace("'", "''") + "'");
		}
		if(!StringIsNullOrEmpty(OPNAME)){
			// Wrapping in % makes this a substring match, so OPNAME x matches any name containing
			// x.
			sql.append(" AND OPNAME like '%" + OPNAME.replace("'", "''") + "%'");
		}
		if(!StringIsNullOrEmpty(CONTENTS)){
			sql.append(" AND CONTENTS like '%" + CONTENTS.replace("'", "''") + "%'");
		}
		if (!StringIsNullOrEmpty(OPTIME_BEG)) {
			// Date bounds go through CONVERTSQL.toSqlDate rather than being quoted, and both ends
			// are inclusive.
			sql.append(" AND OPTIME >=" + CONVERTSQL.toSqlDate(OPTIME_BEG));
		}
		if (!StringIsNullOrEmpty(OPTIME_END)) {
			sql.append(" AND OPTIME <=" + CONVERTSQL.toSqlDate(OPTIME_END));
		}
		if(!StringIsNullOrEmpty(EXTID)){
			sql.append(" AND EXTID = '" + EXTID.replace("'", "''") + "'");
		}
		// Users other than the super user see only rows with their own operator number.
		if (!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			sql.append(" AND OPNO = '" + SessionUtil.getOpno(ac)+"'");
		}
		// order receives OPTIME descending and supplies the ORDER BY clause.
		sql.append(order(ac, "OPTIME", "desc"));
		// query does not run the SQL itself; it leaves the text in the inherited querySql.
		querySql = sql.toString();

		// Stored LOGTYPE and LOGLEVEL codes are mapped to names from the cached SYSCODE lists.
		addNameCodeConvert("LOGTYPE", CodeNameConvert.getCachedData("SYSCODE","LOGTYPE"),"U");
		addNameCodeConvert("LOGLEVEL", CodeNameConvert.getCachedData("SYSCODE","LOGLEVEL"),"U");
		return 88;
	}
	
	/**
	 * 删除
	 */
    @Override
    public int delete(ActionContext ac) throws Exception {
    	return 88;
    }

    /**
     * 页签跳转
     */
	@Override
	public int goTo(ActionContext ac) throws Exception {
		return 1;
	}

	/**
	 * 导出
	 */
	public int insertExportData(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		super.excelKey = "sys.log";

		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		StringBuffer sql = new StringBuffer();
		// First branch of the UNION ALL gives one 'update' row for each TS_EXPORTEXCEL row, with
		// the operator number, the current time as text and the database system time in the CDATA
		// columns.
		sql.append("SELECT 'update' AS EXPORTTYPE,'"
				+ userpo.getSysUserPO().getOpNo()
				+ "' AS OPNO,'"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+ "' AS EXPORTDATE,")
        .append("'1' as TABSEQ,")
		.append("'"+ userpo.getSysUserPO().getOpNo() +"' as CDATA1,")
		.append("'"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) +"' as CDATA2,")
		.append("'' as CDATA3,")
		.append(CONVERTSQL.getSystemTime() + " as CDATA4,")
		.append("'' as CDATA5,")
		.append("'' as CDATA6")
		.append(" FROM TS_EXPORTEXCEL UNION ALL ");
		// Second branch maps log columns onto CDATA1 to CDATA6 so both branches line up; the
		// filters appended below attach to this branch's WHERE only.
		sql.append("SELECT 'insert' AS EXPORTTYPE,'"
				+ userpo.getSysUserPO().getOpNo()
				+ "' AS OPNO,'"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+ "' AS EXPORTDATE,")
				.append("'1' as TABSEQ,")
				.append("LOGLEVEL as CDATA1,")
				.append("LOGTYPE as CDATA2,")
				.append("OPNAME as CDATA3,")
				.append("OPTIME as CDATA4,")
				.append("LOGIP as CDATA5,")
				.append("CONTENTS as CDATA6")
				.append(" FROM TS_LOG log WHERE 1=1");
		// Same filters as query, except that EXTID is not read here.
		String LOGLEVEL = request.getParameter("LOGLEVEL");//日志等级
		String LOGTYPE = request.getParameter("LOGTYPE");//日志类型
		String OPNAME = request.getParameter("OPNAME");//操作人名称
		String CONTENTS= request.getParameter("CONTENTS");//操作详情
		String OPTIME_BEG = request.getParameter("OPTIME_BEG");//操作时间（前）
		String OPTIME_END = request.getParameter("OPNAME_END");//操作时间（后）
		
		if (!StringIsNullOrEmpty(LOGLEVEL)) {
			sql.append(" AND LOGLEVEL = '" + LOGLEVEL.replace("'", "''") + "'");
		}

		if (!StringIsNullOrEmpty(LOGTYPE)) {
			sql.append(" AND LOGTYPE = '" + LOGTYPE.replace("'", "''") + "'");
		}

		if (!StringIsNullOrEmpty(OPNAME)) {
			sql.append(" AND OPNAME like '%" + OPNAME.replace("'", "''") + "%'");
		}
		if (!StringIsNullOrEmpty(CONTENTS)) {
			sql.append(" AND CONTENTS like '%" + CONTENTS.replace("'", "''") + "%'");
		}
		if (!StringIsNullOrEmpty(OPTIME_BEG)) {
			sql.append(" AND OPTIME >=" + CONVERTSQL.toSqlDate(OPTIME_BEG));
		}
		if (!StringIsNullOrEmpty(OPTIME_END)) {
			sql.append(" AND OPTIME <=" + CONVERTSQL.toSqlDate(OPTIME_END));
		}
		if (!Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))) {
			sql.append(" AND OPNO = '" + SessionUtil.getOpno(ac).replace("'", "''") + "'");
		}
		// This ORDER BY sorts the whole union, where CDATA4 is the system time in update rows and
		// OPTIME in log rows.
		sql.append(" ORDER BY CDATA4 desc");
		// Unlike query, the SQL runs here and the rows are kept in the inherited exportDataList.
		exportDataList = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
        for (DBDYPO po : exportDataList) {
        	// Each row, update rows included, has CDATA1 and CDATA2 looked up as LOGLEVEL and
        	// LOGTYPE codes and replaced by their names.
        	po.set("CDATA1", CodeNameConvert.getName("SYSCODE", "LOGLEVEL", po.get("CDATA1").toString()));
        	po.set("CDATA2", CodeNameConvert.getName("SYSCODE", "LOGTYPE", po.get("CDATA2").toString()));
        }
		return 1;
	}
}
