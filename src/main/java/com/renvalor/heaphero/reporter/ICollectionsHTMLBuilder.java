/*
 * Fills the inefficient collections section of the engine's report. hs.badCollections is passed
 * through the shared bad-container filler into iCollections. When an API response is given, it
 * gets the matching wasted-memory summary.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Inefficient collections (empty or mostly unused), grouped by class and problem.
 */
public class ICollectionsHTMLBuilder extends BaseHTMLBuilder {

    public ICollectionsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        // Any exception is caught and logged, so one failing section does not stop the others.
        // Fields set before the failure stay set.
        try {
            buildBadContainerSection(webResponse.iCollections, hs.badCollections);
            // With a null apiResponse, only the web section is filled.
            if (apiResponse != null) {
                apiResponse.setInefficienctCollectionsSummary(summary(hs.badCollections.totalOvhd));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build section: " + ExceptionUtil.getDetails(e));
        }
    }
}
