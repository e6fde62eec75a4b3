/*
 * Turns text lines of a classic JVM garbage-collection log into GCEvent objects stored in a GCLog,
 * using generation markers such as "[PSYoungGen: ", "[ParNew: ", "[CMS: " and "[Tenured: ". parse
 * sorts each line as full, young or other by substring tests and sends it to a single-line or
 * multi-line handler. Multi-line handlers share the caller's PeekingIterator and advance it,
 * consuming later lines until a closing marker appears. Sizes and times are cut out with
 * indexOf/substring around fixed tokens such as "->", "K(", "]" and "[Times: ". The phases of a
 * CMS cycle are collected in a CMSDetail that is attached to one full event. canParse samples the
 * leading lines and accepts the format when enough of them parse.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCLineParser implements DiamondGCParser {
	private static final Logger s_logger = LogManager.getLogger(GCLineParser.class);
	/**
	 * Minimum fraction of sampled lines that must parse for canParse to return true; for example,
	 * 12 successes out of 40 sampled lines gives 0.3, which passes.
	 */
	public final static float SUCCESS_THRESHOLD = 0.3f;
	/**
	 * Each marker keeps its trailing ": " or space, so parseGen can start reading sizes right
	 * after it.
	 */
	public static final String YOUNG_GEN = "[PSYoungGen: ";
	public static final String PARA_NEW_YOUNG_GEN = "[ParNew: ";
	public static final String CMS_INITIAL_MARK = "[1 CMS-initial-mark: ";
	public static final String CMS_REMARK = "[1 CMS-remark:";
	public static final String DEF_NEW = "[DefNew: ";
	public static final String CONCURRENT_MODE_INTERRUPTED = " (concurrent mode interrupted)";
	public static final String OLD_GEN = "[ParOldGen: ";
	public static final String OLD_GEN2 = "[PSOldGen: ";
	public static final String CMS_OLD_GEN = "[CMS: ";
	public static final String TENURED = "[Tenured: ";
	public static final String PERM_GEN = "[PSPermGen: ";
	public static final String CMS_PERM_GEN = "[CMS Perm : ";
	public static final String SIMPLE_PERM_GEN = "[Perm : ";
	public static final String METASPACE_GEN = "[Metaspace: ";
	public static final String GEN_END = "]";
	/**
	 * Closing token used when a generation section ends in ")]" followed by a space.
	 */
	public static final String GEN_FULL_END = ")] ";
	public static final String CLOSE_SQAURE_BRACKET = "] ";
	public static final String ARROW = "->";
	/**
	 * HTML-escaped form of ARROW; parseEventHeapSize tries it when splitting on "->" leaves only
	 * one part.
	 */
	public static final String ESCAPED_ARROW = "-&gt;";
	public static final String BRACKET = ")";
	public static final String HEAPSIZE_END = "K(";
	public static final String ALLOCATEDSIZE_END = "K)";
	public static final String TIMES_START = "[Times: ";
	public static final String TIMES_END = " secs]";
	public static final String PAR_NEW = " [ParNew";
	
	/**
	 * Returns whether this parser fits the log by trying to parse the first
	 * TOTAL_LINES_TO_INVESTIGATE lines into a scratch GCLog that is thrown away. Multi-line
	 * handlers may consume extra lines, so counter counts only the lines where an event starts.
	 * Any exception is logged and counts as a failure for that line. An empty list gives 0/0,
	 * which is NaN in float, and NaN >= 0.3 is false, so the result is false.
	 */
	public boolean canParse(List<String> lines) {
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		String currentLine = null;
		GCLog gcLog = new GCLog();
		int counter = 0;
		int successfullyParsed = 0;
		// hasNext is tested first, so counter only increases when another line exists.
		while (iterator.hasNext() && ++counter <= DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE) {
			currentLine = iterator.next();
			try {
				// A new parser is created for each line, but all of them share gcLog and the
				// iterator.
				if (new GCLineParser().parse(currentLine, iterator, gcLog)) {
					successfullyParsed++;
				}
			} catch (Exception exception) {
				s_logger.error("Failed to parse the line: " + currentLine + ","
						+ ExceptionUtil.getBriefDetails(exception));
			}
		}
		// The denominator is the number of lines that could have been sampled. For a 40-line list
		// with a larger limit it is 40, even if multi-line events used up some of those lines.
		int totalLines = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
		return ((float) successfullyParsed / totalLines) >= SUCCESS_THRESHOLD;

	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		// Records the parser type on the log every time, then dispatches. OTHER lines create no
		// events, and they return true only when parseUnknownGCEvent recognises them.
		GCEventType gcEventType = whatTypeOfGCEvent(currentLine);
		gcLog.setParserType(GCParserType.GCLineParser);
		switch (gcEventType) {
		case YOUNG:
			return parseGCEvent(currentLine, iterator, gcLog);
		case FULL:
			return parseFullGCEvent(currentLine, iterator, gcLog);
		case OTHER:
			return parseUnknownGCEvent(currentLine, gcLog);
		default:
			break;
		}
		return Boolean.FALSE;
	}

	/**
	 * Picks the marker that parseGen and parseOverallHeap use to find the young-generation
	 * section. The first match in this order wins, and null means no young section was recognised,
	 * in which case parseGen returns null.
	 */
	public static String youngGenGCTypeString(String currentLine) {
		if (currentLine.indexOf(GCLineParser.PARA_NEW_YOUNG_GEN) != -1) {
			return GCLineParser.PARA_NEW_YOUNG_GEN;
		}
		if (currentLine.indexOf(GCLineParser.YOUNG_GEN) != -1) {
			return GCLineParser.YOUNG_GEN;
		}
		// On promotion-failure lines the young sizes follow this text, so it serves as the marker.
		if (currentLine.indexOf(" (promotion failed): ") != -1) {
			return " (promotion failed): ";
		}
		if (currentLine.indexOf(GCLineParser.DEF_NEW) != -1) {
			return GCLineParser.DEF_NEW;
		}
		// Some ParNew lines place the young sizes after a nested " secs]: ", for example after a
		// "[SoftReference, ...]" block. The text after that token is read as the young section.
		if (currentLine.contains("[ParNew") && currentLine.indexOf(" secs]: ") != -1) {
			return " secs]: ";
		}
		return null;
	}

	/**
	 * Same role as youngGenGCTypeString for the old generation. "[PSOldGen: " is tested before the
	 * fallback "[ParOldGen: ", and the fallback is returned even when it is absent, which makes
	 * parseGen return null.
	 */
	protected String oldGenGCTypeString(String currentLine) {
		if (currentLine.indexOf(GCLineParser.OLD_GEN2) != -1) {
			return GCLineParser.OLD_GEN2;
		}
		if (currentLine.indexOf(GCLineParser.CMS_OLD_GEN) != -1) {
			return GCLineParser.CMS_OLD_GEN;
		}
		if (currentLine.indexOf(GCLineParser.TENURED) != -1) {
			return GCLineParser.TENURED;
		}
		if (currentLine.indexOf(" secs]: ") != -1) {
			return " secs]: ";
		}
		if (currentLine.indexOf("(concurrent mode interrupted): ") != -1) {
			return "(concurrent mode interrupted): ";
		}
		// fall back default is OLD_GEN.
		return GCLineParser.OLD_GEN;
	}

	/**
	 * Always returns a marker, with "[PSPermGen: " as the fallback, so an absent perm section
	 * shows up as null from parseGen rather than null here.
	 */
	public static String permGenGCTypeString(String currentLine) {
		if (currentLine.indexOf(GCLineParser.CMS_PERM_GEN) != -1) {
			return GCLineParser.CMS_PERM_GEN;
		}
		if (currentLine.indexOf(GCLineParser.SIMPLE_PERM_GEN) != -1) {
			return GCLineParser.SIMPLE_PERM_GEN;
		}
		// fall back default is PSPermGen.
		return GCLineParser.PERM_GEN;
	}

	// return null if there is no matching string.
	public static String permGenGCTypeStrictString(String currentLine) {
		// Unlike permGenGCTypeString, this reports "no perm section" as null, so callers can tell
		// that case apart.
		if (currentLine.indexOf(GCLineParser.CMS_PERM_GEN) != -1) {
			return GCLineParser.CMS_PERM_GEN;
		}
		if (currentLine.indexOf(GCLineParser.SIMPLE_PERM_GEN) != -1) {
			return GCLineParser.SIMPLE_PERM_GEN;
		}
		if (currentLine.indexOf(GCLineParser.PERM_GEN) != -1) {
			return GCLineParser.PERM_GEN;
		}
		return null;
	}

	/**
	 * Returns METASPACE_GEN for every line; parseGen yields null when the line has no "[Metaspace:
	 * " section.
	 */
	protected String permMetaSpaceString(String currentLine) {
		return GCLineParser.METASPACE_GEN;
	}

	/**
	 * Returns TRUE on both paths; a malformed line shows up as null sizes or as an exception that
	 * is handled higher up.
	 */
	private Boolean parseGCEvent(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		if (isMultiLineParNewGCEvent(currentLine, iterator)) {
			parseMultiLineYoungGCEvent(currentLine, iterator, gcLog);
			return Boolean.TRUE;
		}
		parseSingleLineGCEvent(currentLine, gcLog);
		return Boolean.TRUE;
	}

	/**
	 * Shared by every instance because it is static; each entry has the form " [ParNew (text)".
	 * For example, addGlobalErrorTexts("promotion failed") adds " [ParNew (promotion failed)".
	 * doesParNewEndWithError matches lines against these suffixes.
	 */
	private static List<String> parNewWithErrors = new ArrayList<String>();
	/**
	 * Limit for getLastEvent's backward search. With 3, at most the last two events are examined.
	 */
	public static final int LOOP_COUNT = 3;
	/**
	 * Closing token that ends the multi-line ParNew scan even when a line has no "[Times: ".
	 */
	public static final String SECONDS_BRACE = " secs]";
	
	public static void addGlobalErrorTexts(String errorText) {
		parNewWithErrors.add(PAR_NEW + " (" + errorText + ")");
	}
	
	public Boolean doesParNewEndWithError(String currentLine) {
		for (String parNewError : parNewWithErrors) {
			if (currentLine.endsWith(parNewError)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Decides whether a young event continues on later lines. It uses peek so the next line is not
	 * consumed. Positive signals are: a line ending in " [ParNew", "[GC" or a registered error
	 * suffix; an "AdaptiveSizePolicy:" line; or a next line starting with "Desired survivor size",
	 * which tenuring-age output places between the event's start and its sizes.
	 */
	public Boolean isMultiLineParNewGCEvent(String currentLine, PeekingIterator<String> iterator) {
		// check for different styles of starting events
		if (currentLine.endsWith(PAR_NEW) || doesParNewEndWithError(currentLine)) {
			return Boolean.TRUE;
		}
		// soft-reference events followed by a survivor size line
		//[ParNew[ParNew (2724K->0K(128K), 0.00784800 secs)[SoftReference, 30003 refs, 0.00013400 secs][SoftReference, 24 refs, 0.00000500 secs]: 2724K->2724K(128K), 1.79938900 secs] 1890080K->2106117K(1995712K), 1.81418800 secs] [Times: user=2.40 sys=0.20, real=1.81 secs] 
		if (currentLine.indexOf("[SoftReference, ") != -1) {
			if (iterator.hasNext()) {
				String nextLine = iterator.peek();
				if (nextLine.trim().startsWith("Desired survivor size")) {
					return Boolean.TRUE;
				}
			}
		}
		if (currentLine.endsWith("[GC") || currentLine.contains("AdaptiveSizePolicy:")) {
			return Boolean.TRUE;
		}
		if (iterator.hasNext()) {
			String nextLine = iterator.peek();
			if (nextLine.trim().startsWith("Desired survivor size")) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	// can't parse this line in single-line event format
	// 1923.921: [ParNew
	// Desired survivor size 9830400 bytes, new threshold 0 (max 0)- age 0: 1017406176 bytes, 1017406176 total - age 0: -971337800 bytes, 46068376 total : 5815698K->190569K(6144000K), 0.2637980 secs] [Times: user=0.63 sys=0.00, real=0.26 secs]
	public void parseMultiLineYoungGCEvent(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		// The timestamp is read from the starting line; the line that closes the event is used
		// only for sizes and times.
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		// Iterate through the lines until we get [Times] or secs]
		int lineCount = 0;
		String startLine = currentLine;
		// Consumes lines up to and including the first that contains "[Times: " or " secs]". If
		// the input ends first, currentLine is simply the last line read.
		while (iterator.hasNext()) {
			lineCount++;
			currentLine = iterator.next();
			if (currentLine.contains(TIMES_START) || currentLine.contains(SECONDS_BRACE)) {
				break;
			}
		}
		// Passes the number of skipped lines to GCUtil.tooManyLinesIgnored, together with the
		// first and last lines of the span.
		GCUtil.tooManyLinesIgnored(lineCount, startLine, currentLine, "parseMultiLineYoungGCEvent()");
		// The closing line decides the layout: with a known young marker, sizes are read relative
		// to it; otherwise they are read by position after the first ": ".
		String youngGenGCType = youngGenGCTypeString(currentLine);
		if (StringUtil.isValid(youngGenGCType)) {
			parseMultiLineYoungGCEventYoungGCType(currentLine, iterator, gcLog, when, youngGenGCType);
		} else {
			parseMultiLineYoungGCEventNoYoungGCType(currentLine, iterator, gcLog, when);
		}
		
	}

	public void parseMultiLineYoungGCEventNoYoungGCType(String currentLine, PeekingIterator<String> iterator, GCLog gcLog,
			GCEventCalendar when) {
		// [GC [SoftReference, 0 refs, 0.0000510 secs]: 597785K->3524454K(17667328K), 2.9255530 secs] 9322096K->18498241K(32242560K), [Metaspace: 156377K->156377K(1216512K)] 2.9257490 secs] [Times: user=5.75 sys=0.61, real=2.92 secs]
		int youngGenStartIndex = currentLine.indexOf(": ") + ": ".length();
		int youngGenEndIndex = currentLine.indexOf(", ", youngGenStartIndex);
		String youngGenString = currentLine.substring(youngGenStartIndex, youngGenEndIndex);
		EventHeapSize youngGenSize = parseEventHeapSize(youngGenString);
		int overallStartIndex = currentLine.indexOf(CLOSE_SQAURE_BRACKET) + CLOSE_SQAURE_BRACKET.length();
		int overallEndIndex = currentLine.indexOf(", ", overallStartIndex);
		String overallString = null;
		EventHeapSize overallSize = null;
		EventHeapSize oldGenSize = null;
		// If the overall section can't be cut out or parsed, overall and old stay null and the
		// event is still added with only its young size.
		try {
			overallString = currentLine.substring(overallStartIndex, overallEndIndex);
			overallSize = parseEventHeapSize(overallString);
			oldGenSize = GCUtil.subtract(overallSize, youngGenSize);
		} catch (Exception ex) {
		}
		GCTime gcTime = parseTime(currentLine);
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(when);
		gcEvent.setGcTime(gcTime);
		gcEvent.setYoungGenSize(youngGenSize);
		gcEvent.setOldGenSize(oldGenSize);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setGcEventType(GCEventType.YOUNG);
		// Young pauses are recorded as stop-the-world time before the event is handed to the log.
		gcEvent.saveGCTimeAsSTWTime();
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}

	public void parseMultiLineYoungGCEventYoungGCType(String currentLine, PeekingIterator<String> iterator, GCLog gcLog,
			GCEventCalendar when, String youngGenGCType) {
		// For "[ParNew: 79720K->0K(86432K), 0.0040090 secs] 117043K->43435K(329064K), ..." young
		// is 79720->0 of 86432, overall is 117043->43435 of 329064, and old comes from
		// GCUtil.subtract(overall, young).
		EventHeapSize youngGenSize = parseGen(youngGenGCType, currentLine);
		EventHeapSize overallSize = parseOverallHeap(youngGenGCType, currentLine);
		EventHeapSize oldGenSize = GCUtil.subtract(overallSize, youngGenSize);
		GCTime gcTime = parseTime(currentLine);
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(when);
		gcEvent.setGcTime(gcTime);
		gcEvent.setYoungGenSize(youngGenSize);
		gcEvent.setOldGenSize(oldGenSize);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setGcEventType(GCEventType.YOUNG);
		gcEvent.saveGCTimeAsSTWTime();
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}

	public GCEvent parseSingleLineGCEvent(String currentLine, GCLog gcLog) {
		return parseSingleLineGCEvent(currentLine, gcLog, Boolean.TRUE);
	}

	/**
	 * Passing addToGCLog as false returns the event without storing it; the CMS phase parsing uses
	 * this to keep phases only in CMSDetail.
	 */
	public GCEvent parseSingleLineGCEvent(String currentLine, GCLog gcLog, boolean addToGCLog) {
		return parseSingleLineGCEvent(currentLine, gcLog, addToGCLog, Boolean.TRUE);
	}

	/**
	 * Full form: sizes come from the young marker if one is found, otherwise from the line's first
	 * size triple. saveAsSTWTime chooses whether the parsed time counts as a pause or as
	 * concurrent work.
	 */
	public GCEvent parseSingleLineGCEvent(String currentLine, GCLog gcLog, boolean addToGCLog, boolean saveAsSTWTime) {
		String youngGenGCType = youngGenGCTypeString(currentLine);
		EventHeapSize youngGenSize = parseGen(youngGenGCType, currentLine);
		EventHeapSize overallSize = parseOverallHeap(youngGenGCType, currentLine);
		EventHeapSize oldGenSize = GCUtil.subtract(overallSize, youngGenSize);
		GCTime gcTime = parseTime(currentLine);
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(when);
		gcEvent.setGcTime(gcTime);
		gcEvent.setYoungGenSize(youngGenSize);
		gcEvent.setOldGenSize(oldGenSize);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setGcEventType(GCEventType.YOUNG);
		if (saveAsSTWTime) {
			gcEvent.saveGCTimeAsSTWTime();
		} else {
			gcEvent.saveGCTimeAsConcurrentTime();
		}
		if (addToGCLog) {
			gcLog.evaluateAndAddGCEvent(gcEvent);
		}
		return gcEvent;
	}

	/**
	 * Order matters: multi-line starts are checked before the concurrent-mode test, and only lines
	 * left over go to the single-line parser. Every path returns TRUE.
	 */
	private Boolean parseFullGCEvent(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		if (isMultiLineFullGCEvent(currentLine)) {
			parseMultiLineFullGCEvent(currentLine, iterator, gcLog);
			return Boolean.TRUE;
		}
		if (currentLine.indexOf("(concurrent mode ") != -1) {
			parseConcurrentModeFailureFullGCEvent(currentLine, gcLog);
			return Boolean.TRUE;
		}
		parseSingleLineFullGCEvent(currentLine, gcLog);
		return Boolean.TRUE;
	}
	
	/**
	 * Besides the CMS and adaptive-size markers, any line ending in ")" or ") " is treated as the
	 * start of a multi-line full event.
	 */
	private boolean isMultiLineFullGCEvent(String currentLine) {
		if (currentLine.indexOf("[1 CMS-initial-mark:") != -1 || currentLine.indexOf("AdaptiveSizeStart:") != -1
				|| currentLine.indexOf("Unloading class") != -1 || currentLine.indexOf("CMS-concurrent-mark-start") != -1) {
			return Boolean.TRUE;
		}
		if (currentLine.endsWith(") ") || currentLine.endsWith(")")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Two layouts are handled. CMS starts go to parseMultiLineFullGCCMSEvent. Adaptive-size or
	 * class-unloading starts consume lines up to the first with "[PSYoungGen:" and parse that
	 * line. A line chosen only because it ends in ")" matches neither branch and adds no event.
	 */
	private void parseMultiLineFullGCEvent(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		String startLine = currentLine;
		if (currentLine.indexOf(CMS_INITIAL_MARK) != -1 || currentLine.indexOf("CMS-concurrent-mark-start") != -1) {
			parseMultiLineFullGCCMSEvent(currentLine, iterator, gcLog);
			return;
		}
		if (currentLine.indexOf("AdaptiveSizeStart:") != -1 || currentLine.indexOf("Unloading class") != -1) {
			GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
			int lineCount = 0;
			while (iterator.hasNext()) {
				lineCount++;
				currentLine = iterator.next();
				if (currentLine.indexOf("[PSYoungGen:") != -1) {
					break;
				}
			}
			GCUtil.tooManyLinesIgnored(lineCount, startLine, currentLine, "parseMultiLineFullGCEvent()-2");
			parseSingleLineFullGCEvent(currentLine, gcLog);
			// Replaces the time of the log's last event with the starting line's timestamp, so the
			// event is dated from where it began rather than from the line holding its sizes.
			gcLog.getGcEvents().get(gcLog.getGcEvents().size() - 1).setWhen(when);
			return;
		}
	}
	
	/**
	 * Collects one CMS cycle. The initial mark comes from the starting line and is null when that
	 * line is a concurrent-mark-start. Each following phase line fills a slot in cmsDetail without
	 * adding an event. Young ParNew events found in between are added normally. Reset closes the
	 * cycle; a new initial mark closes it and starts the next cycle recursively. If the input ends
	 * before either, the collected cycle is never added to the log.
	 */
	protected void parseMultiLineFullGCCMSEvent(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		String startLine = currentLine;
		CMSDetail cmsDetail = new CMSDetail();
		GCEvent cmsFullGCEvent = new GCEvent();
		cmsFullGCEvent.setCmsDetail(cmsDetail);
		// Marks the whole log as a CMS log as soon as one cycle starts.
		gcLog.setCMSGCLog(Boolean.TRUE);
		GCEvent initMarkGCEvent = parseCMSInitialMark(currentLine, gcLog);
		if (initMarkGCEvent != null) {
			GCPhaseDetail pauseInitMark = GCPhaseDetail.mapGCPhaseDetail(initMarkGCEvent);
			cmsDetail.setPauseInitMark(pauseInitMark);
			// parseNextLineTime only peeks, so a following "[Times: ..." line stays in the
			// iterator and is later read by the loop, which passes it to parse.
			parseNextLineTime(iterator, pauseInitMark);
		}
		int lineCount = 0;
		while (iterator.hasNext()) {
			currentLine = iterator.next();
			lineCount++;
			// These locals are declared inside the loop, so each phase's values exist only for one
			// iteration; the lasting state is cmsDetail.
			GCEvent concurrentMarkGCEvent, concurrentPreCleanGCEvent, concurrentAbortablePreCleanGCEvent, concurrentSweepGCEvent, concurrentResetGCEvent;
			GCPhaseDetail concurrentMark, concurrentPreclean, concurrentAbortablePreClean, concurrentSweep, concurrentReset, pauseFinalRemark;
			// Any line with a lower-case "start", such as "CMS-concurrent-sweep-start", carries no
			// sizes. It is skipped before the phase tests so it cannot match them.
			if (currentLine.contains("start")) {
				continue;
			}
			// young gc event in between the CMS phases.
			if (currentLine.indexOf("[ParNew") != -1 && !currentLine.contains("CMS-concurrent")) {
				parseGCEvent(currentLine, iterator, gcLog);
				GCUtil.tooManyLinesIgnored(lineCount, startLine, currentLine, "parseMultiLineFullGCEvent()-1.2");
				lineCount = 0;
				continue;
			}
			if (currentLine.indexOf("[CMS-concurrent-mark:") != -1) {
				// phase events are not added to the log; they are kept in cmsDetail.
				concurrentMarkGCEvent = parseSingleLineGCEvent(currentLine, gcLog, Boolean.FALSE, Boolean.FALSE);
				concurrentMark = GCPhaseDetail.mapGCPhaseDetail(concurrentMarkGCEvent);
				cmsDetail.setConcurrentMark(concurrentMark);
				parseNextLineTime(iterator, concurrentMark);
				continue;
			}
			if (currentLine.indexOf("[CMS-concurrent-preclean:") != -1) {
				concurrentPreCleanGCEvent = parseSingleLineGCEvent(currentLine, gcLog, Boolean.FALSE, Boolean.FALSE);
				concurrentPreclean = GCPhaseDetail.mapGCPhaseDetail(concurrentPreCleanGCEvent);
				cmsDetail.setConcurrentPreclean(concurrentPreclean);
				parseNextLineTime(iterator, concurrentPreclean);
				continue;
			}
			if (currentLine.indexOf("[CMS-concurrent-abortable-preclean:") != -1) {
				concurrentAbortablePreCleanGCEvent = parseSingleLineGCEvent(currentLine, gcLog, Boolean.FALSE, Boolean.FALSE);
				concurrentAbortablePreClean = GCPhaseDetail.mapGCPhaseDetail(concurrentAbortablePreCleanGCEvent);
				cmsDetail.setConcurrentAbortablePreClean(concurrentAbortablePreClean);
				parseNextLineTime(iterator, concurrentAbortablePreClean);
				continue;
			}
			// Uses the dedicated remark parser because the remark line gives old and overall sizes
			// without "->".
			if (currentLine.indexOf(CMS_REMARK) != -1) {//[1 CMS-remark:1(191104)-> 208626(191104) K(327680 K), 3.0386441 secs] 2514979K->1445113K(2545664K), [Metaspace: 116748K->116748K(1129006K)] 3.0388580 secs] [Times: user=5.43 sys=0.02, real=3.04 secs]
				try {
					pauseFinalRemark = parseCMSRemarkPhase(currentLine, cmsDetail, gcLog);
					cmsDetail.setPauseFinalReMark(pauseFinalRemark);
					parseNextLineTime(iterator, pauseFinalRemark);
				} catch (Exception ex) {
					s_logger.error("Failed to parse final remark: " + currentLine + ", "
							+ ExceptionUtil.getBriefDetails(ex));
				}
				continue;
			}
			if (currentLine.indexOf("[CMS-concurrent-sweep:") != -1) {
				concurrentSweepGCEvent = parseSingleLineGCEvent(currentLine, gcLog, Boolean.FALSE,
						Boolean.FALSE);
				concurrentSweep = GCPhaseDetail.mapGCPhaseDetail(concurrentSweepGCEvent);
				cmsDetail.setConcurrentSweep(concurrentSweep);
				parseNextLineTime(iterator, concurrentSweep);
				continue;
			}
			if (currentLine.indexOf("[CMS-concurrent-reset:") != -1) {
				concurrentResetGCEvent = parseSingleLineGCEvent(currentLine, gcLog, Boolean.FALSE,
						Boolean.FALSE);
				concurrentReset = GCPhaseDetail.mapGCPhaseDetail(concurrentResetGCEvent);
				cmsDetail.setConcurrentReset(concurrentReset);
				parseNextLineTime(iterator, concurrentReset);
				// The cycle ends here. CMSParserHelper.calibrateFromPhases receives the event
				// holding cmsDetail, then the event is added, and the iterator stays positioned
				// just after the reset line.
				CMSParserHelper.calibrateFromPhases(cmsFullGCEvent);
				gcLog.evaluateAndAddGCEvent(cmsFullGCEvent);
				return;
			}
			// An initial mark before any reset ends the current cycle and recurses on that line,
			// so each back-to-back unfinished cycle adds one level of call depth.
			if (currentLine.indexOf(CMS_INITIAL_MARK) != -1) {
				CMSParserHelper.calibrateFromPhases(cmsFullGCEvent);
				gcLog.evaluateAndAddGCEvent(cmsFullGCEvent);
				parseMultiLineFullGCCMSEvent(currentLine, iterator, gcLog);
				return;
			}
			//another event in between (during the CMS gc progress). so parse it as an event normally).
			parse(currentLine, iterator, gcLog);
		}
		// Reached only when the input runs out before reset or a new initial mark.
		GCUtil.tooManyLinesIgnored(lineCount, startLine, currentLine, "parseMultiLineFullGCEvent()-1");
	}

	/**
	 * Attaches the "[Times: ...]" values from the next line to lastPhase without consuming that
	 * line. At the end of input Guava's peek throws NoSuchElementException, which is caught here
	 * like any other failure, so the phase keeps its own time.
	 */
	public void parseNextLineTime(PeekingIterator<String> iterator, GCPhaseDetail lastPhase) {
		try {
			String nextLine = iterator.peek();
			if (!nextLine.trim().startsWith(TIMES_START)) {
				return;
			}
			GCTime gcTime = parseTime(nextLine);
			CMSParserHelper.addGCTime(lastPhase, gcTime);
		} catch (Exception ex) {
			return;
		}
	}
	/**
	 * For the line above: old is "395812K(458752K)", which gives start = end = 395812 and
	 * allocated 458752. Overall is cut from after the first space following "]" up to ",", giving
	 * "401599K(618496K)". The event is typed FULL but is not added to the log; any parsing error
	 * returns null.
	 */
	public GCEvent parseCMSInitialMark(String currentLine, GCLog gcLog) {
		try {
			// [1 CMS-initial-mark: 395812K(458752K)] 401599K(618496K), 0.0013468 secs]
			int oldGenStartIndex = currentLine.indexOf(CMS_INITIAL_MARK) + CMS_INITIAL_MARK.length();
			int oldGenEndIndex = currentLine.indexOf(GEN_END, oldGenStartIndex);
			String oldGensizeString = currentLine.substring(oldGenStartIndex, oldGenEndIndex);
			// oldGensizeString = "395812K(458752K)"
			EventHeapSize oldGenSize = new EventHeapSize();
			parseEventHeapSize(oldGenSize, oldGensizeString, Boolean.TRUE);
			int overallStartIndex = currentLine.indexOf(" ", oldGenEndIndex) + " ".length();
			int overallEndIndex = currentLine.indexOf(",", overallStartIndex);
			String overallSizeString = currentLine.substring(overallStartIndex, overallEndIndex);
			// overallSizeString = "401599K(618496K)"
			EventHeapSize overallSize = new EventHeapSize();
			parseEventHeapSize(overallSize, overallSizeString, Boolean.TRUE);
			GCTime gcTime = parseTime(currentLine);
			GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
			GCEvent gcEvent = new GCEvent();
			gcEvent.setGcTime(gcTime);
			gcEvent.setOldGenSize(oldGenSize);
			gcEvent.setOverallSize(overallSize);
			gcEvent.setWhen(when);
			gcEvent.setGcEventType(GCEventType.FULL);
			return gcEvent;
		} catch (Exception ex) {
		}
		return null;
	}
	/**
	 * Returns the newest event, or the one before it when the newest has no overall size. For
	 * events [A with overall, B without], B is checked first and then A is returned. If both lack
	 * an overall size, the second-newest is still returned. A null or empty event list gives null.
	 */
	public GCEvent getLastEvent(GCLog gcLog) {
		GCEvent lastEvent = null;
		int counter = 1;
		do {
			if (gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
				return null;
			}
			lastEvent = gcLog.getGcEvents().get(gcLog.getGcEvents().size() - counter);
		} while (lastEvent.getOverallSize() == null && gcLog.getGcEvents().size() > counter && ++counter < LOOP_COUNT);
		return lastEvent;
	}

	/**
	 * Completes fullGcEvent in place and adds it. fullGcEvent must already have an old-gen size,
	 * because only its end and allocated values are overwritten. The overall start is copied from
	 * the newest usable event's overall start. The total time is the initial-mark time plus the
	 * remark time. The log needs at least one event, since lastEvent is dereferenced.
	 */
	public void parseCMSRemark(GCEvent fullGcEvent, String currentLine, GCLog gcLog) {
		int oldGenStartIndex = currentLine.indexOf("[1 CMS-remark: ") + "[1 CMS-remark: ".length();
		int oldGenEndIndex = currentLine.indexOf(GEN_END, oldGenStartIndex);
		String oldGensizeString = currentLine.substring(oldGenStartIndex, oldGenEndIndex);
		// oldGensizeString = "395812K(458752K)"
		parseEventHeapSize(fullGcEvent.getOldGenSize(), oldGensizeString, Boolean.FALSE);
		int overallStartIndex = currentLine.indexOf(" ", oldGenEndIndex) + " ".length();
		int overallEndIndex = currentLine.indexOf(",", overallStartIndex);
		String overallSizeString = currentLine.substring(overallStartIndex, overallEndIndex);
		// extract the overall current size from the last - event.
		GCEvent lastEvent = getLastEvent(gcLog);
		EventHeapSize overallSize = computeHeapSizeCMSRemark(lastEvent.getOverallSize(), overallSizeString);
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		GCTime remarkTime = parseTime(currentLine);
		GCTime initialMarkTime = fullGcEvent.getGcTime();
		GCTime gcTime = GCUtil.add(initialMarkTime, remarkTime);
		fullGcEvent.setOverallSize(overallSize);
		fullGcEvent.setGcTime(gcTime);
		fullGcEvent.setWhen(when);
		fullGcEvent.setGcEventType(GCEventType.FULL);
		gcLog.evaluateAndAddGCEvent(fullGcEvent);
	}
	/**
	 * For the second sample line: old text "161466K(175112K), 1.4645670 secs" gives end 161466 and
	 * allocated 175112, with no start. Overall "162080K(175808K)" gives end 162080 and allocated
	 * 175808. The start is the previous event's overall end, or cmsDetail's first available start
	 * size when the log has no events. Errors propagate to the catch in the caller.
	 */
	public GCPhaseDetail parseCMSRemarkPhase(String currentLine, CMSDetail cmsDetail, GCLog gcLog) {
		GCEvent lastEvent = getLastEvent(gcLog);
		// [1 CMS-remark:1(191104)-> 208626(191104) K(327680 K), 3.0386441 secs]
		// "189.475: [GC [1 CMS-remark: 161466K(175112K), 1.4645670 secs] 162080K(175808K), [Metaspace: 452509K->452509K(1638400K)], 1.4647510 secs] [Times: user=2.01 sys=0.30, real=1.46 secs]"
		int oldGenStartIndex = currentLine.indexOf("[1 CMS-remark: ") + "[1 CMS-remark: ".length();
		int oldGenEndIndex = currentLine.indexOf(GEN_END, oldGenStartIndex);
		String oldGensizeString = currentLine.substring(oldGenStartIndex, oldGenEndIndex);
		// oldGensizeString = "395812K(458752K)"
		EventHeapSize oldGenSize = parseEventHeapSizeWithOutArrow(oldGensizeString);
		int overallStartIndex = currentLine.indexOf(" ", oldGenEndIndex) + " ".length();
		int overallEndIndex = currentLine.indexOf(",", overallStartIndex);
		String overallSizeString = currentLine.substring(overallStartIndex, overallEndIndex);
		// extract the overall current size from the last - event.
		EventHeapSize overallSize = null;
		if (lastEvent != null) {
			overallSize = computeHeapSizeCMSRemark(lastEvent.getOverallSize(), overallSizeString, Boolean.TRUE);
		} else {
			overallSize = computeHeapSizeCMSRemark(cmsDetail.getFirstAvailableStartHeapSize(), overallSizeString);
		}
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		GCTime remarkTime = parseTime(currentLine);
		// gcTime is the same object as remarkTime; its real time is also stored as STW time
		// because remark is a pause.
		GCTime gcTime = remarkTime;
		gcTime.setSTWTime(remarkTime.getRealTime());
		GCPhaseDetail pauseFinalRemark = new GCPhaseDetail();
		pauseFinalRemark.setOldGenSize(oldGenSize);
		pauseFinalRemark.setOverallSize(overallSize);
		pauseFinalRemark.setGcTime(gcTime);
		pauseFinalRemark.setWhen(when);
		return pauseFinalRemark;
	}
	
	/**
	 * Locates each generation by its marker. Overall is read after the old marker. For
	 * "[PSYoungGen: 0K->0K(1070336K)] [PSOldGen: 3240692K->3240701K(3667968K)]
	 * 3240692K->3240701K(4738304K) [PSPermGen: ...", young is 0->0, old is 3240692->3240701, and
	 * overall is 3240692->3240701 of 4738304. Sections that are absent stay null.
	 */
	private void parseSingleLineFullGCEvent(String currentLine, GCLog gcLog) {
		String youngGenGCType = youngGenGCTypeString(currentLine);
		String oldGenGCType = oldGenGCTypeString(currentLine);
		String permGenGCType = permGenGCTypeString(currentLine);
		String metaSpaceGCType = permMetaSpaceString(currentLine);
		EventHeapSize youngGenSize = parseGen(youngGenGCType, currentLine);// sometimes null will be returned.
		EventHeapSize oldGenSize = parseGen(oldGenGCType, currentLine);
		EventHeapSize overallSize = parseOverallHeap(oldGenGCType, currentLine);
		// coverage for perm gen- could be in combined young gen or separate section.
		EventHeapSize permGenSize = parseGen(permGenGCType, currentLine);
		EventHeapSize metaSpaceSize = parseGen(metaSpaceGCType, currentLine);
		
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		GCTime gcTime = parseTime(currentLine);
		GCEvent gcEvent = new GCEvent();
		gcEvent.setGcTime(gcTime);
		gcEvent.setWhen(when);
		gcEvent.setYoungGenSize(youngGenSize);
		gcEvent.setOldGenSize(oldGenSize);
		gcEvent.setPermGenSize(permGenSize);
		gcEvent.setMetaSpaceSize(metaSpaceSize);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setGcEventType(GCEventType.FULL);
		// full gc event will always be STW type
		gcEvent.saveGCTimeAsSTWTime();
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}

	/**
	 * Young is not read from the text but derived as overall minus old. For example, the Tenured
	 * sample gives old 682003->256227 and overall 807301->256227, and GCUtil.subtract combines
	 * them.
	 */
	private void parseConcurrentModeFailureFullGCEvent(String currentLine, GCLog gcLog) {
		/*
		 * Format:-
		 * 22.161: [Full GC 22.161: [DefNew: 245153K->0K(249216K), 0.5114410 secs]22.672: [Tenured: 682003K->256227K(998400K), 0.7767200 secs] 807301K->256227K(1247616K), [Perm : 31607K->31602K(65536K)], 1.2884070 secs] [Times: user=1.21 sys=0.03, real=1.29 secs]

			[Full GC (System) [PSYoungGen: 0K->0K(1070336K)] [PSOldGen: 3240692K->3240701K(3667968K)] 3240692K->3240701K(4738304K) [PSPermGen: 3295K->3292K(21504K)], 0.0195330 secs] [Times: user=0.05 sys=0.00, real=0.02 secs] 
		 */
		String oldGenGCType = oldGenGCTypeString(currentLine);
		String permGenGCType = permGenGCTypeString(currentLine);
		String metaSpaceGCType = permMetaSpaceString(currentLine);
		EventHeapSize oldGenSize = parseGen(oldGenGCType, currentLine);
		EventHeapSize overallSize = parseOverallHeap(oldGenGCType, currentLine);
		// coverage for perm gen- could be in combined young gen or separate section.
		EventHeapSize permGenSize = parseGen(permGenGCType, currentLine);
		EventHeapSize metaSpaceSize = parseGen(metaSpaceGCType, currentLine);
		EventHeapSize youngGenSize = GCUtil.subtract(overallSize, oldGenSize);
		GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
		GCTime gcTime = parseTime(currentLine);
		GCEvent gcEvent = new GCEvent();
		gcEvent.setGcTime(gcTime);
		gcEvent.setWhen(when);
		// add young gen & old gen sizes
		gcEvent.setYoungGenSize(youngGenSize);
		gcEvent.setOldGenSize(oldGenSize);
		gcEvent.setPermGenSize(permGenSize);
		gcEvent.setMetaSpaceSize(metaSpaceSize);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setGcEventType(GCEventType.FULL);
		// full gc event will always be STW type
		gcEvent.saveGCTimeAsSTWTime();
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}
	
	/**
	 * Reads the text from just after genType up to the next "]" and parses it as
	 * "startK->endK(allocK)". A null or absent marker returns null quietly; a section that is
	 * present but malformed is logged and also returns null.
	 */
	public static EventHeapSize parseGen(String genType, String currentLine) {
		try {
			if (genType == null) {
				return null;
			}
			int genTypeIndex = currentLine.indexOf(genType);
			if (genTypeIndex == -1) {
				return null;
			}
			int genStartIndex = genTypeIndex + genType.length();
			int genEndIndex = currentLine.indexOf(GEN_END, genStartIndex);
			String genEventString = currentLine.substring(genStartIndex, genEndIndex);
			return parseEventHeapSize(genEventString);
		} catch (Exception ex) {
			s_logger.error("Failed to parseGen: " + genType + ", " + currentLine + ", "
					+ ExceptionUtil.getBriefDetails(ex));
		}
		return null;
	}
	
	/**
	 * Uses the marker-relative layout when genType appears in the line; otherwise it falls back to
	 * the line's first bare size triple. Any parsing exception is logged and gives null.
	 */
	public static EventHeapSize parseOverallHeap(String genType, String currentLine) {
		try {
			int genTypeIndex = -1;
			if (genType != null) {
				genTypeIndex = currentLine.indexOf(genType);
			}
			if (genTypeIndex != -1) {
				return parseOverallHeapGenFormat(genType, currentLine);
			}
			return parseOverallHeapNormalFormat(currentLine);
		} catch (Exception ex) {
			s_logger.error("Failed to parse OverallHeap: " + genType + ", " + currentLine + ", "
					+ ExceptionUtil.getBriefDetails(ex));
		}
		return null;
	}

	/**
	 * Starts after the first ") " or, failing that, after the first "GC ", and ends just after the
	 * ")" of the first "), ". For example, "[GC 117043K->43435K(329064K), 0.0041860 secs]" gives
	 * "117043K->43435K(329064K)". A line with neither start token returns null.
	 */
	private static EventHeapSize parseOverallHeapNormalFormat(String currentLine) {
		/*
		 * Format:- [ParNew: 79720K->0K(86432K), 0.0040090 secs]
		 * 117043K->43435K(329064K), 0.0041860 secs] [Times: user=0.01 sys=0.00,
		 * real=0.00 secs]
		 */
		int beginIndex = 0;
		if (currentLine.indexOf(") ") != -1) {
			beginIndex = currentLine.indexOf(") ") + ") ".length();
		} else if (currentLine.indexOf("GC ") != -1) {
			beginIndex = currentLine.indexOf("GC ") + "GC ".length();
		} else {
			return null;
		}
		int endIndex = currentLine.indexOf("), ") + 1;
		String genEventString = currentLine.substring(beginIndex, endIndex);
		return parseEventHeapSize(genEventString);
	}
	private static EventHeapSize parseOverallHeapGenFormat(String genType, String currentLine) {
		/*
		 * Format:-
		 * 22.161: [Full GC 22.161: [DefNew: 245153K->0K(249216K), 0.5114410
		 * secs]22.672: [Tenured: 682003K->256227K(998400K), 0.7767200 secs]
		 * 807301K->256227K(1247616K), [Perm : 31607K->31602K(65536K)], 1.2884070
		 * secs] [Times: user=1.21 sys=0.03, real=1.29 secs]
		 */
		// [Tenured: 682003K->256227K(998400K), 0.7767200 secs]
		int genTypeIndex = currentLine.indexOf(genType);
		if (genTypeIndex == -1) {
			return null;
		}
		// Skips to the first "] " after the marker and takes the text up to and including the next
		// ")". In the Tenured example this is the "] " after "0.7767200 secs", giving
		// "807301K->256227K(1247616K)".
		int youngGenEndIndex = currentLine.indexOf(CLOSE_SQAURE_BRACKET, genTypeIndex);
		int startIndex = youngGenEndIndex + CLOSE_SQAURE_BRACKET.length();
		int endIndex = currentLine.indexOf(BRACKET, startIndex);
		String genEventString = currentLine.substring(startIndex, endIndex + 1);
		return parseEventHeapSize(genEventString);
	}
	
	public static GCTime parseTime(String currentLine) {
		/*
		 * Format:- 0.759: [Full GC 0.759: [Default new generation, used
		 * 4903087K, capacity 65536K, committed 4915976K, out of space 1649716Ok:
		 * 65536K->0K(4915976K), 0.2053420 secs] 0.964: [Tenured, used
		 * 60768633K, capacity 1638784K, committed 67251928K, 24% allocated:
		 * 54356580K->47131738K(67243824K), 178.8964820 secs] 5007095K->2454518K(6
		 * 7527696K), [Perm, capacity 24064K]] [Times: user=180.64 sys=0.22,
		 * real=180.69 secs]
		 * 
		 * 0.3090267/0.3290045 secs] global real time - 0.3290045 secs]
		 * 
		 * [GC [DefNew: 79720K->0K(86432K), 0.0040090 secs]
		 * 117043K->43435K(329064K), 0.0041860 secs] [Times: user=0.01 sys=0.00,
		 * real=0.00 secs]
		 */
		try {
			// The "[Times: " block is preferred because it gives user, sys and real times; without
			// it only a real time can be extracted.
			int timeStartIndex = currentLine.indexOf(TIMES_START);
			if (timeStartIndex != -1) {
				return parseTimeLongFormat(currentLine);
			} 
			return parseTimeShortFormat(currentLine);
		} catch (Exception ex) {
			s_logger.error("Failed to parse Time: " + currentLine + ", " + ExceptionUtil.getBriefDetails(ex));
		}
		return null;
	}
	
	/**
	 * Looks for the first of "), ", ")], ", "/" and ", " in that order, and reads from there to
	 * the next " secs]". Only the real time is set. For "79720K->0K(86432K), 0.0040090 secs]" the
	 * result is 0.0040090; for "0.3090267/0.3290045 secs]" it is 0.3290045.
	 */
	private static GCTime parseTimeShortFormat(String currentLine) {
		/*
		 * Format:- 0.3090267/0.3290045 secs] global real time - 0.3290045 secs]
		 * [GC [DefNew: 79720K->0K(86432K), 0.0040090 secs]
		 * 117043K->43435K(329064K), 0.0041860 secs] [Times: user=0.01 sys=0.00,
		 * real=0.00 secs]
		 * 15.242: [Full GC (System) [PSYoungGen: 136496K->0K(1207104K)] [PSOldGen: 3984215K->3459455K(3991488K)] 4120711K->3459455K(5198592K), [Metaspace: 21712K->21712K(24576K)], 0.2560622 secs] [Times: user=0.33 sys=0.01, real=0.26 secs] 
				
		 */
		int timeStartIndex = currentLine.indexOf("), ");
		if (timeStartIndex != -1) {
			timeStartIndex += "), ".length();
		} else {
			timeStartIndex = currentLine.indexOf(")], ");
			if (timeStartIndex != -1) {
				timeStartIndex += ")], ".length();
			} else {
				timeStartIndex = currentLine.indexOf("/");
				if (timeStartIndex != -1) {
					timeStartIndex += "/".length();
				} else {
					timeStartIndex = currentLine.indexOf(", ");
					if (timeStartIndex == -1) {
						return null;
					}
					timeStartIndex += ", ".length();
				}
			}
		}
		int timeEndIndex = currentLine.indexOf(TIMES_END, timeStartIndex);
		String timeString = currentLine.substring(timeStartIndex, timeEndIndex);
		GCTime gcTime = new GCTime();
		gcTime.setRealTime(getFloatValueOf(timeString));
		return gcTime;
	}

	private static GCTime parseTimeLongFormat(String currentLine) {
		/*
		 * Format:-
		 * [Times: user=800.93 sys=0.00, real=0.03 secs]
		 * [Times: user=15.13 sys=0.10, real=0.30 secs]
		 */
		// 0.759: [Full GC 0.759: [Default new generation, used 4903087K,
		// capacity 65536K, committed 4915976K, out of space 1649716Ok:
		// 65536K->0K(4915976K), 0.2053420 secs] 0.964: [Tenured, used
		// 60768633K, capacity 1638784K, committed 67251928K, 24% allocated:
		// 54356580K->47131738K(67243824K), 178.8964820 secs] 5007095K->2454518K
		// (6
		// 7527696K), [Perm, capacity 24064K]] [Times: user=180.64 sys=0.22,
		// real=180.69 secs]
		int timeStartIndex = currentLine.indexOf(TIMES_START) + TIMES_START.length();
		int timeEndIndex = currentLine.indexOf(TIMES_END, timeStartIndex);
		// user=180.64 sys=0.22, real=180.69 secs
		String timeString = currentLine.substring(timeStartIndex, timeEndIndex);
		String[] times = timeString.split(" ");
		GCTime gcTime = new GCTime();
		for (String time : times) {
			String[] timeType = time.split("=");
			if ("user".equals(timeType[0])) {
				gcTime.setUserTime(getFloatValueOf(timeType[1]));
			}
			if ("sys".equals(timeType[0])) {
				// The sys token ends with the comma before " real", so its last character is
				// dropped: "0.22," becomes "0.22".
				String sysTime = timeType[1].substring(0, timeType[1].length() - 1);
				gcTime.setSysTime(getFloatValueOf(sysTime));
			}
			if ("real".equals(timeType[0])) {
				gcTime.setRealTime(getFloatValueOf(timeType[1]));
			}
		}
		return gcTime;
	}

	/**
	 * Retries with "," replaced by "." so that values written with a decimal comma, such as
	 * "0,25", parse as 0.25. A second failure throws NumberFormatException to the caller.
	 */
	public static Float getFloatValueOf(String floatString) {
		try {
			return Float.valueOf(floatString);
		} catch (NumberFormatException ex) {
			floatString = floatString.replace(",", ".");
			return Float.valueOf(floatString);
		}
	}

	/**
	 * Trace for "79720K->0K(86432K), 0.0040090 secs": split on "->" gives "79720K" and
	 * "0K(86432K), ...". The start is 79720 after dropping the final unit character. The end is
	 * the text before "K(", which is 0. Allocated is the text between "K(" and "K)", which is
	 * 86432. Text without any arrow leaves a single part, and reading part [1] then throws.
	 */
	public static EventHeapSize parseEventHeapSize(String eventHeapSizeString) {
		String[] heapSizes = eventHeapSizeString.split(ARROW);
		if (heapSizes.length == 1) {
			heapSizes = eventHeapSizeString.split(ESCAPED_ARROW);
		}
		long startHeapSize = Long.valueOf(heapSizes[0].substring(0, heapSizes[0].length() - 1).trim());
		int endHeapSizeIndex = heapSizes[1].indexOf(HEAPSIZE_END);
		long endHeapSize = Long.valueOf(heapSizes[1].substring(0, endHeapSizeIndex));
		int allocatedSizeEndIndex = heapSizes[1].indexOf(ALLOCATEDSIZE_END);
		long allocatedHeapSize = Long.valueOf(heapSizes[1].substring(endHeapSizeIndex + 2, allocatedSizeEndIndex).trim());
		return new EventHeapSize(Long.valueOf(startHeapSize), Long.valueOf(endHeapSize), Long.valueOf(allocatedHeapSize));
	}

	/**
	 * Used for remark text that has no "->"; only end and allocated are set and the start stays
	 * empty. The character before each "(" and ")" is dropped as the unit, so "161466K(175112K)"
	 * gives 161466 and 175112. Text without "(" returns null.
	 */
	public static EventHeapSize parseEventHeapSizeWithOutArrow(String eventHeapSizeString) {
		//1047490(1131520) K(1325760 K), 0.1089541 secs
		EventHeapSize eventHeapSize = new EventHeapSize();
		int size1EndIndex = eventHeapSizeString.indexOf("(");
		if (size1EndIndex == -1) {
			return null; // no remark size info available.
		}
		String size1String = eventHeapSizeString.substring(0, size1EndIndex - 1);
		String size2String = eventHeapSizeString.substring(size1EndIndex + 1, eventHeapSizeString.indexOf(")") - 1);
		long size1 = Long.valueOf(size1String);
		long size2 = Long.valueOf(size2String);
		eventHeapSize.setEndHeapSize(size1);
		eventHeapSize.setAllocatedSize(size2);
		return eventHeapSize;
	}

	/**
	 * Fills the given object instead of creating one. As a start event, size1 becomes both start
	 * and end (for "619518K(717120K)" that is 619518 for both); otherwise only the end is replaced
	 * and the existing start is kept.
	 */
	public static EventHeapSize parseEventHeapSize(EventHeapSize eventHeapSize, String eventHeapSizeString,
			boolean isStartEvent) {
		// 619518K(717120K)
		// extract the overall size from this string.
		int size1EndIndex = eventHeapSizeString.indexOf("(");
		String size1String = eventHeapSizeString.substring(0, size1EndIndex - 1);
		String size2String = eventHeapSizeString.substring(size1EndIndex + 1, eventHeapSizeString.indexOf(")") - 1);
		long size1 = Long.valueOf(size1String);
		long size2 = Long.valueOf(size2String);
		if (isStartEvent) {
			eventHeapSize.setStartHeapSize(size1);
			eventHeapSize.setEndHeapSize(size1);
		} else {
			eventHeapSize.setEndHeapSize(size1);
		}
		eventHeapSize.setAllocatedSize(size2);
		return eventHeapSize;
	}

	private EventHeapSize computeHeapSizeCMSRemark(EventHeapSize lastEventOverallHeapSize, String eventHeapSizeString) {
		return computeHeapSizeCMSRemark(lastEventOverallHeapSize, eventHeapSizeString, Boolean.FALSE);
	}

	/**
	 * The allocated and end sizes come from the text; the start is borrowed from the previous
	 * overall size, using its end when isEndHeapSize is true and its start otherwise. For example,
	 * a previous end of 170000 and "162080K(175808K)" give 170000 -> 162080 of 175808. A null
	 * lastEventOverallHeapSize throws.
	 */
	private EventHeapSize computeHeapSizeCMSRemark(EventHeapSize lastEventOverallHeapSize,
			String eventHeapSizeString, boolean isEndHeapSize) {
		int size1EndIndex = eventHeapSizeString.indexOf("(");
		String size1String = eventHeapSizeString.substring(0, size1EndIndex - 1);
		// 208626(191104) K(327680 K)
		String size2String = eventHeapSizeString.substring(size1EndIndex + 1, eventHeapSizeString.indexOf(")") - 1);
		long size1 = Long.valueOf(size1String);
		long size2 = Long.valueOf(size2String);
		EventHeapSize eventHeapSize = new EventHeapSize();
		if (isEndHeapSize) {
			eventHeapSize.setStartHeapSize(lastEventOverallHeapSize.getEndHeapSize());
		} else {
			eventHeapSize.setStartHeapSize(lastEventOverallHeapSize.getStartHeapSize());
		}
		eventHeapSize.setEndHeapSize(size1);
		eventHeapSize.setAllocatedSize(size2);
		return eventHeapSize;
	}

	/**
	 * Same parsing as above, but the start is given directly; the remark parser uses it when the
	 * log has no events and takes the value from cmsDetail.
	 */
	private EventHeapSize computeHeapSizeCMSRemark(Long startHeapSize, String eventHeapSizeString) {
		int size1EndIndex = eventHeapSizeString.indexOf("(");
		String size1String = eventHeapSizeString.substring(0, size1EndIndex - 1);
		// 208626(191104) K(327680 K)
		String size2String = eventHeapSizeString.substring(size1EndIndex + 1, eventHeapSizeString.indexOf(")") - 1);
		long size1 = Long.valueOf(size1String);
		long size2 = Long.valueOf(size2String);
		EventHeapSize eventHeapSize = new EventHeapSize();
		eventHeapSize.setStartHeapSize(startHeapSize);
		eventHeapSize.setEndHeapSize(size1);
		eventHeapSize.setAllocatedSize(size2);
		return eventHeapSize;
	}
	
	/**
	 * Lines reporting stopped application threads return true, so canParse counts them as
	 * recognised, but no event is recorded.
	 */
	private Boolean parseUnknownGCEvent(String currentLine, GCLog gcLog) {
		if (currentLine.indexOf("application threads were stopped") != -1) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	protected GCEventType whatTypeOfGCEvent(String currentLine) {
		// Full is tested first because CMS initial-mark and Tenured lines also contain "[GC" and
		// would otherwise be taken as young.
		if (isFullGCEvent(currentLine)) {
			return GCEventType.FULL;
		}
		if (isYoungGCEvent(currentLine)) {
			return GCEventType.YOUNG;
		}
		return GCEventType.OTHER;
	}

	/**
	 * Any one of these markers makes a line full, so a "[GC ..." line containing a "[Tenured: "
	 * section or a "(concurrent mode " note is handled as a full event.
	 */
	protected boolean isFullGCEvent(String currentLine) {
		if (currentLine.indexOf("[Full GC") == -1 && currentLine.indexOf("[1 CMS-initial-mark:") == -1
				&& currentLine.indexOf(" [CMS Perm :") == -1 && currentLine.indexOf(TENURED) == -1
				&& currentLine.indexOf("(concurrent mode ") == -1
				&& currentLine.indexOf("CMS-concurrent-mark-start") == -1) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	protected boolean isYoungGCEvent(String currentLine) {
		// Any "[GC" substring counts, including a "[GC" at the end of a line that opens a
		// multi-line young event.
		if (currentLine.indexOf("[GC") != -1) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
