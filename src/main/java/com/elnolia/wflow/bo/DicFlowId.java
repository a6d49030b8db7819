package com.elnolia.wflow.bo;

/**
 * The identity of a flow: its id and version (the dictionary key is flowId + "//" + flowVersion),
 * with its name where known.
 */
public class DicFlowId {
	/**
	 * Id and version are fixed at construction; only the name may be set later.
	 */
	private final String flowId;
	private final String flowVersion;
	private String flowName;

	public DicFlowId(String flowId, String flowVersion) {
		this.flowId = flowId;
		this.flowVersion = flowVersion;
	}

	public DicFlowId(String flowId, String flowVersion, String flowName) {
		this(flowId, flowVersion);
		this.flowName = flowName;
	}

	public String getFlowId() {
		return flowId;
	}

	public String getFlowVersion() {
		return flowVersion;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	@Override
	public String toString() {
		// This is the dictionary key: id "F1" with version "2" gives "F1//2".
		return flowId + "//" + flowVersion;
	}
}
