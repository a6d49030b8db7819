package com.elnolia.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.Encrypt;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.core.HttpChannel;

/**
 * Drives HttpChannel with mock requests against the database of db/setup.sh, reloaded once per run.
 */
public abstract class ChannelTestBase {

	/**
	 * JUnit builds a new instance per test method. The class lock and this flag keep the scripts
	 * to one load per JVM.
	 */
	private static boolean loaded;
	protected static final HttpChannel CHANNEL = new HttpChannel();

	protected ChannelTestBase() {
		synchronized (ChannelTestBase.class) {
			if (!loaded) {
				load("schema.sql");
				load("data.sql");
				loaded = true;
			}
		}
	}

	private static void load(String file) {
		try (Connection conn = DBConn.getConnection(); Statement st = conn.createStatement()) {
			// Relative to the working directory, so tests must run from the project root.
			String sql = new String(Files.readAllBytes(new File("src/main/resources/sql/" + file).toPath()), StandardCharsets.UTF_8);
			// Statements split only at ";" ending a line; two statements on one line go to the
			// database as one.
			for (String s : sql.split(";\\s*\n")) {
				// Chunks of blank or "--" lines are skipped. Comments inside a statement are still
				// sent.
				if (s.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					st.execute(s);
				}
			}
		} catch (Exception e) {
			// loaded stays false, so the next test instance reloads both scripts from the start.
			throw new IllegalStateException(file, e);
		}
	}

	/** A request to the channel; params are name, value pairs (a name may repeat). */
	protected static MockHttpServletResponse call(MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/HttpChannel");
		req.addHeader("User-Agent", "Mozilla/5.0");
		if (session != null) {
			req.setSession(session);
		}
		// params must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// Without it the mock decodes the Chinese replies as ISO-8859-1.
		resp.setCharacterEncoding("UTF-8");
		CHANNEL.service(req, resp);
		return resp;
	}

	/** Runs service!method of the logged-in session. */
	protected static MockHttpServletResponse run(MockHttpSession session, String serviceMethod, String... params) throws Exception {
		return act(session, "COMMON_ACTION", serviceMethod, params);
	}

	/** Runs an action code with its BUSINESS_TYPE, e.g. GOTO_ACTION and a service (its goTo). */
	protected static MockHttpServletResponse act(MockHttpSession session, String action, String type, String... params)
			throws Exception {
		// run(s, "sys.log!query", "EXTID", "x") sends action=COMMON_ACTION,
		// BUSINESS_TYPE=sys.log!query, EXTID=x.
		String[] all = new String[params.length + 4];
		all[0] = "action";
		all[1] = action;
		all[2] = "BUSINESS_TYPE";
		all[3] = type;
		System.arraycopy(params, 0, all, 4, params.length);
		return call(session, all);
	}

	/** The answer of service!method as text. */
	protected static String text(MockHttpSession session, String serviceMethod, String... params) throws Exception {
		return run(session, serviceMethod, params).getContentAsString();
	}

	/** The answer of a service's goTo as text. */
	protected static String goTo(MockHttpSession session, String service, String... params) throws Exception {
		return act(session, "GOTO_ACTION", service, params).getContentAsString();
	}

	/** Logs in; the session holds the operator afterwards. */
	protected static MockHttpSession login(String opno, String pwd) throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The outcome is not checked: a failed login leaves a session that later calls answer with
		// 401.
		call(session, "action", "LOGIN", "OPNO", opno, "PWD", pwd);
		return session;
	}

	protected static MockHttpSession admin() throws Exception {
		return login("admin", "admin123");
	}

	/** Adds an operator with that password; enabled is '1' or '0'. */
	protected static void operator(String opno, String pwd, String enabled) throws Exception {
		// Removed first so a test may call this again for the same opno.
		exec("DELETE FROM TS_OP WHERE OPNO=?", opno);
		// The password is stored as Encrypt.getMixMD5 of opno and password, so logging in with the
		// same pair reaches the ENABLED check.
		exec("INSERT INTO TS_OP (OPNO, OPNAME, PWD, ENABLED, ORGCODE) VALUES (?,?,?,?,'0001')", opno, opno + "名",
				Encrypt.getMixMD5(opno, pwd), enabled);
	}

	protected static List<DBDYPO> rows(String sql, Object... args) throws Exception {
		try (Connection conn = DBConn.getConnection()) {
			return DBHelper.query(conn, sql, args);
		}
	}

	/** The first column of the rows, comma-joined. */
	protected static String col(String sql, Object... args) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (DBDYPO r : rows(sql, args)) {
			// "First" is the first entry of the row's value map.
			sb.append(sb.length() == 0 ? "" : ",").append(r.getValues().values().iterator().next());
		}
		return sb.toString();
	}

	/** The database of the default pool */
	protected static String schema() throws Exception {
		try (Connection conn = DBConn.getConnection()) {
			// On MySQL the catalog is the database name, which listings report as TABLE_SCHEMA.
			return conn.getCatalog();
		}
	}

	protected static void exec(String sql, Object... args) throws Exception {
		try (Connection conn = DBConn.getConnection()) {
			DBHelper.update(conn, sql, args);
		}
	}
}
