/*
 * Fills the duplicate strings part of the engine's report. The shared duplicates filler turns
 * hs.dupStrings into the dStrings section, showing each string as the text hs.valueTexts holds at
 * the first copy's index. A wasted-memory summary goes into the API response when one is given.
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
 * Duplicate strings: objects of equal content, whose copies beyond the first waste memory.
 */
public class DuplicateStringHTMLBuilder extends BaseHTMLBuilder {

    public DuplicateStringHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        // Any exception is caught and logged, so a failure here does not stop the other sections.
        // The section keeps whatever fields were set before the failure.
        try {
            buildDupSection(webResponse.dStrings, hs.dupStrings, hs.valueTexts::get);
            // The API summary is optional: with a null apiResponse only the web section is filled.
            if (apiResponse != null) {
                apiResponse.setDuplicateStringsSummary(summary(hs.dupStrings.totalOvhd));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build Duplicate strings: " + ExceptionUtil.getDetails(e));
        }
    }
}
