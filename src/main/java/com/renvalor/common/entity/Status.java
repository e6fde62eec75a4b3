package com.renvalor.common.entity;

import com.renvalor.util.StringUtil;

/**
 * State of a quote request (stored by name in quote.status).
 */
public enum Status {
	NEW;

	public static Status lineantValueOf(String status) {

		if (!StringUtil.isValid(status)) {
			return null;
		}
		for (Status value : values()) {
			if (value.toString().equalsIgnoreCase(status.trim())) {
				return value;
			}
		}
		return null;
	}
}
