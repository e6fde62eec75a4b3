/*
 * Plain holder for per-state thread counts plus a total, filled and read through its setters and
 * getters with no logic of its own.
 */
package com.renvalor.runmetrics.entity;

public class ThreadStatsCount {

    /**
     * All counts are ints that default to 0, so a state that is never set reads as zero rather
     * than as unknown.
     */
    private int newStatCount;
    private int blockedCount;
    private int inNativeCount;
    private int terminatedCount;
    private int unabledDetermineCount;
    private int runnableCount;
    private int waitingCount;
    private int timedWaitingCount;

    /**
     * Set on its own and not derived from the fields above. Nothing here keeps it equal to their
     * sum, so a caller that changes one state count must update this value too.
     */
    private int totalThreadCount;

    public int getNewStatCount() {
        return newStatCount;
    }

    public void setNewStatCount(int newStatCount) {
        this.newStatCount = newStatCount;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

    public void setBlockedCount(int blockedCount) {
        this.blockedCount = blockedCount;
    }

    public int getInNativeCount() {
        return inNativeCount;
    }

    public void setInNativeCount(int inNativeCount) {
        this.inNativeCount = inNativeCount;
    }

    public int getTerminatedCount() {
        return terminatedCount;
    }

    public void setTerminatedCount(int terminatedCount) {
        this.terminatedCount = terminatedCount;
    }

    public int getUnabledDetermineCount() {
        return unabledDetermineCount;
    }

    public void setUnabledDetermineCount(int unabledDetermineCount) {
        this.unabledDetermineCount = unabledDetermineCount;
    }

    public int getRunnableCount() {
        return runnableCount;
    }

    public void setRunnableCount(int runnableCount) {
        this.runnableCount = runnableCount;
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public void setWaitingCount(int waitingCount) {
        this.waitingCount = waitingCount;
    }

    public int getTimedWaitingCount() {
        return timedWaitingCount;
    }

    public void setTimedWaitingCount(int timedWaitingCount) {
        this.timedWaitingCount = timedWaitingCount;
    }

    public int getTotalThreadCount() {
        return totalThreadCount;
    }

    /**
     * Accepts any int, including a negative value or one smaller than the per-state counts.
     */
    public void setTotalThreadCount(int totalThreadCount) {
        this.totalThreadCount = totalThreadCount;
    }
}
