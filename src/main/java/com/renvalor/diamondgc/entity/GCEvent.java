/*
 * Holds one garbage-collection event as a mutable record: when it happened, its type and subtype,
 * per-generation heap sizes, times, and an optional collector-specific detail object. Callers fill
 * the generation sizes, through setters or the additive addYoungGenSize overloads, and then call
 * saveOverallHeapSize, which sums them into overallSize; getRelcaimedBytes and the validity checks
 * read that derived value afterwards. Times go into the inherited gcTime, either merged by
 * addGCTime or completed by one of the saveGCTimeAs methods. The static isValidEvent and
 * isG1GCEventValid checks decide whether a filled-in event carries enough data to keep.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCEvent extends SimpleEvent implements Comparable, Cloneable {
    /**
     * Used only by copy, to report a failed clone.
     */
    private static final Logger s_logger = LogManager.getLogger(GCEvent.class);

    private Calendar when; // time when the event occurred
    private String timeZoneStr; // time zone of the event time
    private GCEventDateFormat whenFormat; // date format the event time was given in
    private GCCycleType cycleType; // GC cycle type
    private Boolean isTimestampReset; // true if the GC timestamp was reset

    private GCEventType gcType;
    private String androidGCType;
    private GCEventSubType gcSubType; // e.g. G1 concurrent mark, G1 remark, full GC
    /**
     * Named like its type; getGCEventDetail checks it before the other detail objects.
     */
    private ZDetail ZDetail; // additional details for Z events
    private ShenandoahDetail shenandoahDetail; // additional details for ShenandoahGC events
    private G1Detail g1Detail; // additional details for G1GC events
    private CMSDetail cmsDetail;

    /**
     * May hold a G1EventHeapSize when it was set through the G1 overload of addYoungGenSize.
     */
    private EventHeapSize youngGenSize;
    private EventHeapSize oldGenSize;
    private EventHeapSize permGenSize;
    private EventHeapSize metaSpaceSize;
    /**
     * Either set directly or rebuilt by saveOverallHeapSize; a later change to a generation size
     * does not update it.
     */
    private EventHeapSize overallSize;
    /**
     * Not part of the start, end or allocated totals.
     */
    private EventHeapSize humongousSize;
    private UCCR metaSpaceUCCR;

    private Long createdObjectsSize; // size of created objects
    private Long promotedObjectsSize; // size of objects promoted to the tenured space

    /**
     * Kept apart from gcTime; addGCTime and the saveGCTimeAs methods do not touch it.
     */
    private GCTime transientTime;

    private GCCauseType gcCauseType; // e.g. Allocation Failure, G1 Evacuation Pause, System.gc()

    /**
     * Requires both a non-null overallSize and some data inside it; an empty EventHeapSize counts
     * as invalid.
     */
    public boolean isOverallSizeValid() {
        if (overallSize != null && overallSize.isAnyDataPresent()) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("When: " + (when != null ? when.getTime() : "null"));
        sb.append(" type: " + gcType);
        sb.append(" Young: " + youngGenSize);
        sb.append(" old: " + oldGenSize);
        sb.append(" humongous: " + humongousSize);
        sb.append(" Perm: " + permGenSize);
        sb.append(" metaspace: " + metaSpaceSize);
        sb.append(" Overall: " + overallSize);
        sb.append(" Time: " + this.gcTime);

        return sb.toString();
    }

    /**
     * Treats the whole real time as pause time and fills only missing values. Example: real 0.05,
     * STW null, concurrent null gives STW 0.05 and concurrent 0. No-op when gcTime is null, and
     * any exception is swallowed, which can leave the time half-filled.
     */
    public void saveGCTimeAsSTWTime() {
        try {
            if (this.gcTime == null) {
                return;
            }
            if (this.gcTime.getSTWTime() == null) {
                this.gcTime.setSTWTime(this.gcTime.getRealTime());
            }
            if (this.gcTime.getConcurrentTime() == null) {
                this.gcTime.setConcurrentTime(0f);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of saveGCTimeAsSTWTime: with STW and concurrent both null and real 0.05, STW becomes
     * 0 and concurrent becomes 0.05. Values already set are kept.
     */
    public void saveGCTimeAsConcurrentTime() {
        try {
            if (this.gcTime == null) {
                return;
            }
            if (this.gcTime.getSTWTime() == null) {
                this.gcTime.setSTWTime(0f);
            }
            if (this.gcTime.getConcurrentTime() == null) {
                this.gcTime.setConcurrentTime(this.gcTime.getRealTime());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sums young, old, perm and metaspace, so it must run after those are set. Example: young 100
     * to 20 and old 300 to 310 give overall 400 to 330.
     */
    public void saveOverallHeapSize() {
        overallSize = new EventHeapSize(totalStartHeapSize(), totalEndHeapSize(), totalAllocatedHeapSize());
    }

    /**
     * Absent generations, or generations with a null start, add nothing, so an event with no sizes
     * totals 0, which isValidEvent reads as no heap data.
     */
    public Long totalStartHeapSize() {
        Long size = new Long(0);
        if (youngGenSize != null && youngGenSize.getStartHeapSize() != null) {
            size += youngGenSize.getStartHeapSize();
        }
        if (oldGenSize != null && oldGenSize.getStartHeapSize() != null) {
            size += oldGenSize.getStartHeapSize();
        }
        if (permGenSize != null && permGenSize.getStartHeapSize() != null) {
            size += permGenSize.getStartHeapSize();
        }
        if (metaSpaceSize != null && metaSpaceSize.getStartHeapSize() != null) {
            size += metaSpaceSize.getStartHeapSize();
        }

        return size;
    }

    /**
     * Same null-skipping sum as totalStartHeapSize, over end sizes.
     */
    public Long totalEndHeapSize() {
        Long size = new Long(0);
        if (youngGenSize != null && youngGenSize.getEndHeapSize() != null) {
            size += youngGenSize.getEndHeapSize();
        }
        if (oldGenSize != null && oldGenSize.getEndHeapSize() != null) {
            size += oldGenSize.getEndHeapSize();
        }
        if (permGenSize != null && permGenSize.getEndHeapSize() != null) {
            size += permGenSize.getEndHeapSize();
        }
        if (metaSpaceSize != null && metaSpaceSize.getEndHeapSize() != null) {
            size += metaSpaceSize.getEndHeapSize();
        }

        return size;
    }

    /**
     * Same pattern again, over allocated sizes; humongousSize is left out as in the other totals.
     */
    public Long totalAllocatedHeapSize() {
        Long size = new Long(0);
        if (youngGenSize != null && youngGenSize.getAllocatedSize() != null) {
            // Like the start and end totals, a generation with no allocated size adds
            // nothing to the sum.
            size += youngGenSize.getAllocatedSize();
        }
        if (oldGenSize != null && oldGenSize.getAllocatedSize() != null) {
            size += oldGenSize.getAllocatedSize();
        }
        if (permGenSize != null && permGenSize.getAllocatedSize() != null) {
            size += permGenSize.getAllocatedSize();
        }
        if (metaSpaceSize != null && metaSpaceSize.getAllocatedSize() != null) {
            size += metaSpaceSize.getAllocatedSize();
        }

        return size;
    }

    /**
     * Start minus end of overallSize, for example 400 - 330 = 70; the result is negative when the
     * heap grew. Returns 0 when there is no overall size, but both start and end must be non-null
     * because the subtraction unboxes them.
     */
    public Long getRelcaimedBytes() {
        if (getOverallSize() == null) {
            return 0l;
        }
        return getOverallSize().getStartHeapSize() - getOverallSize().getEndHeapSize();
    }

    /**
     * The first time passed in is stored by reference, and later ones are merged into that same
     * object, so the caller's first GCTime instance is changed by later calls.
     */
    public void addGCTime(GCTime gt) {
        if (gt == null) {
            return;
        }
        if (gcTime == null) {
            gcTime = gt;
            return;
        }

        gcTime.addGCTime(gt);
    }

    /**
     * The first size is stored as given; each later one is combined with the current value by
     * GCUtil.add, and the result replaces it.
     */
    public void addYoungGenSize(final EventHeapSize s) {
        if (s == null) {
            return;
        }
        if (youngGenSize == null) {
            youngGenSize = s;
            return;
        }
        youngGenSize = GCUtil.add(youngGenSize, s);
    }

    /**
     * The cast assumes any earlier young size also came in as a G1EventHeapSize; mixing this
     * overload with the plain one after a plain size was stored throws ClassCastException.
     */
    public void addYoungGenSize(final G1EventHeapSize s) {
        if (s == null) {
            return;
        }
        if (youngGenSize == null) {
            youngGenSize = s;
            return;
        }
        youngGenSize = GCUtil.add(((G1EventHeapSize) youngGenSize), s);
    }

    /**
     * Returns the first non-null detail in the order Z, Shenandoah, G1, CMS, or null when none is
     * set, so calling one getOrCreate method decides which detail this returns.
     */
    public GCEventDetail getGCEventDetail() {
        if (ZDetail != null) {
            return ZDetail;
        } else if (shenandoahDetail != null) {
            return shenandoahDetail;
        } else if (g1Detail != null) {
            return g1Detail;
        } else if (cmsDetail != null) {
            return cmsDetail;
        }

        return null;
    }

    public Calendar getWhen() {
        return when;
    }

    public void setWhen(Calendar when) {
        this.when = when;
    }

    public Boolean getIsTimestampReset() {
        return isTimestampReset;
    }

    public void setIsTimestampReset(Boolean isTimestampReset) {
        this.isTimestampReset = isTimestampReset;
    }

    /**
     * A null argument leaves every time field unchanged. Otherwise calendar, format and zone are
     * copied together, so they stay consistent, unlike setWhen(Calendar), which updates only the
     * calendar.
     */
    public void setWhen(GCEventCalendar gcEventWhen) {
        if(gcEventWhen == null){
            return;
        }
        this.gcEventWhen = gcEventWhen;
        this.when = gcEventWhen.getWhen();
        this.whenFormat = gcEventWhen.getDateFormat();
        this.timeZoneStr = gcEventWhen.getTimeZoneStr();
    }
    
    @Override
    public GCEventCalendar getGcEventWhen() {
        return gcEventWhen;
    }

    /**
     * Same field as getGcType; the two accessor pairs are interchangeable.
     */
    public GCEventType getGcEventType() {
        return gcType;
    }

    public void setGcEventType(GCEventType gcEventType) {
        this.gcType = gcEventType;
    }

    public GCTime getGcTime() {
        return gcTime;
    }

    public void setGcTime(GCTime gcTime) {
        this.gcTime = gcTime;
    }

    public GCEventType getGcType() {
        return gcType;
    }

    public void setGcType(GCEventType gcType) {
        this.gcType = gcType;
    }

    public EventHeapSize getYoungGenSize() {
        return youngGenSize;
    }

    public void setYoungGenSize(EventHeapSize yGenSize) {
        this.youngGenSize = yGenSize;
    }

    public EventHeapSize getOldGenSize() {
        return oldGenSize;
    }

    public void setOldGenSize(EventHeapSize oldGenSize) {
        this.oldGenSize = oldGenSize;
    }

    public EventHeapSize getPermGenSize() {
        return permGenSize;
    }

    public void setPermGenSize(EventHeapSize permGenSize) {
        this.permGenSize = permGenSize;
    }

    public EventHeapSize getMetaSpaceSize() {
        return metaSpaceSize;
    }

    public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
        this.metaSpaceSize = metaSpaceSize;
    }

    public EventHeapSize getOverallSize() {
        return overallSize;
    }

    public void setOverallSize(EventHeapSize overallSize) {
        this.overallSize = overallSize;
    }

    /**
     * False when whenFormat is null as well as for non-absolute formats.
     */
    public Boolean isWhenAbsolute() {
        return whenFormat == GCEventDateFormat.ABSOLUTE;
    }

    public String getTimeZoneStr() {
        return timeZoneStr;
    }

    public void setTimeZoneStr(String timeZoneId) {
        this.timeZoneStr = timeZoneId;
    }

    public GCEventDateFormat getWhenFormat() {
        return whenFormat;
    }

    public void setWhenFormat(GCEventDateFormat whenFormat) {
        this.whenFormat = whenFormat;
    }

    // Equal only when hash codes match, otherwise always "less than"
    @Override
    public int compareTo(Object obj) {
        // The argument must be non-null, because its hashCode is called; the result is never
        // positive.
        if (obj.hashCode() == this.hashCode()) {
            return 0;
        }
        return -1;
    }

    /**
     * Rejects an event only when all four signs of data are missing: an event with no sizes but a
     * gcTime still passes.
     */
    public static boolean isValidEvent(GCEvent event) {
        if (event == null) {
            return Boolean.FALSE;
        }
        if (event.totalStartHeapSize() == 0 && event.totalEndHeapSize() == 0 && event.isOverallSizeValid() == Boolean.FALSE && event.getGcTime() == null) {// GC event with no heap sizes and no time is invalid
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Stricter than isValidEvent for ordinary events, because a time alone does not save an event
     * without sizes. Example: a young pause with gcTime but no sizes fails here yet passes
     * isValidEvent. Concurrent mark and region scan pass with no data at all.
     */
    public static boolean isG1GCEventValid(GCEvent event) {
        if (event == null) {
            return Boolean.FALSE;
        }
        // check if G1 concurrent cycle
        if (event.getGCEventSubType() != null && (event.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_MARK || event.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_REGION_SCAN)) {
            return Boolean.TRUE;
        }
        // check if is a G1 remark, string deduplication or full GC event with a time
        else if (event.getGCEventSubType() != null && (event.getGCEventSubType() == GCEventSubType.G1_REMARK || event.getGCEventSubType() == GCEventSubType.G1_STRING_DEDUPLICATION
                || event.getGCEventSubType() == GCEventSubType.FULL_GC) && event.getGcTime() != null) {
            return Boolean.TRUE;
        }
        //check if is rest of regular event that don't have these fields as zero
        if (event.totalStartHeapSize() == 0 && event.totalEndHeapSize() == 0 && event.getOverallSize() == null) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Failures are logged and turned into null, so callers must check the result.
     */
    public GCEvent copy() {
        try {
            return (GCEvent) clone();
        } catch (Exception e) {
            s_logger.error("Failed to clone: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public Long getCreatedObjectsSize() {
        return createdObjectsSize;
    }

    public void setCreatedObjectsSize(Long createdObjectsSize) {
        this.createdObjectsSize = createdObjectsSize;
    }

    public Long getPromotedObjectsSize() {
        return promotedObjectsSize;
    }

    public void setPromotedObjectsSize(Long promotedObjectsSize) {
        this.promotedObjectsSize = promotedObjectsSize;
    }

    public GCEventSubType getGCEventSubType() {
        return gcSubType;
    }

    public void setGCEventSubType(GCEventSubType gcSubType) {
        this.gcSubType = gcSubType;
    }

    public String getAndroidGCType() {
        return androidGCType;
    }

    public void setAndroidGCType(String androidGCType) {
        this.androidGCType = androidGCType;
    }

    public ShenandoahDetail getShenandoahDetail() {
        return shenandoahDetail;
    }

    public void setShenandoahDetail(ShenandoahDetail shenandoahDetail) {
        this.shenandoahDetail = shenandoahDetail;
    }

    /**
     * Lazily creates the detail once; later calls return the same instance. Creating it makes
     * getGCEventDetail return it ahead of any other detail.
     */
    public com.renvalor.diamondgc.entity.z.ZDetail getOrCreateZDetail() {
        if (this.ZDetail != null) {
            return getZDetail();
        }
        this.ZDetail = new com.renvalor.diamondgc.entity.z.ZDetail();
        return getZDetail();
    }

    /**
     * Same lazy pattern; this one is returned by getGCEventDetail only when no Z detail exists.
     */
    public ShenandoahDetail getOrCreateShenandoahDetail() {
        if (this.shenandoahDetail != null) {
            return getShenandoahDetail();
        }
        this.shenandoahDetail = new ShenandoahDetail();
        return getShenandoahDetail();
    }

    /**
     * Same lazy pattern; ranked below Z and Shenandoah in getGCEventDetail.
     */
    public G1Detail getOrCreateG1Detail() {
        if (this.g1Detail != null) {
            return getG1Detail();
        }
        this.g1Detail = new G1Detail();
        return getG1Detail();
    }

    /**
     * Same lazy pattern; ranked last in getGCEventDetail.
     */
    public CMSDetail getOrCreateCMSDetail() {
        if (this.cmsDetail != null) {
            return getCMSDetail();
        }
        this.cmsDetail = new CMSDetail();
        return getCMSDetail();
    }

    /**
     * getCMSDetail and getCmsDetail read the same field.
     */
    public CMSDetail getCMSDetail() {
        return cmsDetail;
    }

    public CMSDetail getCmsDetail() {
        return cmsDetail;
    }

    public void setCmsDetail(CMSDetail cmsDetail) {
        this.cmsDetail = cmsDetail;
    }

    public EventHeapSize getHumongousSize() {
        return humongousSize;
    }

    public void setHumongousSize(EventHeapSize humongousSize) {
        this.humongousSize = humongousSize;
    }

    public G1Detail getG1Detail() {
        return g1Detail;
    }

    public void setG1Detail(G1Detail g1Detail) {
        this.g1Detail = g1Detail;
    }

    public GCCauseType getGCCauseType() {
        return gcCauseType;
    }

    public void setGCCauseType(GCCauseType gcCauseType) {
        this.gcCauseType = gcCauseType;
    }

    public GCTime getTransientTime() {
        return transientTime;
    }

    public void setTransientTime(GCTime transientTime) {
        this.transientTime = transientTime;
    }

    public ZDetail getZDetail() {
        return ZDetail;
    }

    public void setZDetail(ZDetail zDetail) {
        this.ZDetail = zDetail;
    }

    public GCCycleType getCycleType() {
        return cycleType;
    }

    public void setCycleType(GCCycleType cycleType) {
        this.cycleType = cycleType;
    }

    public UCCR getMetaSpaceUCCR() {
        return metaSpaceUCCR;
    }

    public void setMetaSpaceUCCR(UCCR metaSpaceUCCR) {
        this.metaSpaceUCCR = metaSpaceUCCR;
    }
}
