/*
 * Fills the report's extra section of the web response: whether a thread dump exists, text and
 * HTML thread dumps, heap-size configuration, the heap's system properties as escaped HTML table
 * rows, and thread-analysis content derived from the text dump. buildWebResponse runs these steps
 * in order and reads heap stats through the passed HeapHTMLBuilders. The property helpers read the
 * hs field inherited from BaseHTMLBuilder. Failures are logged rather than thrown.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OthersSectionHTMLBuilder extends BaseHTMLBuilder {

    protected static final Logger s_logger = LogManager.getLogger(OthersSectionHTMLBuilder.class);

    public OthersSectionHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * A single catch covers every step, so an exception stops the remaining assignments: fields
     * set before the failing step keep their new values, and later fields of webResponse stay as
     * they were.
     */
    public void buildWebResponse(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            long startTime = System.currentTimeMillis();
            // Thread dumps
            webResponse.ee.isThreadDumpAvailable = TDContentBuilder.isThreadDumpAvailable(heapHtmlBuilder.hs);
            // The text dump stored here is also the input to threadReportContent further down, so
            // this assignment has to stay ahead of that call.
            webResponse.ee.textThreadDump = ThreadDumpBuilder.buildTextThreadReport(heapHtmlBuilder.hs);
            webResponse.ee.htmlThreadDump = ThreadDumpBuilder.buildHTMLThreadReport(heapHtmlBuilder.hs);

            // Heap config
            webResponse.ee.heapSizeConfig = heapHtmlBuilder.statsHB.heapSizeConfig();

            // System properties
            webResponse.ee.isSystemPropertiesDetected = isSystemPropertiesDetected();
            webResponse.ee.systemProperties = buildSystemProperties();

            // HeapHero service call to fastthread
            webResponse.ee.threadReportContent = TDContentBuilder.threadReportContent(webResponse.ee.textThreadDump, rcaReport, request);
            s_logger.info("Other sections built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build system properties in the response - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Sorts the property keys so rows come out in a stable alphabetical order. It then emits one
     * two-column table row per key, with the value passed through TextUtil.getMaskData by its key
     * before escaping. An empty map yields an empty string. A null map or any other failure
     * returns a fixed fallback message instead of rows. The finally block logs completion in every
     * case.
     */
    public String buildSystemProperties() {
        try {
            Map<String, String> sysProps = hs.getSystemProperties();
            // Put it in sorted order and then write
            ArrayList<String> keys = new ArrayList<>(sysProps.keySet());
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder();
            for (String key : keys) {
                String val = TextUtil.getMaskData(key, sysProps.get(key));
                builder.append("<tr class=\"item\">")
                        .append("<td>")
                        .append(escapeHtml(key))
                        .append("</td>")
                        .append("<td style=\"word-wrap: break-word;\">")
                        .append(escapeHtml(val))
                        .append("</td>").append("</tr>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(e));
            return "Not Report in the Heap dump.";
        } finally {
            s_logger.info("System properties built");
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies every other character
     * unchanged; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns
     * null, which StringBuilder.append then writes out as the text null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Presized to the input length; entity expansion simply grows the buffer past that.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    /**
     * True only for a non-null, non-empty property map; a null map or an exception while fetching
     * it gives false.
     */
    public boolean isSystemPropertiesDetected() {
        try {
            Map<String, String> sysProps = hs.getSystemProperties();
            if (sysProps != null && sysProps.size() > 0 ) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isSystemPropertiesDetected(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
