/*
 * Builds one report section at a time by delegating to the matching builder inside
 * HeapHTMLBuilders, then catching and logging any exception so a failed section never reaches the
 * caller. Only buildHeapStatisticsSection fills the object it returns. Every other section method
 * constructs a new response object, never passes it to its builder and returns it as constructed,
 * so the section's content lands in the webResponse and apiResponse arguments instead.
 * buildTimeStamp formats the current time with DATE_FORMAT.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.EverythingElseResponse;
import com.renvalor.heaphero.entity.web.FinalizationResponse;
import com.renvalor.heaphero.entity.web.HeapStatsResponse;
import com.renvalor.heaphero.entity.web.LargeClassesResponse;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.ObjectHeadersResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebResponseBuilder {
    
    private static final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);
    
    /**
     * Pattern for buildTimeStamp: the date parts, then 24-hour time, separated by hyphens except
     * for the colons inside the time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss";
    
    /**
     * Returns the current time in the default zone formatted with DATE_FORMAT, or null if that
     * throws. A fresh SimpleDateFormat on each call means threads never share one.
     */
    public static String buildTimeStamp() {

        try {
            Calendar currentTime = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(currentTime.getTime());
        } catch (Exception e) {
            s_logger.error("Failed to build timestamp: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }
    
    /**
     * Unlike the other section methods, reads statsHB straight into the new HeapStatsResponse and
     * returns it, rather than writing into a ReportResponse. On an exception, fields assigned
     * before it stay set and the rest keep their defaults. The object is returned either way,
     * never null.
     */
    public static HeapStatsResponse buildHeapStatisticsSection( HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
        HeapStatsResponse heapStatsResponse = new HeapStatsResponse();

        try {
                        
            heapStatsResponse.totalCount = heapHtmlBuilder.statsHB.heapSize();
            heapStatsResponse.objectCount = heapHtmlBuilder.statsHB.objectCount();
            heapStatsResponse.classCount = heapHtmlBuilder.statsHB.classCount();
            heapStatsResponse.threadCount = heapHtmlBuilder.statsHB.threadCount();
            heapStatsResponse.wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();

            heapStatsResponse.wastedMemoryJSON =  heapHtmlBuilder.statsHB.toWastedMemoryJSON(request);
        } catch (Exception e) {

            s_logger.error("Failed to build heap statistics response : " + ExceptionUtil.getDetails(e));
        }

        return heapStatsResponse;

    }

    /**
     * largeClassesHB receives webResponse, apiResponse, rcaReport and request; the
     * LargeClassesResponse returned is new and is not filled here.
     */
    public static LargeClassesResponse buildLargeClassesSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {

        LargeClassesResponse largeClassesResponse = new LargeClassesResponse();

        try {
            s_logger.info("Inside Webresponse#buildLargeClassesSection()");
            heapHtmlBuilder.largeClassesHB.build(webResponse,apiResponse, rcaReport, request);
        } catch (Exception e) {

            s_logger.error("Failed to build large classes response : " + ExceptionUtil.getDetails(e));
        }

        return largeClassesResponse;

    }

    /**
     * Same pattern with largeObjectsHB: results go into the two response arguments, and an
     * exception is logged rather than thrown.
     */
    public static LargeObjectsResponse buildLargeObjectsSection(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {

        LargeObjectsResponse largeObjectResponse = new LargeObjectsResponse();

        try {

            heapHtmlBuilder.largeObjectsHB.build(webResponse,apiResponse, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build large objects response : " + ExceptionUtil.getDetails(e));
        }

        return largeObjectResponse;

    }

    /**
     * objectHeaderHB is also given the builders container, after rcaReport. A failure is logged
     * and the empty ObjectHeadersResponse is still returned.
     */
    public static ObjectHeadersResponse buildObjectHedersSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {

        ObjectHeadersResponse objectHeadersResponse = new ObjectHeadersResponse();

        try {

            heapHtmlBuilder.objectHeaderHB.build(webResponse,apiResponse, rcaReport,heapHtmlBuilder, request);

        } catch (Exception e) {

            s_logger.error("Failed to build objebct header response : " + ExceptionUtil.getDetails(e));
        }

        return objectHeadersResponse;

    }

    /**
     * duplicateStringHB takes heapHtmlBuilder before rcaReport, the reverse of objectHeaderHB's
     * order, so keep each call's order when changing either builder.
     */
    public static SectionResponse buildDuplicateStringsSection(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.duplicateStringHB.build(webResponse,apiResponse,heapHtmlBuilder,rcaReport,request);

        } catch (Exception e) {

            s_logger.error("Failed to build duplicate string Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Passes the container and rcaReprt to iCollectionHTMLBuilder; the SectionResponse is returned
     * as constructed whether or not the build succeeds.
     */
    public static SectionResponse buildInefficientCollectionSection(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReprt, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.iCollectionHTMLBuilder.build(webResponse,apiResponse, heapHtmlBuilder, rcaReprt, request);

        } catch (Exception e) {

            s_logger.error("Failed to build inefficient collections Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * iObjectArrayHTMLBuilder writes into webResponse and apiResponse; exceptions are logged and a
     * new SectionResponse is returned regardless.
     */
    public static SectionResponse buildInefficientObjectArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilders.iObjectArrayHTMLBuilder.build(webResponse,apiResponse, heapHtmlBuilders, rcaReprt, request);

        } catch (Exception e) {

            s_logger.error("Failed to build inefficient object arrays Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to iPrimitiveArrayHTMLBuilder with the same argument order as the other
     * inefficiency builders; content is not copied into the returned object.
     */
    public static SectionResponse buildInefficientPrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.iPrimitiveArrayHTMLBuilder.build(webResponse,apiResponse,  heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build inefficient primitive arrays Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * boxedHTMLBuilder receives both responses and the shared container; any exception stops only
     * this section.
     */
    public static SectionResponse buildBoxedSection(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.boxedHTMLBuilder.build(webResponse,apiResponse, heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build boxed Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Output from duplicateObjectsHTMLBuilder goes into the response arguments, not the
     * SectionResponse returned here.
     */
    public static SectionResponse buildDuplicateObjectsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.duplicateObjectsHTMLBuilder.build(webResponse,apiResponse, heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build duplicate object Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * Delegates to duplicatePrimitiveArrayHTMLbuilder; a failure is logged and the caller still
     * gets a new SectionResponse.
     */
    public static SectionResponse buildDuplicatePrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();

        try {

            heapHtmlBuilder.duplicatePrimitiveArrayHTMLbuilder.build(webResponse,apiResponse, heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build duplicate primitive array Response : " + ExceptionUtil.getDetails(e));
        }

        return sectionResponse;
    }

    /**
     * finalizationHTMLBuilder fills the response arguments; the FinalizationResponse returned
     * stays as constructed.
     */
    public static FinalizationResponse buildFinalizationSection(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        FinalizationResponse finalizationResponse = new FinalizationResponse();

        try {

            heapHtmlBuilder.finalizationHTMLBuilder.build(webResponse,apiResponse, heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build finalization Response : " + ExceptionUtil.getDetails(e));
        }

        return finalizationResponse;
    }

    /**
     * Calls othersSectionHTMLBuilder.buildWebResponse, which takes no apiResponse, so apiResponse
     * is accepted here but not passed on.
     */
    public static EverythingElseResponse buildReportAllSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {

        EverythingElseResponse eeResponse = new EverythingElseResponse();

        try {      

            heapHtmlBuilder.othersSectionHTMLBuilder.buildWebResponse(webResponse,heapHtmlBuilder, rcaReport, request);

        } catch (Exception e) {

            s_logger.error("Failed to build report all Response : " + ExceptionUtil.getDetails(e));
        }

        return eeResponse;
    }
}
