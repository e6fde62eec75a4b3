package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;

/** A line parser: consumes currentLine (and, if it needs them, the next lines) into gcLog; true when it parsed it. */
public interface DiamondGCParser {
	boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog);
}
