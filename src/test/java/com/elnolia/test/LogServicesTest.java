/*
 * Checks the operation log screen, its grid query and its xls export through the channel. Before
 * each test, three rows tagged logtest are rewritten: two by admin and one by clerk. clerk is also
 * given the sys.log function so that its session may read the log. Filtering on CONTENTS lt- picks
 * out just these rows. The query helper runs as admin, while other tests log in as clerk, or as
 * nolog after its roles are removed, to show per-operator filtering and refused access.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J23 browse the operation log, J24 export it; commonQuery's paging, order and code names. */
public class LogServicesTest extends ChannelTestBase {

	@Before
	public void rowsOfTwoOperators() throws Exception {
		// Deleting by EXTID first lets the fixed LOGIDs be inserted again on every run.
		exec("DELETE FROM TS_LOG WHERE EXTID LIKE 'logtest%'");
		exec("INSERT INTO TS_LOG (LOGID, LOGLEVEL, LOGTYPE, OPNO, OPNAME, OPTIME, CONTENTS, EXTID) VALUES"
				+ " ('LT1','I','SYSTEM','admin','超级管理员','2026-01-01 10:00:00','lt-first','logtest1'),"
				+ " ('LT2','W','SECURITY','admin','超级管理员','2026-02-01 10:00:00','lt-second','logtest2'),"
				+ " ('LT3','I','SYSTEM','clerk','clerk名','2026-03-01 10:00:00','lt-third','logtest3')");
		operator("clerk", "pw", "1");
		// Drops any earlier rights of clerk, then grants only sys.log with RIGHTVAL 1.
		exec("DELETE FROM TS_OPAUTHORITY WHERE OPNO='clerk'");
		exec("INSERT INTO TS_OPAUTHORITY (OPNO, FUNCNO, RIGHTVAL) VALUES ('clerk','sys.log',1)");
	}

	private static JSONObject query(String... params) throws Exception {
		// Opens a fresh admin session for each call.
		return JSON.parseObject(run(admin(), "sys.log!query", params).getContentAsString());
	}

	@Test
	public void logScreenListsRowsNewestFirstWithNames() throws Exception {
		assertTrue(run(admin(), "sys.log!init").getContentAsString().contains("操作日志"));
		JSONArray rows = query("CONTENTS", "lt-", "OPTIME_BEG", "2026-01-01", "OPNAME_END", "2026-12-31").getJSONArray("Rows");
		// With no sort given, rows come newest first: lt-third leads and lt-first is last.
		assertEquals("lt-third", rows.getJSONObject(0).get("CONTENTS"));
		assertEquals("lt-first", rows.getJSONObject(rows.size() - 1).get("CONTENTS"));
		assertEquals("系统", rows.getJSONObject(0).get("LOGTYPE"));
		assertEquals("信息", rows.getJSONObject(0).get("LOGLEVEL"));
	}

	@Test
	public void anotherOperatorSeesOnlyHisOwnRows() throws Exception {
		JSONArray rows = JSON.parseObject(run(login("clerk", "pw"), "sys.log!query", "EXTID", "").getContentAsString())
				.getJSONArray("Rows");
		for (int i = 0; i < rows.size(); i++) {
			assertEquals("clerk", rows.getJSONObject(i).get("OPNO"));
		}
		// At least clerk's logtest3 row must appear, so the loop above cannot pass on an empty
		// list.
		assertTrue(rows.size() >= 1);
	}

	@Test
	public void pagesAndOrderFollowTheGridParameters() throws Exception {
		// With pagesize 1, page 2 and ascending OPTIME, the second-oldest of the three matches is
		// returned, lt-second, while Total still counts all three.
		JSONObject page = query("CONTENTS", "lt-", "OPTIME_BEG", "2026-01-01", "page", "2", "pagesize", "1", "sidx", "OPTIME",
				"sord", "asc");
		assertEquals(3, page.getIntValue("Total"));
		assertEquals(1, page.getJSONArray("Rows").size());
		assertEquals("lt-second", page.getJSONArray("Rows").getJSONObject(0).get("CONTENTS"));
	}

	@Test
	public void anotherOperatorExportsOnlyHisOwnRowsAndOneWithoutTheRightNone() throws Exception {
		MockHttpServletResponse resp = run(login("clerk", "pw"), "sys.log!insertExportData", "CONTENTS", "lt-");
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray()))) {
			// clerk's export has two rows: one above the data and clerk's single row, lt-third,
			// with CONTENTS in cell 5.
			assertEquals(2, book.getSheetAt(0).getPhysicalNumberOfRows());
			assertEquals("lt-third", book.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());
		}
		operator("nolog", "pw", "1");
		exec("DELETE FROM TS_OPROLE WHERE OPNO='nolog'");
		// With its roles removed, nolog is refused the export with the no-rights text.
		assertEquals("没有权限：sys.log", run(login("nolog", "pw"), "sys.log!insertExportData", "CONTENTS", "lt-").getContentAsString());
	}

		@Test
	public void exportAnswersAnXlsOfTheFilteredRows() throws Exception {
		MockHttpServletResponse resp = run(admin(), "sys.log!insertExportData", "CONTENTS", "lt-", "OPTIME_BEG", "2026-01-01",
				"OPNAME_END", "2026-12-31");
		// The reply is typed as an Excel workbook and is read back with the HSSF reader.
		assertTrue(resp.getContentType().startsWith("application/vnd.ms-excel"));
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray()))) {
			HSSFSheet sheet = book.getSheetAt(0);
			// Row 0 starts with admin; rows 1 to 3 are the three matches, newest first, with the
			// level shown by name in cell 0 and CONTENTS in cell 5.
			assertEquals("admin", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals(4, sheet.getPhysicalNumberOfRows());
			assertEquals("信息", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("lt-third", sheet.getRow(1).getCell(5).getStringCellValue());
		}
	}
}
