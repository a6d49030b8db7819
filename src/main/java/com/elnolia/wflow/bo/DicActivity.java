/*
 * Holds one flow activity as a serializable bean of get/set pairs. Its identity and settings are
 * strings, and its parameters are kept twice: as the raw JSONObject and as a map of DicParameter
 * keyed by string. It also holds a list of operator strings. Because it is Serializable it can be
 * deep-copied by a serialization round trip, which works only while every field value is
 * serializable too.
 */
package com.elnolia.wflow.bo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * An activity (node) of a flow, read from an entry of the flow JSON's "activity" section. Every
 * value is kept as a string; parametersMap starts empty, as callers read it on every activity.
 */
public class DicActivity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String type;
	private String userType;
	private String userScope;
	private String userPower;
	private String listNo;
	private String x;
	private String y;
	/**
	 * Kept beside parametersMap; nothing in this class keeps the two in step, so code that sets
	 * one must update the other itself.
	 */
	private JSONObject parameters;
	/**
	 * setParametersMap replaces this map outright, so passing null there undoes the empty default.
	 */
	private HashMap<String, DicParameter> parametersMap = new HashMap<String, DicParameter>();
	/**
	 * Unlike parametersMap this list has no default and stays null until set.
	 */
	private List<String> operaterList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserScope() {
		return userScope;
	}

	public void setUserScope(String userScope) {
		this.userScope = userScope;
	}

	public String getUserPower() {
		return userPower;
	}

	public void setUserPower(String userPower) {
		this.userPower = userPower;
	}

	public String getListNo() {
		return listNo;
	}

	public void setListNo(String listNo) {
		this.listNo = listNo;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public JSONObject getParameters() {
		return parameters;
	}

	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}

	public HashMap<String, DicParameter> getParametersMap() {
		return parametersMap;
	}

	public void setParametersMap(HashMap<String, DicParameter> parametersMap) {
		this.parametersMap = parametersMap;
	}

	public List<String> getOperaterList() {
		return operaterList;
	}

	public void setOperaterList(List<String> operaterList) {
		this.operaterList = operaterList;
	}
}
