package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.parser.GCParserType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds everything the parsers extract from one GC log. Most collections start out null and are
 * created on first add, so callers reading them through the getters must handle null.
 */
public class GCLog {
	private static final Logger s_logger = LogManager.getLogger(GCLog.class);
	// These fields will be set by parsers. Always validate the structure elements before using them.
	private GCParserType parserType;
	private long rawJVMDuration;
	private GCEventCalendar initialTimeStamp;
	private List<GCEvent> gcEvents;
	private boolean isNewLogInSameFile;
	private boolean isGCDurationGraph; // is it a GCDuration graph log
	private Calendar prevLogFileLastTimeStamp;
	private GCEventCalendar startTimeStamp;
	private GCEventCalendar endTimeStamp;
	private boolean isParsingComplete;

	/**
	 * Created eagerly, unlike most of the lists here, so getFailuresCount returns a non-null map
	 * unless it is replaced through the setter.
	 */
	private Map<GCCauseType, GCCauseData> failuresCount = new HashMap<GCCauseType, GCCauseData>();

	private boolean isG1GCLog;
	private boolean isCMSGCLog;
	private boolean isIBMGCLog;
	private boolean isIBMOldGCLog;
	private boolean isShenandoahGCLog;
	private boolean isZGCLog;
	private boolean isAndroidGCLog;
	private boolean isJava9multiLineGCLog;
	private boolean isUnifiedGCLog;

	private CommandLineFlags commandLineFlags;
	private long totalCreatedBytes;

	/**
	 * Created eagerly so addSafePoint works without a null check. Passing null to setSafePoints
	 * would make the next addSafePoint throw.
	 */
	private List<SafePoint> safePoints = new ArrayList<SafePoint>();
	
	private List<SimpleEvent> allocationStalls;
	private List<StringDedupEvent> stringDedupEvents = new ArrayList<>();

	private TenuringSummaryData tenuringSummaryData;
	private List<TenuringData> tenuringDatas;
	private long heapRegionSize;
	private boolean isMetaspaceUCCRPresent;
	private JStatMetrics jstatMetrics;
	
	/**
	 * ZGC, Shenandoah and Android GC logs carry heap info for only one generation.
	 */
	public boolean isSingleGeneration() {
		// The result depends only on these three flags. The other collector flags, such as G1 or
		// CMS, do not affect it.
		return isZGCLog || isAndroidGCLog || isShenandoahGCLog;
	}
	

	public void addGCEvent(GCEvent gcEvent) {
		if (gcEvents == null) {
			gcEvents = new ArrayList<>();
		}
		gcEvents.add(gcEvent);
	}

	// if you have to put a specific one statically at a specific place instead of serially
	public void setGCEvent(GCEvent gcEvent, int position) {
		if (gcEvents == null) {
			gcEvents = new ArrayList<>();
		}
		gcEvents.set(position, gcEvent);
	}

	// tenuring methods
	public void addTenuringData(TenuringData tenuringData) {
		// Created lazily, so getTenuringDatas returns null until the first entry is added.
		if (tenuringDatas == null)
			tenuringDatas = new ArrayList<TenuringData>();
		tenuringDatas.add(tenuringData);
	}

	// set other structures from Other Parameters structure after a successful parse
	public void setOParams(OtherParameters oParams) {
		if (oParams == null)
			return;
		this.setInitialTimeStamp(oParams.getInitialTimeStamp());
	}

	/**
	 * Unlike addGCEvent, this checks the event with GCEvent.isValidEvent first. A rejected event
	 * is only logged at info level, and the list is left as it was, not even created.
	 */
	public void evaluateAndAddGCEvent(GCEvent gcEvent) {
		// validate and add the event
		if (GCEvent.isValidEvent(gcEvent)) {
			if (gcEvents == null) {
				gcEvents = new ArrayList<GCEvent>();
			}
			gcEvents.add(gcEvent);
		} else {
			s_logger.info("Not a valid event");
		}
	}

	/**
	 * Gives one line per event. When no event has ever been added, the result is an empty string
	 * and not "null".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (gcEvents == null)
			return builder.toString();
		for (GCEvent gcEvent : gcEvents) {
			builder.append(gcEvent);
			builder.append("\n");
		}
		return builder.toString();
	}
	
	/**
	 * Created lazily, so getAllocationStalls returns null until a stall is added.
	 */
	public void addAllocationStall(SimpleEvent simpleEvent) {
		if (allocationStalls == null) {
			allocationStalls = new ArrayList<>();
		}
		allocationStalls.add(simpleEvent);
	}

	public void addStringDedupEvent(StringDedupEvent stringDedupEvent) {
		stringDedupEvents.add(stringDedupEvent);
	}

	public StringDedupEvent recentStringDedupEvent() {
		return stringDedupEvents.isEmpty() ? null : stringDedupEvents.get(stringDedupEvents.size() - 1);
	}


	/**
	 * @return the gcEvents
	 */
	public List<GCEvent> getGcEvents() {
		// May return null when nothing has been added. The live list is returned, so changes made
		// by the caller affect this log.
		return gcEvents;
	}

	/**
	 * @param gcEvents
	 *            the gcEvents to set
	 */
	public void setGcEvents(List<GCEvent> gcEvents) {
		this.gcEvents = gcEvents;
	}

	/**
	 * @return the initial timestamp
	 */
	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}

	/**
	 * @return the isNewLogInSameFile
	 */
	public boolean isNewLogInSameFile() {
		return isNewLogInSameFile;
	}

	/**
	 * @return the prevLogFileLastTimeStamp
	 */
	public Calendar getPrevLogFileLastTimeStamp() {
		return prevLogFileLastTimeStamp;
	}

	/**
	 * @param when
	 *            initial timestamp
	 */
	public void setInitialTimeStamp(GCEventCalendar when) {
		this.initialTimeStamp = when;
	}

	/**
	 * @param isNewLogInSameFile
	 *            the isNewLogInSameFile to set
	 */
	public void setNewLogInSameFile(boolean isNewLogInSameFile) {
		this.isNewLogInSameFile = isNewLogInSameFile;
	}

	/**
	 * @param prevLogFileLastTimeStamp
	 *            the prevLogFileLastTimeStamp to set
	 */
	public void setPrevLogFileLastTimeStamp(Calendar prevLogFileLastTimeStamp) {
		this.prevLogFileLastTimeStamp = prevLogFileLastTimeStamp;
	}

	/**
	 * @return the failuresCount
	 */
	public Map<GCCauseType, GCCauseData> getFailuresCount() {
		return failuresCount;
	}

	/**
	 * @param failuresCount
	 *            the failuresCount to set
	 */
	public void setFailuresCount(Map<GCCauseType, GCCauseData> failuresCount) {
		this.failuresCount = failuresCount;
	}

	/**
	 * @return the isG1GCLog
	 */
	public boolean isG1GCLog() {
		return isG1GCLog;
	}

	/**
	 * @param isG1GC
	 *            the isG1GCLog to set
	 */
	public void setG1GCLog(boolean isG1GC) {
		this.isG1GCLog = isG1GC;
	}

	/**
	 * @return the isShenandoahGCLog
	 */
	public boolean isShenandoahGCLog() {
		return isShenandoahGCLog;
	}

	/**
	 * @param isShenandoah
	 *            set isShenandoahGCLog
	 */
	public void setShenandoahGCLog(boolean isShenandoah) {
		this.isShenandoahGCLog = isShenandoah;
	}

	/**
	 * @return the isAndroidGCLog
	 */
	public boolean isAndroidGCLog() {
		return isAndroidGCLog;
	}

	/**
	 * @param isAndroid
	 *            set isAndroidGCLog
	 */
	public void setAndroidGCLog(boolean isAndroid) {
		this.isAndroidGCLog = isAndroid;
	}

	/**
	 * @return the commandLineFlags
	 */
	public CommandLineFlags getCommandLineFlags() {
		return commandLineFlags;
	}

	/**
	 * @param commandLineFlags
	 *            the commandLineFlags to set
	 */
	public void setCommandLineFlags(CommandLineFlags commandLineFlags) {
		this.commandLineFlags = commandLineFlags;
	}

	/**
	 * @return the tenuringSummaryData
	 */
	public TenuringSummaryData getTenuringSummaryData() {
		return tenuringSummaryData;
	}

	/**
	 * @param tenuringSummaryData
	 *            the tenuringSummaryData to set
	 */
	public void setTenuringSummaryData(TenuringSummaryData tenuringSummaryData) {
		this.tenuringSummaryData = tenuringSummaryData;
	}

	/**
	 * @return the tenuringDatas
	 */
	public List<TenuringData> getTenuringDatas() {
		return tenuringDatas;
	}

	/**
	 * @param tenuringDatas
	 *            the tenuringDatas to set
	 */
	public void setTenuringDatas(List<TenuringData> tenuringDatas) {
		this.tenuringDatas = tenuringDatas;
	}

	/**
	 * @param safePoint
	 *            add safepoint data
	 */
	public void addSafePoint(final SafePoint safePoint) {
		this.safePoints.add(safePoint);
	}

	/**
	 * @return the List of SafePoints
	 */
	public List<SafePoint> getSafePoints() {
		return this.safePoints;
	}

	/**
	 * @param safePoints
	 *            the SafePoints data to set
	 */
	public void setSafePoints(final List<SafePoint> safePoints) {
		this.safePoints = safePoints;
	}

	/**
	 * @return IBM GC Log
	 */
	public boolean isIBMGCLog() {
		return isIBMGCLog;
	}

	/**
	 * @param isIBMGCLog
	 *            IBM GC Log to set
	 */
	public void setIBMGCLog(final boolean isIBMGCLog) {
		this.isIBMGCLog = isIBMGCLog;
	}

	/**
	 * @return IBMOldGCLog Log
	 */
	public boolean isIBMOldGCLog() {
		return isIBMOldGCLog;
	}

	/**
	 * @param isIBMOldGCLog
	 *            IBM GC Log to set
	 */
	public void setIBMOldGCLog(final boolean isIBMOldGCLog) {
		this.isIBMOldGCLog = isIBMOldGCLog;
	}

	/**
	 * @return Java 9 multiline GC log
	 */
	public boolean isJava9MultiLineGCLog() {
		return isJava9multiLineGCLog;
	}

	/**
	 * @param isJava9GCLog
	 *            Java 9 multiline GC Log to set
	 */
	public void setJava9MultiLineGCLog(final boolean isJava9GCLog) {
		this.isJava9multiLineGCLog = isJava9GCLog;
	}

	public long getHeapRegionSize() {
		return heapRegionSize;
	}

	public void setHeapRegionSize(long heapRegionSize) {
		this.heapRegionSize = heapRegionSize;
	}

	public boolean isCMSGCLog() {
		return isCMSGCLog;
	}

	public void setCMSGCLog(boolean isCMSGCLog) {
		this.isCMSGCLog = isCMSGCLog;
	}

	/**
	 * @return the ZGC isZGCLog
	 */
	public boolean isZGCLog() {
		return isZGCLog;
	}

	/**
	 * @param isZGCLog
	 *            the isZGCLog to set
	 */
	public void setZGCLog(boolean isZGCLog) {
		this.isZGCLog = isZGCLog;
	}

	/**
	 * @param isUnifiedGCLog
	 *            the isUnifiedGCLog to set
	 */
	public void setUnifiedGCLog(boolean isUnifiedGCLog) {
		this.isUnifiedGCLog = isUnifiedGCLog;
	}

	/**
	 * @return the isUnifiedGCLog
	 */
	public boolean isUnifiedGCLog() {
		return isUnifiedGCLog;
	}

	/**
	 * @return the endTimeStamp
	 */
	public GCEventCalendar getEndTimeStamp() {
		return endTimeStamp;
	}

	/**
	 * @param endTimeStamp
	 *            the endTimeStamp to set
	 */
	public void setEndTimeStamp(GCEventCalendar endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	/**
	 * @return the startTimeStamp
	 */
	public GCEventCalendar getStartTimeStamp() {
		return startTimeStamp;
	}

	/**
	 * @param startTimeStamp
	 *            the startTimeStamp to set
	 */
	public void setStartTimeStamp(GCEventCalendar startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public long getTotalCreatedBytes() {
		return totalCreatedBytes;
	}

	public void setTotalCreatedBytes(long totalCreatedBytes) {
		this.totalCreatedBytes = totalCreatedBytes;
	}

	/**
	 * Returns null until a parser type has been set. The value is always taken from the parser
	 * type and never stored here.
	 */
	public TimestampType getTimestampType() {
		TimestampType timestampType = null;
		if (parserType != null) {
			timestampType = parserType.getTimestampType();
		}
		return timestampType;
	}


	public boolean isParsingComplete() {
		return isParsingComplete;
	}


	public void setParsingComplete(boolean isParsingComplete) {
		this.isParsingComplete = isParsingComplete;
	}


	public long getRawJVMDuration() {
		return rawJVMDuration;
	}


	public void setRawJVMDuration(long rawJVMDuration) {
		this.rawJVMDuration = rawJVMDuration;
	}



	public GCParserType getParserType() {
		return parserType;
	}


	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}


	public List<SimpleEvent> getAllocationStalls() {
		return allocationStalls;
	}


	public void setAllocationStalls(List<SimpleEvent> allocationStalls) {
		this.allocationStalls = allocationStalls;
	}


	public boolean isMetaspaceUCCRPresent() {
		return isMetaspaceUCCRPresent;
	}


	public void setMetaspaceUCCRPresent(boolean isMetaspaceUCCRPresent) {
		this.isMetaspaceUCCRPresent = isMetaspaceUCCRPresent;
	}


	public boolean isGCDurationGraph() {
		return isGCDurationGraph;
	}


	public void setGCDurationGraph(boolean isGCDurationGraph) {
		this.isGCDurationGraph = isGCDurationGraph;
	}


	public JStatMetrics getJstatMetrics() {
		return jstatMetrics;
	}


	public void setJstatMetrics(JStatMetrics jstatMetrics) {
		this.jstatMetrics = jstatMetrics;
	}

}
