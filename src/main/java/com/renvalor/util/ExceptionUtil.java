package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /** The throwable's text with its whole stack trace (causes included). */
    public static String getDetails(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The throwable's class and message, plus the root cause's when it differs. */
    public static String getBriefDetails(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringBuilder details = new StringBuilder(t.toString());
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root != t) {
            details.append(" (cause: ").append(root).append(")");
        }
        return details.toString();
    }
}
