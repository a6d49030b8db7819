/*
 * Stand-in for the outside web framework (com.xmzy): the servlet every page calls,
 * HttpChannel?action=COMMON_ACTION&BUSINESS_TYPE=service!method, GOTO_ACTION&BUSINESS_TYPE=service
 * (its goTo) or an action code of the action map. It builds the ActionContext, lets only the login
 * run without a logged-in operator, runs the target, commits (rolls back on 0 or an exception),
 * closes the connection and answers with the view, or the MESSAGE when the target wrote nothing.
 */
package com.xmzy.framework.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import com.xmzy.frameext.business.service.ServiceBean;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

public class HttpChannel extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(HttpChannel.class);
	private static VelocityEngine velocity;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		TrackingResponse out = new TrackingResponse(resp);
		ActionContext ac = new ActionContext(req, out);
		String action = req.getParameter("action");
		HttpSession session = req.getSession(false);
		boolean login = action != null && action.equals(FrameworkConstant.getSetting("loginAction"));
		if (!login && (session == null || session.getAttribute("SESSION_USER_BEAN") == null)) {
			refuse(resp, HttpServletResponse.SC_UNAUTHORIZED, "请先登录");
			return;
		}
		ActionImp target;
		String view = null;
		try {
			if ("COMMON_ACTION".equals(action) || "GOTO_ACTION".equals(action)) {
				String type = req.getParameter("BUSINESS_TYPE");
				String name = type == null ? "" : type.split("!")[0];
				ServiceBean sb = (ServiceBean) FrameworkConstant.getServiceMap().get(name);
				if (sb == null || !sb.isEnabled()) {
					refuse(resp, HttpServletResponse.SC_FORBIDDEN, sb == null ? "没有服务" + name : "服务" + name + "已停用");
					return;
				}
				sb.visit();
				String method = "GOTO_ACTION".equals(action) ? "goTo" : type.indexOf('!') > 0 ? type.substring(type.indexOf('!') + 1) : "init";
				ac.setStringValue("BUSINESS_METHOD", method);
				target = (ActionImp) sb.getClassBean().getCls().newInstance();
			} else {
				String cls = action == null ? null : FrameworkConstant.getActionClass(action);
				if (cls == null) {
					refuse(resp, HttpServletResponse.SC_NOT_FOUND, "没有动作" + action);
					return;
				}
				target = (ActionImp) Class.forName(cls).newInstance();
				view = FrameworkConstant.getActionView(action);
			}
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		int result;
		try {
			result = target.execute(ac);
			end(ac, result != 0);
		} catch (Exception e) {
			LOG.error(action, e);
			end(ac, false);
			if (!resp.isCommitted()) {
				refuse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
			}
			return;
		}
		Object formName = ac.getValues().get("FORMNAME");
		if (result == 1 && formName != null) {
			view = formName.toString();
		}
		if (out.written) {
			return;
		}
		if (result == 1 && view != null) {
			render(ac, view, req, resp);
		} else {
			Object message = ac.getValues().get(result == 0 && ac.getValues().get("MESSAGE") == null ? "ERROR_CONTEXT" : "MESSAGE");
			if (message != null) {
				resp.setContentType("text/html");
				resp.getWriter().print(message);
			}
		}
	}

	private static void end(ActionContext ac, boolean commit) {
		Connection conn = ac.currentConnection();
		try {
			if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
				if (commit) {
					conn.commit();
				} else {
					conn.rollback();
				}
			}
		} catch (Exception e) {
			LOG.error(commit ? "commit" : "rollback", e);
		} finally {
			DBConn.closeConnection(conn);
		}
	}

	private static void refuse(HttpServletResponse resp, int status, String text) throws IOException {
		resp.setStatus(status);
		resp.setContentType("text/html");
		resp.getWriter().print(text);
	}

	/** A .jsp view is forwarded to with the values as request attributes; other views are Velocity templates. */
	private void render(ActionContext ac, String view, HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		if (view.endsWith(".jsp")) {
			for (Map.Entry<String, Object> e : ac.getValues().entrySet()) {
				req.setAttribute(e.getKey(), e.getValue());
			}
			req.getRequestDispatcher("/" + view).forward(req, resp);
			return;
		}
		VelocityContext context = new VelocityContext();
		for (Map.Entry<String, Object> e : ac.getValues().entrySet()) {
			context.put(e.getKey(), e.getValue());
		}
		context.put("request", req);
		context.put("ctx", req.getContextPath());
		try {
			Template template = engine().getTemplate(view, "UTF-8");
			StringWriter w = new StringWriter();
			template.merge(context, w);
			resp.setContentType("text/html");
			resp.getWriter().print(w.toString());
		} catch (Exception e) {
			LOG.error(view, e);
			refuse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "view " + view + ": " + e.getMessage());
		}
	}

	private static synchronized VelocityEngine engine() throws Exception {
		if (velocity == null) {
			Properties p = new Properties();
			p.setProperty("resource.loader", "class");
			p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			p.setProperty("input.encoding", "UTF-8");
			p.setProperty("output.encoding", "UTF-8");
			p.setProperty("velocimacro.library", "com/elnolia/platform/macros.vm");
			p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			VelocityEngine engine = new VelocityEngine();
			engine.init(p);
			velocity = engine;
		}
		return velocity;
	}

	/** Notes whether the target wrote the answer itself. */
	static class TrackingResponse extends HttpServletResponseWrapper {
		boolean written;

		TrackingResponse(HttpServletResponse resp) {
			super(resp);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			written = true;
			return super.getWriter();
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			written = true;
			return super.getOutputStream();
		}
	}
}
