/*
 * Recognises IBM verbose GC logs made of XML-style tag lines and turns them into a GCLog.
 * isIBMGCLog samples the leading lines for known tags, and parse makes a single pass in which
 * whatTypeOfLogLine classifies each line. A gc-start line opens a new GCEvent; memory lines then
 * record sizes before GC until the gc-end line sets the times, and memory lines after that record
 * sizes after GC. A finished event is added when the next gc-start arrives or the input ends,
 * vmarg lines collect command line flags, and the flags get one final derivation pass after the
 * loop.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IBMGCParser {
	private static final Logger s_logger = LogManager.getLogger(IBMGCParser.class);

	/**
	 * Counts lines within the first min(size, TOTAL_LINES_TO_INVESTIGATE) that contain any of the
	 * eight tags, counting each line at most once. For example, four matching lines return true
	 * and three return false. Null or empty input, or any exception while scanning, returns false.
	 */
	public static boolean isIBMGCLog(List<String> lines) {
		try {
			if (lines == null || lines.size() == 0)
				return Boolean.FALSE;

			int investigationLineCount = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
			int matchingCount = 0;
			int counter = 0;
			while (counter < investigationLineCount) {
				String line = lines.get(counter);
				if (line.contains(GC_START_TAG) || line.contains(CYCLE_START_TAG) || line.contains(GC_OP_TAG)
						|| line.contains(GC_END_TAG) || line.contains(CYCLE_END_TAG)
						|| line.contains(ATTRIBUTE_NAME_TAG) || line.contains(MEM_INFO_TAG) || line.contains(MEM_TAG)) {
					matchingCount++;
				}
				counter++;
			}
			// Needs at least four tagged lines, so a stray tag or two in another log format does
			// not qualify.
			if (matchingCount > 3) {
				return Boolean.TRUE;
			} else
				return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Kinds of line that parse acts on; anything unrecognised is OTHER and skipped.
	 */
	public static enum LogLineType {
		GC_START, TOTAL_MEMORY, YOUNG_MEMORY, OLD_MEMORY, GC_END, VM_ARG, OTHER;
	}

	/**
	 * Returns null for null or empty input. Otherwise it returns a GCLog even when no event is
	 * valid.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		if (lines == null || lines.size() == 0) {
			return null;
		} else {
			GCLog gcLog = new GCLog();
			gcLog.setOParams(oParams);
			gcLog.setIBMGCLog(Boolean.TRUE);
			gcLog.setParserType(GCParserType.IBMGCParser);
			Iterator<String> iterator = lines.iterator();
			GCEvent gcEvent = null;
			String currentLine = null;
			// True from a gc-start line until its gc-end line, so memory lines in that window are
			// read as before-GC sizes and later ones as after-GC sizes.
			boolean isGCStart = Boolean.FALSE;
			// These holders outlive a single iteration so that after-GC lines fill in the same
			// objects already attached to the current event.
			EventHeapSize overallSize = null;
			EventHeapSize youngGenSize = null;
			EventHeapSize oldGenSize = null;
			while (iterator.hasNext()) {
				try {
					currentLine = iterator.next();
					LogLineType type = whatTypeOfLogLine(currentLine);
					switch (type) {
					case GC_START:
						// The previous event is only complete once the next one starts, so it is
						// flushed here if GCEvent.isValidEvent accepts it.
						if (GCEvent.isValidEvent(gcEvent)) {
							addGCEvent(gcLog, gcEvent);
						}
						gcEvent = new GCEvent();

						gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.IBM, currentLine, gcLog));
						gcEvent.setGcEventType(parseGCType(currentLine));
						isGCStart = Boolean.TRUE;
						break;

					case TOTAL_MEMORY:
						// Inside the window a new size object holding the start size is attached
						// to the event. After gc-end the two-argument overload writes the end size
						// into that same attached object, so the event sees both values.
						if (isGCStart) {
							overallSize = parseHeapSize(currentLine);
							gcEvent.setOverallSize(overallSize);
						} else
							overallSize = parseHeapSize(currentLine, overallSize);
						break;

					case YOUNG_MEMORY:
						if (isGCStart) {
							youngGenSize = parseHeapSize(currentLine);
							gcEvent.setYoungGenSize(youngGenSize);
						} else
							youngGenSize = parseHeapSize(currentLine, youngGenSize);
						break;

					case OLD_MEMORY:
						if (isGCStart) {
							oldGenSize = parseHeapSize(currentLine);
							gcEvent.setOldGenSize(oldGenSize);
						} else
							oldGenSize = parseHeapSize(currentLine, oldGenSize);
						break;

					// Closing the window makes any following mem-info or mem lines update end
					// sizes of this event.
					case GC_END:
						gcEvent.setGcTime(parseGCTime(currentLine));
						isGCStart = Boolean.FALSE;
						break;

					case VM_ARG:
						parseCommandLineFlag(currentLine, gcLog);
						break;

					default:
						break;
					}
				} catch (Exception e) {
					s_logger.error(
							"Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
				}
			} // WHILE ENDS
			// The last event has no later gc-start to flush it, so it is added here.
			if (GCEvent.isValidEvent(gcEvent)) {
				addGCEvent(gcLog, gcEvent);
			}
			// Runs only after every vmarg line is read, because the ratio and old gen derivations
			// need all the collected flags. If no vmarg line was seen, the flags are null and
			// nothing is done.
			processCommandLineFlags(gcLog.getCommandLineFlags());
			return gcLog;
		}
	}

	/**
	 * Before adding, an event without an old gen size gets one derived as overall minus young
	 * through GCUtil.subtractIfNotNull. If that fails, the event is still added without it.
	 */
	private void addGCEvent(GCLog gcLog, GCEvent gcEvent) {
		// compute old gen if it's not already present
		if (gcEvent.getOldGenSize() == null) {
			try {
				EventHeapSize oldGenSize = GCUtil.subtractIfNotNull(gcEvent.getOverallSize(), gcEvent.getYoungGenSize());
				gcEvent.setOldGenSize(oldGenSize);
			} catch (Exception e) {
				s_logger.error("Failed to compute old gen");
			}
		}
		gcLog.addGCEvent(gcEvent);
	}

	/**
	 * Applies the stored NewRatio first and then computes the old gen size, logging rather than
	 * throwing on failure.
	 */
	private void processCommandLineFlags(CommandLineFlags flags) {
		try {
			if (flags != null) {
				PostParser.newRatioCompute(flags.getNewRatioString(), flags);
				PostParser.computeOldGenSize(flags);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse final touches to Command Line Flags, because of: "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Closing delimiter passed to ParserUtil.plough for every quoted attribute value read in this
	 * class.
	 */
	public static final String QUOTE = "\"";
	/** <attribute name="-XX:NewSize=32m"/> */
	public static final String NAME = "name=" + QUOTE;
	public static final int NAME_LEN = NAME.length();
	public static final String XMN = "-Xmn";
	public static final int XMN_LEN = XMN.length();
	public static final String XMX = "-Xmx";
	public static final int XMX_LEN = XMX.length();
	public static final String XX_MAX_PERM_SIZE = "-XX:MaxPermSize=";
	public static final int XX_MAX_PERM_SIZE_LEN = XX_MAX_PERM_SIZE.length();
	public static final String XX_PERM_SIZE = "-XX:PermSize=";
	public static final int XX_PERM_SIZE_LEN = XX_PERM_SIZE.length();
	public static final String XX_META_SPACE_SIZE = "-XX:MetaspaceSize=";
	public static final int XX_META_SPACE_SIZE_LEN = XX_META_SPACE_SIZE.length();

	/**
	 * Records the raw vmarg value and picks up the heap sizing flags from it.
	 */
	public static void parseCommandLineFlag(String line, GCLog gcLog) {
		// Flags are created lazily on the first vmarg line and then shared by all later ones.
		CommandLineFlags flags = gcLog.getCommandLineFlags();
		if (flags == null) {
			flags = new CommandLineFlags();
			gcLog.setCommandLineFlags(flags);
		}
		// keep the raw argument as given
		flags.addRawString(ParserUtil.plough(line, NAME, NAME_LEN, QUOTE));

		// -Xmn<size> sets the minimum and maximum memory size for the new
		// generation to "size" bytes.
		if (line.contains(XMN)) {
			// "name="-Xmn10240k" forkedProcessID="1440" />"
			String stringValueWithBytes = ParserUtil.plough(line, XMN, XMN_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredYoungGenSize(
					(long) BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} else if (line.contains(XX_META_SPACE_SIZE)) {
			// "name="-XX:MetaspaceSize=23404971"
			String stringValueWithBytes = ParserUtil.plough(line, XX_META_SPACE_SIZE, XX_META_SPACE_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredMetaSpaceSize(
					(long) BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} else if (line.contains(XX_MAX_PERM_SIZE)) {
			// "name="-XX:MaxPermSize=3972709K"
			String stringValueWithBytes = ParserUtil.plough(line, XX_MAX_PERM_SIZE, XX_MAX_PERM_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredPermGenSize(
					(long) BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} else if (line.contains(XX_PERM_SIZE)) {
			// "name="-XX:PermSize=3972709K"
			String stringValueWithBytes = ParserUtil.plough(line, XX_PERM_SIZE, XX_PERM_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredPermGenSize(
					(long) BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} else if (line.contains(XMX)) {
			// name="-Xmx512m"
			String stringValueWithBytes = ParserUtil.plough(line, XMX, XMX_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredOverallSize(
					(long) BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} else if (line.contains("NewRatio")) {
			// Only the raw NewRatio value is stored here; it is turned into sizes later by
			// processCommandLineFlags.
			flags.setNewRatioString(PostParser.getFlagValue(line, "NewRatio"));
			return;
		}
	}

	public static final String FREE = "free=" + QUOTE;
	public static final int FREE_LEN = FREE.length();
	public static final String TOTAL = "total=" + QUOTE;
	public static final int TOTAL_LEN = TOTAL.length();
	public static final String DURATION_MS = "durationms=" + QUOTE;
	public static final int DURATION_MS_LEN = DURATION_MS.length();
	public static final String USERTIME_MS = "usertimems=" + QUOTE;
	public static final int USERTIME_MS_LEN = USERTIME_MS.length();
	public static final String SYSTEMTIME_MS = "systemtimems=" + QUOTE;
	public static final int SYSTEMTIME_MS_LEN = SYSTEMTIME_MS.length();
	/**
	 * The trailing spaces make "<mem " distinct from "<mem-info ", since "<mem-info" does not
	 * contain "<mem " followed by a space.
	 */
	public static final String GC_START_TAG = "<gc-start ";
	public static final String CYCLE_START_TAG = "<cycle-start ";
	public static final String GC_OP_TAG = "<gc-op ";
	public static final String GC_END_TAG = "<gc-end ";
	public static final String CYCLE_END_TAG = "<cycle-end ";
	public static final String ATTRIBUTE_NAME_TAG = "<attribute name=";
	public static final String MEM_INFO_TAG = "<mem-info ";
	public static final String MEM_TAG = "<mem ";
	public static final String GC_END_CLOSING_TAG = "</gc-end>";
	public static final String TYPE_NURSERY = "type=\"nursery\"";
	public static final String TYPE_EDEN = "type=\"eden\"";
	public static final String TYPE_TENURE = "type=\"tenure\"";
	/**
	 * Lines with this tag become VM_ARG in parse, while detection in isIBMGCLog looks for
	 * ATTRIBUTE_NAME_TAG instead.
	 */
	public static final String VMARG_TAG = "<vmarg name=";

	/**
	 * Reads the durationms, usertimems and systemtimems attributes of a gc-end
	 * line; each is stored both in milliseconds and in seconds.
	 */
	public static GCTime parseGCTime(String currentLine) {
		// For example, durationms="12.5" gives 12.5 ms and 0.0125 s, and the duration is stored
		// both as real time and as stop-the-world time. A missing attribute leaves its fields
		// unset, while a non-numeric one throws NumberFormatException to the caller.
		String durationString, userTimeString, systemTimeString;
		durationString = ParserUtil.plough(currentLine, DURATION_MS, DURATION_MS_LEN, QUOTE);
		userTimeString = ParserUtil.plough(currentLine, USERTIME_MS, USERTIME_MS_LEN, QUOTE);
		systemTimeString = ParserUtil.plough(currentLine, SYSTEMTIME_MS, SYSTEMTIME_MS_LEN, QUOTE);
		GCTime gcTime = new GCTime();
		if (StringUtil.isValid(durationString)) {
			float durationSecs = Float.valueOf(durationString) / 1000;
			gcTime.setRealTime(durationSecs);
			gcTime.setSTWTime(durationSecs);
			float durationms = Float.valueOf(durationString);
			gcTime.setRealTimems(durationms);
			gcTime.setSTWTimems(durationms);
		}
		if (StringUtil.isValid(userTimeString)) {
			gcTime.setUserTime(Float.valueOf(userTimeString) / 1000);
			gcTime.setUserTimems(Float.valueOf(userTimeString));
		}
		if (StringUtil.isValid(systemTimeString)) {
			gcTime.setSysTime(Float.valueOf(systemTimeString) / 1000);
			gcTime.setSysTimems(Float.valueOf(systemTimeString));
		}
		return gcTime;
	}

	/**
	 * Reads the free and total attributes and stores the used size as the end
	 * size of the given heap size.
	 */
	public static EventHeapSize parseHeapSize(String currentLine, EventHeapSize eventHeapSize) {
		// Stores used = total − free as the end size and replaces the allocated size with the
		// after-GC total. For example, free of 1024 KB and total of 4096 KB give an end size of
		// 3072 and an allocated size of 4096. The passed object must not be null.
		String freeSizeString = ParserUtil.plough(currentLine, FREE, FREE_LEN, QUOTE);
		String totalSizeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN, QUOTE);
		Long freeSize = convertToKB(freeSizeString);
		Long totalSize = convertToKB(totalSizeString);
		Long startSize = totalSize - freeSize;
		eventHeapSize.setEndHeapSize(startSize);
		eventHeapSize.setAllocatedSize(totalSize);
		return eventHeapSize;
	}

	/**
	 * Reads the free and total attributes and stores the used size as the
	 * start size of a new heap size.
	 */
	public static EventHeapSize parseHeapSize(String currentLine) {
		// Same arithmetic as the overload above, but it starts a fresh object, so the result is
		// recorded as the start size.
		String freeSizeString = ParserUtil.plough(currentLine, FREE, FREE_LEN, QUOTE);
		String totalSizeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN, QUOTE);
		Long freeSize = convertToKB(freeSizeString);
		Long totalSize = convertToKB(totalSizeString);
		Long startSize = totalSize - freeSize;
		EventHeapSize eventHeapSize = new EventHeapSize();
		eventHeapSize.setStartHeapSize(startSize);
		eventHeapSize.setAllocatedSize(totalSize);
		return eventHeapSize;
	}

	/**
	 * Attribute values are taken as a count of bytes (Format.b). They are parsed as a float so
	 * that decimals are accepted, and the cast truncates the result. A null or non-numeric string
	 * throws.
	 */
	public static Long convertToKB(String heapSizeString) {
		return (long) BytesFormatter.convertToKB(Float.valueOf(heapSizeString), BytesFormatter.Format.b);
	}

	public static GCEventType parseGCType(String currentLine) {
		// "type=\"global" has no closing quote, so any type value that begins with global counts
		// as FULL. This check runs before the young types are tested, and unmatched types become
		// OTHER.
		if (currentLine.contains("type=\"global") || currentLine.contains("type=\"tenured\"")) {
			return GCEventType.FULL;
		} else if (currentLine.contains("type=\"scavenge\"") || currentLine.contains("type=\"scavenger\"")
				|| currentLine.contains("type=\"partial gc\"") || currentLine.contains("type=\"nursery\"")) {
			return GCEventType.YOUNG;
		} else
			return GCEventType.OTHER;
	}

	/**
	 * Checks run in order: gc-start, mem-info, then mem lines by pool type. A null or invalid line
	 * is OTHER.
	 */
	private LogLineType whatTypeOfLogLine(String currentLine) {
		if (!StringUtil.isValid(currentLine)) {
			return LogLineType.OTHER;
		} else if (currentLine.contains(GC_START_TAG)) {
			return LogLineType.GC_START;
		} else if (currentLine.contains(MEM_INFO_TAG)) {
			return LogLineType.TOTAL_MEMORY;
		} else if (currentLine.contains(MEM_TAG)) {
			// A mem line of any other pool type falls through to the gc-end and vmarg checks below
			// and normally ends as OTHER.
			if (currentLine.contains(TYPE_NURSERY) || currentLine.contains(TYPE_EDEN)) {
				return LogLineType.YOUNG_MEMORY;
			} else if (currentLine.contains(TYPE_TENURE)) {
				return LogLineType.OLD_MEMORY;
			}
		}
		if (currentLine.contains(GC_END_TAG)) {
			return LogLineType.GC_END;
		} else if (currentLine.contains(VMARG_TAG)) {
			return LogLineType.VM_ARG;
		}
		return LogLineType.OTHER;
	}
}
