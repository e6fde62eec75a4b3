/*
 * Holds the shared state and HTML helpers for the engine's report section builders. Each subclass
 * gets the analysed HeapStats and the ReportGenerator, whose minReportedSize threshold and f
 * percent formatter decide which rows appear and how shares read. The helpers format sizes,
 * US-style counts and escaped text, and build a table cell with a progress bar. Two fillers each
 * write a whole SectionResponse: one for badly used containers and one for duplicates. The
 * concrete builders call them with their own statistics field.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.heaphero.api.pojo.WastedMemorySummary;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.IntFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the report section builders: the analysed heap, the report thresholds and the pieces of
 * HTML the sections share.
 */
public abstract class BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);
    protected final HeapStats hs;
    protected final ReportGenerator generator;

    public BaseHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        this.hs = hs;
        this.generator = generator;
    }

    protected static String size(long bytes) {
        return BytesFormatter.toStringInputInBytes(bytes);
    }

    protected static String count(long n) {
        // The US locale gives comma grouping, for example 1234567 becomes 1,234,567, whatever the
        // server's locale.
        return NumberFormat.getNumberInstance(Locale.US).format(n);
    }

    protected static String escape(String text) {
        // Null becomes an empty string, so callers can append names or values unchecked. Other
        // text is escaped before it goes into HTML.
        return text == null ? "" : Beautician.escapeHTMLEntities(text);
    }

    /** "size (percentage)" of the heap. */
    protected String sizeAndPercent(long bytes) {
        // For example, a size text followed by the percent text in parentheses, both derived from
        // the same byte count.
        return size(bytes) + " (" + generator.f.percentText(bytes) + ")";
    }

    protected WastedMemorySummary summary(long bytes) {
        return new WastedMemorySummary(size(bytes), generator.f.percentText(bytes));
    }

    /** A table cell with a bar as wide as the share of the heap. */
    protected String bar(long bytes) {
        String pct = generator.f.percentText(bytes);
        // The one percent text is used three times: as the CSS width, as the tooltip and as the
        // visible label. aria-valuenow takes the numeric percent instead.
        return "<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
                + generator.f.percentDouble(bytes) + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + pct + "\" title=\""
                + pct + "\">" + pct + "</div></div></td>";
    }

    /** Fills a section of badly used containers: rows of class, problem, bar, overhead and count. */
    protected void buildBadContainerSection(SectionResponse section, BadContainerStats stats) {
        // A section counts as detected as soon as one bad container exists, even if none reaches
        // the reporting threshold.
        section.isDetected = stats.nBadContainers > 0;
        section.totalCount = count(stats.nBadContainers);
        section.overhead = sizeAndPercent(stats.totalOvhd);
        // Whether the table is shown is decided by TimedWebResponseBuilder from these stats and
        // the generator.
        section.isHistogram = TimedWebResponseBuilder.isHistogram(stats, generator);
        StringBuilder builder = new StringBuilder();
        // Rows come from topBadContainers, filtered by the minimum reported size. The class name
        // is escaped, but the problem text is appended as it is.
        for (BadContainerStats.BadContainerRec rec : stats.topBadContainers(generator.minReportedSize)) {
            builder.append("<tr class=\"item\"><td>").append(escape(rec.clazz.humanFriendlyName)).append("</td><td>")
                    .append(rec.problem).append("</td>").append(bar(rec.ovhd)).append("<td>").append(size(rec.ovhd))
                    .append("</td><td>").append(count(rec.nObjs)).append("</td></tr>");
        }
        section.histogram = builder.toString();
    }

    /**
     * Fills a duplicates section: the classes with duplicates (histogram) and the most wasteful
     * duplicated values (referencesHistogram), shown by valueText from the first copy's index.
     */
    protected void buildDupSection(SectionResponse section, DupObjStats stats, IntFunction<String> valueText) {
        // Detection follows the duplicate list being non-empty, not nTotal.
        section.isDetected = !stats.dupObjects.isEmpty();
        section.totalCount = count(stats.nTotal);
        section.overhead = sizeAndPercent(stats.totalOvhd);
        // The tables are flagged for display only when duplicates exist and their total overhead
        // reaches minReportedSize.
        section.isHistogram = section.isDetected && stats.totalOvhd >= generator.minReportedSize;
        section.histogram = TimedWebResponseBuilder.buildDuplicateTypesHistogram(stats.dupObjTypes, generator);
        StringBuilder builder = new StringBuilder();
        // At most 50 value rows are written. The first 5 appear regardless of size. From the sixth
        // on, the loop stops at the first duplicate below minReportedSize, and later entries are
        // skipped even if they are larger.
        for (int i = 0; i < stats.dupObjects.size() && i < 50; i++) {
            DupObject dup = stats.dupObjects.get(i);
            if (dup.ovhd < generator.minReportedSize && i >= 5) break;
            String value = valueText.apply(dup.idxInObjTable);
            // Values over 200 characters are cut to 200 plus "...": a 500-character string shows
            // its first 200. A null value becomes an empty cell through escape.
            if (value != null && value.length() > 200) value = value.substring(0, 200) + "...";
            builder.append("<tr class=\"item\"><td>").append(escape(value)).append("</td>").append(bar(dup.ovhd))
                    .append("<td>").append(size(dup.ovhd)).append("</td><td>").append(count(dup.nInstances)).append("</td></tr>");
        }
        section.referencesHistogram = builder.toString();
        // The reference table flag is set only when at least one row was written.
        section.isReferencesHistogram = builder.length() > 0;
    }
}
