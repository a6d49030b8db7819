/*
 * Holds one operation of a flow: the activity it belongs to, its name, script function, position,
 * flags and order number, plus its own parameters and the ids of activities it leads on to. Every
 * value is a string or a collection of strings; flags such as isBreak and isHide are strings, not
 * booleans. ComparatorDicOperater orders operations by listNo and then by the numeric tail of id.
 */
package com.elnolia.wflow.bo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DicOperater implements Serializable {
    private static final long serialVersionUID = 10198259878214021L;
    private String id;
    /**
     * Starts empty and holds the operation's parameters in typed form, kept apart from the raw
     * parameters JSON below, which this class never converts.
     */
    private HashMap<String, DicParameter> parametersMap = new HashMap<String, DicParameter>();
    /**
     * Ids of following activities; starts as an empty list, and the getter hands out this same
     * list, so additions go straight into the operation.
     */
    private List<String> nextActivityList = new ArrayList<String>();
    private JSONObject parameters;
    private String x;//操作X坐标
    private String y;//操作Y坐标
    private String listNo;//序号：判断执行顺序--程序按照序号从低到高执行成功逻辑
    private String isBreak;//是否中断流程
    private String opinion;//操作说明
    private String jsFunc;//操作JS函数
    private String name;//操作名称
    private String activityId;//所属活动节点ID
    private String isHide;//是否隐藏

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getNextActivityList() {
        return nextActivityList;
    }

    public void setNextActivityList(List<String> nextActivityList) {
        this.nextActivityList = nextActivityList;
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

    /**
     * Returns the raw value with no default, unlike DicNextActivityLine.getListNo, so it must be
     * set before sorting with ComparatorDicOperater, which calls compareTo on it.
     */
    public String getListNo() {
        return listNo;
    }

    public void setListNo(String listNo) {
        this.listNo = listNo;
    }

    public String getIsBreak() {
        return isBreak;
    }

    public void setIsBreak(String isBreak) {
        this.isBreak = isBreak;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getJsFunc() {
        return jsFunc;
    }

    public void setJsFunc(String jsFunc) {
        this.jsFunc = jsFunc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public HashMap<String, DicParameter> getParametersMap() {
        return parametersMap;
    }

    public void setParametersMap(HashMap<String, DicParameter> parametersMap) {
        this.parametersMap = parametersMap;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    public String getIsHide() {
        return isHide;
    }

    public void setIsHide(String isHide) {
        this.isHide = isHide;
    }


}
