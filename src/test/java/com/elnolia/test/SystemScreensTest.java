/*
 * Tests three system screens through the service channel: login statistics, the service registry
 * that can switch a service off, and the per-call rights check. Each test builds its own session,
 * either admin or a freshly made operator whose role rows are deleted. The registry test turns
 * sys.logincount back on before it ends, because later calls to that service in the same database
 * would otherwise be refused.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J25 login statistics, J29 service registry, and checkAuth. */
public class SystemScreensTest extends ChannelTestBase {

	@Test
	public void loginStatisticsShowTodaysLogin() throws Exception {
		MockHttpSession session = admin();
		assertTrue(run(session, "sys.logincount!init").getContentAsString().contains("登录统计"));
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.logincount", "TABID", "3")
				.getContentAsString().contains("按日"));
		// Asks for the current year and month, the period that holds this test's own admin login.
		java.time.LocalDate d = java.time.LocalDate.now();
		JSONArray byDay = JSON.parseArray(run(session, "sys.logincount!getData", "YEAR", "" + d.getYear(), "MONTH",
				"" + d.getMonthValue()).getContentAsString());
		// The array must be non-empty and its last value at least 1.
		assertTrue(byDay.size() >= 1 && byDay.getIntValue(byDay.size() - 1) >= 1);
		// A TABID carrying path segments such as "../x" gets status 500 instead of a page.
		assertEquals(500, call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.logincount", "TABID", "../x").getStatus());
	}

	/**
	 * Linear search by SERVICE_NAME; it returns null when absent, so a caller's get then throws
	 * and fails the test.
	 */
	private static JSONObject service(JSONArray list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (name.equals(list.getJSONObject(i).get("SERVICE_NAME"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void aDisabledServiceRefusesItsNextCall() throws Exception {
		MockHttpSession session = admin();
		assertTrue(run(session, "sys.servicemanage!init").getContentAsString().contains("服务管理"));
		JSONArray list = JSON.parseArray(run(session, "sys.servicemanage!query").getContentAsString());
		assertEquals("com.elnolia.platform.system.services.LogServices", service(list, "sys.log").get("SERVICE_PATH"));
		// The enabled call answers the refreshed list, so the change is checked without another
		// query.
		list = JSON.parseArray(run(session, "sys.servicemanage!enabled", "SERVICE_NAME", "sys.logincount", "ENABLED", "false")
				.getContentAsString());
		assertEquals("停用", service(list, "sys.logincount").get("ENABLED"));
		MockHttpServletResponse refused = run(session, "sys.logincount!init");
		// A disabled service is refused with 403, unlike the 500 given for missing rights.
		assertEquals(403, refused.getStatus());
		// Turns the service back on at once so other calls to it work again.
		run(session, "sys.servicemanage!enabled", "SERVICE_NAME", "sys.logincount", "ENABLED", "true");
		assertEquals(200, run(session, "sys.logincount!init").getStatus());
		operator("nosvc", "pw", "1");
		// With every role row gone, nosvc has no right on sys.servicemanage, so its attempt to
		// disable fails and the service stays on, as the final check shows.
		exec("DELETE FROM TS_OPROLE WHERE OPNO='nosvc'");
		assertEquals("没有权限：sys.servicemanage", run(login("nosvc", "pw"), "sys.servicemanage!enabled", "SERVICE_NAME",
				"sys.logincount", "ENABLED", "false").getContentAsString());
		assertEquals(200, run(session, "sys.logincount!init").getStatus());
	}

	@Test
	public void checkAuthRefusesAnOperatorWithoutTheRightUntilHisRoleHasIt() throws Exception {
		operator("norights", "pw", "1");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='norights'");
		MockHttpSession session = login("norights", "pw");
		MockHttpServletResponse refused = run(session, "sys.log!init");
		// Missing rights give status 500 and a body naming the business type.
		assertEquals(500, refused.getStatus());
		assertEquals("没有权限：sys.log", refused.getContentAsString());
		// Deleting first keeps a rerun from inserting a duplicate authority row.
		exec("DELETE FROM TS_ROLEAUTHORITY WHERE ROLEID='RLOGREADER'");
		exec("INSERT INTO TS_ROLEAUTHORITY (ROLEID, FUNCNO, RIGHTVAL) VALUES ('RLOGREADER','sys.log',1)");
		exec("INSERT INTO TS_OPROLE (ROLEID, OPNO) VALUES ('RLOGREADER','norights')");
		// Same session with no new login, so the role granted above takes effect on the very next
		// call.
		assertEquals(200, run(session, "sys.log!init").getStatus());
	}
}
