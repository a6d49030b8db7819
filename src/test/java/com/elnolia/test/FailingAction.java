package com.elnolia.test;

import com.elnolia.platform.DBHelper;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

/** An action that writes a row and then fails: the channel must roll the row back. */
public class FailingAction extends ActionImp {
	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		// The row goes in on the action's own connection, so it is part of the channel's
		// transaction and must be gone after the throw below.
		DBHelper.update(ac.getConnection(), "INSERT INTO TS_APP (APP_CODE, APP_NAME) VALUES ('rolledback', 'x')");
		throw new Exception("failed on purpose");
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {
	}
}
