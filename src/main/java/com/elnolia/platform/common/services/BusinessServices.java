/*
 * Base class for request services. performExecute looks up the public method named by the
 * context's BUSINESS_METHOD, calls it, then builds the response from the state that method left
 * behind. If exportDataList is set, it is written as an .xls download. Otherwise, a result of 88
 * with querySql set and no earlier commonQuery runs the grid query. Subclasses can register
 * code-to-name rules and a JSON post-processing method before that query runs.
 */
package com.elnolia.platform.common.services;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.BusinessLog;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.GenID;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.system.OpBase;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.frameext.simpledb.page.JdbcPage;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

/**
 * 业务服务基类：按请求的方法名调用服务方法；查询方法留下的 querySql 由 commonQuery 分页、排序、代码转名称后以JSON输出；
 * insertExportData 填好的 exportDataList 以 .xls 输出。
 */
public abstract class BusinessServices extends ActionImp {

	protected HttpServletRequest request;
	protected DBDYPO po;
	protected UserBean userpo;
	protected String pid;
	/**
	 * SQL left by a query method; commonQuery pages it and writes the result.
	 */
	protected String querySql;
	/**
	 * When false, commonQuery reads all rows and Total is the row count.
	 */
	protected boolean isPage = true;
	/**
	 * Name of a public method of the subclass that takes and returns a String; it receives the
	 * JSON text before output.
	 */
	protected String handleJsonStringMethod;
	protected String excelKey;
	/**
	 * When this is non-null after the service method, the response becomes the spreadsheet
	 * whatever the method returned.
	 */
	protected List<DBDYPO> exportDataList;

	/** 查询结果的代码转名称规则：列名与代码->名称 */
	private final List<Object[]> nameCodeConverts = new ArrayList<Object[]>();
	/**
	 * Set by commonQuery so that performExecute does not write the grid a second time.
	 */
	private boolean queried;

	public BusinessServices() {
	}

	public abstract int init(ActionContext ac) throws Exception;

	public abstract int save(ActionContext ac) throws Exception;

	public abstract int query(ActionContext ac) throws Exception;

	public abstract int delete(ActionContext ac) throws Exception;

	public abstract int goTo(ActionContext ac) throws Exception;

	public abstract int insertExportData(ActionContext ac) throws Exception;

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		request = ac.getHttpRequest();
		// The method must be public and take exactly an ActionContext, or getMethod throws
		// NoSuchMethodException; its int return is unboxed below.
		Method m = getClass().getMethod(ac.getStringValue("BUSINESS_METHOD"), ActionContext.class);
		int result;
		try {
			result = (Integer) m.invoke(this, ac);
		} catch (InvocationTargetException e) {
			// Unwraps the service's own exception so callers see it directly; an Error cause
			// leaves the InvocationTargetException as thrown.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		if (exportDataList != null) {
			writeExcel(ac);
			// 88 is returned once the file is written, whatever the method's own result was.
			return 88;
		}
		if (result == 88 && querySql != null && !queried) {
			commonQuery(ac, true);
		}
		return result;
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {
		logger.error(getClass().getSimpleName(), e);
	}

	/** 拼进SQL的表名、列名（可带库名前缀）：只许字母、数字、下划线和点，否则拒绝 */
	public static String sqlName(String name) throws Exception {
		// Accepts only names made of letters, digits, '_', '$' and '.', such as DB.TABLE; anything
		// else, including null, throws.
		if (name == null || !name.matches("[A-Za-z0-9_$.]+")) {
			throw new Exception("名称不合法：" + name);
		}
		return name;
	}

	/** 检查当前操作员对功能 funcNo 是否有权限 right（1查看 2增加 4修改 8删除 16授权 32分配用户），超级管理员总是通过 */
	public void checkAuth(ActionContext ac, String funcNo, int right) throws Exception {
		String opno = SessionUtil.getOpno(ac);
		if (Constants.SUPER_USER_NAME.equals(opno)) {
			return;
		}
		Integer val = opno == null ? null : loadAuthMap(ac.getConnection(), opno).get(funcNo);
		// All bits of right must be present: RIGHTVAL 6 (2|4) passes right 4, while 3 fails
		// because 3 & 4 is 0; a function with no row fails too.
		if (val == null || (val & right) != right) {
			throw new Exception("没有权限：" + funcNo);
		}
	}

	/** 操作员自己的和他的角色的权限：FUNCNO -> RIGHTVAL */
	public static Map<String, Integer> loadAuthMap(Connection conn, String opno) throws SQLException {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// RIGHTS has two placeholders, and both take the operator number.
		for (DBDYPO row : DBHelper.query(conn, OpBase.RIGHTS, opno, opno)) {
			String funcNo = row.get("FUNCNO").toString();
			int val = row.get("RIGHTVAL") == null ? 0 : Integer.parseInt(row.get("RIGHTVAL").toString());
			// Duplicate function rows from roles and own rights are OR-ed, so 1 from a role and 4
			// of its own give 5; a null RIGHTVAL counts as 0.
			map.put(funcNo, map.containsKey(funcNo) ? map.get(funcNo) | val : val);
		}
		return map;
	}

	/** 写一行业务日志 */
	public void log(ActionContext ac, String level, String logType, String table, String recordId, String operation, String content) {
		BusinessLog.log(ac, level, logType, table, recordId, operation, content);
	}

	/** 表格请求的排序（sidx、sord），否则按默认值 */
	public static String order(ActionContext ac, String defCol, String defDir) {
		String col = ac.getHttpRequest().getParameter("sidx");
		String dir = ac.getHttpRequest().getParameter("sord");
		// sord is used only together with sidx; without sidx, both defaults apply.
		if (col == null || col.length() == 0) {
			col = defCol;
			dir = defDir;
		}
		// A column outside the pattern yields "", so no ORDER BY is appended rather than an error
		// being thrown.
		if (col == null || !col.matches("[A-Za-z0-9_.]+")) {
			return "";
		}
		// Any direction other than "desc" (in any case) sorts ascending.
		return " ORDER BY " + col + ("desc".equalsIgnoreCase(dir) ? " desc" : " asc");
	}

	public void addNameCodeConvert(String column, DBDYPO codeToName, String mode) {
		nameCodeConverts.add(new Object[] { column, codeToName });
	}

	public void addNameCodeConvert(String column, String[] codes, String[] names, String mode) {
		DBDYPO codeToName = new DBDYPO();
		// names needs at least as many entries as codes, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < codes.length; i++) {
			codeToName.set(codes[i], names[i]);
		}
		addNameCodeConvert(column, codeToName, mode);
	}

	public void setMessage(ActionContext ac, String message) {
		ac.setStringValue("MESSAGE", message);
	}

	/** 执行 querySql（分页时按请求的页），代码转名称，经 handleJsonStringMethod，输出 {"Rows":[...],"Total":n} */
	public void commonQuery(ActionContext ac, boolean convert) throws Exception {
		// Set first, so even a failing query is not rerun by performExecute.
		queried = true;
		List<DBDYPO> rows;
		int total;
		if (isPage) {
			// The page number and size come from the request parameters page and pagesize/rows,
			// via BaseConstants.
			JdbcPage page = DBDYDao.select2JdbcPage(ac.getConnection(), querySql, BaseConstants.getQueryPageNumber(ac),
					BaseConstants.getQueryPageSize(ac));
			rows = page.getThisPageList();
			total = page.getTotalCount();
		} else {
			rows = DBDYDao.selectBySQL2List(ac.getConnection(), querySql);
			total = rows.size();
		}
		for (DBDYPO row : rows) {
			for (Object[] rule : nameCodeConverts) {
				Object code = row.get((String) rule[0]);
				Object name = code == null ? null : ((DBDYPO) rule[1]).get(code.toString());
				// Codes without a mapping keep their value; a later rule on the same column sees
				// the name set by an earlier one.
				if (name != null) {
					row.set((String) rule[0], name);
				}
			}
		}
		Map<String, Object> grid = new LinkedHashMap<String, Object>();
		grid.put("Rows", FastJsonUtil.rows(rows));
		grid.put("Total", total);
		String json = FastJsonUtil.toJson(grid);
		if (handleJsonStringMethod != null) {
			// The named method must be public with one String parameter, and its return value
			// replaces the JSON text.
			json = (String) getClass().getMethod(handleJsonStringMethod, String.class).invoke(this, json);
		}
		ac.getHttpResponse().getWriter().print(json);
	}

	/** 主键未改变（每个主键等于请求参数 OLD<主键>，或没有该参数）时为true */
	public boolean checkKeyUpdate(HttpServletRequest request, DBDYPO po) {
		for (String key : po.getKeyFields()) {
			String old = request.getParameter("OLD" + key);
			Object now = po.get(key);
			// A missing or empty OLD parameter counts as unchanged; e.g. OLDOPNO "a" with OPNO "b"
			// returns false.
			if (old != null && old.length() > 0 && !old.equals(now == null ? null : now.toString())) {
				return false;
			}
		}
		return true;
	}

	/** 先执行 sqls（把子表从旧主键移到新主键），再把 OLD<主键> 所在的行更新为 po 的值 */
	public int saveWithKeyUpdate(ActionContext ac, String[] sqls, DBDYPO po) throws Exception {
		for (int i = 0; sqls != null && i < sqls.length; i++) {
			// Stops at the first statement that changes no rows and returns 0 without updating po;
			// statements already executed are not undone here.
			if (DBOperate.execute(ac.getConnection(), sqls[i]) == 0) {
				return 0;
			}
		}
		return DBDYDao.update(ac.getConnection(), po);
	}

	/** 请求参数复制到上下文，供下一页面使用 */
	public void setRequestToActionContext(ActionContext ac) {
		for (Enumeration<String> e = ac.getHttpRequest().getParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			// getParameter gives only the first value of a repeated parameter.
			ac.setStringValue(name, ac.getHttpRequest().getParameter(name));
		}
	}

	public String genIdString(String prefix, int length) {
		return GenID.genIdString(prefix, length);
	}

	/** 序列的下一个值 */
	public Object getSequence(Connection conn, String seqName) throws Exception {
		// The name is concatenated into NEXTVAL(...), so it is limited to letters, digits, '_' and
		// '.'.
		if (!seqName.matches("[A-Za-z0-9_.]+")) {
			throw new IllegalArgumentException(seqName);
		}
		return DBHelper.query(conn, "SELECT NEXTVAL(" + seqName + ") AS SEQ").get(0).get("SEQ");
	}

	public boolean StringIsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public boolean StringIsNullOrEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	public HashMap<String, String> getOperateLog() {
		return operateLog;
	}

	/** 文件内容的Base64，文件不存在时为"" */
	public String convertToBase64(String filePath) throws Exception {
		// A null path becomes an empty File, which is not a file, so "" is returned.
		File f = new File(filePath == null ? "" : filePath);
		if (!f.isFile()) {
			return "";
		}
		return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
	}

	/** 增加人与时间 */
	public DBDYPO setAddInfo(ActionContext ac, DBDYPO po) {
		// Sets the same OPNO and OPTIME fields as an update does.
		return setUpdateInfo(ac, po);
	}

	/** 修改人与时间 */
	public DBDYPO setUpdateInfo(ActionContext ac, DBDYPO po) {
		po.set("OPNO", SessionUtil.getOpno(ac));
		po.set("OPTIME", new Timestamp(System.currentTimeMillis()));
		return po;
	}

	public UserBean getSessionUser(ActionContext ac) {
		return (UserBean) ac.getObjValue("SESSION_USER_BEAN");
	}

	/** 把请求中名为 fileParam 的上传文件存到附件目录（系统参数4）下，并记一行 TB_ATTACHFILE */
	public void saveAttachFile(ActionContext ac, String fileParam, String recId, String table) throws Exception {
		// Only multipart requests are read; for other requests, or a missing or empty part,
		// nothing is stored.
		Part part = ac.getHttpRequest().getContentType() != null
				&& ac.getHttpRequest().getContentType().startsWith("multipart/") ? ac.getHttpRequest().getPart(fileParam) : null;
		if (part == null || part.getSize() == 0) {
			return;
		}
		// getName keeps only the last path element of the client's file name.
		String name = new File(part.getSubmittedFileName()).getName();
		String attachId = GenID.genIdString("A", 32);
		// The stored path is relative: <table>/<attachId>_<name> under the directory held in
		// system parameter "4", and the same relative path goes into ATTACHPATH.
		String path = table + "/" + attachId + "_" + name;
		File file = new File(BaseConstants.getGlobalValue("4"), path);
		file.getParentFile().mkdirs();
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		DBDYPO attach = new DBDYPO("TB_ATTACHFILE", "ATTACH_ID");
		attach.set("ATTACH_ID", attachId);
		attach.set("TABLENAME", table);
		attach.set("REC_ID", recId);
		attach.set("ATTACHTYPE", fileParam);
		attach.set("ATTACHNAME", name);
		attach.set("ATTACHPATH", path);
		attach.set("NANOTIME", System.nanoTime());
		// The row is inserted after the file is written; an insert that affects 0 rows throws.
		if (DBDYDao.insert(ac.getConnection(), attach) == 0) {
			throw new Exception("保存附件失败：" + name);
		}
	}

	/** exportDataList 写成 .xls：每个 TABSEQ 一页，update 行在前，insert 行在后，列为 CDATA1..n */
	private void writeExcel(ActionContext ac) throws Exception {
		// The TreeMap orders sheets by TABSEQ as text, so "10" comes before "2"; a missing TABSEQ
		// becomes a sheet named "null".
		Map<String, List<DBDYPO>> sheets = new TreeMap<String, List<DBDYPO>>();
		for (DBDYPO row : exportDataList) {
			String seq = String.valueOf(row.get("TABSEQ"));
			if (!sheets.containsKey(seq)) {
				sheets.put(seq, new ArrayList<DBDYPO>());
			}
			if ("update".equals(row.get("EXPORTTYPE"))) {
				// Inserting update rows at index 0 puts them before the insert rows, but in
				// reverse order of arrival.
				sheets.get(seq).add(0, row);
			} else {
				sheets.get(seq).add(row);
			}
		}
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HSSFWorkbook book = new HSSFWorkbook();
		for (Map.Entry<String, List<DBDYPO>> e : sheets.entrySet()) {
			HSSFSheet sheet = book.createSheet(e.getKey());
			int r = 0;
			for (DBDYPO row : e.getValue()) {
				HSSFRow xlsRow = sheet.createRow(r++);
				// Columns run CDATA1, CDATA2, ... and stop at the first missing index, so a gap
				// ends the row.
				for (int c = 1; row.getFieldList().contains("CDATA" + c); c++) {
					Object v = row.get("CDATA" + c);
					// Dates are formatted as yyyy-MM-dd HH:mm:ss, null becomes an empty cell and
					// any other value becomes text.
					xlsRow.createCell(c - 1).setCellValue(v == null ? "" : v instanceof java.util.Date ? time.format(v) : v.toString());
				}
			}
		}
		ac.getHttpResponse().setContentType("application/vnd.ms-excel");
		ac.getHttpResponse().setHeader("Content-Disposition", "attachment; filename=\"" + excelKey + ".xls\"");
		OutputStream out = ac.getHttpResponse().getOutputStream();
		book.write(out);
		book.close();
		out.flush();
	}
}
