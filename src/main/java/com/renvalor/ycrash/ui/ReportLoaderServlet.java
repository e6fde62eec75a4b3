/*
 * Base servlet for pages that show one stored analysis result. Subclasses supply the data type,
 * the JSON class to parse, how the result is loaded into the session, and the page each ResultType
 * leads to. doProcess clears any old fault text and reads the data type's result file from the RCA
 * storage directory. loadResultToSession then turns that file into request and session attributes.
 * Finally the request is either forwarded to the chosen page or, when TContext.storagePath is set,
 * that page URL is stored in the session under returnURL.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReportLoaderServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(ReportLoaderServlet.class);
    public static final String RETURN_URL = "returnURL";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Any exception is logged and replaced by an IllegalArgumentException with a generic message,
     * so the caller never sees the underlying cause.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) {
        ResultType resultType = ResultType.NO_DATA;
        try {
            //Remove faultDetails from session
            request.getSession().removeAttribute(FAULT_DETAILS);

            //Get the storage path
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();

            //Load the result file of this data type
            String jsonFilePath = dirPath + dataType().fileName();

            // A missing result file yields NO_DATA without any parsing. An existing file that
            // fails to parse yields FAULT from loadResultToSession.
            resultType = StoreMan.doesFileExist(jsonFilePath) ? loadResultToSession(request, jsonFilePath) : ResultType.NO_DATA;
            s_logger.info("Result Type: " + resultType);

            String prefixURL = getPrefixURL(resultType);

            String url = ReportURL.suffixURL(prefixURL, request);

            // When TContext has a storage path, the request is not forwarded. The URL is only left
            // in the session under returnURL, and nothing is written to the response here.
            if (StringUtil.isValid(TContext.storagePath())) {
                request.getSession().setAttribute(RETURN_URL, url);
                return;
            }
            getServletConfig().getServletContext()
                    .getRequestDispatcher(url)
                    .forward(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to load doProcess: " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to handle your request");
        }
    }


    //Parses the JSON result file and loads the analysis result into the request/session
    protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {
        // Declared outside the try so that handleFault can scan the raw lines after a parse
        // failure. It stays null if the read itself fails, which handleFault accepts.
        List<String> content = null;
        try {
            content = StoreMan.read(filePath);
            // Only the first line of the file is parsed as JSON, into the class the subclass
            // returns from getJSONResponseClass.
            BaseJSONResponse jsonResponseObj = (BaseJSONResponse) new Gson().fromJson(content.get(0), getJSONResponseClass());
            populateORequest(oRequest, jsonResponseObj);
            return loadAnalysisResultToSession(oRequest);
        } catch (Exception e) {
            s_logger.error("Failed to load" + dataType() + " AnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
            handleFault(oRequest, content);
            return ResultType.FAULT;
        }
    }

    /**
     * DETAILS_LEN is the length of the DETAILS marker and is passed together with it to
     * ParserUtil.plough, so the two must change together.
     */
    public static final int DETAILS_LEN = "\"details\": \"".length();
    public static final String END_TEXT = "\"";
    public static final String DETAILS = "\"details\": \"";
    public static final String FAULT_DETAILS = "faultDetails";

    /**
     * Scans the lines in order and stores the first valid text that ParserUtil.plough extracts
     * between DETAILS and END_TEXT as faultDetails, then stops. Null or empty content, or no
     * match, leaves the session unchanged.
     */
    protected static void handleFault(HttpServletRequest request, List<String> content) {
        try {
            if (content == null || content.size() == 0) return;
            for (String line : content) {
                String fault = ParserUtil.plough(line, DETAILS, DETAILS_LEN, END_TEXT);
                if (StringUtil.isValid(fault)) {
                    request.getSession().setAttribute(FAULT_DETAILS, fault);
                    break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle Fault: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Copies each key=value pair from the query part of the graph URL into request attributes, so
     * subclasses can read them as attributes. Example: a graph URL ending in ?x=1&y=2 sets
     * attribute x to "1" and y to "2". The values are not URL-decoded.
     */
    public static void populateORequest(HttpServletRequest oRequest, BaseJSONResponse jsonResponse) {
        String webReportURL = jsonResponse.getGraphURL();
        String parameters = ParserUtil.plough(webReportURL, "?", 1);
        String[] keyValues = parameters.split("&");
        for (String keyValue : keyValues) {
            String[] tokens = keyValue.split("=");
            oRequest.setAttribute(tokens[0], tokens[1]);
        }
    }

    /**
     * Maps the outcome (NO_DATA, FAULT, or whatever loadAnalysisResultToSession returns) to a page
     * path, which ReportURL.suffixURL then completes.
     */
    protected abstract String getPrefixURL(ResultType resultType);

    protected abstract YCrashDataType dataType();

    protected abstract ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception;

    protected abstract Class getJSONResponseClass();
}
