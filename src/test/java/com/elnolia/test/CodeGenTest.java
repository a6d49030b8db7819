/*
 * Exercises the code generator through the channel. The first test creates TB_GEN_ONLY and checks
 * the table list and the column metadata. The second test calls save once per GENTYPE with a fixed
 * form of two columns, two tab titles and page paths, writing into a JUnit temporary folder. It
 * reads the files back and compiles the generated service with the JDK's system compiler against
 * the test classpath.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J51 browse the database's tables, J52 generate pages and a service that compiles. */
public class CodeGenTest extends ChannelTestBase {

	/**
	 * A new folder for each test, deleted afterwards, so files generated by different tests never
	 * mix.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void tablesAndTheirColumnsAreListed() throws Exception {
		MockHttpSession s = admin();
		// IF NOT EXISTS keeps the test repeatable, because the table outlives a run.
		exec("CREATE TABLE IF NOT EXISTS TB_GEN_ONLY (GEN_ID VARCHAR(32) PRIMARY KEY, GEN_NAME VARCHAR(40) NOT NULL COMMENT '名称')");
		assertTrue(run(s, "platform.codegen!init").getContentAsString().contains("代码生成"));
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "platform.codegen", "TAB", "2").getContentAsString().contains("gen.M_PATH.value"));
		// An empty SCHEMA answers an empty JSON array.
		assertEquals("[]", run(s, "platform.codegen!query", "SCHEMA", "").getContentAsString());
		JSONArray tables = JSON.parseArray(run(s, "platform.codegen!query", "SCHEMA", schema()).getContentAsString());
		JSONObject table = null;
		for (int i = 0; i < tables.size(); i++) {
			// The listing gives the table name in lower case, and the last matching row wins.
			table = "tb_gen_only".equals(tables.getJSONObject(i).get("TABLE_NAME")) ? tables.getJSONObject(i) : table;
		}
		assertEquals(schema(), table.get("TABLE_SCHEMA"));
		assertEquals("GEN_ID", table.get("TABLE_KEY"));
		JSONArray cols = JSON.parseArray(run(s, "platform.codegen!getTableInfo", "SCHEMA", schema(), "TABLE_NAME", "TB_GEN_ONLY").getContentAsString());
		// GEN_NAME is expected second, after the key. IS_NULLABLE comes back as "0" for a NOT NULL
		// column, and the length comes back as a string.
		assertEquals("GEN_NAME", cols.getJSONObject(1).get("COLUMN_NAME"));
		assertEquals("名称", cols.getJSONObject(1).get("COLUMN_COMMENT"));
		assertEquals("0", cols.getJSONObject(1).get("IS_NULLABLE"));
		assertEquals("40", cols.getJSONObject(1).get("CHARACTER_MAXIMUM_LENGTH"));
	}

	/**
	 * The extra params go first because a repeated name's first value is what getParameter
	 * returns. For example, passing MAINFORM null makes null the value seen instead of the fixed
	 * page path.
	 */
	private String gen(MockHttpSession s, String type, String file, String... more) throws Exception {
		// FIELDNAME through COL_LENGTH repeat once per column. gen_id is given in lower case, yet
		// the edit page is expected to show GEN_ID.
		String[] p = { "GENTYPE", type, "M_PATH", new File(dir.getRoot(), file).getPath(), "M_BUSINESSKEY", "gen.item", "M_FUNCNO", "gen.item",
				"M_KEY", "GEN_ID", "M_TABLENAME", "TB_GEN_ONLY", "M_PACKAGE", "com.elnolia.gen", "TABINFOS", "甲,乙",
				"MAINFORM", "com/elnolia/gen/item_main.html", "EDITFORM", "com/elnolia/gen/item_edit.html",
				"FIELDNAME", "gen_id", "CNNAME", "编号", "DATA", "", "IS_NULLABLE", "0", "COL_LENGTH", "32",
				"FIELDNAME", "GEN_NAME", "CNNAME", "名称", "DATA", "", "IS_NULLABLE", "1", "COL_LENGTH", "40", "CON", "GEN_NAME:名称" };
		String[] all = new String[p.length + more.length];
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(p, 0, all, more.length, p.length);
		return run(s, "platform.codegen!save", all).getContentAsString();
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pagesAndAServiceAreWrittenIntoTheFolderGivenAndTheServiceCompiles() throws Exception {
		MockHttpSession s = admin();
		// Each GENTYPE answers its own success text, and the main page must embed the search macro
		// with GEN_NAME as the search field and both columns listed.
		assertEquals("生成main成功", gen(s, "notabmain", "item_main.html"));
		assertTrue(read("item_main.html").contains("#search(\"gen.item\" \"query\" [\"GEN_NAME\"] [\"GEN_ID\", \"GEN_NAME\"])"));
		assertEquals("生成main成功", gen(s, "hastabmain", "item_tabs.html"));
		assertTrue(read("item_tabs.html").contains("BUSINESS_TYPE=gen.item&TAB=2\">乙</a>"));
		assertEquals("生成Tab成功", gen(s, "tab", "item_main_tab1.html"));
		// COLNUMS is the edit form's column count, and the required,maxSize[32] rule matches
		// IS_NULLABLE 0 and COL_LENGTH 32 of the key column.
		assertEquals("生成Edit成功", gen(s, "edit", "item_edit.html", "COLNUMS", "1"));
		assertTrue(read("item_edit.html").contains("<input name=\"GEN_ID\" value=\"#val($bean.get('GEN_ID'))\" validate=\"required,maxSize[32]\">"));
		assertEquals("生成Edit成功", gen(s, "edit", "item_edit2.html", "COLNUMS", "2"));
		assertEquals("生成Service成功", gen(s, "services", "item_Service.java"));
		// The service is written as ItemService.java in the folder, not under the M_PATH name
		// item_Service.java that was given.
		File java = new File(dir.getRoot(), "ItemService.java");
		assertTrue(read("ItemService.java").contains("\"com/elnolia/gen/item_main_tab\"+tabid+\".html\""));
		// Compiled into a new classes folder. Exit code 0 and a class file under
		// com/elnolia/gen/service show that the generated source and its package are valid.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.newFolder("classes").getPath(),
				"-cp", System.getProperty("java.class.path"), java.getPath());
		assertEquals(0, rc);
		assertTrue(new File(dir.getRoot(), "classes/com/elnolia/gen/service/ItemService.class").isFile());

		// With MAINFORM null taking precedence, generation fails, and an unknown GENTYPE answers
		// empty text.
		assertEquals("生成失败", gen(s, "services", "NoFormService.java", "MAINFORM", null));
		assertEquals("", gen(s, "other", "x.html"));
	}
}
