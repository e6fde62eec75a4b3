/*
 * Serves report detail pages by reading the numeric "id" request parameter and the ReportResponse
 * that WebResponseUtil selects for the request's session. The validators return null when a
 * request is acceptable and an error string from HeapHTMLBuilders otherwise, so callers are
 * expected to run a validator before the getters. Each title/content getter looks up one
 * PageDetail by id in a different section of the response (large classes, large objects or leak
 * suspects). On any failure a getter logs and returns ERR_GENERIC instead of throwing, and
 * replaceHostName fills the URL_PREFIX placeholder in JSON text.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseExtractor {

    protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);
    /**
     * Name of the request parameter that carries the problem type read by isTypeRefRequestValid.
     */
    public static final String TYPE = "type";

    /**
     * Checks whether the request is valid or not.
     */
    public static String isRequestValid(HttpServletRequest request) {
        try {
            String classIdString = request.getParameter("id");
            // A missing or invalid id is reported as an expired session rather than a generic
            // error.
            if (!StringUtil.isValid(classIdString)) {
                return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
            }
            // Class is an integer; So let us try to convert
            try {
                // The parsed value is discarded, so this only proves the id fits an Integer: "12"
                // passes, while "abc" or "2147483648" throws and is reported as an expired
                // session.
                Integer.valueOf(classIdString);
            } catch (Exception e) {
                return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
            }
        } catch (Exception e) {
            s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
        return null;
    }

    /**
     * Throws NumberFormatException when "id" is missing or not numeric; every getter below relies
     * on its own catch block to turn that into ERR_GENERIC.
     */
    public static Integer getRequestId(HttpServletRequest request) {
        String requestIdString = request.getParameter("id");
        Integer requestId = Integer.valueOf(requestIdString);
        return requestId;
    }

    public static ReportResponse getWebResponse(HttpServletRequest request) {
        ReportResponse webResponse = WebResponseUtil.selectToolResponse(request.getSession(), request);
        return webResponse;
    }

    public static String replaceHostName(String jsonString, HttpServletRequest request) {
        try {
            // A null or invalid input is returned unchanged without touching the request.
            if (!StringUtil.isValid(jsonString)) return jsonString;
            Boolean overrideLocalHost = Boolean.TRUE;
            // Enterprise and trial editions pass false as the override flag to
            // ShareURLUtil.urlPrefix; every other edition passes true.
            if (AppOffering.isEnterprise() || AppOffering.isTrial()) {
                overrideLocalHost = Boolean.FALSE;
            }
            // replaceAll treats both arguments as regex syntax; "URL_PREFIX" has no
            // metacharacters, but a '$' or '\' in the prefix is interpreted, and any resulting
            // exception falls through to returning the original string.
            String replacedString = jsonString.replaceAll("URL_PREFIX", ShareURLUtil.urlPrefix(request, overrideLocalHost));
            return replacedString;
        } catch (Exception e) {
            s_logger.error("Failed to replace hostname: " + ExceptionUtil.getDetails(e));
        }
        return jsonString;
    }

    public static String getClassReferencesTitle(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // A null response, missing section or absent entry makes this chain throw, and the
            // catch returns ERR_GENERIC.
            PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails().get(requestId);
            return pageDetail.title;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }

    public static String getClassReferences(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails().get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }

    public static String getObjectReferencesTitle(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // Same lookup as getClassReferencesTitle but against the large-objects section.
            PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails.get(requestId);
            return pageDetail.title;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }

    public static String getObjectReferences(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails.get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }


    public static String getMemLeakTitle(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // Leak-suspect details are indexed by the same "id" parameter as the other sections.
            PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
            return pageDetail.title;
        } catch (Exception e) {
            s_logger.error("Failed to getMemLeakTitle(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }

    public static String getMemLeakDetails(HttpServletRequest request) {
        try {
            ReportResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getMemLeakDetails(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }

    /**
     * Checks whether the request is valid or not.
     */
    public static String isTypeRefRequestValid(HttpServletRequest request) {
        try {
            String idString = request.getParameter("id");
            String problemTypeString = request.getParameter(TYPE);
            // Both "id" and "type" must be present; either one missing yields ERR_SESSION_EXPIRED.
            if (!StringUtil.isValid(idString) || !StringUtil.isValid(problemTypeString)) {
                return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
            }
            ProblemType problemType = null;
            // Class is an integer; So let us try to convert
            try {
                Integer requestId = Integer.valueOf(idString);
                problemType = ProblemType.fromText(problemTypeString);
                Map<ProblemType, List<ReferenceChain>> problemSummaries = getWebResponse(request).summariesMap;
                // A type absent from the map gives a null list, and the next get then throws into
                // the inner catch.
                List<ReferenceChain> summaries = problemSummaries.get(problemType);
                // The list is indexed by position, so id 3 needs at least four chains; an
                // out-of-range or negative id throws and ends in ERR_GENERIC.
                ReferenceChain referenceChain = summaries.get(requestId);
                // Only a non-null chain at that index makes the request valid; a null entry falls
                // through to ERR_GENERIC.
                if (referenceChain != null) {
                    return null;
                }
            } catch (Exception e1) {
                // Invalid id, type or missing session data: treated as a generic error below
            }
            return HeapHTMLBuilders.ERR_GENERIC;
        } catch (Exception e) {
            s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.ERR_GENERIC;
        }
    }
}
