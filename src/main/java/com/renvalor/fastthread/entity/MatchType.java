package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * Which part of a thread a search word matched.
 */
public enum MatchType {
	IDENTITY_NAME, IDENTITY_ID, IDENTITY_NATIVEID, IDENTITY_NATIVEID_DECIMAL, IDENTITY_ADDRESSSSPACE, PRIORITY, STATE, STACKTRACE;

	public boolean isPresent(List<Match> matches) {
		if (matches == null) {
			return false;
		}
		for (Match match : matches) {
			if (match.getMatchType() == this) {
				return true;
			}
		}
		return false;
	}
}
