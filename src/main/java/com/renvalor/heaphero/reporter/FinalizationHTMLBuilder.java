/*
 * Fills the finalization section of the engine's report from the finalizable totals and per-class
 * stats in HeapStats. It writes a count, a size with its heap share, and one table row per class,
 * largest first. When an API response is given, it gets a FinalizationSummary with the same size
 * and percent. Unlike the shared fillers in BaseHTMLBuilder, this builder writes its rows itself.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.FinalizationSummary;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Objects referenced from java.lang.ref.Finalizer, i.e. waiting for finalization, by class.
 */
public class FinalizationHTMLBuilder extends BaseHTMLBuilder {

    public FinalizationHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        // Any exception is caught and logged, so the other sections still build. Fields set before
        // the failure stay set.
        try {
            // The table flag follows the object count alone, with no size threshold. isDetected is
            // never set here.
            webResponse.finalizationResponse.isHistogram = hs.finalizableCount > 0;
            webResponse.finalizationResponse.totalCount = count(hs.finalizableCount);
            webResponse.finalizationResponse.overhead = sizeAndPercent(hs.finalizableSize);
            // The map's values are copied into a new list, so sorting does not reorder anything in
            // hs.
            List<ClassStats> classes = new ArrayList<>(hs.finalizableByClass.values());
            // The sort is descending by ovhd, because comparing c2 with c1 puts the larger first:
            // 300 sorts before 120.
            classes.sort((c1, c2) -> Long.compare(c2.ovhd, c1.ovhd));
            StringBuilder builder = new StringBuilder();
            // Every class is listed. There is no row limit and no minReportedSize cut-off here.
            for (ClassStats cs : classes) {
                builder.append("<tr class=\"item\"><td>").append(escape(cs.clazz.humanFriendlyName)).append("</td>").append(bar(cs.ovhd))
                        .append("<td>").append(size(cs.ovhd)).append("</td><td>").append(count(cs.numInstances)).append("</td></tr>");
            }
            webResponse.finalizationResponse.histogram = builder.toString();
            if (apiResponse != null) {
                apiResponse.setObjectsWaitingFinalization(new FinalizationSummary(size(hs.finalizableSize), generator.f.percentText(hs.finalizableSize)));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build finalization: " + ExceptionUtil.getDetails(e));
        }
    }
}
