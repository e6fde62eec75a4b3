package com.renvalor.ycrash.entity.action;

/**
 * The agent's answer to an action call; code 0 is success.
 */
public class ActionResponse {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
