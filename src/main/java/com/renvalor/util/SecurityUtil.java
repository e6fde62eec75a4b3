package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Checks of request input for the pages that act on the server (capture, upload, delete).
 */
public class SecurityUtil {

    public static final String CSRF_TOKEN = "yc-csrf-token";

    /** Letters, digits, white space and . , : _ - @ / + = only (nothing that can break out into HTML, script or a shell). */
    public static final String SECURE_INPUT_REGEX = "[\\p{L}\\p{N}\\s.,:_\\-@/+=]*";

    /** True when the text holds only harmless characters; null or empty input is harmless. */
    public static boolean isSecureInput(String input) {
        return input == null || input.matches(SECURE_INPUT_REGEX);
    }

    /**
     * True when the request carries the right CSRF token: the session's id, which the pages put
     * in the yc-csrf-token field. A request built inside the program names the expected token in
     * its yc-csrf-token attribute.
     */
    public static boolean isCSRFRequest(HttpServletRequest request, String token) {
        Object expected = request.getAttribute(CSRF_TOKEN);
        if (expected == null) {
            HttpSession session = request.getSession(false);
            expected = session != null ? session.getId() : null;
        }
        return StringUtil.isValid(token) && token.equals(expected);
    }

    /** The checks are tight on the hosted service and relaxed where the customer runs the program. */
    public static boolean isTightSecure(HttpServletRequest request) {
        return !(AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted());
    }
}
