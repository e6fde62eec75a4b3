/*
 * Turns a heap substitute dump, given as text lines, into an HDSub holding a class histogram,
 * system properties, heap info and flags. parse finds three section headers by exact line match
 * and gives each helper the index range between neighbouring headers, so the histogram must come
 * first, then system properties, heap info and flags. Each helper catches its own failure, so one
 * malformed section leaves the others filled.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubParser {
    private static final Logger s_logger = LogManager.getLogger(HDSubParser.class);

    public static final String SYSTEM_PROPERTIES = "VM.system_properties:";
    public static final String HEAP_INFO = "GC.heap_info:";
    public static final String FLAGS = "VM.flags:";

    public HDSubParser() {
    }

    public static HDSub parse(List<String> hdSubLines) {
        HDSub hdSub = new HDSub();

        try {
            if (hdSubLines == null || hdSubLines.size() == 0)
                return hdSub;

            // indexOf needs whole-line equality; a missing header gives -1, and the derived
            // indices no longer bound the intended section.
            int systemPropertiesStartIndex = hdSubLines.indexOf(SYSTEM_PROPERTIES);
            int heapInfoStartIndex = hdSubLines.indexOf(HEAP_INFO);
            int flagsIndex = hdSubLines.indexOf(FLAGS);

            hdSub.setHeapClassHistogram(parseClassHistogram(hdSubLines, systemPropertiesStartIndex - 1));
            hdSub.setSystemProperties(parseSytemProperties(hdSubLines, systemPropertiesStartIndex, heapInfoStartIndex - 1));
            hdSub.setHeapInfo(parseHeapInfo(hdSubLines, heapInfoStartIndex, flagsIndex));
            hdSub.setFlags(parseFlags(hdSubLines, flagsIndex));

        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
        }

        return hdSub;
    }

    private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines, int endIndex) {
        List<ObjectStatistics> histogram = new ArrayList<ObjectStatistics>();
        try {
            if (hdSubLines == null || hdSubLines.size() == 0)
                return histogram;
            // The line before the section end holds the totals
            StringTokenizer tokenizer = new StringTokenizer(hdSubLines.get(endIndex - 1), " ");
            long totalInstances = 0;
            double totalSize = 0;

            // The first token on the totals line is discarded. Instance count and total size
            // follow, and each is read only if present.
            tokenizer.nextToken();
            if (tokenizer.hasMoreTokens())
                totalInstances = Long.parseLong(tokenizer.nextToken());
            if (tokenizer.hasMoreTokens())
                totalSize = Double.parseDouble(tokenizer.nextToken());

            // Rows start at fixed index 5, and the loop stops before the totals line.
            for (int index = 5; index <= endIndex - 2; index++) {
                ObjectStatistics stats = new ObjectStatistics();
                StringTokenizer tokens = new StringTokenizer(hdSubLines.get(index), " ");
                double size = 0;
                // Each row drops its first token, then reads count, size and class name in that
                // order.
                tokens.nextToken();

                if (tokens.hasMoreTokens())
                    stats.setCount(Long.parseLong(tokens.nextToken()));
                if (tokens.hasMoreTokens()) {
                    size = Long.parseLong(tokens.nextToken());
                    stats.setSize((long) size);
                }
                if (tokens.hasMoreTokens())
                    stats.setClassName(tokens.nextToken());

                // Percentage comes from the totals line. A size of 250 with a total of 1000 gives
                // 25.0.
                stats.setPercentage((float) ((size / totalSize) * 100));
                histogram.add(stats);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
        }
        return histogram;
    }

    private static Map<String, String> parseSytemProperties(List<String> hdSubLines, int startIndex, int endIndex) {
        Map<String, String> systemProperties = new HashMap<String, String>();
        try {
            if (hdSubLines == null || hdSubLines.size() == 0)
                return systemProperties;
            // Properties begin three lines after the header and run to the line before the heap
            // info header, inclusive.
            startIndex += 3;
            while (startIndex <= endIndex) {
                // The limit of 2 keeps later '=' signs in the value: "a=b=c" gives key "a" and
                // value "b=c". A line without '=' throws at tokens[1], and the map keeps only the
                // entries read before it.
                String[] tokens = hdSubLines.get(startIndex).split("=", 2);
                systemProperties.put(tokens[0], tokens[1]);
                startIndex += 1;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
        }
        return systemProperties;
    }

    private static JVMHeapStats parseHeapInfo(List<String> hdSubLines, int startIndex, int endIndex) {
        try {
            // Heap info begins two lines after its header; subList excludes flagsIndex, so the
            // flags header is not passed on.
            PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.subList(startIndex + 2, endIndex).iterator());
            JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
            return heapStats;
        } catch (Exception e) {
            // Failure here is not logged and gives null rather than an empty stats object.
            return null;
        }
    }

    private static List<String> parseFlags(List<String> hdSubLines, int startIndex) {
        List<String> flags = new ArrayList<String>();
        try {
            if (hdSubLines == null || hdSubLines.size() == 0)
                return flags;
            // Flags begin two lines after the header and run to the last line.
            startIndex += 2;
            while (startIndex <= hdSubLines.size() - 1) {
                // Splitting on single spaces turns "-XX:A -XX:B" into two entries. Doubled spaces
                // add empty strings.
                String[] tokens = hdSubLines.get(startIndex).split(" ");
                flags.addAll(Arrays.asList(tokens));
                startIndex += 1;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
        }
        return flags;
    }

}
