package com.renvalor.common.entity;

import com.renvalor.util.StringUtil;

/**
 * Paid plans; the name is what the subscribe form sends and what plan_type holds.
 */
public enum SubscriptionType {
	PRO, PRO_PP;

	public static SubscriptionType lineantValueOf(String type) {

		if (!StringUtil.isValid(type)) {
			return null;
		}
		for (SubscriptionType value : values()) {
			if (value.toString().equalsIgnoreCase(type.trim())) {
				return value;
			}
		}
		return null;
	}
}
