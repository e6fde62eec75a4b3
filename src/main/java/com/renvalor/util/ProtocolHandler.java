package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public class ProtocolHandler {

    public static final String FORWARDED_PROTO = "X-Forwarded-Proto";

    /** "https" or "http" as the browser sees this application (a proxy's X-Forwarded-Proto first). */
    public static String get(HttpServletRequest request) {
        String forwarded = request.getHeader(FORWARDED_PROTO);
        if (Protocol.HTTPS.toString().equalsIgnoreCase(forwarded) || Protocol.HTTP.toString().equalsIgnoreCase(forwarded)) {
            return forwarded.toLowerCase();
        }
        return request.isSecure() ? Protocol.HTTPS.toString() : Protocol.HTTP.toString();
    }
}
