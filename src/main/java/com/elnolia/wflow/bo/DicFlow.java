/*
 * Holds one workflow definition in two forms: raw fastjson objects for activities, operations,
 * connecting lines and three parameter scopes, and typed maps of DicActivity, DicOperater,
 * DicNextActivityLine and DicParameter for the same groups. Each map starts empty, so a fresh
 * instance returns no null from its map getters until a setter passes null. Nothing in this class
 * copies between a JSON field and its map, so each must be filled on its own. The class only
 * stores state and has no checks or behaviour beyond get and set.
 */
package com.elnolia.wflow.bo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

public class DicFlow implements Serializable {
    private static final long serialVersionUID = -531097389803368965L;
    /**
     * Flow identity, matching the flowName, flowId and flowVersion keys of the JSON template in
     * WFlowConstants.
     */
    private String flowName;
    private String flowId;
    private String flowVersion;

    /**
     * Kept as strings, as in the template, where startActivityId is empty and createNum and picNum
     * start at "0".
     */
    private String startActivityId;
    private String createNum;
    private String picNum;

    /**
     * Raw JSON objects keyed as in the template, which gives each of them as an empty object.
     */
    private JSONObject activity;
    private JSONObject operater;
    private JSONObject nextActivityLine;

    private JSONObject flowParameter;
    private JSONObject activityParameter;
    private JSONObject operaterParameter;

    /**
     * Typed forms of the groups above, created empty so entries can be added at once; a HashMap
     * keeps no order, so the comparator classes sort a list of its values when order matters.
     */
    private HashMap<String, DicActivity> activityMap = new HashMap<String, DicActivity>();
    private HashMap<String, DicOperater> operaterMap = new HashMap<String, DicOperater>();
    private HashMap<String, DicNextActivityLine> nextActivityLineMap = new HashMap<String, DicNextActivityLine>();

    /**
     * Parameters are kept in three separate maps by scope, so the same key may appear in more than
     * one scope.
     */
    private HashMap<String, DicParameter> flowParameterMap = new HashMap<String, DicParameter>();
    private HashMap<String, DicParameter> activityParameterMap = new HashMap<String, DicParameter>();
    private HashMap<String, DicParameter> operaterParameterMap = new HashMap<String, DicParameter>();

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowVersion() {
        return flowVersion;
    }

    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public String getStartActivityId() {
        return startActivityId;
    }

    public void setStartActivityId(String startActivityId) {
        this.startActivityId = startActivityId;
    }

    public String getCreateNum() {
        return createNum;
    }

    public void setCreateNum(String createNum) {
        this.createNum = createNum;
    }

    public String getPicNum() {
        return picNum;
    }

    public void setPicNum(String picNum) {
        this.picNum = picNum;
    }

    /**
     * Returns the live map rather than a copy, so entries a caller adds or removes change this
     * flow.
     */
    public HashMap<String, DicActivity> getActivityMap() {
        return activityMap;
    }

    /**
     * Replaces the whole map reference; passing null makes the getter return null.
     */
    public void setActivityMap(HashMap<String, DicActivity> activityMap) {
        this.activityMap = activityMap;
    }

    public HashMap<String, DicOperater> getOperaterMap() {
        return operaterMap;
    }

    public void setOperaterMap(HashMap<String, DicOperater> operaterMap) {
        this.operaterMap = operaterMap;
    }

    public HashMap<String, DicNextActivityLine> getNextActivityLineMap() {
        return nextActivityLineMap;
    }

    public void setNextActivityLineMap(HashMap<String, DicNextActivityLine> nextActivityLineMap) {
        this.nextActivityLineMap = nextActivityLineMap;
    }

    public HashMap<String, DicParameter> getFlowParameterMap() {
        return flowParameterMap;
    }

    public void setFlowParameterMap(HashMap<String, DicParameter> flowParameterMap) {
        this.flowParameterMap = flowParameterMap;
    }

    public HashMap<String, DicParameter> getActivityParameterMap() {
        return activityParameterMap;
    }

    public void setActivityParameterMap(HashMap<String, DicParameter> activityParameterMap) {
        this.activityParameterMap = activityParameterMap;
    }

    public HashMap<String, DicParameter> getOperaterParameterMap() {
        return operaterParameterMap;
    }

    public void setOperaterParameterMap(HashMap<String, DicParameter> operaterParameterMap) {
        this.operaterParameterMap = operaterParameterMap;
    }

    /**
     * The raw JSON for activities; it is not rebuilt from activityMap, so the two can differ after
     * either one changes.
     */
    public JSONObject getActivity() {
        return activity;
    }

    public void setActivity(JSONObject activity) {
        this.activity = activity;
    }

    public JSONObject getOperater() {
        return operater;
    }

    public void setOperater(JSONObject operater) {
        this.operater = operater;
    }

    public JSONObject getNextActivityLine() {
        return nextActivityLine;
    }

    public void setNextActivityLine(JSONObject nextActivityLine) {
        this.nextActivityLine = nextActivityLine;
    }

    public JSONObject getFlowParameter() {
        return flowParameter;
    }

    public void setFlowParameter(JSONObject flowParameter) {
        this.flowParameter = flowParameter;
    }

    public JSONObject getActivityParameter() {
        return activityParameter;
    }

    public void setActivityParameter(JSONObject activityParameter) {
        this.activityParameter = activityParameter;
    }

    public JSONObject getOperaterParameter() {
        return operaterParameter;
    }

    public void setOperaterParameter(JSONObject operaterParameter) {
        this.operaterParameter = operaterParameter;
    }

}
