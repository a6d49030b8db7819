/*
 * Drives the backup and attachment services through HttpChannel with logged-in mock sessions. Each
 * backup test finds the folder its own backup created by comparing the history list taken before
 * backupData with the one taken after. It then lists, restores or deletes that folder. The rights
 * test also copies a backup folder outside the backup root and checks that a relative name
 * reaching the copy is not served. The attachment tests seed TB_ATTACHFILE rows, write one real
 * file under the folder given by global value "4", and check listing, download headers and the
 * Base64 preview, including an attachment whose file does not exist.
 */
package com.elnolia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;

/** J26 back up tables, J27 list and delete backups, J28 restore; J41 list attachments, J42 download and preview. */
public class BackupAndFileTest extends ChannelTestBase {

	/**
	 * Counts the rows with SCHID BKT, which the first test seeds, backs up and restores.
	 */
	private static int savedRows() throws Exception {
		return rows("SELECT * FROM TS_MENUSCHEMED WHERE SCHID='BKT'").size();
	}

	@Test
	public void aBackupGivesBackTheRowsDeletedAfterIt() throws Exception {
		MockHttpSession s = admin();
		// Clears BKT rows first so leftovers from an earlier run cannot change the counts asserted
		// below.
		exec("DELETE FROM TS_MENUSCHEMED WHERE SCHID='BKT'");
		exec("INSERT INTO TS_MENUSCHEMED (SCHID, ITEMNO, LAYOUT) VALUES ('BKT','I1','layout'), ('BKT','I2','layout')");
		// Opens the backup page (TAB 0) through GOTO_ACTION, and its HTML must reference
		// backupData.
		assertTrue(call(s, "action", "GOTO_ACTION", "BUSINESS_TYPE", "sys.backup", "TAB", "0").getContentAsString().contains("backupData"));
		// The server's current database is passed as SCHEMA together with the table name, and the
		// first row returned must report the composite key SCHID,ITEMNO.
		String schema = rows("SELECT DATABASE() AS DB").get(0).get("DB").toString();
		JSONObject table = JSON.parseArray(run(s, "sys.backup!query", "SCHEMA", schema, "TABLENAME", "ts_menuschemed")
				.getContentAsString()).getJSONObject(0);
		assertEquals("SCHID,ITEMNO", table.get("TABLE_KEY"));
		// The history from before the backup is kept as raw text, so the new folder can be told
		// apart by its name.
		String before = run(s, "sys.backup!query", "TAB", "1").getContentAsString();
		assertEquals("备份成功", run(s, "sys.backup!backupData", "TABLES", "ts_menuschemed", "KEYS", "SCHID,ITEMNO").getContentAsString());
		assertEquals("0", JSON.parseObject(run(s, "sys.backup!process").getContentAsString()).get("currnum"));
		JSONArray history = JSON.parseArray(run(s, "sys.backup!query", "TAB", "1").getContentAsString());
		String dir = null;
		// Keeps the last FILENAME not already present in the earlier text. Example: before lists A
		// and B and after lists A, B and C, so dir ends as C.
		for (int i = 0; i < history.size(); i++) {
			String name = history.getJSONObject(i).getString("FILENAME");
			dir = before.contains(name) ? dir : name;
		}
		assertTrue(run(s, "sys.backup!backHistoryTable", "FILENAME", dir, "TABLENAME", "").getContentAsString()
				.contains("\"TABLENAME\":\"TS_MENUSCHEMED\""));

		// Removes one of the two backed-up rows so the restore has something to bring back.
		exec("DELETE FROM TS_MENUSCHEMED WHERE SCHID='BKT' AND ITEMNO='I1'");
		// CMD Y with TABLENAME TS_MENUSCHEMED restores that table from the folder, and both rows
		// must be present afterwards.
		assertEquals("还原成功", run(s, "sys.backup!restoreData", "CMD", "Y", "DIRNAME", dir, "TABLENAME", "TS_MENUSCHEMED")
				.getContentAsString());
		assertEquals(2, savedRows());
		// The rows are replaced by one added after the backup. A restore with CMD N and no table
		// name must then leave exactly the two backed-up rows and drop LATER.
		exec("DELETE FROM TS_MENUSCHEMED WHERE SCHID='BKT'");
		exec("INSERT INTO TS_MENUSCHEMED (SCHID, ITEMNO) VALUES ('BKT','LATER')");
		assertEquals("还原成功", run(s, "sys.backup!restoreData", "CMD", "N", "DIRNAME", dir, "TABLENAME", "").getContentAsString());
		assertEquals(2, savedRows());
		assertTrue(rows("SELECT * FROM TS_MENUSCHEMED WHERE ITEMNO='LATER'").isEmpty());

		// After the delete, the history must no longer contain the folder's name.
		assertEquals("删除成功", run(s, "sys.backup!delBackupFile", "DIRNAME", dir, "TABLENAME", "").getContentAsString());
		assertFalse(run(s, "sys.backup!query", "TAB", "1").getContentAsString().contains(dir));
	}

	/**
	 * Counts the entries in the folder given by global value "3" whose names end in _opno. It is
	 * used to see whether a refused backup still left a folder for that operator.
	 */
	private static int backupsOf(String opno) {
		int n = 0;
		// That folder must exist: File.list gives null for a non-directory and the loop would then
		// throw.
		for (String name : new File(BaseConstants.getGlobalValue("3")).list()) {
			n += name.endsWith("_" + opno) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void backupFoldersStayInsideTheBackupRootAndNeedTheRights() throws Exception {
		MockHttpSession s = admin();
		// The query is sent without SCHEMA, so the loop keeps the TABLE_KEY of the row whose
		// TABLE_SCHEMA equals this connection's catalog; if several rows match, the last one wins.
		JSONArray tables = JSON.parseArray(run(s, "sys.backup!query", "TABLENAME", "ts_menuschemed").getContentAsString());
		Object key = null;
		for (int i = 0; i < tables.size(); i++) {
			key = schema().equals(tables.getJSONObject(i).get("TABLE_SCHEMA")) ? tables.getJSONObject(i).get("TABLE_KEY") : key;
		}
		assertEquals("SCHID,ITEMNO", key);

		// bkuser is added enabled ('1'), and this test grants it no rights itself.
		operator("bkuser", "bk123456", "1");
		MockHttpSession u = login("bkuser", "bk123456");
		int own = backupsOf("bkuser");
		assertTrue(run(u, "sys.backup!backupData", "TABLES", "ts_menuschemed", "KEYS", "SCHID,ITEMNO").getContentAsString().contains("没有权限"));
		// An unchanged count shows that the refused backup wrote no folder for bkuser.
		assertEquals(own, backupsOf("bkuser"));

		String before = run(s, "sys.backup!query", "TAB", "1").getContentAsString();
		run(s, "sys.backup!backupData", "TABLES", "ts_menuschemed", "KEYS", "SCHID,ITEMNO");
		JSONArray history = JSON.parseArray(run(s, "sys.backup!query", "TAB", "1").getContentAsString());
		String dir = null;
		for (int i = 0; i < history.size(); i++) {
			String name = history.getJSONObject(i).getString("FILENAME");
			dir = before.contains(name) ? dir : name;
		}
		File folder = new File(BaseConstants.getGlobalValue("3"), dir);
		// The other operator may not list, restore or delete the admin's backup, and the folder
		// must still exist after all three attempts.
		assertTrue(run(u, "sys.backup!backHistoryTable", "FILENAME", dir, "TABLENAME", "").getContentAsString().contains("没有权限"));
		assertTrue(run(u, "sys.backup!restoreData", "CMD", "Y", "DIRNAME", dir, "TABLENAME", "").getContentAsString().contains("没有权限"));
		assertTrue(run(u, "sys.backup!delBackupFile", "DIRNAME", dir, "TABLENAME", "").getContentAsString().contains("没有权限"));
		assertTrue(folder.isDirectory());

		// The copy goes two levels up from the backup folder, that is beside the backup root, so
		// "../backup-copy" resolved against the root names a real backup.
		File copy = new File(folder.getParentFile().getParentFile(), "backup-copy");
		copy.mkdirs();
		for (File f : folder.listFiles()) {
			Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String outside = "../" + copy.getName();
		// With that escaping name, each call must fail to list, restore or delete, and the copy's
		// unchanged file count shows nothing was removed from it.
		assertFalse(run(s, "sys.backup!backHistoryTable", "FILENAME", outside, "TABLENAME", "").getContentAsString().contains("TS_MENUSCHEMED"));
		assertFalse(run(s, "sys.backup!restoreData", "CMD", "Y", "DIRNAME", outside, "TABLENAME", "").getContentAsString().contains("还原成功"));
		assertFalse(run(s, "sys.backup!delBackupFile", "DIRNAME", outside, "TABLENAME", "").getContentAsString().contains("删除成功"));
		assertEquals(folder.list().length, copy.list().length);
		// Removes the admin's backup; the copy outside the root stays on disk.
		assertEquals("删除成功", run(s, "sys.backup!delBackupFile", "DIRNAME", dir, "TABLENAME", "").getContentAsString());
	}

	/**
	 * Runs one platform.file method for a single ATTACH_ID in a new admin session.
	 */
	private static MockHttpServletResponse file(String method, String attachId) throws Exception {
		return run(admin(), "platform.file!" + method, "ATTACH_ID", attachId);
	}

	@Test
	public void attachmentsOfARecordAreListedDownloadedAndPreviewed() throws Exception {
		// The real file for row FT1, written at the relative path stored in that row; its bytes
		// are plain text so the content checks compare exactly.
		File f = new File(BaseConstants.getGlobalValue("4"), "TB_FT/ft1_a.png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "png-bytes".getBytes(StandardCharsets.UTF_8));
		exec("DELETE FROM TB_ATTACHFILE WHERE TABLENAME='TB_FT'");
		// FT1 and FT2 belong to record R1 with type pic, and FT2 points at a file never written;
		// FT3 belongs to R2 with type doc. The assertions below expect b.txt, whose last column is
		// 1, ahead of a.png, whose last column is 2.
		exec("INSERT INTO TB_ATTACHFILE VALUES ('FT1','TB_FT','R1','pic','a.png','TB_FT/ft1_a.png',2),"
				+ " ('FT2','TB_FT','R1','pic','b.txt','TB_FT/none.txt',1), ('FT3','TB_FT','R2','doc','c.txt','TB_FT/none.txt',3)");
		JSONArray tree = JSON.parseArray(run(admin(), "platform.file!queryAttachByRecId", "TABLENAME", "TB_FT", "REC_ID", "R1",
				"ATTACHTYPE", "pic").getContentAsString());
		assertEquals("b.txt", tree.getJSONObject(0).get("name"));
		// The node id is the stored file name, while attachId carries the row key.
		assertEquals("ft1_a.png", tree.getJSONObject(1).get("id"));
		assertEquals("FT1", tree.getJSONObject(1).get("attachId"));
		// REC_ID takes a comma list, and R1 with R2 gives all three rows whatever their type.
		assertEquals(3, JSON.parseArray(run(admin(), "platform.file!queryFileList", "TABLENAME", "TB_FT", "REC_ID", "R1,R2")
				.getContentAsString()).size());

		MockHttpServletResponse pic = file("download", "FT1");
		assertEquals("png-bytes", pic.getContentAsString());
		// The download is served inline under the stored name a.png, with image/png as its type.
		assertEquals("inline;filename=a.png", pic.getHeader("Content-Disposition"));
		assertEquals("image/png", pic.getContentType());
		// previewPic answers JSON whose code is the file's bytes in Base64.
		assertEquals(Base64.getEncoder().encodeToString("png-bytes".getBytes(StandardCharsets.UTF_8)),
				JSON.parseObject(file("previewPic", "FT1").getContentAsString()).get("code"));
	}

	@Test
	public void aMissingAttachmentFileIsAnsweredWithAnAlert() throws Exception {
		exec("DELETE FROM TB_ATTACHFILE WHERE ATTACH_ID='FTM'");
		exec("INSERT INTO TB_ATTACHFILE VALUES ('FTM','TB_FT','RM','doc','m.txt','TB_FT/missing.txt',1)");
		// A row whose file does not exist and an unknown id get the same alert script, and the
		// preview of such a row gives an empty code.
		assertEquals("<script>alert('没有找到文件');</script>", file("download", "FTM").getContentAsString());
		assertEquals("<script>alert('没有找到文件');</script>", file("download", "NO_SUCH_ID").getContentAsString());
		assertEquals("", JSON.parseObject(file("previewPic", "FTM").getContentAsString()).get("code"));
	}
}
