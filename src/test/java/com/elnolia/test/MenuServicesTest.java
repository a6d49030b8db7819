/*
 * Drives the menu, menu-scheme and scheme-layout services through the inherited channel helpers.
 * It checks both the replies and the rows left in TS_MENUOBJECT, TS_MENUSCHEME and TS_MENUSCHEMED.
 * Each test first deletes the rows its codes could collide with, so reruns start from the same
 * state: menu rows are scoped by APP_CODE 'mt' and schemes by the 'mt-' name prefix. Drags go to
 * the same save method as adds, but carry moveType, target and selected parameters instead of CMD.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xmzy.frameext.cache.CachedFactory;

/** J20 menus, J21 menu schemes, J22 the items of a scheme. */
public class MenuServicesTest extends ChannelTestBase {

	/**
	 * Posts an add (CMD A) of one item under parent, with a caption built from the item number and
	 * the fixed function sys.log, and answers the raw reply text. Callers parse it as JSON when
	 * the add succeeds and compare it with the failure text when it does not. The tests pass
	 * isGroup "1" for the items they later use as parents.
	 */
	private static String addMenu(MockHttpSession s, String itemNo, String parent, String isGroup) throws Exception {
		return run(s, "sys.menu!save", "CMD", "A", "ITEMNO", itemNo, "PARENTITEMNO", parent, "CAPTION", "菜单" + itemNo,
				"ISGROUP", isGroup, "FUNCNO", "sys.log", "APP_CODE", "mt").getContentAsString();
	}

	/**
	 * Order index of one menu item, read after a drag to check the sibling order.
	 */
	private static final String ORDIDX = "SELECT ORDIDX FROM TS_MENUOBJECT WHERE ITEMNO=?";

	/** The first column of the first row. */
	private static String first(String sql, String arg) throws Exception {
		// Takes the first value of the first row's column map, so the SQL should select a single
		// column and must match at least one row.
		return rows(sql, arg).get(0).getValues().values().iterator().next().toString();
	}

	@Test
	public void menusAreAddedOpenedMovedAndDeleted() throws Exception {
		// Clears items from earlier runs so that the count of three nodes below holds.
		exec("DELETE FROM TS_MENUOBJECT WHERE APP_CODE='mt'");
		MockHttpSession s = admin();
		assertTrue(run(s, "sys.menu!init").getContentAsString().contains("菜单管理"));
		// Seeds a stale cache entry; the null check after the add shows that saving a menu drops
		// MENU_CACHED.
		CachedFactory.getCached().put("MENU_CACHED", "old");
		assertEquals(true, JSON.parseObject(addMenu(s, "MTG", "0", "1")).get("isParent"));
		assertNull(CachedFactory.getCached().get("MENU_CACHED"));
		addMenu(s, "MT1", "MTG", "0");
		addMenu(s, "MT2", "MTG", "0");
		String tree = run(s, "sys.menu!query", "APP_CODE", "mt").getContentAsString();
		// The query answers a flat JSON array of the three mt nodes MTG, MT1 and MT2, not a nested
		// tree.
		assertEquals(3, JSON.parseArray(tree).size());
		assertTrue(tree.contains("\"myurl\":\"HttpChannel?action=GOTO_ACTION&BUSINESS_TYPE=sys.menu&ITEMNO=MT2\""));
		// Opening MT2 resolves its parent's caption and the name of its function sys.log.
		JSONObject opened = JSON.parseObject(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.menu", "ITEMNO", "MT2")
				.getContentAsString());
		assertEquals("菜单MTG", opened.get("PARENTITEM_NAME"));
		assertEquals("日志管理", opened.get("FUNCNAME"));
		// A 'prev' drag puts the selected MT2 before its target MT1 under the same parent and
		// renumbers both siblings: MT2 gets ORDIDX 1 and MT1 gets 2.
		assertEquals("保存成功", run(s, "sys.menu!save", "moveType", "prev", "targetid", "MT1", "targetpid", "MTG", "selectedid",
				"MT2", "selectedpid", "MTG").getContentAsString());
		assertEquals("1", first(ORDIDX, "MT2"));
		assertEquals("2", first(ORDIDX, "MT1"));
		addMenu(s, "MTF", "MTG", "1");
		addMenu(s, "MT3", "MTF", "0");
		// Scheme rows for the top group, a nested group and that group's leaf. Deleting MTG must
		// remove the whole subtree MTG, MT1, MT2, MTF, MT3 and these scheme rows too.
		exec("INSERT INTO TS_MENUSCHEMED (SCHID, ITEMNO) VALUES ('MTS', 'MTG'), ('MTS', 'MTF'), ('MTS', 'MT3')");
		assertEquals("删除成功", run(s, "sys.menu!delete", "ITEMNO", "MTG").getContentAsString());
		assertTrue(rows("SELECT * FROM TS_MENUOBJECT WHERE APP_CODE='mt'").isEmpty());
		assertTrue(rows("SELECT * FROM TS_MENUSCHEMED WHERE SCHID='MTS'").isEmpty());
	}

	/**
	 * Answers the generated SCHID of a scheme found by name; the duplicate test below shows names
	 * are unique.
	 */
	private static String schid(String name) throws Exception {
		return first("SELECT SCHID FROM TS_MENUSCHEME WHERE SCHNAME=?", name);
	}

	@Test
	public void schemesAndTheirItemsAreSavedListedAndDeleted() throws Exception {
		exec("DELETE FROM TS_MENUSCHEME WHERE SCHNAME LIKE 'mt-%'");
		MockHttpSession s = admin();
		assertTrue(run(s, "sys.menuscheme!init").getContentAsString().contains("菜单方案"));
		// Without SCHID the form opens as an add (CMD value A); with SCHID it is filled from the
		// saved row.
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.menuscheme").getContentAsString().contains("value=\"A\""));
		assertEquals("保存成功", run(s, "sys.menuscheme!save", "CMD", "A", "SCHNAME", "mt-one", "ISDEFAULT", "0").getContentAsString());
		String id = schid("mt-one");
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.menuscheme", "SCHID", id).getContentAsString()
				.contains("value=\"mt-one\""));
		JSONObject row = JSON.parseObject(run(s, "sys.menuscheme!query", "SCHNAME", "mt-one").getContentAsString())
				.getJSONArray("Rows").getJSONObject(0);
		// The query answers ISDEFAULT '0' as its display text rather than the stored code.
		assertEquals("否", row.get("ISDEFAULT"));
		// saveLayout takes a comma list of item numbers and writes one TS_MENUSCHEMED row for
		// each, so A1,A2 gives two rows.
		assertEquals("保存成功", run(s, "sys.menuscheme!saveLayout", "SCHID", id, "ITEMNO", "A1,A2").getContentAsString());
		JSONArray items = JSON.parseObject(run(s, "sys.menuscheme!queryLayout", "SCHID", id).getContentAsString()).getJSONArray("Rows");
		assertEquals(2, items.size());
		assertEquals("layout", items.getJSONObject(1).get("LAYOUT"));
		// A plain operator without rights on the scheme service: both layout calls answer the
		// no-right text, and the A1,A2 rows stay as they were.
		operator("mtuser", "mt123456", "1");
		MockHttpSession u = login("mtuser", "mt123456");
		assertTrue(run(u, "sys.menuscheme!saveLayout", "SCHID", id, "ITEMNO", "B1").getContentAsString().contains("没有权限"));
		assertTrue(run(u, "sys.menuscheme!queryLayout", "SCHID", id).getContentAsString().contains("没有权限"));
		assertEquals("A1,A2", col("SELECT ITEMNO FROM TS_MENUSCHEMED WHERE SCHID=? ORDER BY ITEMNO", id));
		// Deleting a scheme removes its layout rows as well as the scheme row.
		assertEquals("删除成功", run(s, "sys.menuscheme!delete", "SCHID", id).getContentAsString());
		assertTrue(rows("SELECT * FROM TS_MENUSCHEMED WHERE SCHID=?", id).isEmpty());
		assertTrue(rows("SELECT * FROM TS_MENUSCHEME WHERE SCHID=?", id).isEmpty());
	}

	@Test
	public void duplicatesAreRefusedAndOnlyOneSchemeIsDefault() throws Exception {
		exec("DELETE FROM TS_MENUSCHEME WHERE SCHNAME LIKE 'mt-%'");
		exec("DELETE FROM TS_MENUOBJECT WHERE ITEMNO='MTD'");
		MockHttpSession s = admin();
		addMenu(s, "MTD", "0", "1");
		// A second add of the same ITEMNO is refused with the plain failure text.
		assertEquals("保存失败", addMenu(s, "MTD", "0", "1"));
		// Both schemes are saved as default; only the later one may keep the flag, so saving a
		// default clears it on the others.
		run(s, "sys.menuscheme!save", "CMD", "A", "SCHNAME", "mt-a", "ISDEFAULT", "1");
		run(s, "sys.menuscheme!save", "CMD", "A", "SCHNAME", "mt-b", "ISDEFAULT", "1");
		assertEquals("菜单名称已经存在", run(s, "sys.menuscheme!save", "CMD", "A", "SCHNAME", "mt-a", "ISDEFAULT", "0").getContentAsString());
		assertEquals(1, rows("SELECT * FROM TS_MENUSCHEME WHERE SCHNAME='mt-a'").size());
		// A refused duplicate must not take the default flag from mt-b even when it asks for it.
		assertEquals("菜单名称已经存在", run(s, "sys.menuscheme!save", "CMD", "A", "SCHNAME", "mt-a", "ISDEFAULT", "1").getContentAsString());
		assertEquals(1, rows("SELECT * FROM TS_MENUSCHEME WHERE ISDEFAULT='1'").size());
		assertEquals(schid("mt-b"), first("SELECT SCHID FROM TS_MENUSCHEME WHERE ISDEFAULT=?", "1"));
	}
}
