/*
 * Holds shared string constants for the workflow code, chiefly a JSON template for a new, empty
 * flow definition whose keys match the property names of DicFlow, with both counters at "0" and
 * every object map empty.
 */
package com.elnolia.wflow;

public final class WFlowConstants {
    public static final String WFLOW_INIT_JSON = "{\"createNum\":\"0\",\"picNum\":\"0\",\"startActivityId\":\"\",\"flowId\":\"流程标识ID\","
            + "\"flowName\":\"流程名称\",\"flowVersion\":\"流程版本1.0\","
            + "\"activity\":{},\"operater\":{},\"nextActivityLine\":{},"
            + "\"flowParameter\":{},"
            + "\"activityParameter\":{},"
            + "\"operaterParameter\":{}}";
    public static final String WFLOW_START_ACTIVITY_FLAG = "wf_startActivity";
    public static final String WFLOW_PARAMETER_FLAG = "wf_parameter";
    public static final String WFLOW_ACTIVITY_UUID_FLAG = "wf_start";
    public static final String WORKFLOW_OPERATION_ID_JS_FUNC_FILTER = "WF_G_HIDE()";
    public static final String WFLOW_LOG_TYPE = "WORKFLOW";
}
