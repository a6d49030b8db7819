/*
 * Drives the code screens, sys.syscode, sys.usercode and their category services, through the
 * channel and checks the database after each save or delete. Categories are seeded straight into
 * TS_CODECATEGORY with a CODETYPE (1, 2 or 3 here), or they are added on screen through
 * addCategory. Codes are added with CMD A, changed with CMD U, and deleted by comma lists. The
 * last test seeds a log row and shows that saving a code in category LOGTYPE changes the name the
 * log list shows for it.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J13–J17: system and user codes, their categories, and the code-to-name cache. */
public class CodeServicesTest extends ChannelTestBase {

	/**
	 * Opens a code's edit view through GOTO_ACTION and parses the answer as JSON.
	 */
	private static JSONObject open(MockHttpSession s, String service, String cat, String cno) throws Exception {
		return JSON.parseObject(goTo(s, service, "CATEGORYNO", cat, "CNO", cno));
	}

	/** A category added through the screen, refused a second time by name, opened in its edit view. */
	private static void addCategory(MockHttpSession s, String service, String cno, String name, String type) throws Exception {
		assertTrue(text(s, service + "!init").contains(service + "!query"));
		assertEquals("保存成功", text(s, service + "!save", "CMD", "A", "CNO", cno, "CNAME", name, "CODETYPE", type));
		// The second add changes the number but keeps the name, so it is refused on the name
		// alone.
		assertEquals("分类名称已经存在", text(s, service + "!save", "CMD", "A", "CNO", cno + "B", "CNAME", name));
		assertTrue(goTo(s, service, "CNO", cno).contains("value=\"" + name + "\""));
	}

	/**
	 * Seeds a category named cno + 名 so that the init pages can be searched for it.
	 */
	private static void category(String cno, String type) throws Exception {
		exec("INSERT INTO TS_CODECATEGORY (CNO, CNAME, CODETYPE) VALUES (?,?,?)", cno, cno + "名", type);
	}

	@Test
	public void systemCodesFormATreeUnderTheirCategory() throws Exception {
		MockHttpSession s = admin();
		category("J13", "1");
		assertTrue(text(s, "sys.syscode!init").contains("J13名"));
		assertTrue(goTo(s, "sys.syscode", "CMD", "Q", "CATEGORYNO", "J13").contains("getCodeObject"));
		// P hangs directly under the category (PARENTNO J13) and C hangs under P.
		assertEquals("保存成功", text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "J13", "CNO", "P", "CVALUE", "上级", "PARENTNO", "J13",
				"ORDIDX", "1"));
		assertEquals("保存成功", text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "J13", "CNO", "C", "CVALUE", "下级", "PARENTNO", "P",
				"ORDIDX", "2"));
		// Adding C again is refused, and the message carries its number.
		assertEquals("保存失败,代码号<C>已经存在", text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "J13", "CNO", "C", "CVALUE", "x"));
		JSONArray tree = JSON.parseArray(text(s, "sys.syscode!query", "CATEGORYNO", "J13"));
		// Node 0 is the category itself, and node 2 is C, whose pId is P.
		assertEquals("J13", tree.getJSONObject(0).get("id"));
		assertEquals("P", tree.getJSONObject(2).get("pId"));
		JSONObject child = open(s, "sys.syscode", "J13", "C");
		assertEquals("上级", child.get("PARENT_NAME"));
		// Opening an existing code gives CMD U for the form and the parent's value as PARENT_NAME.
		assertEquals("U", child.get("CMD"));
		// OLDCNO and OLDCATEGORYNO locate the row, which lets the update also renumber C to C2.
		assertEquals("保存成功", text(s, "sys.syscode!save", "CMD", "U", "OLDCNO", "C", "OLDCATEGORYNO", "J13", "CATEGORYNO", "J13",
				"CNO", "C2", "CVALUE", "下级二", "PARENTNO", "P"));
		assertEquals("下级二", rows("SELECT CVALUE FROM TS_CODE WHERE CNO='C2' AND CATEGORYNO='J13'").get(0).get("CVALUE"));
		// CNO and CATEGORYNO are parallel comma lists, pairing C2 with J13 and P with J13.
		assertEquals("删除成功", text(s, "sys.syscode!delete", "CNO", "C2,P", "CATEGORYNO", "J13,J13"));
		assertTrue(rows("SELECT * FROM TS_CODE WHERE CATEGORYNO='J13'").isEmpty());
		// The quote in O'Neil is escaped as O\'Neil inside the single-quoted click argument, with
		// the number appended in parentheses.
		assertEquals("保存成功", text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "J13", "CNO", "Q", "CVALUE", "O'Neil", "PARENTNO", "J13"));
		assertEquals("getParentInfo('Q','O\\'Neil(Q)')",
				JSON.parseArray(text(s, "sys.syscode!query", "CATEGORYNO", "J13", "TREETYPE", "pop")).getJSONObject(1).get("click"));
		// An unknown category answers empty text, not an empty array.
		assertEquals("", text(s, "sys.syscode!query", "CATEGORYNO", "NOSUCH"));
	}

	@Test
	public void orgCodesBelongToTheOperatorsOrg() throws Exception {
		MockHttpSession s = admin();
		category("J14", "3");
		// A code belonging to org 0002 in the same category. Only A comes back for ORG_ID 0001, so
		// admin's new code carries 0001, while query still lists both codes.
		exec("INSERT INTO TS_CODE (CNO, CATEGORYNO, CVALUE, PARENTNO, ORG_ID) VALUES ('X','J14','他人','J14','0002')");
		assertEquals("保存成功", text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "J14", "CNO", "A", "CVALUE", "本单位", "PARENTNO", "J14"));
		assertEquals("[{\"CODE\":\"A\",\"NAME\":\"本单位\"}]",
				text(s, "sys.syscode!getCodeListByOrgId", "CODECATEGORY", "J14", "ORG_ID", "0001"));
		assertEquals(2, JSON.parseArray(text(s, "sys.syscode!query", "CATEGORYNO", "J14")).size());
	}

	@Test
	public void categoriesRefuseADuplicateNameAndCarryTheirCodes() throws Exception {
		MockHttpSession s = admin();
		addCategory(s, "sys.syscodecategory", "J15", "十五类", "1");
		exec("INSERT INTO TS_CODE (CNO, CATEGORYNO, CVALUE, PARENTNO) VALUES ('A','J15','甲','J15')");
		// Renumbering the category to J15R carries its code along, and the delete below removes
		// that code too.
		assertEquals("保存成功", text(s, "sys.syscodecategory!save", "CMD", "U", "OLDCNO", "J15", "CNO", "J15R", "CNAME", "十五类"));
		assertEquals(1, rows("SELECT * FROM TS_CODE WHERE CATEGORYNO='J15R'").size());
		// CNAME matches part of the name, CODETYPE takes a comma list, and Total counts the
		// matches.
		assertEquals(1, JSON.parseObject(text(s, "sys.syscodecategory!query", "CNAME", "十五", "CODETYPE", "1,2")).getIntValue("Total"));
		assertEquals("删除成功", text(s, "sys.syscodecategory!delete", "CNO", "J15R"));
		assertTrue(rows("SELECT * FROM TS_CODE WHERE CATEGORYNO='J15R'").isEmpty());
	}

	@Test
	public void userCodesLiveInUserCategories() throws Exception {
		MockHttpSession s = admin();
		category("J16", "2");
		String init = text(s, "sys.usercode!init");
		assertTrue(init.contains("J16名"));
		// The user-code screen lists the user category J16 but must not list 日志类型.
		assertFalse(init.contains("日志类型"));
		// A user code's top parent is 0, and the pop tree's first node has id 0.
		assertEquals("保存成功", text(s, "sys.usercode!save", "CMD", "A", "CATEGORYNO", "J16", "CNO", "P", "CVALUE", "上", "PARENTNO", "0"));
		assertEquals("保存成功", text(s, "sys.usercode!save", "CMD", "A", "CATEGORYNO", "J16", "CNO", "C", "CVALUE", "下", "PARENTNO", "P"));
		assertEquals("保存失败,代码号<C>已经存在", text(s, "sys.usercode!save", "CMD", "A", "CATEGORYNO", "J16", "CNO", "C"));
		assertEquals("0", JSON.parseArray(text(s, "sys.usercode!query", "CATEGORYNO", "J16", "TREETYPE", "pop")).getJSONObject(0).get("id"));
		assertEquals("上", open(s, "sys.usercode", "J16", "C").get("PARENT_NAME"));
		// Deleting C leaves P, so one row remains.
		assertEquals("删除成功", text(s, "sys.usercode!delete", "CNO", "C", "CATEGORYNO", "J16"));
		assertEquals(1, rows("SELECT * FROM TS_CODE WHERE CATEGORYNO='J16'").size());
	}

	@Test
	public void userCategoriesAreKeptLikeSystemOnes() throws Exception {
		MockHttpSession s = admin();
		addCategory(s, "sys.usercodecategory", "J17", "十七类", "2");
		assertEquals("删除成功", text(s, "sys.usercodecategory!delete", "CNO", "J17"));
		assertTrue(rows("SELECT * FROM TS_CODECATEGORY WHERE CNO='J17'").isEmpty());
	}

	/**
	 * The LOGTYPE of the seeded log row as the log list shows it.
	 */
	private static Object logType(MockHttpSession s) throws Exception {
		return JSON.parseObject(text(s, "sys.log!query", "EXTID", "cachetest")).getJSONArray("Rows").getJSONObject(0).get("LOGTYPE");
	}

	@Test
	public void aSavedCodeShowsByItsNameInTheLogList() throws Exception {
		MockHttpSession s = admin();
		// While no code CACHED exists, the list shows the raw value; after each save, the next
		// query shows the latest name.
		exec("INSERT INTO TS_LOG (LOGID, LOGLEVEL, LOGTYPE, OPNO, OPTIME, EXTID) VALUES ('CT1','I','CACHED','admin',NOW(),'cachetest')");
		assertEquals("CACHED", logType(s));
		text(s, "sys.syscode!save", "CMD", "A", "CATEGORYNO", "LOGTYPE", "CNO", "CACHED", "CVALUE", "缓存", "PARENTNO", "LOGTYPE");
		assertEquals("缓存", logType(s));
		// This update is sent without OLDCNO.
		text(s, "sys.usercode!save", "CMD", "U", "CATEGORYNO", "LOGTYPE", "CNO", "CACHED", "CVALUE", "缓存二");
		assertEquals("缓存二", logType(s));
	}
}
