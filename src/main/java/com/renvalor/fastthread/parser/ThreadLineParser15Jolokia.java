/*
 * The rest of the input is joined into one string and its "value" member is read with Gson as
 * JSONThread records. Each record becomes an FThread through ThreadLineParser13JSON.map. The
 * iterator is drained to its end, so one call handles the whole input. isJolokiaDump is what
 * ParserFactory uses to tell this format from plain JSON.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.jsonpojo.JSONThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the answer of a Jolokia (JMX over HTTP) call of Threading dumpAllThreads: the threads are
 * the "value" array, in ThreadInfo's field names.
 */
public class ThreadLineParser15Jolokia implements FastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser15Jolokia.class);

	/**
	 * Looks in at most the first 600 lines for a single line that holds both a "request" key and
	 * the dumpAllThreads name.
	 */
	public static boolean isJolokiaDump(List<String> lines) {
		int count = Math.min(lines.size(), 600);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line != null && line.contains("\"request\"") && line.contains("dumpAllThreads")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		try {
			// Lines are joined with no separator, which JSON parsing tolerates because breaks
			// between tokens are only whitespace.
			StringBuilder json = new StringBuilder(currentLine);
			while (iterator.hasNext()) {
				json.append(iterator.next());
			}
			// A payload without a "value" member gives null here. Gson then returns null, and the
			// dump gets null threads rather than an empty list.
			JsonElement value = JsonParser.parseString(json.toString()).getAsJsonObject().get("value");
			JSONThread[] threads = new Gson().fromJson(value, JSONThread[].class);
			threadDump.setThreads(threads != null ? map(threads) : null);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to parse Jolokia Thread Dump: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	private static List<FThread> map(JSONThread[] threads) {
		List<FThread> result = new ArrayList<>();
		for (JSONThread thread : threads) {
			// Null array entries, as from JSON null elements, are dropped.
			if (thread != null) {
				result.add(ThreadLineParser13JSON.map(thread));
			}
		}
		return result;
	}

	@Override
	public boolean isFirstLine(String currentLine) {
		return false;
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return false;
	}

	@Override
	public boolean abortProcessingThread(String currentLine) {
		return false;
	}

	@Override
	public List<TopData> getTopDatas() {
		return null;
	}
}
