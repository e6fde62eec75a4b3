/*
 * Builds one real HPROF heap dump per test JVM and hands out copies of it. The first call to dump
 * writes a small Java source to a temp directory and runs it with the current JVM's java launcher
 * in single-file source mode. The child dumps its own heap to made.hprof, and that path is cached
 * in a static field under the class lock, so later and concurrent callers reuse the file. copy
 * duplicates it so each test can change or delete its own file.
 */
package com.renvalor.heaphero;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Makes a heap dump once per test run: a small JVM holds 1000 equal strings "duplicate-value",
 * an 8 MB byte array in a local variable of main, and a thread "known-thread" sleeping in
 * HeapMaker.park, then dumps its own heap. Each test gets its own copy.
 */
public class HeapDumpFixture {
    public static final String DUP_STRING = "duplicate-value";
    public static final String THREAD_NAME = "known-thread";
    public static final int BIG_ARRAY_SIZE = 8 * 1024 * 1024;

    /**
     * Source of the child program. Each string is built with StringBuilder at run time, so there
     * are 1000 distinct String objects with equal content instead of one shared literal. The
     * thread is a daemon, so the child exits after main without waiting out the 600 s sleep. main
     * polls until the thread is TIMED_WAITING so that its stack is inside sleep at dump time.
     * dumpHeap is called with live=true, and big and dups are read after it, so both are still in
     * use when the dump is taken.
     */
    private static final String SOURCE = String.join("\n",
            "import com.sun.management.HotSpotDiagnosticMXBean;",
            "import java.lang.management.ManagementFactory;",
            "import java.util.ArrayList;",
            "import java.util.List;",
            "public class HeapMaker {",
            "    static List<String> dups = new ArrayList<>();",
            "    public static void main(String[] args) throws Exception {",
            "        byte[] big = new byte[" + BIG_ARRAY_SIZE + "];",
            "        big[0] = 1;",
            "        for (int i = 0; i < 1000; i++) dups.add(new StringBuilder(\"duplicate-\").append(\"value\").toString());",
            "        Thread t = new Thread(HeapMaker::park, \"" + THREAD_NAME + "\");",
            "        t.setDaemon(true);",
            "        t.start();",
            "        while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);",
            "        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);",
            "        System.out.println(big.length + dups.size());",
            "    }",
            "    static void park() {",
            "        try { Thread.sleep(600000); } catch (InterruptedException e) { }",
            "    }",
            "}");

    private static Path dump;

    private static synchronized Path dump() throws IOException, InterruptedException {
        if (dump == null) {
            Path dir = Files.createTempDirectory("heapmaker");
            Path src = dir.resolve("HeapMaker.java");
            Files.writeString(src, SOURCE);
            Path out = dir.resolve("made.hprof");
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process p = new ProcessBuilder(java, src.toString(), out.toString()).inheritIO().start();
            // exitValue is read only after waitFor returns true, because it throws while the
            // process is still running. On failure dump stays null, so a later call tries again.
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IllegalStateException("heap dump maker failed");
            }
            dump = out;
        }
        return dump;
    }

    /** A fresh copy of the made dump in dir. */
    public static Path copy(Path dir, String name) throws IOException, InterruptedException {
        return Files.copy(dump(), dir.resolve(name));
    }
}
