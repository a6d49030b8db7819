/*
 * Stand-in for the outside web framework (com.xmzy): the per-request context.
 * Values, request parameters and session attributes are read through one name space.
 */
package com.xmzy.framework.context;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.xmzy.frameext.simpledb.DBConn;

public class ActionContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private Connection connection;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public ActionContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	public HttpServletResponse getHttpResponse() {
		return response;
	}

	public HttpSession getHttpSession() {
		return request.getSession();
	}

	/** The connection of this request, opened on first use without auto-commit. */
	public Connection getConnection() {
		if (connection == null) {
			connection = DBConn.getConnection();
			try {
				connection.setAutoCommit(false);
			} catch (Exception e) {
				// a failed connection shows on first use
			}
		}
		return connection;
	}

	/** Replaces the connection of this request; the caller closed the old one. */
	public void setConection(Connection conn) {
		this.connection = conn;
	}

	/** The connection in use, or null when none was opened. */
	public Connection currentConnection() {
		return connection;
	}

	public Object getObjValue(String key) {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		HttpSession session = request.getSession(false);
		Object o = session == null ? null : session.getAttribute(key);
		return o != null ? o : request.getParameter(key);
	}

	public void setObjValue(String key, Object value) {
		values.put(key, value);
	}

	public String getStringValue(String key) {
		Object o = getObjValue(key);
		return o == null ? null : o.toString();
	}

	public void setStringValue(String key, String value) {
		values.put(key, value);
	}

	public void setIntValue(String key, int value) {
		values.put(key, value);
	}

	public void setErrorContext(String text) {
		values.put("ERROR_CONTEXT", text);
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
