package com.elnolia.wflow.bo;

import java.io.Serializable;

/**
 * A flow, activity or operator parameter: its code (id), value and remark.
 */
public class DicParameter implements Serializable {
	/**
	 * Serializable so it survives the deep copy inside DicActivity's parametersMap.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String value;
	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
