/*
 * Writes a servlet response body as UTF-8 text. The content type comes from the plain call or from
 * the client's AcceptType, and a failed write is logged rather than thrown.
 */
package com.renvalor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.framework.api.AcceptType;

public class HttpResponseUtil {
    private static final Logger s_logger = LogManager.getLogger(HttpResponseUtil.class);

    public static final String TEXT_CONTENT_TYPE = "text/plain";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String XML_CONTENT_TYPE = "application/xml";

    /** Writes the text as a UTF-8 text/plain body. */
    public static void writeResponse(HttpServletResponse response, String content) {
        write(response, content, TEXT_CONTENT_TYPE);
    }

    /** Writes the content with the content type the client asked for: JSON, XML, else plain text. */
    public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) {
        String contentType = acceptType == AcceptType.JSON ? JSON_CONTENT_TYPE
                : acceptType == AcceptType.XML ? XML_CONTENT_TYPE : TEXT_CONTENT_TYPE;
        write(response, content, contentType);
    }

    private static void write(HttpServletResponse response, String content, String contentType) {
        try {
            // Type and charset are set before getWriter, because the servlet container ignores a
            // charset set after the writer is obtained.
            response.setContentType(contentType);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // A null content gives an empty body rather than an exception.
            response.getWriter().write(content == null ? "" : content);
            response.getWriter().flush();
        } catch (IOException e) {
            // The caller is not told of the failure.
            s_logger.error("Failed to write the response: " + ExceptionUtil.getDetails(e));
        }
    }
}
