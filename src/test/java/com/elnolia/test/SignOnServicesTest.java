/*
 * Tests the sign-on user, user selector, sign-on org and account services through the service
 * channel, against an embedded Jetty server that hosts SsoWebServices for the whole class.
 * startSignOnServer runs once before any test and lets the OS choose the port. Before each test,
 * pointParameter9AtIt writes that port into TS_PARAM row '9', reloads global values and opens an
 * admin session, so it depends on the server being started already. The helpers user and org
 * prefix a business type to a method name and pass name/value pairs. The rights test swaps the
 * session for a restricted login.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.Encrypt;

import ssoserver.SsoWebServices;

/**
 * J37 maintain sign-on users, J38 pick a login user, J39 maintain sign-on orgs, J40 sign-on account calls. The sign-on
 * server's stand-in runs in an embedded Jetty on a free loopback port; global parameter "9" points at it.
 */
public class SignOnServicesTest extends ChannelTestBase {

	/**
	 * Static because the JUnit class hooks are static; one server is shared by every test in the
	 * class and stopped once after the last.
	 */
	private static Server server;
	/**
	 * Reassigned before every test; a test may replace it for its own duration, as the rights test
	 * does with a restricted login.
	 */
	private MockHttpSession session;

	@BeforeClass
	public static void startSignOnServer() throws Exception {
		// Port 0 lets the OS pick any free port, so concurrent runs do not clash; the real port is
		// read back from the first connector once started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		// Every path under /sso/services/ reaches this one servlet, which is why the URL written
		// into parameter 9 ends with that prefix and a slash.
		context.addServlet(SsoWebServices.class, "/sso/services/*");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stopSignOnServer() throws Exception {
		server.stop();
	}

	@Before
	public void pointParameter9AtIt() throws Exception {
		// The port is only known after start(), so the URL is rebuilt here from the first
		// connector's local port.
		exec("UPDATE TS_PARAM SET CVALUE=? WHERE CNO='9'",
				"http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sso/services/");
		// Reloads the cached global values so the new CVALUE is seen; without it, callers would
		// keep the address cached before the update.
		BaseConstants.initGlobalValue();
		session = admin();
	}

	/**
	 * Calls "platform.sso.user!" plus the method with alternating name/value params and returns
	 * the response body as text.
	 */
	private String user(String method, String... params) throws Exception {
		return run(session, "platform.sso.user!" + method, params).getContentAsString();
	}

	private static String pwd(String opno) throws Exception {
		// Reads the stored hash for an operator; get(0) throws if that operator row does not
		// exist.
		return rows("SELECT PWD FROM TS_OP WHERE OPNO=?", opno).get(0).get("PWD").toString();
	}

	@Test
	public void aSignOnUserIsAddedListedFoundEditedResetAndDeleted() throws Exception {
		// Removes a leftover s37 so the first add does not hit the duplicate check.
		exec("DELETE FROM TS_OP WHERE OPNO='s37'");
		assertTrue(user("init").contains("单点登录用户"));
		assertEquals("保存成功", user("save", "CMD", "A", "OPNO", "s37", "PWD", "pw", "OPNAME", "用户37", "ENABLED", "1", "APP_CODE", "elnolia"));
		// The stored password is the mix-MD5 of operator number and plain text, so it is compared
		// with Encrypt.getMixMD5 and not with "pw".
		assertEquals(Encrypt.getMixMD5("s37", "pw"), pwd("s37"));
		// A second add with the same OPNO must answer the already-exists text.
		assertEquals("保存失败：用户<s37>已经存在", user("save", "CMD", "A", "OPNO", "s37", "PWD", "x", "OPNAME", "x"));
		JSONArray rows = JSON.parseObject(user("query", "OPNO", "s37")).getJSONArray("Rows");
		assertEquals(1, rows.size());
		// No ORGCODE was sent on save, yet the row carries 0001, so the save fills in an org.
		assertEquals("0001", rows.getJSONObject(0).get("ORGCODE"));
		// A pagesize of 0 returns everything: Total must exceed 1 and the single page must hold
		// all Total rows.
		JSONObject all = JSON.parseObject(user("query", "pagesize", "0"));
		assertTrue(all.getIntValue("Total") > 1 && all.getJSONArray("Rows").size() == all.getIntValue("Total"));
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "platform.sso.user", "OPNO", "s37").getContentAsString()
				.contains("value=\"用户37\""));
		// APP_CODE is sent twice; the next assertion shows both values are stored in send order,
		// joined by a comma.
		assertEquals("保存成功", user("save", "CMD", "U", "OPNO", "s37", "OPNAME", "改37", "ENABLED", "0", "APP_CODE", "elnolia",
				"APP_CODE", "other"));
		assertEquals("elnolia,other", rows("SELECT APP_CODE FROM TS_OP WHERE OPNO='s37'").get(0).get("APP_CODE"));
		assertEquals("密码已重置", user("resetPwd", "OPNO", "s37"));
		// A reset stores the hash of the OPNO with 888888.
		assertEquals(Encrypt.getMixMD5("s37", "888888"), pwd("s37"));
		assertEquals("删除成功", user("delete", "OPNO", "s37"));
		assertTrue(rows("SELECT * FROM TS_OP WHERE OPNO='s37'").isEmpty());
	}

	@Test
	public void theSelectorListsEnabledOperators() throws Exception {
		exec("DELETE FROM TS_OP WHERE OPNO LIKE 's38%'");
		exec("DELETE FROM GO_REGUSER WHERE PERSON_ID='P38'");
		// Two operators share the prefix s38 in org 0001; only s38a is enabled and linked through
		// PERSON_ID P38 to an enabled GO_REGUSER row.
		exec("INSERT INTO TS_OP (OPNO, OPNAME, ENABLED, ORGCODE, PERSON_ID) VALUES ('s38a','甲','1','0001','P38'),('s38b','乙','0','0001',null)");
		exec("INSERT INTO GO_REGUSER (PERSON_ID, IS_ENABLED) VALUES ('P38','1')");
		assertTrue(user("openSelector", "ORGCODE", "0001").contains("name=\"ORGCODE\" value=\"0001\""));
		// Neither seeded row is exactly "s38", so OPNO matches as a prefix here; only the enabled
		// s38a comes back.
		JSONArray rows = JSON.parseObject(user("selector", "OPNO", "s38", "ORGCODE", "0001")).getJSONArray("Rows");
		assertEquals(1, rows.size());
		// IS_ENABLED comes back as display text rather than the stored '1'.
		assertEquals("是", rows.getJSONObject(0).get("IS_ENABLED"));
	}

	private String org(String method, String... params) throws Exception {
		// Same as user, but for the business type sys.sso.org.
		return run(session, "sys.sso.org!" + method, params).getContentAsString();
	}

	@Test
	public void signOnOrgsAreAddedListedMovedAndDeleted() throws Exception {
		// The prefix also catches the renamed S39R left by an interrupted run.
		exec("DELETE FROM TS_ORG WHERE ORGCODE LIKE 'S39%'");
		assertTrue(org("init").contains("单点登录机构"));
		assertEquals("保存成功", org("save", "CMD", "A", "ORGCODE", "S39", "ORGNAME", "机构39", "PARENTORGCODE", "0001", "ORGTYPE", "1"));
		// S39C is a department under S39; S39Q is a second top-level org that becomes the new
		// parent in the move below.
		org("save", "CMD", "A", "ORGCODE", "S39C", "ORGNAME", "部门39", "PARENTORGCODE", "S39", "ORGTYPE", "2");
		org("save", "CMD", "A", "ORGCODE", "S39Q", "ORGNAME", "机构39Q", "PARENTORGCODE", "0001", "ORGTYPE", "1");
		assertTrue(org("query").contains("\"ORGCODE\":\"S39C\""));
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.sso.org", "ORGCODE", "S39").getContentAsString()
				.contains("value=\"机构39\""));
		// OLDORGCODE names the row to change and ORGCODE gives its new code; S39 becomes S39R
		// under S39Q.
		assertEquals("保存成功", org("save", "CMD", "U", "OLDORGCODE", "S39", "ORGCODE", "S39R", "ORGNAME", "改39", "PARENTORGCODE",
				"S39Q", "TEL", "123"));
		String q = rows("SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE='S39Q'").get(0).get("CONTEXTCODE").toString();
		// After the move, the child's PARENTORGCODE follows the rename to S39R, and its
		// CONTEXTCODE is S39Q's CONTEXTCODE followed by 00010001.
		assertEquals(q + "00010001", rows("SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE='S39C' AND PARENTORGCODE='S39R'").get(0)
				.get("CONTEXTCODE"));
		// A parent with a child is refused, so the child must be deleted first and the parent
		// after it.
		assertEquals("组织机构<改39>已经存在子机构，不能删除", org("delete", "ORGCODE", "S39R"));
		assertEquals("删除成功", org("delete", "ORGCODE", "S39C"));
		assertEquals("删除成功", org("delete", "ORGCODE", "S39R"));
	}

	@Test
	public void accountCallsAnswerTheUsersAppsAndResetHisPassword() throws Exception {
		// The answer comes from the servlet running in Jetty; the exact string also fixes the key
		// order appCode, appName.
		assertEquals("[{\"appCode\":\"elnolia\",\"appName\":\"平台\"}]", org("getUserApp"));
		operator("s40", "old", "1");
		assertEquals("密码已重置", org("resetPwd", "OPNO", "s40"));
		assertEquals(Encrypt.getMixMD5("s40", "888888"), pwd("s40"));
		// An unknown OPNO gets a does-not-exist text naming the operator.
		assertEquals("<nobody40>不存在", org("resetPwd", "OPNO", "nobody40"));
	}

	@Test
	public void anOperatorWithoutRightsChangesNoSignOnUserNorOrg() throws Exception {
		exec("DELETE FROM TS_OP WHERE OPNO='s42a'");
		exec("DELETE FROM TS_ORG WHERE ORGCODE LIKE 'S42%'");
		// Seeds the org S42Q and two operators: s42 is the caller and s42u is the target of the
		// writes.
		exec("INSERT INTO TS_ORG (ORGCODE, ORGNAME, PARENTORGCODE, ORGTYPE) VALUES ('S42Q','机构42','0001','1')");
		operator("s42", "pw", "1");
		operator("s42u", "old", "1");
		// From here every call in this test runs as s42, who has no sign-on rights.
		session = login("s42", "pw");
		// Eight write attempts, covering add, update, both password resets and delete on users and
		// orgs, all made before any check.
		String[] answers = { user("save", "CMD", "A", "OPNO", "s42a", "PWD", "pw", "OPNAME", "甲", "ENABLED", "1"),
				user("save", "CMD", "U", "OPNO", "s42u", "OPNAME", "改", "ENABLED", "0"), user("resetPwd", "OPNO", "s42u"),
				org("resetPwd", "OPNO", "s42u"), user("delete", "OPNO", "s42u"),
				org("save", "CMD", "A", "ORGCODE", "S42", "ORGNAME", "新", "PARENTORGCODE", "0001", "ORGTYPE", "1"),
				org("save", "CMD", "U", "OLDORGCODE", "S42Q", "ORGCODE", "S42Q", "ORGNAME", "改", "PARENTORGCODE", "0001"),
				org("delete", "ORGCODE", "S42Q") };
		for (String a : answers) {
			// The answer is used as the failure message, so a call that slipped through shows what
			// it returned.
			assertTrue(a, a.startsWith("没有权限"));
		}
		assertTrue(rows("SELECT * FROM TS_OP WHERE OPNO='s42a'").isEmpty());
		// Name, enabled flag and hash of s42u still hold their setup values, so none of the
		// update, resets or delete took effect.
		assertEquals("s42u名,1," + Encrypt.getMixMD5("s42u", "old"), col("SELECT CONCAT_WS(',', OPNAME, ENABLED, PWD) FROM TS_OP WHERE OPNO='s42u'"));
		// Only S42Q exists, with its original name: the add of S42 and the rename and delete of
		// S42Q all failed.
		assertEquals("S42Q:机构42", col("SELECT CONCAT(ORGCODE, ':', ORGNAME) FROM TS_ORG WHERE ORGCODE LIKE 'S42%'"));
	}

	@Test
	public void inCasModeOperatorsComeFromTheSignOnServer() throws Exception {
		operator("s41", "pw", "1");
		// The property switches the login mode; the finally block clears it so later tests run in
		// the default mode even when an assertion fails.
		System.setProperty("loginMode", "cas");
		try {
			JSONArray rows = JSON.parseObject(run(session, "sys.user!query", "OPNO", "s41").getContentAsString()).getJSONArray("Rows");
			assertEquals("s41名", rows.getJSONObject(0).get("OPNAME"));
			assertEquals("是", rows.getJSONObject(0).get("ENABLED"));
			// validateUser answers the field and whether the value is free: false for the existing
			// s41, true for the unused free41.
			assertEquals("[\"OPNO\",false]", run(session, "sys.user!validateUser", "fieldId", "OPNO", "fieldValue", "s41").getContentAsString());
			assertEquals("[\"OPNO\",true]", run(session, "sys.user!validateUser", "fieldId", "OPNO", "fieldValue", "free41").getContentAsString());
			run(session, "sys.user!resetPwd", "OPNO", "s41");
			assertEquals(Encrypt.getMixMD5("s41", "888888"), pwd("s41"));
			// In this mode the role screen's user selector queries platform.sso.user!query.
			assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.role", "FLAG", "SSO_USER_SELECT").getContentAsString()
					.contains("platform.sso.user!query"));
		} finally {
			System.clearProperty("loginMode");
		}
	}
}
