package com.renvalor.framework.entity;

import com.renvalor.common.entity.APIAccessData;

/**
 * Outcome of an API request's authorization, with the caller's API access row when there is one.
 */
public class AuthData {

	private boolean authorized;
	private APIAccessData apiAccessData;

	public AuthData(boolean authorized, APIAccessData apiAccessData) {
		this.authorized = authorized;
		this.apiAccessData = apiAccessData;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public APIAccessData getApiAccessData() {
		return apiAccessData;
	}
}
