/*
 * Reads a JSON thread dump in one pass. It joins the current line and every remaining line into
 * one JSON text, deserializes it with Gson into JSONThreadDump, and maps the result onto FThread
 * objects that replace the target dump's thread list. The static map overloads convert threads,
 * held and waited-for locks, and stack frames into the model, writing frames as text lines.
 * isJsonDump lets the orchestrator recognise this format by finding a threadName key near the
 * start of the input.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockInfo;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockedMonitor;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockedSynchronizer;
import com.renvalor.fastthread.entity.jsonpojo.JSONStackTraceLine;
import com.renvalor.fastthread.entity.jsonpojo.JSONThread;
import com.renvalor.fastthread.entity.jsonpojo.JSONThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser13JSON implements FastThreadParser {

  private static final Logger s_logger = LogManager.getLogger(ThreadLineParser13JSON.class);

  /**
   * The same JSON key in three whitespace spellings. isJsonDump matches any of them.
   */
  public static final String THREAD_NAME = "\"threadName\" : \"";//json
  public static final String THREAD_NAME_NO_SPACE = "\"threadName\":\"";
  public static final String THREAD_NAME_NO_SPACE_2 = "\"threadName\": \"";

  /**
   * Returns false, and isFirstLine never matches, because parse takes the whole remaining input at
   * once instead of working entry by entry.
   */
  public boolean isFirstLineLogicImplemented() {
    return false;
  }

  public boolean isFirstLine(String currentLine) {
    return false;
  }

  /**
   * Drains the iterator completely, so the caller's loop ends after this call. Returns true on
   * success. Any parse or mapping error is logged and returns false, leaving the dump's threads
   * unchanged.
   */
  public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
    try {

      StringBuilder jsonBuilder = new StringBuilder();
      Boolean startsWithArray = Boolean.FALSE;
      // A bare array is wrapped as an object under "threads" so it fits JSONThreadDump. For
      // example, "[{...}]" becomes {"threads" : [{...}]}.
      if (currentLine.trim().startsWith("[")) {//This is array
        startsWithArray = Boolean.TRUE;
        jsonBuilder.append("{\"threads\" : ");

      }

      jsonBuilder.append(currentLine);

      while (iterator.hasNext()) {
        // Lines are joined with no separator, so the JSON text is rebuilt as one string.
        jsonBuilder.append(iterator.next());
      }

      if (startsWithArray) {
        jsonBuilder.append("}");
      }

      Gson gson = new Gson();
      JSONThreadDump jsonThreadDump = gson.fromJson(jsonBuilder.toString(), JSONThreadDump.class);

      List<FThread> fThreads = map(jsonThreadDump);

      targetThreadDump.setThreads(fThreads);

      return Boolean.TRUE;
    }
    catch (Exception e) {
      s_logger.error("Failed to parse JSON Thread Dump: " + ExceptionUtil.getDetails(e));
    }
    return Boolean.FALSE;
  }

  public boolean abortProcessingThread(String currentLine) {
    return false;
  }

  /**
   * Returns null, not an empty list, when the dump has no threads array. Null array entries are
   * skipped.
   */
  public static List<FThread> map(JSONThreadDump srcJSONThreadDump) {

    JSONThread[] jsonThreads = srcJSONThreadDump.getThreads();

    if (jsonThreads == null) {
      return null;
    }

    List<FThread> targetFThreads = new ArrayList<FThread>();

    for (JSONThread jsonThread : jsonThreads) {
      FThread targetFThread = map(jsonThread);
      if (targetFThread != null) {
        targetFThreads.add(targetFThread);
      }
    }

    return targetFThreads;

  }

  /**
   * Daemon and priority are set only when their text is non-empty. Boolean.valueOf gives true only
   * for "true", ignoring case.
   */
  public static FThread map(JSONThread jsonThread) {
    if (jsonThread == null) {
      return null;
    }

    FThread fThread = new FThread();

    if (StringUtil.isValid(jsonThread.getDaemon())) {
      Boolean isDaemon = Boolean.valueOf(jsonThread.getDaemon());
      fThread.setDaemon(isDaemon);
    }

    if (StringUtil.isValid(jsonThread.getPriority())) {
      fThread.setPriority(jsonThread.getPriority());
    }

    fThread.setThreadId(jsonThread.getThreadId());

    fThread.setName(jsonThread.getThreadName());

    fThread.setState(ThreadState.fromString(jsonThread.getThreadState()));

    fThread.setStackTrace(map(jsonThread.getStackTrace()));

    // Locked monitors and locked synchronizers both count as held locks. The single lock being
    // waited on is wrapped in a one-element list.
    fThread.addHeldLocks(map(jsonThread.getLockedMonitors()));

    fThread.addHeldLocks(map(jsonThread.getLockedSynchronizers()));

    fThread.setWaitingLocks(map(jsonThread.getLock()));

    return fThread;

  }

  public static List<Lock> map(JSONLockInfo jsonLock) {
    if (jsonLock == null) {
      return null;
    }

    List<Lock> locks = new ArrayList<Lock>();

    locks.add(new Lock(jsonLock.getIdentityHashCode(), jsonLock.getClassName()));

    return locks;
  }

  /**
   * An empty array yields null instead of an empty list. The synchronizer overload below does the
   * same.
   */
  public static List<Lock> map(JSONLockedMonitor[] lockedMonitors) {
    if (lockedMonitors == null) {
      return null;
    }

    List<Lock> locks = new ArrayList<Lock>();

    Lock lock = null;
    for (JSONLockedMonitor jsonLockedMonitor : lockedMonitors) {
      lock = new Lock(jsonLockedMonitor.getIdentityHashCode(), jsonLockedMonitor.getClassName());
      locks.add(lock);
    }

    return locks.size() > 0 ? locks : null;
  }

  public static List<Lock> map(JSONLockedSynchronizer[] lockedSynchronizers) {

    if (lockedSynchronizers == null) {
      return null;
    }

    List<Lock> locks = new ArrayList<Lock>();

    Lock lock = null;
    for (JSONLockedSynchronizer jsonLockedSynchronizer : lockedSynchronizers) {
      lock = new Lock(jsonLockedSynchronizer.getIdentityHashCode(), jsonLockedSynchronizer.getClassName());
      locks.add(lock);
    }

    return locks.size() > 0 ? locks : null;

  }

  /**
   * Walks the frames from the last array element to the first, so the StackTrace receives them in
   * reverse array order. Returns null when no frame produced text.
   */
  public static StackTrace map(JSONStackTraceLine[] jsonStackTraceLines) {
    if (jsonStackTraceLines == null || jsonStackTraceLines.length == 0) {
      return null;
    }

    StackTrace stackTrace = new StackTrace();

    Boolean isStackTracePresent = Boolean.FALSE;

    String stackLine = null;
    for (int counter = jsonStackTraceLines.length - 1; counter >= 0; counter--) {
      stackLine = map(jsonStackTraceLines[counter]);
      if (StringUtil.isValid(stackLine)) {
        isStackTracePresent = Boolean.TRUE;
        stackTrace.addLine(stackLine);
      }
    }

    return isStackTracePresent ? stackTrace : null;
  }

  /**
   * Builds a line in the form "at Class.method(File:line)". For example, className "a.B",
   * methodName "run", fileName "B.java" and lineNumber "42" give "at a.B.run(B.java:42)". If
   * className is empty, declaringClass is used instead. Native frames get "(Native Method)", and
   * frames with no file name get "()".
   */
  public static String map(JSONStackTraceLine jsonStackTraceLine) {
    StringBuilder builder = new StringBuilder();
    builder.append("at ");

    if (StringUtil.isValid(jsonStackTraceLine.getClassName())) {
      builder.append(jsonStackTraceLine.getClassName());
    } else {
      builder.append(jsonStackTraceLine.getDeclaringClass());
    }

    builder.append(".").append(jsonStackTraceLine.getMethodName());

    if (isNativeMethod(jsonStackTraceLine)) {
      builder.append("(Native Method)");
    } else if (StringUtil.isValid(jsonStackTraceLine.getFileName())) {
      builder.append("(").append(jsonStackTraceLine.getFileName()).append(getLineNumber(jsonStackTraceLine)).append(")");
    } else {
      builder.append("()");
    }

    String stackLine = builder.toString();

    return StringUtil.isValid(stackLine) ? stackLine : null;
  }

  /**
   * Returns ":" followed by the original text only for a positive integer. Zero, negative or
   * non-numeric values, such as "-2" or "x", give an empty suffix.
   */
  public static String getLineNumber(JSONStackTraceLine jsonStackTraceLine) {
    if (StringUtil.isValid(jsonStackTraceLine.getLineNumber())) {
      try {
        int lineNumber = Integer.valueOf(jsonStackTraceLine.getLineNumber());
        if(lineNumber <= 0) {
          return "";
        }
        return new StringBuilder(":").append(jsonStackTraceLine.getLineNumber()).toString();
      } catch (Exception e) {
        //ignore
      }
    }
    return "";
  }

  /**
   * True only when the nativeMethod text parses as "true". Missing text or an error gives false.
   */
  public static boolean isNativeMethod(JSONStackTraceLine jsonStackTraceLine) {
    try {
      Boolean isNativeMethod = Boolean.FALSE;
      if (StringUtil.isValid(jsonStackTraceLine.getNativeMethod())) {
        isNativeMethod = Boolean.valueOf(jsonStackTraceLine.getNativeMethod());
      }

      return isNativeMethod;
    }
    catch (Exception e) {
      s_logger.error("Failed to compute isNativeMethod: " + ExceptionUtil.getDetails(e));
    }

    return Boolean.FALSE;
  }

  /**
   * Checks at most the first 600 lines and returns true at the first line that contains any
   * spelling of the threadName key. An empty list gives false.
   */
  public static boolean isJsonDump(List<String> lines) {
    int totalLinesToParse = Math.min(600, lines.size());
    lines = lines.subList(0, totalLinesToParse);

    int parsedLines = 0;
    for (String line : lines) {
      parsedLines++;
      if (parsedLines > totalLinesToParse) {
        return Boolean.FALSE;
      }

      if (!line.contains(THREAD_NAME) && !line.contains(THREAD_NAME_NO_SPACE) && !line.contains(THREAD_NAME_NO_SPACE_2)) {
        continue;
      }

      return Boolean.TRUE;

    }

    return Boolean.FALSE;

  }

  @Override
  public List<TopData> getTopDatas() {
    return null;
  }
}
