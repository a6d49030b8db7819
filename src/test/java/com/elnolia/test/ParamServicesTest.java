/*
 * Checks the parameter and parameter-group services. A saved value is read straight back through
 * BaseConstants.getGlobalValue, which shows that add, update and delete reach what that lookup
 * answers within the same run. Both tests use the admin session and the inherited text and goTo
 * shortcuts, which answer the reply text.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.elnolia.platform.common.BaseConstants;

/** J18 system parameters, read back through BaseConstants; J19 parameter groups. */
public class ParamServicesTest extends ChannelTestBase {

	@Test
	public void aSavedParameterIsWhatBaseConstantsAnswersNext() throws Exception {
		MockHttpSession s = admin();
		assertTrue(text(s, "sys.param!init").contains("GROUPID=G0000000000000000001"));
		assertTrue(goTo(s, "sys.param", "CMD", "Q", "GROUPID", "G0000000000000000001").contains("value=\"G0000000000000000001\""));
		// A parameter already stored, read through the same lookup before any save in this test.
		assertEquals("888888", BaseConstants.getGlobalValue("8888"));
		assertEquals("保存成功", text(s, "sys.param!save", "CMD", "A", "CNO", "J18", "CNAME", "十八", "CVALUE", "one",
				"GROUPID", "G0000000000000000001", "ORDIDX", "9"));
		assertEquals("one", BaseConstants.getGlobalValue("J18"));
		// A second add of J18 is refused with the parameter number in the message.
		assertEquals("保存失败,参数号<J18>已经存在", text(s, "sys.param!save", "CMD", "A", "CNO", "J18", "CVALUE", "x"));
		assertTrue(goTo(s, "sys.param", "CNO", "J18").contains("value=\"one\""));
		assertEquals("保存成功", text(s, "sys.param!save", "CMD", "U", "OLDCNO", "J18", "CNO", "J18", "CVALUE", "two"));
		assertEquals("two", BaseConstants.getGlobalValue("J18"));
		// The query filters on both CNO and GROUPID; Total counts the matching rows, here only
		// J18.
		assertEquals(1, JSON.parseObject(text(s, "sys.param!query", "CNO", "J18", "GROUPID", "G0000000000000000001"))
				.getIntValue("Total"));
		assertEquals("删除成功", text(s, "sys.param!delete", "CNO", "J18"));
		// After the delete the lookup answers null rather than the last value.
		assertNull(BaseConstants.getGlobalValue("J18"));
	}

	@Test
	public void aParameterGroupGetsAnIdAndTakesItsParametersAlong() throws Exception {
		MockHttpSession s = admin();
		assertTrue(text(s, "sys.paramgroup!init").contains("sys.paramgroup!query"));
		assertEquals("保存成功", text(s, "sys.paramgroup!save", "CMD", "A", "GROUPNAME", "十九组", "ORDIDX", "9"));
		assertEquals("分组名称已经存在", text(s, "sys.paramgroup!save", "CMD", "A", "GROUPNAME", "十九组"));
		String id = rows("SELECT GROUPID FROM TS_PARAMGROUP WHERE GROUPNAME='十九组'").get(0).get("GROUPID").toString();
		// Group ids are generated on add: a 'G' followed by 19 more characters, 20 in all.
		assertTrue(id.startsWith("G") && id.length() == 20);
		assertTrue(goTo(s, "sys.paramgroup", "GROUPID", id).contains("value=\"十九组\""));
		assertEquals("保存成功", text(s, "sys.paramgroup!save", "CMD", "U", "GROUPID", id, "GROUPNAME", "十九组二"));
		assertEquals(id, JSON.parseObject(text(s, "sys.paramgroup!query", "GROUPNAME", "十九组二")).getJSONArray("Rows")
				.getJSONObject(0).get("GROUPID"));
		// A parameter placed in the group by direct insert; deleting the group must remove it too.
		exec("INSERT INTO TS_PARAM (CNO, CVALUE, GROUPID) VALUES ('J19', 'v', ?)", id);
		assertEquals("删除成功", text(s, "sys.paramgroup!delete", "GROUPID", id));
		assertTrue(rows("SELECT * FROM TS_PARAM WHERE GROUPID=?", id).isEmpty());
	}
}
