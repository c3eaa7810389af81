/*
 * Immutable holder for the outcome of an API or billing call: which action ran, its status, an
 * optional message and an untyped payload. Callers cast the payload according to the action, as
 * SearchController does with a list of IssueGroup for ActionSearch.
 */
package com.garrotor.amreader.network;

public class BillingResult {
	private ResultStatus status;
	private ApiAction action;
	private String message;
	private Object data;
	
	/**
	 * Leaves message null.
	 */
	public BillingResult(ApiAction action, Object data, ResultStatus state) {
		
		this.action = action;
		this.status = state;
		this.data = data;
	}

	public BillingResult(ApiAction action, Object data, ResultStatus state, String message) {
		
		this.action = action;
		this.status = state;
		this.data = data;
		this.message = message;
	}
	
	public boolean isSuccess() {
		return status == ResultStatus.Success;
	}
	
	public ApiAction getAction() {
		return action;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}
}
