package com.renvalor.heaphero.superpower.util;

/**
 * Small helpers.
 */
public class MiscUtils {
    /** Extra progress details are printed when -DheapDebug is set. */
    public static boolean isDebugOutputEnabled() {
        return System.getProperty("heapDebug") != null;
    }
}
