package com.renvalor.heaphero.superpower.util;

import com.renvalor.fastthread.reporter.Beautician;

import java.util.Locale;

/**
 * Formats sizes and shares of the total heap for reports.
 */
public class JFormatter {
    private final long totalObjSize;

    public JFormatter(long totalObjSize) {
        this.totalObjSize = totalObjSize;
    }

    /** Size in kilobytes, e.g. 12,345K; sizes under 1K in bytes. */
    public String k(long size) {
        return size < 1024 ? size + "b" : String.format(Locale.US, "%,dK", (size + 512) / 1024);
    }

    /** A class name made safe for HTML. */
    public String clsName(String name) {
        return name == null ? "" : Beautician.escapeHTMLEntities(name);
    }

    public double percentDouble(long size) {
        return totalObjSize == 0 ? 0 : Math.round(size * 1000.0 / totalObjSize) / 10.0;
    }

    /** Share of the heap such as "12.5%" (usable as a CSS width). */
    public String percentText(long size) {
        return String.format(Locale.US, "%.1f%%", percentDouble(size));
    }
}
