/*
 * Handles dumps where a thread begins with a line holding only a quoted name: isFirstLine
 * recognises such a line, and parseFirstLine builds an FThread from it.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser9 extends BaseFastThreadParser
{
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser8.class);
	public static final String QUOTE = "\"";

	@Override
	public boolean isFirstLine(String currentLine)
	{
		if (!StringUtil.isValid(currentLine))
		{
			return Boolean.FALSE;
		}

		currentLine = currentLine.trim();

		// A line like "Worker-1" in quotes qualifies; a line containing prio, idx, nid or tid text
		// does not.
		if (currentLine.startsWith(QUOTE) && currentLine.endsWith(QUOTE))
		{
			if (!currentLine.contains("prio") && !currentLine.contains("idx") && !currentLine.contains("nid") && !currentLine.contains("tid"))
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator)
	{
		FThread thread = new FThread();
		try
		{
			thread.setName(ParserUtil.parseThreadName(currentLine));
			// The line carries no id, so the name also serves as the thread id.
			thread.setThreadId(thread.getName());
		} catch (Exception e)
		{
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}

		return thread;
	}
}
