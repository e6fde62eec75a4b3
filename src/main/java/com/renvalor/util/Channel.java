package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * How a report was asked for: through the web pages or the API. Report URLs carry it as
 * "channel=...".
 */
public enum Channel {
    WEB,
    API;

    public static final String CHANNEL = "channel";
    public static final String CHANNEL_API = CHANNEL + "=" + API.name();

    public static boolean isAPI(HttpServletRequest request) {
        return API.name().equalsIgnoreCase(request.getParameter(CHANNEL));
    }

    /** "channel=API" for an API request, else "channel=WEB". */
    public static String buildChannelAttribute(HttpServletRequest request) {
        return CHANNEL + "=" + (isAPI(request) ? API : WEB).name();
    }
}
