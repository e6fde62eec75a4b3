/*
 * Holds the figures of one string deduplication block in a nested ExecDetail. The ExecDetail is
 * created with the event and handed out by getTotalExecDetail, so callers fill it in place through
 * its setters.
 */
package com.renvalor.diamondgc.entity.g1;

/** One G1 string deduplication statistics block ("Total Exec", "Deduplicated", "Inspected"). */
public class StringDedupEvent {
    /**
     * Final and created eagerly, so getTotalExecDetail never returns null, and every call returns
     * the same object.
     */
    private final ExecDetail totalExecDetail = new ExecDetail();

    public ExecDetail getTotalExecDetail() {
        return totalExecDetail;
    }

    public static class ExecDetail {
        private long execCount;
        private float execTime;
        private long deduplicatedCount;
        private float deDuplicatedSize;
        private float deduplicatedPercentage;
        private long inspectedCount;

        public void setExecCount(long execCount) { this.execCount = execCount; }
        public void setExecTime(float execTime) { this.execTime = execTime; }
        public void setDeduplicatedCount(long count) { this.deduplicatedCount = count; }
        public void setDeDuplicatedSize(float sizeKb) { this.deDuplicatedSize = sizeKb; }
        public void setDeduplicatedPercentage(float percentage) { this.deduplicatedPercentage = percentage; }
        public void setInspectedCount(long inspectedCount) { this.inspectedCount = inspectedCount; }
    }
}
