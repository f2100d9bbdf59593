package com.dalnoza.bhinstitute.mobxz.model;

/**
 * A service reply: its ErrorCode and its res text.
 */
public class GenericResponse {

	/**
	 * Each field stays null until its setter is called.
	 */
	private String errorCode;
	private String res;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}
}
