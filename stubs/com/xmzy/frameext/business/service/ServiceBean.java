/*
 * Stand-in for the outside web framework (com.xmzy): one entry of the service registry.
 */
package com.xmzy.frameext.business.service;

public class ServiceBean {
	private final String name;
	private final String descript;
	private final ClassBean classBean;
	private volatile boolean enabled = true;
	private int visitTime;

	public ServiceBean(String name, String descript, Class<?> cls) {
		this.name = name;
		this.descript = descript;
		this.classBean = new ClassBean(cls);
	}

	public String getName() {
		return name;
	}

	public String getDescript() {
		return descript;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized int getVisitTime() {
		return visitTime;
	}

	public synchronized void visit() {
		visitTime++;
	}

	public ClassBean getClassBean() {
		return classBean;
	}
}
