package com.renvalor.fastthread.search;

/**
 * How search text is read: NONE splits it into words (case ignored, "quoted phrases" kept whole)
 * and a thread matching any word is found; EXACT takes the whole text as one case-sensitive phrase.
 */
public enum MatchCriteria {
	NONE, EXACT
}
