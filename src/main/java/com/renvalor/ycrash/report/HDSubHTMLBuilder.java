/*
 * Renders heap-dump report fragments as HTML strings: a two-column body for system properties, a
 * four-column histogram body with a share bar per class, and one paragraph per JVM argument. Each
 * public method returns a single "No Data Found" cell or paragraph for null or empty input.
 * Otherwise it appends one element per item in iteration order and passes text through escapeHtml.
 * An exception while building is logged, and whatever markup was built up to that point is
 * returned.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(HDSubHTMLBuilder.class);

    public static String buildSystemProperties(Map<String, String> systemProperties) {

        StringBuilder builder = new StringBuilder();
        // The empty case is a bare cell spanning the key and value columns, returned without a
        // surrounding tr.
        if(systemProperties == null || systemProperties.isEmpty()) return builder.append("<td colspan=\"2\">No Data Found</td>").toString();
        try {
            for (Map.Entry<String,String> sysProperty : systemProperties.entrySet()) {
                // Rows follow the map's entry order; keys and values are escaped so text such as
                // <init> shows literally instead of becoming markup.
                builder.append("<tr class=\"item\">")
                        .append("<td>")
                        .append(escapeHtml(sysProperty.getKey()))
                        .append("</td>")
                        .append("<td>")
                        .append(escapeHtml(sysProperty.getValue()))
                        .append("</td>")
                        .append("</tr>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    public static String buildHeapHistogram(List<ObjectStatistics> objStats) {

        StringBuilder builder = new StringBuilder();
        // The empty cell spans all four histogram columns: class name, share, size and count.
        if(objStats == null || objStats.isEmpty()) return builder.append("<td colspan=\"4\">No Data Found</td>").toString();
        try {
            for (ObjectStatistics objStat : objStats) {
                // The raw percentage sets the bar's CSS width, while the label uses DataFormatter;
                // size goes through BytesFormatter and count is appended unchanged, and only the
                // class name is escaped.
                builder.append("<tr class=\"item\">")
                        .append("<td>")
                        .append(escapeHtml(objStat.getClassName()))
                        .append("</td>")
                        .append("<td>")
                            .append("<div class=\"util\"><div class=\"progress\">")
                                .append("<span style=\"width: "+objStat.getPercentage()+"%\"></span>")
                            .append("</div>")
                            .append("<p>"+DataFormatter.decimalFormat(objStat.getPercentage()) + "%</p>")
                            .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append(BytesFormatter.toString(objStat.getSize()))
                        .append("</td>")
                        .append("<td>")
                        .append(objStat.getCount())
                        .append("</td>")
                        .append("</tr>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    public static String buildJVMArguments(List<String> flags) {

        StringBuilder builder = new StringBuilder();
        // Arguments are paragraphs rather than table cells, so the empty case is a paragraph too.
        if(flags == null || flags.isEmpty()) return builder.append("<p>No Data Found</p>").toString();
        try {
            for (String flag : flags) {
                builder.append("<p>")
                        .append(escapeHtml(flag))
                        .append("</p>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;; null comes back as null, which StringBuilder.append writes as the text null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
