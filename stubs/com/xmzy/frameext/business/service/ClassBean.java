/*
 * Stand-in for the outside web framework (com.xmzy): the class of a registered service.
 */
package com.xmzy.frameext.business.service;

public class ClassBean {
	private final Class<?> cls;

	public ClassBean(Class<?> cls) {
		this.cls = cls;
	}

	public Class<?> getCls() {
		return cls;
	}
}
