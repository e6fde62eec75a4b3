package com.renvalor.util;

import java.util.List;

import com.renvalor.diamondgc.reporter.DataFormatter;

public class Statistics {

    /** Population standard deviation of the times (seconds), shown like the other GC times. */
    public static String computeStdDev(List<? extends Number> times, boolean isNormalizedUnits) {
        if (times == null || times.isEmpty()) {
            return DataFormatter.prettyTime(0, isNormalizedUnits);
        }
        double sum = 0;
        for (Number time : times) {
            sum += time.doubleValue();
        }
        double mean = sum / times.size();
        double squares = 0;
        for (Number time : times) {
            squares += (time.doubleValue() - mean) * (time.doubleValue() - mean);
        }
        return DataFormatter.prettyTime(Math.sqrt(squares / times.size()) * 1000, isNormalizedUnits);
    }

    /** The average of a total time in ms over count values ("0" when there are none). */
    public static String computeAvgTime(long totalTime, long count, boolean isNormalizedUnits) {
        return DataFormatter.prettyTime(count == 0 ? 0 : (double) totalTime / count, isNormalizedUnits);
    }
}
