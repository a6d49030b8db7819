/*
 * Exercises the form-building services through the channel: field metadata, the table register,
 * templates and their items, the generic platform.form pages over any table, and the fmcis.test
 * form over TB_FIELD. Tests build table codes and names from System.nanoTime, so runs do not
 * collide. They create scratch tables with CREATE IF NOT EXISTS and check results both through the
 * services' replies and with direct SQL. Cache keys of the form <name>.LT are seeded before a save
 * or delete to show which entries the service evicts. The last tests check refusals for an
 * operator without rights and the name checks on table and column parameters.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.xmzy.frameext.cache.CachedFactory;

/** J43–J50: field metadata, the table register, templates and their items, custom forms, the test form. */
public class FormsTest extends ChannelTestBase {

	/**
	 * Adding nanoTime as a suffix gives names that are unlikely to repeat across runs, so inserts
	 * do not collide with rows left by earlier runs.
	 */
	private static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	/**
	 * Service replies come either as a bare JSON array or as a grid object holding Rows; both are
	 * returned as the array of rows.
	 */
	private static JSONArray list(MockHttpSession s, String serviceMethod, String... params) throws Exception {
		Object o = JSON.parse(text(s, serviceMethod, params));
		return o instanceof JSONArray ? (JSONArray) o : ((JSONObject) o).getJSONArray("Rows");
	}


	@Test
	public void metadataSaveKeepsItsUploadsAndClearsTheCachedTemplatesOfItsTable() throws Exception {
		MockHttpSession s = admin();
		// Two tables, so the cache check can show that only the saved table's entry goes.
		String table = unique("TT_"), other = unique("TT_");
		// Adds one list template per table, with TPLID, TPLNAME and TBLTYPE all equal to the table
		// code; ACTTYPE LT matches the .LT suffix of the cache keys below.
		exec("INSERT INTO TB_TPL (TPLID, TPLNAME, ACTTYPE, TBLTYPE) VALUES (?,?,'LT',?),(?,?,'LT',?)", table, table, table, other, other, other);
		// Seeds a cache entry for each table's list template; the save must drop the first and
		// keep the second.
		CachedFactory.getCached().put(table + ".LT", "items");
		CachedFactory.getCached().put(other + ".LT", "items");
		assertTrue(text(s, "form.metadata!init").contains("元数据"));
		assertTrue(goTo(s, "form.metadata", "FLDID", "", "TBLTYPE", table).contains("value=\"" + table + "\""));

		// Built by hand rather than through run, because the save carries a file part and so needs
		// a multipart request.
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/HttpChannel");
		req.setSession(s);
		req.setContentType("multipart/form-data; boundary=x");
		// CHECKRULE is sent twice; the saved row holds both values joined by a comma.
		for (String[] p : new String[][] { { "action", "COMMON_ACTION" }, { "BUSINESS_TYPE", "form.metadata!save" }, { "CMD", "A" },
				{ "TBLTYPE", table }, { "FLDNAME", "NAME" }, { "FLDCAPTION", "名称" }, { "DATATYPE", "VARCHAR" }, { "CHECKRULE", "required" },
				{ "CHECKRULE", "custom[integer]" } }) {
			req.addParameter(p[0], p[1]);
		}
		req.addPart(new MockPart("FILENAME1", "a.txt", "hello".getBytes("UTF-8")));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		CHANNEL.service(req, resp);
		assertEquals("元数据保存成功", resp.getContentAsString());
		// Saving a field of table evicts table.LT, while other.LT survives.
		assertNull(CachedFactory.getCached().get(table + ".LT"));
		assertNotNull(CachedFactory.getCached().get(other + ".LT"));

		// The reply shows display values: ENABLED and the VARCHAR data type come back as text
		// rather than codes, and the new FLDID starts with T.
		JSONObject row = list(s, "form.metadata!query", "TBLTYPE", table).getJSONObject(0);
		assertTrue(row.getString("FLDID").startsWith("T"));
		assertEquals("是", row.get("ENABLED"));
		assertEquals("字符", row.get("DATATYPE"));
		assertEquals("required,custom[integer]", row.get("CHECKRULE"));
		assertEquals(0, list(s, "form.metadata!query", "FLDCAPTION", "名称").size());
		// The upload FILENAME1 is recorded in TB_ATTACHFILE against the new field, with FILENAME1
		// as its ATTACHTYPE.
		String path = rows("SELECT ATTACHPATH FROM TB_ATTACHFILE WHERE REC_ID=? AND TABLENAME='TB_FIELD' AND ATTACHTYPE='FILENAME1'",
				row.getString("FLDID")).get(0).get("ATTACHPATH").toString();
		// ATTACHPATH is relative and resolves against the directory BaseConstants holds under key
		// 4.
		assertTrue(new File(BaseConstants.getGlobalValue("4"), path).isFile());

		assertEquals("元数据删除成功", text(s, "form.metadata!delete", "FLDID", row.getString("FLDID")));
		assertEquals(0, list(s, "form.metadata!query", "TBLTYPE", table).size());
	}

	@Test
	public void fieldListsOfATableComeFromTheMetadataAndFromTheDatabase() throws Exception {
		MockHttpSession s = admin();
		String table = unique("TT_");
		// A metadata row inserted directly, whose FLDID equals the table code.
		exec("INSERT INTO TB_FIELD (FLDID, TBLTYPE, FLDNAME, FLDCAPTION) VALUES (?,?,'CODE1','代码')", table, table);
		// queryMetadataByTable maps FLDNAME to CODE and FLDCAPTION to NAME; an empty table name
		// answers an empty string rather than a JSON array.
		assertEquals("[{\"CODE\":\"CODE1\",\"NAME\":\"代码\"}]", text(s, "form.metadata!queryMetadataByTable", "TABLE_NAME", table));
		assertEquals("", text(s, "form.metadata!queryMetadataByTable", "TABLE_NAME", ""));
		// queryFieldsByTable reads columns from the database for a schema-qualified name; index 1,
		// the second column of TB_METATABLE, is TABLECODE, a VARCHAR of size 64.
		JSONObject col = list(s, "form.metadata!queryFieldsByTable", "TABLE_NAME", schema() + ".TB_METATABLE").getJSONObject(1);
		assertEquals("TABLECODE", col.get("CODE"));
		assertEquals("VARCHAR", col.get("DATA_TYPE"));
		assertEquals(64, col.getIntValue("COLUMN_SIZE"));
	}

	@Test
	public void tableRegisterKeepsTablesAndShowsThemAsATree() throws Exception {
		MockHttpSession s = admin();
		String code = unique("TT_");
		assertTrue(text(s, "form.metatable!init").contains("表登记"));
		// An empty METATABLE_ID opens the add form.
		assertTrue(goTo(s, "form.metatable", "METATABLE_ID", "").contains("name=\"TABLESCHEMA\""));
		// CMD A with an empty id inserts, and the service issues the key, which the query below
		// shows to start with P.
		assertEquals("保存成功", text(s, "form.metatable!save", "CMD", "A", "METATABLE_ID", "", "TABLECODE", code, "TABLENAME", "表甲",
				"TABLESCHEMA", "S1"));
		String id = list(s, "form.metatable!query", "TABLECODE", code).getJSONObject(0).getString("METATABLE_ID");
		assertTrue(id.startsWith("P"));
		// The tree reply wires each node's click to setTableInfo, passing the code twice.
		assertTrue(text(s, "form.metatable!queryTableByTree").contains("\"click\":\"setTableInfo('" + code + "','" + code + "')\""));
		// CMD TAB with TABID 2 opens a tab page that carries the table code.
		assertTrue(goTo(s, "form.metatable", "CMD", "TAB", "TABID", "2", "TABLECODE", code).contains("value=\"" + code + "\""));
		// CMD U with the id found above changes the name in place, as the following goTo shows.
		assertEquals("保存成功", text(s, "form.metatable!save", "CMD", "U", "METATABLE_ID", id, "TABLECODE", code, "TABLENAME", "表乙",
				"TABLESCHEMA", "S1"));
		assertTrue(goTo(s, "form.metatable", "METATABLE_ID", id).contains("value=\"表乙\""));
		assertEquals("删除成功", text(s, "form.metatable!delete", "METATABLE_ID", id));
		assertEquals(0, list(s, "form.metatable!query", "TABLECODE", code).size());
	}

	@Test
	public void templateItemsAreReplacedAndClearTheTemplateCache() throws Exception {
		MockHttpSession s = admin();
		String name = unique("tpl.");
		assertTrue(text(s, "form.model!init").contains("模板"));
		// An empty TPLID opens the add form, prefilled with the TBLTYPE passed.
		assertTrue(goTo(s, "form.model", "TPLID", "", "TBLTYPE", "TT_X").contains("value=\"TT_X\""));
		assertEquals("保存成功", text(s, "form.model!save", "CMD", "A", "TPLID", "", "TPLNAME", name, "ACTTYPE", "LT", "TBLTYPE", "TT_X"));
		JSONObject tpl = list(s, "form.model!query", "TPLNAME", name).getJSONObject(0);
		// ACTTYPE LT comes back under its display name in query replies.
		assertEquals("列表", tpl.get("ACTTYPE"));
		String id = tpl.getString("TPLID");
		assertTrue(text(s, "form.model!popModel", "TBLTYPE", "TT_X").contains("value=\"TT_X\""));
		assertTrue(text(s, "form.model!gotoTemplate", "TPLID", id).contains("value=\"" + name + "\""));

		// Seeded under TPLNAME.LT, the key that saveTemplate is expected to evict.
		CachedFactory.getCached().put(name + ".LT", "items");
		// Two items; the first caption holds an ampersand, which loadTemplate returns as |and|.
		String items = "[{\"FLDNAME\":\"A\",\"ITEMTYPE\":\"key\",\"FLDCAPTION\":\"甲&乙\"},{\"FLDNAME\":\"B\",\"ITEMTYPE\":\"field\"}]";
		// Saving the same items twice and still reading back two shows that saveTemplate replaces
		// a template's items rather than appending to them.
		for (int i = 0; i < 2; i++) {
			assertEquals("模板保存成功", text(s, "form.model!saveTemplate", "TPLID", id, "TPLNAME", name, "ACTTYPE", "LT", "ITEM_DATA", items));
		}
		assertNull(CachedFactory.getCached().get(name + ".LT"));
		JSONArray saved = list(s, "form.model!loadTemplate", "TPLID", id);
		assertEquals(2, saved.size());
		assertTrue(saved.toString().contains("甲|and|乙"));

		// Reseeded so that the delete's eviction is tested apart from the save's.
		CachedFactory.getCached().put(name + ".LT", "items");
		assertEquals("删除成功", text(s, "form.model!delete", "TPLID", id));
		assertNull(CachedFactory.getCached().get(name + ".LT"));
		// Deleting the template also removes its items.
		assertEquals(0, list(s, "form.model!loadTemplate", "TPLID", id).size());
	}

	@Test
	public void customFormSaveInsertsWithANewKeyWhenTheKeyIsBlankAndUpdatesOtherwise() throws Exception {
		MockHttpSession s = admin();
		// Scratch table for the generic form, created only when absent, because two tests use it.
		exec("CREATE TABLE IF NOT EXISTS TB_CFT (ID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(50))");
		String name = unique("甲");
		assertTrue(text(s, "platform.form!init", "MODEL_KEY", "m.cft").contains("model('m.cft'"));
		assertTrue(text(s, "platform.form!goToTabMain", "MODEL_KEY", "m.cft").contains("goToEditTab"));
		// Shared prefix naming the table, the schema and the key column; concat appends each
		// call's column values.
		String[] save = { "TABLE_NAME", "TB_CFT", "TABLESCHEMA", schema(), "PRIMARYKEY", "ID" };
		// A blank TB_CFT.ID makes saveOneTable insert with a generated key, which is P followed by
		// 19 more characters, as the query by the unique name shows.
		assertEquals("保存成功", text(s, "platform.form!saveOneTable", concat(save, "TB_CFT.ID", "", "TB_CFT.NAME", name)));
		JSONArray found = list(s, "platform.form!query", "TABLE_NAME", "TB_CFT", "TB_CFT.NAME", name);
		assertEquals(1, found.size());
		String id = found.getJSONObject(0).getString("ID");
		assertTrue(id.startsWith("P") && id.length() == 20);

		// The same call with the found id updates that row rather than adding one.
		assertEquals("保存成功", text(s, "platform.form!saveOneTable", concat(save, "TB_CFT.ID", id, "TB_CFT.NAME", name + "改")));
		assertEquals(name + "改", rows("SELECT NAME FROM TB_CFT WHERE ID=?", id).get(0).get("NAME"));
		// goTo and delete name the table as TABLENAME and the key column as PRIMARYKEYCODE; goTo
		// then takes the value as PRIMARYKEYVALUE and delete as PRIMARYVALUE.
		String[] key = { "TABLENAME", "TB_CFT", "TABLESCHEMA", schema(), "PRIMARYKEYCODE", "ID" };
		assertTrue(text(s, "platform.form!goTo", concat(key, "PRIMARYKEYVALUE", id)).contains("value=\"" + name + "改\""));
		// The edit tab page embeds the selected key in the script variable V.
		assertTrue(text(s, "platform.form!goToEditTab", "SELECTED_KEY_VALUE", id).contains("var V = '" + id + "'"));
		assertEquals("删除成功", text(s, "platform.form!delete", concat(key, "PRIMARYVALUE", id)));
		assertEquals(0, rows("SELECT * FROM TB_CFT WHERE ID=?", id).size());
	}

	@Test
	public void childRecordsGetKeysFromTheTablesSequence() throws Exception {
		MockHttpSession s = admin();
		// Child table with a numeric key; the sequence below is named SEQ_ plus the table name.
		exec("CREATE TABLE IF NOT EXISTS TB_CFT_ITEM (ITEM_ID BIGINT PRIMARY KEY, CFT_ID VARCHAR(32), NOTE VARCHAR(50))");
		exec("CREATE SEQUENCE IF NOT EXISTS SEQ_TB_CFT_ITEM");
		String parent = unique("P");
		// The list page carries the parent key in a hidden input named FOREIGN_KEY_ plus the
		// column name.
		assertTrue(text(s, "platform.form!goToEditTabList", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY", "CFT_ID", "FOREIGN_KEY_VALUE", parent,
				"MODEL_KEY", "m.item").contains("name='FOREIGN_KEY_CFT_ID' value='" + parent + "'"));
		String[] save = { "TABLE_NAME", "TB_CFT_ITEM", "TABLESCHEMA", schema(), "PRIMARYKEY", "ITEM_ID", "TB_CFT_ITEM.CFT_ID", parent };
		// A blank ITEM_ID makes saveManyTable draw the key from the table's sequence.
		assertEquals("保存成功", text(s, "platform.form!saveManyTable", concat(save, "TB_CFT_ITEM.ITEM_ID", "", "TB_CFT_ITEM.NOTE", "一")));
		assertEquals("保存成功", text(s, "platform.form!saveManyTable", concat(save, "TB_CFT_ITEM.ITEM_ID", "", "TB_CFT_ITEM.NOTE", "二")));
		// FOREIGN_KEY_CFT_ID selects the children of parent; the two come back in key order with
		// consecutive keys, as checked next.
		JSONArray items = list(s, "platform.form!queryEditTabList", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY_CFT_ID", parent);
		assertEquals(2, items.size());
		long first = items.getJSONObject(0).getLongValue("ITEM_ID");
		assertEquals(first + 1, items.getJSONObject(1).getLongValue("ITEM_ID"));
		// An empty foreign key value lists nothing rather than every row.
		assertEquals(0, list(s, "platform.form!queryEditTabList", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY_CFT_ID", "").size());

		// A filled ITEM_ID updates the existing child.
		assertEquals("保存成功", text(s, "platform.form!saveManyTable", concat(save, "TB_CFT_ITEM.ITEM_ID", "" + first, "TB_CFT_ITEM.NOTE", "改")));
		String edit = text(s, "platform.form!goToEditTabEdit", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY", "ITEM_ID", "FOREIGN_KEY_VALUE", "" + first,
				"MODEL_KEY", "m.item");
		assertTrue(edit.contains("name=\"NOTE\" value=\"改\""));
		// With an empty FOREIGN_KEY_VALUE, the edit page opens blank, prefilled from other
		// parameters such as CFT_ID.
		assertTrue(text(s, "platform.form!goToEditTabEdit", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY", "ITEM_ID", "FOREIGN_KEY_VALUE", "",
				"CFT_ID", parent).contains("name=\"CFT_ID\" value=\"" + parent + "\""));
		// PRIMARYVALUE takes several keys separated by commas, here both children.
		assertEquals("删除成功", text(s, "platform.form!delete", "TABLENAME", "TB_CFT_ITEM", "TABLESCHEMA", schema(), "PRIMARYKEYCODE", "ITEM_ID",
				"PRIMARYVALUE", first + "," + (first + 1)));
		assertEquals(0, rows("SELECT * FROM TB_CFT_ITEM WHERE CFT_ID=?", parent).size());
	}

	@Test
	public void testFormSavesWithTheFieldSequenceAndReadsTheFmcisColumns() throws Exception {
		MockHttpSession s = admin();
		String table = unique("TT_");
		assertTrue(text(s, "fmcis.test!init").contains("测试表单"));
		assertTrue(goTo(s, "fmcis.test", "FLDID", "").contains("name=\"TB_FIELD.FLDNAME\""));
		// In fmcis.test the column parameters carry the TB_FIELD. prefix, and a blank FLDID
		// inserts with an all-digit key, as the match below checks, unlike the T-prefixed keys of
		// form.metadata.
		assertEquals("元数据保存成功", text(s, "fmcis.test!save", "CMD", "A", "TB_FIELD.FLDID", "", "TB_FIELD.TBLTYPE", table,
				"TB_FIELD.FLDNAME", "F1", "TB_FIELD.ORDIDX", "1"));
		String id = list(s, "fmcis.test!query", "TBLTYPE", table).getJSONObject(0).getString("FLDID");
		assertTrue(id.matches("\\d+"));
		// The update passes only the caption, yet test3 afterwards still shows the table code set
		// on insert.
		assertEquals("元数据保存成功", text(s, "fmcis.test!save", "CMD", "U", "TB_FIELD.FLDID", id, "TB_FIELD.FLDCAPTION", "字段一"));
		assertTrue(text(s, "fmcis.test!test2", "FLDID", id).contains("value=\"字段一\""));
		assertTrue(text(s, "fmcis.test!test3", "FLDID", id).contains("value=\"" + table + "\""));
		// TABLE_NAME x matches no metadata, yet F1 comes back, so this lookup is driven by
		// TBLTYPE.
		assertEquals("[{\"CODE\":\"F1\",\"NAME\":\"字段一\"}]", text(s, "fmcis.test!queryMetadataByTable", "TABLE_NAME", "x", "TBLTYPE", table));
		assertEquals("FLDID", list(s, "fmcis.test!queryFieldsByTable", "TABLE_NAME", "TB_FIELD").getJSONObject(0).get("CODE"));
		// Only checks that the reply parses to a row array, or to an object holding Rows; the
		// count is not fixed.
		assertNotNull(list(s, "fmcis.test!queryTplItem"));
		assertEquals("元数据删除成功", text(s, "fmcis.test!delete", "FLDID", id));
		assertFalse(text(s, "fmcis.test!query", "TBLTYPE", table).contains(id));
	}

	@Test
	public void operatorWithoutRightsCannotChangeTablesOrTemplatesNorReadColumns() throws Exception {
		MockHttpSession admin = admin();
		// An operator without granted rights; each refused call answers the no-rights text
		// followed by the function name.
		operator("norights19", "pw19", "1");
		MockHttpSession s = login("norights19", "pw19");
		String code = unique("TT_");
		assertEquals("没有权限：form.metatable", text(s, "form.metatable!save", "CMD", "A", "METATABLE_ID", "", "TABLECODE", code, "TABLENAME", "甲"));
		// The refused insert left no row, as checked through the admin session.
		assertEquals(0, list(admin, "form.metatable!query", "TABLECODE", code).size());
		// The admin creates the row that the operator then fails to update, open and delete;
		// TABLENAME stays 甲 after all three attempts.
		assertEquals("保存成功", text(admin, "form.metatable!save", "CMD", "A", "METATABLE_ID", "", "TABLECODE", code, "TABLENAME", "甲"));
		String id = list(admin, "form.metatable!query", "TABLECODE", code).getJSONObject(0).getString("METATABLE_ID");
		assertEquals("没有权限：form.metatable", text(s, "form.metatable!save", "CMD", "U", "METATABLE_ID", id, "TABLECODE", code, "TABLENAME", "乙"));
		assertEquals("没有权限：form.metatable", goTo(s, "form.metatable", "METATABLE_ID", id));
		assertEquals("没有权限：form.metatable", text(s, "form.metatable!delete", "METATABLE_ID", id));
		assertEquals("甲", rows("SELECT TABLENAME FROM TB_METATABLE WHERE METATABLE_ID=?", id).get(0).get("TABLENAME"));

		String tpl = unique("P");
		// A template item inserted directly; the operator's saveTemplate must leave it unchanged.
		exec("INSERT INTO TB_TPLITEM (TPLID, FLDNAME, ITEMTYPE) VALUES (?,'A','key')", tpl);
		assertEquals("没有权限：form.model", text(s, "form.model!saveTemplate", "TPLID", tpl, "ITEM_DATA", "[{\"FLDNAME\":\"B\",\"ITEMTYPE\":\"key\"}]"));
		assertEquals("A", col("SELECT FLDNAME FROM TB_TPLITEM WHERE TPLID=?", tpl));
		// Even reading columns is refused, and the refusal names form.metadata.
		assertEquals("没有权限：form.metadata", text(s, "form.metadata!queryFieldsByTable", "TABLE_NAME", "TB_METATABLE"));
	}

	@Test
	public void customFormTakesPlainTableAndColumnNamesAndAnEmptySchema() throws Exception {
		MockHttpSession s = admin();
		exec("CREATE TABLE IF NOT EXISTS TB_CFT (ID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(50))");
		exec("CREATE TABLE IF NOT EXISTS TB_CFT_ITEM (ITEM_ID BIGINT PRIMARY KEY, CFT_ID VARCHAR(32), NOTE VARCHAR(50))");
		String name = unique("丁"), parent = unique("P");
		// An empty TABLESCHEMA is accepted, and the table is then used unqualified.
		assertEquals("保存成功", text(s, "platform.form!saveOneTable", "TABLE_NAME", "TB_CFT", "TABLESCHEMA", "", "PRIMARYKEY", "ID", "TB_CFT.ID", "",
				"TB_CFT.NAME", name));
		String id = col("SELECT ID FROM TB_CFT WHERE NAME=?", name);
		// The query takes a schema-qualified TABLE_NAME, and its column filter names the table as
		// schema_TB_CFT, with an underscore in place of the dot.
		assertEquals(1, list(s, "platform.form!query", "TABLE_NAME", schema() + ".TB_CFT", schema() + "_TB_CFT.ID", id).size());
		assertEquals("删除成功", text(s, "platform.form!delete", "TABLENAME", "TB_CFT", "TABLESCHEMA", "", "PRIMARYKEYCODE", "ID", "PRIMARYVALUE", id));
		assertEquals(0, rows("SELECT * FROM TB_CFT WHERE ID=?", id).size());

		// A table name followed by an alias after a space is refused with the invalid-name text,
		// followed by the name.
		assertEquals("名称不合法：TB_CFT T", text(s, "platform.form!query", "TABLE_NAME", "TB_CFT T"));
		assertEquals("名称不合法：TB_CFT_ITEM I", text(s, "platform.form!queryEditTabList", "TABLE_NAME", "TB_CFT_ITEM I", "FOREIGN_KEY_CFT_ID", parent));
		// Backquotes in the column part of the filter name are refused as well.
		assertEquals("名称不合法：`CFT_ID`", text(s, "platform.form!queryEditTabList", "TABLE_NAME", "TB_CFT_ITEM", "FOREIGN_KEY_`CFT_ID`", parent));
	}

	/**
	 * Builds one new array with a's items first and b's after them; neither input is changed.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
