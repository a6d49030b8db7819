/*
 * Stand-in for the outside single-sign-on server: its web services User.jws and Org.jws (SOAP 1.1 over
 * HTTP, arguments arg0, arg1, ... in order), serving just the operations the platform calls. Operators
 * and orgs are the rows of TS_OP and TS_ORG behind the connection SSOdbService; every reply is computed
 * from them: JSON for the lists and records, a text for the changes. No log-in is offered here.
 */
package ssoserver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.Encrypt;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;

public class SsoWebServices extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String USER_COLS = "OPNO, OPNAME, USERKEY, OPLIMIT, ENABLED, ORGCODE, APP_CODE, CREATETIME";
	private static final String ORG_COLS = "ORGCODE, ORGNAME, PARENTORGCODE, ENGNAME, CHARGER_CODE, CORPMAN, CONTACT, ADDRESS,"
			+ " TEL, MOBILE, FAX, EMAIL, ZIP, WEBSITE, DESCRIPTION, ORGTYPE";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String reply;
		int status = 200;
		try (Connection conn = DBConn.getConnection("SSOdbService")) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element op = child(f.newDocumentBuilder().parse(req.getInputStream()).getElementsByTagNameNS(SOAP_NS, "Body").item(0));
			List<String> args = new ArrayList<String>();
			for (Element a = child(op); a != null; a = next(a)) {
				args.add(a.getTextContent());
			}
			String name = op.getLocalName();
			String text = "/User.jws".equals(req.getPathInfo()) ? user(conn, name, args.toArray(new String[0]))
					: "/Org.jws".equals(req.getPathInfo()) ? org(conn, name, args.toArray(new String[0])) : null;
			if (text == null) {
				throw new IllegalArgumentException("no operation " + req.getPathInfo() + " " + name);
			}
			reply = "<" + name + "Response><" + name + "Return>" + escape(text) + "</" + name + "Return></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		resp.setStatus(status);
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
				+ "\"><soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>");
	}

	/** User.jws */
	private static String user(Connection conn, String op, String[] a) throws SQLException {
		if ("listUserByOrgAndApp".equals(op)) { // org (--all--), app, opno, opname, page, page size
			return users(conn, a[0], a[1], a[2], a[3], "", a[4], a[5]);
		}
		if ("queryTsOp".equals(op)) { // org (--all--), app, opno, opname, -, -, userkey, -, page, page size
			return users(conn, a[0], a[1], a[2], a[3], a[6], a[8], a[9]);
		}
		if ("getUserByUserId".equals(op)) {
			return one(DBHelper.query(conn, "SELECT " + USER_COLS + " FROM TS_OP WHERE OPNO=?", a[0]));
		}
		if ("addUser".equals(op)) { // opno, pwd, opname, orgcode, creator's name, enabled, apps
			if (a[0].length() == 0 || !DBHelper.query(conn, "SELECT OPNO FROM TS_OP WHERE OPNO=?", a[0]).isEmpty()) {
				return "保存失败：用户<" + a[0] + ">已经存在";
			}
			DBHelper.update(conn, "INSERT INTO TS_OP (OPNO, PWD, OPNAME, ORGCODE, OPNO_, ENABLED, APP_CODE, CREATETIME, LOGINTIMES)"
					+ " VALUES (?,?,?,?,?,?,?,?,0)", a[0], Encrypt.getMixMD5(a[0], a[1].length() > 0 ? a[1] : defaultPassword()),
					a[2], a[3], a[4], a[5], a[6], new Timestamp(System.currentTimeMillis()));
			return "保存成功";
		}
		if ("updateUserInfo".equals(op)) { // opno, opname, enabled, apps
			return done(DBHelper.update(conn, "UPDATE TS_OP SET OPNAME=?, ENABLED=?, APP_CODE=? WHERE OPNO=?", a[1], a[2], a[3], a[0]),
					"保存成功", a[0]);
		}
		if ("deleteUserByOpno".equals(op)) {
			if (Constants.SUPER_USER_NAME.equals(a[0])) {
				return "超级管理员(admin)不能删除";
			}
			return done(DBHelper.update(conn, "DELETE FROM TS_OP WHERE OPNO=?", a[0]), "删除成功", a[0]);
		}
		if ("resetPassword".equals(op)) {
			return done(DBHelper.update(conn, "UPDATE TS_OP SET PWD=? WHERE OPNO=?", Encrypt.getMixMD5(a[0], defaultPassword()), a[0]),
					"密码已重置", a[0]);
		}
		if ("getUserAppInfo".equals(op)) {
			List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
			for (DBDYPO app : DBHelper.query(conn, "SELECT A.APP_CODE, A.APP_NAME FROM TS_APP A, TS_OP O"
					+ " WHERE O.OPNO=? AND FIND_IN_SET(A.APP_CODE, O.APP_CODE) > 0 ORDER BY A.APP_CODE", a[0])) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("appCode", app.get("APP_CODE"));
				m.put("appName", app.get("APP_NAME"));
				apps.add(m);
			}
			return FastJsonUtil.toJson(apps);
		}
		return null;
	}

	/** Org.jws */
	private static String org(Connection conn, String op, String[] a) throws SQLException {
		if ("listOrgByParentOrgCode".equals(op)) { // the org and its subtree (every org for ""); the second argument is not read
			return grid(DBHelper.query(conn, "SELECT * FROM TS_ORG WHERE ?='' OR CONTEXTCODE LIKE"
					+ " CONCAT((SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE=?), '%') ORDER BY CONTEXTCODE", a[0], a[0]), -1);
		}
		if ("getOrgByOrgCode".equals(op)) {
			return one(DBHelper.query(conn, "SELECT * FROM TS_ORG WHERE ORGCODE=?", a[0]));
		}
		if ("addOrg".equals(op)) { // ORG_COLS in order, with the old code (empty for a new org) second
			return saveOrg(conn, a);
		}
		if ("deleteOrgByOrgCode".equals(op)) {
			List<DBDYPO> children = DBHelper.query(conn, "SELECT O.ORGNAME FROM TS_ORG O, TS_ORG C WHERE C.PARENTORGCODE=O.ORGCODE"
					+ " AND O.ORGCODE=?", a[0]);
			if (!children.isEmpty()) {
				return "组织机构<" + children.get(0).get("ORGNAME") + ">已经存在子机构，不能删除";
			}
			return done(DBHelper.update(conn, "DELETE FROM TS_ORG WHERE ORGCODE=?", a[0]), "删除成功", a[0]);
		}
		return null;
	}

	/** A new org (old code empty) goes last under its parent; a changed parent moves the org's subtree under it. */
	private static String saveOrg(Connection conn, String[] a) throws SQLException {
		String code = a[0], old = a[1], parent = a[3];
		List<DBDYPO> was = DBHelper.query(conn, "SELECT PARENTORGCODE FROM TS_ORG WHERE ORGCODE=?", old);
		if (code.length() == 0 || !code.equals(old) && !DBHelper.query(conn, "SELECT 1 FROM TS_ORG WHERE ORGCODE=?", code).isEmpty()) {
			return "保存失败：组织编号已经存在";
		}
		if (old.length() > 0 && was.isEmpty()) {
			return "保存失败：组织机构<" + old + ">不存在";
		}
		Object[] values = new Object[17];
		values[0] = code;
		System.arraycopy(a, 2, values, 1, 15);
		values[16] = old.length() > 0 ? old : code;
		if (old.length() == 0) {
			DBHelper.update(conn, "INSERT INTO TS_ORG (ORGCODE, ENABLED) VALUES (?, '1')", code);
		}
		DBHelper.update(conn, "UPDATE TS_ORG SET " + ORG_COLS.replace(",", "=?,") + "=? WHERE ORGCODE=?", values);
		DBHelper.update(conn, "UPDATE TS_ORG SET PARENTORGCODE=? WHERE PARENTORGCODE=? AND ?<>''", code, old, old);
		if (was.isEmpty() || !parent.equals(was.get(0).get("PARENTORGCODE"))) {
			List<DBDYPO> p = DBHelper.query(conn, "SELECT CONTEXTCODE FROM TS_ORG WHERE ORGCODE=?", parent);
			Object n = DBHelper.query(conn, "SELECT IFNULL(MAX(ORDIDX), 0) + 1 AS N FROM TS_ORG WHERE PARENTORGCODE=? AND ORGCODE<>?",
					parent, code).get(0).get("N");
			place(conn, code, p.isEmpty() ? "" : String.valueOf(p.get(0).get("CONTEXTCODE")), Integer.parseInt(n.toString()));
		}
		return "保存成功";
	}

	/** The org takes place ordidx under a parent of that context code; its subtree follows. */
	private static void place(Connection conn, String code, String parentContext, int ordidx) throws SQLException {
		String context = parentContext + String.format("%04d", ordidx);
		DBHelper.update(conn, "UPDATE TS_ORG SET ORDIDX=?, CONTEXTCODE=? WHERE ORGCODE=?", ordidx, context, code);
		for (DBDYPO child : DBHelper.query(conn, "SELECT ORGCODE, ORDIDX FROM TS_ORG WHERE PARENTORGCODE=?", code)) {
			place(conn, child.get("ORGCODE").toString(), context, Integer.parseInt(String.valueOf(child.get("ORDIDX"))));
		}
	}

	/** Operators of an org (--all-- for every org) and an app ("" for any), OPNO and OPNAME containing the given texts. */
	private static String users(Connection conn, String org, String app, String opno, String opname, String userKey, String page,
			String size) throws SQLException {
		int n = page.matches("\\d+") ? Math.max(1, Integer.parseInt(page)) : 1;
		int s = size.matches("\\d+") ? Integer.parseInt(size) : 20; // 0: every row
		String where = " FROM TS_OP WHERE (?='--all--' OR ORGCODE=?) AND (?='' OR FIND_IN_SET(?, APP_CODE) > 0)"
				+ " AND OPNO LIKE CONCAT('%', ?, '%') AND IFNULL(OPNAME, '') LIKE CONCAT('%', ?, '%') AND (?='' OR USERKEY=?)";
		Object[] args = { org, org, app, app, opno, opname, userKey, userKey };
		int total = Integer.parseInt(DBHelper.query(conn, "SELECT COUNT(*) AS N" + where, args).get(0).get("N").toString());
		s = s == 0 ? Math.max(total, 1) : s;
		return grid(DBHelper.query(conn, "SELECT " + USER_COLS + where + " ORDER BY OPNO LIMIT " + s + " OFFSET " + (n - 1) * s,
				args), total);
	}

	private static String grid(List<DBDYPO> rows, int total) {
		Map<String, Object> grid = new LinkedHashMap<String, Object>();
		grid.put("Rows", FastJsonUtil.rows(rows));
		grid.put("Total", total < 0 ? rows.size() : total);
		return FastJsonUtil.toJson(grid);
	}

	/** The record as a JSON object, "" when there is none. */
	private static String one(List<DBDYPO> rows) {
		return rows.isEmpty() ? "" : FastJsonUtil.po2JsonString(rows.get(0));
	}

	private static String done(int count, String ok, String key) {
		return count > 0 ? ok : "<" + key + ">不存在";
	}

	private static String defaultPassword() {
		return BaseConstants.getGlobalValue("8888", Constants.CONST_SYS_DEFAULTPASSWORD);
	}

	private static Element child(Node parent) {
		Node n = parent == null ? null : parent.getFirstChild();
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static Element next(Element e) {
		Node n = e.getNextSibling();
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
