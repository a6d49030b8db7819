/*
 * Sorts DBDYPO rows by one column on a copy, leaving the input list unchanged.
 */
package com.elnolia.platform.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.xmzy.frameext.simpledb.DBDYPO;

/**
 * 行排序
 */
public class ComparatorUtil {

	/** 按column排序，dir为asc或desc，valueType为Integer.class时按数值比较 */
	public static List<DBDYPO> sortList(List<DBDYPO> list, final String column, String dir, final Class<?> valueType) {
		List<DBDYPO> sorted = new ArrayList<DBDYPO>(list);
		Comparator<DBDYPO> c = new Comparator<DBDYPO>() {
			public int compare(DBDYPO a, DBDYPO b) {
				Object x = a.get(column);
				Object y = b.get(column);
				if (x == null || y == null) {
					// Nulls sort first when ascending; reverseOrder puts them last for desc.
					return x == null ? (y == null ? 0 : -1) : 1;
				}
				if (valueType == Integer.class) {
					// Both values must parse as int here, or compare throws NumberFormatException.
					return Integer.valueOf(x.toString()).compareTo(Integer.valueOf(y.toString()));
				}
				// Comparison is by text, so "10" sorts before "9".
				return x.toString().compareTo(y.toString());
			}
		};
		Collections.sort(sorted, "desc".equalsIgnoreCase(dir) ? Collections.reverseOrder(c) : c);
		return sorted;
	}
}
