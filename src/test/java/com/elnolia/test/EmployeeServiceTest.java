/*
 * Drives the employee service through the test channel as an administrator. Each test first clears
 * the rows it names, saves employees through the save helper, and then reads them back with the
 * service's query methods and with plain SQL. The @Before method recreates the orgs E3A and E3B
 * and opens the admin session that the tests share. The save helper returns the database id that
 * later calls key on, and list unwraps the Rows array of the grid replies. Other tests cover the
 * name checks on table and column parameters and the org filter that an operator's session
 * applies.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J33 maintain employees, J34 their org postings, J35 pick one, J36 login accounts with employee data. */
public class EmployeeServiceTest extends ChannelTestBase {

	/**
	 * Admin session, made fresh before each test; save and most service calls run under it.
	 */
	private MockHttpSession session;

	@Before
	public void orgsOfTheTests() throws Exception {
		// Deletes every org whose code starts with E3, so the insert below cannot hit a duplicate
		// key left by an earlier run.
		exec("DELETE FROM TS_ORG WHERE ORGCODE LIKE 'E3%'");
		// Both orgs hang under parent 0001, and their names come back in the posting and org
		// lookups the tests check.
		exec("INSERT INTO TS_ORG (ORGCODE, ORGNAME, PARENTORGCODE, ORGTYPE) VALUES ('E3A','甲单位','0001','1'),('E3B','乙单位','0001','1')");
		session = admin();
	}

	/** Saves an employee (new when id is ""); postings are ORG_ID, DEPT_ID, POST_ID triples. Answers the employee's id. */
	private String save(String id, String name, String... postings) throws Exception {
		// The request is one flat name/value list: table, schema and key column first, then
		// TS_EMPLOYEE columns, then a PHOTOS value made of the name plus .png--new, then ORG_OP 1.
		List<String> p = new ArrayList<String>(Arrays.asList("TABLE_NAME", "TS_EMPLOYEE", "TABLESCHEMA", "elnolia", "PRIMARYKEY",
				"EMPLOYEE_ID", "TS_EMPLOYEE.EMPLOYEE_ID", id, "TS_EMPLOYEE.EMPLOYEE_NAME", name, "TS_EMPLOYEE.SEX", "1",
				"TS_EMPLOYEE.BIRTHDAY", "1990-02-03", "PHOTOS", name + ".png--new", "ORG_OP", "1"));
		// Postings must come in groups of three, or postings[i + 1] or postings[i + 2] throws. For
		// E3A, E3AD, P1 one step adds ORG_ID=E3A, DEPT_ID=E3AD, POST_ID=P1, and the repeated names
		// carry several postings.
		for (int i = 0; i < postings.length; i += 3) {
			p.addAll(Arrays.asList("ORG_ID", postings[i], "DEPT_ID", postings[i + 1], "POST_ID", postings[i + 2]));
		}
		// The save must answer the exact success text, otherwise the test stops here before the id
		// lookup.
		assertEquals("保存成功", run(session, "sso.employee!save", p.toArray(new String[0])).getContentAsString());
		// The id is read back by name, so callers delete older rows with that name first; with
		// duplicates, get(0) takes whichever row the database returns first.
		return rows("SELECT EMPLOYEE_ID FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME=?", name).get(0).get("EMPLOYEE_ID").toString();
	}

	/**
	 * Posts sso.employee!<method> and returns the Rows array of the JSON reply; a reply without
	 * Rows gives null.
	 */
	private static JSONArray list(MockHttpSession session, String method, String... params) throws Exception {
		return JSON.parseObject(run(session, "sso.employee!" + method, params).getContentAsString()).getJSONArray("Rows");
	}

	@Test
	public void anEmployeeIsAddedWithPostingsListedByOrgAndDeleted() throws Exception {
		// Clears leftovers from a previous run so that save's name lookup finds only the new row.
		exec("DELETE FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME='职员33'");
		assertTrue(run(session, "sso.employee!init", "MODEL_KEY", "m33").getContentAsString().contains("MODEL_KEY: m33"));
		assertTrue(run(session, "sso.employee!goTo").getContentAsString().contains("name=\"CMD\" value=\"A\""));
		// Saving the employee also creates the TB_PERSON row checked next, under the same id.
		String id = save("", "职员33", "E3A", "E3AD", "P1");
		assertEquals("职员33", rows("SELECT PERSON_NAME FROM TB_PERSON WHERE PERSON_ID=?", id).get(0).get("PERSON_NAME"));
		// The name filter 员33 matches 职员33 as a substring, and ORG_ID E3A keeps only that posting;
		// the same query for E3B below finds nothing.
		JSONArray found = list(session, "query", "TABLE_NAME", "TS_EMPLOYEE", "ORG_ID", "E3A", "TS_EMPLOYEE.EMPLOYEE_NAME", "员33");
		assertEquals(1, found.size());
		// SEX was saved as code 1 and comes back as its display name.
		assertEquals("男", found.getJSONObject(0).get("SEX"));
		assertEquals(0, list(session, "query", "TABLE_NAME", "TS_EMPLOYEE", "ORG_ID", "E3B").size());
		// The image type comes from the png extension of the saved PHOTOS name.
		assertEquals("png", JSON.parseObject(run(session, "sso.employee!showHeadImage", "USER_ID", id).getContentAsString())
				.get("IMGTYPE"));
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sso.employee", "PRIMARYKEYCODE", "EMPLOYEE_ID",
				"PRIMARYKEYVALUE", id).getContentAsString().contains("value=\"职员33\""));
		// The delete is checked by its exact reply, and the SQL below then proves that the person,
		// posting and head photo rows for the id are all gone.
		assertEquals("删除成功", run(session, "sso.employee!delete", "PRIMARYKEYCODE", "EMPLOYEE_ID", "PRIMARYVALUE", id, "TABLENAME",
				"TS_EMPLOYEE", "TABLESCHEMA", "elnolia").getContentAsString());
		assertTrue(rows("SELECT PERSON_ID FROM TB_PERSON_ORG WHERE PERSON_ID=? UNION SELECT PERSON_ID FROM TB_PERSON WHERE PERSON_ID=?"
				+ " UNION SELECT USER_ID FROM TS_USER_HEADPHOTO WHERE USER_ID=?", id, id, id).isEmpty());
	}

	@Test
	public void postingsAreRewrittenOnSave() throws Exception {
		exec("DELETE FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME='职员34'");
		// Two postings with blank departments: E3A with P1 and E3B with P2.
		String id = save("", "职员34", "E3A", "", "P1", "E3B", "", "P2");
		exec("DELETE FROM TS_OP WHERE OPNO='e34'");
		// An account in org E3A is tied to the employee, so the org lookup and the resave below
		// have a row to act on.
		exec("INSERT INTO TS_OP (OPNO, ORGCODE, PERSON_ID) VALUES ('e34','E3A',?)", id);
		// Of E3A and E3B, only E3A holds an account of the employee, so the reply joins that org's
		// name and the account number with a semicolon.
		assertEquals("甲单位;e34", run(session, "sso.employee!getEmployeeOrgInTsOp", "EMPLOYEE_ID", id, "ORG_ID_STR", "E3A,E3B")
				.getContentAsString());
		// Resaving with only the E3B posting replaces the two earlier ones; the account in E3A, no
		// longer a posting, gets its ORGCODE cleared, as the next line checks.
		save(id, "职员34", "E3B", "", "P3");
		assertEquals(null, rows("SELECT ORGCODE FROM TS_OP WHERE OPNO='e34'").get(0).get("ORGCODE"));
		// queryEmployeeOrg answers a bare JSON array rather than a Rows object, so it is parsed
		// directly and not through list.
		JSONArray postings = JSON.parseArray(run(session, "sso.employee!queryEmployeeOrg", "EMPLOYEE_ID", id).getContentAsString());
		assertEquals(1, postings.size());
		assertEquals("乙单位", postings.getJSONObject(0).get("ORGNAME"));
		assertEquals("P3", postings.getJSONObject(0).get("POST_ID"));
		assertTrue(run(session, "sso.employee!gotoOrgInfo", "EMPLOYEE_ID", id).getContentAsString().contains("EMPLOYEE_ID=" + id));
	}

	@Test
	public void onlyPlainNamesPhotosOfTheTempFolderAndEmployeeRowsAreTaken() throws Exception {
		// LIKE removes both 职员18 and any 职员18乙 row, which the failing save below must never
		// create.
		exec("DELETE FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME LIKE '职员18%'");
		String id = save("", "职员18", "E3C", "", "P1");
		// A table name containing a space is refused before any query runs; the reply starts with
		// the invalid-name text.
		assertTrue(run(session, "sso.employee!query", "TABLE_NAME", "TS EMPLOYEE").getContentAsString().startsWith("名称不合法"));
		// Both the table name and the column part after FOREIGN_KEY_ are checked; each of these
		// two calls puts a space in one of them.
		assertTrue(run(session, "sso.employee!queryEditTabList", "TABLE_NAME", "TB PERSON_ORG", "FOREIGN_KEY_PERSON_ID", id)
				.getContentAsString().startsWith("名称不合法"));
		assertTrue(run(session, "sso.employee!queryEditTabList", "TABLE_NAME", "TB_PERSON_ORG", "FOREIGN_KEY_PERSON ID", id)
				.getContentAsString().startsWith("名称不合法"));
		// A photo name that climbs out of the temp folder with ../ fails the whole save, and the
		// next line proves no employee row was written.
		assertEquals("保存失败", run(session, "sso.employee!save", "TABLE_NAME", "TS_EMPLOYEE", "TABLESCHEMA", "elnolia", "PRIMARYKEY",
				"EMPLOYEE_ID", "TS_EMPLOYEE.EMPLOYEE_NAME", "职员18乙", "PHOTOS", "../职员18.png--new").getContentAsString());
		assertTrue(rows("SELECT * FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME='职员18乙'").isEmpty());
		// Deleting through TB_PERSON is refused: the reply puts the id before the failure text,
		// and the person row stays.
		assertEquals(id + "删除失败", run(session, "sso.employee!delete", "PRIMARYKEYCODE", "PERSON_ID", "PRIMARYVALUE", id, "TABLENAME",
				"TB_PERSON", "TABLESCHEMA", "elnolia").getContentAsString());
		assertEquals(1, rows("SELECT * FROM TB_PERSON WHERE PERSON_ID=?", id).size());
	}

	@Test
	public void anOperatorListsTheEmployeesOfHisOwnOrgOnly() throws Exception {
		exec("DELETE FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME='职员37'");
		save("", "职员37", "E3C", "", "P1");
		operator("e37", "pw", "1");
		// The e37 session lists only its own org's employees, so the query for E3C returns no rows
		// even though 职员37 is posted there.
		assertEquals(0, list(login("e37", "pw"), "query", "TABLE_NAME", "TS_EMPLOYEE", "ORG_ID", "E3C").size());
	}

	@Test
	public void pickersListEmployeesAndTheirAccounts() throws Exception {
		exec("DELETE FROM TS_EMPLOYEE WHERE EMPLOYEE_NAME='职员35'");
		// Saved with a posting in E3B and a blank department and post.
		String id = save("", "职员35", "E3B", "", "");
		exec("DELETE FROM TS_OP WHERE OPNO='e35'");
		// Creates login account e35 in E3B and links it to the employee through PERSON_ID.
		assertEquals("保存成功", run(session, "sys.user!save", "CMD", "A", "OPNO", "e35", "OPNAME", "帐号35", "ORGCODE", "E3B",
				"APP_CODE", "elnolia", "PERSON_ID", id).getContentAsString());
		// Opening the account form with FLAG EMPLOYEE shows the linked PERSON_ID.
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.user", "OPNO", "e35", "FLAG", "EMPLOYEE")
				.getContentAsString().contains("name=\"PERSON_ID\" value=\"" + id));
		assertTrue(run(session, "sso.employee!popEmp", "EMP_CODE_INPUT", "c35").getContentAsString().contains("MODEL_KEY: sso.employee.poplist"));
		// The pick list for E3B is expected to start with this employee.
		assertEquals(id, list(session, "popQueryEmp", "TABLE_NAME", "TS_EMPLOYEE", "ORG_ID", "E3B").getJSONObject(0).get("EMPLOYEE_ID"));
		// USER_SELECT echoes the CODE_INPUT_ID back in quotes: it names the input that the pick
		// fills.
		assertTrue(call(session, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sso.employee", "CMD", "USER_SELECT", "CODE_INPUT_ID", "c35")
				.getContentAsString().contains("'c35'"));
		// queryEmployee joins the account to its employee: OPNAME comes from the account, and SEX
		// comes from the employee as display text.
		JSONObject account = list(session, "queryEmployee", "OPNO", "e35").getJSONObject(0);
		assertEquals("帐号35", account.get("OPNAME"));
		assertEquals("男", account.get("SEX"));
	}
}
