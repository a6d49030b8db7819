/*
 * Covers operator and role maintenance: adding, editing, renaming and deleting operators along
 * with their passwords, roles and direct rights. It also covers roles with their rights and
 * members, and checks that a right, granted directly or through a role, opens exactly that screen.
 * A login counts as successful when SESSION_USER_BEAN is set on the session. Screen access is
 * judged by the status of the service's init call or by its no-right reply. Tests clear an
 * operator's role and right rows before granting, so only the grants made in the test apply.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** J1–J8: operators, passwords, their rights and roles; roles, their rights and operators; checkAuth after a grant. */
public class SecurityUsersTest extends ChannelTestBase {

	/**
	 * True when the login puts a user bean on the session; a refused login leaves it null.
	 */
	private static boolean in(String opno, String pwd) throws Exception {
		return login(opno, pwd).getAttribute("SESSION_USER_BEAN") != null;
	}

	/** True when the operator may open the service's main screen. */
	private static boolean opens(MockHttpSession session, String service) throws Exception {
		// Judges access by status alone: 200 opens, while a refused call answers 500, as the
		// rights tests show.
		return run(session, service + "!init").getStatus() == 200;
	}

	@Test
	public void operatorsAreAddedEditedRenamedAndDeleted() throws Exception {
		MockHttpSession admin = admin();
		// Removes both the original and the renamed operator from earlier runs.
		exec("DELETE FROM TS_OP WHERE OPNO IN ('j1a','j1b')");
		assertTrue(text(admin, "sys.user!init").contains("用户管理"));
		assertTrue(goTo(admin, "sys.user").contains("name=\"CMD\" value=\"A\""));
		// APP_CODE given twice is stored as one comma-joined value.
		assertEquals("保存成功", text(admin, "sys.user!save", "CMD", "A", "OPNO", "j1a", "OPNAME", "甲", "PWD", "pw", "ENABLED", "1",
				"ORGCODE", "0001", "APP_CODE", "elnolia", "APP_CODE", "x"));
		assertEquals("elnolia,x", col("SELECT APP_CODE FROM TS_OP WHERE OPNO='j1a'"));
		assertTrue(in("j1a", "pw"));
		assertTrue(goTo(admin, "sys.user", "OPNO", "j1a").contains("总部"));
		// Posting the stored hash back as PWD keeps the password, as the later login with "pw"
		// shows.
		String hash = col("SELECT PWD FROM TS_OP WHERE OPNO='j1a'");
		assertEquals("保存成功", text(admin, "sys.user!save", "CMD", "U", "OLDOPNO", "j1a", "OPNO", "j1a", "OPNAME", "乙", "PWD", hash,
				"ENABLED", "1"));
		JSONObject row = JSON.parseObject(text(admin, "sys.user!query", "OPNO", "j1a")).getJSONArray("Rows").getJSONObject(0);
		assertEquals("乙", row.get("OPNAME"));
		assertEquals("是", row.get("ENABLED"));
		assertTrue(in("j1a", "pw"));
		// Rows tied to j1a. Renaming to j1b must move them, and the empty PWD given with the
		// rename leaves j1b logging in with 888888.
		exec("INSERT INTO TS_OPROLE (ROLEID, OPNO) VALUES ('RJ1','j1a')");
		exec("INSERT INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES ('j1a','sys.log',1)");
		text(admin, "sys.user!save", "CMD", "U", "OLDOPNO", "j1a", "OPNO", "j1b", "OPNAME", "乙", "PWD", "", "ENABLED", "1", "PERSON_ID", "p1");
		assertEquals("p1", col("SELECT PERSON_ID FROM TS_OP WHERE OPNO='j1b'"));
		assertEquals("j1b,j1b", col("SELECT OPNO FROM TS_OPROLE WHERE ROLEID='RJ1' UNION ALL SELECT OPNO FROM TS_OPAUTHORITY WHERE FUNCNO='sys.log' AND OPNO LIKE 'j1%'"));
		assertTrue(in("j1b", "888888"));
		assertEquals("删除成功", text(admin, "sys.user!delete", "OPNO", "j1b"));
		// Delete removes the operator together with its role and right rows.
		assertEquals("", col("SELECT OPNO FROM TS_OP WHERE OPNO='j1b' UNION ALL SELECT OPNO FROM TS_OPROLE WHERE OPNO='j1b'"
				+ " UNION ALL SELECT OPNO FROM TS_OPAUTHORITY WHERE OPNO='j1b'"));
	}

	@Test
	public void theOtherOperatorViewsOpen() throws Exception {
		MockHttpSession admin = admin();
		assertTrue(goTo(admin, "sys.user", "OPNO", "admin", "FLAG", "EMPLOYEE").contains("用户的人员"));
		// With system property appCode set to zkxj the form carries the validateUser check. It is
		// cleared in finally so later tests run without it.
		System.setProperty("appCode", "zkxj");
		try {
			assertTrue(goTo(admin, "sys.user", "OPNO", "admin").contains("sys.user!validateUser"));
		} finally {
			System.clearProperty("appCode");
		}
	}

	@Test
	public void duplicatesAndProtectedRowsAreRefused() throws Exception {
		MockHttpSession admin = admin();
		assertEquals("操作员已经存在", text(admin, "sys.user!save", "CMD", "A", "OPNO", "admin"));
		// validateUser answers [fieldId, free]: false for an OPNO already taken and true for an
		// unknown one.
		assertEquals("[\"OPNO\",false]", text(admin, "sys.user!validateUser", "fieldId", "OPNO", "fieldValue", "admin"));
		assertEquals("[\"OPNO\",true]", text(admin, "sys.user!validateUser", "fieldId", "OPNO", "fieldValue", "nobody"));
		exec("DELETE FROM EU_REGUSER WHERE OPNO='reg1'");
		exec("INSERT INTO EU_REGUSER (OPNO) VALUES ('reg1')");
		// validateRegUser checks the registered-user table EU_REGUSER in the same way.
		assertEquals("[\"R\",false]", text(admin, "sys.user!validateRegUser", "fieldId", "R", "fieldValue", "reg1"));
		assertEquals("超级管理员(admin)不能删除", text(admin, "sys.user!delete", "OPNO", "admin"));
		exec("DELETE FROM TS_ROLE WHERE ROLENAME='dup6'");
		assertEquals("保存成功", text(admin, "sys.role!save", "CMD", "A", "ROLENAME", "dup6"));
		assertEquals("角色名已经存在", text(admin, "sys.role!save", "CMD", "A", "ROLENAME", "dup6"));
		String role = col("SELECT ROLEID FROM TS_ROLE WHERE ROLENAME='dup6'");
		// A role with a member cannot be deleted and its row stays.
		exec("INSERT INTO TS_OPROLE (ROLEID, OPNO) VALUES (?,'admin')", role);
		assertEquals("删除失败：该角色已经存在用户，不能删除", text(admin, "sys.role!delete", "ROLEID", role));
		assertEquals(role, col("SELECT ROLEID FROM TS_ROLE WHERE ROLENAME='dup6'"));
	}

	@Test
	public void aNewPasswordGivenOnEditOrRenameLogsIn() throws Exception {
		MockHttpSession admin = admin();
		exec("DELETE FROM TS_OP WHERE OPNO IN ('j7a','j7b')");
		operator("j7a", "pw", "1");
		text(admin, "sys.user!save", "CMD", "U", "OLDOPNO", "j7a", "OPNO", "j7a", "OPNAME", "甲", "PWD", "pw2", "ENABLED", "1");
		assertTrue(in("j7a", "pw2"));
		// Renaming with a new password lets the new OPNO log in with it.
		text(admin, "sys.user!save", "CMD", "U", "OLDOPNO", "j7a", "OPNO", "j7b", "OPNAME", "甲", "PWD", "pw3", "ENABLED", "1");
		assertTrue(in("j7b", "pw3"));
		// The echoed fieldId is HTML-escaped, so '<' comes back as '&lt;'.
		assertEquals("[\"a&lt;b\",true]", text(admin, "sys.user!validateUser", "fieldId", "a<b", "fieldValue", "nobody"));
		assertEquals("[\"a&lt;b\",true]", text(admin, "sys.user!validateRegUser", "fieldId", "a<b", "fieldValue", "nobody"));
	}

	@Test
	public void aResetPasswordIsTheDefaultOne() throws Exception {
		operator("j2", "old", "1");
		assertEquals("操作成功", text(admin(), "sys.user!resetPwd", "OPNO", "j2"));
		assertTrue(in("j2", "888888"));
	}

	@Test
	public void directRightsLetTheOperatorUseThatScreenOnly() throws Exception {
		operator("j3", "pw", "1");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='j3'");
		MockHttpSession j3 = login("j3", "pw");
		// Without any right the screen call fails with status 500.
		assertEquals(500, run(j3, "platform.function!init").getStatus());
		MockHttpSession admin = admin();
		assertTrue(goTo(admin, "sys.user", "OPNO", "j3", "FLAG", "AUTH").contains("sys.user!saveAuthority"));
		// AHTU lists FUNCNO=ACTID pairs; the two actions of sys.action are stored as one RIGHTVAL
		// 3 (1|2). That right opens platform.function but not sys.role.
		assertEquals("保存成功", text(admin, "sys.user!saveAuthority", "OPNO", "j3", "AHTU", "sys.action=1,sys.action=2"));
		assertEquals("3", col("SELECT RIGHTVAL FROM TS_OPAUTHORITY WHERE OPNO='j3'"));
		assertTrue(opens(j3, "platform.function"));
		assertEquals("没有权限：sys.role", text(j3, "sys.role!init"));
	}

	@Test
	public void rolesAreAssignedToOperators() throws Exception {
		assertTrue(goTo(admin(), "sys.user", "OPNO", "admin", "FLAG", "ROLE_SELECT").contains("sys.user!saveUserRole"));
		// Comma lists on both sides give every pair, 2 operators by 2 roles = 4 rows. The save is
		// logged with the operator list as EXTID.
		text(admin(), "sys.user!saveUserRole", "ROLEID", "RJ4A,RJ4B", "OPNO", "j4a,j4b");
		assertEquals("RJ4A,RJ4B,RJ4A,RJ4B", col("SELECT ROLEID FROM TS_OPROLE WHERE OPNO LIKE 'j4%' ORDER BY OPNO, ROLEID"));
		assertEquals("TS_OPROLE", col("SELECT TABLENAME FROM TS_LOG WHERE EXTID='j4a,j4b'"));
		// A second save replaces j4a's roles rather than adding to them.
		assertEquals("保存成功", text(admin(), "sys.user!saveUserRole", "ROLEID", "RJ4B", "OPNO", "j4a"));
		assertEquals("RJ4B", col("SELECT ROLEID FROM TS_OPROLE WHERE OPNO='j4a'"));
	}

	@Test
	public void theAppsAnOperatorMayOpen() throws Exception {
		assertTrue(text(admin(), "sys.user!getUserAppInfo").contains("{\"appName\":\"平台\",\"appCode\":\"elnolia\"}"));
		operator("j5", "pw", "1");
		// An operator with no app rights gets an empty list.
		assertEquals("[]", text(login("j5", "pw"), "sys.user!getUserAppInfo"));
	}

	@Test
	public void rolesAreAddedEditedAndDeletedWithTheirRights() throws Exception {
		MockHttpSession admin = admin();
		exec("DELETE FROM TS_ROLE WHERE ROLENAME LIKE 'j6%'");
		assertTrue(text(admin, "sys.role!init").contains("角色管理"));
		assertTrue(goTo(admin, "sys.role").contains("sys.role!save"));
		text(admin, "sys.role!save", "CMD", "A", "ROLENAME", "j6");
		String role = col("SELECT ROLEID FROM TS_ROLE WHERE ROLENAME='j6'");
		// Adding a role writes a TS_LOG row keyed by the new ROLEID.
		assertEquals(role, col("SELECT EXTID FROM TS_LOG WHERE TABLENAME='TS_ROLE' AND EXTID=?", role));
		assertTrue(goTo(admin, "sys.role", "ROLEID", role).contains("value=\"j6\""));
		text(admin, "sys.role!save", "CMD", "U", "ROLEID", role, "ROLENAME", "j6b");
		// Querying with 'j6' finds the renamed 'j6b', so the name filter matches more than exact
		// names.
		assertEquals("j6b", JSON.parseObject(text(admin, "sys.role!query", "ROLENAME", "j6")).getJSONArray("Rows")
				.getJSONObject(0).get("ROLENAME"));
		exec("INSERT INTO TS_ROLEAUTHORITY (ROLEID, FUNCNO, RIGHTVAL) VALUES (?,'sys.log',1)", role);
		assertEquals("删除成功", text(admin, "sys.role!delete", "ROLEID", role));
		assertEquals("", col("SELECT ROLEID FROM TS_ROLE WHERE ROLEID=? UNION ALL SELECT ROLEID FROM TS_ROLEAUTHORITY WHERE ROLEID=?",
				role, role));
	}

	@Test
	public void roleRightsLetItsOperatorsUseThatScreenOnly() throws Exception {
		operator("j7", "pw", "1");
		exec("DELETE FROM TS_OPAUTHORITY WHERE OPNO='j7'");
		exec("DELETE FROM TS_ROLE WHERE ROLEID='RJ7'");
		exec("INSERT INTO TS_ROLE (ROLEID, ROLENAME, OPNO) VALUES ('RJ7','j7','admin')");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='j7'");
		exec("INSERT INTO TS_OPROLE (ROLEID, OPNO) VALUES ('RJ7','j7')");
		MockHttpSession j7 = login("j7", "pw");
		assertEquals(500, run(j7, "platform.module!init").getStatus());
		MockHttpSession admin = admin();
		assertTrue(goTo(admin, "sys.role", "ROLEID", "RJ7", "FLAG", "AUTH").contains("sys.role!saveAuthority"));
		// sys.module=1 on the role lets its members open platform.module, but not save there (500)
		// and not open sys.role.
		assertEquals("保存成功", text(admin, "sys.role!saveAuthority", "ROLEID", "RJ7", "AHTU", "sys.module=1"));
		assertTrue(opens(j7, "platform.module"));
		assertEquals("没有权限：sys.role", text(j7, "sys.role!init"));
		assertEquals(500, run(j7, "platform.module!save", "CMD", "A", "MODULENAME", "j7", "PARENTMODULENO", "1").getStatus());
	}

	@Test
	public void operatorsAreAssignedToARole() throws Exception {
		MockHttpSession admin = admin();
		exec("DELETE FROM TS_ROLE WHERE ROLEID='RJ8'");
		exec("INSERT INTO TS_ROLE (ROLEID, ROLENAME, OPNO) VALUES ('RJ8','j8','admin')");
		assertTrue(goTo(admin, "sys.role", "ROLEID", "RJ8", "FLAG", "USER_SELECT").contains("sys.role!saveRoleUser"));
		exec("DELETE FROM TS_OPROLE WHERE ROLEID='RJ8'");
		// Each member row gets OPNO_ set to the operator who made the save, here admin.
		assertEquals("保存成功", text(admin, "sys.role!saveRoleUser", "ROLEID", "RJ8", "OPNO", "j8a,j8b"));
		assertEquals("j8a:admin,j8b:admin", col("SELECT CONCAT(OPNO, ':', OPNO_) FROM TS_OPROLE WHERE ROLEID='RJ8' ORDER BY OPNO"));
	}
}
