/*
 * Splits a list of text lines into one or more thread dumps and fills each one by walking the
 * lines once with a shared peeking iterator. It first rejects input without line breaks unless
 * that input is JSON or Jolokia, then asks ParserFactory for a line parser. If no parser fits, the
 * lines are accepted only as top data. Inside the loop, NewThreadDumpParser detects where a new
 * dump starts, the chosen parser reads thread entries into the current dump, and heap stats and
 * top data are picked out of the same line stream. Dumps are then named after the file.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDumpParserOrchestrator {

  private static final Logger s_logger = LogManager.getLogger(ThreadDumpParserOrchestrator.class);

  /**
   * Returns the collected dumps even when parsing fails partway. The IllegalStateException for
   * input with no line breaks is thrown before the try block, so it reaches the caller.
   */
  public ThreadDumps parse(List<String> lines, String fileName) {

    ThreadDumps threadDumps = new ThreadDumps();

    ThreadDump threadDump = new ThreadDump();

    // Both flags stay null unless the no-line-break check runs, and ParserFactory receives them in
    // that null state.
    Boolean isParser13JSON = null;
    Boolean isParser15Jolokia = null;

    if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
      isParser13JSON = ThreadLineParser13JSON.isJsonDump(lines);
      isParser15Jolokia = ThreadLineParser15Jolokia.isJolokiaDump(lines);
      if (!isParser13JSON && !isParser15Jolokia) {
        s_logger.error("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
        throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
      }
    }

    try {
      // Adds a placeholder dump so lines that appear before any dump header still have a target.
      // It is removed later if it gets no content.
      threadDumps.add(threadDump);

      FastThreadParser lineParser = null;

      try {
        lineParser = ParserFactory.chooseRightParser(lines, isParser13JSON, isParser15Jolokia);
        s_logger.info(lineParser + " is choosen");
      } catch (IllegalArgumentException e) {

        // When ParserFactory rejects the lines, they are only accepted as top data. Otherwise the
        // input counts as unrecognised.
        if(TopParser.isTopData(lines)) {

          List<TopData> topDatas = TopParser.parse(lines);

          threadDumps.addTopDatas(topDatas);

          return threadDumps;

        }

        throw ParserFactory.TD_NOT_RECOGNIZED;
      }

      PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());

      String currentLine = null;

      while (iterator.hasNext()) {
        currentLine = iterator.next();

        if (!StringUtil.isValid(currentLine)) {
          continue;
        }

        // A non-null result means currentLine opened a new dump, and lines after it go there.
        ThreadDump newThreadDump = new NewThreadDumpParser().parse(currentLine, iterator);
        if (newThreadDump != null) {
          // Drops the previous dump when nothing was parsed into it, so empty placeholders do not
          // pile up between headers.
          if (threadDump == null || !threadDump.hasAnyContent()){
            threadDumps.remove(threadDumps.size() - 1);
          }

          threadDumps.add(newThreadDump);
          threadDump = newThreadDump;
          // Moves past the header line, so the line parser starts on the line after it.
          currentLine = iterator.next();
        }

        // A failure on one line is logged and the loop continues with the next line, so one bad
        // entry does not end the whole parse.
        try {

          //sometime we are not able to determine thread.
          lineParser.parse(currentLine, iterator, threadDump);

          //heap stats can come in any of the line
          if(HeapStatsParser.isHeapStatsStart(currentLine)) {
            // The heap stats parser consumes the following lines from the shared iterator and
            // attaches the result to the current dump.
            JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
            threadDump.setHeapStats(heapStats);
          }


          if(TopParser.isTopDataStart(currentLine)) {

            // Top data is gathered on the ThreadDumps collection, not on the individual dump.
            List<TopData> topDatas = TopParser.parse(currentLine, iterator);
            threadDumps.addTopDatas(topDatas);

          }

        } catch (Exception e) {
          s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
        }

      }

      // Top data found directly in the lines takes precedence. The parser's own top data is used
      // only when none was found.
      if(threadDumps.getTopDatas() == null && lineParser.getTopDatas() != null) {
        threadDumps.setTopDatas(lineParser.getTopDatas());
      }

    } catch (Exception e) {
      s_logger.error("Failed to handle the error: " + ExceptionUtil.getDetails(e));
    } finally {
      // Removes the last dump if it stayed empty. This covers the initial placeholder when no
      // content was ever parsed.
      if (threadDump == null || !threadDump.hasAnyContent()){
        threadDumps.remove(threadDumps.size() - 1);
      }
      setThreadDumpsName(threadDumps, fileName);

    }

    return threadDumps;
  }

  /**
   * Names a single dump after the file itself. With several dumps it appends a 1-based counter, so
   * "td.txt" with three dumps gives "td.txt-1", "td.txt-2" and "td.txt-3". Naming errors are only
   * logged.
   */
  public void setThreadDumpsName(ThreadDumps threadDumps, String fileName) {
    try {
      if(threadDumps == null|| threadDumps.size() == 0) {
        return;
      }

      if (threadDumps.size() == 1) {
        threadDumps.get(0).setFileName(fileName);
        return;
      }

      for (int counter = 0; counter < threadDumps.size(); counter++) {
        threadDumps.get(counter).setFileName(fileName + "-" + (counter +1) );
      }
    } catch (Exception e) {
      s_logger.error("Failed to set thread dump names: " + fileName  + " - " + ExceptionUtil.getDetails(e));
    }
  }

}
