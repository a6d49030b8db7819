/*
 * Servlet that loads the workflow definitions when it starts and reloads them through
 * WFlowLoadUtils on every request.
 */
package com.elnolia.wflow.core;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 工作流初始化服务程序
 * 
 */
public class WFlowInitServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger
			.getLogger(WFlowInitServlet.class);

	/**
	 * 初始化时加载流程配置
	 * 
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException {
		initData();
	}

	/**
	 * Overriding service makes every HTTP method trigger a reload, and no response body is
	 * written.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("重新加载流程引擎配置...");
		initData();
	}

	private void initData() {
		// Failures are only logged, so the servlet still starts and serves even when loading
		// fails.
		try {
			WFlowLoadUtils.getInstance().init();
		} catch (Exception e) {
			log.error("加载流程配置失败："+e.getMessage());
			e.printStackTrace();
		}
	}

}
