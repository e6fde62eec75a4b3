/*
 * Runs a shared parse routine for header-led formats. A subclass supplies isFirstLine and
 * parseFirstLine. parse checks the header, builds the thread from it, lets ParserUtil read the
 * stack lines that follow from the same iterator, and adds the thread to the dump only if
 * ThreadUtil accepts it. It returns true only when a thread was added.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A parser whose threads start with a recognisable header line: the header gives the thread, the
 * lines after it its stack, states and locks.
 */
public abstract class BaseFastThreadParser implements FastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadParser.class);

	@Override
	public abstract boolean isFirstLine(String currentLine);

	protected abstract FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator);

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		try {
			// A line that is not a header gives false before anything is read from the iterator.
			if (!isFirstLine(currentLine)) {
				return false;
			}
			FThread thread = parseFirstLine(currentLine, iterator);
			ParserUtil.parseStacktrace(iterator, thread, this);
			if (ThreadUtil.isThreadValid(thread)) {
				threadDump.addThread(thread);
				return true;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return true;
	}

	@Override
	public boolean abortProcessingThread(String currentLine) {
		return false;
	}

	@Override
	public List<TopData> getTopDatas() {
		// Returns null, not an empty list. ThreadDumps.addTopDatas ignores null, so passing this
		// straight to it is harmless.
		return null;
	}
}
