/*
 * Exercises the module, function and action services and the rights tree of the grant screens.
 * Modules form a tree with numbers generated on add; functions hang on modules and actions on
 * functions. TS_OPAUTHORITY and TS_ROLEAUTHORITY hold one RIGHTVAL per function whose bits are the
 * action ids, so 3 means actions 1 and 2. The tests check that renames and deletes cascade down
 * this chain, that drags rewrite ORDIDX, and that sorting and the rights tree respect what the
 * calling operator holds.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** J9–J12: the module tree, functions, actions and the rights tree of the grant screens. */
public class SecurityTreeTest extends ChannelTestBase {

	/** Adds a module under parent; answers its generated number. */
	private static String module(MockHttpSession admin, String name, String parent) throws Exception {
		// Drops a leftover module with the same name first, since duplicate names are refused; the
		// reply is JSON whose id is the new number.
		exec("DELETE FROM TS_MODULE WHERE MODULENAME=?", name);
		return JSON.parseObject(text(admin, "platform.module!save", "CMD", "A", "MODULENAME", name, "PARENTMODULENO", parent))
				.getString("id");
	}

	/** Adds a function with actions 1 and 2 and rights on it for an operator and a role. */
	private static void function(String funcNo, String moduleNo) throws Exception {
		// Recreates the function from scratch so the counts from grants start at exactly two
		// actions and one right of each kind.
		exec("DELETE FROM TS_FUNCTION WHERE FUNCNO=?", funcNo);
		exec("INSERT INTO TS_FUNCTION (FUNCNO, FUNCNAME, MODULENO, ORDIDX) VALUES (?,?,?,1)", funcNo, funcNo, moduleNo);
		grants(funcNo);
	}

	private static void grants(String funcNo) throws Exception {
		// Action ids 1 and 2. The operator right 3 covers both (1|2); the role right 1 covers only
		// the first.
		exec("INSERT INTO TS_ACTION (FUNCNO, ACTID, ACTNAME, ORDIDX) VALUES (?,1,'查看',1), (?,2,'增加',2)", funcNo, funcNo);
		exec("INSERT INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES ('admin',?,3)", funcNo);
		exec("INSERT INTO TS_ROLEAUTHORITY (ROLEID, FUNCNO, RIGHTVAL) VALUES ('RT',?,1)", funcNo);
	}

	/**
	 * Answers three counts joined with commas: actions, operator rights and role rights for
	 * funcNo. "2,1,1" is what grants leaves and "0,0,0" means all are gone.
	 */
	private static String rights(String funcNo) throws Exception {
		return col("SELECT COUNT(*) FROM TS_ACTION WHERE FUNCNO=? UNION ALL SELECT COUNT(*) FROM TS_OPAUTHORITY WHERE FUNCNO=?"
				+ " UNION ALL SELECT COUNT(*) FROM TS_ROLEAUTHORITY WHERE FUNCNO=?", funcNo, funcNo, funcNo);
	}

	@Test
	public void modulesAreAddedRenamedAndDragged() throws Exception {
		MockHttpSession admin = admin();
		assertTrue(text(admin, "platform.module!init").contains("模块分组"));
		// Opening the form with a parent shows that parent's name in its header.
		assertTrue(goTo(admin, "platform.module", "PARENTMODULENO", "1", "PARENTMODULE_NAME", "系统").contains("上级：系统"));
		String a = module(admin, "t9a", "1");
		String b = module(admin, "t9b", "1");
		String c = module(admin, "t9c", a);
		function("t9.f", a);
		assertTrue(text(admin, "platform.module!query").contains("\"id\":\"" + c + "\""));
		assertTrue(goTo(admin, "platform.module", "MODULENO", c).contains("上级：t9a"));
		// Frees the number T9A so the rename of module a can take it.
		exec("DELETE FROM TS_MODULE WHERE MODULENO='T9A'");
		// A rename must carry the new number into child c's PARENTMODULENO and into the function's
		// MODULENO.
		text(admin, "platform.module!save", "CMD", "U", "OLDMODULENO", a, "MODULENO", "T9A", "MODULENAME", "t9a", "PARENTMODULENO", "1");
		assertEquals("T9A,T9A", col("SELECT PARENTMODULENO FROM TS_MODULE WHERE MODULENO=? UNION ALL SELECT MODULENO FROM TS_FUNCTION WHERE FUNCNO='t9.f'", c));
		// 'prev' puts b before T9A; the 'next' drag that follows puts it back after.
		text(admin, "platform.module!save", "moveType", "prev", "targetid", "T9A", "targetpid", "1", "selectedid", b, "selectedpid", "1");
		assertEquals("t9b,t9a", col("SELECT MODULENAME FROM TS_MODULE WHERE MODULENAME IN ('t9a','t9b') ORDER BY ORDIDX"));
		text(admin, "platform.module!save", "moveType", "next", "targetid", "T9A", "targetpid", "1", "selectedid", b, "selectedpid", "1");
		assertEquals("t9a,t9b", col("SELECT MODULENAME FROM TS_MODULE WHERE MODULENAME IN ('t9a','t9b') ORDER BY ORDIDX"));
		// 'inner' makes c a child of b; b had no children, so c gets ORDIDX 1.
		text(admin, "platform.module!save", "moveType", "inner", "targetid", b, "targetpid", "1", "selectedid", c, "selectedpid", "T9A");
		assertEquals(b + ":1", col("SELECT CONCAT(PARENTMODULENO, ':', ORDIDX) FROM TS_MODULE WHERE MODULENO=?", c));
	}

	@Test
	public void aModuleAndItsSubtreeAreDeletedWithFunctionsActionsAndRights() throws Exception {
		MockHttpSession admin = admin();
		// A name already used by an existing module is refused.
		assertEquals("分组名称已经存在", text(admin, "platform.module!save", "CMD", "A", "MODULENAME", "系统", "PARENTMODULENO", "1"));
		String a = module(admin, "tda", "1");
		String b = module(admin, "tdb", a);
		String c = module(admin, "tdc", b);
		function("td.a", a);
		function("td.b", b);
		function("td.c", c);
		// A log and a menu item tied to the top function; the delete must remove the log and leave
		// no FUNCNO on the menu item.
		exec("INSERT INTO TS_ACTIONLOG (LOGID, FUNCNO) VALUES ('TDLOG','td.a')");
		exec("INSERT INTO TS_MENUOBJECT (ITEMNO, FUNCNO) VALUES ('TDMENU','td.a')");
		// Deleting a removes b and c beneath it, their three functions, and every action and right
		// on them.
		assertEquals("删除成功", text(admin, "platform.module!delete", "MODULENO", a));
		assertEquals("", col("SELECT MODULENO FROM TS_MODULE WHERE MODULENO IN (?,?,?) UNION ALL SELECT FUNCNO FROM TS_FUNCTION"
				+ " WHERE FUNCNO LIKE 'td.%' UNION ALL SELECT LOGID FROM TS_ACTIONLOG WHERE LOGID='TDLOG'", a, b, c));
		assertEquals("0,0,0", rights("td.a"));
		assertEquals("0,0,0", rights("td.b"));
		assertEquals("0,0,0", rights("td.c"));
		assertEquals("", col("SELECT FUNCNO FROM TS_MENUOBJECT WHERE ITEMNO='TDMENU'"));
	}

	@Test
	public void functionsAreAddedRenamedDraggedAndDeleted() throws Exception {
		MockHttpSession admin = admin();
		assertTrue(text(admin, "platform.function!init").contains("功能管理"));
		String m = module(admin, "t10", "1");
		assertTrue(goTo(admin, "platform.function", "MODULENO", m, "MODULENAME", "t10").contains("模块：t10"));
		// Clears functions from earlier runs so the order check sees only the two adds.
		exec("DELETE FROM TS_FUNCTION WHERE FUNCNO IN ('t10.a','t10.b','t10.d')");
		text(admin, "platform.function!save", "CMD", "A", "FUNCNO", "t10.a", "FUNCNAME", "甲", "MODULENO", m);
		text(admin, "platform.function!save", "CMD", "A", "FUNCNO", "t10.b", "FUNCNAME", "乙", "MODULENO", m);
		// Functions added in turn get rising ORDIDX.
		assertEquals("t10.a,t10.b", col("SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO=? ORDER BY ORDIDX", m));
		// Function nodes are named by FUNCNO with a leading underscore, and goTo, drag and delete
		// accept that form.
		assertTrue(goTo(admin, "platform.function", "FUNCNO", "_t10.a").contains("value=\"甲\""));
		grants("t10.a");
		exec("INSERT INTO TS_MENUOBJECT (ITEMNO, FUNCNO) VALUES ('T10MENU','t10.a')");
		// Renaming t10.a to t10.d moves its two actions and both rights to the new number and
		// re-points the menu item.
		text(admin, "platform.function!save", "CMD", "U", "OLDFUNCNO", "t10.a", "FUNCNO", "t10.d", "FUNCNAME", "甲", "MODULENO", m);
		assertEquals("2,1,1", rights("t10.d"));
		assertEquals("t10.d", col("SELECT FUNCNO FROM TS_MENUOBJECT WHERE ITEMNO='T10MENU'"));
		text(admin, "platform.function!save", "moveType", "prev", "targetid", "_t10.d", "targetpid", m, "selectedid", "_t10.b",
				"selectedpid", m);
		assertEquals("t10.b,t10.d", col("SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO=? ORDER BY ORDIDX", m));
		// The pop tree leaves function nodes out; the plain tree lists them.
		assertFalse(text(admin, "platform.function!query", "TREETYPE", "pop").contains("_t10.d"));
		assertTrue(text(admin, "platform.function!query").contains("\"id\":\"_t10.d\""));
		assertEquals("删除成功", text(admin, "platform.function!delete", "FUNCNO", "_t10.d"));
		assertEquals("0,0,0", rights("t10.d"));
		assertEquals("t10.b", col("SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO=?", m));
	}

	@Test
	public void actionsAreAddedSortedAndDeletedLeavingTheRightsOnTheirFunction() throws Exception {
		MockHttpSession admin = admin();
		assertTrue(text(admin, "sys.action!init").contains("操作管理"));
		function("t11", "1");
		// Adding action 4 answers its tree node: id FUNCNO_ACTID, parent the function node _t11,
		// and a name with the id in brackets. It sorts after actions 1 and 2.
		JSONObject node = JSON.parseObject(text(admin, "sys.action!save", "CMD", "A", "FUNCNO", "t11", "ACTID", "4", "ACTNAME", "修改"));
		assertEquals("操作成功", node.get("result"));
		assertEquals("t11_4/_t11/修改(4)", node.get("id") + "/" + node.get("pId") + "/" + node.get("name"));
		assertEquals("1,2,4", col("SELECT ACTID FROM TS_ACTION WHERE FUNCNO='t11' ORDER BY ORDIDX"));
		JSONObject act = JSON.parseObject(text(admin, "sys.action!goTo", "FUNCNO", "t11", "ACTID", "4"));
		assertEquals("t11", act.get("FUNCNAME"));
		// A 'prev' drag between action nodes moves 4 before 1, giving order 4,1,2.
		assertEquals("保存成功", text(admin, "sys.action!save", "moveType", "prev", "targetid", "t11_1", "selectedid", "t11_4"));
		assertEquals("4,1,2", col("SELECT ACTID FROM TS_ACTION WHERE FUNCNO='t11' ORDER BY ORDIDX"));
		assertTrue(text(admin, "sys.action!queryActionInfo", "FUNCNO", "t11").startsWith("[{\"FUNCNO\":\"t11\",\"ACTID\":4"));
		// An 'inner' drag has no meaning between actions and is refused.
		assertEquals("保存失败", text(admin, "sys.action!save", "moveType", "inner", "targetid", "t11_1", "selectedid", "t11_4"));
		// Rights with bit 4 set: 7 is 1|2|4 and 5 is 1|4. Deleting action 4 clears that bit,
		// leaving 3 and 1, while actions 1 and 2 and both right rows remain.
		exec("UPDATE TS_OPAUTHORITY SET RIGHTVAL=7 WHERE FUNCNO='t11'");
		exec("UPDATE TS_ROLEAUTHORITY SET RIGHTVAL=5 WHERE FUNCNO='t11'");
		assertEquals("删除成功", text(admin, "sys.action!delete", "FUNCNO", "t11_4"));
		assertEquals("2,1,1", rights("t11"));
		assertEquals("3,1", col("SELECT RIGHTVAL FROM TS_OPAUTHORITY WHERE FUNCNO='t11' UNION ALL SELECT RIGHTVAL FROM TS_ROLEAUTHORITY WHERE FUNCNO='t11'"));
		// A FUNCNO holding an apostrophe, doubled inside the SQL literal; goTo must still find its
		// name.
		exec("DELETE FROM TS_FUNCTION WHERE FUNCNO='t11''s'");
		exec("DELETE FROM TS_ACTION WHERE FUNCNO='t11''s'");
		exec("INSERT INTO TS_FUNCTION (FUNCNO, FUNCNAME, MODULENO, ORDIDX) VALUES ('t11''s','十一','1',1)");
		exec("INSERT INTO TS_ACTION (FUNCNO, ACTID, ACTNAME, ORDIDX) VALUES ('t11''s',1,'查看',1)");
		assertEquals("十一", JSON.parseObject(text(admin, "sys.action!goTo", "FUNCNO", "t11's", "ACTID", "1")).get("FUNCNAME"));
	}

	@Test
	public void sortingNeedsTheModifyRightAndAQuotedModuleNameStaysInItsClickScript() throws Exception {
		MockHttpSession admin = admin();
		// A module name holding a quote must be backslash-escaped inside the getModuleInfo call in
		// both pop trees.
		String m = module(admin, "t13's", "1");
		assertTrue(text(admin, "platform.module!query", "TREETYPE", "pop").contains("getModuleInfo('" + m + "','t13\\\\'s')"));
		assertTrue(text(admin, "platform.function!query", "TREETYPE", "pop").contains("getModuleInfo('" + m + "','t13\\\\'s')"));
		String n = module(admin, "t13n", "1");
		function("t13.a", m);
		function("t13.b", m);
		// t13.b now follows t13.a, so a 'prev' drag that went through would swap them.
		exec("UPDATE TS_FUNCTION SET ORDIDX=2 WHERE FUNCNO='t13.b'");
		// j13 has no roles and no direct rights. Its three sort calls must all be refused, leaving
		// the function order, n's parent and the action order as they were.
		operator("j13", "pw", "1");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='j13'");
		exec("DELETE FROM TS_OPAUTHORITY WHERE OPNO='j13'");
		MockHttpSession j13 = login("j13", "pw");
		run(j13, "platform.function!sort", "moveType", "prev", "targetid", "_t13.a", "targetpid", m, "selectedid", "_t13.b",
				"selectedpid", m);
		run(j13, "platform.module!sort", "moveType", "inner", "targetid", m, "targetpid", "1", "selectedid", n, "selectedpid", "1");
		run(j13, "sys.action!sort", "moveType", "prev", "targetid", "t13.a_1", "selectedid", "t13.a_2");
		assertEquals("t13.a,t13.b", col("SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO=? ORDER BY ORDIDX", m));
		assertEquals("1", col("SELECT PARENTMODULENO FROM TS_MODULE WHERE MODULENO=?", n));
		assertEquals("1,2", col("SELECT ACTID FROM TS_ACTION WHERE FUNCNO='t13.a' ORDER BY ORDIDX"));
	}

	@Test
	public void theRightsTreeShowsWhatTheGrantingOperatorHolds() throws Exception {
		MockHttpSession admin = admin();
		// As admin, the rights tree for role RT lists nodes as FUNCNO=ACTID, including action 32
		// of sys.role.
		JSONObject tree = JSON.parseObject(text(admin, "sys.action!query", "TREETYPE", "AUTH", "ROLEID", "RT"));
		assertTrue(tree.getJSONArray("treeNodes").toString().contains("\"id\":\"sys.role=32\""));
		operator("j12", "pw", "1");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='j12'");
		exec("DELETE FROM TS_OPAUTHORITY WHERE OPNO='j12'");
		exec("DELETE FROM TS_ROLEAUTHORITY WHERE ROLEID='RJ12'");
		// j12 holds sys.log right 1 through role RJ12 and sys.menu right 6 (bits 2 and 4)
		// directly.
		exec("INSERT INTO TS_OPROLE (ROLEID, OPNO) VALUES ('RJ12','j12')");
		exec("INSERT INTO TS_ROLEAUTHORITY (ROLEID, FUNCNO, RIGHTVAL) VALUES ('RJ12','sys.log',1)");
		exec("INSERT INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES ('j12','sys.menu',6)");
		// Asked about j12, the tree answers that operator's role rights and direct rights as
		// separate lists of id and rightVal.
		tree = JSON.parseObject(text(admin, "sys.action!query", "TREETYPE", "AUTH", "OPNO", "j12", "ROLEID", "RT"));
		assertEquals("[{\"rightVal\":1,\"id\":\"sys.log\"}]", tree.getString("roleAuthNodes"));
		assertEquals("[{\"rightVal\":6,\"id\":\"sys.menu\"}]", tree.getString("userAuthNodes"));
		// Logged in as j12, the tree shows only the action bits j12 holds (sys.log 1, sys.menu 2
		// and 4) and nothing of sys.role.
		String nodes = JSON.parseObject(text(login("j12", "pw"), "sys.action!query", "TREETYPE", "AUTH")).getString("treeNodes");
		assertTrue(nodes.contains("sys.log=1") && nodes.contains("sys.menu=2") && nodes.contains("sys.menu=4"));
		assertFalse(nodes.contains("sys.log=2") || nodes.contains("sys.menu=1") || nodes.contains("sys.role"));
	}
}
