/*
 * Builds the pieces of a GC analysis report page: checks that decide which graphs appear, x-axis
 * and y-axis scales for charts, JSON series for those charts, and HTML fragments for heap tables,
 * advice text, command-line flags and icons. Every chart JSON method hands a DataType, an optional
 * GCEventType filter and a style suffix to WebJSONBuilder. The heap byte series take their unit
 * from toHeapSizeYAxisScale, so those charts share one unit. Three instance fields cache the
 * x-axis format, time-zone label and heap scale after their first computation, so an instance
 * serves one GCLog. Most methods catch exceptions, log them and return a neutral value such as
 * false, an empty string, null or kb, so a failure blanks one piece of the report and leaves the
 * rest.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instance methods depend on the cached fields below, so use one reporter per analysed log. The
 * static helpers keep no state and can be called without an instance.
 */
public class HTMLGCReporter {

	private static final Logger s_logger = LogManager.getLogger(HTMLGCReporter.class);

	/**
	 * Date pattern strings kept beside the DateFormat enum; nothing in this class reads them,
	 * because toXaxisFormat takes its text from DateFormat.getCanvasJSFormat.
	 */
	public static final String HIDE_VALUES = " ";
	public static final String MMM_D_HH_mm = "MMM D, HH:mm";
	public static final String hh_mm_ss = "hh:mm:ss";
	public static final String hh_mm_ss_tt = "hh:mm:ss tt";
	public static final String hh_mm_tt = "hh:mm tt";
	public static final String DAY_hh_mm_tt = "day D' hh:mm tt";
	public static final String MONTH_DAY_hh_mm_tt = "'month' MM-day D ";

	/**
	 * Request parameter read by isPrinterFriendly; it is parsed with Boolean.valueOf, so only
	 * "true" in any letter case gives true.
	 */
	public static final String IS_PRINTER_FRIENDLY = "isPrinterFriendly";

	/**
	 * Cached results of toXaxisFormat, toZoneOffset and toHeapSizeYAxisScale, where null means not
	 * yet computed. Nothing resets them, so they keep what the first GCLog produced.
	 */
	private String cachedXaxisFormat;
	private String cachedTimeZone;
	private BytesFormatter.Format cachedHeapSizeYAxisScale;
	/**
	 * Empty alert markers, so appending them adds nothing to the output.
	 */
	public static final String ALERT_TAG = "";
	public static final String ALERT_TAG_END = "";

	/**
	 * A null request, or a parameter that StringUtil.isValid rejects, gives false. Otherwise
	 * Boolean.valueOf decides, so any text other than "true" also gives false. An exception is
	 * logged and gives false.
	 */
	public static boolean isPrinterFriendly(HttpServletRequest request) {
		try {
			if (request == null) {
				return Boolean.FALSE;
			}
			String isPrinterFriendly = request.getParameter(IS_PRINTER_FRIENDLY);
			if (StringUtil.isValid(isPrinterFriendly)) {
				return Boolean.valueOf(isPrinterFriendly);
			}

		} catch (Exception e) {
			s_logger.error("failed to compute isPrinterFriendly: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * The GC stats decide whether the pause graph shows. A null result or missing stats throw
	 * inside the try, which is logged and gives false.
	 */
	public static boolean displayPauseTimeGraph(GCAnalysisResult result) {
		try {
			return result.getJVMHeapStats().getGCStats().isPauseGCDurationGraph();
		} catch (Exception e) {
			s_logger.error("failed to compute displayPauseTimeGraph: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * The reclaimed-bytes graph needs a positive total, so a log that reclaimed zero bytes hides
	 * it. Missing stats are logged and give false.
	 */
	public static boolean displayReclaimedBytesGraph(GCAnalysisResult result) {
		try {
			return result.getJVMHeapStats().getGCStats().getTotalReclaimedSize() > 0;
		} catch (Exception e) {
			s_logger.error("failed to compute displayReclaimedBytesGraph: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static boolean displayAPGraph(GCAnalysisResult result) {
		try {
			// Null is checked before the comparison because unboxing a null Long in "> 0" would
			// throw.
			Long allocatedObjectsSize = result.getJVMHeapStats().getTotalCreatedObjectsSize();
			if (allocatedObjectsSize != null && allocatedObjectsSize > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("failed to compute displayAPGraph: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	/**
	 * True only for a non-null, non-empty stall list; a null log throws, which is logged and gives
	 * false.
	 */
	public static boolean displayAllocationStallGraph(GCAnalysisResult result) {
		try {
			return result.getGcLog().getAllocationStalls() != null
					&& result.getGcLog().getAllocationStalls().size() > 0;
		} catch (Exception e) {
			s_logger.error("failed to compute displayAllocationStallGraph: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Computes the CanvasJS x-axis format once and caches it. Later calls ignore their argument
	 * and return the cached text, even when given another log.
	 */
	public String toXaxisFormat(GCLog gcLog) {
		if (cachedXaxisFormat != null) {
			return cachedXaxisFormat;
		}
		DateFormat dateFormat = computeXAxisFormat(gcLog);
		cachedXaxisFormat = dateFormat.getCanvasJSFormat();
		return cachedXaxisFormat;
	}

	/**
	 * Picks the x-axis date format from the run length that GCUtil.toJVMDuration reports. A
	 * duration ending in " hrs" is turned into an hour count. Any other valid duration uses time
	 * of day with AM/PM. An empty event list, an invalid duration or a parse failure hides the
	 * axis values.
	 */
	public static DateFormat computeXAxisFormat(GCLog gcLog) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null || gcEvents.size() == 0) {
			return DateFormat.HIDE_VALUES;
		}
		try {

			String durationString = GCUtil.toJVMDuration(gcLog);
			if (StringUtil.isValid(durationString)) {
				// Example: "100 hrs" strips to "100". With relative timestamps, 100 is above 72
				// but not above 720, so the day-and-time format is chosen.
				if (durationString.endsWith(" hrs")) {
					String noOfHrs = durationString.substring(0, durationString.length() - " hrs".length());

					// Only the first event decides whether timestamps are absolute or relative.
					Boolean isAbsoluteFormat = gcLog.getGcEvents().get(0).isWhenAbsolute();

					// Absolute timestamps take priority over run length, so even a short run with
					// wall-clock times shows month and day.
					if (isAbsoluteFormat) {
						return DateFormat.MMM_D_HH_mm;
					}

					// Integer.valueOf fails on text such as "1.5"; the exception is caught below
					// and the axis values are hidden.
					Integer noOfHrsInt = Integer.valueOf(noOfHrs);
					// 30 * 24 = 720 hours, and only runs strictly longer switch to month-and-day
					// labels, so exactly 720 hours still gets the day format. Likewise 3 * 24 = 72
					// is the bound for the day format.
					if (noOfHrsInt > 30 * 24) {
						return DateFormat.MONTH_DAY_hh_mm_tt;
					}
					if (noOfHrsInt > 3 * 24) {
						return DateFormat.DAY_hh_mm_tt;
					}
					return DateFormat.hh_mm_tt;

				} else {

					// hh:mm:ss
					return DateFormat.hh_mm_ss_tt;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to figure XaxisFormat: " + ExceptionUtil.getBriefDetails(e));
		}
		return DateFormat.HIDE_VALUES;
	}

	/**
	 * The x-axis format of a run lasting noOfHrs hours, as chosen in computeXAxisFormat: absolute times get month
	 * and day, over 720 hours month and day, over 72 hours day, otherwise hour and minute.
	 */
	public static DateFormat getDateFormat(Boolean isAbsolute, String noOfHrs) {
		if (Boolean.TRUE.equals(isAbsolute)) {
			return DateFormat.MMM_D_HH_mm;
		}
		// Unlike computeXAxisFormat, this trims the hour text. It lets a NumberFormatException, or
		// a NullPointerException from a null noOfHrs, reach the caller instead of hiding values.
		int hours = Integer.parseInt(noOfHrs.trim());
		if (hours > 30 * 24) {
			return DateFormat.MONTH_DAY_hh_mm_tt;
		}
		if (hours > 3 * 24) {
			return DateFormat.DAY_hh_mm_tt;
		}
		return DateFormat.hh_mm_tt;
	}

	/**
	 * Returns "UTC" plus the zone text when the first event has an absolute time and a valid zone
	 * string, and an empty string otherwise. Both results are cached, including the empty one. An
	 * empty event list leaves the cache null and returns "", so the next call computes again. A
	 * null log is logged and also gives "".
	 */
	public String toZoneOffset(GCLog gcLog) {
		try {
			if (cachedTimeZone != null) {
				return cachedTimeZone;
			}
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			for (GCEvent gcEvent : gcEvents) {
				if (gcEvent.isWhenAbsolute() && StringUtil.isValid(gcEvent.getTimeZoneStr())) {
					// The zone text is appended as it is, with nothing between it and "UTC".
					cachedTimeZone = "UTC" + gcEvent.getTimeZoneStr();
				} else {
					cachedTimeZone = "";
				}
				return cachedTimeZone;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get timeZone: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	/**
	 * Chooses one byte unit for the heap charts from the end heap size of the first event that
	 * GCUtil.firstValidOverallHeapSizeIndex reports as having a valid overall size. A null or
	 * empty log, or any failure, falls back to kb. The choice is cached for the life of this
	 * instance.
	 */
	public BytesFormatter.Format toHeapSizeYAxisScale(GCLog gcLog) {
		try {
			if (cachedHeapSizeYAxisScale != null) {
				return cachedHeapSizeYAxisScale;
			}

			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
				cachedHeapSizeYAxisScale = BytesFormatter.Format.kb;
			} else {
				List<GCEvent> gcEvents = gcLog.getGcEvents();

				int validOverallEventSizeCounter = GCUtil.firstValidOverallHeapSizeIndex(gcLog);
				Long endHeapSize = gcEvents.get(validOverallEventSizeCounter).getOverallSize().getEndHeapSize();
				cachedHeapSizeYAxisScale = BytesFormatter.preferedFormat(endHeapSize);
			}
		} catch (Exception e) {
			s_logger.error("Failed to get toHeapSizeYAxisScale: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
		}
		// Covers a failure before assignment, or a null from preferedFormat, so callers never
		// receive null and the fallback is cached too.
		if (cachedHeapSizeYAxisScale == null) {
			cachedHeapSizeYAxisScale = BytesFormatter.Format.kb;
		}
		return cachedHeapSizeYAxisScale;
	}

	/**
	 * Same unit choice as the heap scale but based on the perm-gen end size, with no caching, so
	 * each call searches again through GCUtil.firstValidPermSize. Failures are logged and give kb.
	 */
	public BytesFormatter.Format toPermSizeYAxisScale(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
				return BytesFormatter.Format.kb;
			}

			List<GCEvent> gcEvents = gcLog.getGcEvents();
			int validOverallEventSizeCounter = GCUtil.firstValidPermSize(gcLog);
			Long endHeapSize = gcEvents.get(validOverallEventSizeCounter).getPermGenSize().getEndHeapSize();
			return BytesFormatter.preferedFormat(endHeapSize);
		} catch (Exception e) {
			s_logger.error("Failed to get toPermSizeYAxisScale: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
		}
		return BytesFormatter.Format.kb;
	}

	/**
	 * When the log reports metaspace UCCR data, the capacity of the first valid UCCR entry sets
	 * the unit. Otherwise the end size of the first valid metaspace entry does. A null size, an
	 * empty log or a failure gives kb.
	 */
	public BytesFormatter.Format toMetaspaceYAxisScale(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
				return BytesFormatter.Format.kb;
			}

			List<GCEvent> gcEvents = gcLog.getGcEvents();
			Long size = null;
			if (gcLog.isMetaspaceUCCRPresent()) {
				int validOverallEventSizeCounter = GCUtil.firstValidMetaspaceUCCR(gcLog);
				size = gcEvents.get(validOverallEventSizeCounter).getMetaSpaceUCCR().getCapacity();
			} else {
				int validOverallEventSizeCounter = GCUtil.firstValidMetaspaceSize(gcLog);
				size = gcEvents.get(validOverallEventSizeCounter).getMetaSpaceSize().getEndHeapSize();
			}
			if (size != null) {
				return BytesFormatter.preferedFormat(size);
			}
		} catch (Exception e) {
			s_logger.error("Failed to get toMetaspaceYAxisScale: " + ExceptionUtil.getDetails(e));
		}
		return BytesFormatter.Format.kb;
	}

	/**
	 * Tells WebJSONBuilder which per-event value to plot; each toGCJSON call below passes one of
	 * these constants.
	 */
	public enum DataType {
		REAL_TIME, STW_TIME, RECLAIMED_BYTES, PERMGEN_ALLOCATED, PERMGEN_BEFORE_GC, PERMGEN_AFTER_GC, METASPACE_ALLOCATED, METASPACE_BEFORE_GC, METASPACE_AFTER_GC, YOUNGGEN_ALLOCATED, YOUNGGEN_BEFORE_GC, YOUNGGEN_AFTER_GC, OLDGEN_ALLOCATED, OLDGEN_BEFORE_GC, OLDGEN_AFTER_GC, ALLOCATION_RATE, PROMOTION_RATE;
	}
	public String toAllocationStallJSON(GCLog gcLog, TimeUnitType tu) {
		return WebJSONBuilder.toAllocationStallJSON(gcLog, tu);
	}

	/**
	 * Duration series use the long toGCJSON form. A null event type covers all GC kinds, the style
	 * suffix is empty, no byte scale is passed and a new GraphDataFormatter is made per call. The
	 * subtype and time unit are passed on unchanged.
	 */
	public String toGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.REAL_TIME, "", null, new GraphDataFormatter(), heapStats,
				gcEventSubType, tu);
	}

	/**
	 * Same as toGCDurationJSON, but plots stop-the-world time instead of real time.
	 */
	public String toGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType,
			TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.STW_TIME, "", null, new GraphDataFormatter(), heapStats,
				gcEventSubType, tu);
	}

	public String toYoungGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.REAL_TIME, "", null, new GraphDataFormatter(),
				heapStats, null, tu);
	}

	public String toYoungGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.STW_TIME, "", null,
				new GraphDataFormatter(), heapStats, null, tu);
	}

	/**
	 * Full-GC series add a markerSize of 12 to the series text, while young and all-GC series pass
	 * an empty suffix.
	 */
	public String toFullGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.REAL_TIME, ", markerSize: \"12\"", null,
				new GraphDataFormatter(), heapStats, null, tu);
	}

	public String toFullGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.STW_TIME, ", markerSize: \"12\"", null,
				new GraphDataFormatter(), heapStats, null, tu);
	}

	/**
	 * Byte series use the short toGCJSON form and take their unit from toHeapSizeYAxisScale, so
	 * they share the cached unit with the other heap charts.
	 */
	public String toGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.RECLAIMED_BYTES, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String toYoungGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.RECLAIMED_BYTES, "",
				toHeapSizeYAxisScale(gcLog), heapStats);
	}

	public String toFullGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.RECLAIMED_BYTES, ", markerSize: \"12\"",
				toHeapSizeYAxisScale(gcLog), heapStats);
	}

	/**
	 * Perm and metaspace series take their byte format from the caller, such as the result of
	 * toPermSizeYAxisScale or toMetaspaceYAxisScale, instead of the heap scale.
	 */
	public String permGenAllocatedJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_ALLOCATED, "", bytesFormat, heapStats);
	}

	public String permGenBeforeGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_BEFORE_GC, "", bytesFormat, heapStats);
	}

	public String permGenAfterGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_AFTER_GC, "", bytesFormat, heapStats);
	}

	public String metaSpaceAllocatedJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_ALLOCATED, "", bytesFormat, heapStats);
	}

	public String metaSpaceBeforeGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_BEFORE_GC, "", bytesFormat, heapStats);
	}

	public String metaSpaceAfterGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_AFTER_GC, "", bytesFormat, heapStats);
	}

	public String youngGenAllocatedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_ALLOCATED, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String youngGenBeforeGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_BEFORE_GC, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String youngGenAfterGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_AFTER_GC, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String oldGenAllocatedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_ALLOCATED, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String oldGenBeforeGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_BEFORE_GC, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String oldGenAfterGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_AFTER_GC, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	/**
	 * Rates use the heap unit as well; the data type alone tells WebJSONBuilder to emit a rate
	 * rather than a size.
	 */
	public String allocationRateJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.ALLOCATION_RATE, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	public String promotionRateJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PROMOTION_RATE, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	/**
	 * Sends the same request as toGCReclaimedJSON: all events, reclaimed bytes and the heap scale.
	 */
	public String overallReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
		return WebJSONBuilder.toGCJSON(gcLog, null, DataType.RECLAIMED_BYTES, "", toHeapSizeYAxisScale(gcLog),
				heapStats);
	}

	/**
	 * Returns false only when the young and old allocated and peak sizes are all zero, so any
	 * non-zero generation figure turns on the heap allocation graph. Null stats throw.
	 */
	public boolean isHeapAllocationGraph(JVMHeapStats heapStats) {
		if (heapStats.getYoungGenSize() == 0
				&& heapStats.getPeakYoungGenSize() == 0
				&& heapStats.getOldGenSize() == 0
				&& heapStats.getPeakOldGenSize() == 0
				&& heapStats.getOldGenSize() == 0
				&& heapStats.getPeakOldGenSize() == 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Builds table rows around one heap figure. It always writes a Heap row, and when metaspace is
	 * positive it also writes Metaspace and Total rows, each with allocated then peak columns.
	 * Example: a 512 MB heap and 64 MB of metaspace give a 576 MB total. Any failure is logged and
	 * gives an empty string.
	 */
	public String toSingleGenJVMHeapStats(JVMHeapStats heapStats) {
		try {
			StringBuilder builder = new StringBuilder();
			// Null is checked first because unboxing a null metaspace size in the comparison would
			// throw.
			if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0) {
				builder.append("<tr><td>")
						.append("Heap ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getOverallSize()))
						.append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
						.append("</td></tr>");

				builder.append("<tr><td>")
						.append("Metaspace ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getMetaSpaceSize()))
						.append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))
						.append("</td></tr>");

				builder.append("<tr><td>")
						.append("Total ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))
						.append("</td><td>")
						.append(BytesFormatter
								.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()))
						.append("</td></tr>");
				return builder.toString();
			} else {
				builder.append("<tr><td>")
						.append("Heap ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getOverallSize()))
						.append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
						.append("</td></tr>");
				return builder.toString();
			}

		} catch (Exception e) {
			s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	/**
	 * Builds rows for young and old sizes, for humongous, perm and metaspace when present, and
	 * then a total row. Each row ends with "</tr><tr><td>" so the next label lands in an already
	 * open cell. Null stats give an empty string.
	 */
	public String toJVMHeapStats(JVMHeapStats heapStats) {
		try {
			StringBuilder builder = new StringBuilder();
			if (heapStats != null) {

				builder.append("<tr><td>")
						.append("Young Generation ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getYoungGenSize()))
						.append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))
						.append("</td>")
						.append("</tr><tr><td>")
						.append("Old Generation ").append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getOldGenSize()))
						.append("</td><td>")
						.append(BytesFormatter.toString(heapStats.getPeakOldGenSize()))
						.append("</td>")
						.append("</tr><tr><td>");

				// A peak above the allocated size is only logged; the table still shows both
				// figures.
				if (heapStats.getYoungGenSize() < heapStats.getPeakYoungGenSize()) {
					s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
							+ " - Young");
				}
				if (heapStats.getOldGenSize() < heapStats.getPeakOldGenSize()) {
					s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
							+ " - old");
				}

				// Humongous appears when either the allocated or the peak size is positive, unlike
				// perm and metaspace, which depend on the allocated size alone.
				if (heapStats.getHumongousGenSize() > 0 || heapStats.getPeakHumongousGenSize() > 0) {
					builder.append("Humongous ").append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getHumongousGenSize()))
							.append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getPeakHumongousGenSize()))
							.append("</td>")
							.append("</tr><tr><td>");
				}

				if (heapStats.getPermGenSize() > 0) {
					builder.append("Perm Generation ").append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getPermGenSize()))
							.append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getPeakPermGenSize()))
							.append("</td>")
							.append("</tr><tr><td>");
					if (heapStats.getPermGenSize() < heapStats.getPeakPermGenSize()) {
						s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
								+ " - perm");
					}
				}

				if (heapStats.getMetaSpaceSize() > 0) {
					builder.append("Meta Space ").append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getMetaSpaceSize()))
							.append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))
							.append("</td>")
							.append("</tr><tr><td>");
					if (heapStats.getMetaSpaceSize() < heapStats.getPeakMetaSpaceSize()) {
						s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
								+ " - meta");
					}
				}

				// A positive metaspace size labels the total Young + Old + Meta space and adds
				// metaspace. Otherwise perm is added, labelled Young + Old + Perm when perm is
				// positive and Total when it is zero. Example: an overall size of 1 GB with perm 0
				// gives a Total of 1 GB.
				if (heapStats.getMetaSpaceSize() > 0) {
					builder.append("Young + Old + Meta space").append("</td><td>")
							.append(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))
							.append("</td><td>")
							.append(BytesFormatter.toString(
									heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()));
					if (heapStats.getOverallSize() + heapStats.getMetaSpaceSize() < heapStats
							.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()) {
						s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
								+ " - total (meta)");
					}

				} else {
					if (heapStats.getPermGenSize() > 0) {
						builder.append("Young + Old + Perm").append("</td><td>");

					} else {
						builder.append("Total ").append("</td><td>");
					}
					builder.append(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getPermGenSize()))
							.append("</td><td>")
							.append(BytesFormatter.toString(
									heapStats.getPeakOverallSize() + heapStats.getPeakPermGenSize()));
					if (heapStats.getOverallSize() + heapStats.getPermGenSize() < heapStats
							.getPeakOverallSize() + heapStats.getPeakPermGenSize()) {
						s_logger.error(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage()
								+ " - total (perm)");
					}
				}

				// Closes the cell and row left open by whichever total branch ran.
				builder.append("</td>")
						.append("</tr>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	/**
	 * OOM_HTML adds a line break so that the widget appended after it starts on a new line.
	 */
	public static final String OOM = "Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.";
	public static final String OOM_HTML = OOM + "<br/>";

	/**
	 * Returns the danger icon when the result flags a memory leak, and an empty string otherwise.
	 */
	public static String toHighCPUIcon(GCAnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		if (result.isMemoryLeak()) {
			builder.append(danger());
		}
		return builder.toString();
	}

	
	/**
	 * A leak is logged as a business opportunity and returns the message plus a widget built from
	 * the request. Without a leak, the text notes that GC logs can diagnose only some kinds of
	 * OutOfMemoryError.
	 */
	public String toHighCPUContent(GCAnalysisResult result, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		if (result.isMemoryLeak()) {
			s_logger.info(BusinessOppurtunity.MEMORY_LEAK.logMessage());
			builder.append(OOM_HTML + BusinessOppurtunity.MEMORY_LEAK.widget(request));
			return builder.toString();
		}

		builder.append("No major memory leaks.")
				.append(newLine())
				.append(newLine())
				.append("(<b>Note:</b> there are <a target=\"_blank\" "
				+ "href=\"https://files.example/oom-flavours.pdf\"><u>8 flavours "
				+ "of OutOfMemoryErrors</u></a>. With GC Logs you can diagnose only 5 flavours of them"
				+ "(Java heap space, GC overhead limit exceeded, Requested array "
				+ "size exceeds VM limit, Permgen space, Metaspace). So in other words, "
				+ "your application could be still suffering from memory leaks, "
				+ "but need other tools to diagnose them, not just GC Logs.)");

		return builder.toString();
	}

	/**
	 * Null counts as false, so a missing flag reports that full GCs are not frequent.
	 */
	public String toFrequentGCContent(Boolean isFrequentFullGC) {
		StringBuilder builder = new StringBuilder();
		if (isFrequentFullGC != null && isFrequentFullGC) {
			builder.append("Full GCs are happening quite frequently in the application!! It will affect application's performance.")
					.append(smallWarning())
					.append(newLine());
			return builder.toString();
		}

		builder.append("Full GCs are not happening frequently");
		return builder.toString();
	}

	/**
	 * Writes one recommendation line per matching solution, in list order. Other solution kinds
	 * are skipped, and a repeated entry repeats its line. Null or empty input gives an empty
	 * string.
	 */
	public String toFrequentGCSolutionContent(List<DiamondSolutionProvider.Solution> solutions) {
		StringBuilder builder = new StringBuilder();
		if (solutions == null || solutions.size() == 0) {
			return builder.toString();
		}
		for (DiamondSolutionProvider.Solution solution : solutions) {
			switch (solution) {
			case INC_PERM_GEN:

				builder.append("Consider increasing your Perm Generation Size").append(smallRecommendation())
						.append(newLine());
				break;
			case INC_OLD_GEN:

				builder.append("Consider increasing your Old Generation Size").append(smallRecommendation())
						.append(newLine());
				break;
			case HEAP_DUMP_ANALYSIS:
				builder.append(
						"Do heap dump analysis. If you need assistance in doing heap analysis, reach to us. We can solve can memory problems")
						.append(smallRecommendation()).append(newLine());
				break;
			default:
				break;
			}
		}

		return builder.toString();

	}

	/**
	 * Returns null for an empty flag list or any exception, including a null log or null
	 * command-line flags.
	 */
	public static String getCommandLineString(GCLog gcLog) {
		try {
			List<String> rawStrings = gcLog.getCommandLineFlags().getRawStrings();
			if (rawStrings == null || rawStrings.size() == 0) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			for (String string : rawStrings) {

				builder = getCommandLineTags(string);
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on every "-X" and wraps each following piece in a span, escaping its text. Example:
	 * "java -Xmx1g -Xms1g" splits into "java ", "mx1g " and "ms1g", giving spans "-Xmx1g " and
	 * "-Xms1g". Text with no "-X" gives no spans.
	 */
	public static StringBuilder getCommandLineTags(String string) {
		StringBuilder builder = new StringBuilder();
		if (string == null || string.length() == 0) {
			return builder;
		}
		String[] parts = string.split("-X");
		// the first part is whatever precedes the first -X flag
		for (int i = 1; i < parts.length; i++) {

			builder.append("<span class=\"lables-string\">").append("-X").append(escapeHtml(parts[i])).append("</span>");
		}

		return builder;
	}

	/**
	 * Writes each property as escaped key=value followed by a line break, in the map's iteration
	 * order. A null value prints as the text null, because escapeHtml passes null through. An
	 * empty map, a null map or a failure gives null.
	 */
	public static String getCommandLineOthers(GCLog gcLog) {
		try {
			Map<String, String> otherProperties = gcLog.getCommandLineFlags().getMiscProperties();
			if (otherProperties == null || otherProperties.size() == 0) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			for (String key : otherProperties.keySet()) {

				builder.append(escapeHtml(key)).append("=").append(escapeHtml(otherProperties.get(key))).append(newLine());
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null passes through as null. The five characters that carry meaning in HTML text and
	 * attribute values become entities, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Sized to the input length; any entities make the text longer, and the builder grows to
		// hold them.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Reads the young-GC average, converts it with TimeUnitType.normalize into the requested unit
	 * and formats it for graphs. Any failure, such as missing stats, gives an empty string.
	 */
	public static String youngGCAvgTime(GCAnalysisResult result, TimeUnitType tu) {
		try {
			float youngGCAvgTimeInSeconds = result.getJVMHeapStats().getGCStats().getYoungGCAvgTime();
			return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(youngGCAvgTimeInSeconds, tu));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Same conversion and formatting as youngGCAvgTime, applied to the full-GC average.
	 */
	public static String fullGCAvgTime(GCAnalysisResult result, TimeUnitType tu) {
		try {
			float fullGCAvgTimeInSeconds = result.getJVMHeapStats().getGCStats().getFullGCAvgTime();
			return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(fullGCAvgTimeInSeconds, tu));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The cumulative variants follow the same normalize-and-format path, so a failure blanks only
	 * that one figure.
	 */
	public static String youngGCCumulativeTime(GCAnalysisResult result, TimeUnitType tu) {
		try {
			float youngGCCumTimeInSeconds = result.getJVMHeapStats().getGCStats().getYoungGCCumulativeTime();
			return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(youngGCCumTimeInSeconds, tu));
		} catch (Exception e) {
			return "";
		}
	}

	public static String fullGCCumulativeTime(GCAnalysisResult result, TimeUnitType tu) {
		try {
			float fullGCCumTimeInSeconds = result.getJVMHeapStats().getGCStats().getFullGCCumulativeTime();
			return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(fullGCCumTimeInSeconds, tu));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * HTML line break shared by the text builders in this class.
	 */
	public static String newLine() {
		return "<br/>";
	}

	/**
	 * startStrong and endStrong emit pre tags, while startEmphasis and endEmphasis emit bold tags.
	 */
	protected String endStrong() {
		return "</pre>";
	}

	protected String startStrong() {
		return "<pre>";
	}

	protected String endEmphasis() {
		return "</b>";
	}

	protected String startEmphasis() {
		return "<b>";
	}

	/**
	 * smallRecommendation and recommendation return the same 32-pixel image tag, as do warning and
	 * smallWarning, and danger and smallDanger. Each uses inline display so the icon sits within
	 * the surrounding text.
	 */
	protected String smallRecommendation() {
		return "<img src=\"assets/images/recommendation.jpg"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Recommendation\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

	protected String recommendation() {
		return "<img src=\"assets/images/recommendation.jpg"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Recommendation\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

	public static String warning() {
		return "<img src=\"assets/images/warning.png"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

	public static String danger() {
		return "<img src=\"assets/images/fire-anim.gif"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

	protected String smallWarning() {
		return "<img src=\"assets/images/warning.png"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

	public static String smallDanger() {
		return "<img src=\"assets/images/fire-anim.gif"
				+ "\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}

}
