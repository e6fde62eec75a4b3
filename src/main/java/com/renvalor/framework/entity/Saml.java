package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class Saml {

	private String isEnabled;

	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}
}
