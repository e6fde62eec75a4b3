/*
 * Converts thread dump analysis results into the API response object and serializes it as JSON, as
 * XML, or as a pair of comparison result and JSON text, depending on the accept type.
 * buildResponse drives the flow: it stamps an incident id, maps the cross-dump comparison, maps
 * each single dump into its own report numbered from 1, then hands the filled response to
 * buildSaveOnlyResponse for serialization. Each mapping step copies grouped threads into API pojos
 * as counts plus thread names. It also runs the HTML reporters against a fresh ProblemPrinter,
 * whose collected problems and warnings become Problem entries. Error responses are produced by
 * the shared base error builder instead.
 */
package com.renvalor.fastthread.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.api.pojo.BlockedThreads;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadResource;
import com.renvalor.fastthread.api.pojo.ThreadsLength;
import com.renvalor.fastthread.api.pojo.ThreadsMethod;
import com.renvalor.fastthread.api.pojo.ThreadsStackTrace;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.fastthread.reporter.ExecutionStatsHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadComparativeHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.SameStateThreadsHTMLBuilder;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

public class ThreadDumpAPIResponseBuilder {
    /**
     * Used only in the catch blocks below, which log a failed section and carry on, so one bad
     * section does not abort the whole response.
     */
    private static final Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);
    /**
     * Percentage of grouped entries, applied in getDisplayCount, that the repeating stack trace
     * and most used method sections report; MIN_COUNT is the floor below which the percentage is
     * not applied.
     */
    public static final float DISPLAY_PERCENTAGE = 80;
    public static final float MIN_COUNT = 6;
   
    /**
     * Delegates to the shared base error builder with an empty FastThreadJSONResponse, so error
     * bodies use the same response type as successful ones.
     */
    public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement){
        return APIResponseBuilder.buildBaseErrorResponse(new FastThreadJSONResponse(), reason, details, acceptType, xmlRootElement);
    }
    
    /**
     * A null throwable gives null details; otherwise only its message is passed on, not its stack
     * trace.
     */
    public static Object buildErrorResponse(Throwable t, String reason, AcceptType acceptType, String xmlRootElement){
        String details = null;
        if(t != null)
            details = t.getMessage();
        return buildErrorResponse(reason, details, acceptType, xmlRootElement);
    }
    
    public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement){
        return buildErrorResponse(reason, null, acceptType, xmlRootElement);
    }
    
    /**
     * For a dump that is only stored: an empty comparison result and an empty response carry
     * nothing but the shared URL.
     */
    public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {
        MultiDumpAnalysisResult result = new MultiDumpAnalysisResult();
        FastThreadJSONResponse response = new FastThreadJSONResponse();
        return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
    }
    
    public static Object buildSaveOnlyResponse(MultiDumpAnalysisResult comparativeResult, FastThreadJSONResponse response, String sharedURL, AcceptType acceptType) {
        response.setGraphURL(sharedURL);
        response.setWebReport(sharedURL);
        response.setGraphURL(sharedURL);
        Object data = null;
        // OBJECT returns a Pair of the comparison result and the JSON text made by a default Gson.
        // XML converts the response through its getters into org.json and wraps it in a
        // fastthreadResponse root element. JSON and any other type use Gson with HTML escaping
        // turned off, so characters such as < and & in thread names and descriptions stay literal,
        // unlike in the OBJECT text.
        switch (acceptType) {
        case OBJECT:
            data = new Gson().toJson(response);
            data = new Pair<MultiDumpAnalysisResult, String>(comparativeResult, (String)data);
            break;
        case XML:
            JSONObject obj = new JSONObject(response);
            data = XML.toString(obj, "fastthreadResponse");
            break;            
        case JSON:
        default:
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            data = gson.toJson(response);
            break;
        }

        return data;
    }
    
    public static Object buildResponse(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> analysisresults, String sharedURL, AcceptType acceptType, HttpServletRequest request, TopAnalysisResult topHAnalysisResult) {
        FastThreadJSONResponse response = new FastThreadJSONResponse();
        // Each response carries the current incident id from UserErrorUtil as its identifier.
        response.setResponseId(UserErrorUtil.getIncidentId());

        mapComparativeResult(comparativeResult, response, request);
        
        // Reports are added in list order and numbered from 1, and that number is what every
        // reporter call in doProblemDetection receives for the dump.
        int threadDumpId = 0;
        for(AnalysisResult analysisResult:analysisresults){
            ++threadDumpId;
            mapIndividualResult(analysisResult, response, request, topHAnalysisResult, threadDumpId);
        }
        
        return buildSaveOnlyResponse(comparativeResult, response, sharedURL, acceptType);
    }
    
    public static void mapComparativeResult(MultiDumpAnalysisResult multiDumpAnalysisresult, FastThreadJSONResponse response, HttpServletRequest request){
        // A null comparison leaves all four state lists and the comparison problems unset on the
        // response.
        if(multiDumpAnalysisresult == null)
            return;
        // Each map is keyed by method; mapSameStateThreads turns it into a count plus thread names
        // per method, or null when the map is empty.
        List<ThreadsMethod> targetRunningThreads = mapSameStateThreads(multiDumpAnalysisresult.getLoopingThreads());
        response.setThreadsLoopingInRunnableState(targetRunningThreads);
        
        List<ThreadsMethod> targetBlockedThreads = mapSameStateThreads(multiDumpAnalysisresult.getBlockedThreads());
        response.setThreadsStuckInBlockedState(targetBlockedThreads);       
        
        List<ThreadsMethod> targetWaitingThreads = mapSameStateThreads(multiDumpAnalysisresult.getWaitingThreads());
        response.setThreadsRemainingInWaitingState(targetWaitingThreads);
        
        List<ThreadsMethod> targetTimedWaitingThreads = mapSameStateThreads(multiDumpAnalysisresult.getTimedWaitingThreads());
        response.setThreadsRemainingInTimedWaitingState(targetTimedWaitingThreads);
        
        // Problems found across dumps land on the top-level response, while problems of a single
        // dump go onto that dump's report.
        doProblemDetection(multiDumpAnalysisresult, response, request);
    }
    
    private static void doProblemDetection(MultiDumpAnalysisResult multiDumpAnalysisresult, FastThreadJSONResponse response, HttpServletRequest request){
        // One ProblemPrinter is passed to every builder call below, and only what it holds
        // afterwards reaches the response; any value those calls return is discarded.
        ProblemPrinter pc = new ProblemPrinter(Boolean.TRUE);
        FastThreadComparativeHTMLReporter multiDumpReporter = new FastThreadComparativeHTMLReporter();
        
        SameStateThreadsHTMLBuilder.toThreadMillFireContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
        SameStateThreadsHTMLBuilder.toThreadMillContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
        multiDumpReporter.toAdditivesContent(multiDumpAnalysisresult.getNewlyBlockedThreads(), pc, request);
        SameStateThreadsHTMLBuilder.toContinuedWaitingContent(multiDumpAnalysisresult.getWaitingThreads(), pc, request);
        SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(multiDumpAnalysisresult.getTimedWaitingThreads(), pc, request);
        SameStateThreadsHTMLBuilder.toAtherosclerosisContent(multiDumpAnalysisresult, pc, request);
        
        // Requests recognised by AppOffering.isYCrashReport get YC_HEADER text, every other
        // request gets API_DESCRIPTION text for each problem.
        ProblemCountDescriptionType dataType = AppOffering.isYCrashReport(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
        List<Problem> targetProblems = mapProblemPrinter(pc, dataType);
        
         response.addProblems(targetProblems);
    }
    
    public static List<ThreadsMethod> mapSameStateThreads(Map<String, List<FThread>> sourceThreads) {
        // Null or empty input gives null rather than an empty list, so Gson leaves the field out
        // of the JSON.
        if (sourceThreads == null || sourceThreads.size()  == 0) 
            return null;
        List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();
        
        for (String method : sourceThreads.keySet()) {
            List<FThread> threads = sourceThreads.get(method);
            // A blank or invalid key is reported under the literal name method; the lookup above
            // already used the original key, so only the output label changes.
            if (!StringUtil.isValid(method)) 
                method = "method";
            
            target.add(new ThreadsMethod(threads.size() , buildThreadNames(threads), method));
        }
        return target;
    }
    
    public static void mapIndividualResult(AnalysisResult analysisResult, FastThreadJSONResponse response, HttpServletRequest request, TopAnalysisResult topHAnalysisResult, int threadDumpId){
        if(analysisResult == null)
            return;
        ThreadDumpReport report = new ThreadDumpReport();
        // The report is attached before it is filled, so it appears in the response even if every
        // later section stays null.
        response.addReport(report);
        
        
        // Without a thread dump the JVM type, timestamp and thread count stay unset, and
        // buildThreadResources catches the resulting exception and yields null.
        if (analysisResult.getThreadDump() != null) {
            String jvmType = analysisResult.getThreadDump().getJVMType();
            String timestamp = analysisResult.getThreadDump().getTimestampPrettyString();
            report.setJVMType(jvmType);
            report.setTimestamp(timestamp);
            report.setThreadCount(analysisResult.getThreadDump().getThreads().size());
        }
        
        List<ThreadsState> threadStates = buildThreadStatesAndCount(analysisResult);
        report.setThreadStates(threadStates);        
       
        List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
        report.setThreadGroups(threadGroups);
        
        List<ThreadsStackTrace> repeatingStackTraces = buildRepeatingStackTraces(analysisResult);
        report.setRepeatingStackTraces(repeatingStackTraces);
        
        List<ThreadsMethod> mostUsedMethods = buildMostUsedMethods(analysisResult);
        report.setMostUsedMethods(mostUsedMethods);
        
        List<BlockedThreads> blockedBlocker = buildBlockedBlocker(analysisResult); 
        report.setBlockedBlocker(blockedBlocker);
        
        // GC threads are only counted, not named; a missing list counts as zero.
        int gcThreadCount = (analysisResult.getGCThreads() != null )? analysisResult.getGCThreads().size() : 0 ;
        report.setGcThreadsCount(gcThreadCount);
        
        List<ThreadsLength> stackLength = buildStackLength(analysisResult);
        report.setStackLength(stackLength);
        
        List<ThreadResource> threadResources = buildThreadResources(analysisResult);
        report.setThreadResources(threadResources);
        // Runs after every section is mapped; its problems go onto this report, not the top-level
        // response.
        doProblemDetection(analysisResult, report, request, topHAnalysisResult, threadDumpId);
    }
    
    private static List<ThreadResource> buildThreadResources(AnalysisResult analysisResult){
    	// Threads are listed busiest CPU first. A thread with neither average CPU nor average
    	// memory is skipped. If only one is known, the other reads 0.0, and both go out as
    	// Float.toString text such as 12.5 and 0.0.
    	List<ThreadResource> threadResourceList = new ArrayList<>();
    	try {
        	List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads());
        	
        	for ( FThread fThread : sortedThreads ){
        		Float cpuPercentage;
        		Float memPercentage;
        		if ( fThread.getAvgCPU() == null && fThread.getAvgMemory() == null ) {
        			continue;
        		}
	        	else {
	        		cpuPercentage = fThread.getAvgCPU() != null ?  fThread.getAvgCPU().floatValue() : 0.0F;
	        		memPercentage = fThread.getAvgMemory() != null ? fThread.getAvgMemory().floatValue() : 0.0F;
	        	}
        		String threadName = fThread.getName();
        		threadResourceList.add(new ThreadResource(threadName, cpuPercentage.toString(), memPercentage.toString()));
        	}
    	} catch (Exception e) {
    		s_logger.error("Failed to buildThreadResource: " + ExceptionUtil.getDetails(e));
    	}
    	// An empty list becomes null so the field is left out of the JSON.
    	return threadResourceList.size() == 0 ? null : threadResourceList;
    }
    
    private static void doProblemDetection(AnalysisResult analysisResult, ThreadDumpReport report,
    		HttpServletRequest request, TopAnalysisResult topHAnalysisResult, int threadDumpId) {
    	// Both reporters are built with null. Of the calls below, only the map returned by
    	// toLeprechaunTrapContent and what they leave in pc are used.
    	FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(null);
    	ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(null);
    	ProblemPrinter pc =  new ProblemPrinter(Boolean.TRUE);
    	
    	ThreadDump threadDump = analysisResult.getThreadDump();
    	// The reporter methods take the dump number in different forms, as an int, an Integer or a
    	// String, all derived from the same threadDumpId.
    	String threadDumpIdStr = String.valueOf(threadDumpId);

    	reporter.buildResourceConsumptionContent(analysisResult, threadDumpId, pc, request);
    	reporter.toTopMethodsContent(analysisResult, threadDump, pc, request);
    	
    	reporter.toCircularDeadLocksContent(analysisResult.getCircularDeadLocks(),  threadDumpId, pc);
    	reporter.toDeadLocksContent(analysisResult.getDeadLocks(), threadDumpId, pc);
    	
    	// Must run before toNoMadContent, which takes the map this call returns.
    	Map<String, List<String>> leprechaunTrapContent = reporter.toLeprechaunTrapContent(analysisResult, Integer.valueOf(threadDumpId), pc, request);
    	reporter.toNoMadContent(analysisResult, leprechaunTrapContent, pc, threadDumpId);
    	reporter.toAthleteContent(analysisResult, Integer.valueOf(threadDumpId), pc, request);
    	reporter.toRepeatingStackTraceContent(threadDump, analysisResult.getSameStackTraceObjects(), threadDumpIdStr, pc, request);
    	reporter.toGCThreadsContent(analysisResult, Integer.valueOf(threadDumpId), pc, request);
    	reporter.buildTransitiveNodes(analysisResult.getTransitiveLocks(), threadDumpIdStr, pc, request);
    	eReporter.buildLOCContent(analysisResult, threadDumpId, pc, request);
    	reporter.buildLengthyContent(analysisResult,  threadDumpIdStr, pc, request);
    	reporter.toWeblogicThreadStatesContent(analysisResult, threadDumpId, pc, request);
    	reporter.toExceptionContent(analysisResult, threadDumpId, pc, request);
    	
    	// Same choice of description style as for the comparison problems.
    	ProblemCountDescriptionType dataType = AppOffering.isYCrashReport(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
    	List<Problem> targetProblems = mapProblemPrinter(pc, dataType);
    	
        report.addProblems(targetProblems);
    }
    
    public static List<Problem> mapProblemPrinter(ProblemPrinter pc, ProblemCountDescriptionType descType){
        // Returns null when the printer holds neither problems nor warnings. Otherwise every
        // problem description becomes a SEVERE entry and every warning a WARNING entry, with all
        // severe entries ahead of the warnings and the text rendered by descType.
        if (pc.getProblemCountMap().size() == 0 && pc.getWarningCountMap().size() == 0) {
            return null;
        }
        
        List<Problem> targetProblems = new ArrayList<Problem>();

        for(Pattern.Effect key: pc.getProblemCountMap().keySet()){
            // The try covers one effect key at a time. If rendering a description throws, entries
            // already added for that key stay, the rest of that key is dropped, and the loop moves
            // on to the next key.
            try {
                List<ProblemCountDescription> pcDescriptions = pc.getProblemCountMap().get(key);
                for (ProblemCountDescription description : pcDescriptions) {
                    targetProblems.add(new Problem(ProblemLevel.SEVERE, descType.getDescription(description)));
                }
            } catch (Exception e) {
                s_logger.error("Failed to build problem" + ExceptionUtil.getDetails(e));
                continue;
            }
        }

        for (Pattern.Effect key : pc.getWarningCountMap().keySet()) {
            try {
                List<ProblemCountDescription> pcDescriptions = pc.getWarningCountMap().get(key);
                for (ProblemCountDescription description : pcDescriptions) {
                    targetProblems.add(new Problem(ProblemLevel.WARNING, descType.getDescription(description)));
                }
            } catch (Exception e) {
                s_logger.error("Failed to build warning" + ExceptionUtil.getDetails(e));
                continue;
            }
        }

        return targetProblems;
    }

    private static List<String> buildThreadNames(List<FThread> threads) {
        // Names are copied in list order; null or empty input gives null, so a ThreadsMethod built
        // from it carries a count with no name list.
        if(threads == null || threads.size() == 0)
            return null;
        List<String> threadNames = new ArrayList<String>();
        for (FThread fThread : threads) {
            threadNames.add(fThread.getName());
        }
        
        return threadNames;
    }
    
    private static List<ThreadsStackTrace> buildRepeatingStackTraces(AnalysisResult analysisResult) {
        List<RepeatingStackTraceThreads> sourceRepeatingStackTraces = analysisResult.getSameStackTraceObjects();
        
        if (sourceRepeatingStackTraces == null || sourceRepeatingStackTraces.size() == 0) 
            return null;
        
        List<ThreadsStackTrace> target = new ArrayList<ThreadsStackTrace>();
        float counter = 0;
        // Only the first getDisplayCount entries are kept, in the list's own order; for example 10
        // repeating traces yield 8, and 4 yield all 4. The float counter is cast back to an int
        // index, which stays exact for list sizes like these.
        float displayCount = getDisplayCount(sourceRepeatingStackTraces.size()); 
        
        while (counter < displayCount) {
            RepeatingStackTraceThreads sameStackTraceThreadsObj = sourceRepeatingStackTraces.get((int)counter);
            List<FThread> sourceThreads = sameStackTraceThreadsObj.getThreads();
            // A group with an empty thread list adds a null element here instead of being skipped.
            target.add(mapThreadsToThreadStackTrace(sourceThreads));
            ++counter;
        }
        
        return target;
    }
    
    private static List<ThreadsMethod> buildMostUsedMethods(AnalysisResult analysisResult) {
        List<SameTypeThreads> sourceSameTypesThreads =  analysisResult.getSameMethodThreads();
        
        if (sourceSameTypesThreads == null || sourceSameTypesThreads.size() == 0) 
            return null;
        
        List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();
        float counter = 0;
        // Same display cut as for repeating stack traces: 20 method groups give 16 entries and 3
        // give 3, taken from the front of the list.
        float displayCount = getDisplayCount(sourceSameTypesThreads.size()); 
        
        while (counter < displayCount) {
            SameTypeThreads sourceSameTypeThreads = sourceSameTypesThreads.get((int)counter);
            List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();        
            String methodName = sourceSameTypeThreads.getType();
            // A blank or invalid type is labelled with the literal name method, as in
            // mapSameStateThreads.
            if (!StringUtil.isValid(methodName)) 
                methodName = "method";
    
            target.add(new ThreadsMethod( sourceThreads.size(), buildThreadNames(sourceThreads), methodName));
            ++counter;
        }

        return target;
    }
    
    private static List<ThreadsLength> buildStackLength(AnalysisResult analysisResult) {
        List<SameTypeThreads> lengthyThreads =  analysisResult.getLengthyThreads();
        
        if (lengthyThreads == null || lengthyThreads.size() == 0) 
            return null;
        
        List<ThreadsLength> target = new ArrayList<ThreadsLength>();
        int counter = 0;
        
        // Unlike the two sections above, every lengthy group is kept. The group type holds the
        // stack length text, which is passed through as is.
        while (counter < lengthyThreads.size()) {
            SameTypeThreads sourceSameTypeThreads = lengthyThreads.get(counter);
            List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();        
            String stackLength = sourceSameTypeThreads.getType();
            target.add(new ThreadsLength( sourceThreads.size(), buildThreadNames(sourceThreads), stackLength));
            ++counter;
        }
        return target;
    }
    
    // Shows DISPLAY_PERCENTAGE percent of the entries, but at least MIN_COUNT (or all if fewer exist)
    public static float getDisplayCount(int threadCount) {
        // Example: 7 entries give round(5.6) = 6, which is not below 6 and stays. 5 entries give
        // round(4.0) = 4, below the floor, so min(5, 6) = 5. 0 entries give 0, so callers add
        // nothing.
        float displayCount =  Math.round(threadCount * (DISPLAY_PERCENTAGE/100));
        if (displayCount < MIN_COUNT) 
            displayCount = Math.min(threadCount, MIN_COUNT);
        
        return displayCount;
    }
    
    private static List<BlockedThreads> buildBlockedBlocker(AnalysisResult analysisResult) {
        // Each node in the transitive lock list yields one entry: the lock its threads contend on,
        // and the first value of ThreadUtil.nodeCount over that node as the blocked thread count.
        List<Node<FThread>> transitiveLocks = analysisResult.getTransitiveLocks();
        if (transitiveLocks == null || transitiveLocks.size() == 0) 
            return null;
        List<BlockedThreads> target = new ArrayList<BlockedThreads>();
        
        for (Node<FThread> node : transitiveLocks) {
            Lock lock = FastThreadHTMLReporter.getContendingLock(node);
            int blockedThreadCount = ThreadUtil.nodeCount(node).el0;
            target.add(new BlockedThreads(blockedThreadCount, lock.getLockDetails()));
        }
        
        return target;
    }
    
    private static List<ThreadsState> buildThreadStatesAndCount(AnalysisResult analysisResult){
        // Each state group's type is parsed by ThreadState.fromString and written back as the enum
        // constant's name, so the output uses the enum spelling whatever the source text.
        List<ThreadsState> threadStateCountList = null;
        try {
            List<SameTypeThreads> sourceThreadStates = analysisResult.getThreadStates();
            if(sourceThreadStates == null || sourceThreadStates.size() == 0 )
                return null;
            threadStateCountList =  new ArrayList<ThreadsState>();
            ThreadState targetState;
            int targetSize;
            ThreadsState threadStateCount;
            for (SameTypeThreads sourceThreadState: sourceThreadStates) {
                targetState = ThreadState.fromString(sourceThreadState.getType());
                targetSize = sourceThreadState.getThreads().size();
                
                threadStateCount = new ThreadsState();
                threadStateCount.setThreadCount(targetSize);
                threadStateCount.setThreads(buildThreadNames(sourceThreadState.getThreads()));
                threadStateCount.setThreadState(targetState.name());
                threadStateCountList.add(threadStateCount);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildThreadStatesAndCount: " +  ExceptionUtil.getDetails(e));
        }
        return threadStateCountList;
    }
    
    /**
     * Only the group name and thread count are kept here, with no thread names. As with states, an
     * exception returns the entries built so far, or null if none were started.
     */
    private static List<com.renvalor.fastthread.api.pojo.ThreadGroup> buildThreadGroups(AnalysisResult analysisResult){
        List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroupList = null;
        try {
            List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();
            if(sourceThreadGroups == null || sourceThreadGroups.size() == 0 )
                return null;
            threadGroupList =  new ArrayList<com.renvalor.fastthread.api.pojo.ThreadGroup>();
            int targetSize;
            com.renvalor.fastthread.api.pojo.ThreadGroup threadGroup;
            for (SameTypeThreads sourceThreadGroup: sourceThreadGroups) {
                targetSize = sourceThreadGroup.getThreads().size();
                
                threadGroup = new com.renvalor.fastthread.api.pojo.ThreadGroup();
                threadGroup.setThreadCount(targetSize);
                threadGroup.setGroup(sourceThreadGroup.getType());
                threadGroupList.add(threadGroup);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildThreadStatesAndCount: " +  ExceptionUtil.getDetails(e));
        }       
        return threadGroupList;             
    }
    
    private static ThreadsStackTrace mapThreadsToThreadStackTrace(List<FThread> sourceThreads){
        // All threads in a repeating group share one stack trace, so the first thread's trace,
        // shortened by Beautician.shortVersion, stands for the whole group.
        if (sourceThreads == null || sourceThreads.size() == 0 ) 
            return null;        
        ThreadsStackTrace targetThreadsStackTrace = new ThreadsStackTrace();
        targetThreadsStackTrace.setThreadCount(sourceThreads.size());
        targetThreadsStackTrace.setThreads(buildThreadNames(sourceThreads));       
        targetThreadsStackTrace.setStackTrace(Beautician.shortVersion(sourceThreads.get(0).getStackTrace()));    
        return targetThreadsStackTrace;
    }
}
