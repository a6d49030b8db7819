package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.wflow.utils.WFlowUtils;
import com.elnolia.wflow.utils.WorkflowFormParseFacade;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

/** J59–J70, J72–J74: instances of the example flow, to-dos, withdraw, terminate, node form settings, the flow graph. */
public class WorkflowRunTest extends ChannelTestBase {

	/**
	 * Every action is addressed as this prefix plus a method name, for example T + "query" gives
	 * "workflow.test!query".
	 */
	private static final String T = "workflow.test!";

	/** An operator with every right of workflow.test, logged in. */
	private static MockHttpSession approver(String opno) throws Exception {
		operator(opno, "pw", "1");
		// REPLACE INTO keeps a single rights row per operator and function, so calling approver
		// again for the same operator does not fail on a duplicate key.
		exec("REPLACE INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES (?, 'workflow.test', 15)", opno);
		return login(opno, "pw");
	}

	/** WFLOW.md 1.7's example under name, with the given from, to replacements, published as version 1; its FLOW_ID. */
	private static String publish(MockHttpSession s, String name, String... fromTo) throws Exception {
		String json = WorkflowDefinitionTest.example(name);
		// The replacements come in from, to pairs, so fromTo must have an even length; each pair
		// is applied to the result of the one before.
		for (int i = 0; i < fromTo.length; i += 2) {
			// String.replace is literal, not a regex, and replaces every occurrence in the
			// definition.
			json = json.replace(fromTo[i], fromTo[i + 1]);
		}
		DBDYPO f = WorkflowDefinitionTest.create(s, name);
		assertTrue(WorkflowDefinitionTest.save(s, f, "1", json, "0").getContentAsString().contains("操作成功"));
		// The FLOW_ID of the saved definition is what step and the later queries pass as
		// WF_FLOW_ID.
		return f.get("FLOW_ID").toString();
	}

	/**
	 * executeWFlowInstance: operator op on a to-do UUID, or a start at Apply of a new instance of that name; next = activity, users
	 * pairs, an activity written "+id" is an added to-do.
	 */
	private static String step(MockHttpSession s, String flowId, String todo, String op, String... next) throws Exception {
		// Only a 32-character lowercase hex string counts as a to-do UUID; anything else, such as
		// "实例J62", is taken as the name of a new instance, and WF_START_FLAG becomes 1.
		boolean start = !todo.matches("[0-9a-f]{32}");
		// The same value slot is sent as WF_INSTANCE_NAME on a start and as WF_ACTIVITY_UUID
		// otherwise. The opinion is "意见" plus the operator, which a later page check looks for.
		// WF_ACTIVITY_ID is wf_c_0_1 on every call.
		List<String> p = new ArrayList<String>(Arrays.asList("WF_IF_EXEC_WORKFLOW", "1", "WF_FLOW_ID", flowId, "WF_FLOW_VERSION", "1",
				"WF_OPERATER_ID", op, "WF_FLOW_OPINION", "意见" + op, "WF_START_FLAG", start ? "1" : "0", start ? "WF_INSTANCE_NAME" : "WF_ACTIVITY_UUID",
				todo, "WF_ACTIVITY_ID", "wf_c_0_1"));
		for (int i = 0; i < next.length; i += 2) {
			// Example: "+wf_c_0_3", "admin" sends WF_ADD_OTHER_ACTIVITY_ID=wf_c_0_3 and
			// WF_ADD_OTHER_OPERATER_USERIDS/USERNAMES/USER_INFOS=admin. A plain "wf_c_0_2" sends
			// the WF_NEXT_ACTIVITY_ keys with the id unchanged.
			boolean add = next[i].startsWith("+");
			String k = add ? "WF_ADD_OTHER_" : "WF_NEXT_ACTIVITY_";
			// One users string serves as ids, names and infos alike, so "wfu3a;wfu3b" is sent
			// three times.
			p.addAll(Arrays.asList(add ? "WF_ADD_OTHER_ACTIVITY_ID" : "WF_NEXT_ACTIVITY_ID", next[i].substring(add ? 1 : 0), k + "OPERATER_USERIDS",
					next[i + 1], k + "OPERATER_USERNAMES", next[i + 1], k + "OPERATER_USER_INFOS", next[i + 1]));
		}
		return text(s, T + "executeWFlowInstance", p.toArray(new String[0]));
	}

	private static String inst(String name) throws Exception {
		return col("SELECT UUID FROM WF_INSTANCE WHERE INSTANCE_NAME=?", name);
	}

	/** The open to-dos of an instance at an activity addressed to user. */
	private static String todo(String inst, String activity, String user) throws Exception {
		// The join keeps only to-dos with an addressee row for that user, so a to-do whose user
		// rows were deleted is no longer found.
		return col("SELECT T.UUID FROM WF_INSTANCE_TODO T, WF_INSTANCE_TODO_USERS U WHERE U.TODO_UUID=T.UUID AND T.INSTANCE_UUID=?"
				+ " AND T.ACTIVITY_ID=? AND U.SENDTO_ID=?", inst, activity, user);
	}

	/** The rows of a console tab for an instance (or flow) name. */
	private static JSONArray tab(MockHttpSession s, String tab, String name, String... more) throws Exception {
		List<String> p = new ArrayList<String>(Arrays.asList("TAB", tab, "FLOW_NAME", name));
		p.addAll(Arrays.asList(more));
		// Extra parameter pairs such as SINGLE_FLAG follow TAB and FLOW_NAME; the answer is a grid
		// object whose Rows array is returned.
		return JSON.parseObject(text(s, T + "query", p.toArray(new String[0]))).getJSONArray("Rows");
	}

	@Test
	public void theConsoleListsFlowsToDosAndDoneItemsAndRefusesAnUnknownTab() throws Exception {
		MockHttpSession s = admin();
		String id = publish(s, "控制台J59");
		assertTrue(text(s, T + "init").contains("我的待办"));
		// The TAB parameter comes back as a hidden input carrying the same value.
		assertTrue(goTo(s, "workflow.test", "TAB", "3").contains("name=\"TAB\" value=\"3\""));
		assertEquals(id, tab(s, "1", "控制台J59").getJSONObject(0).getString("FLOW_ID"));
		// Starting the instance with admin as the next handler gives admin both a to-do and a done
		// item for the tabs below.
		step(s, id, "实例J59", "wf_c_3_4", "wf_c_0_2", "admin");
		assertEquals("Approve", tab(s, "2", "实例J59").getJSONObject(0).getString("ACTIVITY_ID_NAME"));
		assertEquals("Apply", tab(s, "3", "实例J59").getJSONObject(0).getString("ACTIVITY_ID_NAME"));
		// With SINGLE_FLAG=1, tab 3 yields the instance itself, so its UUID is compared with the
		// WF_INSTANCE row.
		assertEquals(inst("实例J59"), tab(s, "3", "实例J59", "SINGLE_FLAG", "1").getJSONObject(0).getString("UUID"));
		assertEquals(1, tab(s, "4", "实例J59").size());
		assertEquals(1, tab(s, "5", "实例J59").size());
		// A tab number outside those used above is answered with the error text rather than rows.
		assertEquals("非法标签页!", text(s, T + "query", "TAB", "9"));
		String uuid = JSON.parseObject(text(s, T + "workflowList", "FLOW_NAME", "控制台J59")).getJSONArray("Rows").getJSONObject(0).getString("UUID");
		// The UUID is sent with a trailing comma, in the list form of the delete parameter.
		assertEquals("删除成功", text(s, T + "delete", "UUID", uuid + ","));
		// The definition row stays, with FLAG set to 0.
		assertEquals("0", col("SELECT FLAG FROM WF_DIC_FLOW WHERE UUID=?", uuid));
	}

	@Test
	public void anInstanceIsStartedApprovedAndEndedWithNoToDoLeft() throws Exception {
		MockHttpSession a = admin(), u = approver("wfu62");
		String id = publish(a, "审批J62");
		// WF_DIC is flow id and version joined by "//"; the start page offers the Submit operator
		// wf_c_3_4 that step uses to start.
		assertTrue(text(a, T + "startNewOrGetWflowInstance", "WF_DIC", id + "//1").contains("value=\"wf_c_3_4\">Submit<"));
		assertTrue(text(a, T + "gotoNewWflowInstancePage", "WF_DIC", id + "//1").contains("startNewOrGetWflowInstance&WF_DIC=" + id + "//1"));
		// TYPE 1 asks for the activities that follow operator wf_c_3_5; the first is wf_c_0_3,
		// with defaultUser "0" on its line.
		JSONArray next = JSON.parseArray(text(a, T + "getWorkFlowConfigInfo", "TYPE", "1", "WF_FLOW_ID", id, "WF_FLOW_VERSION", "1", "WF_OPERATER_ID", "wf_c_3_5"));
		assertEquals("wf_c_0_3", next.getJSONObject(0).getJSONObject("ACTIVITY").getString("id"));
		assertEquals("0", next.getJSONObject(0).getJSONObject("NEXT_ACTIVITY_LINE").getString("defaultUser"));
		// With WF_IF_EXEC_WORKFLOW=0 nothing is executed and the refusal text is returned.
		assertEquals("执行失败,未执行流程.", text(a, T + "executeWFlowInstance", "WF_IF_EXEC_WORKFLOW", "0"));
		assertEquals("执行流程成功", step(a, id, "实例J62", "wf_c_3_4", "wf_c_0_2", "wfu62"));
		String inst = inst("实例J62"), todo = todo(inst, "wf_c_0_2", "wfu62");
		assertEquals(todo, tab(u, "2", "实例J62").getJSONObject(0).getString("ACTIVITY_UUID"));
		String page = text(u, T + "startNewOrGetWflowInstance", "WF_ACTIVITY_UUID", todo);
		// The approver's page must offer Agree and Return and show the applicant's opinion written
		// by step.
		assertTrue(page.contains(">Agree<") && page.contains(">Return<") && page.contains("意见wf_c_3_4"));
		// Agree sends to wf_c_0_3 with an empty user list, yet the next line finds the to-do there
		// addressed to wfu62.
		assertEquals("执行流程成功", step(u, id, todo, "wf_c_3_5", "wf_c_0_3", ""));
		// wf_c_3_7 is sent with no next activity and ends the instance.
		step(u, id, todo(inst, "wf_c_0_3", "wfu62"), "wf_c_3_7");
		assertEquals("1", col("SELECT ISEND FROM WF_INSTANCE WHERE UUID=? AND END_AT IS NOT NULL", inst));
		// The checks here read an empty answer from col as meaning that no row matched.
		assertEquals("", col("SELECT UUID FROM WF_INSTANCE_TODO WHERE INSTANCE_UUID=?", inst));
		assertTrue(text(a, T + "viewWFlowInfo", "WF_INSTANCE_UUID", inst).contains("goToToDoList&CMD=V&WF_INSTANCE_UUID=" + inst));
		String done = text(a, T + "goToDoList", "CMD", "V", "WF_INSTANCE_UUID", inst);
		assertTrue(done.contains("<td>Finish</td>") && done.contains("<td>wfu62名</td>"));
		assertTrue(text(a, T + "goToToDoList", "CMD", "V", "WF_INSTANCE_UUID", inst).contains("待办列表"));
		assertEquals("没有查询到已办信息", text(a, T + "goToToDoList", "CMD", "V", "WF_INSTANCE_UUID", "none"));
		assertEquals("没有查询到待办信息", text(a, T + "startNewOrGetWflowInstance", "WF_ACTIVITY_UUID", "none"));
		// Flow version 9 of flow 1 cannot be read, so the configuration error text is expected.
		assertEquals("读取流程信息失败,请检查流程是否正确配置.", text(a, T + "startNewOrGetWflowInstance", "WF_DIC", "1//9"));
	}

	@Test
	public void aReturnGivesTheToDoBackToTheApplicantAnAddedToDoIsRemovedAndAStoppedInstanceLeavesTheLists() throws Exception {
		MockHttpSession a = admin(), u = approver("wfu65");
		String id = publish(a, "退回J65");
		step(a, id, "实例J65", "wf_c_3_4", "wf_c_0_2", "wfu65");
		String inst = inst("实例J65");
		// Return sends wf_c_0_1 with no users, and the test expects that to-do to reach the
		// applicant admin. The "+" entry adds a second to-do at wf_c_0_3 for admin.
		step(u, id, todo(inst, "wf_c_0_2", "wfu65"), "wf_c_3_6", "wf_c_0_1", "", "+wf_c_0_3", "admin");
		String back = todo(inst, "wf_c_0_1", "admin"), added = todo(inst, "wf_c_0_3", "admin");
		String page = text(a, T + "startNewOrGetWflowInstance", "WF_ACTIVITY_UUID", back);
		assertTrue(page.contains("getAddTodoActivityConfigInfo") && page.contains("deltodoUser") && page.contains("\"wf_c_0_3\":{"));
		// Admin now holds both the returned and the added to-do.
		assertEquals(2, tab(a, "2", "实例J65").size());
		JSONObject config = JSON.parseArray(text(a, T + "getAddTodoActivityConfigInfo", "WF_ACTIVITY_IDS", "wf_c_0_3", "WF_INSTANCE_UUID", inst,
				"WF_FLOW_ID", id, "WF_FLOW_VERSION", "1")).getJSONObject(0);
		assertEquals("admin " + added, config.get("todoUsername") + " " + config.get("todoUserUUID"));
		assertEquals("删除成功！", text(a, T + "deltodoUser", "todoUserUUID", added));
		assertEquals("3", col("SELECT AUTO_FINISH FROM WF_INSTANCE_TODO WHERE UUID=?", added));
		assertEquals("", col("SELECT UUID FROM WF_INSTANCE_TODO_USERS WHERE TODO_UUID=?", added));
		assertEquals(back, tab(a, "2", "实例J65").getJSONObject(0).getString("ACTIVITY_UUID"));
		assertEquals("挂起流程成功.", text(a, T + "suspend", "FLOW_UUID", inst));
		// A suspended instance drops out of the to-do tab.
		assertEquals(0, tab(a, "2", "实例J65").size());
		assertEquals("终止流程成功.", text(a, T + "terminate", "FLOW_UUID", inst));
		// Terminating sets STATUS to 1, after which neither tab 2 nor tab 4 lists the instance.
		assertEquals("1", col("SELECT STATUS FROM WF_INSTANCE WHERE UUID=?", inst));
		assertEquals(0, tab(a, "2", "实例J65").size() + tab(a, "4", "实例J65").size());
	}

	@Test
	public void aStepIsWithdrawnUntilTheNextStepActsAndRunsAgain() throws Exception {
		MockHttpSession a = admin(), u = approver("wfu64");
		String id = publish(a, "撤回J64");
		step(a, id, "实例J64", "wf_c_3_4", "wf_c_0_2", "wfu64");
		// Right after the start the applicant's step is the only done row of the instance.
		String inst = inst("实例J64"), done = col("SELECT UUID FROM WF_INSTANCE_DO WHERE INSTANCE_UUID=?", inst);
		assertEquals("撤回失败，<WF_ACTIVITY_UUID>参数值为空", text(a, T + "checkWithDrawWorkflow"));
		assertEquals("不是自己办理的，不能撤回.", text(u, T + "checkWithDrawWorkflow", "WF_ACTIVITY_UUID", done));
		// Both the check and the withdraw answer "1" on success.
		assertEquals("1", text(a, T + "checkWithDrawWorkflow", "WF_ACTIVITY_UUID", done));
		assertEquals("1", text(a, T + "withDrawWorkflow", "WF_ACTIVITY_UUID", done));
		// Withdrawing reopens the applicant's to-do under the same UUID as the done row and
		// removes the to-do it had created at wf_c_0_2.
		assertEquals(done, todo(inst, "wf_c_0_1", "admin"));
		assertEquals("", col("SELECT UUID FROM WF_INSTANCE_TODO WHERE INSTANCE_UUID=? AND ACTIVITY_ID='wf_c_0_2'", inst));
		// The withdrawal leaves a history row marked wf_withdraw and IS_WITHDRAW=1, which itself
		// cannot be withdrawn.
		String history = col("SELECT UUID FROM WF_INSTANCE_DO WHERE INSTANCE_UUID=? AND PROFIX_UUID='wf_withdraw' AND IS_WITHDRAW=1", inst);
		assertEquals("撤回的节点、自动完成的节点，不能撤回.", text(a, T + "checkWithDrawWorkflow", "WF_ACTIVITY_UUID", history));
		// The done UUID is an open to-do again, so step can submit it once more.
		assertEquals("执行流程成功", step(a, id, done, "wf_c_3_4", "wf_c_0_2", "wfu64"));
		step(u, id, todo(inst, "wf_c_0_2", "wfu64"), "wf_c_3_5", "wf_c_0_3", "");
		// Once the next handler has acted, the earlier step can no longer be withdrawn.
		assertEquals("其它节点已经操作，不能撤回.", text(a, T + "withDrawWorkflow", "WF_ACTIVITY_UUID", done));
		String end = todo(inst, "wf_c_0_3", "wfu64");
		step(u, id, end, "wf_c_3_7");
		assertEquals("流程已经结束，不能撤回.", text(u, T + "checkWithDrawWorkflow", "WF_ACTIVITY_UUID", end));
	}

	@Test
	public void parallelAddresseesGetAToDoEachAndAllHandlersOfAnActivityAreAddressedTogether() throws Exception {
		MockHttpSession a = admin(), u1 = approver("wfu3a"), u2 = approver("wfu3b");
		// The three pairs change the approvers' userType from 0 to 1, clear one defaultUser "1",
		// and turn defaultUser "0" with an empty defaultUserActivityId into "3" pointing at
		// wf_c_0_1.
		String id = publish(a, "并行J62", "\"userType\":\"0\",\"userScope\":\"0\",\"userPower\":\"LEAVE_APPROVE\"",
				"\"userType\":\"1\",\"userScope\":\"0\",\"userPower\":\"LEAVE_APPROVE\"", "\"defaultUser\":\"1\"", "\"defaultUser\":\"\"",
				"\"defaultUser\":\"0\",\"defaultUserActivityId\":\"\"", "\"defaultUser\":\"3\",\"defaultUserActivityId\":\"wf_c_0_1\"");
		// Two addressees separated by ";" get one to-do each, as the two IS_VALIDATE values "1,1"
		// show.
		step(a, id, "并行实例J62", "wf_c_3_4", "wf_c_0_2", "wfu3a;wfu3b");
		String inst = inst("并行实例J62");
		assertEquals("1,1", col("SELECT IS_VALIDATE FROM WF_INSTANCE_TODO WHERE INSTANCE_UUID=?", inst));
		step(u2, id, todo(inst, "wf_c_0_2", "wfu3b"), "wf_c_3_6", "wf_c_0_1", "wfu3b");
		step(u2, id, todo(inst, "wf_c_0_1", "wfu3b"), "wf_c_3_4", "wf_c_0_2", "wfu3a");
		// wfu3a may hold more than one to-do at wf_c_0_2 here, so the first UUID of the
		// comma-joined answer is used.
		step(u1, id, todo(inst, "wf_c_0_2", "wfu3a").split(",")[0], "wf_c_3_5", "wf_c_0_3", "");
		// The to-do at wf_c_0_3 is a single row addressed to both admin and wfu3b, so both lookups
		// give the same UUID.
		assertEquals(todo(inst, "wf_c_0_3", "admin"), todo(inst, "wf_c_0_3", "wfu3b"));
		assertEquals(1, tab(a, "2", "并行实例J62").size());
	}

	@Test
	public void nodeFormSettingsGiveTheTabsOfABusinessForm() throws Exception {
		MockHttpSession a = admin();
		String id = publish(a, "表单J67");
		step(a, id, "实例J67", "wf_c_3_4", "wf_c_0_2", "admin");
		String inst = inst("实例J67"), todo = todo(inst, "wf_c_0_2", "admin");
		// CODE, NAME and OPT are parallel lists, one element per position; here there is one
		// element, C1.
		assertEquals("操作成功!", text(a, T + "saveNodeSetting", "FLOW_ID", id, "NODES", "wf_c_0_2", "MODEL_NAME", "M1,M2",
				"WORKFLOW_TAB", "1", "DB_TAB", "1", "YB_TAB", "0", "CODE", "C1", "NAME", "名称", "OPT", "readonly"));
		assertEquals("M1,M2", JSON.parseObject(text(a, T + "getNodeFormSetting", "FLOW_ID", id, "ACTIVITY_ID", "wf_c_0_2")).get("MODEL_NAME"));
		assertEquals("C1", JSON.parseArray(text(a, T + "getNodeFormSettingDetail", "FLOW_ID", id, "ACTIVITY_ID", "wf_c_0_2")).getJSONObject(0).get("ELEMENT_CODE"));
		// The first element has an empty CODE, and the test expects only the C2 row to be stored
		// for wf_c_0_3.
		text(a, T + "saveNodeSetting", "FLOW_ID", id, "NODES", "wf_c_0_3", "MODEL_NAME", "M1", "WORKFLOW_TAB", "1", "DB_TAB", "1", "YB_TAB", "0",
				"CODE", "", "NAME", "空", "OPT", "", "CODE", "C2", "NAME", "名二", "OPT", "hidden");
		assertEquals("C2 名二 hidden", col("SELECT CONCAT_WS(' ', ELEMENT_CODE, ELEMENT_NAME, ELEMENT_ATTR) FROM WF_NODE_FORM_DETAIL WHERE FLOW_ID=?"
				+ " AND ACTIVITY_ID='wf_c_0_3'", id));
		String page = text(a, "workflow.model!gotoFormSetting", "UUID", col("SELECT UUID FROM WF_DIC_FLOW WHERE FLOW_ID=?", id));
		assertTrue(page.contains("function getSelectedInfo(") && page.contains("workflow.test!saveNodeSetting"));
		JSONObject ids = JSON.parseObject(text(a, T + "getFlowIdAndActivityIdByActivityUuid", "ACTIVITY_UUID", todo));
		assertEquals("wf_c_0_2" + id, ids.get("ACTIVITY_ID") + "" + ids.get("FLOW_ID"));
		// The flow was published once, so its last version is 1.
		assertEquals("{\"flowVersion\":1}", text(a, T + "getLastFlowVersion", "FLOW_ID", id));
		assertEquals("[]", text(a, T + "getTemplateDetail", "TPL_NAME", "none"));
		// With an instance given, the tabs include the business form of model M2 for business id
		// B1, the done list and the graph, but no opinion tab.
		String tabs = WorkflowFormParseFacade.genWorkflowTabString(id + "//1", todo, inst, "B1", "U");
		assertTrue(tabs.contains("MODEL_KEY=M2&BIS_ID=B1") && tabs.contains("goToToDoList&WF_ACTIVITY_UUID=" + todo)
				&& tabs.contains("WFLOW_SHOW_SVG_GRAPH&WF_INSTANCE_UUID=" + inst) && !tabs.contains("办理意见"));
		// Without an instance UUID, the tab points at the read-only to-do page and has no done
		// list.
		tabs = WorkflowFormParseFacade.genWorkflowTabString(id + "//1", todo, "", "B1", "U");
		assertTrue(tabs.contains("startNewOrGetWflowInstance&RESOURCE_AUTH=read&WF_ACTIVITY_UUID=" + todo) && !tabs.contains("已办列表"));
		// With neither a to-do nor an instance and type "A", no tabs are produced.
		assertEquals("", WorkflowFormParseFacade.genWorkflowTabString(id + "//1", "", "", "B1", "A"));
	}

	/** Opaque red pixels of a PNG answer. */
	private static int red(MockHttpServletResponse resp) throws Exception {
		// ImageIO.read gives null for bytes it cannot decode, so a non-image answer fails here
		// with a NullPointerException.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(resp.getContentAsByteArray()));
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// getRGB gives default sRGB ARGB, so only fully opaque pure red, 0xFFFF0000, is
				// counted; anti-aliased edge pixels are not.
				n += img.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void theGraphPageShowsTheImageWithTheHandledPathInRed() throws Exception {
		// The servlet context is rooted at src/main/webapp through a file-system loader, so the
		// graph pages can read the web resources from disk.
		MockHttpSession a = new MockHttpSession(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
		call(a, "action", "LOGIN", "OPNO", "admin", "PWD", "admin123");
		String hidden = "\"Submit\",\"activityId\":\"wf_c_0_1\",\"listNo\":\"1\",\"isBreak\":\"0\",\"isHide\":\"";
		// The Submit line leaving wf_c_0_1 is changed from isHide 0 to 1.
		String id = publish(a, "流程图J69", hidden + "0", hidden + "1");
		step(a, id, "实例J69", "wf_c_3_4", "wf_c_0_2", "admin");
		String inst = inst("实例J69");
		// After Apply and Approve are handled, the instance waits at wf_c_0_3, so part of the path
		// has been handled.
		step(a, id, todo(inst, "wf_c_0_2", "admin"), "wf_c_3_5", "wf_c_0_3", "");
		String page = call(a, "action", "WFLOW_SHOW_SVG_GRAPH", "WF_INSTANCE_UUID", inst).getContentAsString();
		assertTrue(page.contains("action=WFLOW_SHOW_SVG_IMAGE&WF_FLOW_ID=" + id + "&WF_FLOW_VERSION=1&WF_INSTANCE_UUID=" + inst));
		// Opened by flow rather than by instance, the page carries an empty WF_INSTANCE_UUID.
		assertTrue(call(a, "action", "WFLOW_SHOW_SVG_GRAPH", "WF_DIC", id + "//1").getContentAsString().contains("WF_INSTANCE_UUID=\""));
		assertEquals("没有查询到已办信息", call(a, "action", "WFLOW_SHOW_SVG_GRAPH", "WF_INSTANCE_UUID", "none").getContentAsString());
		MockHttpServletResponse png = call(a, "action", "WFLOW_SHOW_SVG_IMAGE", "WF_FLOW_ID", id, "WF_FLOW_VERSION", "1", "WF_INSTANCE_UUID", inst);
		assertTrue(red(png) > 0);
		// Without an instance no path has been handled, so no pixel is red.
		assertEquals(0, red(call(a, "action", "WFLOW_SHOW_SVG_IMAGE", "WF_FLOW_ID", id, "WF_FLOW_VERSION", "1")));
	}

	@Test
	public void businessModulesListAndDeleteInstancesThroughWFlowUtils() throws Exception {
		MockHttpSession s = admin();
		String id = publish(s, "删除J73");
		step(s, id, "实例J73", "wf_c_3_4", "wf_c_0_2", "admin");
		String inst = inst("实例J73");
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setSession(s);
		// The context wraps a request that carries the admin session, so WFlowUtils builds its SQL
		// for that operator.
		ActionContext ac = new ActionContext(req, new MockHttpServletResponse());
		// The to-do SQL takes table WF_INSTANCE under alias x with UUID as the joined column, so
		// the extra condition uses x.
		assertEquals(inst, col(WFlowUtils.getMyToDoSql(ac, "WF_INSTANCE", "x", "UUID") + " AND x.INSTANCE_NAME='实例J73'"));
		// The conditions appended to these statements address the instance under alias b.
		assertEquals("实例J73", col(WFlowUtils.getMyDoSql(ac, "1", null, null, null) + " AND b.UUID=?", inst));
		assertEquals("实例J73", col(WFlowUtils.getAllToDoSql(ac) + " AND b.UUID=?", inst));
		assertEquals("实例J73", col(WFlowUtils.getAllDoSql(ac) + " AND b.UUID=?" + WFlowUtils.getOrderSql(ac, ""), inst));
		assertEquals(1, WFlowUtils.deleteWFlowInstanceByUuid(ac, inst));
		assertEquals(1, WFlowUtils.deleteWFlowByFlowId(ac, col("SELECT UUID FROM WF_DIC_FLOW WHERE FLOW_ID=?", id)));
		// The deletes ran on the context's own connection and are committed before the checks
		// below read the tables.
		ac.getConnection().commit();
		ac.getConnection().close();
		assertEquals("", col("SELECT UUID FROM WF_INSTANCE WHERE UUID=? UNION SELECT UUID FROM WF_INSTANCE_DO WHERE INSTANCE_UUID=?", inst, inst));
		// The definition's FLAG no longer contains 1 once deleteWFlowByFlowId has run.
		assertFalse(col("SELECT FLAG FROM WF_DIC_FLOW WHERE FLOW_ID=?", id).contains("1"));
	}
}
