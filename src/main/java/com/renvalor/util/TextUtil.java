/*
 * Static string and URL helpers: relative "../" prefixes built by counting slashes in a request's
 * servlet path or URI, asterisk masking of property values, and small trimming and cleanup
 * routines. The mask percentage is read once from the maskData system property and cached in two
 * public static fields, so getMaskData keeps using that cached value until resetMaskPercentage
 * clears it. Most methods catch their own exceptions, log them and return the input, an empty
 * string or a fixed marker instead of throwing.
 */
package com.renvalor.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class TextUtil {

    public static final Logger s_logger = LogManager.getLogger(TextUtil.class);

    public static final String URL_SEP = "/";
    public static final String URL_PATH_PREFIX = "../";
    public static final String MASK_DATA = "maskData";
    public static final String PASSWORD = "password";
    /**
     * Escapes only double quotes, so a"b becomes a\"b; backslashes pass through unchanged.
     */
    public static String escapeJSON(String json) {
        return json.replace("\"", "\\\"");
    }

    /**
     * Compares characters position by position up to the end of the shorter string: "abcd" and
     * "abxd" give 3, and a null argument gives 0.
     */
    public static int findMatchingCharCount(String text1, String text2) {
        if (text1 != null && text2 != null) {
            int text1Length = text1.length();
            int matchCount = 0;
            for (int position = 0; position < text1Length; position++) {
                Character text1Character = text1.charAt(position);
                if (position >= text2.length())
                    return matchCount;
                else if (text1Character.equals(text2.charAt(position))) {
                    matchCount++;
                }
            }
            return matchCount;
        } else {
            return 0;
        }
    }

    public static String getUrlPrefix(HttpServletRequest request) {
        String requestServletPath = request.getServletPath().toString();
        return buildPrefix(requestServletPath);
    }

    /**
     * Counts slashes in the full request URI, so context segments count too, and drops one level
     * for local hosts: /app/x/page has 3 slashes, giving "../../", or "../" when local.
     */
    public static String getUrlPrefixByForwardRequestURI(HttpServletRequest request) {
        String requestURLPath = request.getRequestURI().toString();
        String serverHostName = request.getServerName();

        boolean isLocalHost = URLBuilder.isLocalHost(serverHostName);
        boolean isLocalIp = isLocalIp(requestURLPath, serverHostName);

        int nestingCount = StringUtils.countMatches(requestURLPath, URL_SEP);
        if (nestingCount <= 1) {
            return "";
        }

        if (isLocalHost || isLocalIp) {
            nestingCount = nestingCount -1;
        }
        StringBuilder builder = new StringBuilder();

        for (int counter = 0; counter < nestingCount -1; counter++) {
            builder.append(URL_PATH_PREFIX);
        }

        return builder.toString();
    }

    /**
     * True only when the path contains the marker substring and the server name equals this
     * machine's address from InetAddress.getLocalHost; lookup failures are logged and give false.
     */
    private static boolean isLocalIp(String requestServletPath, String serverHostName) {
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();

            if (requestServletPath.contains("ycrashanswers") && serverHostName.equals(localHostIP)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect isLocalIp - " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    public static String getURLWithPrefix(HttpServletRequest request, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrlPrefix(request)).append(url);
        return builder.toString();
    }

    public static String getURLWithPrefixYCAnswers(HttpServletRequest request, String url) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(getUrlPrefixByForwardRequestURI(request)).append(url);
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build URL prefix - " + ExceptionUtil.getDetails(e));
            return url;
        }
    }

    /**
     * Emits one "../" per slash beyond the first: "/a/b/c.do" gives "../../", while "/c.do" gives
     * the empty string; StringUtils.countMatches counts a null path as zero slashes.
     */
    public static String buildPrefix(String path) {
        try {
            int nestingCount = StringUtils.countMatches(path, URL_SEP);
            if (nestingCount <= 1) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            for (int counter = 0; counter < nestingCount -1; counter++) {
                builder.append(URL_PATH_PREFIX);
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Error while building url prefix: " + e.getMessage());
            return "";
        }
    }

    /**
     * Masks the first round(len * percentage / 100) characters: a 10-character value at 25% gives
     * round(2.5)=3 stars followed by the last 7 characters. The new char array holds NUL
     * characters, which replace turns into stars.
     */
    public static String createMaskData(double maskPercentage, String propVal) {
        int len = propVal.length();
        int count = (int) Math.round(len * maskPercentage / 100);
        String maskString = new String(new char[count]).replace("\0", "*");
        String val = maskString.toString() + propVal.substring(count, len);
        return val;
    }

    public static boolean s_isMaskPercentageComputed = Boolean.FALSE; //Initially set to False
    public static Double s_maskPercentage;
    public static final double MASK_100 = 100.0;
    public static final String NOT_REPORTED = "Not Report in the Heap dump.";

    public static Double getMaskPercentage() {
        try {
            if (s_isMaskPercentageComputed) {
                return s_maskPercentage;
            }

            // The flag is set before parsing, so a missing property (split then throws) or a
            // non-numeric value leaves null cached, with no retry until resetMaskPercentage.
            s_isMaskPercentageComputed = Boolean.TRUE;
            String maskValue = System.getProperty(MASK_DATA);
            String[] maskVal = maskValue.split("%");

            if (!StringUtil.isValid(maskVal[0]) || !isNumeric(maskVal[0])) {
                return s_maskPercentage;
            }

            // "25%" yields 25, while "150%" is capped to 100.
            s_maskPercentage = Double.parseDouble(maskVal[0]) > 100.0 ? 100.0 : Double.parseDouble(maskVal[0]);
            return s_maskPercentage;
        } catch (Exception e) {
            s_logger.error("Failed to compute MaskPercentage: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static void resetMaskPercentage() {
        s_isMaskPercentageComputed = Boolean.FALSE;
        s_maskPercentage = null;
    }

    /**
     * Fetching the percentage first fills the cache even for password keys. Keys containing
     * "password" in any case are fully masked; with no setting, other values come back unmasked,
     * and a failure such as a null key returns NOT_REPORTED.
     */
    public static String getMaskData(String propKey, String propVal) {
        try {
            Double maskPercentage = getMaskPercentage();
            if (propKey.toLowerCase().contains(PASSWORD)) {
                return createMaskData(100.0, propVal);
            }

            if (maskPercentage == null) {
                return propVal;
            } else {
                return createMaskData(maskPercentage, propVal);
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(e));
            return NOT_REPORTED;
        }
    }

    /**
     * Accepts "12", "+3.5" and ".5"; rejects "-1", "12." and "1e3".
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[+]?\\d*\\.?\\d+");
    }


    /**
     * Only the last match changes: ("a.b.c", ".", "-") gives "a.b-c"; with no match, or on an
     * exception, text is returned unchanged.
     */
    public static final String replaceLastStringOccurance(String text, String toReplace, String replacement) {
        try {
            int start = text.lastIndexOf(toReplace);
            if (start == -1) {
                return text;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(text.substring(0, start)).append(replacement).append(text.substring(start + toReplace.length()));
            return builder.toString();
        } catch (Exception e) {
            s_logger.info("Failed to replace last string occurance: "+ text + ", " + toReplace + ", "+ replacement + ", " + ExceptionUtil.getDetails(e));
        }

        return text;
    }

    /**
     * The result fits in length including the suffix: length 10 turns a 15-character string into 7
     * characters plus "...". With isReadMore it keeps length-13 characters plus an HTML span. A
     * length too small for the suffix makes substring throw, and str is returned as is.
     */
    public static String trimStr(String str, int length, boolean isReadMore) {
        try {
            if (!isReadMore) {
                return str.length() > length ? str.substring(0, Math.min(str.length(), length - 3)) + "..." : str;
            }
            return str.length() > length ? (str.substring(0, Math.min(str.length(), length - 13 ))
                    + " <span class=\"green\">read more...</span>") : str;
        } catch (Exception e) {
            s_logger.error("Failed to trim the string - " + str + ", with length - " + length);
        }
        return str;
    }

    /**
     * Jsoup parses the input as HTML and returns only its text content, so tags vanish and
     * entities are decoded.
     */
    public static String removeHTML(String str) {
        if (!StringUtil.isValid(str))
            return str;

        return Jsoup.parse(str).text();
    }

    /**
     * Keeps ASCII letters, digits, dots and spaces; accented letters and other punctuation are
     * dropped.
     */
    public static String removeNonAlphanumeric(String str) {
        if (!StringUtil.isValid(str))
            return str;

        return str.replaceAll("[^a-zA-Z0-9-\\. ]","");
    }
}
