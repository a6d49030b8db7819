/*
 * Stand-in for the outside web framework (com.xmzy): message texts by key, with {0}, {1} filled in.
 */
package com.xmzy.framework.service;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MessageService {

	private static final Logger LOG = Logger.getLogger(MessageService.class);
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put("MSG_SAVE_SUCCESS", "{0}保存成功");
		MESSAGES.put("MSG_SAVE_FAILURE", "{0}保存失败");
		MESSAGES.put("MSG_DEL_SUCCESS", "{0}删除成功");
		MESSAGES.put("MSG_DEL_FAILURE", "{0}删除失败");
	}

	public static String getMessage(String key, String... args) {
		String text = MESSAGES.get(key);
		if (text == null) {
			return key;
		}
		Object[] a = args == null ? new Object[0] : args;
		return MessageFormat.format(text, a).replaceAll("\\{\\d\\}", "");
	}

	public static void errString(String text, Exception e) {
		LOG.error(text, e);
	}
}
