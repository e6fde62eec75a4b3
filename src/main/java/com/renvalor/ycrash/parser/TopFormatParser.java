package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * A parser of one operating system's top output, as TopParserFactory chooses it.
 */
public interface TopFormatParser {

	List<TopData> parse(List<String> content);
}
