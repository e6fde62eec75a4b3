/*
 * Reads a binary heap dump with the built-in engine, analyses it and prints the resulting class
 * histogram as jmap-style text. The output is a header row, then one numbered row per class in the
 * order the engine's histogram gives. Any failure is logged and the lines built so far are
 * returned. The heap is closed whether or not analysis succeeds.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a binary (HPROF) heap dump into the text class histogram the text pipeline reads.
 */
public class BinaryToTextUtil {
    private static final Logger s_logger = LogManager.getLogger(BinaryToTextUtil.class);

    /** The histogram lines, largest class first; empty when the file cannot be read. */
    public List<String> getTextContent(String filePath, Flags flags) {
        List<String> lines = new ArrayList<>();
        // A null flags argument is replaced by a default Flags, so readDump and analyzeDump always
        // receive one.
        Flags f = flags != null ? flags : new Flags("2.0", true);
        Heap heap = null;
        try {
            heap = Main.readDump(new File(filePath), f);
            HeapStats hs = Main.analyzeDump(heap, f);
            // The header and row layout follow jmap -histo, which ConcurrentHDParser's row pattern
            // expects: number and colon, instance count, byte count, class name.
            lines.add(" num     #instances         #bytes  class name");
            int num = 1;
            for (ClassStats cs : hs.classHistogram) {
                // Locale.US keeps the numbers as plain ASCII digits, so the parser's digit groups
                // match. The byte column takes the class's ovhd. For example, row 1 with 3
                // instances and 72 bytes prints "1:" padded to width 4, then 3 and 72
                // right-aligned in 14-character columns.
                lines.add(String.format(Locale.US, "%4d: %14d %14d  %s", num++, cs.numInstances, cs.ovhd, cs.clazz.humanFriendlyName));
            }
        } catch (Exception e) {
            s_logger.error("Failed to convert " + filePath + " to text: " + ExceptionUtil.getDetails(e));
        } finally {
            // Closing in finally releases the heap even when analysis or formatting throws. heap
            // is still null only when readDump itself failed.
            if (heap != null) heap.close();
        }
        return lines;
    }
}
