/*
 * Maps a parsed GCLog to the log kind it reports itself to be, testing its flags in a fixed order.
 */
package com.renvalor.diamondgc.entity;

/** The kind of log a report came from; its name() is stored in gc_report.gc_log_type. */
public enum GCLogType {
    G1, CMS, SHENANDOAH, ZGC, IBM, IBM_OLD, ANDROID, JAVA9_UNIFIED, OTHER;

    /**
     * The first true check wins, so a log that answers true to several flags gets the earliest
     * one, e.g. Shenandoah before G1. Null input gives null, and no match gives OTHER.
     */
    public static GCLogType getGCLogType(GCLog gcLog) {
        if (gcLog == null) {
            return null;
        }
        if (gcLog.isShenandoahGCLog()) {
            return SHENANDOAH;
        }
        if (gcLog.isZGCLog()) {
            return ZGC;
        }
        if (gcLog.isG1GCLog()) {
            return G1;
        }
        if (gcLog.isCMSGCLog()) {
            return CMS;
        }
        if (gcLog.isIBMGCLog()) {
            return IBM;
        }
        if (gcLog.isIBMOldGCLog()) {
            return IBM_OLD;
        }
        if (gcLog.isAndroidGCLog()) {
            return ANDROID;
        }
        if (gcLog.isUnifiedGCLog()) {
            return JAVA9_UNIFIED;
        }
        return OTHER;
    }
}
