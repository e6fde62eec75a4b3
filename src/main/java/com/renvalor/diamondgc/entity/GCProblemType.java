package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/** Problems a report found; stored in gc_report.problems as comma separated names. */
public enum GCProblemType {
    MEMORY_LEAK, CONS_FULL_GC, LONG_PAUSE, THROUGHPUT_SUFFERING, APP_WAITING_RESOURCES, SYS_MORE_USER_TIME,
    METADATA_THRESHOLD, EVACUATION_FAILURE, SAFE_POINT_FAILURE, ALLOCATION_STALL;

    private static final String SEPARATOR = ",";

    public static String generateText(List<GCProblemType> problems) {
        StringBuilder text = new StringBuilder();
        for (GCProblemType problem : problems) {
            text.append(text.length() > 0 ? SEPARATOR : "").append(problem.name());
        }
        return text.toString();
    }

    /** null for a report stored without problems (NULL column); unknown names are skipped. */
    public static List<GCProblemType> parseText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        List<GCProblemType> problems = new ArrayList<>();
        for (String name : text.split(SEPARATOR)) {
            try {
                problems.add(valueOf(name.trim()));
            } catch (IllegalArgumentException e) {
                // a name from another version: ignored
            }
        }
        return problems;
    }
}
