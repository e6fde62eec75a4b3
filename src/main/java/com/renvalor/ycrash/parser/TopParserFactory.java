/*
 * Picks a parser for top output by looking for format markers in its first few lines, falling back
 * to the Unix parser.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopParserFactory {
    public static final int LINES_TO_PARSE = 5;
    private static final Logger s_logger = LogManager.getLogger(TopParserFactory.class);

    public static final String NAME = "Name";
    public static final String ID = "ID";

    /**
     * Markers are tested in this order on each line, the first match wins, and matching is
     * case-sensitive. Null content or any other failure is logged and also yields TopUnixParser.
     */
    public static TopFormatParser chooseParser(List<String> content) {
        try {
            // Only the first few lines identify the top output format
            int linesToParse = Math.min(LINES_TO_PARSE, content.size());
            int counter = 0;
            for (String line : content) {
                if (++counter > linesToParse) {
                    break;
                }
                if (line.contains(NAME) && line.contains(ID)) {
                    return new TopWindowsParser2();
                }
                if (line.contains("%VSZ")) {
                    return new TopAlpineUnixParser();
                }
                if (line.contains("MemRegions: ")) {
                    return new TopMacParser();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to choose parser: " + ExceptionUtil.getDetails(e));
        }

        return new TopUnixParser();
    }
}
