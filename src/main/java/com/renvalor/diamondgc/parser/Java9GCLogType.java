/*
 * Classifies a unified-logging GC log by scanning its opening lines and names the parser to use
 * for it. isJava9GCLog looks for log-like markers, GC(n) counter lines and collector names, then
 * picks a type by a fixed precedence; getParser turns that type into a new parser instance.
 * isNoise and isJava9GCCounter are single-line tests built on the same markers.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Java9GCLogType {
    JAVA9_SHENANDOAH_PARSER,               // Shenandoah collector
    JAVA9_Z_PARSER,                        // Z Garbage Collector
    JAVA9_MULTI_LINE_PARSER,               // Java 9 Multi-Line
    JAVA9_G1_PARSER,                       // G1
    JAVA9_SINGLE_LINE_PARSER,              // Single Line
    JAVA9_MULTI_LINE_CMS_PARSER,           // Java 9 Multi-Line CMS
    NONE;

    private static final Logger s_logger = LogManager.getLogger(Java9GCLogType.class);

    public static final int MATCHING_LINE_COUNT = 5;

    public static final String METASPACE_GC = "[gc,metaspace";
    public static final String GC_STATS = "[gc,stats";

    public static final Pattern JAVA9_COUNTER_PATTERN = Pattern.compile("GC\\([0-9]+");
    public static final String OOPSSTORAGE = "][oopstorage";
    public static final String SAFEPOINT = "][safepoint";

    public static final String ALLOCATION_RATE_COLON = "Allocation Rate: ";
    public static final String ENTERING_SAFEPOINT = "Entering safepoint ";

    private static final int TOTAL_LINES_TO_INVESTIGATE = 10000;

    /**
     * Creates a new parser on each call; the multi-line and G1 types share one parser class and
     * differ only in the type passed in, and NONE throws IllegalArgumentException.
     */
    public static Java9GCParser getParser(Java9GCLogType gcParserType) {
        switch (gcParserType) {
            case JAVA9_SHENANDOAH_PARSER:
                return new ShenandoahParser();
            case JAVA9_Z_PARSER:
                return new ZGCParser();
            case JAVA9_MULTI_LINE_PARSER:
                return new Java9MultiLineGCParser(JAVA9_MULTI_LINE_PARSER);
            case JAVA9_G1_PARSER:
                return new Java9MultiLineGCParser(JAVA9_G1_PARSER);
            case JAVA9_MULTI_LINE_CMS_PARSER:
                return new Java9MultiLineCMSGCParser(JAVA9_MULTI_LINE_CMS_PARSER);
            case JAVA9_SINGLE_LINE_PARSER:
                return new Java9SingleLineGCParser(JAVA9_SINGLE_LINE_PARSER);
            case NONE:
                throw new IllegalArgumentException("Unable to find Java 9 Parser");
            default:
                throw new IllegalArgumentException("Unable to find Java 9 Parser");
        }
    }

    /**
     * Treats a line as noise when StringUtil.isValid rejects it or when it carries the
     * gc,metaspace or gc,stats tags.
     */
    public static boolean isNoise(String line) {
        if (!StringUtil.isValid(line)) {
            return Boolean.TRUE;
        }

        if (line.contains(METASPACE_GC) || line.contains(GC_STATS)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * True when "GC(" followed by at least one digit appears anywhere, e.g. "[info][gc] GC(12)
     * Pause Young"; no closing parenthesis is required.
     */
    public static boolean isJava9GCCounter(String line) {
        Matcher m = JAVA9_COUNTER_PATTERN.matcher(line);
        return m.find();
    }

    /**
     * Scans at most TOTAL_LINES_TO_INVESTIGATE lines and returns NONE for null or empty input or
     * on any exception. Shenandoah and Z win even without GC(n) counter lines; otherwise counter
     * lines are required, G1 comes next, then more than one GC(0) line means a multi-line log (the
     * CMS variant if CMS was seen), and one GC(0) line or none means single-line.
     */
    public static Java9GCLogType isJava9GCLog(List<String> lines) {
        try {
            if (lines == null || lines.size() == 0) {
                return NONE;
            }

            int investigationLineCount = Math.min(lines.size(), TOTAL_LINES_TO_INVESTIGATE);

            boolean isJava9GCLog = Boolean.FALSE;
            int gc0MatchCount = 0;
            // Set once by the quick check below and never reset; until it is set the scan gives up
            // after about 300 lines.
            boolean maybeJava9GCLog = Boolean.FALSE;

            boolean isG1 = Boolean.FALSE;
            boolean isCMS = Boolean.FALSE;
            boolean isShenandoah = Boolean.FALSE;
            boolean isZ = Boolean.FALSE;
            boolean isLogTypeFigured = Boolean.FALSE;

            // Index the 10-line stop window counts from; stays -1 until a GC(0) line is seen.
            int gc0MatchLine = -1;

            int actualLineCounter = 0;
            for (; actualLineCounter < investigationLineCount && actualLineCounter < lines.size(); actualLineCounter++) {
                // Give up after 300 lines if nothing Java 9 like has shown up
                if (actualLineCounter > 300 && maybeJava9GCLog == Boolean.FALSE) {
                    // Might not be Java 9 GC
                    break;
                }

                String line = lines.get(actualLineCounter);

                // BEGIN QUICK VERIFICATION: At least a few lines should have "][gc", and few others, otherwise this isn't a Java 9 GC Log
                if (maybeJava9GCLog == Boolean.FALSE) {
                    if (line.contains("][gc") || line.contains(SAFEPOINT) || line.contains(OOPSSTORAGE)
                            || line.contains(ALLOCATION_RATE_COLON) || line.contains(ENTERING_SAFEPOINT)) {
                        // We have some confidence that it might be a Java 9 GC Log
                        maybeJava9GCLog = Boolean.TRUE;
                    }
                }
                // END QUICK VERIFICATION

                if (isJava9GCCounter(line)) {
                    isJava9GCLog = Boolean.TRUE;

                    if (line.contains("GC(0)")) {
                        gc0MatchCount++;
                    }

                    // While exactly one GC(0) line has been seen, every later GC(n) line moves
                    // gc0MatchLine forward too, so the stop window restarts on each counter line;
                    // after a second GC(0) line it stays fixed.
                    if (gc0MatchCount == 1) {
                        gc0MatchLine = actualLineCounter;
                    }
                }

                // The checks are exclusive per line in this order, but the flags persist across
                // lines, so one log can set several; the returns below decide which wins.
                if (line.contains("Using Shenandoah") || line.contains("Shenandoah GC") || line.contains("Pause Final Mark")) {
                    isShenandoah = Boolean.TRUE;
                    isLogTypeFigured = Boolean.TRUE;
                } else if (line.contains("Z Garbage Collector") || isZGCLogLine(line)) {
                    isZ = Boolean.TRUE;
                    isLogTypeFigured = Boolean.TRUE;
                } else if (line.contains("Using G1") || line.contains("G1 Evacuation Pause")) {
                    isG1 = Boolean.TRUE;
                    isLogTypeFigured = Boolean.TRUE;
                } else if (line.contains("Using Concurrent Mark Sweep") || line.contains(" CMS: ")) {
                    isCMS = Boolean.TRUE;
                    isLogTypeFigured = Boolean.TRUE;
                }

                // Once the log type is known, stop about 10 lines after the first GC(0) line
                if (isLogTypeFigured == Boolean.TRUE && gc0MatchLine >= 0 && actualLineCounter + 1 - gc0MatchLine > 10) {
                    // With gc0MatchLine at index 40, the scan stops at index 50, where 50 + 1 - 40
                    // = 11.
                    break;
                }
            }

            // Shenandoah is preferred over Z when both flags are set.
            if (isShenandoah) {
                return JAVA9_SHENANDOAH_PARSER;
            } else if (isZ) {
                return JAVA9_Z_PARSER;
            }

            if (isJava9GCLog == Boolean.FALSE) {
                return NONE;
            }

            if (isG1) {
                return JAVA9_G1_PARSER;
            } if (gc0MatchCount > 1) {
                if (isCMS) {
                    return JAVA9_MULTI_LINE_CMS_PARSER;
                } else {
                    return JAVA9_MULTI_LINE_PARSER;
                }
            } else {
                return JAVA9_SINGLE_LINE_PARSER;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isAndroidGCLog() method: " + ExceptionUtil.getBriefDetails(e));
        }

        return NONE;
    }

    /**
     * Z-specific phase text; since the Shenandoah check runs first on each line, a line with a
     * Shenandoah marker never reaches this test.
     */
    private static boolean isZGCLogLine(String line) {
        if (line.contains(" Mark Start "))  {  // Note the space before and after
            return Boolean.TRUE;
        }

        if (line.contains(" Mark End ")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
