/*
 * Runs the single-dump analyzers over one thread dump and gathers their outputs into a single
 * AnalysisResult. orchestrate records the dump, the full single-dump pattern list and the file
 * name, returns early on a null dump, attaches CPU and memory data from the top result, then calls
 * the pattern methods in a set order. That order carries data between steps: the thread states
 * from the portfolio pattern feed the blocked-thread analysis, the deadlocks stored by the
 * deadlock pattern are read back from the result by the transitive analysis, and the transitive
 * locks it returns feed the finalizer analysis. Each pattern method builds a fresh analyzer, casts
 * its raw output to the expected shape and stores it on the result.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

public class ThreadDumpAnalysisOrchestrator {
    public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
    public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;

    public static final int GC_THREAD_LIMIT = 50;
    public static final int GC_THREAD_LIMIT_WARNING = 100;

    public AnalysisResult orchestrate(ThreadDump threadDump, TopAnalysisResult topHAnalysisResult) {
        AnalysisResult result = new AnalysisResult();

        // Set before the null check, so even an empty result carries the applied-pattern list and,
        // when possible, the file name.
        result.setThreadDump(threadDump);
        result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP));
        result.setOriginalFileName(threadDump != null ? threadDump.getFileName() : null);

        if (threadDump == null) {
            return result;
        }

        /*
         * Embed CPU Memory utilization in the threaddump object itself.
         */
        embedCPUMemUtilization(threadDump, topHAnalysisResult);

        // Thread states are kept because the blocked-threads analyzer needs them later.
        List<SameTypeThreads> threadStates = applyPortfolioPattern(threadDump, result);
        // The call tree, RSI, all-roads and athlete steps read only the dump, so their place
        // before the lock analysis is not needed by the chain below.
        applyCallTreePattern(threadDump, result);
        applyRSIPattern(threadDump, result);
        applyAllRoadsPattern(threadDump, result);
        applyAtheletPattern(threadDump, result);
        // Must precede the traffic-jam step, which reads these deadlocks back through
        // result.getDeadLocks().
        applyDeadlockPattern(threadDump, result);
        List<Node<FThread>> transitiveLocks = applyTrafficJamCircularDeadLockPattern(threadDump, threadStates, result);
        // Uses the transitive locks returned by the traffic-jam step, so it has to run after it.
        applyLeprechaunPattern(threadDump, transitiveLocks, result);
        applyScavengerPattern(threadDump, result);
        applyLengthyStackTracePattern(threadDump, result);
        searchExceptions(threadDump, result);

        return result;
    }

    /**
     * The decorator is built around the top result and writes into the dump itself, so later steps
     * such as isTopStatsPresent see the embedded data.
     */
    private void embedCPUMemUtilization(ThreadDump threadDump, TopAnalysisResult topHAnalysisResult) {
        CPUMemoryDecorator decorator = new CPUMemoryDecorator(topHAnalysisResult);
        decorator.analyze(threadDump);
    }

    private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) {
        ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
        analyzer.analyze(threadDump);
        result.setMostUsedLOC(analyzer.getMostUsedLOC());
        result.setMostUsedMethod(analyzer.getMostUsedMethod());
        result.setMostUsedClass(analyzer.getMostUsedClass());
        result.setMostUsedPackage(analyzer.getMostUsedPackage());
    }

    /**
     * Two stages: the blocked-threads analyzer maps each lock to its blocker and blocked threads,
     * then the transitive analyzer walks that map, with the known deadlocks, into dependency
     * trees.
     */
    private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, List<SameTypeThreads> threadStates, AnalysisResult result) {
        BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
        blockedThreadsanalyzer.setThreadStates(threadStates);
        // analyze's return is cast through a raw type to the shape this analyzer produces; a
        // mismatch would surface only when the map is used.
        Map<Lock, BlockerBlocked> blockedThreadsMap = (Map) blockedThreadsanalyzer.analyze(threadDump);
        result.setBlockedThreadsMap(blockedThreadsMap);

        BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
        transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
        transitiveAnalyzer.setDeadlocks(result.getDeadLocks());
        List<Node<FThread>> transitiveLocks = (List) transitiveAnalyzer.analyze(threadDump);
        result.setTransitiveLocks(transitiveLocks);

        // Circular deadlocks are a side product of analyze and are read only after it has run.
        List<List<FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
        result.setCircularDeadLocks(circularDeadlocks);
        return transitiveLocks;
    }

    private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) {
        GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
        List<FThread> gcThreads = (List) gcThreadsAnalyzer.analyze(threadDump);
        result.setGCThreads(gcThreads);
        // The per-type GC thread count is filled in by analyze, so it is read afterwards.
        result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
    }

    private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) {
        // Two builders run over the same dump; the bottom-up tree is stored first, then the same
        // variable is reused for the top-down tree.
        CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
        Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeBottomUp(callTree);

        callTreeBuilder = new CallTreeBuilderTopDown();
        callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeTopDown(callTree);
    }

    private void applyLengthyStackTracePattern(ThreadDump threadDump, AnalysisResult result) {
        LengthyStackTraceAnalyzer analyzer = new LengthyStackTraceAnalyzer();
        List<SameTypeThreads> lengthyThreads = (List) analyzer.analyze(threadDump);
        result.setLengthyThreads(lengthyThreads);
    }

    private void applyDeadlockPattern(ThreadDump threadDump, AnalysisResult result) {
        DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
        List<BlockerBlocked> deadLocks = (List) deadLockAnalyzer.analyze(threadDump);
        result.setDeadLocks(deadLocks);
    }

    private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) {
        LeprechaunTrapAnalyzer blockedFinalizerAnalyzer = new LeprechaunTrapAnalyzer();
        // The finalizer analysis starts from the transitive lock trees rather than recomputing
        // them.
        blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
        List<Node<FThread>> blockedFinalizerRootNodes = (List) blockedFinalizerAnalyzer.analyze(threadDump);
        result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
        // The nomad finalizer is read from the analyzer after analyze has filled it.
        result.setNomadFinalizer(blockedFinalizerAnalyzer.getNomadFinalizer());
    }

    private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result) {
        // If TOP information is present, remove this pattern from the
        // applied pattern list.
        if (threadDump.isTopStatsPresent()) {
            // Removing the pattern here keeps it out of the result's applied list, and no
            // real-runnable data is set.
            result.removePattern(Pattern.ATHLETE);
            return;
        }
        RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
        List<FThread> realRunnableThreads = (List) realRunnableAnalyzer.analyze(threadDump);
        result.setRealRunnableAppThreads(realRunnableThreads);
        // JVM threads and CPU-consuming methods are side outputs of the same analyze call, read
        // after it.
        result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
        result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
    }

    private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result) {
        TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer();
        List<SameTypeThreads> sameMethodThreads = (List) topMethodsAnalyzer.analyze(threadDump);
        result.setSameMethodThreads(sameMethodThreads);
    }

    private void applyRSIPattern(ThreadDump threadDump, AnalysisResult result) {
        RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
        List<RepeatingStackTraceThreads> sameStackTraceObjects = (List) sameStackAnalyzer.analyze(threadDump);
        result.setSameStackTraceObjects(sameStackTraceObjects);
    }

    // Apply portfolio pattern
    public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result) {

        // Thread states are computed first because they are returned to orchestrate for the
        // blocked-thread analysis.
        FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
        List<SameTypeThreads> threadStates = (List) analyzer.analyze(threadDump);
        result.setThreadStates(threadStates);

        // Priority, daemon status, group and WebLogic state are each an independent grouping of
        // the same threads into SameTypeThreads lists.
        ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
        List<SameTypeThreads> threadPriorities = (List) priorityAnalyzer.analyze(threadDump);
        result.setThreadPriorities(threadPriorities);

        ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
        List<SameTypeThreads> threadsDaemonStatus = (List) daemonAnalyzer.analyze(threadDump);
        result.setThreadsDaemonStatus(threadsDaemonStatus);

        ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
        List<SameTypeThreads> threadsGroups = (List) nameAnalyzer.analyze(threadDump);
        result.setThreadGroups(threadsGroups);

        WeblogicThreadStatesAnalyzer weblogicThreadStatesAnalyzer = new WeblogicThreadStatesAnalyzer();
        List<SameTypeThreads> weblogicThreadStates = (List) weblogicThreadStatesAnalyzer.analyze(threadDump);
        result.setWeblogicThreadStates(weblogicThreadStates);

        return threadStates;
    }

    // search exceptions pattern
    public void searchExceptions(ThreadDump threadDump, AnalysisResult result) {
        ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
        // The exception analyzer's output is cast to a map from each thread to the exception code
        // found for it.
        Map<FThread, ExceptionCode> problemCodeThreads = (Map) analyzer.analyze(threadDump);
        result.setExceptionThreads(problemCodeThreads);
    }

}
