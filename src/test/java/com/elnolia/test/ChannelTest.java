/*
 * Checks the HttpChannel front door. A login stores the user bean and the rights map in the
 * session and adds one to today's TS_LOGIN_COUNT row. Wrong passwords and disabled operators get
 * their messages and nothing is stored. Any other action without a login answers 401. An action
 * that throws yields 500 and its database work is rolled back.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.xmzy.frameext.simpledb.DBDYPO;

/** Login, the login gate and the channel's transaction. */
public class ChannelTest extends ChannelTestBase {

	/**
	 * Today's counter is read by local year, month and day. No row yet counts as 0, so the first
	 * login of the day still gives before + 1.
	 */
	private static int todaysLogins() throws Exception {
		LocalDate d = LocalDate.now();
		List<DBDYPO> r = rows("SELECT LOGIN_NUMBER FROM TS_LOGIN_COUNT WHERE YEAR=? AND MONTH=? AND DAY=?", d.getYear(),
				d.getMonthValue(), d.getDayOfMonth());
		return r.isEmpty() ? 0 : Integer.parseInt(r.get(0).get("LOGIN_NUMBER").toString());
	}

	@Test
	public void loginOpensTheMainPageAndCountsTheDay() throws Exception {
		int before = todaysLogins();
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse resp = call(session, "action", "LOGIN", "OPNO", "admin", "PWD", "admin123");
		assertTrue(resp.getContentAsString().contains("已登录"));
		assertNotNull(session.getAttribute("SESSION_USER_BEAN"));
		assertNotNull(session.getAttribute("SESSION_AUTH_MAP"));
		assertEquals(before + 1, todaysLogins());
	}

	@Test
	public void wrongPasswordAndDisabledOperatorAreRefused() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertEquals("操作员或密码错误", call(session, "action", "LOGIN", "OPNO", "admin", "PWD", "wrong").getContentAsString());
		assertNull(session.getAttribute("SESSION_USER_BEAN"));
		operator("offline", "pw1", "0");
		// The same session is reused; the failed login left no user in it, so this attempt also
		// starts without one.
		assertEquals("操作员已停用", call(session, "action", "LOGIN", "OPNO", "offline", "PWD", "pw1").getContentAsString());
		assertNull(session.getAttribute("SESSION_USER_BEAN"));
	}

	@Test
	public void everyOtherActionNeedsALogin() throws Exception {
		MockHttpServletResponse resp = run(new MockHttpSession(), "sys.log!query");
		assertEquals(401, resp.getStatus());
		assertEquals("请先登录", resp.getContentAsString());
	}

	@Test
	public void aFailingTargetIsRolledBack() throws Exception {
		// Maps action code FAILING to FailingAction by system property before the call, and the
		// test then expects its TS_APP insert to be absent.
		System.setProperty("action.FAILING", FailingAction.class.getName());
		MockHttpServletResponse resp = call(admin(), "action", "FAILING");
		assertEquals(500, resp.getStatus());
		assertEquals("failed on purpose", resp.getContentAsString());
		assertTrue(rows("SELECT * FROM TS_APP WHERE APP_CODE='rolledback'").isEmpty());
	}
}
