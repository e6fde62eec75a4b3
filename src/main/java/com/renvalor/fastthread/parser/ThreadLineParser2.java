/*
 * Parses thread entries whose header line carries an "Id=" or "id=" token. parse accepts a line
 * only when isFirstLine matches, builds an FThread from the header (name, id, state, daemon flag),
 * then lets ParserUtil.parseStacktrace read the following stack lines from the shared iterator.
 * The thread is added to the dump only if ThreadUtil.isThreadValid accepts it.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser2 implements FastThreadParser  {
  private static final Logger s_logger = LogManager.getLogger(ThreadLineParser2.class);

  public boolean isFirstLineLogicImplemented() {
    return Boolean.TRUE;
  }

  public boolean isFirstLine(String currentLine) {
    // Requires " Id=" or " id=" with a leading space. Lines containing "idx" or "stack(" are
    // excluded even when they carry such a token.
    if( (currentLine.contains(" Id=") || currentLine.contains(" id=")) && !currentLine.contains("idx") && !currentLine.contains(STACK_BRACE) ) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
  public static final String STACK_BRACE = "stack(";
  public static final String ID = "Id=";
  public static final String LOWER_CASE_ID = "id=";

  /**
   * Returns true only when a valid thread was added. Lines that are not headers, invalid threads
   * and errors all return false.
   */
  public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {

    try {

      if(!isFirstLine(currentLine)) {
        return Boolean.FALSE;
      }

      FThread thread = parserFirstLine(currentLine);

      ParserUtil.parseStacktrace(iterator, thread, this);

      if(ThreadUtil.isThreadValid(thread)) {
        threadDump.addThread(thread);
        return Boolean.TRUE;
      }

    }
    catch (Exception e) {
      s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
    }

    return Boolean.FALSE;

  }

  public static final int ID_LENGTH = ID.length();
  public static final String SPACE_IN_SPACE = " in ";
  /**
   * Extracts the id between "Id=" and the next space. For example, "\"main\" Id=1 RUNNABLE" gives
   * id "1". "id=" has the same length as "Id=", so ID_LENGTH works for both spellings. With
   * neither token present, only the name is set.
   */
  protected FThread parserFirstLine(String currentLine) {

    FThread thread = new FThread();

    try {

      thread.setName(ParserUtil.parseThreadName(currentLine));

      int idStartIndex = currentLine.indexOf(ID);

      if(idStartIndex == -1) {
        //hack. sometime we get Id in small case
        idStartIndex = currentLine.indexOf(LOWER_CASE_ID);
        if(idStartIndex == -1) {
          return thread;
        }
      }

      int threadIdEndIndex = currentLine.indexOf(" ", idStartIndex);

      String threadId = currentLine.substring(idStartIndex + ID_LENGTH, threadIdEndIndex);

      thread.setThreadId(threadId);

      ThreadState state = parseFirstLineState(currentLine, threadIdEndIndex);

      thread.setState(state);

      thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
    }
    catch (Exception e) {
      s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
    }

    return thread;

  }

  public static final int SPACE_IN_SPACE_LEN = SPACE_IN_SPACE.length();
  public static final String SPACE_ON_SPACE = " on ";
  /**
   * Takes the token after the id as the state. A "Group=..." token is skipped in favour of the
   * next token, so "Id=5 Group=main WAITING" yields "WAITING". A token containing "in" is instead
   * resolved by ParserUtil.plough with the " in " and " on " markers.
   */
  protected ThreadState parseFirstLineState(String currentLine, int threadIdEndIndex) {

    int stateStartIndex = threadIdEndIndex + 1;

    int stateEndIndex = currentLine.indexOf(" ", stateStartIndex);

    if (stateEndIndex == -1) {
      stateEndIndex = currentLine.length();
    }

    String state = currentLine.substring(stateStartIndex, stateEndIndex);

    if (state.indexOf("Group=") != -1) {
      stateStartIndex = stateEndIndex + 1;

      stateEndIndex = currentLine.indexOf(" ", stateStartIndex);

      if (stateEndIndex == -1) {
        stateEndIndex = currentLine.length();
      }

      state = currentLine.substring(stateStartIndex, stateEndIndex);
    } else if (state.contains("in")) {
      state = ParserUtil.plough(currentLine, SPACE_IN_SPACE, SPACE_IN_SPACE_LEN, SPACE_ON_SPACE);
    }

    ThreadState threadState = ThreadState.fromString(state);

    // If the extracted token maps to no state, the whole header line is handed to
    // ThreadState.fromString as a fallback.
    if (threadState == null || threadState == ThreadState.UNABLE_DETERMINE) {
      threadState = ThreadState.fromString(currentLine);
    }

    return threadState;
  }

  public boolean abortProcessingThread(String currentLine) {
    return Boolean.FALSE;
  }

  @Override
  public List<TopData> getTopDatas() {
    return null;
  }
}
