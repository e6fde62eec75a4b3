/*
 * Renders a comparison between a baseline capture and a benchmark capture as HTML table-row
 * fragments, one builder per report section (network hosts, protocols and TCP states, GC, threads,
 * heap, processes and storage). Every row has three cells (a label, the baseline value and the
 * benchmark value), so the fragments fit a three-column table supplied by the caller. Section
 * builders cast each CompareRow's paired values to the section's result type and delegate cell
 * content to small helpers, gauge and CanvasJS chart generators. Missing values become the shared
 * dash cell. A failure inside a section replaces that whole section with a single "No Data Found"
 * row.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static HTML builders; all its state is the static constants below, so its
 * methods can be called in any order and from any caller without setup.
 */
public class DashboardCompareReportHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(DataFormatter.class);

    /**
     * Spans three columns so that it fills exactly one row of the label/baseline/benchmark tables
     * these builders produce; section builders return it in place of all their rows when they
     * fail.
     */
    public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";
    /**
     * One shared instance is returned by many helpers and appended into many cells, so a caller
     * must never append to a builder it gets back from a helper; doing so would change the text of
     * every later dash cell.
     */
    public static final StringBuilder NO_DATA_CELL= new StringBuilder("-");

    /**
     * Row and cell tags concatenated by every table builder; each row is built as R_START, three
     * C_START/C_END cells, then R_END.
     */
    public static final String R_START = "<tr>";
    public static final String R_END = "</tr>";
    public static final String C_START = "<td>";
    public static final String C_END = "</td>";

    /**
     * Paragraph tags used to wrap each GC problem string so that every problem renders as its own
     * block inside one cell.
     */
    public static final String P_START="<p>";
    public static final String P_END="</p>";

    public static final String CPU = "CPU";
    public static final String MEMORY = "Memory";
    /**
     * Row labels written literally into the first cell of the GC comparison rows.
     */
    public static final String PROBLEMS = "Problems";
    public static final String GC_THROUGHPUT = "GC Throughput";
    public static final String AVG_PAUSE_TIME = "Avg. Pause Time";
    public static final String MAX_PAUSE_TIME = "Max Pause Time";

    /**
     * Turns any value into text that can sit inside element content or a quoted attribute; for
     * example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(Object value) {
        // String.valueOf makes a null argument the text "null" instead of throwing, so callers may
        // pass nullable getters straight in.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        // Walks the text one char at a time and replaces only the five markup-significant
        // characters; every other char, including non-ASCII, is copied unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        // The builder was sized to the input length, which is exact when nothing needed escaping
        // and grows automatically otherwise.
        return escaped.toString();
    }

    /**
     * Produces one row per map entry: the escaped key, then the baseline and benchmark values
     * appended through their toString, with a dash cell for a null side. Row order follows the
     * map's own iteration order. An empty map yields an empty string, not the "No Data Found" row.
     */
    public static String buildNetworkHostsCompareReport(Map<String, CompareData> hosts){
        StringBuilder builder = new StringBuilder();
        try {
            // A null map or a null CompareData value throws here or in the row below, and the
            // catch then discards any rows already built.
            for(Map.Entry<String, CompareData> host: hosts.entrySet()){

                // The ternary widens both branches to Object, so StringBuilder.append(Object)
                // prints either the value's toString or the dash.
                builder.append(R_START)
                        .append(C_START).append(escapeHtml(host.getKey())).append(C_END)
                        .append(C_START).append((host.getValue().getBaseLineValue() != null) ? host.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((host.getValue().getBenchmarkValue() != null) ? host.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            // Returned instead of a partial table, so one bad entry hides every host row; nothing
            // is logged on this path.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Works exactly like buildNetworkHostsCompareReport, with protocol names as keys; empty input
     * gives an empty string and any exception gives the single no-data row.
     */
    public static String buildNetworkProtocolsCompareReport(Map<String, CompareData> protocols){
        StringBuilder builder = new StringBuilder();
        try {
            for(Map.Entry<String, CompareData> protocol: protocols.entrySet()){
                // The key is escaped but the two values are appended as their toString, with the
                // dash cell standing in when a side is null.
                builder.append(R_START)
                        .append(C_START).append(escapeHtml(protocol.getKey())).append(C_END)
                        .append(C_START).append((protocol.getValue().getBaseLineValue() != null) ? protocol.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((protocol.getValue().getBenchmarkValue() != null) ? protocol.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Same three-cell row layout as the other network tables, keyed by TCP state name; any
     * exception replaces the whole table with NO_DATA_FOUND_ROW.
     */
    public static String buildNetworkTCPStatesCompareReport(Map<String, CompareData> tcpStates){
        StringBuilder builder = new StringBuilder();
        try {
            for(Map.Entry<String, CompareData> tcpState: tcpStates.entrySet()){
                builder.append(R_START)
                        .append(C_START).append(escapeHtml(tcpState.getKey())).append(C_END)
                        .append(C_START).append((tcpState.getValue().getBaseLineValue() != null) ? tcpState.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((tcpState.getValue().getBenchmarkValue() != null) ? tcpState.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Parses a numeric string and passes it through DataFormatter.decimalFormat; for example
     * "97.4" parses to 97.4 before formatting. Unparseable text, or a null string, is logged and
     * yields null instead of throwing, so callers must test for null.
     */
    public static Double formatNumericData(String stringData){
        try{
            // Double.parseDouble throws NumberFormatException for text such as "97.4%" or "", and
            // NullPointerException for null; both land in the catch below.
            Double doubleData = Double.parseDouble(stringData);
            return DataFormatter.decimalFormat(doubleData);
        }catch(Exception e){
            // Only brief exception details are logged here, because this runs for every GC cell
            // and a malformed value is an expected input.
            s_logger.error("Failed to convert to numeric Data: "+ stringData+ ", due to: "+ ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    /**
     * Renders the GC problem strings of one capture as stacked paragraphs for a single cell. A
     * null result or null problem list gives the dash cell, while an empty list gives an empty
     * builder, so the cell is blank rather than showing a dash.
     */
    public static StringBuilder buildGCProblems(YCrashGCResult data) {
        try{
            if(data == null || data.getProblem() == null){
                return NO_DATA_CELL;
            }
            StringBuilder builder = new StringBuilder();
            // Each problem is escaped, wrapped in a paragraph and followed by two line breaks, so
            // two problems produce two paragraphs separated by blank space.
            for(String baselineProblem : data.getProblem()) {
                builder.append(P_START).append(escapeHtml(baselineProblem)).append(P_END).append("<br/><br/>");
            }
            return builder;
        }catch(Exception e){
            s_logger.error("Failed to buildGCProblems: "+ ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Shows GC throughput as a formatted number with a percent sign, for example the string "98.5"
     * becomes "98.5%". Returns the dash cell when the result is null, when StringUtil.isValid
     * rejects the string, or when parsing fails.
     */
    public static StringBuilder buildGCThroughput(YCrashGCResult data) {
        try{
            if(data == null || !StringUtil.isValid(data.getThroughput())){
                return NO_DATA_CELL;
            }
            // formatNumericData returns null rather than throwing on bad text, so the null test on
            // the next line is what turns such text into a dash.
            Double numeric = formatNumericData(data.getThroughput());
            // A fresh builder is made for a real value so that the shared dash instance is never
            // modified.
            return (numeric != null) ? (new StringBuilder().append(numeric).append("%")) : NO_DATA_CELL;
        }catch(Exception e){
            s_logger.error("Failed to buildGCThroughput: "+ ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Converts the average pause time string to a number and renders it through
     * DataFormatter.prettyTime. Any exception on the way is logged and the cell falls back to the
     * dash.
     */
    public static StringBuilder buildAvgPauseTime(YCrashGCResult data){
        try{
            if(data == null || !StringUtil.isValid(data.getAvgPauseTime())){
                return NO_DATA_CELL;
            }
            // The parsed value goes to prettyTime without its own null check, so whatever
            // prettyTime does with a null parse result decides the cell text; any exception it
            // raises is caught below.
            return new StringBuilder(DataFormatter.prettyTime(formatNumericData(data.getAvgPauseTime())));
        }catch(Exception e){
            s_logger.error("Failed to buildAvgPauseTime: "+ ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Same conversion as buildAvgPauseTime, applied to the maximum pause time; a null result or a
     * string rejected by StringUtil.isValid gives the dash cell.
     */
    public static StringBuilder buildMaxPauseTime(YCrashGCResult data){
        try{
            if(data == null || !StringUtil.isValid(data.getMaxPauseTime())){
                return NO_DATA_CELL;
            }
            return new StringBuilder(DataFormatter.prettyTime(formatNumericData(data.getMaxPauseTime())));
        }catch(Exception e){
            s_logger.error("Failed to buildMaxPauseTime: "+ ExceptionUtil.getBriefDetails(e));
            return NO_DATA_CELL;
        }
    }

    /**
     * Emits four rows for each CompareRow (problems, throughput, average pause and maximum pause),
     * each with a baseline and a benchmark cell. Each cell helper catches its own errors and
     * returns a dash, so one bad value costs one cell, not the table.
     */
    public static String buildGCCompareReport(CompareTable gcReport) {
        try{
            // A null table or null row list throws here and is handled by the catch, which returns
            // the single no-data row.
            List<CompareRow> rows = gcReport.getRows();

            StringBuilder builder = new StringBuilder();

            // Each CompareRow adds its own four-row block, so a table with two rows produces eight
            // table rows, in list order.
            for (CompareRow row : rows) {

                // Both casts assume the row holds YCrashGCResult objects; any other type throws
                // ClassCastException, which the outer catch turns into the no-data row. A null
                // value casts without error and reaches the helpers as null.
                YCrashGCResult baselineData = (YCrashGCResult) row.getData().getBaseLineValue();
                YCrashGCResult benchmarkData = (YCrashGCResult) row.getData().getBenchmarkValue();

                // The label cells for throughput and the two pause times also carry an info anchor
                // and a tooltip span; the page's CSS classes "info" and "tooltip" decide how these
                // display.
                builder.append(R_START)
                        .append(C_START).append(PROBLEMS).append(C_END)
                        .append(C_START).append(buildGCProblems(baselineData)).append(C_END)
                        .append(C_START).append(buildGCProblems(benchmarkData)).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append(GC_THROUGHPUT).append("<a class=\"info\"></a>")
                        .append("<span class=\"tooltip\">Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.</span>").append(C_END)
                        .append(C_START).append(buildGCThroughput(baselineData)).append(C_END)
                        .append(C_START).append(buildGCThroughput(benchmarkData)).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append(AVG_PAUSE_TIME).append("<a class=\"info\"></a>")
                        .append("<span class=\"tooltip\">This is the average amount of time taken by one Stop the World GC.</span>").append(C_END)
                        .append(C_START).append(buildAvgPauseTime(baselineData)).append(C_END)
                        .append(C_START).append(buildAvgPauseTime(benchmarkData)).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append(MAX_PAUSE_TIME).append("<a class=\"info\"></a>")
                        .append("<span class=\"tooltip\">This is the maximum amount of time taken by one Stop the World GC to run.</span>").append(C_END)
                        .append(C_START).append(buildMaxPauseTime(baselineData)).append(C_END)
                        .append(C_START).append(buildMaxPauseTime(benchmarkData)).append(C_END)
                        .append(R_END)
                ;
            }

            // The whole table string is built before anything is returned, so the caller gets
            // either every GC row or only the no-data row.
            return builder.toString();
        }catch(Exception e){
            // Unlike the per-cell helpers, this logs full exception details, since a failure here
            // hides the whole GC section.
            s_logger.error("Failed to build GC Compare Report: "+ ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }
    }

    /**
     * Emits three rows per CompareRow: detected problems, thread count and thread groups. A null
     * side shows the dash, and values are appended through their toString. Any exception,
     * including a failed cast, replaces the whole table with the no-data row without logging.
     */
    public static String buildThreadCompareReport(CompareTable threadReport){
        StringBuilder builder = new StringBuilder();

        try {
            List<CompareRow> rows = threadReport.getRows();

            // Rows are emitted in list order, three table rows for each CompareRow.
            for (CompareRow row : rows) {
                YCrashThreadResult baselineData = (YCrashThreadResult) row.getData().getBaseLineValue();
                YCrashThreadResult benchmarkData = (YCrashThreadResult) row.getData().getBenchmarkValue();

                // Problem values are appended as they are, through toString, so their text reaches
                // the cell exactly as the result object renders it.
                builder.append(R_START)
                        .append(C_START).append("Detected Problems").append(C_END)
                        .append(C_START).append((baselineData != null) ? baselineData.getProblem() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchmarkData != null) ? benchmarkData.getProblem() : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Thread Count").append(C_END)
                        .append(C_START).append((baselineData != null) ? baselineData.getThreadCount() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchmarkData != null) ? benchmarkData.getThreadCount() : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Thread Groups").append(C_END)
                        .append(C_START).append((baselineData != null) ? baselineData.getThreadGroups() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchmarkData != null) ? benchmarkData.getThreadGroups() : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            // Rows built before the failure are discarded along with the rest.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Treats a heap result as present whenever it is non-null; the heap table uses this as the
     * outer test before checking each field for null.
     */
    public static boolean isValid(YCrashHeapResult result){
        if(result == null){
            return false;
        }
        return true;
    }

    /**
     * Emits thirteen rows per CompareRow, from wasted-memory percentage through memory wasted by
     * inefficient primitive arrays. A side shows a dash when its result is null or the field is
     * null. When both sides of a row are null, the method returns the single no-data row at once,
     * dropping rows built for earlier CompareRows.
     */
    public static String buildHeapCompareReport(CompareTable heapReport){

        StringBuilder builder = new StringBuilder();

        // getRows is called before the try block, so an exception from this call reaches the
        // caller rather than producing NO_DATA_FOUND_ROW.
        List<CompareRow> rows = heapReport.getRows();

        try{
            // Exceptions inside the loop, including a ClassCastException from the casts below, are
            // caught and give the no-data row.
            for (CompareRow row : rows) {

                YCrashHeapResult baselineData = (YCrashHeapResult) row.getData().getBaseLineValue();
                YCrashHeapResult benchmarkData = (YCrashHeapResult) row.getData().getBenchmarkValue();

                // Returns from inside the loop, so the result is the no-data row even when earlier
                // CompareRows had data.
                if(baselineData == null && benchmarkData == null){
                    return NO_DATA_FOUND_ROW;
                }

                // Each cell applies two checks in sequence: isValid for the result object, then a
                // null test on the field, so a present result with a missing field still shows a
                // dash instead of the text "null".
                builder.append(R_START)
                        .append(C_START).append("Wasted Memory").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getWastedMemoryPercentage() != null ? baselineData.getWastedMemoryPercentage() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getWastedMemoryPercentage() != null ? benchmarkData.getWastedMemoryPercentage() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append( "Total Size").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getTotalSize() != null ? baselineData.getTotalSize() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getTotalSize() != null ? benchmarkData.getTotalSize() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Class Count").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getClassCount() != null ? baselineData.getClassCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getClassCount() != null ? benchmarkData.getClassCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Object Count").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getObjectCount() != null ? baselineData.getObjectCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getObjectCount() != null ? benchmarkData.getObjectCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append( "Thread Count").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getThreadCount() != null ? baselineData.getThreadCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getThreadCount() != null ? benchmarkData.getThreadCount() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by boxed numbers").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getBoxedNumbersWastedMemory() != null ? baselineData.getBoxedNumbersWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getBoxedNumbersWastedMemory() != null ? benchmarkData.getBoxedNumbersWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append( "Total Size of all headers").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getAllHeaderSize() != null ? baselineData.getAllHeaderSize() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getAllHeaderSize() != null ? benchmarkData.getAllHeaderSize() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by duplicate Strings").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getDuplicateStringsWastedMemory() != null ? baselineData.getDuplicateStringsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getDuplicateStringsWastedMemory() != null ? benchmarkData.getDuplicateStringsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by duplicate objects").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getDuplicateObjectsWastedMemory() != null ? baselineData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append(isValid(benchmarkData) ? (benchmarkData.getDuplicateObjectsWastedMemory() != null ? benchmarkData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by primitive arrays").append(C_END)
                        .append(C_START).append(isValid(baselineData) ? (baselineData.getDuplicatePrimitveArraysWastedMemory() != null ? baselineData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getDuplicatePrimitveArraysWastedMemory() != null ? benchmarkData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by inefficent collections").append(C_END)
                        .append(C_START).append( isValid(baselineData) ? (baselineData.getInefficientCollectionsWastedMemory() != null ? baselineData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getInefficientCollectionsWastedMemory() != null ? benchmarkData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append( "Memory wasted by inefficent object arrays").append(C_END)
                        .append(C_START).append( isValid(baselineData) ? (baselineData.getInefficientObjectArraysWastedMemory() != null ? baselineData.getInefficientObjectArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getInefficientObjectArraysWastedMemory() != null ? benchmarkData.getInefficientObjectArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END)
                        .append(R_START)
                        .append(C_START).append("Memory wasted by inefficent primitive arrays").append(C_END)
                        .append(C_START).append( isValid(baselineData) ? (baselineData.getInefficientPrimitiveArraysWastedMemory() != null ? baselineData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append( isValid(benchmarkData) ? (benchmarkData.getInefficientPrimitiveArraysWastedMemory() != null ? benchmarkData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL) : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            // Reached on any exception raised inside the loop; nothing is logged.
            return NO_DATA_FOUND_ROW;
        }

        return builder.toString();
    }

    /**
     * Emits seven rows per CompareRow: total processes, a process-type doughnut chart, a CPU stats
     * chart, a memory gauge, a load average chart, a CPU gauge and a memory/swap stacked bar
     * chart. Chart JSON comes from ProcessHTMLBuilder, and each chart gets a fixed element id per
     * side so the baseline and benchmark charts render into separate divs.
     */
    public static String buildProcessCompareReport(CompareTable processTable){
        StringBuilder builder = new StringBuilder();

        try {
            List<CompareRow> rows = processTable.getRows();

            // Each CompareRow yields seven table rows; the baseline and benchmark sides of each
            // row are built independently, with the dash cell used for a null side.
            for (CompareRow row : rows) {
                TopAnalysisResult baseLineData = (TopAnalysisResult) row.getData().getBaseLineValue();
                // A non-TopAnalysisResult value throws ClassCastException and the catch below
                // returns NO_DATA_FOUND_ROW for the whole process table.
                TopAnalysisResult benchMarkData = (TopAnalysisResult) row.getData().getBenchmarkValue();

                //Rows
                builder.append(R_START)
                        .append(C_START).append("Total Processes").append(C_END)
                        .append(C_START).append((baseLineData != null) ? baseLineData.getTotalTasks() : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? benchMarkData.getTotalTasks() : NO_DATA_CELL).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("Processes Types").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildDoughnutChartJS("baselinePT", ProcessHTMLBuilder.buildTaskTypeCountJSON(baseLineData.getTaskTypeCount()),"150px") : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildDoughnutChartJS("benchMarkPT", ProcessHTMLBuilder.buildTaskTypeCountJSON(benchMarkData.getTaskTypeCount()),"150px"): NO_DATA_CELL).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("CPU Stats").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildColumnAreaChartJS("baselineCS",ProcessHTMLBuilder.buildCPUStatsJSON(baseLineData.getCpuStats())) : NO_DATA_CELL).append("</div>").append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildColumnAreaChartJS("benchMarkCS",ProcessHTMLBuilder.buildCPUStatsJSON(benchMarkData.getCpuStats())) : NO_DATA_CELL).append("</div>").append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("Memory Usage").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildGaugeMeter("Memory", DataFormatter.decimalFormat(baseLineData.getOverallMemory()))  : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildGaugeMeter("Memory", DataFormatter.decimalFormat(benchMarkData.getOverallMemory()))  : NO_DATA_CELL).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("Load Average").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildColumnAreaChartJS("baselineLA",ProcessHTMLBuilder.buildLoadAveragesJSON(baseLineData.getLoadAverage())) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildColumnAreaChartJS("benchMarkLA",ProcessHTMLBuilder.buildLoadAveragesJSON(benchMarkData.getLoadAverage())) : NO_DATA_CELL).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("CPU Usage").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildGaugeMeter("CPU", DataFormatter.decimalFormat(baseLineData.getOverallCPU())) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildGaugeMeter("CPU", DataFormatter.decimalFormat(benchMarkData.getOverallCPU())) : NO_DATA_CELL).append(C_END)
                        .append(R_END)

                        .append(R_START)
                        .append(C_START).append("Memory, Swap").append(C_END)
                        .append(C_START).append((baseLineData != null) ? buildStackedBarChartJS("baselineMS", baseLineData) : NO_DATA_CELL).append(C_END)
                        .append(C_START).append((benchMarkData != null) ? buildStackedBarChartJS("benchMarkMS", benchMarkData) : NO_DATA_CELL).append(C_END)
                        .append(R_END);
            }
        } catch (Exception e) {
            // Any failure in JSON building or chart generation for either side discards the entire
            // process table.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }

    /**
     * Builds the HTML markup of a gauge meter for the given graph name and value.
     * @param graphName name shown on the gauge
     * @param graphValue value shown on the gauge, on a 0-100 scale
     * @return the gauge meter markup
     */
    public static StringBuilder buildGaugeMeter(String graphName, float graphValue){
        // Builds static markup; the name and value exist only in the canvas's data attributes,
        // with a fixed 0 to 100 range, while the name, value and min/max text elements are left
        // empty.
        StringBuilder gaugeMeter = new StringBuilder();
        // Nesting is outer container, then gauge container, then gauge; the three closing div tags
        // at the end must stay matched with these three opening tags.
        gaugeMeter.append("<div class=\"status-gauge-outer-container flex-c jc-center\">")
                    .append("     <div class=\"status-gauge-container\">")
                    .append("        <div class=\"status-gauge\">")
                    .append("           <canvas height=\"100\" "+"data-graph-name='"+graphName+"' "+"data-graph-value='"+graphValue+"' "+"data-graph-min=\"0\"  data-graph-max=\"100\"></canvas>")
                    .append("           <div class=\"g-overlay\"></div>")
                    .append("           <div class=\"t-overlay\"></div>")
                    .append("           <span class=\"gauge-value-small\"></span>")
                    .append("           <p class=\"name\"></p>")
                    .append("           <span class=\"value\"></span>")
                    .append("           <span class=\"min-value\"></span>")
                    .append("           <span class=\"max-value\"></span>")
                    .append("       </div>").append("    </div>").append("</div>");
        // A new builder is returned each call, so callers may append to it freely.
        return gaugeMeter;
    }

    /**
     * Emits a div with the given id and a script that, on window load, renders a CanvasJS chart in
     * that div. The same JSON fills both a spline-area series and a column series, so the two
     * series overlay identical points. JSON must be a comma-separated list of CanvasJS point
     * objects without brackets, since the script supplies the surrounding brackets.
     */
    public static StringBuilder buildColumnAreaChartJS(String id, String JSON){
        StringBuilder columnAreaChart = new StringBuilder();
        // The id is placed both in the div and in the CanvasJS.Chart call, so the chart finds its
        // container only when the id contains no quote characters.
        columnAreaChart.append("<div id='"+id+"' style=\"height:235px;\"></div>")
                       .append("<script>")
                       .append("function loadAverages() {")
                       .append("var chart_bar_area = new CanvasJS.Chart('"+id+"', {")
                       .append("    animationEnabled: true,")
                       .append("    axisX: {")
                       .append("    lineThickness: 0,")
                       .append("    tickThickness: 0,")
                       .append("    labelFontFamily: chart_global_font_family,")
                       .append("    labelFontSize: 16,")
                       .append("    labelFontWeight: chart_global_font_weight,")
                       .append("    labelFontColor: chart_label_font_color,")
                       .append("    gridThickness: 1,")
                       .append("    gridColor: '#BABFCE',")
                       .append("    tickColor: '#BABFCE',")
                       .append("    },")
                       .append("  axisY: {")
                       .append("  gridColor: '#BABFCE',")
                       .append("  tickColor: '#BABFCE',")
                       .append("  labelFontFamily: chart_global_font_family,")
                       .append("  labelFontSize: 16,")
                       .append("  labelFontWeight: chart_global_font_weight,")
                       .append("  labelFontColor: chart_label_font_color,")
                       .append("  lineThickness: 0")
                       .append("  },")
                       .append(" toolTip: {")
                       .append(" borderColor: 'rgba(0,0,0,0)',")
                       .append(" backgroundColor: '#292929',")
                       .append(" fontFamily: chart_global_font_family,")
                       .append(" fontColor: chart_tooltip_font_color,")
                       .append(" fontWeight: chart_global_font_weight,")
                       .append(" fontSize: chart_tooltip_font_size,")
                       .append(" cornerRadius: chart_tooltip_border_radius,")
                       .append(" content:'<span class=\"tooltip-c-align\">{label} : {y}</span>'")
                       .append(" },")
                       .append("dataPointMaxWidth: 47,")
                       .append("    data: [")
                       .append("    { ")
                       .append("      type: \"splineArea\",")
                       .append("      name: \"Area\",")
                       .append("      color: 'rgba(215,215,215,0.65)',")
                       .append("      dataPoints: [")
                       .append(JSON)
                       .append("      ]")
                       .append("    },")
                       .append("    {")
                       .append("     type: \"column\",")
                       .append("     name: \"Bar\",")
                       .append("     color: '#72C02C',")
                       .append("     dataPoints: [")
                       .append(JSON)
                       .append("     ]")
                       .append("   }]")
                       .append("});")
                       .append("chart_bar_area.render();")
                       .append("}")
                       .append("window.addEventListener(\"load\", loadAverages, false);")
                       .append("</script>");

        return columnAreaChart;
    }

    /**
     * Emits a div of the given CSS height (for example "150px") and a load-time script that
     * renders a CanvasJS doughnut from JSON, which must be a bracket-free list of point objects.
     * The script registers a color set named "colorset-portfolio" from a page-level colorset
     * variable before building the chart.
     */
    public static StringBuilder buildDoughnutChartJS(String id, String JSON, String height){
        StringBuilder doughnutChart = new StringBuilder();
        // The height string goes straight into the inline style, so it must carry its own unit,
        // such as "150px".
        doughnutChart.append("<div id='"+id+"' style=\"height:"+height+";\"></div>")
                     .append("<script>")
                     .append("function taskTypeCount() {")
                     .append("CanvasJS.addColorSet(\"colorset-portfolio\", colorset);")
                     .append("var chart_doughnut = new CanvasJS.Chart('"+id+"', {")
                     .append("colorSet:  \"colorset-portfolio\",")
                     .append("animationEnabled: true,")
                     .append("toolTip: {")
                     .append("    borderColor: 'rgba(0,0,0,0)',")
                     .append("    backgroundColor: '#292929',")
                     .append("    fontFamily: chart_global_font_family,")
                     .append("    fontColor: chart_tooltip_font_color,")
                     .append("    fontWeight: chart_global_font_weight,")
                     .append("    fontSize: chart_tooltip_font_size,")
                     .append("    cornerRadius: chart_tooltip_border_radius,")
                     .append("    content:'<span class=\"tooltip-c-align\">{y}</span>'")
                     .append("},")
                     .append("legend:{")
                     .append("\t  fontSize: 15,")
                     .append("\t  fontFamily: \"Helvetica Neue\",")
                     .append("\t },")
                     .append("data: [{")
                     .append("    type: \"doughnut\",")
                     .append("    startAngle: 130,")
                     .append("    showInLegend: true,")
                     .append("    legendMarkerType: \"square\",")
                     .append("    innerRadius: 30,")
                     .append("    toolTipContent: \"{label}: {y}\",")
                     .append("    dataPoints: [")
                     .append(JSON)
                     .append("    ]")
                     .append("}]")
                     .append("});")
                     .append("chart_doughnut.render();")
                     .append("}")
                     .append("window.addEventListener(\"load\", taskTypeCount, false);")
                     .append("</script>");

        return doughnutChart;
    }

    /**
     * Emits a 235px div and a load-time script that renders two stacked bar series, Used and Free,
     * each holding a Swap point and a Memory point taken from the result. Each point's label is
     * its number concatenated with getMemSwapFormat(), so a used swap of 512 with a format of "MB"
     * is labelled '512MB'.
     */
    public static StringBuilder buildStackedBarChartJS(String id, TopAnalysisResult result){
        StringBuilder stackedChart = new StringBuilder();
        // The numbers are inserted into the script as JavaScript literals, so y receives the
        // numeric getter values while the index labels are single-quoted strings.
        stackedChart.append("<div id='"+id+"' style=\"height:235px;\"></div>")
                    .append("<script>")
                    .append("function memSwap() {")
                    .append("var chart = new CanvasJS.Chart('"+id+"', {")
                    .append("animationEnabled: true,")
                    .append("axisX: {")
                    .append("\tlineThickness: 0,")
                    .append("\ttickThickness: 0,")
                    .append("\tlabelFontFamily: chart_global_font_family,")
                    .append("\tlabelFontSize: 16,")
                    .append("\tlabelFontWeight: chart_global_font_weight,")
                    .append("\tlabelFontColor: chart_label_font_color,")
                    .append("\tgridColor: '#BABFCE',")
                    .append("\ttickColor: '#BABFCE',")
                    .append("},")
                    .append("axisY: {")
                    .append("   tickColor: '#BABFCE',")
                    .append("\tlabelFontFamily: chart_global_font_family,")
                    .append("   labelFontSize: 16,")
                    .append("\tlabelFontWeight: chart_global_font_weight,")
                    .append("\tlabelFontColor: chart_label_font_color,")
                    .append("\tlineThickness: 1")
                    .append("},")
                    .append("legend:{")
                    .append("\tcursor: \"pointer\",")
                    .append("},")
                    .append("data: [{")
                    .append("\ttype: \"stackedBar\",")
                    .append("\tname: \"Used\",")
                    .append("\tshowInLegend: \"true\",")
                    .append("\tcolor: '#72C02C',")
                    .append("\tdataPoints: [")
                    .append("\t\t{ y: "+result.getUsedSwap()+", label: \"Swap\", toolTipContent: \"Swap Used : {y}\", indexLabel: '"+result.getUsedSwap()+result.getMemSwapFormat()+"', indexLabelFontColor: \"black\", indexLabelPlacement: \"inside\" },")
                    .append("\t\t{ y: "+result.getUsedMemory()+", label: \"Memory\", toolTipContent: \"Memory used : {y}\", indexLabel: '"+result.getUsedMemory()+result.getMemSwapFormat()+"', indexLabelFontColor: \"black\", indexLabelPlacement: \"inside\" },")
                    .append("\t]")
                    .append("\t},")
                    .append("\t{")
                    .append("\ttype: \"stackedBar\",")
                    .append("\tname: \"Free\",")
                    .append("\tshowInLegend: \"true\",")
                    .append("\tcolor: \"#F2E657\",")
                    .append("\tdataPoints: [")
                    .append("\t\t{ y: "+result.getFreeSwap()+", label: \"Swap\", toolTipContent: \"Swap Free : {y}\", indexLabel: '"+result.getFreeSwap()+result.getMemSwapFormat()+"', indexLabelFontColor: \"black\", indexLabelPlacement: \"inside\" },")
                    .append("\t\t{ y: "+result.getFreeMemory()+", label: \"Memory\", toolTipContent: \"Memory Free : {y}\", indexLabel: '"+result.getFreeMemory()+result.getMemSwapFormat()+"', indexLabelFontColor: \"black\", indexLabelPlacement: \"inside\" },")
                    .append("\t]")
                    .append("}]")
                    .append("});")
                    .append("chart.render();")
                    .append("}")
                    .append("window.addEventListener(\"load\", memSwap, false);")
                    .append("</script>");

        return stackedChart;
    }

    /**
     * Emits one row per CompareRow. The first cell identifies the filesystem and mount point, and
     * the next two show used and available percentages, a progress bar, the total, and a warning
     * when usage reaches Threshold.DISK_PERCENTAGE. Any exception, including a failed cast to
     * DFData, replaces the whole table with the no-data row.
     */
    public static String buildStorageCompareReport(CompareTable storageTable){

        StringBuilder builder = new StringBuilder();

        try {
            List<CompareRow> rows = storageTable.getRows();

            // Rows follow list order; each CompareRow yields exactly one table row.
            for (CompareRow row : rows) {
                DFData baseLineData = (DFData) row.getData().getBaseLineValue();
                DFData benchMarkData = (DFData) row.getData().getBenchmarkValue();

                // The label cell's content depends on which side has data, so the row is built in
                // steps instead of one chained expression.
                builder.append(R_START)
                        .append(C_START);
                    // The filesystem name and mount point come from the baseline when it exists
                    // and otherwise from the benchmark, on the assumption that both sides describe
                    // the same mount.
                    if(baseLineData != null){
                        builder.append("<p> FileSystem: ").append(escapeHtml(baseLineData.getFileSystem())).append("</p>").append(" \n")
                                .append("<p> MountedOn: ").append((baseLineData.getMountedOn() != null) ? escapeHtml(baseLineData.getMountedOn()) : NO_DATA_CELL).append("</p>").append(" \n");
                    }else{
                        // Both fields are escaped, and a null mount point shows the dash cell
                        // instead of the text "null".
                        builder.append("<p> FileSystem: ").append(escapeHtml(benchMarkData.getFileSystem())).append("</p>").append(" \n")
                                .append("<p> MountedOn: ").append((benchMarkData.getMountedOn() != null) ? escapeHtml(benchMarkData.getMountedOn()) : NO_DATA_CELL).append("</p>").append(" \n");
                    }
                builder.append(C_END)
                        .append(C_START);
                    // Used and Available are shown through DataFormatter.decimalFormat, while the
                    // progress bar width and Total use the raw values.
                    if (baseLineData != null){
                        // For example, a used value of 42 gives a paragraph "Used: …%" formatted
                        // by decimalFormat and a bar span styled "width: 42%".
                        builder.append("<p class=\"used\"> Used: " + DataFormatter.decimalFormat(baseLineData.getUsed()) + "%</p> \n")
                                .append("<p class=\"available\"> Available: " + DataFormatter.decimalFormat(baseLineData.getAvailable()) + "% </p> \n")
                                .append("<div class=\"util\"><div class=\"progress\"><span style=\"width: "+baseLineData.getUsed()+"%\"></span></div><p>Total: "+baseLineData.getTotal()+"</p></div>");
                        // The test is greater-than-or-equal, so with a threshold value of 80,
                        // usage of exactly 80 already shows the warning.
                        if(baseLineData.getUsed() >= Threshold.DISK_PERCENTAGE.value()){
                            builder.append("<p class=\"warn-txt-red\"><i class=\"fa fa-exclamation-triangle\"></i> "
                                    + "Disk usage is greater than " + Threshold.DISK_PERCENTAGE.value() + "%. </p> \n");
                        }
                    }else{
                        builder.append("<p class=\"text-center\"> - </p> \n");
                    }
                    // Closes the baseline cell and opens the benchmark cell using literal tags
                    // equal to C_END and C_START.
                    builder.append("</td>")
                            .append("<td>");
                    // Mirrors the baseline block for the benchmark side, with the same threshold
                    // warning and the same centred dash paragraph when no data is present.
                    if (benchMarkData != null){
                        builder.append("<p class=\"used\"> Used: " + DataFormatter.decimalFormat(benchMarkData.getUsed()) + "% </p> \n")
                                .append("<p class=\"available\"> Available: " + DataFormatter.decimalFormat(benchMarkData.getAvailable()) + "%  </p> \n")
                                .append("<div class=\"util\"><div class=\"progress\"><span style=\"width: "+benchMarkData.getUsed()+"%\"></span></div><p>Total: "+benchMarkData.getTotal()+"</p></div>");
                        if(benchMarkData.getUsed() >= Threshold.DISK_PERCENTAGE.value()){
                            builder.append("<p class=\"warn-txt-red\"><i class=\"fa fa-exclamation-triangle\"></i> "
                                    + "Disk usage is greater than " + Threshold.DISK_PERCENTAGE.value() + "%. </p> \n");
                        }
                    }else{
                        builder.append("<p class=\"text-center\"> - </p> \n");
                    }
                builder.append(C_END)
                        .append(R_END);
            }
        }catch(Exception e){
            // Returned on any exception, so rows already built for other filesystems are dropped
            // as well.
            return NO_DATA_FOUND_ROW;
        }
        return builder.toString();
    }
}
