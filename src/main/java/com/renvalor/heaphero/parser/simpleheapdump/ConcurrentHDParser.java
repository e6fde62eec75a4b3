/*
 * Turns histogram text lines into a HeapDump. Each line is matched against one row pattern in a
 * parallel stream, and each match becomes an ObjectStatistics with count, size and class name.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses a class histogram in text (jmap -histo form: "num: instances bytes class"), lines in
 * parallel; other lines are skipped.
 */
public class ConcurrentHDParser {
    /**
     * The groups are instances, bytes, and the class name from its first non-space character on.
     * The header row has no leading number and colon, so it does not match.
     */
    private static final Pattern ROW = Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S.*)$");

    public HeapDump parse(List<String> lines) {
        List<ObjectStatistics> histogram = lines.parallelStream().map(line -> {
            Matcher m = ROW.matcher(line);
            if (!m.matches()) return null;
            ObjectStatistics stats = new ObjectStatistics();
            // A number beyond long range makes parseLong throw, which fails the whole parse.
            stats.setCount(Long.parseLong(m.group(1)));
            stats.setSize(Long.parseLong(m.group(2)));
            stats.setClassName(m.group(3).trim());
            return stats;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        return new HeapDump(histogram);
    }
}
