/*
 * Adds derived data to a GCLog after its lines have been parsed: safepoint pauses, tenuring age
 * tables and their summary, GC cause counts with event times, heap sizes from the command line,
 * and the log's start and end timestamps. parse walks the lines once with a peeking iterator and a
 * shared MutableInt that holds the index of the current line. For each line it tries the line
 * parsers in a fixed order, and the first one that returns true claims the line. The tenuring
 * parser also consumes the age lines that follow, moving the same iterator and counter forward. GC
 * causes are counted from already-parsed events when any event carries a cause. Otherwise they are
 * matched against the line text through the static failureMap, and afterwards each child cause's
 * count is subtracted from its parent's.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.AgeData;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.entity.TenuringSummaryData;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-log state; everything is written into the GCLog passed in, and the only shared
 * state is the static cause lookup built when the class loads.
 */
public class PostParser {

	private static final Logger s_logger = LogManager.getLogger(PostParser.class);

	/**
	 * Caps how many leading lines saveStartEndTimeStamp searches for a start timestamp.
	 */
	public static final int LINES_TO_PARSE = 100;
	/**
	 * The *_LEN constants cache the marker lengths so they are not recomputed for every line
	 * passed to ParserUtil.plough.
	 */
	public static final String APP_THREADS_STOPPED 		= "application threads were stopped: ";
	public static final int    APP_THREADS_STOPPED_LEN 	= APP_THREADS_STOPPED.length();
	public static final String STOPPING_THREADS_TOOK 	= "Stopping threads took: " ;
	public static final int    STOPPING_THREADS_TOOK_LEN= STOPPING_THREADS_TOOK.length() ;
	public static final String SECONDS = " seconds";

	public static final String REACHING_SAFEPOINT 	= " Reaching safepoint: " ;
	public static final int    REACHING_SAFEPOINT_LEN = REACHING_SAFEPOINT.length() ;
	public static final String SPACE = " ";
	public static final String COMMA = ", ";

	public static final String AT_SAFEPOINT = " At safepoint: ";
	public static final int	   AT_SAFEPOINT_LEN	= AT_SAFEPOINT.length() ;


	/**
	 * Markers for a tenuring header such as "Desired survivor size 3604480 bytes, new threshold 7
	 * (max 15)": the new threshold is the text between "new threshold" and " (max", and the max
	 * threshold is the text between " (max" and ")".
	 */
	public static final String MAX = " (max" ;
	public static final int MAX_LENGTH = MAX.length();
	public static final String NEW = "new threshold" ;
	public static final int NEW_LENGTH = NEW.length();
	public static final String DESIRED_SURVIVOR_SIZE = "Desired survivor size " ;
	public static final int DESIRED_SURVIVOR_SIZE_LENGTH = DESIRED_SURVIVOR_SIZE.length();
	public static final String AGE = " age ";
	public static final String COLON = ": ";
	public static final String BYTES = " bytes," ;
	public static final String TOTAL = " total" ;
	public static final String END_BRACE = ")" ;
	public static final int BYTES_LENGTH = BYTES.length();

	/**
	 * Maps every error text of every GCCauseType to its type, and childFailures lists the types
	 * that have a parent; both are filled by buildFailureTypeMap.
	 */
	public static Map<String, GCCauseType> failureMap;
	public static List<GCCauseType>	childFailures;
	public static final String CMD_LINE_ARGS = "CommandLine flags:";
	public static final String MAX_HEAP_SIZE = "MaxHeapSize";
	public static final String MAX_METASPACE_SIZE = "MaxMetaspaceSize";
	public static final String MAX_NEW_SIZE = "MaxNewSize";
	public static final String MAX_PERM_SIZE = "MaxPermSize";
	public static final String OLD_SIZE = "OldSize";
	public static final String NEW_RATIO = "NewRatio";
	/**
	 * forwardToGetGCTime reads at most 26 lines, counting the matched line itself, before giving
	 * up; see the counter check there.
	 */
	public static final int FWD_COUNT_LIMIT = 25;
	/**
	 * parseHeap only starts on a line whose trimmed text is exactly this word.
	 */
	public static final String HEAP = "Heap";

	static {
		 // Runs at class load, so failureMap and childFailures are filled before any parse call
		 // can reach parseGCCauses or handleChildCauses.
		 buildFailureTypeMap();
	}

	public static void parse(List<String> lines, GCLog gcLog) {
		parse(lines, gcLog, null);
	}

	public static void parse(List<String> lines, GCLog gcLog, TimeFilterInput tfInput) {
		try {
			// Null or empty input leaves gcLog untouched.
			if (lines == null || lines.size() == 0 || gcLog == null)	return;

			// Starts at -1 so the increment before each next() makes the value equal the index of
			// the line just read; parseGCCauses relies on this to look ahead in the list from that
			// line.
			MutableInt lineCounter = new MutableInt(-1);
			PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
			String line = null;
			// Runs before the loop because its result decides whether cause matching on line text,
			// and the later child subtraction, happen at all.
			boolean isGCCausesParsed  = handleGCCauses(gcLog);

			while (iterator.hasNext()){
				lineCounter.increment();
				line = iterator.next();

				// The empty body is intended: short-circuit evaluation stops at the first parser
				// that returns true, so the order sets priority. parseDesiredSurvivorSize may
				// consume extra lines, and parseCommandLineArgument acts only until flags are set.
				if (!StringUtil.isValid(line) ||
					parseDesiredSurvivorSize(line, iterator, gcLog, lineCounter) ||
					parseSafePoint(line, gcLog)			||
					parseSafePoint9(line, gcLog)		||
					(!isGCCausesParsed && parseGCCauses(line, gcLog, lines, lineCounter.getValue()))	||
					parseCommandLineArgument(line, gcLog)) {

				}
			}

			// Runs only after the loop, because the summary aggregates every tenuring record
			// collected from the whole log.
			computeTenuringSummaryData(gcLog);
			saveStartEndTimeStamp(lines, gcLog);

			// Child causes are only subtracted when the counts came from text matching in this
			// call.
			if (isGCCausesParsed == false)		handleChildCauses(gcLog);
		} catch (Exception e) {
			// Any failure is logged briefly, and whatever was already added to gcLog stays in
			// place.
			s_logger.error("Failed to do post parsing: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public static void saveStartEndTimeStamp(List<String> lines, GCLog gcLog) {
		try {
			// Without a known timestamp type neither the start nor the end timestamp is set.
			if (gcLog.getTimestampType() == null) 	return;

			// For a 40-line log this scans all 40 lines; for a longer log it scans only the first
			// 100.
			int linesToParse = Math.min(LINES_TO_PARSE, lines.size());
			for (int counter = 0; counter < linesToParse; counter++) {
				String line = lines.get(counter);
				GCEventCalendar startTimestamp = UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog);
				if (startTimestamp != null) {
					gcLog.setStartTimeStamp(startTimestamp);
					// The first line that yields a timestamp is taken as the start.
					break;
				}
			}

			// Exceptions from either lookup are swallowed silently, so a failure can leave the
			// start set while the end is missing.
			gcLog.setEndTimeStamp(GCUtil.lastTimeStamp(lines, gcLog));
		} catch (Exception e) {
		}
	}

	/**
	 * Counts each cause type found on parsed events into the same failuresCount map that text
	 * matching uses, creating an entry on first sight and adding the event's real time.
	 */
	public static boolean handleGCCauses(GCLog gcLog) {
		try {
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			Map<GCCauseType, GCCauseData> failuresCount = gcLog.getFailuresCount();
			for (GCEvent gcEvent : gcEvents) {
				GCCauseType gcCauseType = gcEvent.getGCCauseType();
				if (gcCauseType != null) {
					GCCauseData gcCauseData = failuresCount.get(gcCauseType);
		
					if (gcCauseData == null)	{
						gcCauseData = new GCCauseData();
						failuresCount.put(gcCauseType, gcCauseData);
					}

					gcCauseData.incrementCount() ;

					// An event without a GCTime is still counted and adds 0 to the total time.
					float realTime = (gcEvent.getGcTime() != null) ? gcEvent.getGcTime().getRealTime() : 0.0f;
					gcCauseData.addEventTime(realTime) ;
				}
			}


			// Returns true whenever the map is non-empty, which also covers entries that were
			// already present before this call.
			if (failuresCount.size() > 0) {
				return Boolean.TRUE;
				}
		} catch (Exception e) {
			s_logger.error("Failed to do post parsing: " + ExceptionUtil.getBriefDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Handles the classic stopped-time line and adds one SafePoint per matching line; a line that
	 * fails to parse returns false and falls through to the next parser in the chain.
	 */
	public static boolean parseSafePoint(String line, GCLog gcLog) {
		try {
			String safePointDuration = ParserUtil.plough(line, APP_THREADS_STOPPED, APP_THREADS_STOPPED_LEN, SECONDS);
			if (!StringUtil.isValid(safePointDuration))				return Boolean.FALSE;

			boolean isComma = Boolean.FALSE;
			// Handles decimal commas, e.g. a duration written 0,0123 is parsed as 0.0123.
			if (safePointDuration.contains(","))	{
				isComma = Boolean.TRUE;
				safePointDuration = safePointDuration.replace(",", ".");
			}
			Double safePointDurationFloat = Double.valueOf(safePointDuration);

			String timeToSafePoint = ParserUtil.plough(line, STOPPING_THREADS_TOOK, STOPPING_THREADS_TOOK_LEN, SECONDS);
			Double timeToSafePointFloat = null;
			// The time taken to stop threads is optional; when it is absent, the SafePoint is
			// stored with null for it.
			if (StringUtil.isValid(timeToSafePoint)) {
				if (isComma == true)
					timeToSafePoint = timeToSafePoint.replace(",", ".");
				
				timeToSafePointFloat = Double.valueOf(timeToSafePoint.replace(",", "."));
			}

			gcLog.addSafePoint(new SafePoint(safePointDurationFloat, timeToSafePointFloat));
			return Boolean.TRUE;
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	/**
	 * Unified-log variant: values end at ", ", and times are converted through
	 * DataFormatter.parseTime rather than Double.valueOf.
	 */
	public static boolean parseSafePoint9(String line, GCLog gcLog) {
		try {
			if (!gcLog.isUnifiedGCLog()) return Boolean.FALSE;

			//[2016-09-30T18:35:53.132+0800][info   ][safepoint       ] Application time: 71.9944199 seconds
			//[2016-09-30T18:35:53.133+0800][info   ][safepoint       ] At safepoint:    99 time: 0.0780194 seconds

			String safePointDuration = ParserUtil.plough(line, AT_SAFEPOINT, AT_SAFEPOINT_LEN, COMMA);
			if (!StringUtil.isValid(safePointDuration))				return Boolean.FALSE;

			boolean isComma = Boolean.FALSE;
			if (safePointDuration.contains(",")) {
				isComma = Boolean.TRUE;
				safePointDuration = safePointDuration.replace(",", ".");
			}

			Float safePointDurationFloat = DataFormatter.parseTime(safePointDuration);

			String timeToSafePoint = ParserUtil.plough(line, REACHING_SAFEPOINT, REACHING_SAFEPOINT_LEN, COMMA);
			Float timeToSafePointFloat = null;
			if (StringUtil.isValid(timeToSafePoint)) {
				if (isComma == true)
					timeToSafePoint = timeToSafePoint.replace(",", ".");

				timeToSafePointFloat = DataFormatter.parseTime(timeToSafePoint);
			}

			gcLog.addSafePoint(new SafePoint((double) safePointDurationFloat, (double) timeToSafePointFloat));
			return Boolean.TRUE;
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	/**
	 * Builds one summary over all tenuring records: the largest desired survivor size, the largest
	 * max threshold, and per age a collection count plus summed sizes.
	 */
	private static void computeTenuringSummaryData(GCLog gcLog) {

		if (gcLog.getTenuringDatas() == null || gcLog.getTenuringDatas().size() == 0) return;

		TenuringSummaryData summaryData = new TenuringSummaryData();
		// Attached before filling, so the summary is present even when no record has age rows.
		gcLog.setTenuringSummaryData(summaryData);

		for (TenuringData tenuringData : gcLog.getTenuringDatas()) {

			// The null check lets the first record seed the value, e.g. records of 3520 KB then
			// 7040 KB leave 7040.
			if (summaryData.getSurvivorSize() == null || summaryData.getSurvivorSize() < tenuringData.getDesiredSurvivorSizeInKb()) {
				summaryData.setSurvivorSize(tenuringData.getDesiredSurvivorSizeInKb());
			}

			if (summaryData.getMaxThreshold() == null || summaryData.getMaxThreshold() < tenuringData.getMaxThreshold()) {
				summaryData.setMaxThreshold (tenuringData.getMaxThreshold());
			}

			// Records without age rows still contribute to the survivor size and threshold above.
			if (tenuringData.getAgeDatas() == null || tenuringData.getAgeDatas().size() == 0) continue;

			for (AgeData ageData : tenuringData.getAgeDatas()) {
				int age = ageData.getAgeCount() ;
				// Cumulative data is keyed by age number, so the same age from different
				// collections accumulates into one entry.
				CumulativeAgeData cummulativeAgeData = summaryData.getCumulativeAgeDatas().get(age);
				if (cummulativeAgeData == null ) {
					cummulativeAgeData = new CumulativeAgeData(age);
					summaryData.getCumulativeAgeDatas().put(age, cummulativeAgeData);
				}

				// Each time an age appears, it counts as one collection and adds its own size and
				// its running total.
				cummulativeAgeData.incrementCollectionCount();
				cummulativeAgeData.addSize(ageData.getSizeInKb());
				cummulativeAgeData.addCumulativeSize(ageData.getTotalSizeInKb());
			}
		}
	}

	//** Desired survivor size 3604480 bytes, new threshold 7 (max 15)
	//- age   5:     289904 bytes,     289904 total
	//-         : 236906547 bytes, 239164155 total

	public static boolean parseDesiredSurvivorSize(String line, PeekingIterator<String> iterator, GCLog gcLog, MutableInt lineCounter) {
		// Parses the tenuring header and then consumes the age lines under it. For the sample
		// above, the size text is "3604480" (between the marker and the first " bytes,"),
		// newThreshold is 7, and maxThreshold is 15.
		try {
			int startIndex = line.indexOf(DESIRED_SURVIVOR_SIZE) ;

			if (startIndex == -1)		return Boolean.FALSE;

			// get survivor size
			int sizeStartIndex = startIndex + DESIRED_SURVIVOR_SIZE_LENGTH ;
			int sizeEndIndex = line.indexOf(BYTES) ;
			long size = Long.valueOf(line.substring (sizeStartIndex, sizeEndIndex).trim());
			float sizeInKb = BytesFormatter.convertToKB(size, Format.b);

			//(max
			int maxStartIndex = line.indexOf(MAX) + MAX_LENGTH ;
			int maxEndIndex = line.indexOf(END_BRACE, maxStartIndex) ;
			int maxThreshold = Integer.valueOf(line.substring (maxStartIndex , maxEndIndex).trim());

			//new threshold
			int newStartIndex = line.indexOf(NEW) + NEW_LENGTH ;
			int newEndIndex = line.indexOf(MAX, newStartIndex) ;
			int newThreshold = Integer.valueOf(line.substring (newStartIndex , newEndIndex).trim());

			// The record is added only after all three numbers parse, so a malformed header leaves
			// no partial TenuringData.
			TenuringData tenuringData = new TenuringData();
			gcLog.addTenuringData(tenuringData);
			tenuringData.setDesiredSurvivorSizeInKb(sizeInKb);
			tenuringData.setMaxThreshold(maxThreshold);
			tenuringData.setNewThreshold(newThreshold);

			// Age lines consumed here advance the shared iterator and counter, so the main loop
			// never sees them.
			parseAges(line, iterator, tenuringData, lineCounter);

			return Boolean.TRUE;
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	/**
	 * Peeks before consuming, so the first non-age line stays in the iterator for the main loop to
	 * handle.
	 */
	public static void parseAges(String line, PeekingIterator<String> iterator, TenuringData tenuringData, MutableInt lineCounter) {
		while (iterator.hasNext()) {
			line = iterator.peek();

			boolean isAgeLine = parseAge(line, tenuringData);
			if (!isAgeLine)	break;

			// Incremented together with next() so lineCounter keeps matching the index of the last
			// consumed line.
			lineCounter.increment();
			iterator.next(); /// very important , else it becomes a dead loop
		}
	}

	/**
	 * For "- age   5:     289904 bytes,     289904 total" the age is the three characters before
	 * ": " ("  5"), giving 5. The size runs from after the colon to " bytes," (289904), and the
	 * cumulative size runs from after " bytes," to " total" (289904). The "-         :" total line
	 * has no " age ", so it ends the run.
	 */
	public static boolean parseAge(String line, TenuringData tenuringData) {

		try {
			int startIndex = line.indexOf(AGE) ;
			if (startIndex == -1)	return Boolean.FALSE;

			int ageEndIndex = line.indexOf(COLON);
			// Only three characters are taken before the colon, so ages of up to three digits
			// parse.
			int ageStartIndex = ageEndIndex - 3;
			int age = Integer.valueOf(line.substring (ageStartIndex, ageEndIndex).trim());

			int sizeStartIndex = ageEndIndex + 1 ;
			int sizeEndIndex = line.indexOf(BYTES) ;
			long size = Long.valueOf(line.substring(sizeStartIndex, sizeEndIndex).trim());
			float sizeInKb = BytesFormatter.convertToKB(size, Format.b);

			int cumulativeSizeStartIndex = sizeEndIndex + BYTES_LENGTH;
			int cumulativeSizeEndIndex = line.indexOf(TOTAL) ;
			long cumulativeSize = Long.valueOf(line.substring (cumulativeSizeStartIndex, cumulativeSizeEndIndex).trim());
			float cumulativeSizeInKb = BytesFormatter.convertToKB(cumulativeSize, Format.b);

			AgeData ageData = new AgeData(age, sizeInKb, cumulativeSizeInKb);
			tenuringData.addAgeData(ageData);
			return Boolean.TRUE;
		} catch (Exception e) {}

		return Boolean.FALSE;
	}

	/**
	 * Duplicate error texts across types resolve to the later enum constant, because HashMap.put
	 * overwrites the earlier entry.
	 */
	protected static void buildFailureTypeMap() {
		failureMap = new HashMap<String, GCCauseType>();
		childFailures = new ArrayList<GCCauseType>();
	
		for (GCCauseType failureType :GCCauseType.values()) {
			if (failureType.getParentFailure() != null) {
				childFailures.add(failureType);
			}

			String[] errorTexts = failureType.getActualErrorTexts();

			for (String errorText : errorTexts) {
				failureMap.put(errorText, failureType);
			}
		}
	}

	/**
	 * Returns null for a missing flag; otherwise the byte string is parsed as a Float, converted
	 * to KB, and truncated to a long.
	 */
	public static Long toKB(String value) {
		if (!StringUtil.isValid(value))	return null;
			
		return Long.valueOf((long) BytesFormatter.convertToKB(new Float(value), Format.b));
	}

	//CommandLine flags: -XX:InitialHeapSize=67108864 -XX:MaxHeapSize=1073741824 -XX:MaxNewSize=357892096 -XX:NewSize=22544384 -XX:OldSize=45219840 -XX:+UseCompressedClassPointers -XX:+UseCompressedOops -XX:+UseConcMarkSweepGC -XX:+UseParNewGC 
	public static boolean parseCommandLineArgument(String line, GCLog gcLog) {
		try {
			// Once flags are set, later lines return false here, so only the first CommandLine
			// flags line is used.
			if (gcLog.getCommandLineFlags() != null) return Boolean.FALSE;

			int startIndex = line.indexOf(CMD_LINE_ARGS) ;
			if (startIndex < 0 )	return Boolean.FALSE;

			String cmdLineArgs  = line.substring (CMD_LINE_ARGS.length(), line.length()) ;

			CommandLineFlags flags = new CommandLineFlags(cmdLineArgs);
			gcLog.setCommandLineFlags(flags);
			
			// Each size flag is looked up in the whole line, and a missing flag sets null.
			flags.setConfiguredYoungGenSize(toKB(getFlagValue(line, MAX_NEW_SIZE)));
			flags.setConfiguredMetaSpaceSize(toKB(getFlagValue(line, MAX_METASPACE_SIZE)));
			flags.setConfiguredPermGenSize(toKB(getFlagValue(line, MAX_PERM_SIZE)));
			flags.setConfiguredOverallSize(toKB(getFlagValue(line, MAX_HEAP_SIZE)));
			flags.setConfiguredOldGenSize(toKB((getFlagValue(line, OLD_SIZE))));

			// A NewRatio split takes precedence; computeOldGenSize runs only when that split does
			// not apply. A non-numeric NewRatio throws, which the catch turns into false.
			String newRatioString = getFlagValue(line, NEW_RATIO);
			if (newRatioCompute(newRatioString, flags))	return Boolean.TRUE;
			if (computeOldGenSize(flags))	return Boolean.TRUE;
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	// Splits the overall heap size into old and young sizes: old = overall * newRatio / (newRatio + 1).
	public static boolean newRatioCompute(String newRatioString, CommandLineFlags flags) {

		// Applies only when NewRatio, MaxHeapSize and no MaxNewSize are present. E.g. overall
		// 1048576 KB with NewRatio=2: the float ratio is 0.6666667, old becomes 699050 after
		// truncation, and young becomes 1048576 - 699050 = 349526.
		Long newRatio = StringUtil.isValid(newRatioString) ? new Long(newRatioString) : null;
		if (newRatio != null && flags.getConfiguredOverallSize() != null && flags.getConfiguredYoungGenSize() == null) {
			float oldGenRatio = (float) newRatio / (newRatio + 1);
			float oldGenFloatSize = flags.getConfiguredOverallSize() * oldGenRatio;
			Long oldGenSize = new Float(oldGenFloatSize).longValue();
			Long youngGenSize = flags.getConfiguredOverallSize() - oldGenSize;
			flags.setConfiguredOldGenSize(oldGenSize);
			flags.setConfiguredYoungGenSize(youngGenSize );
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Old size is the larger of overall minus young and the configured OldSize (0 when absent).
	 * E.g. 1048576 - 349504 = 699072 against an OldSize of 44159 gives 699072.
	 */
	public static boolean computeOldGenSize(CommandLineFlags flags) {
		if (flags.getConfiguredOverallSize() != null &&	flags.getConfiguredYoungGenSize() != null) {
			Long computedOldSize = flags.getConfiguredOverallSize() - flags.getConfiguredYoungGenSize() ;
			Long configuredOldSize = (flags.getConfiguredOldGenSize() != null) ? flags.getConfiguredOldGenSize() :	0L;
			Long oldSize = Math.max(computedOldSize , configuredOldSize) ;

			flags.setConfiguredOldGenSize(new Long(oldSize));
			return Boolean.TRUE;
		} 
		
		return Boolean.FALSE;
	}

	/**
	 * Returns the text after "flag=" up to the next space, or up to the end of the line; e.g.
	 * "-XX:MaxHeapSize=1073741824 -XX:..." yields "1073741824". Returns null when the flag is
	 * absent or on any error.
	 */
	public static String getFlagValue(String cmdLine, String flag) {

		try{
			String flagString = flag + "=";
			int flagLength = flagString.length();

			int startIndex = cmdLine.indexOf(flagString);
			if (startIndex == -1) return null;
			
			startIndex += flagLength ;
			int endIndex = cmdLine.indexOf(SPACE, startIndex);
			if (endIndex == -1) return cmdLine.substring(startIndex);
			return cmdLine.substring(startIndex, endIndex);
		} catch (Exception e) {return null;}
	}

	/**
	 * Every failure text contained in the line is counted, so one line can increment several cause
	 * types. lineCounter is this line's own index, so the time look-ahead starts at the matched
	 * line.
	 */
	public static boolean parseGCCauses(String line, GCLog gcLog, List<String> lines, int lineCounter) {

		boolean isFailureLine = Boolean.FALSE;
		try{
			for (Iterator<String> iterator = failureMap.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				if (line.contains(key))	{
					GCCauseType failureType = failureMap.get(key);
					incrementFailureCount(failureType, gcLog, line, lines, lineCounter) ;
					isFailureLine = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
		}

		return isFailureLine ;
	}

	//[Full GC (Ergonomics)Heap: 75469K(122880K)->18635K(330240K), [Metaspace: 3466K(1056768K)->3466K(1056768K)]
	//garbage-first heap   total region-size 2048K, used 14022K [0x00000000c0000000, 0x00000000c0100000, 0x00000000c0100000)

	public static boolean parseFailures(String line, GCLog gcLog) {

		boolean isFailureLine = Boolean.FALSE;
		try{
			// Passes null lines, so forwardToGetGCTime returns null and each counted event adds a
			// null time.
			for (Iterator<String> iterator = failureMap.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				if (line.contains(key))	{
					GCCauseType failureType = failureMap.get(key);
					incrementFailureCount(failureType, gcLog, line, null, 0) ;
					isFailureLine = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
		}

		return isFailureLine;
	}

	/**
	 * Returns the real time of the first line, from lineCounter onward, that one of the GC time
	 * parsers accepts, or null.
	 */
	public static Float forwardToGetGCTime( List<String> lines, int lineCounter, boolean isJava9MultiLineGCLog, boolean isIBMOldGCLog) {
		if (lines == null || lines.size() == 0) return null;

		int counter = 0;
		int totalLineCount = lines.size();
		// parseGCCauses walks an iterator; here lines are read ahead by index
		while (lineCounter < totalLineCount) {
			// The counter is tested before it is incremented: passes with counter 0 to 25 read 26
			// lines, and the 27th pass returns null.
			if (counter++ > FWD_COUNT_LIMIT) return null;

			String nextLine = lines.get(lineCounter++);
			GCTime gcTime = null;

			// The else-if order matters: in a Java 9 multi-line log, a line without "Real" but
			// containing "secs" still goes to GCLineParser.
			if (isJava9MultiLineGCLog && nextLine.contains("Real"))
				gcTime = Java9MultiLineGCParser.parseGCTime(nextLine);
			else if (isIBMOldGCLog && nextLine.contains("totalms=\""))
				gcTime = IBMOldGCParser.parseGCTime(nextLine);
			else if (nextLine.contains("secs"))
				gcTime = GCLineParser.parseTime(nextLine);

			// A null parse result keeps the scan moving to the next line.
			if (gcTime != null) return gcTime.getRealTime();
		}

		return null;
	}

	public static void  incrementFailureCount(GCCauseType failureType, GCLog gcLog, String line, List<String> lines,
			int lineCounter) {

		// The time look-ahead and the timestamp parse happen before canAddThisEvent is checked, so
		// they run even for events that end up not counted.
		Map<GCCauseType, GCCauseData> failuresCount = gcLog.getFailuresCount();
		GCCauseData gcCauseData = failuresCount.get(failureType);

		Float eventTime = forwardToGetGCTime( lines, lineCounter, gcLog.isJava9MultiLineGCLog() , gcLog.isIBMOldGCLog() ) ;
		// Java 9 multi-line logs are read with the unified timestamp format, and all other logs
		// with the classic format.
		GCEventCalendar eventTimeStamp = gcLog.isJava9MultiLineGCLog() ? 
				UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog)  : 
				UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog) ;

		if (gcCauseData == null)		{
			gcCauseData = new GCCauseData();
			failuresCount.put(failureType, gcCauseData);
		}

		// GCCauseData decides from the event's timestamp whether this occurrence is counted.
		if (gcCauseData.canAddThisEvent(eventTimeStamp))		{
			gcCauseData.incrementCount() ;
			gcCauseData.addEventTime(eventTime) ;
		}
	}

	/*
	 *   subtract each child cause's count from its parent cause; drop the parent when nothing is left
	 */
	protected static void handleChildCauses(GCLog gcLog) {

		// Children are handled in enum order, so several children of one parent subtract in turn.
		// E.g. a parent count of 5 and a child count of 2 leave 3; a parent count of 2 and a child
		// count of 2 reach 0, and the parent entry is removed.
		for (GCCauseType childFailure : childFailures) {
			GCCauseData childGCCauseData = gcLog.getFailuresCount().get(childFailure);
			if (childGCCauseData == null)	continue;

			GCCauseData parentGCCauseData = gcLog.getFailuresCount().get(childFailure.getParentFailure()) ;
			if (parentGCCauseData == null)	continue;

			Long newParentCount = parentGCCauseData.getCount() - childGCCauseData.getCount() ;
			parentGCCauseData.setCount(newParentCount);

			if (newParentCount > 0)
				gcLog.getFailuresCount().put(childFailure.getParentFailure(), parentGCCauseData);

			if (newParentCount == 0)
				gcLog.getFailuresCount().remove(childFailure.getParentFailure());

		}
	}

	//	Heap
	//	garbage-first heap   total 4194304K, used 3149648K [0x00000000c0000000, 0x00000000c0100400, 0x00000000fc000000)
	//	Metaspace       used 7416K, capacity 7596K, committed 7680K, reserved 1056768K
	//	class space    used 784K, capacity 868K, committed 896K, reserved 1048576K

	//	Heap
	//	 PSYoungGen      total 2535424K, used 603751K [0x00000000f5580000, 0x00000000f6300000, 0x0000000000000000)
	//	  eden space 2173440K, 14% used [0x00000000f5580000,0x00000000f7566e00,0x00000000f6200000)
	//	  from space 361984K, 79% used [0x00000000f6200000,0x00000000f41c3778,0x00000000f6300000)
	//	  to   space 365568K, 0% used [0x00000000f6300000,0x00000000f6300000,0x00000000f6880000)
	//	 ParOldGen       total 8126464K, used 4450144K [0x00000000e0000000, 0x00000000f5580000, 0x00000000f5580000)
	//	  object space 8126464K, 54% used [0x00000000e0000000,0x00000000f4580578,0x00000000f5580000)
	//	 Metaspace       used 51399K, capacity 60674K, committed 61348K, reserved 1095680K
	//	  class space    used 5411K, capacity 6424K, committed 6776K, reserved 1048576K

	public static boolean parseHeap(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		try {
			// Claims only a line that is exactly "Heap" once trimmed, then consumes the block
			// under it.
			if (line.trim().equals(HEAP) == false)	return Boolean.FALSE;

			while (iterator.hasNext()) {
				line = iterator.peek();

				// A blank line ends the block and is left in the iterator, because it was only
				// peeked.
				if (!StringUtil.isValid(line) || !StringUtil.isValid(line.trim())) {
					return Boolean.TRUE;
				}
				else if (line.contains("YoungGen") || line.contains("new generation")) {
				}
				else if (line.contains("ParOldGen") )	{
				}
				else if (line.contains("concurrent mark-sweep generation")) {
				}
				else if (line.contains("PSPermGen") || line.contains("perm gen")) {
				}
				else if (line.contains("Metaspace")) {
				}
				else if (line.contains("garbage-first heap")) {
				}
				else {
				}

				iterator.next(); /// very important , else it becomes a dead loop
			}
		} 	catch (Exception e) {
		}

		// Also reached when input runs out before a blank line; lines consumed up to that point
		// stay consumed.
		return Boolean.FALSE;
	}


}
