/*
 * Serves a code-generation screen: it lists a schema's tables with their primary keys, and a
 * table's columns, as JSON, then renders Velocity templates from the submitted form into files on
 * disk. query and getTableInfo write JSON straight to the HTTP response. save gathers the shared
 * form fields into one DBDYPO and dispatches on GENTYPE to one of five gen methods. Each gen
 * method builds its own VelocityEngine rooted at this class's resource directory, fills a context
 * with info, colList, keyList, conList and sometimes tabList or dataList, merges one template and
 * hands the text to writeString, which creates missing directories and overwrites the target file.
 */
package com.elnolia.codegen.services;

import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;

@Service(name="platform.codegen",description="代码生成")
public class CodeGenServices extends BusinessServices {
    @Override
	public int init(ActionContext ac) throws Exception {
        // Returns 1 after naming the main page in FORMNAME; goTo uses the same pattern for the tab
        // pages.
        ac.setStringValue("FORMNAME", "com/elnolia/codegen/codegen_main.html");
        return 1;
	}

	/**
	 * Answers with a JSON array with one entry per table of the SCHEMA request parameter, each
	 * holding TABLE_SCHEMA, TABLE_NAME, TABLE_COMMENT and TABLE_KEY.
	 */
	public int query(ActionContext ac) throws Exception {
		String schema = ac.getHttpRequest().getParameter("SCHEMA");
		String catalog = ac.getConnection().getCatalog();

		// For connection type 2 the catalog is dropped, and getTables below receives the schema in
		// the catalog position, which is the reverse of the argument order used for other types.
		if (2 == DBConn.getConnectionType(true)) {
			catalog = null;
		}
		List<DBDYPO> list = new ArrayList<DBDYPO>();
		// A missing or empty SCHEMA still answers with the JSON of the empty list, so the client
		// gets an empty array rather than every table.
		if (StringUtils.isEmpty(schema)) {
			String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
			ac.getHttpResponse().getWriter().write(jsonString);
			return 88;
		}
		ResultSet rs = null;
	
		if (2 == DBConn.getConnectionType(true)) {
			rs = ac.getConnection().getMetaData()
					.getTables(schema, catalog, null, new String[]{"TABLE"});
		} 
		else {
			rs = ac.getConnection().getMetaData()
					.getTables(catalog, schema, null, new String[]{"TABLE"});
		}

		while (rs.next()){
			String tableName = rs.getString("TABLE_NAME");
			// Table names containing '$' are left out of the result.
			if (tableName.indexOf('$')<0) {
				DBDYPO po = new DBDYPO();
				po.set("TABLE_SCHEMA", schema);
				po.set("TABLE_NAME",rs.getString("TABLE_NAME"));
				// TABLE_COMMENT receives the table name as well, not the metadata REMARKS.
				po.set("TABLE_COMMENT",rs.getString("TABLE_NAME"));
				list.add(po);
			}
		}
		
		// Each listed table costs one more getPrimaryKeys metadata call.
		for (DBDYPO p :list) {
			String tabName = p.get("TABLE_NAME").toString();


			ResultSet keyRs = null;
			if (2 == DBConn.getConnectionType(true)) {
				// For type 2 the key lookup passes null catalog and schema, so it matches on the
				// table name alone.
				keyRs= ac.getConnection().getMetaData().getPrimaryKeys(null, null, tabName);
			}
			else {
				keyRs = ac.getConnection().getMetaData().getPrimaryKeys(
						ac.getConnection().getCatalog(), schema, tabName);
			}
			List<DBDYPO> keyList = new ArrayList<DBDYPO>();
			while (keyRs.next()){
				DBDYPO po = new DBDYPO();
				po.set("COLUMN_NAME", keyRs.getString("COLUMN_NAME"));
				keyList.add(po);
			}
	        // Keys ID and SEQ first build ",ID,SEQ", and the leading comma is then cut to give
	        // "ID,SEQ"; a table with no primary key keeps an empty string.
	        String colStr = "";
	        for(DBDYPO keyPo:keyList) {
	            String col = keyPo.get("COLUMN_NAME").toString();
	            colStr = colStr + "," + col; 
	        }
	        if (!"".equals(colStr)) {
	        	colStr = colStr.substring(1);
	        }
	        p.set("TABLE_KEY",colStr);
		}
		
		String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().write(jsonString);

		return 88;
	}

	/**
	 * Builds one DBDYPO from the shared form fields and dispatches on GENTYPE; a missing or
	 * unknown GENTYPE generates nothing and returns 88.
	 */
	public int save(ActionContext ac) throws Exception {
		String genType = ac.getHttpRequest().getParameter("GENTYPE");
		String path = ac.getHttpRequest().getParameter("M_PATH");
		String businessKey = ac.getHttpRequest().getParameter("M_BUSINESSKEY");
		String funcNo = ac.getHttpRequest().getParameter("M_FUNCNO");
		String dataNum = ac.getHttpRequest().getParameter("M_DATACOUNT");
		String key = ac.getHttpRequest().getParameter("M_KEY");
		String tableName = ac.getHttpRequest().getParameter("M_TABLENAME");
		String packageName = ac.getHttpRequest().getParameter("M_PACKAGE");
		DBDYPO po = new DBDYPO();
		po.set("PATH", path);
		po.set("BUSINESSKEY", businessKey);
		po.set("FUNCNO", funcNo);
		// A missing or empty M_DATACOUNT becomes "0", which genServices and genEdit read as no
		// sample rows.
		if (StringIsNullOrEmpty(dataNum)) {
			dataNum = "0";
		}
		po.set("DATACOUNT", dataNum);
		po.set("KEY", key);
		po.set("TABLENAME", tableName);
		po.set("PACKAGE", packageName);
		// ".service" is appended unless it already occurs anywhere in the name: com.a becomes
		// com.a.service, while com.a.service.x is kept. M_PACKAGE is required here because indexOf
		// is called on it directly.
		if (packageName.indexOf(".service")<0) {
			po.set("PACKAGE", packageName + ".service");
		}
		else {
			po.set("PACKAGE", packageName);
		}
		// These arrays come from repeated form fields and are read by index alongside FIELDNAME,
		// so each needs at least as many entries.
		String[] fieldName = ac.getHttpRequest().getParameterValues("FIELDNAME");
		String[] cnName = ac.getHttpRequest().getParameterValues("CNNAME");
		String[] data = ac.getHttpRequest().getParameterValues("DATA");		
		String[] con = ac.getHttpRequest().getParameterValues("CON");		
		//是否为空
		String[] nullable = ac.getHttpRequest().getParameterValues("IS_NULLABLE");
		//长度限定
		String[] colLength = ac.getHttpRequest().getParameterValues("COL_LENGTH");
		// Only genEdit receives the nullable and length arrays.
		if ("notabmain".equals(genType)){
			return genNotabmain(ac,po,fieldName,cnName,data,con);
		}
		else if ("hastabmain".equals(genType)) {
			return genHastabmain(ac,po,fieldName,cnName,data,con);
		}
		else if ("services".equals(genType)) {
			return genServices(ac,po,fieldName,cnName,data,con);
		}
		else if ("edit".equals(genType)) {
			return genEdit(ac,po,fieldName,cnName,data,con,nullable,colLength);
		}
		else if ("tab".equals(genType)) {
			return genTab(ac,po,fieldName,cnName,data,con);
		}

		return 88;
	}


	@Override
	public int delete(ActionContext ac) throws Exception {
		// Performs no work and returns 0.
		return 0;
	}
	
    public int goTo(ActionContext ac) throws Exception {
        // Every backslash in the web root path is doubled, so C:\app\ becomes C:\\app\\.
        ac.setStringValue("SYSPATH", ac.getHttpSession().getServletContext().getRealPath("/").replace("\\", "\\\\"));
        // The TAB parameter picks the page, e.g. TAB 2 gives codegen_main_tab2.html.
        ac.setStringValue("FORMNAME", "com/elnolia/codegen/codegen_main_tab"
                +ac.getHttpRequest().getParameter("TAB")+".html");
        return 1;
    }
	
	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		// Performs no work and returns 0.
		return 0;
	}
	
	/**
	 * 查询表的字段信息
	 * @param ac ActionContext
	 * @return 88
	 * @throws Exception
	 */
	public int getTableInfo(ActionContext ac) throws Exception {
		String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
		String schema = ac.getHttpRequest().getParameter("SCHEMA");
		String catalog = ac.getConnection().getCatalog();
		// For type 2 the catalog is null; otherwise it takes the schema value, so getColumns
		// receives the schema as both its catalog and schema-pattern arguments.
		if (2 == DBConn.getConnectionType(true)) {
			catalog = null;
		} else {
			catalog = schema;
		}
		
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			// Takes its own connection from DBConn instead of ac's, and the finally block returns
			// it through closeConnection.
			conn = DBConn.getConnection();
			// TABLE_NAME is passed as a JDBC name pattern, so '_' or '%' in it can match other
			// tables; the null column pattern matches every column.
			rs = conn.getMetaData().getColumns(schema, catalog, tableName, null);			
			List<DBDYPO> colList = new ArrayList<DBDYPO>();		
			while(rs.next()) {
				DBDYPO po = new DBDYPO();
				po.set("TABLE_NAME", rs.getString("TABLE_NAME"));
				po.set("TABLE_SCHEMA", schema);
				po.set("COLUMN_NAME", rs.getString("COLUMN_NAME"));
				po.set("COLUMN_COMMENT", rs.getString("REMARKS"));
				// IS_NULLABLE holds the JDBC NULLABLE code as text, not YES or NO; genEdit treats
				// "0" (columnNoNulls) as required.
				po.set("IS_NULLABLE", rs.getString("NULLABLE"));
				po.set("CHARACTER_MAXIMUM_LENGTH", rs.getString("COLUMN_SIZE"));
				colList.add(po);
			}		
			String jsonString = FastJsonUtil.dbdypoList2JsonString(colList);
	        ac.getHttpResponse().getWriter().write(jsonString);	
			return 88;
		}
		catch(Exception e) {
			// Failures are passed to MessageService and still return 88; nothing is written to the
			// response if the failure comes before the JSON write.
			MessageService.errString("", e);
			return 88;
		}
		finally {
			if (rs!=null) {
				rs.close();
			}
			DBConn.closeConnection(conn);
		}
	}

	/**
	 * Renders notab_main.vm into the file named by PATH from info, colList, keyList and conList.
	 */
	private int genNotabmain(ActionContext ac, DBDYPO po, String[] fieldName, String[] cnName, String[] data,
			String[] cons) throws Exception {
		Template template = null;
		try {
			VelocityEngine ve = new VelocityEngine();
			Properties properties = new Properties();
			// Templates load from the directory holding this class's compiled file; on Windows the
			// leading slash of a URL path such as /C:/app/ is dropped to give C:/app/ for the file
			// loader.
			String templatePath = this.getClass().getResource("").getPath();
			if ("\\".equals(File.separator)) {
				if (templatePath.startsWith("/")) {
					templatePath = templatePath.substring(1);
				}
			}
			properties.setProperty("file.resource.loader.path", templatePath);
			ve.init(properties);
			// Velocity.init sets up the static singleton engine, which is separate from ve; only
			// ve loads the template below.
			Velocity.init();
			VelocityContext context = new VelocityContext();
			context.put("info", po);

			List colList = new ArrayList();
			// Each entry upper-cases the field name and pairs it with cnName[i] and data[i]; a
			// shorter cnName or data array throws, and the catch reports failure.
			for(int i=0;i<fieldName.length;i++) {
					DBDYPO p = new DBDYPO();

					p.set("FIELDNAME", fieldName[i].toUpperCase());
					p.set("CNNAME", cnName[i]);
					p.set("DATA", data[i]);
					colList.add(p);
			}
			context.put("colList", colList);	
			
			List keyList = new ArrayList();
			String keyStr = po.get("KEY").toString();
			// KEY "ID,SEQ" gives [ID, SEQ]; an empty KEY gives a one-element list holding an empty
			// string.
			for(String key : keyStr.split(",")) {
				keyList.add(key);
			}
			context.put("keyList", keyList);
			
			List conList = new ArrayList();
			if (cons!=null) {
				for (String con : cons) {
					// Each CON value is read as key:name, so STATUS:State gives CONKEY STATUS and
					// CONNAME State; text after a second colon is dropped, and a value without a
					// colon throws.
					String[] conStrs = con.split(":");
					String conKey = conStrs[0];
					String conName = conStrs[1];

					DBDYPO p = new DBDYPO();
					p.set("CONKEY", conKey);
					p.set("CONNAME", conName);
					conList.add(p);
				}
			}
			context.put("conList", conList);
			

			
			template = ve.getTemplate("notab_main.vm", "utf-8");

			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			
			writeString(ac, sw,po.get("PATH").toString());
			this.setMessage(ac, "生成main成功");

			
		}
		catch (Exception exp) {
			// Any failure in loading, merging or writing ends here with the failure message; the
			// method returns 88 either way.
			this.setMessage(ac, "生成失败");
			exp.printStackTrace();
		}
		return 88;
	}
	
	
	/**
	 * Builds the same context as genNotabmain plus tabList, then renders hastab_main.vm to PATH.
	 */
	private int genHastabmain(ActionContext ac, DBDYPO po, String[] fieldName, String[] cnName, String[] data,
			String[] cons) throws Exception {
		Template template = null;
		try {
			VelocityEngine ve = new VelocityEngine();
			Properties properties = new Properties();
			String templatePath = this.getClass().getResource("").getPath();
			if ("\\".equals(File.separator)) {
				if (templatePath.startsWith("/")) {
					templatePath = templatePath.substring(1);
				}
			}
			properties.setProperty("file.resource.loader.path", templatePath);
			ve.init(properties);
			Velocity.init();
			VelocityContext context = new VelocityContext();
			context.put("info", po);

			List colList = new ArrayList();
			for(int i=0;i<fieldName.length;i++) {
					DBDYPO p = new DBDYPO();

					p.set("FIELDNAME", fieldName[i].toUpperCase());
					p.set("CNNAME", cnName[i]);
					p.set("DATA", data[i]);
					colList.add(p);
			}
			context.put("colList", colList);	
			
			List keyList = new ArrayList();
			String keyStr = po.get("KEY").toString();
			for(String key : keyStr.split(",")) {
				keyList.add(key);
			}
			context.put("keyList", keyList);
			
			List conList = new ArrayList();
			if (cons!=null) {
				for (String con : cons) {
					String[] conStrs = con.split(":");
					String conKey = conStrs[0];
					String conName = conStrs[1];

					DBDYPO p = new DBDYPO();
					p.set("CONKEY", conKey);
					p.set("CONNAME", conName);
					conList.add(p);
				}
			}
			context.put("conList", conList);
			
			String tabInfos = ac.getHttpRequest().getParameter("TABINFOS");
			List tabList = new ArrayList();
			// A missing or empty TABINFOS leaves tabList empty; "A,B" yields two entries with
			// TABNAME A and B.
			if (!StringIsNullOrEmpty(tabInfos)) {
				for (String tab : tabInfos.split(",")) {
					DBDYPO p = new DBDYPO();
					p.set("TABNAME", tab);
					tabList.add(p);
				}
			}
			context.put("tabList", tabList);
			template = ve.getTemplate("hastab_main.vm", "utf-8");

			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			writeString(ac, sw,po.get("PATH").toString());
			this.setMessage(ac, "生成main成功");

		}
		catch (Exception exp) {
			this.setMessage(ac, "生成失败");
			exp.printStackTrace();
		}
		return 88;
	}
	

	
	/**
	 * Renders services.vm to a .java file beside PATH, adding CLASSNAME, MAINFORM, TABFORM and
	 * EDITFORM to info and a dataList of sample rows to the context.
	 */
	private int genServices(ActionContext ac, DBDYPO po, String[] fieldName, String[] cnName, String[] data,
			String[] cons) throws Exception {
		
		Template template = null;
		try {
			VelocityEngine ve = new VelocityEngine();
			Properties properties = new Properties();
			String templatePath = this.getClass().getResource("").getPath();
			if ("\\".equals(File.separator)) {
				if (templatePath.startsWith("/")) {
					templatePath = templatePath.substring(1);
				}
			}
			properties.setProperty("file.resource.loader.path", templatePath);
			ve.init(properties);
			Velocity.init();
			VelocityContext context = new VelocityContext();
			

			// With PATH d:/src/userService.java, slashes become backslashes, the last segment
			// userService.java is cut at its first dot to userService, and the part before
			// "Service" (user) goes through StringUtil.formatClassName before Service is appended
			// again. A file name without "Service" makes indexOf return -1 and the substring
			// throws.
			String className = po.get("PATH").toString();
			className = className.replace("/", "\\");
			className = className.substring(className.lastIndexOf("\\") + 1).split("\\.")[0];
			
			po.set("CLASSNAME", className);
			className = className.substring(0, className.indexOf("Service"));
			className = StringUtil.formatClassName(className);
			className = className + "Service";
			po.set("CLASSNAME", className);
			po.set("MAINFORM", ac.getHttpRequest().getParameter("MAINFORM"));
			String mainForm = po.get("MAINFORM").toString();
			// MAINFORM a.html becomes a_tab"+tabid+".html, text that closes and reopens a quoted
			// string around tabid.
			String tabForm = mainForm.replace(".html", "_tab\"+tabid+\".html");
			po.set("TABFORM", tabForm);
			po.set("EDITFORM", ac.getHttpRequest().getParameter("EDITFORM"));
			
			context.put("info", po);

			List colList = new ArrayList();
			for(int i=0;i<fieldName.length;i++) {
					DBDYPO p = new DBDYPO();
					p.set("FIELDNAME", fieldName[i].toUpperCase());
					p.set("CNNAME", cnName[i]);
					p.set("DATA", data[i]);
					colList.add(p);
			}
			context.put("colList", colList);	
			
			List keyList = new ArrayList();
			String keyStr = po.get("KEY").toString();
			for(String key : keyStr.split(",")) {
				keyList.add(key);
			}
			context.put("keyList", keyList);
			
			List conList = new ArrayList();
			if (cons!=null) {
				for (String con : cons) {
					String[] conStrs = con.split(":");
					String conKey = conStrs[0];
					String conName = conStrs[1];

					DBDYPO p = new DBDYPO();
					p.set("CONKEY", conKey);
					// CONKEYVAR is the key passed through StringUtil.upcaseFirstLetter with "_" as
					// the separator.
					p.set("CONKEYVAR", StringUtil.upcaseFirstLetter(conKey,"_"));
					p.set("CONNAME", conName);
					conList.add(p);
				}
			}
			context.put("conList", conList);
			
			List dataList = new ArrayList();
			// DATACOUNT is compared as the string "0"; any other value must parse as an int, and
			// that many identical rows are built, each keyed by TABLENAME and KEY and mapping
			// every raw field name to its DATA value, or to a single space when DATA is empty.
			if (!"0".equals(po.get("DATACOUNT"))) {
				for(int i = 0;i<Integer.parseInt(po.get("DATACOUNT").toString());i++) {
					DBDYPO p = new DBDYPO(po.get("TABLENAME").toString(),po.get("KEY").toString());
					for(int j =0;j<fieldName.length;j++) {
						p.set(fieldName[j],(data[j]!=null && !"".equals(data[j])?data[j]:" ") );
					}
					dataList.add(p);
				}
			}
			context.put("dataList", dataList);	
			
			template = ve.getTemplate("services.vm", "utf-8");

			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			// The output is PATH's directory plus the class name and .java; if PATH holds no
			// File.separator the prefix is empty and the file is className.java relative to the
			// working directory.
			String path = po.get("PATH").toString().substring(0,po.get("PATH").toString().lastIndexOf(File.separator) + 1) + className + ".java";
			writeString(ac,sw,path);
			this.setMessage(ac, "生成Service成功");

		}
		catch (Exception exp) {
			this.setMessage(ac, "生成失败");
			exp.printStackTrace();
		}
		
		return 88;
	}
	

	/**
	 * Renders an edit page to PATH, adding to each column a VALIDATESTR built from its nullability
	 * and length.
	 */
	private int genEdit(ActionContext ac, DBDYPO po, String[] fieldName,String[] cnName, String[] data,
			String[] cons, String[] nullable, String[] colLength) throws Exception {
		String colNum = ac.getHttpRequest().getParameter("COLNUMS");
		Template template = null;
		try {
			VelocityEngine ve = new VelocityEngine();
			Properties properties = new Properties();
			String templatePath = this.getClass().getResource("").getPath();
			if ("\\".equals(File.separator)) {
				if (templatePath.startsWith("/")) {
					templatePath = templatePath.substring(1);
				}
			}
			properties.setProperty("file.resource.loader.path", templatePath);
			ve.init(properties);
			Velocity.init();
			VelocityContext context = new VelocityContext();

			String className = po.get("PATH").toString();
			className = className.replace("/", "\\");
			className = className.substring(className.lastIndexOf("\\") + 1).split("\\.")[0];
			
			po.set("CLASSNAME", className);
			po.set("MAINFORM", ac.getHttpRequest().getParameter("MAINFORM"));
			po.set("EDITFORM", ac.getHttpRequest().getParameter("EDITFORM"));
			
			context.put("info", po);

			List colList = new ArrayList();
			for(int i=0;i<fieldName.length;i++) {
					DBDYPO p = new DBDYPO();
					p.set("FIELDNAME", fieldName[i].toUpperCase());
					p.set("CNNAME", cnName[i]);
					p.set("DATA", data[i]);
					StringBuilder validatestr = new StringBuilder("validate=\"");
					StringBuilder str = new StringBuilder("");
					// A column is required when its nullable value is NO or 0; the nullable and
					// colLength arrays must cover every FIELDNAME index.
					if(StringUtils.isNotEmpty(nullable[i]) && ("NO".equals(nullable[i])||"0".equals(nullable[i]))) {
						str.append(",required");
					}
					// Lengths from 2 to 100 add maxSize: NULLABLE 0 with length 50 gives
					// validate="required,maxSize[50]", while a nullable column of length 4000 gets
					// a single space. A non-numeric length throws and fails the whole generation.
					if(StringUtils.isNotEmpty(colLength[i]) && Integer.valueOf(colLength[i])>1 && Integer.valueOf(colLength[i])<=100) {
						str.append(",maxSize["+colLength[i]+"]");
					}
					if(StringUtils.isNotEmpty(str.toString())) {
						validatestr.append(str.substring(1));
						validatestr.append("\"");	
						// The StringBuilder itself is stored, and the template renders it through
						// toString.
						p.set("VALIDATESTR", validatestr);
					}else {
						p.set("VALIDATESTR", " ");
					}

					colList.add(p);
			}
			context.put("colList", colList);	
			
			List keyList = new ArrayList();
			String keyStr = po.get("KEY").toString();
			for(String key : keyStr.split(",")) {
				keyList.add(key);
			}
			context.put("keyList", keyList);
			
			List conList = new ArrayList();
			if (cons!=null) {
				for (String con : cons) {
					String[] conStrs = con.split(":");
					String conKey = conStrs[0];
					String conName = conStrs[1];

					DBDYPO p = new DBDYPO();
					p.set("CONKEY", conKey);
					p.set("CONNAME", conName);
					conList.add(p);
				}
			}
			context.put("conList", conList);
			
			List dataList = new ArrayList();
			if (!"0".equals(po.get("DATACOUNT"))) {
				for(int i = 0;i<Integer.parseInt(po.get("DATACOUNT").toString());i++) {
					DBDYPO p = new DBDYPO(po.get("TABLENAME").toString(),po.get("KEY").toString());
					for(int j =0;j<fieldName.length;j++) {
						p.set(fieldName[j],(data[j]!=null && !"".equals(data[j])?data[j]:" ") );
					}
					dataList.add(p);
				}
			}
			context.put("dataList", dataList);	
			

			// COLNUMS "1" selects edit1.vm; any other value, including none, selects edit2.vm.
			if ("1".equals(colNum)) {
				template = ve.getTemplate("edit1.vm", "utf-8");
			}
			else {
				template = ve.getTemplate("edit2.vm", "utf-8");
			}

			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			writeString(ac, sw,po.get("PATH").toString());
			this.setMessage(ac, "生成Edit成功");

		}
		catch (Exception exp) {
			this.setMessage(ac, "生成失败");
			exp.printStackTrace();
		}
		return 88;
	}
	

	/**
	 * Builds the same context as genHastabmain, including tabList from TABINFOS, and renders
	 * tab.vm to PATH.
	 */
	private int genTab(ActionContext ac, DBDYPO po, String[] fieldName, String[] cnName, String[] data,
			String[] cons) throws Exception {
		Template template = null;
		try {
			VelocityEngine ve = new VelocityEngine();
			Properties properties = new Properties();
			String templatePath = this.getClass().getResource("").getPath();
			if ("\\".equals(File.separator)) {
				if (templatePath.startsWith("/")) {
					templatePath = templatePath.substring(1);
				}
			}
			properties.setProperty("file.resource.loader.path", templatePath);
			ve.init(properties);
			Velocity.init();
			VelocityContext context = new VelocityContext();
			context.put("info", po);

			List colList = new ArrayList();
			for(int i=0;i<fieldName.length;i++) {
					DBDYPO p = new DBDYPO();

					p.set("FIELDNAME", fieldName[i].toUpperCase());
					p.set("CNNAME", cnName[i]);
					p.set("DATA", data[i]);
					colList.add(p);
			}
			context.put("colList", colList);	
			
			List keyList = new ArrayList();
			String keyStr = po.get("KEY").toString();
			for(String key : keyStr.split(",")) {
				keyList.add(key);
			}
			context.put("keyList", keyList);
			
			List conList = new ArrayList();
			if (cons!=null) {
				for (String con : cons) {
					String[] conStrs = con.split(":");
					String conKey = conStrs[0];
					String conName = conStrs[1];

					DBDYPO p = new DBDYPO();
					p.set("CONKEY", conKey);
					p.set("CONNAME", conName);
					conList.add(p);
				}
			}
			context.put("conList", conList);
			
			String tabInfos = ac.getHttpRequest().getParameter("TABINFOS");
			List tabList = new ArrayList();
			if (!StringIsNullOrEmpty(tabInfos)) {
				for (String tab : tabInfos.split(",")) {
					DBDYPO p = new DBDYPO();
					p.set("TABNAME", tab);
					tabList.add(p);
				}
			}
			context.put("tabList", tabList);
			template = ve.getTemplate("tab.vm", "utf-8");

			StringWriter sw = new StringWriter();
			template.merge(context, sw);
			
			writeString(ac,sw,po.get("PATH").toString());
			this.setMessage(ac, "生成Tab成功");

		}
		catch (Exception exp) {
			this.setMessage(ac, "生成失败");
			exp.printStackTrace();
		}
		
		return 88;
	}
	
	/**
	 * Converts slashes to the platform separator, creates missing parent directories and
	 * overwrites the file with the rendered text.
	 */
	private void writeString(ActionContext ac, StringWriter sw,String file) throws Exception {
		PrintWriter print;
		file = file.replace("/", File.separator);
		// The path must contain a separator; otherwise lastIndexOf returns -1 and substring
		// throws.
		String dir = file.substring(0,file.lastIndexOf(File.separator));
		File fileDir = new File(dir);
		if(!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// FileWriter writes in the platform default charset, while the templates are read as
		// UTF-8.
		print = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		
		print.write(sw.toString());

		print.close();
	}
	
}
