/*
 * Parses a text thread dump made of tagged lines such as 3XMTHREADINFO and 3LKMONOBJECT, pulling
 * lines from a shared PeekingIterator and filling a ThreadDump with threads, their states, stack
 * lines and lock relations. The main loop scans section by section. A date line sets the timestamp
 * once. The LOCKS routine records monitor owners and waiters into two per-instance maps keyed by
 * thread id. The THREADS routine builds one FThread per header line and attaches the following
 * info, daemon, lock and stack lines to the latest one, after which both maps are merged into the
 * matching threads.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser7JavaCoreDump implements FastThreadParser
{
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser7JavaCoreDump.class);
	public static final String END_OF_DUMP = "- END OF DUMP -";
	public static final String THREAD_DUMP_START = "THREADS subcomponent dump routine";
	public static final String LOCKS_DUMP_START = "LOCKS subcomponent dump routine";
	/**
	 * The trailing space keeps thread header lines apart from 3XMTHREADINFO1 info lines, which
	 * share the same prefix.
	 */
	public static final String THREAD_START_LINE = "3XMTHREADINFO ";
	public static final String THREAD_INFO_LINE = "3XMTHREADINFO1";
	public static final String THREAD_DAEMON_LINE = "3XMJAVALTHREAD";
	/**
	 * Any 0SECTION line ends both section routines and is handed back to the main loop.
	 */
	public static final String NEW_SECTION = "0SECTION";
	public static final String DATE_TIME = "1TIDATETIME";
	/**
	 * Set only when parse meets the start of top data; stays null otherwise and is returned as is
	 * by getTopDatas.
	 */
	private List<TopData> topDatas;
	public static final String DATE = "Date: ";

	@Override
	public boolean isFirstLine(String currentLine)
	{
		// Always false, so this parser does not pick out a dump by its first line;
		// isFirstLineLogicImplemented reports the same.
		return Boolean.FALSE;
	}

	@Override
	public boolean isFirstLineLogicImplemented()
	{
		return Boolean.FALSE;
	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump)
	{
		try
		{
			// The loop ends with true once both routines have run, tested at the top of each pass;
			// each flag is set only when its section start is seen.
			boolean isThreadDumpParsed = Boolean.FALSE;
			boolean isLocksDumpParsed = Boolean.FALSE;

			do
			{
				if (isThreadDumpParsed && isLocksDumpParsed)
				{
					return Boolean.TRUE;
				}

				// Failures in the end-of-dump and top data checks are swallowed so the scan goes
				// on; a top data block ends this parse with true after TopParser has read its
				// lines.
				try
				{
					if (currentLine.contains(END_OF_DUMP))
					{
						return Boolean.TRUE;
					}

					if (TopParser.isTopDataStart(currentLine))
					{
						topDatas = TopParser.parse(currentLine, iterator);
						return Boolean.TRUE;
					}
				} catch (Exception e) { }

				// Only the first date line that parses sets the timestamp; if parsing fails the
				// timestamp stays null and a later date line is tried again.
				if (threadDump.getTimestamp() == null && currentLine.contains(DATE_TIME))
				{
					parseTimestamp(currentLine, threadDump);
				}
				if (currentLine.contains(LOCKS_DUMP_START))
				{
					// parseLocksRoutine returns the section line that ended it, so the check below
					// can start the thread routine from that same line without reading another.
					currentLine = parseLocksRoutine(currentLine, iterator, threadDump);
					isLocksDumpParsed = Boolean.TRUE;
				}

				// Not an else-if, because the line returned by the lock routine may itself open
				// the THREADS section.
				if (currentLine.contains(THREAD_DUMP_START))
				{
					currentLine = parseThreadRoutine(currentLine, iterator, threadDump);

					isThreadDumpParsed = Boolean.TRUE;
					// The merge runs right after the thread routine, so only lock entries gathered
					// by then reach the threads, and it needs those threads already added to
					// threadDump.
					insertHeldLocks(threadDump);
					insertWaitingLocks(threadDump);
				}

				// Advancing at the end of the pass means the first line handled is the one passed
				// in; when the iterator runs dry the loop ends and false is returned.
				currentLine = iterator.next();
			} while (iterator.hasNext());

		} catch (Exception e) {
			// Any failure not caught inside the loop, including one from the merge steps, ends the
			// parse with false.
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Copies waiting locks gathered from monitor lines onto the threads found by id. A thread with
	 * no waiting locks is given the gathered list; otherwise each gathered lock not already
	 * present by equals is appended, so a lock seen both in a stack line and in a waiter queue is
	 * kept once.
	 */
	private void insertWaitingLocks(ThreadDump threadDump)
	{
		// Nothing gathered means the threads are left untouched.
		if (waitingLocks.size() == 0)
		{
			return;
		}

		Set<String> threadIds = waitingLocks.keySet();
		for (String threadId : threadIds)
		{
			FThread thread = ThreadUtil.findThread(threadDump, threadId);

			List<Lock> LockRoutineWaitingLocks = waitingLocks.get(threadId);
			List<Lock> threadRoutineWaitingLocks = thread.getWaitingLocks();

			if (threadRoutineWaitingLocks == null || threadRoutineWaitingLocks.size() == 0)
			{
				thread.setWaitingLocks(LockRoutineWaitingLocks);
			} else
			{
				for (Lock lockRoutineHeldLock : LockRoutineWaitingLocks)
				{
					if (!threadRoutineWaitingLocks.contains(lockRoutineHeldLock))
					{
						thread.addWaitingLock(lockRoutineHeldLock);
					}
				}
			}
		}
	}

	/**
	 * Same merge as insertWaitingLocks, applied to the locks each thread owns according to the
	 * monitor lines.
	 */
	private void insertHeldLocks(ThreadDump threadDump)
	{
		if (heldLocks.size() == 0)
		{
			return;
		}

		Set<String> threadIds = heldLocks.keySet();
		for (String threadId : threadIds)
		{
			FThread thread = ThreadUtil.findThread(threadDump, threadId);

			List<Lock> LockRoutineHeldLocks = heldLocks.get(threadId);
			List<Lock> threadRoutineHeldLocks = thread.getHeldLocks();

			if (threadRoutineHeldLocks == null || threadRoutineHeldLocks.size() == 0)
			{
				thread.setHeldLocks(LockRoutineHeldLocks);
			} else
			{
				for (Lock lockRoutineHeldLock : LockRoutineHeldLocks)
				{
					if (!threadRoutineHeldLocks.contains(lockRoutineHeldLock))
					{
						thread.addheldLock(lockRoutineHeldLock);
					}
				}
			}
		}
	}

	/**
	 * ex:- 1TIDATETIME       Date: 2014/11/22 at 21:15:39
	 */
	public static final int DATE_LEN = DATE.length();
	public static final String DATE_PATTERN = "yyyy/MM/dd 'at' HH:mm:ss";
	public static final String NATIVE_THREAD_ID = "native thread ID:";
	/**
	 * Takes the text after "Date: " and parses it with DATE_PATTERN in the default time zone,
	 * storing the result as a GregorianCalendar; errors are logged and leave the timestamp unset.
	 */
	public static void parseTimestamp(String currentLine, ThreadDump threadDump)
	{
		try
		{
			String content = ParserUtil.plough(currentLine, DATE, DATE_LEN);
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
			Date date = format.parse(content);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			threadDump.setTimestamp(calendar);
		} catch (Exception e)
		{
			s_logger.error("Failed to parseTimestamp: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Parse LOCKS routine.
	 */
	public String parseLocksRoutine(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump)
	{
		try
		{
			// Reads until a 0SECTION line, which is returned to the caller; monitor lines go to
			// parseLockObject and every other kind is ignored. If input runs out, the last line
			// read is returned.
			while (iterator.hasNext())
			{
				try
				{
					currentLine = iterator.next();
					LogLineType type = whatTypeOfLogLine(currentLine);
					switch (type)
					{
						case THREAD_DUMP_END:
						{
							return currentLine;
						}

						case LOCK_OBJECT:
						{
							parseLockObject(currentLine, iterator, threadDump);
							break;
						}
					}
				} catch (Exception e)
				{
					s_logger.error("Failed to parse thread Line: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
				}
			}

		} catch (Exception e)
		{
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}

		return currentLine;
	}

	/**
	 * Parse Thread routine.
	 */
	public String parseThreadRoutine(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump)
	{
		try
		{
			// Holds the thread from the latest header line, so info, daemon, lock and stack lines
			// must follow their header. Before the first header, or after a header that failed to
			// parse, it is null and those lines are logged instead of attached.
			FThread thread = null;

			while (iterator.hasNext())
			{
				currentLine = iterator.next();

				// The per-line catch lets one bad line be logged and skipped without ending the
				// section.
				try
				{
					LogLineType type = whatTypeOfLogLine(currentLine);
					switch (type)
					{
						case THREAD_DUMP_END:
						{
							return currentLine;
						}

						// Monitor lines met here feed the same held and waiting maps as the LOCKS
						// routine.
						case LOCK_OBJECT:
						{
							parseLockObject(currentLine, iterator, threadDump);
							break;
						}

						case THREAD_START:
						{
							thread = parserFirstLine(currentLine);
							if (thread != null)
							{
							threadDump.addThread(thread);
							}
							break;
						}

						case THREAD_INFO:
						{
							parseThreadInfo(currentLine, thread);
							break;
						}

						case THREAD_DAEMON_INFO:
						{
							parseDaemonInfo(currentLine, thread);
							break;
						}

						case BLOCK:
						{
							// A 3XMTHREADBLOCK line names the monitor the current thread is
							// blocked on.
							ParserUtil.parseWaitingLock(currentLine, thread);
							break;
						}

						// A 5XESTACKTRACE line carries entered-lock details under a stack frame.
						case HELD_LOCK:
						{
							ParserUtil.parseHeldLock(currentLine, thread);
							break;
						}

						case STACK_LINE:
						{
							parseStackLine(currentLine, thread);
							break;
						}
					}
				} catch (Exception e)
				{
					s_logger.error("Failed to parse thread Line: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
				}
			}

		} catch (Exception e)
		{
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}

		return currentLine;
	}

	public static final int NATIVE_THREAD_ID_LEN = NATIVE_THREAD_ID.length();
	/**
	 * The leading comma and space make this both the end marker of the native id and the start
	 * marker of the priority.
	 */
	public static final String NATIVE_PRIORITY_ID = ", native priority:";
	public static final int NATIVE_PRIORITY_ID_LEN = NATIVE_PRIORITY_ID.length();
	public static final String NATIVE_POLICY = ", native policy:";
	public static final int NATIVE_POLICY_LEN = NATIVE_POLICY.length();
	public static final String IS_DAEMON = "isDaemon:";
	/**
	 * ex:- 3XMTHREADINFO1            (native thread ID:0x19F8, native priority:0x5, native policy:UNKNOWN)
	 */
	public static void parseThreadInfo(String currentLine, FThread thread)
	{
		// For the example line, the native id is taken between the thread ID and priority markers,
		// giving 0x19F8, and the priority between the priority and policy markers, giving 0x5.
		// This replaces any priority set from the header's prio= field.
		try
		{
			String nativeThreadId = ParserUtil.plough(currentLine, NATIVE_THREAD_ID, NATIVE_THREAD_ID_LEN, NATIVE_PRIORITY_ID);
			thread.setNativeId(nativeThreadId.trim());
			String priority = ParserUtil.plough(currentLine, NATIVE_PRIORITY_ID, NATIVE_PRIORITY_ID_LEN, NATIVE_POLICY);
			thread.setPriority(priority.trim());
		} catch (Exception e)
		{
			s_logger.error("Failed to capture thread info: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * ex:- 3XMJAVALTHREAD            (java/lang/Thread getId:0x3, isDaemon:true)
	 */
	public static final int IS_DAEMON_LEN = IS_DAEMON.length();
	/**
	 * Closing quote of a thread name followed by the opening bracket of its id, as in "main"
	 * (0x40319600.
	 */
	public static final String QUOTE_SPACE = "\" (";
	public static void parseDaemonInfo(String currentLine, FThread thread)
	{
		try
		{
			// For isDaemon:true) the text before the closing bracket is true; Boolean.valueOf
			// gives false for any other text, null included.
			String value = ParserUtil.plough(currentLine, IS_DAEMON, IS_DAEMON_LEN, BRACE_END);

			thread.setDaemon(Boolean.valueOf(value));
		} catch (Exception e)
		{
			s_logger.error("Failed to capture thread info: " + ExceptionUtil.getDetails(e));
		}
	}

	public static final int QUOTE_SPACE_LEN = QUOTE_SPACE.length();
	public static final String BRACE_END = ")";
	public static final String T_ID_END = "), ";
	public static final String OWNER_QUOTE = " owner \"";
	public static final int OWNER_QUOTE_LEN = OWNER_QUOTE.length();
	public static final String COLON_SPACE = ": ";
	public static final String AT = "@";
	public static final int AT_LEN = AT.length();

	/**
	 * Locks owned per thread id, filled by parseLockObject and read by insertHeldLocks; nothing in
	 * this class clears it, so entries persist across calls on one instance.
	 */
	private Map<String, List<Lock>> heldLocks = new HashMap<String, List<Lock>>();
	/**
	 * Locks each thread waits on, keyed by the id of every thread listed under a monitor's waiter
	 * or notify queue.
	 */
	private Map<String, List<Lock>> waitingLocks = new HashMap<String, List<Lock>>();

	/**
	 * ex:- 3LKMONOBJECT       com/research/management/architect/impl/ThreadDumpBO$FThreadCollectionRenderer@0x79830 : owner "main" (0x40319600, 1 entry)
	 */
	public void parseLockObject(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump)
	{
		// For java/lang/Object@0x03B35ED0: <unowned>, the id is the text between @ and the
		// colon-space, 0x03B35ED0, and the object is the text after the tag up to @, trimmed to
		// java/lang/Object.
		String lockId = ParserUtil.plough(currentLine, AT, AT_LEN, COLON_SPACE);
		String lockObject = ParserUtil.plough(currentLine, LOCK_OBJECT, LOCK_OBJECT_LEN, AT);
		if (lockObject != null)
		{
			lockObject = lockObject.trim();
		}

		Lock lock = new Lock(lockId, lockObject);
		ParserUtil.plough(currentLine, OWNER_QUOTE, OWNER_QUOTE_LEN, QUOTE_SPACE);
		// The owner id follows the quote and bracket after the owner name; when no id is found, as
		// for an unowned monitor, nothing is recorded as held.
		String threadId = ParserUtil.plough(currentLine, QUOTE_SPACE, QUOTE_SPACE_LEN, T_ID_END);
		if (threadId != null)
		{
			// Get-or-create of the per-thread list; the same Lock object is shared by the owner's
			// held list and every waiter's list.
			List<Lock> locks = heldLocks.get(threadId);
			if (heldLocks.get(threadId) == null)
			{
				locks = new ArrayList<Lock>();
				heldLocks.put(threadId, locks);
			}
			locks.add(lock);
		}

		// Looks one line ahead: if it opens a waiter or notify queue, each following 3LKWAITER or
		// 3LKWAITNOTIFY line adds this lock to that thread's waiting list, and the first other
		// line ends the method.
		if (iterator.hasNext())
		{
			currentLine = iterator.next();
			if (currentLine.contains(LOCK_WAITER_QUEUE) || currentLine.contains(LOCK_NOTIFY_QUEUE))
			{
				while (iterator.hasNext())
				{
					currentLine = iterator.next();
					if (currentLine.contains(LOCK_WAITER) || currentLine.contains(WAIT_NOTIFY))
					{
						// For "Fast Java event dispatch thread" (0x7EEE2AE0) the id between the
						// quote-bracket and the closing bracket is 0x7EEE2AE0.
						String waitingThreadId = ParserUtil.plough(currentLine, QUOTE_SPACE, QUOTE_SPACE_LEN, BRACE_END);
						if (waitingThreadId != null)
						{
							List<Lock> locks = waitingLocks.get(waitingThreadId);
							if (waitingLocks.get(waitingThreadId) == null)
							{
								locks = new ArrayList<Lock>();
								waitingLocks.put(waitingThreadId, locks);
							}
							locks.add(lock);
						}
					} else
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Classifies by substring and the first match wins, so thread tags are tested before 0SECTION
	 * and monitor tags. 4XESTACKTRACE and 5XESTACKTRACE differ in their first character, so
	 * neither test catches the other's lines; waiter lines and anything else come out as
	 * NO_INTEREST.
	 */
	private LogLineType whatTypeOfLogLine(String currentLine)
	{
		if (currentLine.contains(THREAD_START_LINE))
		{
			return LogLineType.THREAD_START;
		}

		else if (currentLine.contains(THREAD_INFO_LINE))
		{
			return LogLineType.THREAD_INFO;
		}

		else if (currentLine.contains(THREAD_DAEMON_LINE))
		{
			return LogLineType.THREAD_DAEMON_INFO;
		} else if (currentLine.contains(BLOCKED_STRING))
		{
			return LogLineType.BLOCK;
		} else if (currentLine.contains(HELD_LOCK_STRING))
		{
			return LogLineType.HELD_LOCK;
		}

		else if (currentLine.contains(THREAD_STACKTRACE))
		{
			return LogLineType.STACK_LINE;
		}

		else if (currentLine.contains(NEW_SECTION))
		{
			return LogLineType.THREAD_DUMP_END;
		}

		else if (currentLine.contains(LOCK_OBJECT))
		{
			return LogLineType.LOCK_OBJECT;
		}

		return LogLineType.NO_INTEREST;
	}

	public enum LogLineType
	{
		/**
		 * Kinds without a case in a routine's switch are skipped there.
		 */
		THREAD_START, THREAD_INFO, THREAD_DAEMON_INFO, THREAD_END, BLOCK, HELD_LOCK, STACK_LINE, NO_INTEREST, THREAD_DUMP_END, LOCK_OBJECT;
	}

	/**
	 * ex:- 3XMTHREADBLOCK     Blocked on: org/eclipse/equinox/http/servlet/internal/ServletRegistration@0x20a57a64 owned by: "Worker-0" (J9VMThread:0x19EE5500, java/lang/Thread:0x3FB4E0E8)
	 */
	public static final String BLOCKED_STRING = "3XMTHREADBLOCK";
	/**
	 * ex:- 4XESTACKTRACE                      at java/util/HashMap.put(HashMap.java(Compiled Code))
	 */
	public static final String THREAD_STACKTRACE = "4XESTACKTRACE";
	/**
	 * Length used by getStackLine to cut the tag off the front of a stack line.
	 */
	public static final int THREAD_STACKTRACE_LEN = THREAD_STACKTRACE.length();
	/**
	 * ex:- 5XESTACKTRACE                         (entered lock: <unowned>, entry count: 0)
	 */
	public static final String HELD_LOCK_STRING = "5XESTACKTRACE";

	/**
	 * ex:- 3LKMONOBJECT       java/lang/Object@0x03B35ED0: <unowned>
	 */
	public static final String LOCK_OBJECT = "3LKMONOBJECT";
	public static final int LOCK_OBJECT_LEN = LOCK_OBJECT.length();

	/**
	 * Queue header lines that parseLockObject looks for right after a monitor line.
	 */
	public static final String LOCK_WAITER_QUEUE = "3LKWAITERQ";
	public static final String LOCK_NOTIFY_QUEUE = "3LKNOTIFYQ";
	/**
	 * ex:- 3LKWAITER          "Fast Java event dispatch thread" (0x7EEE2AE0)
	 */
	public static final String LOCK_WAITER = "3LKWAITER";
	public static final int LOCK_WAITER_LEN = LOCK_WAITER.length();
	public static final String WAIT_NOTIFY = "3LKWAITNOTIFY";

	/**
	 * Adds the stack line to the thread, along with any waiting or held lock it names.
	 */
	private void parseStackLine(String currentLine, FThread thread)
	{
		// The frame text is stored first; the held-lock check runs only when the waiting-lock
		// check on the same line returns false.
		thread.addStackTraceLine(getStackLine(currentLine));

		if (ParserUtil.parseWaitingLock(currentLine, thread))
		{
			return;
		}

		if (ParserUtil.parseHeldLock(currentLine, thread))
		{
			return;
		}
	}

	/**
	 * ex:- 4XESTACKTRACE  at com/ibm/ws/management/configservice/DocumentLock.release(DocumentLock.java(Compiled Code))
	 */
	private static String getStackLine(String currentLine)
	{
		try
		{
			// Assumes the tag starts the line: dropping its 13 characters and trimming leaves text
			// such as at com/ibm/...; on failure the whole line is kept.
			return currentLine.substring(THREAD_STACKTRACE_LEN).trim();
		} catch (Exception e)
		{
			s_logger.error("Failed in getStackLine on: " + currentLine + ", stacktrace: " + ExceptionUtil.getDetails(e));
			return currentLine;
		}
	}

	/**
	 * Markers around a thread name: a space before the opening quote and a space after the closing
	 * one.
	 */
	public static final String START_DOUBLE_QUOTE = " \"";
	public static final int START_DOUBLE_QUOTE_LEN = START_DOUBLE_QUOTE.length();
	public static final String END_DOUBLE_QUOTE = "\" ";
	public static final String END = ", ";
	/**
	ex:- 3XMTHREADINFO      "ForkJoinPool-1-worker-19" J9VMThread:0x00007F5260EBD800, j9thread_t:0x00007F51EB9F7E90, java/lang/Thread:0x00000000DBF38C38, state:CW, prio=5
	3XMTHREADINFO      "main" (TID:0x41960C00, sys_thread_t:0x41F0EDD8, state:R, native ID:0x1074, vmstate:CW, vm thread flags:0x00000001)
	 */
	public static String parseThreadName(String currentLine)
	{
		// Gives ForkJoinPool-1-worker-19 for the first example; the second format also matches
		// because its closing quote is followed by a space before the bracket.
		return ParserUtil.plough(currentLine, START_DOUBLE_QUOTE, START_DOUBLE_QUOTE_LEN, END_DOUBLE_QUOTE);
	}

	public static final String J9THREAD = "j9thread_t:";
	public static final int J9THREAD_LEN = J9THREAD.length();
	public static final String TID = "TID:";
	public static final int TID_LEN = TID.length();

	/**
ex:- 3XMTHREADINFO      "ForkJoinPool-1-worker-19" J9VMThread:0x00007F5260EBD800, j9thread_t:0x00007F51EB9F7E90, java/lang/Thread:0x00000000DBF38C38, state:CW, prio=5
	 3XMTHREADINFO      "RMI TCP Connection(19291)" (TID:0x8364B800, sys_thread_t:0x0FBFB8B0, state:R, native ID:0x6ECC, vmstate:CW, vm thread flags:0x00000001)
	 */
	public static String parseThreadId(String currentLine)
	{
		// Newer header lines carry j9thread_t: and older ones TID:, and the first found wins,
		// giving 0x00007F51EB9F7E90 or 0x41960C00 in the examples, or null when neither appears.
		String threadId = ParserUtil.plough(currentLine, J9THREAD, J9THREAD_LEN, END);
		if (threadId != null)
		{
			return threadId;
		}

		threadId = ParserUtil.plough(currentLine, TID, TID_LEN, END);

		if (threadId != null)
		{
			return threadId;
		}

		return null;
	}

	public static final String STATE = "state:";
	public static final int STATE_LEN = STATE.length();

	/**
ex:- 3XMTHREADINFO      "ForkJoinPool-1-worker-19" J9VMThread:0x00007F5260EBD800, j9thread_t:0x00007F51EB9F7E90, java/lang/Thread:0x00000000DBF38C38, state:CW, prio=5
	 */
	public static ThreadState parseThreadState(String currentLine)
	{
		// For state:CW the text up to the next comma-space is CW, which ThreadState.fromString
		// turns into a state.
		String state = ParserUtil.plough(currentLine, STATE, STATE_LEN, END);
		return ThreadState.fromString(state);
	}

	public static final String PRIORITY = "prio=";
	public static final int PRIORITY_LEN = PRIORITY.length();

	/**
ex:- 3XMTHREADINFO      "ForkJoinPool-1-worker-19" J9VMThread:0x00007F5260EBD800, j9thread_t:0x00007F51EB9F7E90, java/lang/Thread:0x00000000DBF38C38, state:CW, prio=5
	 */
	public static String parseThreadPriority(String currentLine)
	{
		// Gives 5 for the example; the value may later be replaced by the native priority from
		// parseThreadInfo.
		return ParserUtil.plough(currentLine, PRIORITY, PRIORITY_LEN, END);
	}

	public static final String ANONYMOUS_THREAD = "Anonymous native thread";
	/**
	 * Builds a thread from a header line, giving anonymous native threads the fixed name instead
	 * of a quoted one. Any failure is logged and returns null, which parseThreadRoutine does not
	 * add to the dump.
	 */
	public static FThread parserFirstLine(String currentLine)
	{
		FThread thread = new FThread();
		try
		{
			if (currentLine.contains(ANONYMOUS_THREAD))
			{
				thread.setName(ANONYMOUS_THREAD);
			} else
			{
				thread.setName(parseThreadName(currentLine));
			}
			thread.setThreadId(parseThreadId(currentLine));
			thread.setState(parseThreadState(currentLine));
			thread.setPriority(parseThreadPriority(currentLine));

			return thread;
		} catch (Exception e)
		{
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Returns the live map, so callers see and change the parser's own entries.
	 */
	protected Map<String, List<Lock>> getHeldLocks()
	{
		return heldLocks;
	}

	protected Map<String, List<Lock>> getWaitingLocks()
	{
		return waitingLocks;
	}

	@Override
	public boolean abortProcessingThread(String threadLineTest)
	{
		// Always false: this parser never asks the caller to stop processing a thread.
		return Boolean.FALSE;
	}

	@Override
	public List<TopData> getTopDatas()
	{
		// Null unless parse has met top data.
		return topDatas;
	}
}
