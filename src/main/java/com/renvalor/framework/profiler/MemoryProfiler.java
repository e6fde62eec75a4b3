package com.renvalor.framework.profiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryProfiler {
    private static final Logger s_logger = LogManager.getLogger(MemoryProfiler.class);

    private static final long MB = 1024L * 1024L;

    /** Logs the heap in use, committed and the maximum, in MB, after the given step. */
    public static void printMemoryUsage(String step) {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long used = total - runtime.freeMemory();
        s_logger.info(step + " - heap used: " + used / MB + " MB, committed: " + total / MB + " MB, max: "
                + runtime.maxMemory() / MB + " MB");
    }
}
