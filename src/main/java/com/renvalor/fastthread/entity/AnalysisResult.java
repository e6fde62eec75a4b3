/*
 * Gathers everything computed for one thread dump: the parsed ThreadDump, groupings of its threads
 * by state, priority, daemon flag, name group, method, stack length and stack trace, lock and
 * deadlock structures, finalizer and GC thread details, runnable splits, two call trees, exception
 * codes and usage rankings. Analyzers store results through setters, and later stages read them
 * back: the same-state comparators take getThreadStates, TableViewBuilder walks the dump's
 * threads, and the global call-tree builders take one of the two call trees. It does no work of
 * its own beyond removePattern's null guard.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the analyzers found in one dump; every field stays null until its analyzer runs.
 */
public class AnalysisResult {
	/**
	 * TableViewBuilder reads getThreadDump().getThreads() and skips a dump where either is null.
	 */
	private ThreadDump threadDump;
	/**
	 * removePattern edits this same list in place, so a list passed to the setter is changed for
	 * its other holders too.
	 */
	private List<Pattern> allAppliedPatterns;
	private String originalFileName;
	private String oneLineFilePath;
	/**
	 * Declared Object while its setter accepts only a PatternsHTMLBuilder, so readers get Object
	 * back and must cast to use it.
	 */
	private Object htmlContent;
	/**
	 * The same-state comparators pass this list to ThreadUtil's get*Threads helpers for each dump,
	 * so their findings depend on it being set.
	 */
	private List<SameTypeThreads> threadStates;
	private List<SameTypeThreads> threadPriorities;
	private List<SameTypeThreads> threadsDaemonStatus;
	private List<SameTypeThreads> threadGroups;
	private List<SameTypeThreads> weblogicThreadStates;
	private List<SameTypeThreads> sameMethodThreads;
	private List<SameTypeThreads> lengthyThreads;
	private List<RepeatingStackTraceThreads> sameStackTraceObjects;
	/**
	 * Keyed by Lock, so a lookup finds an entry only when Lock's equals and hashCode match;
	 * exceptionThreads, keyed by FThread, works the same way.
	 */
	private Map<Lock, BlockerBlocked> blockedThreadsMap;
	private List<BlockerBlocked> deadLocks;
	/**
	 * Held as root Node<FThread> entries, one per tree; blockedFinalizerRootNodes uses the same
	 * shape.
	 */
	private List<Node<FThread>> transitiveLocks;
	private List<List<FThread>> circularDeadLocks;
	private List<Node<FThread>> blockedFinalizerRootNodes;
	private FThread nomadFinalizer;
	private List<FThread> GCThreads;
	/**
	 * Counts are AtomicInteger values, so a count can be bumped in place with incrementAndGet
	 * without putting a new value back into the map.
	 */
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;
	private List<FThread> realRunnableAppThreads;
	private List<FThread> realRunnableJVMThreads;
	private List<SameTypeThreads> CPUConsumingMethods;
	/**
	 * GlobalCallTreeBuilderBottomUp and GlobalCallTreeBuilderTopDown each read one of these two
	 * trees per dump.
	 */
	private Node<CallTreeLine> callTreeBottomUp;
	private Node<CallTreeLine> callTreeTopDown;
	private Map<FThread, ExceptionCode> exceptionThreads;
	private List<SameTypeThreads> mostUsedLOC;
	private List<SameTypeThreads> mostUsedMethod;
	private List<SameTypeThreads> mostUsedClass;
	private List<SameTypeThreads> mostUsedPackage;

	public ThreadDump getThreadDump() {
		return threadDump;
	}

	/**
	 * Setters store the caller's reference as given, so later changes to a passed list or map show
	 * through this object.
	 */
	public void setThreadDump(ThreadDump threadDump) {
		this.threadDump = threadDump;
	}

	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}

	/**
	 * Does nothing while no pattern list is set; otherwise List.remove drops only the first
	 * element equal to pattern, as judged by equals.
	 */
	public void removePattern(Pattern pattern) {
		if (allAppliedPatterns != null) {
			allAppliedPatterns.remove(pattern);
		}
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getOneLineFilePath() {
		return oneLineFilePath;
	}

	public void setOneLineFilePath(String oneLineFilePath) {
		this.oneLineFilePath = oneLineFilePath;
	}

	public Object getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(PatternsHTMLBuilder htmlContent) {
		this.htmlContent = htmlContent;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	public List<SameTypeThreads> getThreadPriorities() {
		return threadPriorities;
	}

	public void setThreadPriorities(List<SameTypeThreads> threadPriorities) {
		this.threadPriorities = threadPriorities;
	}

	public List<SameTypeThreads> getThreadsDaemonStatus() {
		return threadsDaemonStatus;
	}

	public void setThreadsDaemonStatus(List<SameTypeThreads> threadsDaemonStatus) {
		this.threadsDaemonStatus = threadsDaemonStatus;
	}

	public List<SameTypeThreads> getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(List<SameTypeThreads> threadGroups) {
		this.threadGroups = threadGroups;
	}

	public List<SameTypeThreads> getWeblogicThreadStates() {
		return weblogicThreadStates;
	}

	public void setWeblogicThreadStates(List<SameTypeThreads> weblogicThreadStates) {
		this.weblogicThreadStates = weblogicThreadStates;
	}

	public List<SameTypeThreads> getSameMethodThreads() {
		return sameMethodThreads;
	}

	public void setSameMethodThreads(List<SameTypeThreads> sameMethodThreads) {
		this.sameMethodThreads = sameMethodThreads;
	}

	public List<SameTypeThreads> getLengthyThreads() {
		return lengthyThreads;
	}

	public void setLengthyThreads(List<SameTypeThreads> lengthyThreads) {
		this.lengthyThreads = lengthyThreads;
	}

	public List<RepeatingStackTraceThreads> getSameStackTraceObjects() {
		return sameStackTraceObjects;
	}

	public void setSameStackTraceObjects(List<RepeatingStackTraceThreads> sameStackTraceObjects) {
		this.sameStackTraceObjects = sameStackTraceObjects;
	}

	public void setBlockedThreadsMap(Map<Lock, BlockerBlocked> blockedThreadsMap) {
		this.blockedThreadsMap = blockedThreadsMap;
	}

	public List<BlockerBlocked> getDeadLocks() {
		return deadLocks;
	}

	public void setDeadLocks(List<BlockerBlocked> deadLocks) {
		this.deadLocks = deadLocks;
	}

	public List<Node<FThread>> getTransitiveLocks() {
		return transitiveLocks;
	}

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}

	public void setCircularDeadLocks(List<List<FThread>> circularDeadLocks) {
		this.circularDeadLocks = circularDeadLocks;
	}

	public List<Node<FThread>> getBlockedFinalizerRootNodes() {
		return blockedFinalizerRootNodes;
	}

	public void setBlockedFinalizerRootNodes(List<Node<FThread>> blockedFinalizerRootNodes) {
		this.blockedFinalizerRootNodes = blockedFinalizerRootNodes;
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}

	public void setNomadFinalizer(FThread nomadFinalizer) {
		this.nomadFinalizer = nomadFinalizer;
	}

	public List<FThread> getGCThreads() {
		return GCThreads;
	}

	public void setGCThreads(List<FThread> GCThreads) {
		this.GCThreads = GCThreads;
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}

	public void setGcThreadTypeCount(Map<GCThreadType, AtomicInteger> gcThreadTypeCount) {
		this.gcThreadTypeCount = gcThreadTypeCount;
	}

	public List<FThread> getRealRunnableAppThreads() {
		return realRunnableAppThreads;
	}

	public void setRealRunnableAppThreads(List<FThread> realRunnableAppThreads) {
		this.realRunnableAppThreads = realRunnableAppThreads;
	}

	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}

	public void setRealRunnableJVMThreads(List<FThread> realRunnableJVMThreads) {
		this.realRunnableJVMThreads = realRunnableJVMThreads;
	}

	public void setCPUConsumingMethods(List<SameTypeThreads> CPUConsumingMethods) {
		this.CPUConsumingMethods = CPUConsumingMethods;
	}

	public Node<CallTreeLine> getCallTreeBottomUp() {
		return callTreeBottomUp;
	}

	public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
		this.callTreeBottomUp = callTreeBottomUp;
	}

	public Node<CallTreeLine> getCallTreeTopDown() {
		return callTreeTopDown;
	}

	public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
		this.callTreeTopDown = callTreeTopDown;
	}

	public Map<FThread, ExceptionCode> getExceptionThreads() {
		return exceptionThreads;
	}

	public void setExceptionThreads(Map<FThread, ExceptionCode> exceptionThreads) {
		this.exceptionThreads = exceptionThreads;
	}

	public List<SameTypeThreads> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public void setMostUsedLOC(List<SameTypeThreads> mostUsedLOC) {
		this.mostUsedLOC = mostUsedLOC;
	}

	public void setMostUsedMethod(List<SameTypeThreads> mostUsedMethod) {
		this.mostUsedMethod = mostUsedMethod;
	}

	public void setMostUsedClass(List<SameTypeThreads> mostUsedClass) {
		this.mostUsedClass = mostUsedClass;
	}

	public void setMostUsedPackage(List<SameTypeThreads> mostUsedPackage) {
		this.mostUsedPackage = mostUsedPackage;
	}
}
