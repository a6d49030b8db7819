/*
 * Serves the list, edit and save screens for the TB_FIELD table keyed by FLDID, under the function
 * number form.metadata. Screen handlers (init, goTo, test2, test3) put a template path in FORMNAME
 * and, for edit pages, a record bean into the context, then return 1. Action handlers return 88 on
 * success and 0 on failure. save reads the form's CMD field to choose insert or update, each
 * guarded by its own rights level, while query only stores its SQL in querySql. Two JSON handlers
 * write field lists straight to the response, one from TB_FIELD rows and one from JDBC column
 * metadata.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * <b>类名: TestService.java </b>
 * <br> <b>描述: </b>测试
 */
@Service(name = "fmcis.test",description = "测试")
public class TestService extends BusinessServices {
	private UserBean userpo = null;
	/**
	 * Set by insert and read by save to label the log entry as insert or update.
	 */
	private boolean isAdd = false;
	private static final String AUTH_FUNC_NO = "form.metadata";// 功能编号
    private static final String TABLE_NAME = "TB_FIELD";// 操作的表
    private static final String KEY_FIELD = "FLDID";// 关键字段
    private static final String FUNC_NAME = "元数据";// 功能名称
	/**
	 * 初始化
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int init(ActionContext ac) throws Exception {
		// Rights level 1 guards viewing here, in query and in the read-only branch of goTo; level
		// 2 guards adds, 4 updates and 8 deletes.
		checkAuth(ac, AUTH_FUNC_NO, 1);
		ac.setObjValue("tabLogo", AUTH_FUNC_NO);
		ac.setStringValue("FORMNAME", "com/elnolia/e9common/test/test_main.html");
		return 1;
	}

	/**
	 * <b>方法名: save </b>
	 * <br> <b>描述: </b>保存参数
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int save(ActionContext ac) throws Exception {
		int result;
		userpo = getSessionUser(ac);
		HttpServletRequest request = ac.getHttpRequest();

		// The record is filled from the submitted request, and its CMD value decides the branch
		// below: A inserts, U updates, and any other value leaves result at 0 so the save is
		// reported as failed.
		DBDYPO po = new DBDYPO(TABLE_NAME, KEY_FIELD, request, true);

		if ("A".equals(po.get("CMD"))) {
			result = insert(ac, po);
		} else if ("U".equals(po.get("CMD"))) {
			result = update(ac, po);
		} else {
			result = 0;
		}
		// pid is read after the write so that a new record reports the sequence value that insert
		// assigned.
		super.pid = po.get(KEY_FIELD).toString();// 保存当前编辑记录ID
		if (result == 0) {
			setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE", FUNC_NAME));
			super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update",
					MessageService.getMessage("MSG_SAVE_FAILURE", FUNC_NAME));
			return 0;
		}

		setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS", FUNC_NAME));
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid, isAdd ? "insert" : "update",
				MessageService.getMessage("MSG_SAVE_SUCCESS", FUNC_NAME));
		// 88 marks success; the failure path above returns 0.
		return 88;
	}

	private int insert(ActionContext ac, DBDYPO po) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 2);
		isAdd = true;
		// setAddInfo runs before the key is set, and the key then comes from the SEQ_TB_FIELD
		// sequence, so any FLDID sent by the form is overwritten.
		po = setAddInfo(ac, po);
		po.set(KEY_FIELD, super.getSequence(ac.getConnection(), "SEQ_TB_FIELD"));// 获得序列
		// The row count from DBDYDao.insert becomes save's result, where 0 is treated as failure.
		return DBDYDao.insert(ac.getConnection(), po);
	}

	private int update(ActionContext ac, DBDYPO po) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 4);
		// setUpdateInfo prepares the record before the write, as setAddInfo does in insert; the
		// returned row count is save's result.
		po = setUpdateInfo(ac, po);
		return DBDYDao.update(ac.getConnection(), po);
	}

	/**
	 * <b>方法名: query </b>
	 * <br> <b>描述: </b>查询
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 1);
		StringBuffer sql = new StringBuffer();// 查询SQL
		String fldName = request.getParameter("FLDNAME");
		String tblType = request.getParameter("TBLTYPE");

		// WHERE 1=1 lets each optional filter be appended with a leading AND.
		sql.append("SELECT * FROM TB_FIELD WHERE 1=1");
		if (StringUtils.isNotBlank(fldName)) {
			// Single quotes are doubled before the value is quoted, so a name O'Neil becomes LIKE
			// '%O''Neil%'.
			sql.append(" AND FLDNAME LIKE '%" + fldName.replace("'", "''") + "%'");
		}
		if (StringUtils.isNotBlank(tblType)) {
			sql.append(" AND TBLTYPE = '" + tblType.replace("'", "''") + "'");
		}

		// ORDIDX ascending is passed to BusinessServices.order as the default ordering.
		sql.append(BusinessServices.order(ac, "ORDIDX", "ASC"));
		// No SQL runs here; the text is only stored in querySql.
		super.querySql = sql.toString();
		return 88;
	}

	/**
	 * <b>方法名: queryMetadataByTable </b>
	 * <br> <b>描述: </b>查询元数据字段，以JSON输出
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int queryMetadataByTable(ActionContext ac) throws Exception {
		String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
		// A blank TABLE_NAME returns 88 without writing anything to the response.
		if (StringUtils.isBlank(tableName)) {
			return 88;
		}
		StringBuffer sql = new StringBuffer();
		String tblType = request.getParameter("TBLTYPE");
		// Columns are aliased CODE and NAME, the same keys that queryFieldsByTable writes, so both
		// handlers produce items of one shape.
		sql.append("SELECT FLDNAME CODE,FLDCAPTION NAME FROM TB_FIELD WHERE 1=1");

		if (StringUtils.isNotBlank(tblType)) {
			sql.append(" AND TBLTYPE = '" + tblType.replace("'", "''") + "'");
		}
		List<DBDYPO> poList = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
		// The JSON goes straight to the response writer instead of into the context.
		ac.getHttpResponse().getWriter().print(FastJsonUtil.dbdypoList2JsonString(poList));

		return 88;
	}

	public int queryFieldsByTable(ActionContext ac) throws Exception {
		String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
		// Only null or empty is rejected here, unlike the isBlank check in queryMetadataByTable,
		// so a name made of spaces still reaches the metadata lookup.
		if(StringUtils.isEmpty(tableName)){
			return 88;
		}
		ResultSet rs = null;
		List<DBDYPO> poList = new ArrayList<DBDYPO>();
		try {
			// DatabaseMetaData.getColumns with catalog and schema FMCIS, the table name as a
			// pattern and a null column pattern returns one row per column of each matching table.
			rs=ac.getConnection().getMetaData().getColumns("FMCIS", "FMCIS", tableName, null);
			while(rs.next()) {
				DBDYPO po = new DBDYPO();
				// CODE and NAME both take the column name, so a column FLDID yields CODE=FLDID and
				// NAME=FLDID.
				po.set("CODE", rs.getString("COLUMN_NAME"));
				po.set("NAME", rs.getString("COLUMN_NAME"));
				poList.add(po);
			}
		} catch(Exception e) {
			// The error is logged and rethrown, so the caller still sees the failure.
			logger.error("出错了",e);
			throw e;
		} finally {
			try {
				// Close errors are only logged, so they never replace an exception already thrown
				// from the try block.
				if(rs!=null)rs.close();
			} catch(Exception e2) {
				logger.error("出错了",e2);
			}
		}

		ac.getHttpResponse().getWriter().print(FastJsonUtil.dbdypoList2JsonString(poList));

		return 88;
	}

	/**
	 * <b>方法名: delete </b>
	 * <br> <b>描述: </b>删除
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int delete(ActionContext ac) throws Exception {
		checkAuth(ac, AUTH_FUNC_NO, 8);
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);
		String[] keys = null;
		// The key parameter may hold several ids joined by commas; empty pieces, such as the
		// middle of 3,,5, are skipped below.
		if (key != null) {
			keys = key.split(",");
		}
		if (keys != null) {
			for (String k: keys) {
				if (!"".equals(k)) {
					po = new DBDYPO(TABLE_NAME, KEY_FIELD);
					po.set(KEY_FIELD, k);
					int result = DBDYDao.delete(ac.getConnection(), po);
					// Deletion stops at the first key that removes no row: keys before it were
					// already deleted and logged, and keys after it are not tried.
					if (result == 0) {
						DBDYDao.selectByID(ac.getConnection(), po);
						setMessage(ac, MessageService.getMessage("MSG_DEL_FAILURE", FUNC_NAME, k));
						super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete",
								MessageService.getMessage("MSG_DEL_FAILURE", FUNC_NAME));
						return 0;
					} else {
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete",
								MessageService.getMessage("MSG_DEL_SUCCESS", FUNC_NAME));
					}
				}
			}
		}
		// The overall success message is set only after every key has been deleted.
		setMessage(ac, MessageService.getMessage("MSG_DEL_SUCCESS", FUNC_NAME));
		return 88;
	}

	/**
	 * <b>方法名: goTo </b>
	 * <br> <b>描述: </b>详细
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int goTo(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);
		ac.setStringValue("FORMNAME", "com/elnolia/e9common/test/test_edit.html");
		DBDYPO po = new DBDYPO(TABLE_NAME, KEY_FIELD, ac.getHttpRequest());
		// A missing or empty FLDID opens a blank form in add mode, which needs rights level 2.
		if (key == null || "".equals(key)) {
			checkAuth(ac, AUTH_FUNC_NO, 2);
			po.setCmd("A");
		} else {
			DBDYPO[] pos = null;
			// When RESOURCE_AUTH is read, viewing an existing record needs only level 1 instead of
			// the update level 4.
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, AUTH_FUNC_NO, 1);
			} else {
				checkAuth(ac, AUTH_FUNC_NO, 4);
			}
			pos = DBDYDao.selectByID(ac.getConnection(), po);
			// The loaded row replaces the request-built record and is flagged U, so the form posts
			// back to save as an update.
			po = pos[0];
			po.setCmd("U");
		}
		// Stored as TB_FIELD_BEAN for the edit template to read.
		ac.setObjValue(TABLE_NAME + "_BEAN", po);
		return 1;
	}

	/**
	 * <b>方法名: test2 </b>
	 * <br> <b>描述: </b>详细
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int test2(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);
		// Same flow as goTo, but with the test_edit2 template and the bean stored under the plain
		// key BEAN.
		ac.setStringValue("FORMNAME", "com/elnolia/e9common/test/test_edit2.html");
		DBDYPO po = new DBDYPO(TABLE_NAME, KEY_FIELD, ac.getHttpRequest());
		if (key == null || "".equals(key)) {
			checkAuth(ac, AUTH_FUNC_NO, 2);
			po.setCmd("A");
		} else {
			DBDYPO[] pos = null;
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, AUTH_FUNC_NO, 1);
			} else {
				checkAuth(ac, AUTH_FUNC_NO, 4);
			}
			pos = DBDYDao.selectByID(ac.getConnection(), po);
			po = pos[0];
			po.setCmd("U");
		}
		ac.setObjValue("BEAN", po);
		return 1;
	}

	/**
	 * <b>方法名: test3 </b>
	 * <br> <b>描述: </b>详细
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int test3(ActionContext ac) throws Exception {
		String key = ac.getHttpRequest().getParameter(KEY_FIELD);
		// Same flow as test2, differing only in the test_edit3 template.
		ac.setStringValue("FORMNAME", "com/elnolia/e9common/test/test_edit3.html");
		DBDYPO po = new DBDYPO(TABLE_NAME, KEY_FIELD, ac.getHttpRequest());
		if (key == null || "".equals(key)) {
			checkAuth(ac, AUTH_FUNC_NO, 2);
			po.setCmd("A");
		} else {
			DBDYPO[] pos = null;
			if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
				checkAuth(ac, AUTH_FUNC_NO, 1);
			} else {
				checkAuth(ac, AUTH_FUNC_NO, 4);
			}
			pos = DBDYDao.selectByID(ac.getConnection(), po);
			po = pos[0];
			po.setCmd("U");
		}
		ac.setObjValue("BEAN", po);
		return 1;
	}

	/**
	 * <b>方法名: queryTplItem </b>
	 * <br> <b>Description: </b>查询模板项目
	 *
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int queryTplItem(ActionContext ac) throws Exception {

		StringBuffer sql = new StringBuffer();// 查询SQL
		String fldName = request.getParameter("FLDNAME");
		String tblType = request.getParameter("TBLTYPE");

		sql.append("SELECT * FROM TB_TPLITEM WHERE 1=1");

		// Empty strings give BusinessServices.order no default column or direction.
		sql.append(BusinessServices.order(ac, "", ""));
		super.querySql = sql.toString();

		// Unlike query, this handler runs commonQuery itself right after setting querySql.
		super.commonQuery(ac, true);

		return 88;
	}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		// Returns 1 without inserting anything.
		return 1;
	}
}
