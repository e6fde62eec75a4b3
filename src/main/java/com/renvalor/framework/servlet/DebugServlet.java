/*
 * Serves debug information for the enterprise offering, either as pretty-printed JSON or by
 * forwarding to a JSP page. GET and POST both go through doProcess. It picks the output mode from
 * the query string, rejects the free offering and bad accept values by throwing
 * IllegalStateException, and otherwise asks DebugInformer for the payload. Each failure becomes a
 * small JSON error object, and the finally block writes or forwards whatever text was produced.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.debug.DebugInformer;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet serves for debug information
 *
 */
public class DebugServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(DebugServlet.class);

    public static final String JSON_STRING = "JSON_STRING";
    public static final String FAILED_MSG = "Sorry! Failed to handle your request. Please try again.";
    public static final String CONF_URL = "debug-info.jsp";
    public static final String UNSUPPORTED_FORMAT = "Sorry! 'accept' parameter is invalid. Please pass 'accept=json' in request.";
    public static final String ERROR_MSG = "IllegalAccessError! This feature is only supported in Enterprise Edition.";

    /**
     * Exceptions escaping doProcess, including ones raised while writing or forwarding, are only
     * logged, so the client gets no error status from here.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to get debug JSON: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to get debug JSON: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request,
                          HttpServletResponse response) throws IOException, ServletException {

        String resp = null;
        boolean isJSON = Boolean.FALSE;
        try {
            // Get the json response type.
            String acceptType = request.getParameter("accept");

            // TODO: replace hard coded string

            String queryParams = request.getQueryString();
            // JSON mode comes from a case-insensitive substring test on the raw query string, not
            // from the parameter name. "?Accept=json" switches it on, and so does "?x=acceptable".
            // A posted accept parameter with no query string leaves page mode.
            if (StringUtil.isValid(queryParams) && queryParams.toLowerCase().contains("accept".toLowerCase())) {
                isJSON = Boolean.TRUE;
            }

            // The offering check runs before the format check, so a free offering gets the edition
            // error even when the accept value is also bad.
            if (AppOffering.isFree()) {
                throw new IllegalStateException(ERROR_MSG);
            }

            if (isJSON && !isValidParam(request, acceptType)) {
                throw new IllegalStateException(UNSUPPORTED_FORMAT);
            }

            // This is important to build the expected json format.
            resp = DebugInformer.buildDebugInfo(isJSON);

        } catch (IllegalStateException ise) {
            // The exception message is concatenated into a JSON literal and parsed back, giving a
            // status, message and details object.
            String errorMsg = "{\"status\":\"false\", \"message\":\""
                    + ise.getMessage() + "\", \"details\":\"\"}";
            resp = convertToPrettyJson(errorMsg);
            s_logger.error("Failed to build the debug JSON - " + ExceptionUtil.getDetails(ise));

        } catch (Exception e) {
            String errorMsg = "{\"status\":\"false\", \"message\":\"Unable to handle your request\", \"details\":\"\"}";
            resp = convertToPrettyJson(errorMsg);
            s_logger.error("Failed to build the debug JSON - " + ExceptionUtil.getDetails(e));

        } finally {
            // In JSON mode the text is parsed and pretty-printed again, so resp has to be valid
            // JSON text. In page mode it is stored under JSON_STRING for debug-info.jsp to read.
            if (isJSON) {
                PrintWriter out = response.getWriter();
                // Right now no POJO is going to be converted to JSON - just a
                // json string.

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                out.print(convertToPrettyJson(resp));
                out.flush();

            } else {
                request.setAttribute(JSON_STRING, resp);
                request.getRequestDispatcher(CONF_URL).forward(request, response);
            }
        }
    }

    /**
     * Parses JSON text into a tree and serializes it with indentation. HTML escaping is disabled,
     * so characters such as < and > stay literal in the output.
     */
    public static String convertToPrettyJson(String debugJsonString) {

        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        JsonElement je = new JsonParser().parse(debugJsonString); // Parsed JSON tree
        String prettyJsonString = gson.toJson(je); // Pretty formatted JSON
        return prettyJsonString;
    }

    /**
     * Returns true only when acceptType is non-empty, the request's parameter map has an "accept"
     * key, and the value equals the text of AcceptType.JSON ignoring case.
     */
    public static boolean isValidParam(HttpServletRequest request, String acceptType) {

        if (!StringUtil.isValid(acceptType)) {
            return Boolean.FALSE;
        }

        if (!request.getParameterMap().containsKey("accept")) {
            return Boolean.FALSE;
        }

        // Check for 'accept' parameter and its type.
        return AcceptType.JSON.getText().toLowerCase().equalsIgnoreCase(acceptType.toLowerCase()) ? Boolean.TRUE : Boolean.FALSE;
    }

}
