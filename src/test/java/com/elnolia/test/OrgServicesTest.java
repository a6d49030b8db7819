/*
 * Checks the organisation service: adding orgs in a tree, editing, moving by form or by drag,
 * deleting, the picker trees and the department and school lookups. The rule under test is
 * CONTEXTCODE: a child's code is its parent's code followed by a four-digit position. Moves must
 * therefore rewrite the code for the whole subtree, and new siblings must never reuse a code. A
 * @Before hook clears every org coded T3 and stores a fresh admin session in the field, so each
 * test builds its own tree under root 0001.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/** J30 maintain organisations, J31 pick one, J32 org lookups. */
public class OrgServicesTest extends ChannelTestBase {

	private MockHttpSession session;

	@Before
	public void noTestOrgs() throws Exception {
		// Removes rows from earlier runs, children included, since every org these tests create
		// has a code starting with T3.
		exec("DELETE FROM TS_ORG WHERE ORGCODE LIKE 'T3%'");
		session = admin();
	}

	/**
	 * Adds an enabled org named code plus '名' under parent, with the given ORGTYPE, and answers
	 * the reply text.
	 */
	private String add(String code, String parent, String type) throws Exception {
		return run(session, "sys.org!save", "CMD", "A", "ORGCODE", code, "ORGNAME", code + "名", "PARENTORGCODE", parent, "ORGTYPE",
				type, "ENABLED", "1").getContentAsString();
	}

	private static String context(String code) throws Exception {
		return rows("SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE=?", code).get(0).get("CONTEXTCODE").toString();
	}

	@Test
	public void orgsAreAddedInATreeMovedAndDeleted() throws Exception {
		assertTrue(run(session, "sys.org!init").getContentAsString().contains("组织机构"));
		assertEquals("保存成功", add("T30P", "0001", "1"));
		add("T30C", "T30P", "2");
		add("T30Q", "0001", "1");
		// The first child of T30P gets T30P's code plus 0001.
		assertEquals(context("T30P") + "0001", context("T30C"));
		// CHILDFLAG 1 answers T30P together with its child, two rows in all. The second row shows
		// its parent column as the parent's name rather than its code.
		JSONArray list = JSON.parseObject(run(session, "sys.org!query", "PARENTORGCODE", "T30P", "CHILDFLAG", "1")
				.getContentAsString()).getJSONArray("Rows");
		assertEquals(2, list.size());
		assertEquals("T30P名", list.getJSONObject(1).get("PARENTORGCODE"));
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.org", "ORGCODE", "T30C").getContentAsString()
				.contains("value=\"T30C名\""));
		// An update with a new PARENTORGCODE moves T30P under T30Q as its first child. T30C's code
		// follows, staying T30P's new code plus 0001.
		assertEquals("保存成功", run(session, "sys.org!save", "CMD", "U", "OLDORGCODE", "T30P", "ORGCODE", "T30P", "ORGNAME", "移动",
				"PARENTORGCODE", "T30Q").getContentAsString());
		assertEquals(context("T30Q") + "0001", context("T30P"));
		assertEquals(context("T30P") + "0001", context("T30C"));
		assertEquals("删除成功", run(session, "sys.org!delete", "ORGCODE", "T30C").getContentAsString());
		assertTrue(rows("SELECT * FROM TS_ORG WHERE ORGCODE='T30C'").isEmpty());
	}

	@Test
	public void contextCodesStayUniqueAfterADeleteAndFollowADrag() throws Exception {
		// T3MP gets children A, B and C, and A gets child D. After B is deleted, numbering by
		// child count would hand the new E the position 0003, which C already holds, so the
		// unique-code check below would fail.
		add("T3MP", "0001", "1");
		add("T3MQ", "0001", "1");
		add("T3MA", "T3MP", "1");
		add("T3MB", "T3MP", "1");
		add("T3MC", "T3MP", "1");
		add("T3MD", "T3MA", "2");
		run(session, "sys.org!delete", "ORGCODE", "T3MB");
		add("T3ME", "T3MP", "1");
		assertEquals(1, rows("SELECT * FROM TS_ORG WHERE CONTEXTCODE=?", context("T3MC")).size());
		// An 'inner' drag drops T3MA into T3MQ; its child T3MD must be recoded with it.
		assertEquals("保存成功", run(session, "sys.org!save", "moveType", "inner", "selectedid", "T3MA", "selectedpid", "T3MP", "targetid",
				"T3MQ", "targetpid", "0001").getContentAsString());
		assertEquals(context("T3MQ") + "0001", context("T3MA"));
		assertEquals(context("T3MA") + "0001", context("T3MD"));
		// A 'prev' drag puts T3ME before T3MC by swapping their context codes, as ORDER BY
		// CONTEXTCODE shows.
		run(session, "sys.org!save", "moveType", "prev", "selectedid", "T3ME", "selectedpid", "T3MP", "targetid", "T3MC", "targetpid", "T3MP");
		assertEquals("T3ME,T3MC", col("SELECT ORGCODE FROM TS_ORG WHERE PARENTORGCODE='T3MP' ORDER BY CONTEXTCODE"));
		// After the reorder another add must still get a distinct code: three children, three
		// codes.
		add("T3MF", "T3MP", "1");
		assertEquals(3, rows("SELECT DISTINCT CONTEXTCODE FROM TS_ORG WHERE PARENTORGCODE='T3MP'").size());
	}

	@Test
	public void aRenamedOrgKeepsItsChildrenAndTakesItsOrderUnderANewParent() throws Exception {
		add("T3RP", "0001", "1");
		add("T3RQ", "0001", "1");
		add("T3RC", "T3RP", "2");
		add("T3RD", "T3RQ", "2");
		// T3RP is renamed to T3RR and moved under T3RQ in one update. Its child's PARENTORGCODE
		// follows the new code, and because T3RQ already has T3RD the moved org becomes second,
		// with ORDIDX 2 and suffix 0002.
		assertEquals("保存成功", run(session, "sys.org!save", "CMD", "U", "OLDORGCODE", "T3RP", "ORGCODE", "T3RR", "ORGNAME", "改名",
				"PARENTORGCODE", "T3RQ").getContentAsString());
		assertEquals("T3RR", col("SELECT PARENTORGCODE FROM TS_ORG WHERE ORGCODE='T3RC'"));
		assertEquals("2", col("SELECT ORDIDX FROM TS_ORG WHERE ORGCODE='T3RR'"));
		assertEquals(context("T3RQ") + "0002", context("T3RR"));
	}

	@Test
	public void aDuplicateCodeIsRefusedAndAnOrgWithChildrenIsNotDeleted() throws Exception {
		add("T3DP", "0001", "1");
		add("T3DC", "T3DP", "2");
		// A code already used is refused even under another parent.
		assertEquals("保存失败：组织编号已经存在", add("T3DC", "0001", "1"));
		// Delete checks for children first and names the blocking org in its message; the row
		// stays.
		assertEquals("组织机构<T3DP名>已经存在子机构，不能删除", run(session, "sys.org!delete", "ORGCODE", "T3DP").getContentAsString());
		assertEquals(1, rows("SELECT * FROM TS_ORG WHERE ORGCODE='T3DP'").size());
	}

	@Test
	public void thePickerShowsTheOrgTree() throws Exception {
		add("T31", "0001", "1");
		// The ONLY_ONE flag is echoed into the picker page's script.
		assertTrue(run(session, "sys.org!popOrg", "ONLY_ONE", "Y").getContentAsString().contains("var ONLY_ONE = 'Y'"));
		// The pop tree starts with a top node, and each org's click calls setOrgInfo with its code
		// and escaped name.
		JSONArray pop = JSON.parseArray(run(session, "sys.org!query", "TREETYPE", "pop").getContentAsString());
		assertEquals("顶级", pop.getJSONObject(0).get("name"));
		assertTrue(pop.toString().contains("setOrgInfo('T31','T31\\\\u540D')"));
		JSONArray common = JSON.parseArray(run(session, "sys.org!query", "TREETYPE", "common").getContentAsString());
		assertEquals("组织机构", common.getJSONObject(0).get("name"));
		// A name holding an apostrophe must come out backslash-escaped in both tree kinds, so the
		// quoted script call stays whole.
		run(session, "sys.org!save", "CMD", "U", "OLDORGCODE", "T31", "ORGCODE", "T31", "ORGNAME", "O'Neil", "PARENTORGCODE", "0001");
		assertTrue(run(session, "sys.org!query", "TREETYPE", "pop").getContentAsString().contains("setOrgInfo('T31','O\\\\'Neil')"));
		assertTrue(run(session, "sys.org!query", "TREETYPE", "common").getContentAsString().contains(",'O\\\\'Neil')"));
	}

	@Test
	public void departmentsOfAnOrgAndSchoolsAreLookedUp() throws Exception {
		add("T32", "0001", "1");
		add("T32D", "T32", "2");
		add("T32E", "T32D", "2");
		// Departments are answered for the whole subtree under T32, two levels deep; the second
		// entry is the grandchild T32E.
		JSONArray depts = JSON.parseArray(run(session, "sys.org!getDeptInfoByOrgId", "ORG_ID", "T32").getContentAsString());
		assertEquals(2, depts.size());
		assertEquals("T32E名", depts.getJSONObject(1).get("NAME"));
		// School type 2 lists the ORGTYPE 2 org T32D but not its ORGTYPE 1 parent T32.
		String schools = run(session, "sys.org!buildAutoSchool", "SCHOOLTYPE", "2").getContentAsString();
		assertTrue(schools.contains("\"studySchoolId\":\"T32D\"") && !schools.contains("\"T32\""));
	}
}
