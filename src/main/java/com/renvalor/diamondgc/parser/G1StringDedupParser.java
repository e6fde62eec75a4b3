package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Groups G1 string deduplication log lines into StringDedupEvent records on the GCLog. A "Total
 * Exec:" or "Total Process:" line starts a new event, and the Inspected and Deduplicated lines
 * that follow fill in that most recent event.
 */
public class G1StringDedupParser {
	private static final Logger s_logger = LogManager.getLogger(G1StringDedupParser.class);

	/*
	 *
[0.667s][info   ][gc,stringdedup] Concurrent String Deduplication (24/24.366ms), avg 7.019ms, stalls 0.164ms, 932320 produced, 543264 processed, 62 overflows
[0.667s][info   ][gc,stringdedup]    Last Exec: 0.076ms, Inspected:        732799, Deduplicated:      1105 (  0.15%, 15504 bytes), Skipped:      32031 ( 4.4%), Hashed:       1499, Known:      35421 ( 4.8%), New:         658 (1332.2%) 62.712KB
2019-04-14T14:37:16.466+0700: 93145.386: [Notify: 79.968 ms] 24% marked, time=8.4/35.49 +cards=0.1/0.1/0.1 +steal=0.1/0.1/0
	[1.788s][info   ][gc,stringdedup]    Total Exec: 1/0.155ms, Blocked: 0/0.000ms
[1.788s][info   ][gc,stringdedup]       Last Exec: 0.075ms, Idle: 0.020ms, Blocked: 0/0.000ms
2019-07-11T15:44:47.888+0100: 1.992: [Notify: 0.988 ms] [Remark 18M->18M(28M), 0.0260208 secs]
 *
 */

	//[0.667s][info   ][gc,stringdedup] Concurrent String Deduplication (24/24.366ms), avg 7.019ms, stalls 0.164ms, 932320 produced, 543264 processed, 62 overflows
	//0.344: [G1Ergonomics (Concurrent Cycles) request concurrent cycle initiation, reason: occupancy higher than threshold, occupancy: 89128960 bytes, allocation request: 16 bytes, threshold: 88046817 bytes (70.00 %), source: end of GC]
	//2019-07-31T19:34:12.160-0400: 2.645: [GC concurrent-refinement-control-thread-start, 0.0001088 secs]&#xa;   [GC [1 CPUs, 0.002204 secs] 2019-07-31T19:34:12.164-0400: 2.649: [GC concurrent-refinement-start]&#xa;  [GC [59M-&gt;1374K(288M)] [GC concurrent-refinement-stop 0.0168842 secs]
	public enum LogLineType {
		LAST_EXEC,
		INSPECTED,
		DEDUPLICATED,
		TOTAL_EXEC,
		TOTAL_PROCESS,
		NOT_DEDUP_LINE,
		OTHER
	}

	/**
	 * This tag only filters candidate lines. Any line that does not contain it ends the dedup
	 * block.
	 */
	public static final String COMMA_STRING_DEDUP = "stringdedup";

	/*
	 * Parse the next lines (hints based) and add StringDedupEvent(s)
	 * Returns if successful
	 */
	public static boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		// The first line has to be a dedup line. Otherwise nothing is consumed and the caller
		// keeps ownership of the line.
		if(!parse(currentLine, gcLog)) {
			return Boolean.FALSE;
		}

		String newLine = null;
		while(iterator.hasNext()) {
			// Peek before consuming, so a line that is not a dedup line stays in the iterator for
			// the caller's next parser. Only accepted lines are advanced past.
			newLine = iterator.peek();

			if(!parse(newLine, gcLog)) {
				return Boolean.TRUE;
			} else {
				iterator.next();
			}
		}

		// Also returns true once the input is exhausted, every remaining line being a dedup line.
		return Boolean.TRUE;
	}

	private static boolean parse(String currentLine, GCLog gcLog) {
		LogLineType lineType = whatTypeOfLogLine(currentLine);

		switch(lineType) {
		case NOT_DEDUP_LINE:
			return Boolean.FALSE;
		case TOTAL_EXEC:
		case TOTAL_PROCESS:
			//starting a new StringDedupEvent
			StringDedupEvent newEvent = new StringDedupEvent();
			// The event is registered before its fields are parsed. If parsing fails later, the
			// event still stays in the log with whatever values were set.
			gcLog.addStringDedupEvent(newEvent);

			//populate the data from the structure
			//Total Exec: 1/0.155ms, Blocked: 0/0.000ms;
			parseTotalExec(currentLine, newEvent, lineType);

			return Boolean.TRUE;
		case DEDUPLICATED:
			StringDedupEvent deduplicatedEvent = gcLog.recentStringDedupEvent();
			//Deduplicated:      1105 (  0.15%, 15504 bytes), Skipped:      32031 ( 4.4%), Hashed:       1499, Known:      35421 ( 4.8%), New:         658 (1332.2%) 62.712KB
			if( (deduplicatedEvent != null) && (deduplicatedEvent.getTotalExecDetail() != null) ) {
				parseDeduplicated(currentLine, deduplicatedEvent);
			}

			return Boolean.TRUE;
		case INSPECTED:
			StringDedupEvent inspectedEvent = gcLog.recentStringDedupEvent();
			if( (inspectedEvent != null) && (inspectedEvent.getTotalExecDetail() != null) ) {
				parseInspected(currentLine, inspectedEvent);
			}

			return Boolean.TRUE;
		// These lines are accepted so the block continues, but their values are discarded.
		case LAST_EXEC:
			//Do NOT handle right now
			return Boolean.TRUE;
		case OTHER:
			return Boolean.TRUE;

		}

		// Reached only if a new enum constant has no case. Such lines are treated as accepted
		// dedup lines.
		return Boolean.TRUE;
	}

	public static final String TOTAL_EXEC_COLON_SPACE = "Total Exec: ";
	public static final int TOTAL_EXEC_COLON_SPACE_LEN = TOTAL_EXEC_COLON_SPACE.length();
	public static final String TOTAL_PROCESS_COLON_SPACE = "Total Process: ";
	public static final int TOTAL_PROCESS_COLON_SPACE_LEN = TOTAL_PROCESS_COLON_SPACE.length();
	public static final String SLASH = "/";
	public static final String MS_COMMA = "ms,";
	public static final int SLASH_LEN = SLASH.length();

	/**
	 * Takes the count between the label and the first "/", then the time between the first "/" and
	 * "ms,". For example, "Total Exec: 42267/1576.488ms," gives count 42267 and time 1576.488. Any
	 * parse failure is logged and leaves the remaining fields unset.
	 */
	protected static void parseTotalExec(String line, StringDedupEvent stringDedupEvent,
			LogLineType lineType) {
		//[672.956s][info   ][gc,stringdedup] Total Exec: 42267/1576.488ms, Idle: 1/0.774ms, Blocked: 0/0.000ms
		try {
			String value = null;
			
			if(lineType == LogLineType.TOTAL_EXEC) {
				value = ParserUtil.plough(line, TOTAL_EXEC_COLON_SPACE, TOTAL_EXEC_COLON_SPACE_LEN, SLASH);
			} else {
				value = ParserUtil.plough(line, TOTAL_PROCESS_COLON_SPACE, TOTAL_PROCESS_COLON_SPACE_LEN, SLASH);
			}
			long execCount = Long.parseLong(value);
			stringDedupEvent.getTotalExecDetail().setExecCount(execCount);

			// This finds the first "/" in the whole line, so no "/" may appear before the Total
			// label.
			value = ParserUtil.plough(line, SLASH, SLASH_LEN, MS_COMMA);
			float execTime = Float.parseFloat(value);
			stringDedupEvent.getTotalExecDetail().setExecTime(execTime);

		} catch(Exception e) {
			s_logger.error("Failed to parseTotalExec: " + ExceptionUtil.getDetails(e));			
		}
	}

	public static final String DEDUPLICATED_COLON_SPACE = "Deduplicated: ";
	public static final int DEDUPLICATED_COLON_SPACE_LEN = DEDUPLICATED_COLON_SPACE.length();
	public static final String BRACE_START = "(";
	public static final String BRACE_START_SPACE = "( ";
	public static final int BRACE_START_SPACE_LEN = BRACE_START_SPACE.length();
	public static final String BRACE_END_SPACE = ") ";
	public static final int BRACE_END_SPACE_LEN = BRACE_END_SPACE.length();
	public static final String PERCENTAGE_BRACE_END = "%)";
	public static final String PERCENTAGE = "%";
	public static final String COMMA_SPACE = ", ";

	protected static void parseDeduplicated(String line,
			StringDedupEvent stringDedupEvent) {
		//[672.956s][info   ][gc,stringdedup]     Last Exec: 0.125ms, Inspected:     156329, Deduplicated:      1923 (  1.23%, 28240 bytes), Skipped:      22140 (14.2%), Hashed:        806, Known:       6753 ( 4.3%), New:       23990 (8279.3%) 118.029KB
		try {
			//plough number of duplicates
			String value = ParserUtil.plough(line, DEDUPLICATED_COLON_SPACE, DEDUPLICATED_COLON_SPACE_LEN, BRACE_START_SPACE); 
			// trim is needed because the count is right-aligned with padding, as in "Deduplicated:
			// 1923 (".
			long dCount = Long.parseLong(value.trim());
			stringDedupEvent.getTotalExecDetail().setDeduplicatedCount(dCount);
			
			//plough bytes size of duplicates
			value = ParserUtil.plough(line, BRACE_END_SPACE, BRACE_END_SPACE_LEN, BRACE_START);
            ValueBytes vb = BytesFormatter.extractValueBytes(value);
            float kb = BytesFormatter.convertTo(vb.getValue(), vb.getFormat(), BytesFormatter.Format.kb);
			stringDedupEvent.getTotalExecDetail().setDeDuplicatedSize(kb);
			
			// This searches the deduplicated group alone, from its label up to the first ", ", for
			// the last "( " up to "%", so the Skipped and Known groups later in the line are not read.
			String group = ParserUtil.ploughFromStart(ParserUtil.plough(line, DEDUPLICATED_COLON_SPACE), COMMA_SPACE);
			value = ParserUtil.ploughFromLast(group, BRACE_START_SPACE, BRACE_START_SPACE_LEN, PERCENTAGE);
			float percentage = Float.parseFloat(value);
			stringDedupEvent.getTotalExecDetail().setDeduplicatedPercentage(percentage);
		} catch(Exception e) {
			s_logger.error("Failed to parseDeduplicated: " + ExceptionUtil.getDetails(e));			
		}
	}

	public static final String INSPECTED_COLON_SPACE = "Inspected: ";
	public static final int INSPECTED_COLON_SPACE_LEN = INSPECTED_COLON_SPACE.length();

	protected static void parseInspected(String line, StringDedupEvent stringDedupEvent) {
		//[672.956s][info   ][gc,stringdedup]     Last Exec: 0.125ms, Inspected:     156329, Deduplicated:      1923 (  1.23%, 28240 bytes), Skipped:      22140 (14.2%), Hashed:        806, Known:       6753 ( 4.3%), New:       23990 (8279.3%) 118.029KB
		try {
			// The count runs from "Inspected: " to whatever delimiter ParserUtil uses by default.
			// trim removes the column padding before parsing.
			String value = ParserUtil.plough(line, INSPECTED_COLON_SPACE, INSPECTED_COLON_SPACE_LEN);
			long inspectedCount = Long.parseLong(value.trim());
			stringDedupEvent.getTotalExecDetail().setInspectedCount(inspectedCount);
		} catch(Exception e) {
			s_logger.error("Failed to parseInspected: " + ExceptionUtil.getDetails(e));			
		}
	}

	protected static LogLineType whatTypeOfLogLine(String currentLine) {
		/*
		[0.667s][info   ][gc,stringdedup] Concurrent String Deduplication (24/24.366ms), avg 7.019ms, stalls 0.164ms, 932320 produced, 543264 processed, 62 overflows
	    [0.667s][info   ][gc,stringdedup]    Last Exec: 0.076ms, Inspected:        732799, Deduplicated:      1105 (  0.15%, 15504 bytes), Skipped:      32031 ( 4.4%), Hashed:       1499, Known:      35421 ( 4.8%), New:         658 (1332.2%) 62.712KB
*		[0.664s][info   ][gc,stringdedup] Concurrent String Deduplication (22/21.901ms), avg 6.723ms, stalls 0.156ms, 985080 produced, 669584 processed, 74 overflows
		[0.683s][info   ][gc,stringdedup]    Total Exec: 1/0.155ms, Blocked: 0/0.000ms
		[0.683s][info   ][gc,stringdedup]       Last Exec: 0.075ms, Idle: 0.020ms, Blocked: 0/0.000ms 
*/

		if(currentLine.contains(COMMA_STRING_DEDUP) == false) {
			return LogLineType.NOT_DEDUP_LINE;
		}

		// Deduplicated is checked before Inspected because one Last Exec line holds both labels.
		// That line is classified as DEDUPLICATED, so parseDeduplicated reads it.
		if(currentLine.contains(DEDUPLICATED_COLON_SPACE)) {
			return LogLineType.DEDUPLICATED;
		} 

		if(currentLine.contains(INSPECTED_COLON_SPACE)) {
			return LogLineType.INSPECTED;
		} 

		// Total Exec is tested after the detail labels, so a line holding both would not start a
		// new event.
		if(currentLine.contains(TOTAL_EXEC_COLON_SPACE)) {
			return LogLineType.TOTAL_EXEC;
		}

		if( currentLine.contains(TOTAL_PROCESS_COLON_SPACE)) {
			return LogLineType.TOTAL_PROCESS;
		}


		return LogLineType.OTHER;
	}
}
