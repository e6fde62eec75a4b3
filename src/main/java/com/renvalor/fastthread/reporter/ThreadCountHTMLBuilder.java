/*
 * Turns per-dump thread analysis results into report fragments. These are HTML tables of thread
 * counts per state across several dumps, chart series literals, thread-count warnings, and
 * per-state link panels for one dump. buildThreadsCount is the shared step: it folds each dump's
 * state groups into one zero-filled count list per state, and both table layouts and
 * threadCountJSON render those lists. Rows, columns and chart labels follow the order of
 * getAnalysisResults, so "Dump N" is the N-th result counting from 1. Every public method except
 * buildThreadsCount catches any exception, logs it and returns an empty string or builder.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.ThreadsCountByState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadCountHTMLBuilder {

	/**
	 * Builds one ThreadsCountByState per distinct state type, each holding one count per dump in
	 * dump order. With 3 dumps, where RUNNABLE has 5 threads in dump 1 and 2 in dump 3, the list
	 * is [5, 0, 2]. A null input yields null, which callers treat as "nothing to render".
	 */
	public static List<ThreadsCountByState> buildThreadsCount(MultiDumpAnalysisResult multiDumpAnalysiResult){
		
		if(multiDumpAnalysiResult == null){
			return null;
		}
		// per state: one count per dump, zero where the state does not occur in that dump
		Map<String, List<Integer>> threadsCountMap = new HashMap<String, List<Integer>>();
		// Zero-based position of the current dump, used as the slot index in every state's count
		// list.
		int dumnId = 0;
		
		for(AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()){
			List<SameTypeThreads> threadsOfSameStates = result.getThreadStates();
			for(SameTypeThreads threadsOfSameState :threadsOfSameStates){
				List<Integer> threadsCount = threadsCountMap.get(threadsOfSameState.getType());
				// The first time a state is seen, its list is pre-filled with one zero per dump,
				// so every list has the same length and dumps lacking the state read 0.
				if(threadsCount == null){
					threadsCount = new ArrayList<Integer>();
					for(AnalysisResult analysResult : multiDumpAnalysiResult.getAnalysisResults()){
						threadsCount.add(0);
					}
					threadsCountMap.put(threadsOfSameState.getType(), threadsCount);
				}
				// remove(int) drops the placeholder at this index and add puts the real count in
				// its place. If a dump lists the same type twice, the later group's size wins.
				threadsCount.remove(dumnId);
				threadsCount.add(dumnId, threadsOfSameState.getThreads().size());
			}
			dumnId++;
		}
		List<ThreadsCountByState> threadsCountsByState = new ArrayList<ThreadsCountByState>();
		for(String threadState : threadsCountMap.keySet()){
			List<Integer> threadsCount = threadsCountMap.get(threadState);
			threadsCountsByState.add(new ThreadsCountByState(threadState,threadsCount));
		}
		// Sorting relies on ThreadsCountByState's own ordering, so the state order in tables and
		// charts is the same wherever this list is used.
		Collections.sort(threadsCountsByState);
		return threadsCountsByState;
	}
	
	/**
	 * Opening of the header row, with an empty corner cell above the row labels, shared by both
	 * table layouts.
	 */
	public static String THREAD_STATE_HTML = "<tr><th></th>"; 
	/**
	 * Renders the table with states as columns and one row per dump, each row ending in that
	 * dump's total thread count. Returns "" when there is nothing to show or on any failure.
	 */
	public static String toThreadCountContentModel2(MultiDumpAnalysisResult multiDumpAnalysiResult,HttpServletRequest request) {
		try {
			List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(
					multiDumpAnalysiResult);
			if (threadsCountsByState == null || threadsCountsByState.size() == 0) {
				return "";
			}
			StringBuilder builder = new StringBuilder();

			builder.append(THREAD_STATE_HTML);
			for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
				builder.append("<th>").append(threadsCountByState.getState())
						.append("</th>");
			}
			builder.append("<th><b align=\"center\"> Total </b></th>").append(
					"</tr>");
			// counter is the 1-based dump number shown in links, and threadStateIndex is the same
			// dump as a 0-based index into each state's counts.
			int counter = 1;
			int threadStateIndex = 0;
			String ycParams="";
			// Report parameters are carried into the per-dump links only for yCrash reports, so
			// the linked page keeps the same report context.
			if(AppOffering.isYCrashReport(request)) {
				ycParams="&" + ReportURL.getReportParameters(request);
			}
			for (AnalysisResult result : multiDumpAnalysiResult
					.getAnalysisResults()) {
				builder.append("<tr>").append(
						"<td align=\"center\"><a href='ft-thread-report.jsp?dumpId="
								+ counter + ycParams+"' style='color:#E28E41;'><u>Dump " + counter
								+ "</u></a></td>");

				for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
					builder.append("<td align=\"center\">")
							.append((threadsCountByState.getCounts().get(
									threadStateIndex) != null) ? threadsCountByState
									.getCounts().get(threadStateIndex) : " ")
							.append("</td>");
				}
				counter++;
				threadStateIndex++;
				builder.append(
						"<td align=\"center\"> <b> " + getThreadCount(result)
								+ "</b></td>").append("</tr>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build thread count content: "
					+ ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Renders the transposed table: one column per dump in the header, one row per state with its
	 * counts, and a final Total row per dump.
	 */
	public static String toThreadCountContentModel1(MultiDumpAnalysisResult multiDumpAnalysiResult,HttpServletRequest request) {
		try {
			List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(
					multiDumpAnalysiResult);
			if (threadsCountsByState == null
					|| threadsCountsByState.size() == 0) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			builder.append(THREAD_STATE_HTML);
			int counter = 1;
			String ycParams="";
			if(AppOffering.isYCrashReport(request)) {
				ycParams="&" + ReportURL.getReportParameters(request);
			}
			for (AnalysisResult result : multiDumpAnalysiResult
					.getAnalysisResults()) {
				builder.append("<th align=\"center\">").append(
						"<a href='ft-thread-report.jsp?dumpId=" + counter
								+ ycParams+"' style='color:#E28E41;'><u>Dump " + counter  + "</u></a></th>");
				counter++;
			}
			builder.append("</tr>");

			for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
				builder.append("<tr>").append("<td>")
						.append(threadsCountByState.getState())
						.append("</td>");
				// Cells follow the count list order, which matches the header's dump order because
				// both come from the same getAnalysisResults order.
				for (Integer count : threadsCountByState.getCounts()) {
					builder.append("<td align=\"center\">").append(count != null ? count : " ").append("</td>");
				}
				builder.append("</tr>");
			}
			builder.append("<tr><td><b> Total </b></td>");
			for (AnalysisResult result : multiDumpAnalysiResult
					.getAnalysisResults()) {
				builder.append("<td align=\"center\"> <b> " + 
						getThreadCount(result) + "</b></td>");
			}
			builder.append("</tr>");
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build thread count content: "
					+ ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Total threads in the dump, as text. If the dump or its thread list cannot be read, the
	 * exception is logged and an empty cell value is returned.
	 */
	public static String getThreadCount(AnalysisResult result){
		try{
			return String.valueOf(result.getThreadDump().getThreads().size());
		}
		catch(Exception e){
			s_logger.error("Failed to thread count : " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	private static final Logger s_logger = LogManager
			.getLogger(ThreadCountHTMLBuilder.class);

	/**
	 * A null value becomes the literal text "null"; any other value is URL-encoded as UTF-8 so
	 * state names with spaces or symbols survive in query strings.
	 */
	private static String urlParam(String value) throws UnsupportedEncodingException {
		return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Emits one area series per state, as JavaScript object literals with unquoted keys and
	 * trailing commas. Each series has points labelled Dump-1, Dump-2 and so on, holding that
	 * state's count per dump.
	 */
	private static String threadStatesAsJSON(
			List<ThreadsCountByState> threadsCountsByState) {
		StringBuilder builder = new StringBuilder();

		for (ThreadsCountByState threadState : threadsCountsByState) {
			builder.append("\n{")
					.append("type: \"area\", ")
					.append("name: \"" + threadState.getState() + "\", ")
					.append("legendText: \"" + threadState.getState() + "\", ")
					.append("showInLegend: true, ")
					.append("legendMarkerType: \"square\",")
					.append("color: \""
							+ ThreadState.fromString(threadState.getState())
									.getBgColor() + "\",")
					.append("markerSize: 0,").append("dataPoints:[ ");
			int counter = 1;
			for (Integer count : threadState.getCounts()) {
				builder.append("{label: \"Dump-" + counter++ + "\", y: "
						+ count + "}, ");
			}
			builder.append("]").append("},");
		}
		return builder.toString();
	}

	/**
	 * Emits one column series for a single dump, labelled with the given dump number. Its bars are
	 * the state types found in the first dump, so a state that appears only in later dumps gets no
	 * bar here.
	 */
	private static String threadStatesAsJSON(
			MultiDumpAnalysisResult multiDumpResult, AnalysisResult result,
			int counter) {
		StringBuilder builder = new StringBuilder();

		builder.append("\n{")
				.append("type: \"column\", ")
				.append("name: \"Thread Dump-" + counter + "\", ")
				.append("legendText: \"Thread Dump-" + counter + "\", ")
				.append("showInLegend: true, ").append("dataPoints:[ ");
		// restricting to pick thread details based on firstResult
		AnalysisResult firstResult = multiDumpResult.getAnalysisResults()
				.get(0);
		List<SameTypeThreads> firstResultthreadStates = firstResult
				.getThreadStates();

		for (SameTypeThreads firstResultThreadState : firstResultthreadStates) {

			SameTypeThreads threadState = getThreadState(result,
					firstResultThreadState);
			// A state present in the first dump but absent from this one is plotted as 0.
			int threadCount = 0;
			if (threadState != null && threadState.getThreads() != null) {
				threadCount = threadState.getThreads().size();
			}
			builder.append("{label: \"" + firstResultThreadState.getType()
					+ "\", y: " + threadCount + "}, ");
		}
		builder.append("]").append("}");
		return builder.toString();
	}

	/**
	 * Linear search for the group in this result whose type equals the given group's type. Returns
	 * the first match, or null if the type is absent.
	 */
	private static SameTypeThreads getThreadState(AnalysisResult result,
			SameTypeThreads firstResultThreadState) {
		List<SameTypeThreads> threadStates = result.getThreadStates();
		for (SameTypeThreads sameTypeThreads : threadStates) {
			if (sameTypeThreads.getType().equals(
					firstResultThreadState.getType())) {
				return sameTypeThreads;
			}
		}
		return null;
	}

	/**
	 * Wraps the per-state area series for all dumps. A failure anywhere, including a null result
	 * from buildThreadsCount breaking the loop, yields an empty builder.
	 */
	public static StringBuilder threadCountJSON(
			MultiDumpAnalysisResult multiDumpResult) {
		StringBuilder threadCountJSON = new StringBuilder();
		try {
			List<ThreadsCountByState> threadStates = ThreadCountHTMLBuilder.buildThreadsCount(multiDumpResult);
			threadCountJSON.append(threadStatesAsJSON(threadStates));
			return threadCountJSON;
		} catch (Exception e) {
			s_logger.error("Failed to build threadCountJSON: "
					+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Thread count of one dump as text, with a missing dump, missing thread list or empty list all
	 * reported as 0.
	 */
	public static StringBuilder toThreadCount(ThreadDump threadDump) {
		try {
			StringBuilder builder = new StringBuilder();
			if (threadDump == null || threadDump.getThreads() == null || threadDump.getThreads().size() == 0) {
				builder.append(0);
				return builder;
			}
			List<FThread> threads = threadDump.getThreads();
			builder.append(threads.size());
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCount: "
					+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Warning banner based on thread count. The severe threshold is checked first, so a count
	 * above both thresholds shows only the stronger message; a count at or below the warning
	 * threshold yields an empty builder.
	 */
	public static StringBuilder toThreadCountConent(ThreadDump threadDump) {
		try {
			StringBuilder builder = new StringBuilder();
			List<FThread> threads = threadDump.getThreads();
			if (threads.size() > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
				builder.append("<div class=\"error-box\"><i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i><p class='error-recoms'>This is a high thread count! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.</p></div>");
			} else if (threads.size() > ThreadDumpAnalysisOrchestrator.WARNING_THREADS_THRESHOLD_COUNT) {
				builder.append("<div class=\"error-box\"><i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i><p class='error-recoms'> This is might be a high thread count!</p></div>");
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCountConent: "
					+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * One clickable panel per state group, each showing the group's size and linking to the page
	 * that lists that state's threads for this dump.
	 */
	public static StringBuilder toThreadStatesContent(
			List<SameTypeThreads> threadStates, String dumpId,HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder("");
			int i = 0;
			for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator
					.hasNext();) {
				String displayType="panel panel-primary";
				String imageType="fa fa-comments fa-4x";
				String linkColor="00008B";
				SameTypeThreads sameTypeThreads = iterator.next();
				// Styling defaults to a primary panel and comments icon; the matched ThreadState,
				// when found, supplies the panel class, icon and link color.
				ThreadState state = ThreadState.fromString(sameTypeThreads.getType());
				if( state != null) {
					displayType=state.getPanel();
					imageType=state.getFaIcon();
					linkColor = state.getLinkColor();
				}
				List<FThread> stateThreads = sameTypeThreads
						.getThreads();
				String threadState = sameTypeThreads.getType();
				// State and dumpId are URL-encoded; ReportURL.ycParam adds any report-specific
				// parameters.
				String anchorTag = "<a href='same-state-threads.jsp?state="+ urlParam(threadState) + "&dumpId=" + urlParam(dumpId) + ReportURL.ycParam(request) + "' target='_blank'>";
				builder.append("<div class='col-lg-6 col-md-6'>" + anchorTag + "<div class='" + displayType + " new-panel'><div class=''><div class='row'><div class='text-center'><i class='" + imageType + " panel-new-fa' style='background: " + state.newBgColor() + "; color:#" + linkColor  +";'></i></div><div class='ft-huge text-center'>" + stateThreads.size() + "</div><div class='panel-thread-state text-center'>" + threadState + "</div><div class='panel-new-footer text-center' style='background: " + state.newBgColor() + ";'><span style='color:#" + linkColor + "'>View Details</span></div></div></div></div></a></div>");
				i++;
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadStatesContent: "
					+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	/**
	 * WebLogic version of the state panels, with styling chosen per WeblogicThreadState. It also
	 * counts STUCK threads and, when there are any, appends a problem-count block after the
	 * panels.
	 */
	public static StringBuilder toWeblogicThreadStatesContent(
			List<SameTypeThreads> threadStates, String dumpId,ProblemPrinter pc, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder("");
			int i = 0;
			// Declared outside the loop, so a value set for one group stays in place until another
			// case overwrites it.
			String imageType="fa fa-comments fa-4x";
			// link color and background color, separated by '@'
			String linkColor="";
			int stuckThreadsCount = 0;
			
			for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator
					.hasNext();) {
				String displayType="panel panel-primary";
				SameTypeThreads sameTypeThreads = iterator.next();
				List<FThread> stateThreads = sameTypeThreads
						.getThreads();
				// valueOf needs the type to equal an enum constant name exactly. Any other type
				// throws, which the catch turns into an empty result for the whole section.
				switch (WeblogicThreadState.valueOf(sameTypeThreads.getType())) {
				case ACTIVE: 	
					displayType = "panel panel-green new-panel";
					imageType = "fa fa-gear fa-4x";
					linkColor="00A99D@E5F5F5";
					break;
				case STUCK: 	
					stuckThreadsCount = stateThreads.size();
					displayType = "panel panel-red new-panel";
					imageType = "fa fa-lock fa-4x";
					linkColor="D9534F@F9DFDE";
					break;
				case STANDBY: 	
					displayType = "panel panel-yellow new-panel";
					imageType = "fa fa-pause fa-3x";
					linkColor="F0AD4E@F6E9DE";
					break;
				case UNABLE_DETERMINE: 	
					displayType = "panel panel-thale new-panel";
					imageType = "fa fa-file-o fa-4x";
					linkColor="D9534F@F5F9BB";
					break;
				case HOGGER: 	
					displayType = "panel panel-primary new-panel";
					imageType = "fa fa-clock-o fa-4x";
					linkColor="337AB7@c4daec";
					break;
				case IDLE: 	
					displayType = "panel panel-acqua new-panel";
					imageType = "fa fa-clock-o fa-4x";
					linkColor="00FFFF@28bacb";
					break;
				default:
					imageType = "fa fa-file-o fa-4x";
					break;
				}
				
				String threadState = sameTypeThreads.getType();
				String anchorTag = "<a href='same-state-threads.jsp?state="+urlParam(threadState) + "&dumpId=" + urlParam(dumpId) + ReportURL.ycParam(request) + "' target='_blank'>";
				// colors[0] is used for the icon and link text, colors[1] for the icon and footer
				// background.
				String [] colors = linkColor.split("@");
				builder.append("<div class='col-lg-6 col-md-6'>" + anchorTag + "<div class='" + displayType + " new-panel'><div class=''><div class='row'><div class='text-center'><i class='" + imageType + " panel-new-fa' style='background: #" + colors[1] + "; color:#" + colors[0]  +";'></i></div><div class='ft-huge text-center'>" + stateThreads.size() + "</div><div class='panel-thread-state text-center'>" + threadState + "</div><div class='panel-new-footer text-center' style='background: #" + colors[1] + ";'><span style='color:#" + colors[0] + "'>View Details</span></div></div></div></div></a></div>");
				i++;
			}
			// The description comes from PCDescriptionFactory and is rendered through the supplied
			// ProblemPrinter, so pc must be non-null when any STUCK threads exist.
			if(stuckThreadsCount>0){
				ProblemCountDescription pcDesc = PCDescriptionFactory.buildWeblogicStuckDescription(stuckThreadsCount, dumpId, pc,request);
				builder.append("<div class='col-sm-5'></div><div class='col-sm-12'>").append(pc.addProblemCount(pcDesc)).append("</div>");
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toWeblogicThreadStatesContent: "
					+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
}
