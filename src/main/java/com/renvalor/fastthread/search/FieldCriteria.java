/*
 * Each constant ties a searchable field to the MatchType that SearchEngine uses both to pick the
 * thread value to test and to tag each match it finds.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.MatchType;

/**
 * The parts of a thread a search may be limited to.
 */
public enum FieldCriteria {
	NAME(MatchType.IDENTITY_NAME), ID(MatchType.IDENTITY_ID), NATIVEID(MatchType.IDENTITY_NATIVEID), NATIVEID_DECIMAL(MatchType.IDENTITY_NATIVEID_DECIMAL),
	ADDRESSSPACE(MatchType.IDENTITY_ADDRESSSSPACE), PRIORITY(MatchType.PRIORITY), STATE(MatchType.STATE), STACKTRACE(MatchType.STACKTRACE);

	private final MatchType matchType;

	FieldCriteria(MatchType matchType) {
		this.matchType = matchType;
	}

	public MatchType getMatchType() {
		return matchType;
	}
}
