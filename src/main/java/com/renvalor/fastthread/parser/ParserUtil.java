/*
 * Parses the body of each thread in a text thread dump into an FThread: the thread name and daemon
 * flag from its header line, then its stack lines, its state, and the locks it waits on or holds.
 * parseStacktrace drives the work. It pulls lines from a shared PeekingIterator until the thread
 * ends, which is judged by blank lines, by the supplied FastThreadParser's header test, or by the
 * start of a new dump. Each stored line goes through the state, waiting-lock and held-lock
 * matchers in that order. Each matcher tries a fixed series of textual markers from different dump
 * formats and records a Lock with an id and, where one is found, the object's class name. The
 * lower part holds small string helpers, most of which pass straight through to StringParserUtil.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only static members; the constants are the literal markers searched for in dump lines, so
 * editing one changes which line formats are recognised.
 */
public class ParserUtil {
  /**
   * Used to log lines that fail to parse instead of letting the exception escape to the caller.
   */
  private final static Logger s_logger       = LogManager.getLogger(ParserUtil.class);
  
  /**
   * "State: " and "state: " have the same length, which lets parseStacktrace use STATE.length() to
   * skip past either one.
   */
  public static final String  STATE          = "State: ";
  public static final String  LOWER_CASE_STATE = "state: ";
  public static final String  LOCK_START     = "<";
  public static final String  ON_COLON       = " on: ";
  public static final String  LOCK_END       = ">";
  public static final String  AT             = "@";
  public static final String  WAITING_TO_LOCK = "waiting to lock <";
  public static final String  WAITING_ON_LOCK = "waiting on <";
  public static final String  WAITING_ON     = "waiting on ";
  public static final String  WAITING_ON_COLON = "Waiting on: ";
  public static final int     WAITING_ON_COLON_LEN = WAITING_ON_COLON.length();
  public static final String  PARKED_ON      = "Parked on: ";
  public static final int     PARKED_ON_LEN  = PARKED_ON.length();
  public static final String  BLOCKED_ON       = "Blocked on:";
  public static final int     BLOCKED_ON_LEN  = PARKED_ON.length();
  public static final String  ENTERED_LOCK  = "entered lock: ";
  public static final int     ENTERED_LOCK_LEN  = ENTERED_LOCK.length();
  //This is special case where line is structured as
  //"java.lang.Thread.State: RUNNABLE Waiting for java.nio.channels.spi.AbstractSelectionKey@248d120"
  public static final String  WAITING_FOR    = " Waiting for ";  
  public static final String  WAITING_FOR_LOCK    = " waiting for lock ";  
  public static final String  WAITING_TO_LOCK_SPACE = " waiting to lock ";
  public static final int     WAITING_TO_LOCK_SPACE_LEN = WAITING_TO_LOCK_SPACE.length();
  public static final String  BLOCKED_TRYING    = " Blocked trying ";  
  public static final String  PARKING_TO_WAIT_LOCK = "parking to wait for  <";
  public static final String  HELD_LOCK        = "locked <";
  public static final String  LOCKED     = " locked ";
  public static final String  HOLDING_LOCK = " Holding lock: ";
  public static final String  BLOCKED_ON_SPACE = "blocked on ";
  public static final String  BLOCKED_ON_LOCK_EQUALS = "BLOCKED on lock=";
  /**
   * HTML-escaped double quote, as found in dumps saved from a web page; parseThreadName looks for
   * a pair of these around the thread name before trying plain quotes.
   */
  public static final String  QUOTE          = "&quot;";
  public static final int     QUOTE_LEN      = QUOTE.length();
  public static final String  DAEMON         = " daemon";  
  public static final String  IS_DAEMON      = "isDaemon="; 
  public static final int     IS_DAEMON_LEN       = IS_DAEMON.length();
  /**
   * getLockObjectName takes the text after this marker, minus the last character of the line, as
   * the lock's class name, so the marker must be followed by the name and a closing parenthesis.
   */
  public static final String  LOCK_CLASS_START = " (a ";
  public static final String  AT_TEXT         = "at ";
  public static final String  AT_COLON_TEXT   = "at: ";
  public static final int     AT_TEXT_LEN     = AT_TEXT.length();
  public static final int     AT_COLON_TEXT_LEN   = AT_COLON_TEXT.length();
  public static final String  LOCKED_OWNABLE_SYNCHRONIZER = "Locked ownable synchronizers";
  public static final String  NO_LOCKED_SYNCHRONIZERS = "Number of locked synchronizers";
  public static final String  LOCKED_SYNCHRONIZERS = "Locked synchronizers";
  public static final String  LOCK_END_A           = "> (a ";
  /**
   * Returns a three-way answer: TRUE when " daemon" appears anywhere, otherwise the parsed value
   * after "isDaemon=", otherwise null, meaning the line carries no daemon information.
   */
  public static Boolean parseIsDaemon (final String currentLine) {
    if (currentLine.contains(DAEMON)) {
      return Boolean.TRUE;
    }    
    if (currentLine.contains(IS_DAEMON)) {
      try {        
        int startIndex = currentLine.indexOf(IS_DAEMON);
        startIndex += IS_DAEMON_LEN;
        // Exactly four characters are read, so "isDaemon=true" gives "true" and TRUE, while
        // "isDaemon=false" gives "fals", which Boolean.valueOf also maps to FALSE; a line ending
        // fewer than four characters after the key throws and falls to the catch.
        String booleanString = currentLine.substring(startIndex, startIndex + 4);
        return Boolean.valueOf(booleanString);
      } catch (Exception e) {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  public static String parseThreadName (final String currentLine) {
    try {
      	// HTML-escaped dumps wrap the name in &quot; pairs. That form is tried first, and the
      	// plain double-quote form is used only when it yields nothing valid.
      	int quoteIndex = currentLine.indexOf(QUOTE);
      	if (quoteIndex != -1) {
      	  String threadName = parseThreadNameWithQuote(currentLine, quoteIndex);
      	  if (StringUtil.isValid(threadName)) {
      	    return threadName;
          }      	  
      	}
        
      	// Without any double quote the scan starts at 0 and the closing quote is searched for from
      	// index 1.
      	int startIndex = currentLine.indexOf("\"");
      	if (startIndex == -1) {
      	  startIndex = 0;
        }
      	// The name ends at a quote followed by a space, so quotes inside a name that are not
      	// followed by a space do not end it; with no such pair there is no name and null is
      	// returned.
      	int endIndex = currentLine.indexOf("\" ", startIndex+1);
      	if (endIndex == -1) {
      	  return null;
      	}
      	// If a second quote-space pair exists and the text between the two has no "=", the name
      	// itself contains a quote-space and is extended. For the text "a" b" tid=1, the first end
      	// is index 2 and the second is 5, and the gap between them has no "=", so the name becomes
      	// a" b. A gap containing "=" means the second pair belongs to a key=value field and is
      	// ignored.
      	int nextEndIndex = currentLine.indexOf("\" ", endIndex+1);
      	
      	if (nextEndIndex != -1) {
      	  String contentBetweenTwoQuote = currentLine.substring(endIndex, nextEndIndex);
      	  if (contentBetweenTwoQuote.contains("=") == false) {
      	    endIndex = nextEndIndex;
        	}
        }
      	if (startIndex > endIndex) {
      	  return null;
        }

        // An opening quote found in the second half of the line is not taken as the start of a
        // name, and null is returned.
        float midpoint = currentLine.length()/2f;
        if (startIndex > midpoint) {
          return null;
        }
        return currentLine.substring(startIndex+1, endIndex);
    } catch (Exception e) {
      s_logger.error("Failed to parse thread Name: "+currentLine+" - because: "+ExceptionUtil.getDetails(e));
    }
    return null;
  }

  /**
   * Returns the text between this &quot; and the next one after it, or null when no closing entity
   * follows.
   */
  private static String parseThreadNameWithQuote(final String currentLine, int quoteStartIndex) {
    int quoteEndIndex = currentLine.indexOf(QUOTE, quoteStartIndex+QUOTE_LEN);
    if (quoteEndIndex == -1) {
      return null;
    }
    if (quoteStartIndex > quoteEndIndex) {
      return null;
    }
    return currentLine.substring(quoteStartIndex + QUOTE_LEN, quoteEndIndex);
  }

  /**
   * Skips a leading date or time stamp and returns the rest of the line, trimmed, from the first
   * space whose next character is not a digit. For "2021-08-20 12:00:00 at Foo.bar" the space at
   * index 10 is followed by '1' and passed over, and the space at 19 is followed by 'a', so "at
   * Foo.bar" is returned.
   */
  public static final String getStringContentAfterDate(String stackLine) {
    int startIndex = 0;
    final int stackLineLength = stackLine.length();
    while (true) {
      final Character currentChar =  stackLine.charAt(startIndex);
      // Non-digit, non-space characters such as '-', ':' and also letters never end the scan; only
      // the space rule below does.
      if (Character.isDigit(currentChar)) {
        //Nothing to do here, keep iterating.
      } else if (Character.isSpaceChar(currentChar)) {
        //We have found our start index.
        if ((startIndex + 1) == stackLineLength) {
          return stackLine.substring(startIndex);
        }
        if (Character.isDigit(stackLine.charAt(startIndex+1)) == false) {
          return stackLine.substring(startIndex+1).trim();
        }
      }
      startIndex++;
      if (startIndex < stackLineLength) {
        continue;
      }
      break;
    }
    // When no qualifying space is found, the whole line is returned unchanged.
    return stackLine;
  }

  public static boolean isNewLine(Character myCharacter) {
    if((myCharacter == '\n') || (myCharacter == '\r')) {
      return true;
    }
    return false;
  }

  /**
   * Extracts the class name of a lock object. With the " (a " form, everything after the marker
   * except the final character is returned, so "- locked <0x1> (a java.lang.Object)" gives
   * "java.lang.Object". Otherwise the name is the run of characters just before the first '@',
   * back to the nearest space or '='.
   */
  public static String getLockObjectName(String lockLine) {
    if (lockLine == null) {
      return null;
    }    
    int startIndex = lockLine.indexOf(LOCK_CLASS_START);
    if (startIndex != -1) {
      return lockLine.substring(startIndex + LOCK_CLASS_START.length(), lockLine.length()-1);
    }    
    final int atIndex = lockLine.indexOf(AT);
    if (atIndex != -1) {
      //If there is @ symbol we need to start there.
      String lockObject = lockLine.substring(0, atIndex);
      // For "waiting on java.lang.Object@1a2b" the walk back from the '@' stops at the space
      // before "java", giving "java.lang.Object"; with no space or '=' before the '@' the start is
      // -1 and the name begins at index 0.
      startIndex = getLockObjectNameStartIndex(lockLine, atIndex);
      return lockLine.substring(startIndex + 1, atIndex);
    }
    // Null when neither form is present; callers still build the Lock, with a null name.
    return null;
  }

  /**
   * Walks left from just before endIndex and returns the index of the first space or '=' found, or
   * -1 once the start of the line is reached.
   */
  private static int getLockObjectNameStartIndex(String lockLine, int endIndex) {    
    do {
      if (endIndex == 0) {
        break;
      }
      --endIndex;
      if (lockLine.charAt(endIndex) == ' ') {
        return endIndex;
      }
      if (lockLine.charAt(endIndex) == '=') {
        return endIndex;
      }
    } while(true);
    return -1;
  }

  /**
   * Passes the line to plough with the "at " marker and, when "at: " also appears, replaces that
   * result with plough on "at: ". An invalid line gives null, and a line with neither marker, or
   * one for which plough returns null, comes back unchanged.
   */
  public static String removeAt(String stackLine) {
    if (StringUtil.isValid(stackLine) == false) {
      return null;
    }    
    int atIndex = stackLine.indexOf(AT_TEXT);
    int atColonIndex = stackLine.indexOf(AT_COLON_TEXT);
    String result = null;
    if (atIndex != -1) {
      result = plough(stackLine, AT_TEXT, AT_TEXT_LEN);
    }
    if (atColonIndex != -1) {
      result = plough(stackLine, AT_COLON_TEXT, AT_COLON_TEXT_LEN);
    }
    return (result != null) ? result : stackLine;
  }

  /**
   * Strips the lock id from a stack line. An '@' takes priority: everything from the first '@' on
   * is dropped, even when '<' is also present, as in the sample below.
   */
  public final static String removeLockId (String stackLine) {
    if (StringUtil.isValid(stackLine) == false) {
      return null;
    }
    
    try {
      int lockStartIndex = stackLine.indexOf(LOCK_START);
      int atIndex = stackLine.indexOf(AT);
      if (lockStartIndex == -1 && atIndex == -1) {
        return stackLine;
      } else if (atIndex != -1) {
        /*
         * ProductService.java:27 @09bc47e1 State -> BLOCKED On -> Thread-0 Owns -> null
         */
        return stackLine.substring(0, atIndex);        
      } else {
        // For the bracket form, the text from '<' through the first '>' is cut out, so "- locked
        // <0x1> (a X)" becomes "- locked  (a X)" with both spaces kept; with no '>' the line is
        // returned unchanged.
        int lockEndIndex = stackLine.indexOf(LOCK_END);
        if (lockEndIndex == -1) {
          return stackLine;
        }
        String newString = stackLine.substring(0, lockStartIndex);
        newString += stackLine.substring(lockEndIndex+1);
        return newString;
      }
    } catch (Exception e) {
      //Do nothing
    }
    // Reached only after an exception is swallowed, for instance when a '>' comes before the '<';
    // the original line is returned.
    return stackLine;
  }

  public static boolean isLockPresent(String stackLine) {
    if (StringUtil.isValid(stackLine) == false) {
      return Boolean.FALSE;
    }
    
    try {
      int lockStartIndex = stackLine.indexOf(LOCK_START);
      int atIndex = stackLine.indexOf(AT);
      if (lockStartIndex == -1 && atIndex == -1) {
        return Boolean.FALSE;
      }
      
      // The pattern looks for a colon followed by a digit from 1 to 9, as in a source line number
      // like ":27". When one is present an '@' alone does not decide, and the line counts only if
      // it also contains a '>'; the sample line below still returns true through its "->" arrows.
      boolean isLineNumberPresent = stackLine.matches(".*:[1-9]+.*");
      if (atIndex != -1 && isLineNumberPresent == false) {
        /*
         * ProductService.java:27 @09bc47e1 State -> BLOCKED On -> Thread-0 Owns -> null
         */
        return Boolean.TRUE;
      }
      
      int lockEndIndex = stackLine.indexOf(LOCK_END);
      if (lockEndIndex != -1) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      //Do nothing
    }
    return Boolean.FALSE;
  }

  /**
   * Only lines starting with a digit are treated as carrying a date prefix; null stays null and
   * other lines pass through untouched.
   */
  private static String removeDatePrefix(String currentLine) {
    if (currentLine == null) {
      return null;
    }
    if ((currentLine.length() > 0) && (Character.isDigit(currentLine.charAt(0)))) {
      //Strip the leading date/time prefix
      currentLine = ParserUtil.getStringContentAfterDate(currentLine);      
    }
    return currentLine;
  }

  /**
   * Consumes lines from the shared iterator and fills in the thread until its stack ends. It stops
   * at any of these: a blank line after real content, a blank line followed by a header, the end
   * of a locked-synchronizers section, a header or abort line as judged by lineParser, a "JNI
   * global " line, a next line that starts a new dump, or an unmatched line followed by a header.
   * Lines taken with next() before a stop are no longer available to the caller, and any exception
   * is logged, ending this thread with what was collected.
   */
  public static void parseStacktrace(final PeekingIterator<String> iterator, FThread thread, FastThreadParser lineParser) {
    try {
      boolean isEmptyLinesInStackTrace = Boolean.FALSE;
      boolean anyLineValid = Boolean.FALSE;
      while (iterator.hasNext()) {
        String currentLine = iterator.next();
        String nextLine = null;
        // peek does not consume, so nextLine is a look-ahead for the stop checks below and is read
        // again by next() on the following pass.
        if (iterator.hasNext()) {
          nextLine = iterator.peek();
        }        
        // Everything up to and including the last '|' is dropped, so a '|'-separated prefix is
        // removed before the date check.
        int lineStart = currentLine.lastIndexOf("|");
        if (lineStart != -1) {
          currentLine = currentLine.substring(lineStart+1);
        }
        
        currentLine = removeDatePrefix(currentLine);
        
        // A blank line may come just before a locked-synchronizers heading; if the next line is
        // one, that whole section is consumed and the thread is finished.
        if (isStackLineEmpty(currentLine)) {
          if (parseLockedSynchronizers(iterator, thread) == true) {
            return;
          }
        }        

        currentLine = currentLine.trim();
        if (isStackLineEmpty(currentLine)) {
          
          // The first blank line after real content, with no earlier blank line in this thread,
          // ends the stack.
          if (anyLineValid == true && isEmptyLinesInStackTrace == Boolean.FALSE) {
            //If we have already seen a valid line and the current line is empty then stop parsing
            return;
          }          
          boolean isNextLineFirstLine = (nextLine != null) ? lineParser.isFirstLine(nextLine) : Boolean.FALSE; 
          if (isNextLineFirstLine) {
            return;
          }
          
          //if the current line is empty, then keep iterating because we might be in indented
          //area where data is indented
          isEmptyLinesInStackTrace = Boolean.TRUE;          
          // After a blank line, later blank lines are tolerated as indented content, but only a
          // parser with first-line logic can tell where the thread ends, so any other parser stops
          // here.
          if (lineParser.isFirstLineLogicImplemented() == false) {
            return;
          }
        }
        
        // The header test runs before the line is stored, so a line that starts another thread is
        // never added to this thread's stack.
        if (lineParser.isFirstLine(currentLine) ||
            lineParser.abortProcessingThread(currentLine)) {
          return;
        }
        
        // Ends parsing without storing the line.
        if (currentLine.contains("JNI global ")) {
          return;
        }
        
        // A new dump starting on the next line ends this thread before the current line is stored.
        boolean isNextLineNewThreadDump = nextLine != null ? NewThreadDumpParser.isNewThreadDumpStart(nextLine): Boolean.FALSE;
        if (isNextLineNewThreadDump) {
          return;
        }
        
        // Only valid lines are stored, so blank lines that got past the checks above are not
        // added, though they still pass through the matchers below.
        if (StringUtil.isValid(currentLine)) {
          anyLineValid = Boolean.TRUE;
          thread.addStackTraceLine(currentLine);
        }
        
        int stateIndex = stateIndex(currentLine);
        if (stateIndex != -1) {
          String stateString = currentLine.substring(stateIndex + STATE.length());
          ThreadState threadState = ThreadState.fromString(stateString);
          // An unrecognised state never overwrites one already set; the line was still stored as a
          // stack line above.
          if (threadState == ThreadState.UNABLE_DETERMINE && thread.getState() != null) {
            continue;
          }
          thread.setState(threadState);
          continue;
        }
        // Waiting forms are tried before held forms, so a line fitting both is recorded only as a
        // waiting lock, and a matched line skips the rest of the loop.
        if (parseWaitingLock(currentLine, thread) == true) {
          continue;
        }
        if (parseHeldLock(currentLine, thread) == true) {
          continue;
        }
        
        //We processed all well-known keywords, tokens etc.. but looks like nothing matches
        //Lets look at nextLine and if it looks like first line .Then chances are it is not a valid
        //line. If all fails, then lets keep adding all stuff to stack trace as taking a conservative 
        //approach. Kind of fail safe logic here.
        if (StringUtil.isValid(nextLine) && lineParser.isFirstLine(nextLine)) {          
          return;
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to parse parseStacktrace: "+ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Prefers "State: " and falls back to "state: ", returning -1 if neither is present.
   */
  private static int stateIndex(String currentLine) {
    int stateIndex = currentLine.indexOf(STATE);
    if (stateIndex != -1) {
      return stateIndex;
    }
    return currentLine.indexOf(LOWER_CASE_STATE);
  }

  /**
   * Null or invalid lines count as empty, as do lines of at most one character after trimming,
   * except a lone "]".
   */
  public static boolean isStackLineEmpty(final String currentLine) {
    if (StringUtil.isValid(currentLine) == false) {
      return Boolean.TRUE;
    }
    String trimmedLine = currentLine.trim();
    //Some lines are just being or end so ignore most of this line but we need to worry about "]" the close
    if (trimmedLine.length() <= 1) {
      if (trimmedLine.equals("]")) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * True when the line holds one of the three headings that open a list of locked synchronizers.
   */
  public static boolean isLockSynchronized(String currentLine) {
    if (StringUtil.isValid(currentLine) == false) {
      return Boolean.FALSE;
    }
    return (currentLine.contains(LOCKED_OWNABLE_SYNCHRONIZER) || 
            currentLine.contains(NO_LOCKED_SYNCHRONIZERS) ||
            currentLine.contains(LOCKED_SYNCHRONIZERS));
  }

  /**
   * Only when the peeked line is a synchronizer heading does it consume that heading and the lines
   * after it. It returns true whenever a heading was found, which tells parseStacktrace the thread
   * is finished.
   */
  public static boolean parseLockedSynchronizers(final PeekingIterator<String> iterator, FThread thread) {
    String peekedString = iterator.peek();
    if (ParserUtil.isLockSynchronized(peekedString)) {
      String lockHeadLine = iterator.next();
      //First line is the text "	Locked ownable synchronizers:", so continue after adding it
      lockHeadLine = removeDatePrefix(lockHeadLine);
      thread.addStackTraceLine(lockHeadLine);
      
      boolean isLockSynchronizer = Boolean.FALSE;
      do {
        String lockLine = iterator.next();
        lockLine = removeDatePrefix(lockLine);
        // A blank line ends the section and is consumed along with it.
        if (StringUtil.isValid(lockLine) == false) {
          //Looks like we have been reading past blank line, which is determinator for 
          //end of locking section
          return Boolean.TRUE;
        }
        // Each line is stored before it is parsed, so the first line that is not lock info is also
        // stored and consumed, and the loop ends after it.
        thread.addStackTraceLine(lockLine);
        
        //Parse the locks looking for data like 
        //- <0xe653e6c0> (a java.util.concurrent.locks.ReentrantLock$FairSync)
        //- i.w.s.ThreadPool$WorkerList.append(ThreadPool.java:180) [0x211442af]
        
        isLockSynchronizer = parseBottomOfStackLockInfo(lockLine, thread);
      } while(iterator.hasNext() && isLockSynchronizer);
      
      return Boolean.TRUE;
    }
    return Boolean.FALSE; 
  }

  /**
   * Tries four held-lock forms in order and records only the first that matches; it returns false
   * when none do, so parseStacktrace moves on.
   */
  public static boolean parseHeldLock(String currentLine, FThread thread) {    
    int heldLockIndex = currentLine.indexOf(HELD_LOCK);
    // Matches "locked <" anywhere in the line, including at index 0.
    if (heldLockIndex >= 0) {
      int heldLockEndIndex = currentLine.indexOf(LOCK_END);
      // The id runs to the first '>' in the line: "- locked <0x00000000f0a1> (a java.lang.Object)"
      // gives id "0x00000000f0a1" and name "java.lang.Object".
      String lockId = currentLine.substring(heldLockIndex + HELD_LOCK.length(), heldLockEndIndex);
      thread.addheldLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int lockedIndex = currentLine.indexOf(LOCKED);
    int atIndex = currentLine.indexOf(AT);
    // For a " locked " line with an '@' anywhere, the id is everything after the first '@' to the
    // end of the line.
    if (lockedIndex != -1 && atIndex != -1) {
      String lockId = currentLine.substring(atIndex + AT.length(), currentLine.length());
      thread.addheldLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int holdingLockIndex = currentLine.indexOf(HOLDING_LOCK);
    atIndex = currentLine.indexOf(AT);
    if (holdingLockIndex != -1 && atIndex != -1) {
      // In the " Holding lock: " form, the id ends at the first '[' in the line.
      int endIndex = currentLine.indexOf("[");
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addheldLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int lockIndex = currentLine.indexOf(ENTERED_LOCK);
    // Searching for the '@' from after "entered lock: " ignores any '@' earlier in the line; when
    // the keyword is absent lockIndex is -1 and the guard below rejects the line.
    atIndex = currentLine.indexOf(AT, lockIndex+ENTERED_LOCK_LEN);
    if (lockIndex != -1 && atIndex != -1) {
      // The id runs to the next ", " after the '@', or to the end of the line.
      int endIndex = currentLine.indexOf(", ", atIndex);
      if (endIndex == -1) {
        endIndex = currentLine.length();
      }
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addheldLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    return Boolean.FALSE;
  }

  /**
   * Tries a fixed sequence of waiting-lock forms, the bracketed "<id>" forms first, and records
   * only the first match as a waiting lock. It has no catch of its own, so an exception from a
   * malformed line reaches parseStacktrace, which logs it and stops parsing the thread.
   */
  public static boolean parseWaitingLock(String currentLine, FThread thread) {
    //  Thread-695 prio=5 tid=12e1f30 nid=0x2520 Java-level deadlock [0xed83c000..0xed83d788]
    //   java.lang.Thread.State: BLOCKED (on object monitor)
    //when trying lock the state of the thread is "Waiting for monitor entry" because thread is waiting for another thread to enter the monitor that it wants.
    //and another thread has that particular monitor and it is in wait state for some another resource/signal 
    //so systems say something like below 
    // - parking to wait for <key> been waiting here.
    // - waiting to lock <key> been waiting here.
    int waitingLockIndex = currentLine.indexOf(WAITING_TO_LOCK);
    if (waitingLockIndex != -1) {
      // All three bracket forms take the id up to the first '>' in the line, so "- waiting to lock
      // <0x1a2b> (a java.lang.Object)" gives id "0x1a2b".
      int waitingLockEndIndex = currentLine.indexOf(LOCK_END);
      String lockId = currentLine.substring(waitingLockIndex + WAITING_TO_LOCK.length(),
        waitingLockEndIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    // "waiting on <" is checked before the plain "waiting on " form below, so bracketed lines
    // never reach that form.
    int waitingOnLockIndex = currentLine.indexOf(WAITING_ON_LOCK);
    if (waitingOnLockIndex != -1) {
      int waitingOnLockEndIndex = currentLine.indexOf(LOCK_END);
      String lockId = currentLine.substring(waitingOnLockIndex + WAITING_ON_LOCK.length(),
        waitingOnLockEndIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int parkingToWaitLockIndex = currentLine.indexOf(PARKING_TO_WAIT_LOCK);
    if (parkingToWaitLockIndex != -1) {
      int parkingToWaitEndIndex = currentLine.indexOf(LOCK_END);
      String lockId = currentLine.substring(parkingToWaitLockIndex + PARKING_TO_WAIT_LOCK.length(),
        parkingToWaitEndIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int waitingOnIndex = currentLine.indexOf(WAITING_ON);
    // When "waiting on " is absent its index is -1 and the '@' search starts at 0, but the guard
    // still requires the keyword; the same pattern repeats in the forms below.
    int atIndex = currentLine.indexOf(AT, waitingOnIndex);
    if (waitingOnIndex != -1 && atIndex != -1) {
      // The id is everything after the '@': "waiting on java.lang.Object@1a2b" gives "1a2b".
      String lockId = currentLine.substring(atIndex + AT.length(), currentLine.length());
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int waitingForIndex = currentLine.indexOf(WAITING_FOR);
    atIndex = currentLine.indexOf(AT, waitingForIndex);
    if (waitingForIndex != -1 && atIndex != -1) {
      // In the " Waiting for " form, the id ends at the first '[' in the line.
      int endIndex = currentLine.indexOf("[");
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int waitingForLowerCaseIndex = currentLine.indexOf(WAITING_FOR_LOCK);
    atIndex = currentLine.indexOf(AT, waitingForLowerCaseIndex);
    if (waitingForLowerCaseIndex != -1 && atIndex != -1) {
      // The id ends at the first space after the keyword, or at the end of the line.
      int endIndex = currentLine.indexOf(" ", waitingForLowerCaseIndex+WAITING_FOR_LOCK.length());
      if (endIndex == -1) {
        endIndex = currentLine.length();
      }
      // For " waiting for lock java.lang.Object@1f2e owned by t1", the first space after the
      // keyword follows the id, giving "1f2e".
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int waitingToLockSpaceIndex = currentLine.indexOf(WAITING_TO_LOCK_SPACE);
    atIndex = currentLine.indexOf(AT);
    // Uses the first '@' anywhere in the line, not one after the keyword, and takes the id to the
    // end of the line.
    if (waitingToLockSpaceIndex != -1 && atIndex != -1) {
      int endIndex = currentLine.length();
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }
    
    //NESTED LOCKS
    waitingOnIndex = currentLine.indexOf(WAITING_ON_COLON);
    // For "Waiting on: " and "Parked on: ", the '@' is looked up after the keyword and the id ends
    // at the next space or at the line's end, so "Waiting on: java.lang.Object@5e3a owned by t2"
    // gives "5e3a".
    atIndex = currentLine.indexOf(AT, waitingOnIndex + WAITING_ON_COLON_LEN);
    if (waitingOnIndex != -1 && atIndex != -1) {
      int endIndex = currentLine.indexOf(" ", atIndex);
      if (endIndex == -1) {
        endIndex = currentLine.length();
      }
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    //NESTED LOCKS
    waitingOnIndex = currentLine.indexOf(PARKED_ON);
    atIndex = currentLine.indexOf(AT, waitingOnIndex + PARKED_ON_LEN);
    if (waitingOnIndex != -1 && atIndex != -1) {
      int endIndex = currentLine.indexOf(" ", atIndex);
      if (endIndex == -1) {
        endIndex = currentLine.length();
      }
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }
    
    //NESTED LOCKS
    waitingOnIndex = currentLine.indexOf(BLOCKED_ON);
    atIndex = currentLine.indexOf(AT, waitingOnIndex + BLOCKED_ON_LEN);
    if (waitingOnIndex != -1 && atIndex != -1) {
      int endIndex = currentLine.indexOf(" ", atIndex);
      if (endIndex == -1) {
        endIndex = currentLine.length();
      }
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    int blockedTrying = currentLine.indexOf(BLOCKED_TRYING);
    atIndex = currentLine.indexOf(AT, blockedTrying);
    if (blockedTrying != -1 && atIndex != -1) {
      // As with " Waiting for ", the id ends at the first '['.
      int endIndex = currentLine.indexOf("[");
      String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }

    // Matching is case-sensitive, so "blocked on " here and "BLOCKED on lock=" below are separate
    // forms; both take the id from after the first '@' to the end of the line.
    int blockedOnIndex = currentLine.indexOf(BLOCKED_ON_SPACE);
    atIndex = currentLine.indexOf(AT);
    if (blockedOnIndex != -1 && atIndex != -1) {
      String lockId = currentLine.substring(atIndex + AT.length());
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }
    
    int blockedOnLockEqualsIndex = currentLine.indexOf(BLOCKED_ON_LOCK_EQUALS);
    atIndex = currentLine.indexOf(AT);
    if (blockedOnLockEqualsIndex != -1 && atIndex != -1) {
      // For "BLOCKED on lock=java.lang.Object@7a1" the name walk stops at '=', giving name
      // "java.lang.Object" and id "7a1".
      String lockId = currentLine.substring(atIndex + AT.length());
      thread.addWaitingLock(new Lock(lockId, getLockObjectName(currentLine)));
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
  
  /**
   * Parse the locks looking for data like
   * <li>  0x968a0810 (a com.sun.enterprise.server.logging.ODLLogFormatter)</li>
   * <li>  - <0xe653e6c0> (a java.util.concurrent.locks.ReentrantLock$FairSync)</li>
   * <li>- i.w.s.ThreadPool$WorkerList.append(ThreadPool.java:180) [0x211442af]</li>
   * @param lockLine 
   */
  protected static boolean parseBottomOfStackLockInfo(String lockLine, FThread thread) {
    /*
      Sample-Service - Thread t@181
        java.lang.Thread.State: TIMED_WAITING (on object monitor)
        	at java.lang.Object.wait(Object.java)
        	- waiting on <775135a6> (a io.netty.util.concurrent.SingleThreadEventExecutor)
        	at java.lang.Object.wait(Object.java:502)
        	at java.lang.Thread.join(Thread.java:1251)
        	locked <745995> (a java.lang.Object)
        	Locked ownable synchronizers:
          - <0xe653e6c0> (a java.util.concurrent.locks.ReentrantLock$FairSync)
       */
    if (StringUtil.isValid(lockLine) == false) {
      // Returning false here ends the loop in parseLockedSynchronizers.
      return Boolean.FALSE;
    }
    
    //Parse the locks looking for data like ' to <0x12345678 or (a myclass)
    int lockBeginIndex = lockLine.indexOf(LOCK_START);
    int lockEndIndex = lockLine.indexOf(LOCK_END);
    if (lockBeginIndex != -1 && lockEndIndex != -1) {      
      // The id lies between the first '<' and the first '>': "- <0xe653e6c0> (a
      // java.util.concurrent.locks.ReentrantLock$FairSync)" gives "0xe653e6c0". Locks listed in
      // this section are recorded as held.
      String lockId = lockLine.substring(lockBeginIndex+1, lockEndIndex);
      thread.addheldLock(new Lock(lockId, getLockObjectName(lockLine)));
      return Boolean.TRUE;      
    }
    
    int atBeginIndex = lockLine.indexOf(AT);
    if (atBeginIndex != -1) {      
      // Without brackets, everything after the first '@' is taken as the id.
      String lockId = lockLine.substring(atBeginIndex+1, lockLine.length());
      thread.addheldLock(new Lock(lockId, getLockObjectName(lockLine)));
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
  
  
  
  
  //---------------------------------------------------------------------------
  //---------- Below we have some string parsing methods  ---------------
  //---------------------------------------------------------------------------
  
  
  public static final int     LOCK_END_A_LENGTH   = LOCK_END_A.length();
  public static final String  BRACKET_CLOSE       = ")";
  public static final String  HYPEN_SPACE        = "- ";
  
  public static final String  PRIORITY        = "prio=";
  
  public static final String  END             = ", ";
  
  /**
   * Returns the lock object's class name when one can be extracted, otherwise the line itself; an
   * exception is logged and the line returned.
   */
  public static String  removeLock(String line) {
    try {
    if (StringUtil.isValid(line) == false) {
      return line;
    }
    final String lockObject = getLockObjectName(line);    
    return(StringUtil.isValid(lockObject) ? lockObject : line);
    } catch(Exception e) {
      s_logger.error("Faile to remove lock: "+line);
    }
    return line;    
  }
  
  /**
   * Format - key=value and next space, so find the value for key
   * Aug 20, 2021 7:06:51 PM tid=2 sys_thread_t=0xf0216f00 state=RUNNABLE
   *                     => [state] -> [ RUNNABLE ]
   * Aug 20, 2021 7:06:51 PM sys_thread_t=0xf0216f00 state=RUNNABLE
   *                     => [sys_thread_t] -> [ 0xf0216f00 ]
   * @param aLine - Line to parse
   * @param key - key to look for
   * @return value for the key as read.
   */
  public static String readValue (String aLine, String key) {    
    if (StringUtil.isValid(aLine) == false || StringUtil.isValid(key) == false) {
      return null;
    }    
    // The key must be preceded by a space or sit at the very start of the line, so it never
    // matches the tail of a longer key.
    String keyString = " " + key + "=";
    int startIndex = aLine.indexOf(keyString);
    if (startIndex == -1) {
      keyString = key + "=";
      startIndex = aLine.indexOf(keyString);
      // With "prio=5 os_prio=0" and key "prio", " prio=" is absent but "prio=" is at index 0, so
      // "5" is returned; for "os_prio=0" alone, "prio=" is found at index 3 and null is returned.
      if (startIndex != 0) {
        return null;
      }
    }
    startIndex = startIndex + keyString.length();
    // The value ends at the next space or at the end of the line, so a value containing spaces is
    // cut at its first space.
    int endIndex = aLine.indexOf(" ", startIndex);
    if (endIndex == -1) {
      endIndex = aLine.length();
    }    
    return aLine.substring(startIndex, endIndex);
  }
  
  public static final int     PRIORITY_LEN            = PRIORITY.length();
  
  /**
   * These plough overloads pass their arguments unchanged to StringParserUtil and add no logic of
   * their own.
   */
  public static String plough (final String currentLine, final String startText, int startTextLength, final String endText) {
    return StringParserUtil.plough(currentLine, startText, startTextLength, endText);    
  }
  
  public static String plough (final String currentLine, int fromIndex, final String startText, int startTextLength, final String endText) {
    return StringParserUtil.plough(currentLine, fromIndex, startText, startTextLength, endText);    
  }

  public static String plough (final String currentLine, final String startText, int startTextLength) {    
    return StringParserUtil.plough(currentLine, startText, startTextLength);
  }
  
  public static String plough (final String currentLine, final String startText) {
    return StringParserUtil.plough(currentLine, startText);
  }
  
  /**
   * Search for endText from the start of the line.
   * @param currentLine
   * @param endText
   */
  public static String ploughFromStart (final String currentLine, final String endText) {
    return StringParserUtil.ploughFromStart(currentLine, endText);
  }
  
  public static String ploughFromLast (final String currentLine, final String startText, int startTextLength, final String endText) {
    return StringParserUtil.ploughFromLast(currentLine, startText, startTextLength, endText);
  }
  
  /**
   * Find the last item 
   * @param currentLine
   * @param startText
   * @param startTextLength
   */
  public static String ploughFromLast (final String currentLine, final String startText, int startTextLength) {
    return StringParserUtil.ploughFromLast(currentLine, startText, startTextLength);
  }
  
  public static String ploughBeforeLastIndex(final String currentLine, final String startText, int startTextLength) {
    return StringParserUtil.ploughBeforeLastIndex(currentLine, startText, startTextLength);
  }  
}
