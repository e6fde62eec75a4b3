/*
 * Turns a JVMHeapStats snapshot into HTML table rows, each with a label, a current size and a peak
 * size formatted by BytesFormatter. Only regions with a positive size get a row. The combined
 * young-plus-old row appears only when both generations are zero. A perm-gen or metaspace row is
 * followed by a total that adds that region to the heap size from getHeapSize and getPeakHeapSize.
 * The caller supplies the surrounding table; null input or any failure gives an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapStatsHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(HeapStatsHTMLBuilder.class);

    public static String toHeapStatsContent(JVMHeapStats heapStats) {
        try {
            StringBuilder builder = new StringBuilder();
            if (heapStats == null) {
                return "";
            }

            if (heapStats.getYoungGenSize() > 0) {
                builder.append("<tr><td>").append("Young Generation <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getYoungGenSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))
                        .append("</td>").append("</tr>");
            }
            if (heapStats.getOldGenSize() > 0) {
                builder.append("<tr><td>").append("Old Generation <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getOldGenSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPeakOldGenSize()))
                        .append("</td>").append("</tr>");
            }
            // Used only when neither generation is reported separately. For example, young 0, old
            // 0 and overall 512 MB give one Young + Old Gen row of 512 MB, while a young size of
            // 128 MB would skip this row even if overall is set.
            if ((heapStats.getYoungGenSize() == 0 && heapStats.getOldGenSize() == 0) && heapStats.getOverallSize() > 0) {
                builder.append("<tr><td>").append("Young + Old Gen <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getOverallSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
                        .append("</td>").append("</tr>");
            }
            // Worked total: overall 0, young 100 MB, old 300 MB and perm 50 MB give a bold Total
            // of 450 MB. The peak column is computed the same way from the peak getters.
            if (heapStats.getPermGenSize() > 0) {
                builder.append("<tr><td>Perm Generation <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPermGenSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPeakPermGenSize()))
                        .append("</td>").append("</tr>");
                builder.append("<tr><td style=\"font-weight: bold;\">Total <br/></td><td align='center' style=\"font-weight: bold;\">")
                        .append(BytesFormatter.toString(getHeapSize(heapStats) + heapStats.getPermGenSize()))
                        .append("</td><td align='center' style=\"font-weight: bold;\">")
                        .append(BytesFormatter.toString(getPeakHeapSize(heapStats) + heapStats.getPeakPermGenSize()))
                        .append("</td>").append("</tr>");
            }
            // If both perm gen and metaspace are positive, two Total rows appear, each adding only
            // its own region to the heap size. This Total is not bold, unlike the perm-gen one.
            if (heapStats.getMetaSpaceSize() > 0) {
                builder.append("<tr><td>Meta Space <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getMetaSpaceSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))
                        .append("</td>").append("</tr>");
                builder.append("<tr><td>Total <br/></td><td align='center'>")
                        .append(BytesFormatter.toString(getHeapSize(heapStats) + heapStats.getMetaSpaceSize()))
                        .append("</td><td align='center'>")
                        .append(BytesFormatter.toString(getPeakHeapSize(heapStats) + heapStats.getPeakMetaSpaceSize()))
                        .append("</td>").append("</tr>");
            }
            return builder.toString();
        }catch (Exception e){
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Prefers the overall size when it is nonzero, otherwise sums young and old, e.g. overall 0,
     * young 64 MB and old 192 MB give 256 MB.
     */
    public static Long getHeapSize(JVMHeapStats heapStats) {
        if (heapStats.getOverallSize() != 0) {
            return heapStats.getOverallSize();
        }
        return heapStats.getYoungGenSize() + heapStats.getOldGenSize();
    }

    /**
     * Applies the same rule to the peak values on their own, so the current and peak totals may
     * come from different sources.
     */
    public static Long getPeakHeapSize(JVMHeapStats heapStats) {
        if (heapStats.getPeakOverallSize() != 0) {
            return heapStats.getPeakOverallSize();
        }

        return heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize();
    }
}
