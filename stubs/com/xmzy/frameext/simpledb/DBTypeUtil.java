/*
 * Stand-in for the outside web framework (com.xmzy): the name of a java.sql.Types code.
 */
package com.xmzy.frameext.simpledb;

import java.lang.reflect.Field;
import java.sql.Types;

public class DBTypeUtil {

	public static String getType(int sqlType) {
		for (Field f : Types.class.getFields()) {
			try {
				if (f.getInt(null) == sqlType) {
					return f.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		return "OTHER";
	}
}
