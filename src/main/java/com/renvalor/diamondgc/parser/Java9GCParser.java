package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.util.List;

/** Base of the unified-logging (Java 9+) parsers that Java9GCLogType hands out. */
public abstract class Java9GCParser {
	public abstract GCLog parse(List<String> lines, OtherParameters oParams);
}
