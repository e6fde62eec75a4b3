package com.renvalor.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Absolute and relative URLs of this application, built from the request.
 */
public class URLBuilder {
    private static final Logger s_logger = LogManager.getLogger(URLBuilder.class);

    /** scheme://host[:port]/context, with no trailing "/" (the port only when not the scheme's default). */
    public static String urlPrefix(HttpServletRequest request) {
        return urlPrefix(request, Boolean.FALSE);
    }

    /** As urlPrefix(request); with overrideLocalHost a localhost host is replaced by this machine's name. */
    public static String urlPrefix(HttpServletRequest request, Boolean overrideLocalHost) {
        String host = request.getServerName();
        if (Boolean.TRUE.equals(overrideLocalHost) && isLocalHost(host)) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                s_logger.error("Failed to find the host name: " + ExceptionUtil.getDetails(e));
            }
        }
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + host + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }

    /** The request's page relative to the application, with its query: "gc-index.jsp?a=..". */
    public static String urlSuffix(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return StringUtil.isValid(request.getQueryString()) ? path + "?" + request.getQueryString() : path;
    }

    public static boolean isLocalHost(String serverName) {
        return "localhost".equalsIgnoreCase(serverName) || "127.0.0.1".equals(serverName)
                || "0:0:0:0:0:0:0:1".equals(serverName) || "[::1]".equals(serverName) || "::1".equals(serverName);
    }
}
