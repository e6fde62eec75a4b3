/*
 * Common entry point for analyses that each take one parsed thread dump.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

public interface FastThreadAnalyzer {
	Object analyze(ThreadDump threadDump);
}
