/*
 * Stand-in for the outside web framework (com.xmzy): the base of every action.
 * The channel calls execute: verifyParameters, then performExecute, doException on an exception.
 */
package com.xmzy.framework.actions;

import java.util.HashMap;

import org.apache.log4j.Logger;

import com.xmzy.framework.context.ActionContext;

public abstract class ActionImp {

	protected Logger logger = Logger.getLogger(getClass());

	protected HashMap<String, String> operateLog = new HashMap<String, String>();

	public ActionImp() {
	}

	protected int verifyParameters(ActionContext ac) throws Exception {
		return 1;
	}

	protected abstract int performExecute(ActionContext ac) throws Exception;

	protected abstract void doException(ActionContext ac, Exception e);

	/** Runs the action; the exception is handed on after doException so the channel rolls back. */
	public int execute(ActionContext ac) throws Exception {
		if (verifyParameters(ac) == 0) {
			return 0;
		}
		try {
			return performExecute(ac);
		} catch (Exception e) {
			doException(ac, e);
			throw e;
		}
	}

	protected boolean StringIsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
