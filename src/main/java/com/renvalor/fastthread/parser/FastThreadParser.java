package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * Reads the threads of one dump format, one header line (and the stack lines after it) at a time.
 */
public interface FastThreadParser {

	boolean isFirstLine(String currentLine);

	/** False for formats that cannot tell a thread's first line; a blank line then ends a thread. */
	boolean isFirstLineLogicImplemented();

	boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump);

	boolean abortProcessingThread(String currentLine);

	List<TopData> getTopDatas();
}
