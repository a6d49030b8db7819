/*
 * Tests the workflow definition side: flow models in WF_DIC_FLOW, the designer actions, global
 * parameters, resource ids, and the in-memory flow dictionary held by WFlowLoadUtils. The helpers
 * create a model through the designer's add action, save the example flow file under a fresh name,
 * and re-read the model row by a WHERE clause. FLAG tracks state: a new model has 2, a publish
 * with UPDATE_VERSION 1 sets 1, and a delete or a superseding version sets 0. The dictionary is a
 * static map keyed by flow id, "//" and version; some tests clear and rebuild it, so it is shared
 * across the JVM.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.core.WFlowConfigureInfo;
import com.elnolia.wflow.core.WFlowInitServlet;
import com.elnolia.wflow.core.WFlowLoadUtils;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

/** J53–J58, J71, J75, J76: flow models, designer actions, global parameters, resource ids, the flow dictionary. */
public class WorkflowDefinitionTest extends ChannelTestBase {

	/**
	 * Designer actions forward to this page instead of writing a body, so tests compare
	 * getForwardedUrl.
	 */
	private static final String JSP = "/wflow/jsp/wf_main.jsp";

	/** WFLOW.md 1.7's example flow under another name. */
	static String example(String name) throws Exception {
		// Reads the example as UTF-8 through a relative path, so tests must run from the project
		// root; the name swap gives each test a distinct flow.
		return new String(Files.readAllBytes(Paths.get("src/test/resources/wflow_example.json")), StandardCharsets.UTF_8)
				.replace("Leave request", name);
	}

	/** A new model made through AddWFlowData. */
	static DBDYPO create(MockHttpSession s, String name) throws Exception {
		// The new row is then found by its name, so every test must pass a name of its own.
		assertTrue(call(s, "action", "WFLOW_ADD_DATA", "FLOW_NAME", name, "DESCRIPTION", "d").getContentAsString().contains("操作成功"));
		return flow("FLOW_NAME=?", name);
	}

	private static DBDYPO flow(String where, Object... args) throws Exception {
		// The where text is spliced into the SQL and only args are bound; get(0) throws when
		// nothing matches.
		return rows("SELECT * FROM WF_DIC_FLOW WHERE " + where, args).get(0);
	}

	static MockHttpServletResponse save(MockHttpSession s, DBDYPO f, String version, String json, String update) throws Exception {
		// An UPDATE_VERSION of "1" makes a new version when the flow already has instances, as the
		// publishing test shows.
		return call(s, "action", "WFLOW_SAVE_DATA", "FLOW_ID", f.get("FLOW_ID").toString(), "FLOW_VERSION", version,
				"FLOW_DATA", json, "UPDATE_VERSION", update);
	}

	/** A model with the example saved and published as version 1. */
	private static DBDYPO published(MockHttpSession s, String name) throws Exception {
		DBDYPO f = create(s, name);
		assertTrue(save(s, f, "1", example(name), "0").getContentAsString().contains("操作成功"));
		// Re-read by UUID because the save rewrote FLAG and FLOW_DATA in the row.
		return flow("UUID=?", f.get("UUID"));
	}

	@Test
	public void modelsAreCreatedRenamedAndDeleted() throws Exception {
		MockHttpSession s = admin();
		assertTrue(run(s, "workflow.model!init").getContentAsString().contains("流程模型"));
		assertEquals("保存成功", run(s, "workflow.model!save", "FLOW_NAME", "模型J53", "DESCRIPTION", "说明").getContentAsString());
		DBDYPO f = flow("FLOW_NAME='模型J53'");
		// A new model starts with FLAG 2 and version 1, and its FLOW_DATA already carries its own
		// flowId.
		assertEquals("2", f.get("FLAG").toString());
		assertEquals("1", f.get("FLOW_VERSION").toString());
		JSONObject data = JSON.parseObject(f.get("FLOW_DATA").toString());
		assertEquals(f.get("FLOW_ID"), data.getString("flowId"));
		String uuid = f.get("UUID").toString();
		assertEquals(1, JSON.parseObject(run(s, "workflow.model!query", "FLOW_NAME", "模型J53").getContentAsString()).getIntValue("Total"));
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "workflow.model", "UUID", uuid).getContentAsString().contains("模型J53"));
		run(s, "workflow.model!save", "UUID", uuid, "FLOW_NAME", "模型J53改", "DESCRIPTION", "新说明");
		assertEquals("新说明", flow("UUID=?", uuid).get("DESCRIPTION"));
		// Delete takes a comma-separated UUID list, hence the trailing comma; the row stays with
		// FLAG 0, and query no longer lists it.
		assertEquals("删除成功", run(s, "workflow.model!delete", "UUID", uuid + ",").getContentAsString());
		assertEquals("0", flow("UUID=?", uuid).get("FLAG").toString());
		assertEquals(0, JSON.parseObject(run(s, "workflow.model!query", "FLOW_NAME", "模型J53").getContentAsString()).getIntValue("Total"));
	}

	@Test
	public void designerAndFormSettingShowTheFlowAndTheTreeOfItsCurrentVersion() throws Exception {
		MockHttpSession s = admin();
		DBDYPO f = create(s, "设计J54");
		String uuid = f.get("UUID").toString();
		assertEquals(JSP, run(s, "workflow.model!gotoDesigner", "UUID", uuid).getForwardedUrl());
		assertTrue(run(s, "workflow.model!gotoFormSetting", "UUID", uuid).getContentAsString().contains(uuid));
		// Before any flow is saved, the tree answer is empty text rather than an empty JSON array.
		assertEquals("", run(s, "workflow.model!getTreeData", "UUID", uuid).getContentAsString());
		save(s, f, "1", example("设计J54"), "0");
		JSONArray tree = JSON.parseArray(run(s, "workflow.model!getTreeData", "UUID", uuid).getContentAsString());
		// Node 0 is the flow itself, followed by the example's activities in order, with Apply at
		// 1 and End at 3.
		assertEquals(f.get("FLOW_ID"), tree.getJSONObject(0).getString("id"));
		assertEquals("Apply", tree.getJSONObject(1).getString("name"));
		assertEquals("End", tree.getJSONObject(3).getString("name"));
	}

	@Test
	public void flowsAreCreatedAndListedThroughTheDesignerActions() throws Exception {
		MockHttpSession s = admin();
		DBDYPO f = create(s, "列表J55");
		assertEquals("2", f.get("FLAG").toString());
		assertEquals("超级管理员", f.get("CREATE_USER"));
		String list = call(s, "action", "WFLOW_QUERY_DATA_LIST", "FLOW_NAME", "列表J55").getContentAsString();
		assertTrue(list.contains("UUID=" + f.get("UUID")) && list.contains(">" + f.get("FLOW_ID") + "<"));
	}

	@Test
	public void savingPublishesGivesAFlowWithInstancesANewVersionAndRefusesAnUnreadableFlow() throws Exception {
		MockHttpSession s = admin();
		DBDYPO f = create(s, "发布J56");
		String id = f.get("FLOW_ID").toString();
		assertEquals(JSP, call(s, "action", "WFLOW_GOTO_DATA", "UUID", f.get("UUID").toString()).getForwardedUrl());
		assertTrue(save(s, f, "1", example("发布J56"), "1").getContentAsString().contains("操作成功"));
		f = flow("UUID=?", f.get("UUID"));
		assertEquals("1", f.get("FLAG").toString());
		assertEquals(id, JSON.parseObject(f.get("FLOW_DATA").toString()).getString("flowId"));
		// Publishing loads version 1 into the dictionary under the key id + "//1".
		assertNotNull(WFlowLoadUtils.getDicFlowMap().get(id + "//1"));
		// The save also records the example's resource id LEAVE_APPROVE with its remark.
		assertEquals("Approve", rows("SELECT REMARK FROM WF_RESOURCEID WHERE RESOURCEID='LEAVE_APPROVE'").get(0).get("REMARK"));
		// An instance and a form rule now point at version 1, so the next save must keep that
		// version.
		exec("INSERT INTO WF_INSTANCE (UUID, DICFLOW_UUID) VALUES (?,?)", "I" + id, f.get("UUID"));
		exec("INSERT INTO WF_BUSINESS_FORM_RULES (UUID, WORKFLOW_UUID, RULE_CODE) VALUES (?,?,'R')", "B" + id, f.get("UUID"));
		// With an instance present and UPDATE_VERSION 1, the save makes version 2; version 1 drops
		// to FLAG 0, version 2 gets FLAG 1, and the form rule follows to the new UUID.
		assertTrue(save(s, f, "1", example("发布J56 v2"), "1").getContentAsString().contains("操作成功"));
		assertEquals("0", flow("UUID=?", f.get("UUID")).get("FLAG").toString());
		DBDYPO v2 = flow("FLOW_ID=? AND FLOW_VERSION=2", id);
		assertEquals("1", v2.get("FLAG").toString());
		assertEquals(1, rows("SELECT * FROM WF_BUSINESS_FORM_RULES WHERE WORKFLOW_UUID=?", v2.get("UUID")).size());
		assertEquals("发布J56 v2", WFlowLoadUtils.getDicFlowMap().get(id + "//2").getFlowName());
		WFlowLoadUtils.getDicFlowMap().clear();
		// Clearing the map and calling init reloads everything from the database; the superseded
		// version 1 still loads with its activities.
		WFlowLoadUtils.getInstance().init();
		assertFalse(WFlowLoadUtils.getDicFlowMap().get(id + "//1").getActivityMap().isEmpty());
		// Renaming a declared parameter key to an undeclared one makes the flow unreadable, so the
		// save answers 500 and version 2's name stays unchanged.
		String bad = example("坏J56").replace("\"NO_USER_AUTO_FINISH\":{\"value\"", "\"UNDECLARED\":{\"value\"");
		assertEquals(500, save(s, v2, "2", bad, "0").getStatus());
		assertEquals("发布J56 v2", flow("UUID=?", v2.get("UUID")).get("FLOW_NAME"));
	}

	@Test
	public void globalParametersAreMaintainedAndMergedWithoutOverwriting() throws Exception {
		MockHttpSession s = admin();
		assertTrue(run(s, "workflow.param!init").getContentAsString().contains("流程全局参数"));
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "workflow.param").getContentAsString().contains("PARAM_CODE"));
		// Each triple is type, code and value; type 1 is a flow parameter and type 2 an activity
		// parameter, as the query text and the published data show.
		String[][] params = { { "1", "WF_IF_SELECT_ACTIVITY_USER", "0" }, { "1", "J57_FLOW", "v" }, { "2", "J57_ACT", "a" } };
		for (String[] p : params) {
			// An empty UUID means insert; the server assigns a 32-character UUID, checked below.
			assertEquals("保存成功", run(s, "workflow.param!save", "UUID", "", "PARAM_TYPE", p[0], "PARAM_CODE", p[1], "PARAM_NAME", p[1],
					"PARAM_VALUE", p[2], "REMARK", "r" + p[1]).getContentAsString());
		}
		String uuid = rows("SELECT UUID FROM WF_GLOBAL_PARAMETER WHERE PARAM_CODE='J57_FLOW'").get(0).get("UUID").toString();
		assertEquals(32, uuid.length());
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "workflow.param", "UUID", uuid).getContentAsString().contains("J57_FLOW"));
		// An update by UUID changes the value and remark; PARAM_NAME is not sent.
		run(s, "workflow.param!save", "UUID", uuid, "PARAM_TYPE", "1", "PARAM_CODE", "J57_FLOW", "PARAM_VALUE", "v2", "REMARK", "rr");
		JSONObject row = JSON.parseObject(run(s, "workflow.param!query", "PARAM_CODE", "J57_FLOW").getContentAsString()).getJSONArray("Rows").getJSONObject(0);
		assertEquals("流程参数", row.get("PARAM_TYPE"));
		// Publishing merges the globals into the flow: WF_IF_SELECT_ACTIVITY_USER keeps the flow's
		// own "1" over the global "0", new codes are added with remark and value, and the activity
		// parameter gets only its remark.
		JSONObject data = JSON.parseObject(published(s, "参数J57").get("FLOW_DATA").toString());
		assertEquals("1", data.getJSONObject("flowParameter").getJSONObject("WF_IF_SELECT_ACTIVITY_USER").get("value"));
		assertEquals("{\"remark\":\"rr\",\"value\":\"v2\"}", data.getJSONObject("flowParameter").getString("J57_FLOW"));
		assertEquals("{\"remark\":\"rJ57_ACT\"}", data.getJSONObject("activityParameter").getString("J57_ACT"));
		run(s, "workflow.param!delete", "UUID", uuid + ",");
		// Removes the other two rows directly so later publishes of the example get no extra
		// parameters merged in.
		exec("DELETE FROM WF_GLOBAL_PARAMETER WHERE PARAM_CODE IN ('WF_IF_SELECT_ACTIVITY_USER','J57_ACT')");
		assertEquals(0, JSON.parseObject(run(s, "workflow.param!query", "PARAM_CODE", "J57").getContentAsString()).getIntValue("Total"));
	}

	@Test
	public void resourceIdsAreMaintained() throws Exception {
		MockHttpSession s = admin();
		assertTrue(run(s, "workflow.auth!init").getContentAsString().contains("流程权限代码"));
		// The blank edit form carries CMD A for an add.
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "workflow.auth").getContentAsString().contains("value=\"A\""));
		assertEquals("保存成功", run(s, "workflow.auth!save", "CMD", "A", "RESOURCEID", "J58_R", "REMARK", "一").getContentAsString());
		assertEquals("保存成功", run(s, "workflow.auth!save", "CMD", "U", "RESOURCEID", "J58_R", "REMARK", "二").getContentAsString());
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "workflow.auth", "RESOURCEID", "J58_R").getContentAsString().contains("二"));
		assertEquals("二", JSON.parseObject(run(s, "workflow.auth!query", "RESOURCEID", "J58").getContentAsString())
				.getJSONArray("Rows").getJSONObject(0).get("REMARK"));
		// Delete takes a comma-separated list of RESOURCEIDs.
		assertEquals("删除成功", run(s, "workflow.auth!delete", "RESOURCEID", "J58_R,").getContentAsString());
		assertTrue(rows("SELECT * FROM WF_RESOURCEID WHERE RESOURCEID='J58_R'").isEmpty());
	}

	@Test
	public void anOperatorWhoMayOnlyViewSavesNoModelParameterOrResourceId() throws Exception {
		MockHttpSession s = admin();
		operator("wfv53", "pw", "1");
		for (String f : new String[] { "workflow.auth", "workflow.param", "workflow.model" }) {
			// REPLACE keeps a rerun from failing on a duplicate; RIGHTVAL 1 gives view-only rights
			// on each of the three business types.
			exec("REPLACE INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES ('wfv53', ?, 1)", f);
		}
		MockHttpSession v = login("wfv53", "pw");
		// The admin seeds one resource id, one parameter and one model, each holding the same
		// marker text.
		run(s, "workflow.auth!save", "CMD", "A", "RESOURCEID", "V53_R", "REMARK", "一");
		run(s, "workflow.param!save", "UUID", "", "PARAM_TYPE", "1", "PARAM_CODE", "V53_P", "PARAM_NAME", "一", "PARAM_VALUE", "v", "REMARK", "r");
		run(s, "workflow.model!save", "FLOW_NAME", "只读J53", "DESCRIPTION", "一");
		String p = col("SELECT UUID FROM WF_GLOBAL_PARAMETER WHERE PARAM_CODE='V53_P'"), m = col("SELECT UUID FROM WF_DIC_FLOW WHERE FLOW_NAME='只读J53'");
		// The view-only session tries an add and an update on each of the three types.
		run(v, "workflow.auth!save", "CMD", "A", "RESOURCEID", "V53_R2", "REMARK", "二");
		run(v, "workflow.auth!save", "CMD", "U", "RESOURCEID", "V53_R", "REMARK", "二");
		run(v, "workflow.param!save", "UUID", "", "PARAM_TYPE", "1", "PARAM_CODE", "V53_P2", "PARAM_NAME", "二", "PARAM_VALUE", "v", "REMARK", "r");
		run(v, "workflow.param!save", "UUID", p, "PARAM_TYPE", "1", "PARAM_CODE", "V53_P", "PARAM_NAME", "二", "PARAM_VALUE", "v", "REMARK", "r");
		run(v, "workflow.model!save", "FLOW_NAME", "只读J53二", "DESCRIPTION", "二");
		run(v, "workflow.model!save", "UUID", m, "FLOW_NAME", "只读J53", "DESCRIPTION", "二");
		// Exactly three values come back, all the admin's marker: no add by the viewer made a row
		// and no update changed one.
		assertEquals("一,一,一", col("SELECT REMARK FROM WF_RESOURCEID WHERE RESOURCEID LIKE 'V53_R%' UNION ALL SELECT PARAM_NAME FROM"
				+ " WF_GLOBAL_PARAMETER WHERE PARAM_CODE LIKE 'V53_P%' UNION ALL SELECT DESCRIPTION FROM WF_DIC_FLOW WHERE FLOW_NAME LIKE '只读J53%'"));
	}

	@Test
	public void theDictionaryAnswersTheReadersAndKeepsVersionsAsWritten() throws Exception {
		MockHttpSession s = admin();
		DBDYPO f = published(s, "字典J71");
		// Flow id and version together identify one dictionary entry.
		DicFlowId dfi = new DicFlowId(f.get("FLOW_ID").toString(), "1");
		// The activity and operator ids checked here all come from the example file.
		assertEquals("wf_c_0_1", WFlowConfigureInfo.getStartActivityId(dfi));
		assertEquals("Approve", WFlowConfigureInfo.getActivityListFormDicFlowID(dfi).get(1).getName());
		assertEquals("1", WFlowConfigureInfo.getFlowParameterValue(dfi, "WF_IF_SELECT_ACTIVITY_USER"));
		assertEquals("0", WFlowConfigureInfo.getActivityParameterValueFromActivityId(dfi, "wf_c_0_2", "NO_USER_AUTO_FINISH"));
		assertEquals("1", WFlowConfigureInfo.getOperaterParameterValueFromOperatorId(dfi, "wf_c_3_6", "WF_SHOW_OPERATEION_NO_OTHER_ACTIVITY"));
		assertEquals("wf_c_0_3", WFlowConfigureInfo.getActivityListFormOperaterId(dfi, "wf_c_3_5").get(0).getId());
		try (Connection conn = DBConn.getConnection()) {
			// This lookup needs a database connection, which try-with-resources closes.
			assertEquals("Return", WFlowConfigureInfo.getOperaterListFilterFromActivityId(conn, dfi, "wf_c_0_2", "").get(1).getName());
		}
		f = create(s, "版本J71");
		// A version of "1.0" is kept as written, so its key is id + "//1.0", not id + "//1".
		assertTrue(save(s, f, "1.0", example("版本J71"), "0").getContentAsString().contains("操作成功"));
		assertNotNull(WFlowLoadUtils.getDicFlowMap().get(f.get("FLOW_ID") + "//1.0"));
	}

	@Test
	public void theServletLoadsPublishedFlowsAtStartAndReloadsOnARequest() throws Exception {
		MockHttpSession s = admin();
		String id = published(s, "启动J76").get("FLOW_ID").toString();
		DBDYPO draft = create(s, "草稿J76");
		// Adds two published rows directly: one whose FLOW_DATA "{" cannot be parsed and one with
		// an empty activity map.
		exec("INSERT INTO WF_DIC_FLOW (UUID, FLOW_ID, FLOW_VERSION, FLAG, FLOW_DATA) VALUES ('!J76', 'J76坏', 1, 1, '{'), ('!J76N', 'J76N', 1, 1, ?)",
				"{\"flowId\":\"J76N\",\"flowVersion\":\"1\",\"flowName\":\"无操作J76\",\"activity\":{}}");
		WFlowLoadUtils.getDicFlowMap().clear();
		WFlowInitServlet servlet = new WFlowInitServlet();
		// Starting the servlet fills the emptied dictionary from the database.
		servlet.init(null);
		// The added rows are removed right after loading so no other test reads them; the map
		// keeps what was loaded.
		exec("DELETE FROM WF_DIC_FLOW WHERE UUID LIKE '!J76%'");
		// The flow with no activities is loaded, and the load finished despite the broken row.
		assertEquals("无操作J76", WFlowLoadUtils.getDicFlowMap().get("J76N//1").getFlowName());
		assertEquals("启动J76", WFlowLoadUtils.getDicFlowMap().get(id + "//1").getFlowName());
		// A draft that was never saved stays out of the dictionary.
		assertNull(WFlowLoadUtils.getDicFlowMap().get(draft.get("FLOW_ID") + "//1"));
		// A change in the database alone leaves the map untouched until a request reaches the
		// servlet.
		exec("UPDATE WF_DIC_FLOW SET FLOW_DATA=REPLACE(FLOW_DATA,'启动J76','重载J76') WHERE FLOW_ID=?", id);
		// A GET to the servlet reloads the flows, picking up the renamed flow.
		servlet.service(new MockHttpServletRequest("GET", "/WFlowInitServlet"), new MockHttpServletResponse());
		assertEquals("重载J76", WFlowLoadUtils.getDicFlowMap().get(id + "//1").getFlowName());
	}
}
