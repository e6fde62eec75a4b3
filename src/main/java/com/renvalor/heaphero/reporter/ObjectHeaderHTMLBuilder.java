/*
 * Fills the object headers section of the engine's report with the total header size from
 * HeapStats and its share of the heap. When an API response is given, it gets the same size as an
 * ObjectsHeaderSummary.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectsHeaderSummary;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Memory taken by the headers of all objects and arrays.
 */
public class ObjectHeaderHTMLBuilder extends BaseHTMLBuilder {

    public ObjectHeaderHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
        // Any exception is caught and logged, so the rest of the report still builds.
        try {
            webResponse.objectHeaders.headersSize = size(hs.headersSize);
            // The percent text comes from the generator's formatter, the same one the other
            // sections use for heap shares.
            webResponse.objectHeaders.percentage = generator.f.percentText(hs.headersSize);
            if (apiResponse != null) {
                // Only the size goes into the API summary; the percentage is written to the web
                // section alone.
                apiResponse.setObjectsHeaderSummary(new ObjectsHeaderSummary(size(hs.headersSize)));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build object headers: " + ExceptionUtil.getDetails(e));
        }
    }
}
