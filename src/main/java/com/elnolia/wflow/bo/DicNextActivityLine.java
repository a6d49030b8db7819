/*
 * Carries the data of one line in a flow: its x and y position, the operation and activity ids it
 * refers to, a default user and that user's activity id, an effect value and two order numbers.
 * Only the getters for defaultUser and listNo put defaults in place of missing values; every other
 * getter returns the stored value as is.
 */
package com.elnolia.wflow.bo;

import java.io.Serializable;

public class DicNextActivityLine implements Serializable {
    private static final long serialVersionUID = 3569206283664108969L;
    private String id;
    private String x;
    private String y;
    private String defaultUser;
    private String defaultUserActivityId;
    private String operaterId;
    private String activityId;
    private String triggerListNo;
    private String effect;
    private String listNo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
     * A null or empty stored value comes back as "99"; any other string, such as "5", comes back
     * unchanged.
     */
    public String getDefaultUser() {
        return (defaultUser == null || "".equals(defaultUser)) ? "99" : defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getDefaultUserActivityId() {
        return defaultUserActivityId;
    }

    public void setDefaultUserActivityId(String defaultUserActivityId) {
        this.defaultUserActivityId = defaultUserActivityId;
    }

    public String getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(String operaterId) {
        this.operaterId = operaterId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * Has no default, unlike listNo, so ComparatorDicNextActivityLine needs it set on every line
     * it sorts.
     */
    public String getTriggerListNo() {
        return triggerListNo;
    }

    public void setTriggerListNo(String triggerListNo) {
        this.triggerListNo = triggerListNo;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    /**
     * Only null maps to "0"; an empty string is returned as "", which sorts before "0" in text
     * comparison.
     */
    public String getListNo() {
        return listNo == null ? "0" : listNo;
    }

    public void setListNo(String listNo) {
        this.listNo = listNo;
    }


}
