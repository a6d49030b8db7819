/*
 * A plain mutable bean of seven string fields, each with its own getter and setter and no checks;
 * every field starts null. Department and organisation ids are held apart from their names, so
 * setting an id leaves the matching name as it was. It is not Serializable, unlike DicActivity.
 */
package com.elnolia.wflow.bo;

/**
 * The user handling a flow step: his id, name, department, organisation and remarks.
 */
public class WFlowUserBean {
	private String userId;
	private String userName;
	private String deptId;
	private String deptName;
	private String orgId;
	private String orgName;
	private String remarks;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
