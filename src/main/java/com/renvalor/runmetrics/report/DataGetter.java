/*
 * Turns a RunReport into display-ready strings, lists and HTML fragments for a report page
 * covering GC, thread and heap results. Each getter walks a chain of calls into the report inside
 * try/catch, so a null link or any other exception yields a fallback value ("n/a", "", null, zero,
 * false or an empty list) instead of an exception. getThreadStatsCount tallies thread states from
 * the first thread dump report, and buildAllThreadBlocks feeds those counts through the static
 * build*Block methods in a fixed order. Those methods share one static map holding three
 * StringBuilders (HTML panels, chart data points, chart colors) that each step appends to. The
 * chain holds a lock on the class and its result is copied out, because the next run clears the
 * shared map.
 */
package com.renvalor.runmetrics.report;

import com.renvalor.diamondgc.api.pojo.Group;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.runmetrics.entity.RunReport;
import com.renvalor.runmetrics.entity.ThreadStatsCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances hold one report and read from it on every call; nothing is cached, so each getter
 * reflects the report's current contents.
 */
public class DataGetter {
    /**
     * Fallback text from the GC KPI getters; most other string getters fall back to an empty
     * string instead.
     */
    public static final String NA = "n/a";
    public static final String MS = " ms";
    public static final String DASH = " - ";
    public static final String SECONDS = "Secs";
    /**
     * Font size of the large count number in every thread-state panel.
     */
    public static final String FT_FONT_SIZE = "30px";
    /**
     * Keys of the shared thread-section map; each build*Block step writes all three together, so a
     * non-empty map always holds each of them.
     */
    public static final String THREAD_BLOCKS = "threadBlocks";
    public static final String THREAD_GRAPH_VALUES = "threadGraphValues";
    /**
     * The value keeps its odd capitalisation, and buildRunnableBlock writes this same literal
     * rather than the constant, so both places must change together or the lookups miss.
     */
    public static final String THREAD_COLORS = "graphCOlors";
    /**
     * Source of every getter's data; set once by the constructor and never reassigned.
     */
    private RunReport runReport;
    /**
     * Static, so one map is shared by every instance and every thread; buildRunnableBlock empties
     * it and the later build*Block steps fill it.
     */
    static Map<String, StringBuilder> threadSectionData = new HashMap<>();

    public DataGetter(RunReport report) {
        // No null check here; with a null report every getter takes its catch branch and returns
        // its fallback.
        runReport = report;
    }

    /*** GC ****/

    public String getGCThroughput() {
        try {
            // Appends a percent sign to the throughput value; a null anywhere along the chain
            // raises an exception that ends in "n/a".
            return runReport.getGcResponse().getGcKPI().getThroughputPercentage() + "%";
        } catch (Exception e) {
            return NA;
        }
    }

    public String getGCAvgPauseTime() {
        try {
            // The pause time is converted with floatValue before formatting, so a null pause time
            // throws and falls back to "n/a" instead of being formatted.
            return String.valueOf(DataFormatter.prettyTime(
                    runReport.getGcResponse().getGcKPI().getAveragePauseTime().floatValue()));
        } catch (Exception e) {
            return NA;
        }
    }

    public String getGCMaxPauseTime() {
        try {
            // Same path as the average pause time, applied to the maximum pause.
            return String.valueOf(DataFormatter.prettyTime(
                    runReport.getGcResponse().getGcKPI().getMaxPauseTime().floatValue()));
        } catch (Exception e) {
            return NA;
        }
    }

    public String getGCGraphURL() {
        try {
            // String.valueOf turns a null URL into the text "null", not the empty fallback; only a
            // null along the call chain yields "".
            return String.valueOf(runReport.getGcResponse().getGraphURL());
        } catch (Exception e) {
            return "";
        }
    }

    public List<Group> getGCDurationSummary() {
        try {
            // Returns null rather than an empty list on failure;
            // buildGCPauseDurationTimeRangesTable checks for that, and the other duration methods
            // let the resulting exception reach their own catch.
            return runReport.getGcResponse().getGcDurationSummary().getGroups();
        } catch (Exception e) {
            return null;
        }
    }

    public String getThreadGraphURL() {
        // Same handling as the GC graph URL: a null URL becomes "null", a broken chain becomes "".
        try {
            return String.valueOf(runReport.getThreadResponse().getGraphURL());
        } catch (Exception e) {
            return "";
        }
    }

    public List<ThreadDumpReport> getThreadDumpReportData() {
        try {
            // May return null; getThreadStatsCount treats null as "no data" and returns null
            // itself.
            return runReport.getThreadResponse().getThreadDumpReport();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isNew(ThreadsState threadState) {
        try {
            // Compares the dump entry's state with one ThreadState constant; a null entry or a
            // null state throws inside the try and yields false, so such entries match no state.
            // The seven is* methods below follow the same pattern with a different constant.
            if (!threadState.getThreadState().equals(ThreadState.NEW)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches BLOCKED entries; same null handling as isNew.
     */
    public boolean isBlocked(ThreadsState threadState) {

        try {
            if (!threadState.getThreadState().equals(ThreadState.BLOCKED)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isTerminated(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.TERMINATED)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches UNABLE_DETERMINE entries; same null handling as isNew.
     */
    public boolean isUnableDetermine(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.UNABLE_DETERMINE)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isRunnable(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.RUNNABLE)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isWaiting(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.WAITING)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches IN_NATIVE entries; same null handling as isNew.
     */
    public boolean isInNative(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.IN_NATIVE)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isTimedWaiting(ThreadsState threadState) {
        try {
            if (!threadState.getThreadState().equals(ThreadState.TIMED_WAITING)) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getThreadCount(ThreadsState threadState) {
        try {
            // A null entry counts as zero threads, so it adds nothing to any total.
            return threadState.getThreadCount();
        } catch (Exception e) {
            return 0;
        }
    }


    public int getThreadCountFromThreadReport(ThreadDumpReport threadReport) {
        try {
            // Total threads reported by one dump; a null report gives zero, which
            // getThreadStatsCount relies on when the first report is null.
            return threadReport.getThreadCount();
        } catch (Exception e) {
            return 0;
        }
    }

/*** HEAP ****/

    public String getTotalWastedMemory() {
        try {
            // Joins the size and the percentage with one space; only a null along the call chain
            // gives ""; a null leaf value is concatenated as the text null.
            return runReport.getHeapResponse().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getTotalSize() {
        try {
            // Passed through as is; the string form comes from the heap response.
            return runReport.getHeapResponse().getTotalSize();
        } catch (Exception e) {
            return "";
        }
    }

    public String getObjectCount() {
        try {
            return runReport.getHeapResponse().getObjectCount();
        } catch (Exception e) {
            return "";
        }
    }

    public String getClassCount() {
        try {
            return runReport.getHeapResponse().getClassCount();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Not the same as getThreadCount(ThreadsState): this no-argument version reports the heap
     * response's thread count as a string.
     */
    public String getThreadCount() {
        try {
            return String.valueOf(runReport.getHeapResponse().getThreadCount());
        } catch (Exception e) {
            return "";
        }
    }

    public String getDuplicatePrimitiveArrays() {
        try {
            // Same "size percentage" pairing as getTotalWastedMemory, read from the duplicate
            // primitive arrays summary; the getter is called twice, so both halves come from
            // whatever it returns each time.
            return runReport.getHeapResponse().getDuplicatePrimitveArraysSummary().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getDuplicatePrimitveArraysSummary().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getIneficientObjectArrays() {
        try {
            return runReport.getHeapResponse().getInefficienctObjectArraysSummary().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getInefficienctObjectArraysSummary().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getDuplicateStrings() {
        try {
            return runReport.getHeapResponse().getDuplicateStringsSummary().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getDuplicateStringsSummary().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getInefficientCollections() {
        try {
            return runReport.getHeapResponse().getInefficienctCollectionsSummary().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getInefficienctCollectionsSummary().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getObectsWaitingForFinalization() {
        try {
            // Uses getSize and getPercentage rather than the wasted-memory getters of the other
            // summaries; the concatenation already yields a String, so String.valueOf only passes
            // it along.
            return String.valueOf(runReport.getHeapResponse().getObjectsWaitingFinalization().getSize() + " " +
                    runReport.getHeapResponse().getObjectsWaitingFinalization().getPercentage());
        } catch (Exception e) {
            return "";
        }
    }

    public String getInefficientPrimitiveArrays() {
        try {
            return runReport.getHeapResponse().getInefficienctPrimitiveArraysSummary().getWastedMemorySize() + " " +
                    runReport.getHeapResponse().getInefficienctPrimitiveArraysSummary().getWastedMemoryPercentage();

        } catch (Exception e) {
            return "";
        }
    }

    public String getDuplicatePrimitiveArrayGraphValues() {
        try {
            // Chart value for this category: the wasted-memory percentage with its final character
            // removed by removeLastChar.
            return removeLastChar(runReport.getHeapResponse().getDuplicatePrimitveArraysSummary().getWastedMemoryPercentage());

        } catch (Exception e) {
            return "";
        }
    }

    public String getInefficentObjectArrayGraphValues() {
        try {
            return removeLastChar(runReport.getHeapResponse().getInefficienctObjectArraysSummary().getWastedMemoryPercentage());

        } catch (Exception e) {
            return "";
        }
    }

    public String getDuplicateStringGraphValues() {
        try {
            return removeLastChar(runReport.getHeapResponse().getDuplicateStringsSummary().getWastedMemoryPercentage());
        } catch (Exception e) {
            return "";
        }
    }

    public String getObjectWaitingFinalizationGraphValues() {
        try {
            // Unlike the other graph values, the percentage is first cut to its last ';'-separated
            // segment by split, and only then loses its final character.
            return removeLastChar(split(runReport.getHeapResponse().getObjectsWaitingFinalization().getPercentage()));
        } catch (Exception e) {
            return "";
        }
    }

    public String getIneficientPrimitiveArrayGraphValues() {
        try {
            return removeLastChar(runReport.getHeapResponse().getInefficienctPrimitiveArraysSummary().getWastedMemoryPercentage());
        } catch (Exception e) {
            return "";
        }
    }

    public String getIneficientCollectionGraphValues() {
        try {
            return removeLastChar(runReport.getHeapResponse().getInefficienctCollectionsSummary().getWastedMemoryPercentage());
        } catch (Exception e) {
            return "";
        }
    }

    public String getHeapGraphURL() {
        try {
            // Same null-to-"null" behaviour as the other graph URLs.
            return String.valueOf(runReport.getHeapResponse().getGraphURL());
        } catch (Exception e) {
            return "";
        }
    }

    /*** HEAP ENDS****/

    public String removeLastChar(String str) {
        try {
            // Drops exactly one trailing character, e.g. "abc" becomes "ab"; an empty string makes
            // substring(0, -1) throw and a null throws too, both ending in "".
            return str.substring(0, str.length() - 1) ;
        }catch (Exception e) {
            return "";
        }
    }

    public String split (String str) {
        try {
            // Returns the text after the last ';', e.g. "a;b;c" gives "c"; with no ';' the whole
            // string comes back. String.split drops trailing empty parts, so "a;" gives "a", and
            // ";" gives an empty array whose index -1 throws and falls back to "".
            String arr[] = str.split(";");
            return arr[arr.length-1];
        }catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds HTML table rows, one per duration group, each with its range, its GC count and a
     * running cumulative percentage.
     */
    public String buildGCPauseDurationTimeRangesTable() {
        try {
            List<Group> gcDurationSummary = getGCDurationSummary();
            StringBuilder builder = new StringBuilder();
            // The builder exists before this check, but a missing summary returns "" here rather
            // than an empty builder's text.
            if (gcDurationSummary == null) return "";
            Iterator<Group> iterator = gcDurationSummary.iterator();


            // First pass sums every group's count so the second pass can express running totals as
            // shares of it.
            int totalGCCount = 0;
            while (iterator.hasNext()) {
                Group group = iterator.next();
                totalGCCount += group.getNumberOfGCs();
            }

            int runningCount = 0;
            iterator = gcDurationSummary.iterator();
            while (iterator.hasNext()) {
                Group group = iterator.next();
                runningCount += group.getNumberOfGCs();
                // Cumulative, not per group: with groups of 5, 3 and 2 GCs the total is 10 and the
                // rows show 50%, 80% and 100%. The cast makes the division float, so a total of
                // zero gives NaN instead of throwing.
                float percentage = (float) runningCount / totalGCCount * 100;

                // Rows are emitted in the summary's own order; the start and end of each range are
                // joined with DASH.
                builder.append("<tr>")
                        .append("<td align=\'center\'><span class=\'font18 font-wt-600\'>" + group.getStart() + DASH + group.getEnd() + "</span></td>")
                        .append("<td align=\'center\'><span class=\'font18 font-wt-600\'>" + group.getNumberOfGCs() + "</span></td>")
                        .append("<td align=\'center\'><span class=\'font18 font-wt-600\'>" + DataFormatter.decimalFormat(percentage, 3) + "% </span></td>")
                        .append("</tr>");
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Chart labels, each quoted with single quotes and suffixed with SECONDS, e.g. '0 - 1 Secs'
     * for a group starting at 0 and ending at 1.
     */
    public List<String> getDurationRange() {
        List<String> durationRange = new ArrayList<>();
        try {
            List<Group> gcDurationSummary = getGCDurationSummary();
            // A null summary makes iterator() throw, so the method returns the still-empty list
            // from the catch.
            Iterator<Group> iterator = gcDurationSummary.iterator();
            while (iterator.hasNext()) {
                Group group = iterator.next();
                durationRange.add("\'" + group.getStart().toString() + DASH + group.getEnd().toString() + " " + SECONDS + "\'");
            }
            // Reversed so the labels line up position by position with getDurationRangePercentage,
            // which reverses its list the same way.
            Collections.reverse(durationRange);
            return durationRange;
        } catch (Exception e) {
            return durationRange;
        }
    }


    /**
     * Per-group shares of all GCs, formatted to two decimals, in reverse summary order; failures
     * leave whatever has been added so far, usually nothing.
     */
    public List<String> getDurationRangePercentage() {
        List<String> durationRangePercentage = new ArrayList<>();
        try {
            List<Group> gcDurationSummary = getGCDurationSummary();
            Iterator<Group> iterator = gcDurationSummary.iterator();

            int totalGCCount = 0;
            while (iterator.hasNext()) {
                Group group = iterator.next();
                totalGCCount += group.getNumberOfGCs();
            }

            int runningCount = 0;
            iterator = gcDurationSummary.iterator();
            while (iterator.hasNext()) {
                Group group = iterator.next();
                runningCount += group.getNumberOfGCs();
                // Per group rather than cumulative: groups of 5, 3 and 2 give 50, 30 and 20, which
                // the reversal below turns into 20, 30, 50.
                float percentage = (float) group.getNumberOfGCs() * 100 / totalGCCount;
                String data = String.valueOf(DataFormatter.decimalFormat(percentage, 2));
                durationRangePercentage.add(data);
            }
            // Must stay in step with the reversal in getDurationRange, or labels and values pair
            // wrongly in the chart.
            Collections.reverse(durationRangePercentage);
            return durationRangePercentage;
        } catch (Exception e) {
            return durationRangePercentage;
        }
    }

    /**
     * Tallies thread counts per state from one thread dump report and packs them into a
     * ThreadStatsCount for buildAllThreadBlocks.
     */
    public ThreadStatsCount getThreadStatsCount() {
        int waitingCount, timedWaitingCount, runnableCount, newStateCount, blockedCount, inNativeCount, terminatedCount, unabledDetermineCount, totalThreadCount;
        waitingCount = timedWaitingCount = runnableCount = newStateCount = blockedCount = inNativeCount = terminatedCount = unabledDetermineCount = totalThreadCount = 0;
        ThreadStatsCount threadStatsCount = new ThreadStatsCount();

        try {
            List<ThreadDumpReport> threadDumpReportList = getThreadDumpReportData();
            // A missing list returns null, while an empty list returns a ThreadStatsCount with no
            // setter called; callers see two different results for "no data".
            if (threadDumpReportList == null) return null;
            Iterator<ThreadDumpReport> iterator = threadDumpReportList.iterator();
            if (!iterator.hasNext()) return threadStatsCount;
            // Only the first thread dump report is counted
            ThreadDumpReport threadReport = iterator.next();
            // A null first report skips the tally; the counts are still set, all zero, and the
            // total falls back to zero through getThreadCountFromThreadReport.
            if (threadReport != null) {
                // Each entry matches at most one is* check, so its count lands in one bucket; an
                // entry whose state matches none of the eight is counted nowhere. A null state
                // list throws here and returns the object with nothing set.
                for (ThreadsState threadState : threadReport.getThreadStates()) {
                    if (isNew(threadState)) { newStateCount += getThreadCount(threadState); }
                    if (isBlocked(threadState)) { blockedCount += getThreadCount(threadState); }
                    if (isInNative(threadState)) { inNativeCount += getThreadCount(threadState); }
                    if (isTerminated(threadState)) { terminatedCount += getThreadCount(threadState); }
                    if (isUnableDetermine(threadState)) { unabledDetermineCount += getThreadCount(threadState); }
                    if (isRunnable(threadState)) { runnableCount += getThreadCount(threadState); }
                    if (isWaiting(threadState)) { waitingCount += getThreadCount(threadState); }
                    if (isTimedWaiting(threadState)) { timedWaitingCount += getThreadCount(threadState); }
                }
            }

            threadStatsCount.setNewStatCount(newStateCount);
            threadStatsCount.setBlockedCount(blockedCount);
            threadStatsCount.setInNativeCount(inNativeCount);
            threadStatsCount.setRunnableCount(runnableCount);
            threadStatsCount.setTerminatedCount(terminatedCount);
            threadStatsCount.setTimedWaitingCount(timedWaitingCount);
            threadStatsCount.setUnabledDetermineCount(unabledDetermineCount);
            threadStatsCount.setWaitingCount(waitingCount);
            // The total is the report's own thread count, not the sum of the buckets, so the two
            // can differ; the chart percentages divide each bucket by this total.
            totalThreadCount += getThreadCountFromThreadReport(threadReport);
            threadStatsCount.setTotalThreadCount(totalThreadCount);
            return threadStatsCount;
        } catch (Exception e) {
            return threadStatsCount;
        }
    }

    /**
     * Runs the eight build*Block steps in a fixed order, each taking the three builders left in
     * the shared map by the step before, and returns a copy of the final map.
     */
    public Map<String, StringBuilder> buildAllThreadBlocks(ThreadStatsCount threadStatsCount) {
        Map<String, StringBuilder> threadData = new HashMap<>();
        // The lock is on the class because the map is static: two concurrent calls, even from
        // different instances, would otherwise clear and append to the same builders.
        synchronized (DataGetter.class) {
        try {

            // Must come first: it empties the shared map, so every chain starts without text from
            // an earlier report.
            threadData = buildRunnableBlock(threadStatsCount);
            // getThreadBlocks and its siblings hand over the builders stored in the map, so this
            // step appends to the runnable text in place; when runnable was zero and the map is
            // empty they hand over fresh empty builders.
            threadData = buildWaitingBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            threadData = buildTimedWaitingBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            threadData = buildBlockedBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            threadData = buildUnabledDeterminBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            threadData = buildNewStateBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            threadData = buildInNativeBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));

            // Terminated runs last because its data point and color are the only ones appended
            // without a trailing comma; placed earlier, the next entry would follow its closing
            // brace directly.
            threadData = buildTerminatedBlock(threadStatsCount, getThreadBlocks(threadData),
                    getThreadGraphValues(threadData), getThreadColors(threadData));
        } catch (Exception e) {
            // On failure the steps already done are kept; the error is printed and the partial map
            // is copied and returned.
            System.out.println("Error: " + e);
            return new HashMap<>(threadData);
        }
        // A new HashMap so the caller's map survives the next run's clear; the StringBuilder
        // values are the same objects, but a later run appends only to builders it creates itself.
        return new HashMap<>(threadData);
        }
    }

    /**
     * Starts the chain with fresh builders: the shared map is emptied first, so nothing of an
     * earlier report is carried over; with a zero runnable count it stays empty.
     */
    public static Map<String, StringBuilder> buildRunnableBlock(ThreadStatsCount threadStatsCount) {
        threadSectionData.clear();
        if (threadStatsCount.getRunnableCount() != 0) {
            // Three fresh builders begin the chain: panel HTML, chart data points and chart
            // colors; each later step appends to these same objects.
            StringBuilder ftBuilder = new StringBuilder("");
            StringBuilder graphValuesBuilder = new StringBuilder("");
            StringBuilder threadBlocksGraphColors = new StringBuilder("");

            String displayType = "panel panel-green";
            String imageType = "fa fa-gear fa-4x";
            String bgColor = "d35871";
            String iconColor = "white";
            // Every panel links with dumpId 1, as getThreadStatsCount counts only the first dump
            // report.
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.RUNNABLE + "&dumpId=" + dumpId + "' target='_blank'>";

            // One Bootstrap-style panel per state: icon on the left, count and label on the right
            // and a "View Details" line, all inside the link.
            ftBuilder.append(
                    "<div class='col-lg-6 col-md-6'>"
                    + anchorTag
                    + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                    + "<div class='panel-heading'>"
                    + "<div class='row'>"
                    + "<div class='col-xs-3'>"
                    + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                    + "</div>"
                    + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                    + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCount.getRunnableCount() + "</div>"
                    + "<div>Runnable</div>"
                    + "</div>"
                    + "</div>"
                    + "<div class='row'>"
                    + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                    + "</div>"
                    + "</div>"
                    + "</div>"
                    + "</a>"
                    + "</div>");


            // Data point in object-literal text, e.g. 6 runnable of 10 total gives "{name:
            // '<state>', y: 60}," with the state constant's string form as the name; the trailing
            // comma separates it from the next point.
            graphValuesBuilder.append("{" + "name: '" + ThreadState.RUNNABLE + "', " + "y: " + getPercentage(threadStatsCount.getRunnableCount(),
                    threadStatsCount.getTotalThreadCount()) + "},");
            // Colors are appended in the same order as data points, so the n-th color belongs to
            // the n-th point.
            threadBlocksGraphColors.append("'#" + bgColor + "',");

            // These literals equal THREAD_BLOCKS, THREAD_GRAPH_VALUES and THREAD_COLORS, which is
            // what lets the getThread* readers find the builders.
            threadSectionData.put("threadBlocks", ftBuilder);
            threadSectionData.put("threadGraphValues", graphValuesBuilder);
            threadSectionData.put("graphCOlors", threadBlocksGraphColors);
        }

        return threadSectionData;
    }

    /**
     * Appends the waiting panel, data point and color when the waiting count is non-zero; with a
     * zero count nothing changes and the map is returned as it came.
     */
    public static Map<String, StringBuilder> buildWaitingBlock(ThreadStatsCount threadStatsCount, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {
        if (threadStatsCount.getWaitingCount() != 0) {
            String displayType = "panel panel-yellow";
            String imageType = "fa fa-pause fa-3x";
            String bgColor = "00a99d";
            String iconColor = "white";
            String dumpId = "1";
            // Same link pattern as every other state, only the state value differs.
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.WAITING + "&dumpId=" + dumpId + "' target='_blank'>";
            blocks.append("<div class='col-lg-6 col-md-6'>"
                    + anchorTag
                    + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                    + "<div class='panel-heading'>"
                    + "<div class='row' style='margin-bottom: 6px;'>"
                    + "<div class='col-xs-3'>"
                    + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                    + "</div>"
                    + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                    + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCount.getWaitingCount() + "</div>"
                    + "<div>Waiting</div>"
                    + "</div>"
                    + "</div>"
                    + "<div class='row'>"
                    + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                    + "</div>"
                    + "</div>"
                    + "</div>"
                    + "</a>"
                    + "</div>");

            // Same data point format as the runnable step, using the waiting count against the
            // same total.
            graphValues.append("{" + "name: '" + ThreadState.WAITING + "', " + "y: " + getPercentage(threadStatsCount.getWaitingCount(),
                    threadStatsCount.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            // Clearing and re-putting stores the builders just appended to; when the map was
            // empty, because every earlier count was zero, this is where they first enter it.
            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }

        return threadSectionData;
    }


    /**
     * Same steps as buildWaitingBlock, for the timed-waiting count.
     */
    public static Map<String, StringBuilder> buildTimedWaitingBlock(ThreadStatsCount threadStatsCount, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {
        if (threadStatsCount.getTimedWaitingCount() != 0) {
            // Plain "panel" with no color class; the inline background color gives the panel its
            // look.
            String displayType = "panel";
            String imageType = "fa fa-clock-o fa-4x";
            String dumpId = "1";
            String bgColor = "f7931e";
            String iconColor = "white";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.TIMED_WAITING + "&dumpId=" + dumpId + "' target='_blank'>";
            blocks.append("<div class='col-lg-6 col-md-6'>"
                    + anchorTag
                    + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                    + "<div class='panel-heading'>"
                    + "<div class='row'>"
                    + "<div class='col-xs-3'>"
                    + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                    + "</div>"
                    + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                    + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCount.getTimedWaitingCount() + "</div>"
                    + "<div>Timed Waiting</div>"
                    + "</div>"
                    + "</div>"
                    + "<div class='row'>"
                    + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                    + "</div>"
                    + "</div>"
                    + "</div>"
                    + "</a>"
                    + "</div>");

            graphValues.append("{" + "name: '" + ThreadState.TIMED_WAITING + "', " + "y: " + getPercentage(threadStatsCount.getTimedWaitingCount(),
                    threadStatsCount.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }
        return threadSectionData;
    }


    /**
     * Same steps as buildWaitingBlock, for the blocked count.
     */
    public static Map<String, StringBuilder> buildBlockedBlock(ThreadStatsCount threadStatsCount, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {
        if (threadStatsCount.getBlockedCount() != 0) {
            String displayType = "panel panel-red";
            String imageType = "fa fa-lock fa-4x";
            String bgColor = "66c353";
            String iconColor = "white";
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.BLOCKED + "&dumpId=" + dumpId + "' target='_blank'>";


            blocks.append(
                    "<div class='col-lg-6 col-md-6'>"
                            + anchorTag
                            + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                            + "<div class='panel-heading'>"
                            + "<div class='row'>"
                            + "<div class='col-xs-3'>"
                            + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                            + "</div>"
                            + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                            + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCount.getBlockedCount() + "</div>"
                            + "<div>Blocked</div>"
                            + "</div>"
                            + "</div>"
                            + "<div class='row'>"
                            + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                            + "</div>"
                            + "</div>"
                            + "</div>"
                            + "</a>"
                            + "</div>");

            graphValues.append("{" + "name: '" + ThreadState.BLOCKED + "', " + "y: " + getPercentage(threadStatsCount.getBlockedCount(),
                    threadStatsCount.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }
        return threadSectionData;
    }


    /**
     * Same steps as buildWaitingBlock, for the unable-to-determine count.
     */
    public static Map<String, StringBuilder> buildUnabledDeterminBlock(ThreadStatsCount threadStatsCount, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {
        if (threadStatsCount.getUnabledDetermineCount() != 0) {
            String displayType = "panel panel-thale";
            String imableType = "fa fa-file-o fa-4x";
            String bgColor = "808080";
            String iconColor = "white";
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.UNABLE_DETERMINE + "&dumpId=" + dumpId + "' target='_blank'>";

            // Unlike the other panels, the icon and the count column carry no inline color style;
            // only the "View Details" line sets iconColor.
            blocks.append(
                    "<div class='col-lg-6 col-md-6'>"
                    + anchorTag
                    + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                    + "<div class='panel-heading'>"
                    + "<div class='row'>"
                    + "<div class='col-xs-3'>"
                    + "<i class='" + imableType + "'></i>"
                    + "</div>"
                    + "<div class='col-xs-9 text-right'>"
                    + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCount.getUnabledDetermineCount() + "</div>"
                    + "<div>Unable Determine</div>"
                    + "</div>"
                    + "</div>"
                    + "<div class='row'>"
                    + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                    + "</div>"
                    + "</div>"
                    + "</div>"
                    + "</a>"

                    + "</div>");

            graphValues.append("{" + "name: '" + ThreadState.UNABLE_DETERMINE + "', " + "y: " + getPercentage(threadStatsCount.getUnabledDetermineCount(),
                    threadStatsCount.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }

        return threadSectionData;
    }

    /**
     * Same steps as buildWaitingBlock, for the count of threads in the NEW state.
     */
    public static Map<String, StringBuilder> buildNewStateBlock(ThreadStatsCount threadStatsCounts, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {

        if (threadStatsCounts.getNewStatCount() != 0) {
            String displayType = "panel panel-acqua";
            String imageType = "fa fa-clock-o fa-4x";
            String bgColor = "004585";
            String iconColor = "white";
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.NEW + "&dumpId=" + dumpId + "' target='_blank'>";
            blocks.append(
                    "<div class='col-lg-6 col-md-6'>"
                            + anchorTag
                            + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                            + "<div class='panel-heading'>"
                            + "<div class='row'>"
                            + "<div class='col-xs-3'>"
                            + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                            + "</div>"
                            + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                            + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCounts.getNewStatCount() + "</div>"
                            + "<div>New</div>"
                            + "</div>"
                            + "</div>"
                            + "<div class='row'>"
                            + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                            + "</div>"
                            + "</div>"
                            + "</div>"
                            + "</a>"
                            + "</div>");

            graphValues.append("{" + "name: '" + ThreadState.NEW + "', " + "y: " + getPercentage(threadStatsCounts.getNewStatCount(),
                    threadStatsCounts.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }


        return threadSectionData;
    }


    /**
     * Same steps as buildWaitingBlock, for the in-native count.
     */
    public static Map<String, StringBuilder> buildInNativeBlock(ThreadStatsCount threadStatsCounts, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {


        if (threadStatsCounts.getInNativeCount() != 0) {
            String displayType = "panel panel-orange";
            String imbleType = "fa fa-envelope-o fa-4x";
            String bgColor = "67c454";
            String iconColor = "white";
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.IN_NATIVE + "&dumpId=" + dumpId + "' target='_blank'>";
            blocks.append(
                    "<div class='col-lg-6 col-md-6'>"
                            + anchorTag
                            + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                            + "<div class='panel-heading'>"
                            + "<div class='row'>"
                            + "<div class='col-xs-3'>"
                            + "<i class='" + imbleType + "' style='color: " + iconColor + "'></i>"
                            + "</div>"
                            + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                            + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCounts.getInNativeCount() + "</div>"
                            + "<div>In Native</div>"
                            + "</div>"
                            + "</div>"
                            + "<div class='row'>"
                            + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                            + "</div>"
                            + "</div>"
                            + "</div>"
                            + "</a>"

                            + "</div>");

            graphValues.append("{" + "name: '" + ThreadState.IN_NATIVE + "', " + "y: " + getPercentage(threadStatsCounts.getInNativeCount(),
                    threadStatsCounts.getTotalThreadCount()) + "},");
            grahColors.append("'#" + bgColor + "',");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }

        return threadSectionData;
    }

    /**
     * Same steps as buildWaitingBlock, for the terminated count, except that its chart entries end
     * the lists.
     */
    public static Map<String, StringBuilder> buildTerminatedBlock(ThreadStatsCount threadStatsCounts, StringBuilder blocks, StringBuilder graphValues, StringBuilder grahColors) {

        if (threadStatsCounts.getTerminatedCount() != 0) {
            String displayType = "panel panel-darkblue";
            String imageType = "fa fa-home fa-4x";
            String bgColor = "202025";
            String iconColor = "white";
            String dumpId = "1";
            String anchorTag = "<a href='same-state-threads.jsp?state=" + ThreadState.TERMINATED + "&dumpId=" + dumpId + "' target='_blank'>";

            blocks.append(
                    "<div class='col-lg-6 col-md-6'>"
                            + anchorTag
                            + "<div class='" + displayType + "' style='background-color: #" + bgColor + "'>"
                            + "<div class='panel-heading'>"
                            + "<div class='row'>"
                            + "<div class='col-xs-3'>"
                            + "<i class='" + imageType + "' style='color: " + iconColor + "'></i>"
                            + "</div>"
                            + "<div class='col-xs-9 text-right' style='color: " + iconColor + "'>"
                            + "<div class='huge' style='font-size: " + FT_FONT_SIZE + "'>" + threadStatsCounts.getTerminatedCount() + "</div>"
                            + "<div>Terminated</div>"
                            + "</div>"
                            + "</div>"
                            + "<div class='row'>"
                            + "<div class='col-md-12'><span class='pull-right' style='color: " + iconColor + "'><u>View Details</u></span></div>"
                            + "</div>"
                            + "</div>"
                            + "</div>"
                            + "</a>"
                            + "</div>");

            // No trailing comma, as the last point in the list; if the terminated count is zero
            // the list ends with the comma left by the previous non-zero state instead.
            graphValues.append("{" + "name: '" + ThreadState.TERMINATED + "', " + "y: " + getPercentage(threadStatsCounts.getTerminatedCount(),
                    threadStatsCounts.getTotalThreadCount()) + "}");
            // Color also without a trailing comma, matching the data point above.
            grahColors.append("'#" + bgColor + "'");

            threadSectionData.clear();
            threadSectionData.put(THREAD_BLOCKS, blocks);
            threadSectionData.put(THREAD_GRAPH_VALUES, graphValues);
            threadSectionData.put(THREAD_COLORS, grahColors);
        }

        return threadSectionData;
    }


    /**
     * Hands out the panel builder itself, not a copy, so the caller's appends land in the map's
     * builder.
     */
    public static StringBuilder getThreadBlocks(Map<String, StringBuilder> map) {
        StringBuilder sb = new StringBuilder("");
        // A null or empty map yields a new empty builder, so a chain whose earlier states were all
        // zero starts fresh here.
        if (map != null && !map.isEmpty() && !map.get(THREAD_BLOCKS).equals("")) {
            return map.get(THREAD_BLOCKS);
        }
        return sb;
    }

    /**
     * Same lookup as getThreadBlocks, for the chart data point builder.
     */
    public static StringBuilder getThreadGraphValues(Map<String, StringBuilder> map) {
        StringBuilder sb = new StringBuilder("");
        if (map != null && !map.isEmpty() && !map.get(THREAD_GRAPH_VALUES).equals("")) {
            return map.get(THREAD_GRAPH_VALUES);
        }
        return sb;
    }

    /**
     * Same lookup as getThreadBlocks, for the chart color builder.
     */
    public static StringBuilder getThreadColors(Map<String, StringBuilder> map) {
        StringBuilder sb = new StringBuilder("");
        if (map != null && !map.isEmpty() && !map.get(THREAD_COLORS).equals("")) {
            return map.get(THREAD_COLORS);
        }
        return sb;
    }

    /**
     * Rounded share of n in total as a whole percent, e.g. 3 of 7 gives 0.42857, times 100 is
     * 42.857, rounded to 43.
     */
    public static int getPercentage(int n, int total) {
        // Float division never throws: 0 of 0 gives NaN, which Math.round turns into 0, and a
        // positive n over 0 gives infinity, which rounds to Integer.MAX_VALUE.
        float proportion = ((float) n) / ((float) total);
        return Math.round(proportion * 100);
    }

}
