/*
 * Runs a web service for backing up and restoring database tables. query lists base tables with
 * their primary-key columns. backupData writes each chosen table, one page of rows per file, as
 * zipped serialized maps into a folder named timestamp_opNo under the configured backup root.
 * backHistory and backHistoryTable list folders and per-table sizes by parsing file names around
 * the last underscore. restoreData reads those files back into the tables, and delBackupFile
 * removes them. The static processMap, keyed by HTTP session id, carries progress that process()
 * reports while backupData or restoreData runs.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.frameext.simpledb.page.JdbcPage;
import com.xmzy.framework.context.ActionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * <b>系统数据备份功能</b>
 */
@Service(name = "sys.backup", description = "数据备份服务")
public class BackupServices extends BusinessServices {
	/**
	 * Set by backupData from the session user; only its operator number is used, as the suffix of
	 * the backup folder name.
	 */
	private UserBean userpo = null;
	private boolean isAdd = false;
	private String authFuncNo = "sys.backup";
	/**
	 * Plain static map shared by every request and session, holding the current table, table count
	 * and position for one running backup or restore per session id.
	 */
	private static Map<String, DBDYPO> processMap = new HashMap<>();

	// 页面初始化
	public int init(ActionContext ac) throws Exception {
		// The permission level differs per action: 1 for viewing, 2 for backup, 4 for restore and
		// 8 for deletion.
		checkAuth(ac, authFuncNo, 1);
		ac.setObjValue("tabLogo", authFuncNo);
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/backup_main.html");
		return 1;
	}

	// 保存数据
	public int save(ActionContext ac) throws Exception {
		return 88;
	}

	/**
	 * 查询： tab:0 情况 返回表格JSON数据 tab:1 情况 返回备份历史JSON数据
	 */
	public int query(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		String tab = ac.getHttpRequest().getParameter("TAB");
		// A missing TAB is treated like "0"; any value other than "0" or "1" writes nothing and
		// returns 88.
		if ("0".equals(tab) || tab == null) {
			StringBuffer sql = new StringBuffer();
			String schema = request.getParameter("SCHEMA");
			String tableName = request.getParameter("TABLENAME");
			sql.append("select " + "TABLE_SCHEMA," + "UPPER(TABLE_NAME) AS TABLE_NAME," + "TABLE_COMMENT"
					+ " from information_schema.TABLES" + " where TABLE_TYPE='BASE TABLE'");

			if (!StringIsNullOrEmpty(schema)) {
				sql.append(" AND TABLE_SCHEMA='" + escapeSql(schema) + "'");
			}
			if (!StringIsNullOrEmpty(tableName)) {
				// The name filter is uppercased and matched as a substring, so "user" becomes LIKE
				// '%USER%'.
				sql.append(" AND UPPER(TABLE_NAME) LIKE '%" + escapeSql(tableName.toUpperCase()) + "%'");
			}
			List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());

			/**
			 * 获取各个表的主键字段信息
			 */
			for (DBDYPO p : list) {
				String tabName = p.get("TABLE_NAME").toString();
				// One extra query per listed table fetches the columns of its PRIMARY constraint.
				DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(),
						"select COLUMN_NAME from information_schema.KEY_COLUMN_USAGE where CONSTRAINT_NAME='PRIMARY' and TABLE_SCHEMA='" + escapeSql(p.get("TABLE_SCHEMA").toString()) + "' and TABLE_NAME='" + escapeSql(tabName) + "'");
				// Joins the key columns with commas: ID and CODE give ",ID,CODE", then "ID,CODE"
				// after the leading comma is cut. A table without a primary key gets an empty
				// string.
				String colStr = "";
				for (DBDYPO pkRow : pos) {
					String col = pkRow.get("COLUMN_NAME").toString();
					colStr = colStr + "," + col;
				}
				if (!"".equals(colStr)) {
					colStr = colStr.substring(1);
				}
				p.set("TABLE_KEY", colStr);
			}
			String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
			ac.getHttpResponse().getWriter().write(jsonString);
		} else if ("1".equals(tab)) {
			return backHistory(ac);
		}
		return 88;
	}

	// 转义SQL字符串字面量中的单引号，null原样返回
	private static String escapeSql(String value) {
		// Doubles single quotes so a value can sit inside '...' literals, e.g. O'Brien becomes
		// O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	// 备份文件夹须在备份目录之内（不能是备份目录本身）
	private static void checkBackupDir(File dir) throws Exception {
		// Both paths are made absolute and normalized, so a name like "../x" resolves outside the
		// root and is rejected. The root itself is also rejected, so an empty folder name cannot
		// point a listing, restore or delete at the whole backup root.
		Path root = Paths.get(BaseConstants.getGlobalValue("3")).toAbsolutePath().normalize();
		Path path = dir.toPath().toAbsolutePath().normalize();
		if (!path.startsWith(root) || path.equals(root)) {
			throw new Exception("备份文件夹不在备份目录之内");
		}
	}

	// 以反引号引用SQL标识符（表名、字段名），内部反引号加倍
	private static String quoteIdentifier(String name) {
		// Wraps a name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	// 删除数据
	public int delete(ActionContext ac) throws Exception {
		return 88;
	}

	// 页面上的页签跳转到这个方法
	public int goTo(ActionContext ac) throws Exception {
		ac.setObjValue("tabLogo", authFuncNo);
		// The TAB value picks the template, e.g. TAB=1 loads backup_main_tab1.html.
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/backup_main_tab" + ac.getHttpRequest().getParameter("TAB") + ".html");
		return 1;
	}

	// 插入导出的数据
	public int insertExportData(ActionContext ac) throws Exception {
		return 1;
	}

	/**
	 * 备份/恢复数据时的实时进度
	 */
	public int process(ActionContext ac) throws Exception {
		JSONObject obj = new JSONObject();

		DBDYPO po = processMap.get(ac.getHttpSession().getId());
		// With no running job for this session, it reports 0 of 1 so the client sees an idle
		// state.
		if (po == null) {
			obj.put("tablename", "");
			obj.put("tablenums", "1");
			obj.put("currnum", "0");
		} else {
			obj.put("tablename", (po.get("TABLE") == null ? "" : po.get("TABLE")));
			obj.put("tablenums", (po.get("TABLENUMS") == null ? "0" : po.get("TABLENUMS")));
			obj.put("currnum", (po.get("CURRNUM") == null ? "0" : po.get("CURRNUM")));
		}
		ac.getHttpResponse().getWriter().print(obj.toString());
		return 88;
	}

	/**
	 * 备份数据
	 */
	public int backupData(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 2);
		userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
		String tableStr = ac.getHttpRequest().getParameter("TABLES");
		String keyStr = ac.getHttpRequest().getParameter("KEYS");

		// Tables and keys are matched by position. Splitting keys with limit -1 keeps empty
		// entries, so "ID::CODE" yields ID, an empty key and CODE for three tables. If there are
		// fewer key entries than tables, keys[keyIndex++] throws.
		String[] tables = tableStr.toUpperCase().split(",");
		String[] keys = keyStr.split(":", -1);
		int index = 1;

		String dir = BaseConstants.getGlobalValue("3");
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		// The folder name is a 14-digit timestamp, an underscore and the operator number.
		// backHistory reads the backer back from the text after the last underscore.
		String backupName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + (userpo.getSysUserPO().getOpNo());
		dir += backupName + File.separator;

		File file = new File(dir);
		file.mkdirs();

		int keyIndex = 0;
		for (String table : tables) {
			DBDYPO processPo = new DBDYPO();
			processPo.set("TABLE", table);
			processPo.set("TABLENUMS", tables.length);
			// CURRNUM counts from 1 here, and the entry is replaced before each table is read.
			processPo.set("CURRNUM", index++);
			processMap.put(ac.getHttpSession().getId(), processPo);

			String sql = "select * from " + quoteIdentifier(table);

			// The first page is fetched to learn the page count. Pages 2 through that count
			// follow, each in its own file. For example, 2500 rows with a page size of 1000 give
			// T_1.dat, T_2.dat and T_3.dat.
			JdbcPage jp = DBDYDao.select2JdbcPage(ac.getConnection(), sql, 1, Constants.BACKUP_PAGESIZE);
			int pageCount = jp.getLastPageNumber(); // 页数
			List<DBDYPO> list = jp.getThisPageList();
			String key = keys[keyIndex++];
			addKeyField(list, key);
			String path = dir + table + "_1" + ".dat";
			writeObject(ac, path, table, list);
			for (int pageIndex = 2; pageIndex <= pageCount; pageIndex++) {
				JdbcPage jp2 = DBDYDao.select2JdbcPage(ac.getConnection(), sql, pageIndex, Constants.BACKUP_PAGESIZE);
				List<DBDYPO> list2 = jp2.getThisPageList();
				int currentPage = jp2.getThisPageNumber();
				addKeyField(list2, key);
				path = dir + table + "_" + currentPage + ".dat";
				writeObject(ac, path, table, list2);
			}
		}
		// The progress entry is removed only after every table is written.
		processMap.remove(ac.getHttpSession().getId());
		setMessage(ac, "备份成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, "BACKUP", backupName, "backup", "备份成功!");
		return 88;
	}

	/**
	 * Stamps every row in place with its table's key list, so restoreData can build per-row delete
	 * conditions from the backup alone.
	 */
	private List<DBDYPO> addKeyField(List<DBDYPO> list, String key) {
		if (list == null)
			return list;
		for (DBDYPO po : list) {
			po.set("TABLE_KEY", key);
		}
		return list;
	}

	/**
	 * Writes one zip entry, "ucb.dat", holding a serialized map from table name to rows.
	 * restoreData reads the same entry and looks up the same key. Closing the object stream also
	 * finishes the zip stream.
	 */
	public int writeObject(ActionContext ac, String path, String table, List<DBDYPO> list) throws Exception {
		File file = new File(path);
		FileOutputStream fos = new FileOutputStream(file);
		ZipOutputStream zos = new ZipOutputStream(fos);
		zos.putNextEntry(new ZipEntry("ucb.dat"));
		ObjectOutputStream oos = new ObjectOutputStream(zos);
		Map<String, List<DBDYPO>> map = new HashMap<String, List<DBDYPO>>();
		map.put(table, list);
		oos.writeObject(map);
		oos.flush();
		oos.close();
		fos.close();
		return 1;
	}

	public int backHistory(ActionContext ac) throws Exception {
		String dirstr = BaseConstants.getGlobalValue("3");
		File dir = new File(dirstr);
		List<DBDYPO> list = new ArrayList<>();
		// Each entry directly under the backup root becomes one history row. A name without an
		// underscore yields the whole name as BACKER, because lastIndexOf returns -1.
		for (File file : dir.listFiles()) {
			String name = file.getName();
			String opno = name.substring(name.lastIndexOf("_") + 1);
			DBDYPO po = new DBDYPO();
			long time = file.lastModified();
			po.set("FILENAME", file.getName());
			// The time shown is the entry's last-modified time, not the timestamp in its name.
			po.set("BACKUP_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
			po.set("BACKER", opno);
			list.add(po);
		}

		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);
		return 88;
	}

	/**
	 * 判断表名那个 某个备份文件夹的某些表
	 */
	public int backHistoryTable(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 1);
		String tableName = request.getParameter("TABLENAME");
		String filename = ac.getHttpRequest().getParameter("FILENAME");

		String dirstr = BaseConstants.getGlobalValue("3");
		if (!dirstr.endsWith(File.separator)) {
			dirstr += File.separator;
		}
		dirstr += filename;
		File dir = new File(dirstr);
		checkBackupDir(dir);
		List<DBDYPO> list = new ArrayList<>();
		// 同一表文件合并 {表名:DBDYPO反馈结果}
		Map<String, DBDYPO> map = new HashMap<String, DBDYPO>();

		for (File file : dir.listFiles()) {
			String name = file.getName();
			// The table name is everything before the last underscore, so SYS_USER_2.dat gives
			// SYS_USER.
			String tablename = name.substring(0, name.lastIndexOf("_"));
			DBDYPO po = new DBDYPO();
			long time = file.lastModified();

			po.set("BACKUP_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
			po.set("TABLENAME", tablename);

			// Sizes of page files for the same table accumulate: a stored 400 plus a 700-byte file
			// gives 1100. Only tables that passed the filter are in the map.
			DBDYPO tpo = map.get(tablename);
			Long len = file.length();
			if (tpo != null) {
				String size = tpo.get("FILESIZE").toString();
				len = Long.valueOf(size) + file.length();
			}
			po.set("FILESIZE", len);

			// 表名包含tableName的表文件加入map
			if (tablename.indexOf(tableName) >= 0)
				map.put(tablename, po);
		}

		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
			String table = (String) iterator.next();
			DBDYPO po = map.get(table);
			Long size = Long.valueOf(po.get("FILESIZE").toString());
			// Values are in 1024 steps, e.g. 1100 becomes "1.07kb". Totals of 1 GiB or more keep
			// the raw byte count.
			if (size < (1024)) {
				po.set("FILESIZE", size + "byte");
			} else if (size < (1024 * 1024)) {
				DecimalFormat df = new DecimalFormat("#.00");
				po.set("FILESIZE", df.format(size.doubleValue() / 1024) + "kb");
			} else if (size < (1024 * 1024 * 1024)) {
				DecimalFormat df = new DecimalFormat("#.00");
				po.set("FILESIZE", df.format(size.doubleValue() / (1024 * 1024)) + "m");
			}

			list.add(po);
		}

		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().print(jsonString);
		return 88;
	}

	/*
	 * 根据备份历史恢复备份数据
	 */
	public int restoreData(ActionContext ac) throws Exception {
		// CMD "N" empties each table before inserting. "Y" deletes only rows whose keys match
		// backed-up rows. Any other value only inserts.
		checkAuth(ac, authFuncNo, 4);
		String cmd = ac.getHttpRequest().getParameter("CMD");
		String dir = ac.getHttpRequest().getParameter("DIRNAME");
		String filenameStr = ac.getHttpRequest().getParameter("TABLENAME");

		String dirstr = BaseConstants.getGlobalValue("3");
		if (!dirstr.endsWith(File.separator)) {
			dirstr += File.separator;
		}
		dirstr += dir;
		if (!dirstr.endsWith(File.separator)) {
			dirstr += File.separator;
		}
		File dataDir = new File(dirstr);
		checkBackupDir(dataDir);
		File[] tableFiles = dataDir.listFiles();
		List<File> restoreFileList = new ArrayList<>();
		// An empty TABLENAME restores every file in the folder. Otherwise files are chosen by the
		// prefix name + "_", so "USER" matches USER_1.dat and also USER_ROLE_1.dat.
		if (!"".equals(filenameStr)) {
			String[] filenames = filenameStr.split(",");

			for (String filename : filenames) {
				for (File f : tableFiles) {
					if (f.getName().indexOf(filename + "_") == 0) {
						restoreFileList.add(f);
					}
				}
			}
		} else {
			restoreFileList.addAll(Arrays.asList(tableFiles));
		}
		// Records tables already emptied, so a table split over several page files is deleted only
		// once, before its first page is inserted.
		Map<String, String> delMap = new HashMap<>();
		int index = 0;
		for (File file : restoreFileList) {

			ZipFile zfile = new ZipFile(file);

			// The table name from the file name is also the map key, since backupData used the
			// same uppercased name for both.
			String tableName = file.getName().substring(0, file.getName().lastIndexOf("_"));

			DBDYPO processPo = new DBDYPO();
			processPo.set("TABLE", tableName);
			processPo.set("TABLENUMS", restoreFileList.size());
			// Unlike backupData, the position here counts from 0.
			processPo.set("CURRNUM", index++);
			processMap.put(ac.getHttpSession().getId(), processPo);

			ZipEntry zipEntry = zfile.getEntry("ucb.dat");
			ObjectInputStream ois = new ObjectInputStream(zfile.getInputStream(zipEntry));
			Map<String, List<DBDYPO>> map = (Map<String, List<DBDYPO>>) ois.readObject();
			List<DBDYPO> list = map.get(tableName);
			ois.close();
			zfile.close();

			if ("N".equals(cmd)) {
				if (delMap.get(tableName) == null) {
					delMap.put(tableName, tableName);
					DBOperate.execute(ac.getConnection(), "DELETE FROM " + quoteIdentifier(tableName));
				}
			}

			if ("Y".equals(cmd) && list != null) {
				for (DBDYPO po : list) {
					// Builds one equality per key from the stamped TABLE_KEY, e.g. "ID,CODE" with
					// ID=5 and CODE=A gives DELETE FROM `T` where 1=1 and `ID` = '5' and `CODE` =
					// 'A'. With no key columns nothing is deleted.
					String keyFieldStr = po.get("TABLE_KEY").toString();
					String conditionStr = "";
					for (String key : keyFieldStr.split(",")) {
						if ("".equals(key))
							continue;
						Object obj = po.get(key);
						conditionStr += " and " + quoteIdentifier(key) + " = '" + escapeSql(String.valueOf(obj)) + "'";
					}
					if (StringUtils.isNotBlank(conditionStr)) {
						String delSql = "DELETE FROM " + quoteIdentifier(tableName) + " where 1=1" + conditionStr;
						DBOperate.execute(ac.getConnection(), delSql);
					}
				}
			}
			if (list != null) {
				for (DBDYPO po : list) {
					int result = DBDYDao.insert(ac.getConnection(), po);
					// The first insert that returns 0 stops the whole restore: the failure is
					// logged, the progress entry is kept, and 0 is returned.
					if (result == 0) {
						super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, "BACKUP", tableName, "restore", "还原表" + tableName + "失败!");
						return result;
					}
				}
			}
		}
		processMap.remove(ac.getHttpSession().getId());
		setMessage(ac, "还原成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, "BACKUP", dir, "restore", "还原成功!");
		return 88;
	}

	/**
	 * 删除备份历史
	 */
	public int delBackupFile(ActionContext ac) throws Exception {
		checkAuth(ac, authFuncNo, 8);
		String dir = ac.getHttpRequest().getParameter("DIRNAME");
		String filenameStr = ac.getHttpRequest().getParameter("TABLENAME");

		String dirstr = BaseConstants.getGlobalValue("3");
		if (!dirstr.endsWith(File.separator)) {
			dirstr += File.separator;
		}
		dirstr += dir;
		if (!dirstr.endsWith(File.separator)) {
			dirstr += File.separator;
		}
		File dataDir = new File(dirstr);
		checkBackupDir(dataDir);
		File[] tableFiles = dataDir.listFiles();
		List<File> deleteFileList = new ArrayList<>();
		// With table names given, only matching page files are deleted and the folder stays. With
		// none, every file is removed and then the folder itself.
		if (!"".equals(filenameStr)) {
			String[] filenames = filenameStr.split(",");

			for (String filename : filenames) {
				for (File f : tableFiles) {
					if (f.getName().indexOf(filename + "_") == 0) {
						deleteFileList.add(f);
						f.delete();
					}
				}
			}
		} else {
			for (File f : tableFiles) {
				f.delete();
			}
			// File.delete removes a directory only when it is empty, so this succeeds only if
			// every file above was deleted.
			dataDir.delete();
		}
		setMessage(ac, "删除成功");
		super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, "delete", dir, "delbackup", "删除备份成功!");
		return 88;
	}
}
