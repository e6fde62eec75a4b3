/*
 * Builds thread dump text for the thread dump tests. thread writes one thread block in jstack
 * layout (quoted header, optional state line, tab-indented frames, closing blank line), and
 * blocked wraps it for a thread that is BLOCKED on one monitor and may hold another. hotSpotDump
 * chains these blocks into a dump with a two-thread deadlock, a three-thread lock cycle, a lock
 * holder with a tree of waiters, three idle pool threads sharing a stack and three stackless JVM
 * threads, followed by the deadlock report and a heap summary. lines splits any of these texts
 * into the line list the parsers take.
 */
package com.renvalor.fastthread;

import java.util.Arrays;
import java.util.List;

/**
 * Thread dumps made for the tests: HotSpot jstack dumps of one process taken 10 seconds apart
 * (a deadlock, a circular deadlock of three threads and a blocked chain), and an IBM javacore.
 */
public class FTTestSupport {

	/**
	 * The state line gets a three-space indent and the java.lang.Thread.State: prefix; a null
	 * state leaves it out, as for the JVM's own threads. Each frame gets one tab, and the trailing
	 * blank line ends the block.
	 */
	public static String thread(String header, String state, String... lines) {
		StringBuilder builder = new StringBuilder(header).append('\n');
		if (state != null) {
			builder.append("   java.lang.Thread.State: ").append(state).append('\n');
		}
		for (String line : lines) {
			builder.append('\t').append(line).append('\n');
		}
		return builder.append('\n').toString();
	}

	/**
	 * The id goes into the thread number, the tid, the nid and the line of the work frame: for id
	 * 15 the tid ends in 0015 and the nid is 0x7df, since 2000 + 15 = 2015. A null holds writes a
	 * plain run frame in place of the locked line, so such a thread blocks nobody.
	 */
	private static String blocked(String name, int id, String waitFor, String holds) {
		return thread("\"" + name + "\" #" + id + " prio=5 os_prio=0 cpu=1.00ms elapsed=60.00s tid=0x00007f00000000" + id + " nid=0x" + Integer.toHexString(2000 + id)
				+ " waiting for monitor entry  [0x00007f1000000" + id + "]", "BLOCKED (on object monitor)",
				"at com.example.Worker.work(Worker.java:" + id + ")",
				"- waiting to lock <" + waitFor + "> (a java.lang.Object)",
				holds == null ? "at com.example.Worker.run(Worker.java:10)" : "- locked <" + holds + "> (a java.lang.Object)",
				"at java.lang.Thread.run(Thread.java:833)");
	}

	/** One jstack dump; the second one (later=true) has "main" running and no "worker-2". */
	public static String hotSpotDump(boolean later) {
		StringBuilder dump = new StringBuilder();
		// The comparator tests move a dump in time by replacing this exact timestamp string, so it
		// must not appear anywhere else in the dump.
		dump.append(later ? "2026-12-12 10:00:10" : "2026-12-12 10:00:00").append('\n');
		dump.append("Full thread dump OpenJDK 64-Bit Server VM (17.0.9+9 mixed mode, sharing):\n\n");
		// In the later dump main runs Main.compute and is RUNNABLE; in the earlier one it sleeps
		// in TIMED_WAITING.
		dump.append(later
				? thread("\"main\" #1 prio=5 os_prio=0 cpu=10.00ms elapsed=60.00s tid=0x00007f0000000001 nid=0x101 runnable  [0x00007f1000000001]", "RUNNABLE",
						"at com.example.Main.compute(Main.java:20)", "at com.example.Main.main(Main.java:5)")
				: thread("\"main\" #1 prio=5 os_prio=0 cpu=10.00ms elapsed=60.00s tid=0x00007f0000000001 nid=0x101 waiting on condition  [0x00007f1000000001]", "TIMED_WAITING (sleeping)",
						"at java.lang.Thread.sleep(java.base@17.0.9/Native Method)", "at com.example.Main.main(Main.java:8)"));
		// Finalizer is the only thread whose header says daemon; it waits on the same
		// ReferenceQueue lock that its stack shows it has locked.
		dump.append(thread("\"Finalizer\" #3 daemon prio=8 os_prio=0 cpu=0.10ms elapsed=60.00s tid=0x00007f0000000003 nid=0x103 in Object.wait()  [0x00007f1000000003]",
				"WAITING (on object monitor)", "at java.lang.Object.wait(java.base@17.0.9/Native Method)",
				"- waiting on <0x00000000f0000003> (a java.lang.ref.ReferenceQueue$Lock)",
				"at java.lang.ref.ReferenceQueue.remove(java.base@17.0.9/ReferenceQueue.java:155)",
				"- locked <0x00000000f0000003> (a java.lang.ref.ReferenceQueue$Lock)",
				"at java.lang.ref.Finalizer$FinalizerThread.run(java.base@17.0.9/Finalizer.java:172)"));
		// Thread-A waits for the object Thread-B holds, and Thread-B waits for the one Thread-A
		// holds, which makes a two-thread deadlock.
		dump.append(blocked("Thread-A", 11, "0x00000000f0001111", "0x00000000f0002222"));
		dump.append(blocked("Thread-B", 12, "0x00000000f0002222", "0x00000000f0001111"));
		// lock-holder keeps 0x00000000f0003333 locked while it runs. worker-1 and worker-2 wait
		// for that object, and worker-3 waits for 0x00000000f0004444, which worker-1 holds.
		dump.append(thread("\"lock-holder\" #13 prio=5 os_prio=0 cpu=50000.00ms elapsed=60.00s tid=0x00007f0000000013 nid=0x113 runnable  [0x00007f1000000013]", "RUNNABLE",
				"at com.example.Cache.rebuild(Cache.java:42)", "- locked <0x00000000f0003333> (a com.example.Cache)",
				"at com.example.Cache.refresh(Cache.java:30)", "at java.lang.Thread.run(Thread.java:833)"));
		dump.append(blocked("worker-1", 14, "0x00000000f0003333", "0x00000000f0004444"));
		// Only the earlier dump has worker-2, so a comparison sees one thread in the first dump
		// that is absent from the second.
		if (!later) {
			dump.append(blocked("worker-2", 15, "0x00000000f0003333", null));
		}
		dump.append(blocked("worker-3", 16, "0x00000000f0004444", null));
		// Each cycle thread holds the object another one waits for: cycle-1 holds ...5551 wanted
		// by cycle-3, cycle-3 holds ...5553 wanted by cycle-2, and cycle-2 holds ...5552 wanted by
		// cycle-1, which closes a loop of three.
		dump.append(blocked("cycle-1", 17, "0x00000000f0005552", "0x00000000f0005551"));
		dump.append(blocked("cycle-2", 18, "0x00000000f0005553", "0x00000000f0005552"));
		dump.append(blocked("cycle-3", 19, "0x00000000f0005551", "0x00000000f0005553"));
		// The three pool threads park on the same condition with identical frames, so they give
		// one group of equal stacks and a pool-1-thread group of three.
		for (int i = 1; i <= 3; i++) {
			dump.append(thread("\"pool-1-thread-" + i + "\" #" + (20 + i) + " prio=5 os_prio=0 cpu=0.20ms elapsed=60.00s tid=0x00007f000000002" + i + " nid=0x12" + i
					+ " waiting on condition  [0x00007f100000002" + i + "]", "WAITING (parking)",
					"at jdk.internal.misc.Unsafe.park(java.base@17.0.9/Native Method)",
					"- parking to wait for  <0x00000000f0006666> (a java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject)",
					"at java.util.concurrent.LinkedBlockingQueue.take(java.base@17.0.9/LinkedBlockingQueue.java:435)",
					"at java.util.concurrent.ThreadPoolExecutor.getTask(java.base@17.0.9/ThreadPoolExecutor.java:1062)",
					"at java.lang.Thread.run(java.base@17.0.9/Thread.java:833)"));
		}
		// These three JVM threads have no state line and no frames.
		dump.append(thread("\"VM Thread\" os_prio=0 cpu=5.00ms elapsed=60.00s tid=0x00007f0000000090 nid=0x190 runnable  ", null));
		dump.append(thread("\"GC Thread#0\" os_prio=0 cpu=1.00ms elapsed=60.00s tid=0x00007f0000000091 nid=0x191 runnable  ", null));
		dump.append(thread("\"GC Thread#1\" os_prio=0 cpu=1.00ms elapsed=60.00s tid=0x00007f0000000092 nid=0x192 runnable  ", null));
		dump.append("JNI global refs: 15, weak refs: 0\n\n");
		// The report names only Thread-A and Thread-B, so the circular deadlock the tests expect
		// among the cycle threads can only be found from the lock lines in the stacks.
		dump.append("Found one Java-level deadlock:\n=============================\n\"Thread-A\":\n  waiting to lock monitor 0x00007f2000000001 (object 0x00000000f0001111, a java.lang.Object),\n");
		dump.append("  which is held by \"Thread-B\"\n\"Thread-B\":\n  waiting to lock monitor 0x00007f2000000002 (object 0x00000000f0002222, a java.lang.Object),\n  which is held by \"Thread-A\"\n\n");
		dump.append("Found 1 deadlock.\n\n");
		dump.append("Heap\n garbage-first heap   total 262144K, used 20480K [0x00000000f0000000, 0x0000000100000000)\n");
		dump.append("  region size 1024K, 3 young (3072K), 0 survivors (0K)\n Metaspace       used 2769K, committed 4864K, reserved 1056768K\n");
		return dump.toString();
	}

	/**
	 * A javacore in its tagged-line layout: each line starts with a level digit and a tag, and
	 * sections open with 0SECTION. The LOCKS section shows lock-holder owning the Cache monitor
	 * with worker-1 waiting to enter, which the THREADS section repeats as state R and state B.
	 */
	public static final String JAVACORE = String.join("\n",
		"0SECTION       TITLE subcomponent dump routine",
		"NULL           ===============================",
		"1TICHARSET     UTF-8",
		"1TIDATETIME    Date: 2026/12/12 at 10:00:00",
		"NULL           ------------------------------------------------------------------------",
		"0SECTION       LOCKS subcomponent dump routine",
		"NULL           ===============================",
		"1LKMONPOOLDUMP Monitor Pool Dump (flat & inflated object-monitors):",
		"2LKMONINUSE      sys_mon_t:0x00007F1234567890 infl_mon_t: 0x00007F1234567900:",
		"3LKMONOBJECT       com/example/Cache@0x00000000E0001000: owner \"lock-holder\" (J9VMThread:0x0000000000AB0100), entry count 1",
		"3LKWAITERQ            Waiting to enter:",
		"3LKWAITER                \"worker-1\" (J9VMThread:0x0000000000AB0200)",
		"NULL",
		"0SECTION       THREADS subcomponent dump routine",
		"NULL           =================================",
		"3XMTHREADINFO      \"lock-holder\" J9VMThread:0x0000000000AB0100, j9thread_t:0x00007F51EB9F0100, java/lang/Thread:0x00000000E0000100, state:R, prio=5",
		"3XMJAVALTHREAD            (java/lang/Thread getId:0x10, isDaemon:false)",
		"3XMTHREADINFO1            (native thread ID:0x1A01, native priority:0x5, native policy:UNKNOWN)",
		"3XMTHREADINFO3           Java callstack:",
		"4XESTACKTRACE                at com/example/Cache.rebuild(Cache.java:42)",
		"5XESTACKTRACE                   (entered lock: com/example/Cache@0x00000000E0001000, entry count: 1)",
		"4XESTACKTRACE                at com/example/Cache.refresh(Cache.java:30)",
		"3XMTHREADINFO      \"worker-1\" J9VMThread:0x0000000000AB0200, j9thread_t:0x00007F51EB9F0200, java/lang/Thread:0x00000000E0000200, state:B, prio=5",
		"3XMJAVALTHREAD            (java/lang/Thread getId:0x11, isDaemon:true)",
		"3XMTHREADINFO1            (native thread ID:0x1A02, native priority:0x5, native policy:UNKNOWN)",
		"3XMTHREADBLOCK     Blocked on: com/example/Cache@0x00000000E0001000 Owned by: \"lock-holder\" (J9VMThread:0x0000000000AB0100, java/lang/Thread:0x00000000E0000100)",
		"3XMTHREADINFO3           Java callstack:",
		"4XESTACKTRACE                at com/example/Worker.work(Worker.java:14)",
		"3XMTHREADINFO      \"idle\" J9VMThread:0x0000000000AB0300, j9thread_t:0x00007F51EB9F0300, java/lang/Thread:0x00000000E0000300, state:CW, prio=5",
		"3XMJAVALTHREAD            (java/lang/Thread getId:0x12, isDaemon:true)",
		"3XMTHREADINFO1            (native thread ID:0x1A03, native priority:0x5, native policy:UNKNOWN)",
		"3XMTHREADINFO3           Java callstack:",
		"4XESTACKTRACE                at java/lang/Object.wait(Native Method)",
		"4XESTACKTRACE                at com/example/Idle.run(Idle.java:7)",
		"NULL",
		"0SECTION       Javadump End section",
		"NULL           ---------------------- END OF DUMP -------------------------------------");

	/**
	 * The -1 limit keeps trailing empty strings, so the blank line that ends each block and any
	 * final newline stay in the list.
	 */
	public static List<String> lines(String text) {
		return Arrays.asList(text.split("\n", -1));
	}
}
