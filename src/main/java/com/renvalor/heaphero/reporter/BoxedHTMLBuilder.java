/*
 * Turns the boxed-number statistics of a heap dump into two outputs: table rows and a reference
 * histogram on the web response, and a BoxedNumbersSummary on the optional API response. build
 * drives the work. It checks detection through the statistics builder, fills the top section of
 * both responses, then walks the per-type stats. For each type whose overhead reaches the
 * generator's minimum reported size it appends one table row, and it keeps the first five such
 * types as API entities. Every API step checks for a null API response and then does nothing.
 * Failures inside build are logged and swallowed, so the web response may be left partly filled.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BoxedHTMLBuilder extends BaseHTMLBuilder {

    public BoxedHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * The summary is created before the detection check so that the not-detected path can still
     * attach an empty summary. The top sections are filled before the overhead check, so they are
     * present even when no histogram rows follow.
     */
    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            BoxedNumbersSummary boxedNumberSummary = new BoxedNumbersSummary();
            boolean isDetected = heapHtmlBuilder.statsHB.isBoxedStatsDetected();
            // When nothing is detected, the web response is left untouched and the API gets an
            // empty summary with no totals and no entity list.
            if (!isDetected) {
                if (apiResponse != null) {
                    apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
                }
                return;
            }
            long startTime = System.currentTimeMillis();
            s_logger.error("Boxed Number isDetected: " +(System.currentTimeMillis()-startTime));

            final NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            StringBuilder builder = new StringBuilder();

            List<Entity> entities = new ArrayList<>();

            String totalCount = heapHtmlBuilder.statsHB.totalBoxedObjects();
            // The total overhead (ovhd) is formatted twice: as a byte size here, and as a
            // percentage text on the next line.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.boxedNumbers().ovhd);
            String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.boxedNumbers().ovhd);

            buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount);
            buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
            s_logger.error("Boxed Number reference histogram built: " +(System.currentTimeMillis()-startTime));
            buildApiTopSection(apiResponse, boxedNumberSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);
            BoxedNumStats boxedNumberStats = hs.boxedNumbers();
            // When the total overhead is below the minimum, the API still gets the top totals with
            // an empty entity list, but webResponse.boxedNumbers.histogram is never assigned.
            if (boxedNumberStats.ovhd < generator.minReportedSize) {
                setAPIResponse(apiResponse, boxedNumberSummary, entities);
                return;
            }

            // counter advances only for types that pass the size filter. The five-entity API cap
            // therefore applies to the first five reported types in boxedNumByType order, not to
            // the first five entries of the list.
            int counter = 0;
            for (ClassStats boxedNum : boxedNumberStats.boxedNumByType) {
                // A type below the minimum gets no row and does not advance counter. For example,
                // with a minimum of 1024 bytes, a type with 512 bytes of overhead is skipped
                // silently.
                if (boxedNum.ovhd < generator.minReportedSize)
                    continue;
                String size = BytesFormatter.toStringInputInBytes(boxedNum.ovhd);
                // The numeric percentage feeds aria-valuenow, while the text form sets the bar
                // width and label.
                double percentage = generator.f.percentDouble(boxedNum.ovhd);
                String percentageText = generator.f.percentText(boxedNum.ovhd);
                String humanFriendlyName = boxedNum.clazz.humanFriendlyName;
                String nInstances = nf.format(boxedNum.numInstances);

                buildWebResponse(builder, humanFriendlyName, percentage, percentageText, size, nInstances);
                buildApiResponse(apiResponse, entities, humanFriendlyName, percentageText, size, nInstances, counter);
                ++counter;
            }
            // The histogram is only the concatenated table rows; the surrounding table markup is
            // not part of this string.
            webResponse.boxedNumbers.histogram = builder.toString();
            s_logger.error("Boxed Number histogram built: " +(System.currentTimeMillis()-startTime));
            setAPIResponse(apiResponse, boxedNumberSummary, entities);
            s_logger.error("Boxed Number Web HTML & API object built: " +(System.currentTimeMillis()-startTime));
        } catch (Exception e) {
            s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.error("Boxed objects histogram completed");
        }
    }

    /**
     * Appends one four-cell row: the type name, a progress bar sized and labelled by the
     * percentage text, the formatted size and the instance count.
     */
    public void buildWebResponse(StringBuilder builder, String humanFriendlyName, double percentage, String percentageText, String size, String nInstances) {
        builder.append("<tr class=\"item\">")
                .append("<td>").append(humanFriendlyName).append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                .append("<td>").append(size).append("</td>")
                .append("<td>").append(nInstances).append("</td>")
                .append("</tr>");
    }

    public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> entities, String humanFriendlyName, String percentageText, String size, String nInstances, int counter) {
        if (apiResponse == null) {
            return;
        }

        // Only counter values 0 to 4 create entities, so the API list holds at most five types and
        // later calls add nothing.
        if (counter < 5) {
            Entity entity = new Entity(humanFriendlyName, percentageText, size, nInstances);
            entities.add(entity);
        }
    }

    /**
     * Copies the detection flag and the totals onto the web response. isHistogram comes from
     * isBoxedHistogram, which repeats the overhead-versus-minimum test that build applies later.
     */
    public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount) {
        long startTime = System.currentTimeMillis();
        webResponse.boxedNumbers.isDetected = isDetected;
        webResponse.boxedNumbers.isHistogram = isBoxedHistogram();
        s_logger.error("Boxed Number isHistogram: " +(System.currentTimeMillis()-startTime));
        webResponse.boxedNumbers.isReferencesHistogram = heapHtmlBuilder.refChainHB.isBoxedReferencesHistogram();
        s_logger.error("Boxed Number isReferencesHistogram: " +(System.currentTimeMillis()-startTime));
        webResponse.boxedNumbers.totalCount = totalCount;
        s_logger.error("Boxed Number totalCount: " +(System.currentTimeMillis()-startTime));
        webResponse.boxedNumbers.overhead = heapHtmlBuilder.statsHB.boxedOverhead();
        s_logger.error("Boxed Number overhead: " +(System.currentTimeMillis()-startTime));
    }

    public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
        webResponse.boxedNumbers.referencesHistogram = heapHtmlBuilder.refChainHB.buildBoxedReferencesHistogram(13, request);
    }

    /**
     * Sets only the three top totals; the entity list is attached separately by setAPIResponse.
     */
    public void buildApiTopSection(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary, String totalCount, String wastedMemorySize, String wastedMemoryPercentage) {
        if (apiResponse != null) {
            boxedNumberSummary.setTotalBoxedObjects(totalCount);
            boxedNumberSummary.setWastedMemorySize(wastedMemorySize);
            boxedNumberSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
        }
    }

    /**
     * Used on both the below-minimum path and the full path, so the API summary always ends up
     * attached once the top section has been built.
     */
    private void setAPIResponse(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary, List<Entity> entities) {
        //Send array of java wrapper classes [ Boxed number on heap ]
        if (apiResponse != null) {
            boxedNumberSummary.setBoxedNumbers(entities);
            apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
        }
    }


    /**
     * Returns true only when the total overhead reaches minReportedSize and at least one per-type
     * entry exists. If reading the stats throws, the exception is logged and the result is false.
     */
    public boolean isBoxedHistogram() {
        try {
            BoxedNumStats boxedNumberStats = hs.boxedNumbers();
            if (boxedNumberStats.ovhd < generator.minReportedSize) {
                return Boolean.FALSE;
            }
            if (boxedNumberStats.boxedNumByType.size() > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

}
