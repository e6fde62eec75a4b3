/*
 * Builds the HTML fragments, CanvasJS data points and colour sets, and d3 tree scripts for a
 * thread-dump analysis report. Each analysis result is read from the HTTP session under a per-dump
 * key; the int-id methods look it up and then delegate either to a result-taking overload here or
 * to a sibling builder class. Findings go through ProblemPrinter.addProblemCount, and the markup
 * it returns is put next to the data it describes. Where a problem was just recorded,
 * pc.getProblemCounter() is read straight away so that a link can point at it. Thread names and
 * lock details pass through escapeHtml before they go into markup or attributes, and the only
 * instance state is the session.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.Pair;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tree.DepthFirstBranchTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are cheap wrappers around a session. Most methods use no instance state at all, and
 * several are static so that other builders can call them without a session.
 */
public class FastThreadHTMLReporter extends BaseFastThreadReporter {
	private static final Logger s_logger = LogManager.getLogger( FastThreadHTMLReporter.class );
	/**
	 * This stays null when the no-argument constructor is used. In that case every int-id overload
	 * fails in getResult(int), so only the overloads that take an AnalysisResult or a list
	 * directly are usable.
	 */
	private HttpSession session;
	
	public static final String NO_CONTENT = "";
	public static final Object  SPACE = " ";
	public static final String LOB = "<hr/>";
	public static final String DELIMITER = " - ";
	public static final String COMMA = ", ";
	public static final String NEW_LINE = "<br/>";
	public static final String ARROW =  " <--- ";
	public static final String HTML_END = "</body></html>";
	/**
	 * Used only as the default target that report(AnalysisResult) passes to the two-argument
	 * report overload.
	 */
	public static final String REPORT_PATH = "c:/workspace/tmp/threadDump-report.html";
	public static final String TRANSITIVE_REPORT_PATH = "c:/workspace/tmp/transitive";
	public static final String TRANSITIVE_JSON_PATH = "C:/servers/apache-tomcat-7.0.55/webapps/docs/tree";	
	public static final String TRANSITIVE_URL_PATH = "http://localhost:8080/docs/tree";		
	public static final String REAL_RUNNABLE_JVM_THREADS = "rrjvmthreads";
	public static final String DUMP = "Dump ";
	public static final float DISPLAY_PERCENTAGE = 80f;
	/**
	 * MIN_COUNT and MAX_COUNT bound the number of rows that getDisplayCount lets a table or chart
	 * show. Rows are still never more than the number of groups available.
	 */
	public static final float MIN_COUNT = 6f;
	public static final float MAX_COUNT = 10f;
	/**
	 * computeSeverity compares group sizes against this with a strict greater-than, so a blocked
	 * or socket-read group needs at least 6 threads to be flagged.
	 */
	public static final int BLOCKED_THREAD_COUNT_THRESHOLD = 5;	
	
	/**
	 * These three are percentages of the total thread count used by computeSeverity. They are
	 * non-final statics, so any code can change them at runtime, and that changes every later
	 * severity result.
	 */
	public static int MIN_THREADS_THRESHOLD_PERCENTAGE = 10;
	public static int MAX_THREADS_THRESHOLD_PERCENTAGE = 80;
	public static int PERCENTAGE_70_THRESHOLD = 70;
	/**
	 * Dumps with fewer threads than this skip the runnable-group and waiting-group checks in
	 * computeSeverity. Only the blocked-group and socket-read checks apply to such dumps.
	 */
	public static int TOTAL_THREADS_THRESHOLD = 200;
	

	public static final int LIMIT = 2;
	/**
	 * newLine() can run here during static initialisation because NEW_LINE is a compile-time
	 * constant and is therefore already available.
	 */
	public static final String NO_CIRCULAR_DEADLOCKS = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No Complex Deadlocks found" + newLine();
	/**
	 * Each GC box prefix leaves the count div open; buildGCBox appends the thread count and then
	 * GC_BOX_SUFFIX to close it. The icon colours in each prefix match the footer colours passed
	 * after the '@' separators in toGCThreadsContent.
	 */
	public static final String  GC_BOX_GREEN_PREFIX = "<div class='col-sm-3'><div class='panel new-panel'><div class=''><div class='row'><div class='text-center'><i class='fa fa-trash-o panel-new-fa' style='background: #E5F5F5; color:#00A99D;'></i></div><div class='ft-huge text-center'>";
	public static final String  GC_BOX_YELLOW_PREFIX = "<div class='col-sm-3'><div class='panel new-panel'><div class=''><div class='row'><div class='text-center'><i class='fa fa-trash-o panel-new-fa' style='background: #F6E9DE; color:#F0AD4E;'></i></div><div class='ft-huge text-center'>";	
	public static final String  GC_BOX_RED_PREFIX = "<div class='col-sm-3'><div class='panel new-panel'><div class=''><div class='row'><div class='text-center'><i class='fa fa-trash-o panel-new-fa' style='background: #F9DFDE; color:#D9534F;'></i></div><div class='ft-huge text-center'>";
	public static final String  GC_BOX_SUFFIX = "</div><div class='panel-thread-state text-center'>GC threads</div></div>";	
	public static final String  GC_BOX_FOOTER ="<div class='panel-footer'><span class='pull-left'></span><span class='pull-right'></span><div class='clearfix'></div></div></div></div>";	
	
	public static final String GC = "gc";
	public static final String NO_DEADLOCK_FOUND = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No Deadlock found" + newLine();
	public static final String ONLY_SUBSET_RUNNING = " threads </span> in RUNNABLE state. But only <span class='alert_text'>";
	/**
	 * This is a single shared mutable instance, and toAthleteContent returns it as-is. Callers
	 * must treat the returned builder as read-only, because appending to it would change the text
	 * for every later report. NOT_REPORTED below works the same way.
	 */
	public static final StringBuilder NO_CPU_CONSUMING_METHODS = new StringBuilder ("<div class='panel new-panel'><i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>None</div>");
	public static final StringBuilder NOT_REPORTED = new StringBuilder ("<div class='panel new-panel'>Not Reported</div>");	
	
	/**
	 * Supplies the CSS for the 'node' and 'link' classes that the tree script built by
	 * buildTransitiveNodeString assigns to its SVG elements, plus the d3 script include that
	 * script needs.
	 */
	public static final String   TRANSITIVE_HTML_START = 
			  "<style> \n"
			+ " \n"
			+ ".node circle { \n"
			+ "  fill: #fff; \n"
			+ "  stroke: steelblue; \n"
			+ "  stroke-width: 1.5px; \n"
			+ "} \n"
			+ " \n"
			+ ".node { \n"
			+ "  font: 10px sans-serif; \n"
			+ "} \n"
			+ " \n"
			+ ".link { \n"
			+ "  fill: none; \n"
			+ "  stroke: #ccc; \n"
			+ "  stroke-width: 1.5px; \n"
			+ "} \n"
			+ " \n"
			+ "</style> \n"
			+ "<script src=\"assets/d3/d3.min.js\"></script> \n";	
	
	/**
	 * The script is split at d3.json(" so that a JSON URL can be placed between this and
	 * TRANSITIVE_HTML_NODE_END. The $HEIGHT$ placeholder must be replaced with a number before the
	 * script is valid JavaScript.
	 */
	public static final String   TRANSITIVE_HTML_NODE_START = 
				  "<script> \n"
				+ " \n"
				+ "var width = 960, \n"
				+ "    height = $HEIGHT$; \n"
				+ " \n"
				+ "var tree = d3.layout.tree() \n"
				+ "    .size([height, width - 160]); \n"
				+ " \n"
				+ "var diagonal = d3.svg.diagonal() \n"
				+ "    .projection(function(d) { return [d.y, d.x]; }); \n"
				+ " \n"
				+ "var chart1 = d3.select(\"body\").append(\"svg\") \n"
				+ "    .attr(\"width\", width) \n"
				+ "    .attr(\"height\", height) \n"
				+ "  .append(\"g\") \n"
				+ "    .attr(\"transform\", \"translate(40,0)\"); \n"
				+ " \n"
				+ "d3.json(\"";
	
	/**
	 * Picks up right after the URL string: it closes the d3.json call, lays out links and nodes,
	 * and sizes the enclosing frame to the chart height.
	 */
	public static final String   TRANSITIVE_HTML_NODE_END = 
				"\", function(error, json) { \n"
				+ "  var nodes = tree.nodes(json), \n"
				+ "      links = tree.links(nodes); \n"
				+ " \n"
				+ "  var link = chart1.selectAll(\"path.link\") \n"
				+ "      .data(links) \n"
				+ "    .enter().append(\"path\") \n"
				+ "      .attr(\"class\", \"link\") \n"
				+ "      .attr(\"d\", diagonal); \n"
				+ " \n"
				+ "  var node = chart1.selectAll(\"g.node\") \n"
				+ "      .data(nodes) \n"
				+ "    .enter().append(\"g\") \n"
				+ "      .attr(\"class\", \"node\") \n"
				+ "      .attr(\"transform\", function(d) { return \"translate(\" + d.y + \",\" + d.x + \")\"; }) \n"
				+ " \n"
				+ "  node.append(\"circle\") \n"
				+ "      .attr(\"r\", 4.5); \n"
				+ " \n"
				+ "  node.append(\"text\") \n"
				+ "      .attr(\"dx\", function(d) { return d.children ? -8 : 8; }) \n"
				+ "      .attr(\"dy\", 3) \n"
				+ "      .attr(\"text-anchor\", function(d) { return d.children ? \"end\" : \"start\"; }) \n"
				+ "      .text(function(d) { return d.name; }); \n"
				+ "}); \n"
				+ " \n"
				+ "d3.select(self.frameElement).style(\"height\", height + \"px\"); \n"
				+ " \n"
				+ "</script>\n";
	
	public static final String   NO_TRANSITIVE_BLOCKS_FOUND = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No transitive blocks found";	
	
	
	/**
	 * Closes the data-point array, the data list, the options object and the enclosing function of
	 * a CanvasJS chart, renders it, and then emits its container div.
	 */
	public static final String   THREAD_STATES_HTML_END = "			]" + 
			"		}" + 
			"	]" + 
			"	});" + 
			"	chart.render();" + 
			"}" + 
			"</script>" + 
			"<div id=\"threadStatesChartContainer\" style=\"height: 500px; width: 100%;\"></div>";
	
	/**
	 * These sentences form the tooltip and alt texts of the warning() and danger() icons.
	 */
	public static final String   SERIOUS_PROBLEM = "Serious problem discovered. ";
	public static final String   EXAMINE_ST = "Examine stack trace.";
	public static final String   SUSPECT_PROBLEM = "May or may not be a problem. ";

	public FastThreadHTMLReporter() {
	}
	
	public FastThreadHTMLReporter(HttpSession session) {
		this.session = session; 
	}

	/**
	 * Resolves the id against this instance's session; the static overload below does the actual
	 * lookup.
	 */
	public AnalysisResult getResult (int threadDumpId) {
		return getResult(session, threadDumpId);
	}

	/**
	 * The attribute key is the fixed prefix followed by the id, so id 3 reads
	 * "fastThreadAnalysisResult3". A missing attribute yields null, and the int-id callers
	 * dereference the result directly, so the result for that id must be stored before they run.
	 */
	public static AnalysisResult getResult (HttpSession session, int threadDumpId) {
		return (AnalysisResult) session.getAttribute("fastThreadAnalysisResult" + threadDumpId);
	}
	
	public boolean priorityExist (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return  ThreadPriorityHTMLBuilder.priorityExist(result);
	}

	public StringBuilder toPriorityContent(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return  ThreadPriorityHTMLBuilder.toPriorityContent(result);
	}	
	
	/**
	 * Produces a label such as "Dump 2 @ <timestamp>". It falls back to "Dump 2" when the
	 * timestamp is null or when anything in the lookup throws, for example a missing thread dump.
	 */
	public static String tdName(AnalysisResult result, int counter) {
		try {
			String timestamp = result.getThreadDump().getTimestampShortString();
			if (timestamp == null) {
				return DUMP + counter;
			}
			
			return new StringBuilder(DUMP).append(counter).append(" @ ").append(timestamp).toString();
		} catch (Exception e) {}
		
		return  DUMP + counter ;
	}	

	/**
	 * Renders one recorded problem, chosen by the number in the "pc" request parameter, as a
	 * danger or warning box. It returns empty text when the parameter is invalid or the premium
	 * feature is off. The single-dump result is tried first and the multi-dump comparative result
	 * only when that is null. Any exception is logged and also yields empty text.
	 */
	public static String getProblemStatement (AnalysisResult result, MultiDumpAnalysisResult multiDumpAnalysisresult, HttpServletRequest request) {
		try {
			String tokenNumber = request.getParameter("pc");
			if (!StringUtil.isValid(tokenNumber) || !AppOffering.displayFTPremiumFeature(request)) {
				return NO_CONTENT;
			}
						
			ProblemCountDescription pcDescription = null;
			if (result != null) {
				PatternsHTMLBuilder patternsHTMLBuilder = (PatternsHTMLBuilder) result.getHtmlContent();
				// Integer.valueOf throws NumberFormatException for a non-numeric token; the catch
				// below turns that into empty output.
				pcDescription = patternsHTMLBuilder.pc.getProblemDescription(Integer.valueOf(tokenNumber));
			} else if (multiDumpAnalysisresult != null) {
				PatternsComparativeHTMLBuilder patternsHTMLBuilder = multiDumpAnalysisresult.getComparativeHtmlContent();
				pcDescription = patternsHTMLBuilder.pc.getProblemDescription(Integer.valueOf(tokenNumber));
			}

			// Only the PROBLEM_TEXT placeholder is replaced. DANGER selects the red box; every
			// other severity gets the amber warning box.
			String content =(pcDescription.getSeverity() == Severity.DANGER) 
					? "<div id=\"REF_TOKEN\"><p class=\"bg-danger p-10\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i> PROBLEM_TEXT</p></div>" 
					: "<div id=\"REF_TOKEN\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#WARNING_REF_TOKEN\"></i> PROBLEM_TEXT</p></div>";
			
			return content.replace("PROBLEM_TEXT", pcDescription.getDetailedDescription());
		} catch (Exception e) {
			s_logger.error("Failed to getProblemStatement: " +  ExceptionUtil.getDetails(e));
		}
		
		return NO_CONTENT;
	}
			
	public boolean daemonStatusExist (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadDaemonHTMLBuilder.daemonStatusExist(result);
	}
	
	public StringBuilder toDaemonStatusContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadDaemonHTMLBuilder.toDaemonStatusContent(result, threadDumpId, request);
	}
	
	public String threadDaemonJSON (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);		
		return ThreadDaemonHTMLBuilder.threadDaemonJSON(result.getThreadsDaemonStatus());
	}
	
	public String threadDaemonColorset (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadDaemonHTMLBuilder.threadDaemonColorset(result.getThreadsDaemonStatus());
	}

	public boolean threadGroupExist (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadGroupHTMLBuilder.threadGroupExist(result);
	}
	
	public StringBuilder toThreadGroupContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadGroupHTMLBuilder.toThreadGroupContent(result, threadDumpId, request);
	}
	
	public String threadGroupJSON (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);		
		return ThreadGroupHTMLBuilder.threadGroupJSON(result.getThreadGroups());
	}
	
	public String threadGroup3DJSON (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);		
		return ThreadGroupHTMLBuilder.threadGroup3DJSON(result.getThreadGroups());
	}		
	
	public String threadGroup3DLegends (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);		
		return ThreadGroupHTMLBuilder.threadGroup3DLegends(result.getThreadGroups());
	}	
	
	/**
	 * This checks both the dump and its heap stats for null. getHeapStats and toHeapStatsContent
	 * below dereference the dump without that check, so callers must test this first.
	 */
	public Boolean heapStatsExists (int threadDumpId) {	
		AnalysisResult result = getResult(threadDumpId);
		return ((result.getThreadDump() != null) && (result.getThreadDump().getHeapStats() != null));		
	}	

	public JVMHeapStats getHeapStats (int threadDumpId) {	
		AnalysisResult result = getResult(threadDumpId);
		return result.getThreadDump().getHeapStats();		
	}	
	
	public String toHeapStatsContent (int threadDumpId) {	
		AnalysisResult result = getResult(threadDumpId);
		return HeapStatsHTMLBuilder.toHeapStatsContent(result.getThreadDump().getHeapStats());		
	}

	/**
	 * True only for a non-null, non-empty list of WebLogic thread states.
	 */
	public Boolean weblogicThreadStatesExist (int threadDumpId) {	
		AnalysisResult result = getResult(threadDumpId);
		return ((result.getWeblogicThreadStates() != null) && (result.getWeblogicThreadStates().size() > 0));		
	}
	
	public StringBuilder toWeblogicThreadStatesContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {	
		AnalysisResult result = getResult(threadDumpId);
		return toWeblogicThreadStatesContent(result, threadDumpId, pc, request);
	}		
	
	/**
	 * The builder takes the dump id as a string, so the int is converted once here.
	 */
	public StringBuilder toWeblogicThreadStatesContent (AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {	
		String dumpId = String.valueOf(threadDumpId);
		return ThreadCountHTMLBuilder.toWeblogicThreadStatesContent(result.getWeblogicThreadStates(),
						dumpId, pc, request);
	}	

	public StringBuilder buildLengthyContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return buildLengthyContent(result, String.valueOf(threadDumpId), pc, request);
	}
	
	public StringBuilder buildLengthyContent (AnalysisResult result, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return LengthyHTMLBuilder.toLengthyThreadsContent(result.getLengthyThreads(), threadDumpId, pc, request);
	}	
	
	public String lengthyThreadsJSON (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);		
		// Reuses threadStatesJSON with isThreadGroup false, so each lengthy-thread group's y value
		// is its rounded percentage of all lengthy threads rather than a raw count.
		return threadStatesJSON(result.getLengthyThreads(), Boolean.FALSE);
	}	

	public String lengthyThreadsColorset (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return lengthyThreadsColorset(result.getLengthyThreads());
	}	
	
	/**
	 * Emits one colour per group, in list order, so that colour i lines up with data point i from
	 * lengthyThreadsJSON, which walks the same list. A null or empty list returns empty text, so
	 * no colour-set script is produced at all.
	 */
	public static String lengthyThreadsColorset (List<SameTypeThreads> lengthyThreads) {
		StringBuilder builder = new StringBuilder();
		if (lengthyThreads == null || lengthyThreads.size() == 0) {
			return builder.toString();
		}
		
		builder.append ("CanvasJS.addColorSet(\"colorset-portfolio\", [");
		Iterator<SameTypeThreads> iterator = lengthyThreads.iterator();
		while (iterator.hasNext()) {
			SameTypeThreads sameTypeThreads  = iterator.next();
			List<FThread> stateThreads = sameTypeThreads.getThreads();
			String stackSizeString = sameTypeThreads.getType();
			// Each of the four stack-size buckets gets a fixed colour; the over-two-hundred bucket
			// is red (#D9534F). A bucket outside these four cases appends no colour.
			switch (StackSize.fromString(stackSizeString)) {
				case MORE_THAN_TWO_HUNDRED:
					builder.append ("\"#D9534F\",");
					break;
			
				case BETWEEN_HUNDRED_TWO_HUNDRED:
					builder.append ("\"#1AA89C\",");
					break;
		
				case BETWEEN_TEN_HUNDRED:
					builder.append ("\"#E28E41\",");
					break;
				 
				case LESS_THAN_TEN:
					builder.append ("\"#337AB7\",");
					break;									
			}
		}
		
		builder.append ("]); ");
		return builder.toString();
	}
	
	public StringBuilder toExceptionContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return toExceptionContent(result, threadDumpId, pc, request);
	}
	
	public StringBuilder toExceptionContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return ExceptionHTMLBuilder.toProblemContent(result, threadDumpId, pc, request);
	}
	
	public StringBuilder buildResourceConsumptionContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return buildResourceConsumptionContent(result, threadDumpId, pc, request);
	}
	
	public StringBuilder buildResourceConsumptionContent (AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return ThreadResourcesConsumptionHTMLBuilder.toTableContent(result, threadDumpId, pc, request);
	}	
	
	public String toResourceConsumptionCPUJson (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadResourcesConsumptionHTMLBuilder.cpuGraphJson(result);
	}		
	
	public String toResourceConsumptionMemJson (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadResourcesConsumptionHTMLBuilder.memGraphJson(result);
	}	
	
	public StringBuilder toThreadCount (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadCountHTMLBuilder.toThreadCount(result.getThreadDump());
	}

	public StringBuilder toThreadCountConent (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return ThreadCountHTMLBuilder.toThreadCountConent(result.getThreadDump());
	}	
	
	/**
	 * Shows about 80% of the groups, clamped between MIN_COUNT and MAX_COUNT, and never more than
	 * the groups available. For example, 20 gives round(16)=16, capped to 10; 7 gives
	 * round(5.6)=6; 5 gives 4, raised to min(5,6)=5; 0 gives 0. Because the result never exceeds
	 * threadCount, loops that index 0..displayCount-1 stay in range.
	 */
	public static float getDisplayCount (int threadCount) {
		float displayCount = (float)(Math.round(threadCount * 0.8f)) ;
		if (displayCount < MIN_COUNT) {
			displayCount = Math.min(threadCount, MIN_COUNT);
		}
		
		if (displayCount > MAX_COUNT) {
			displayCount = MAX_COUNT;
		}		
			
		return displayCount;
	}
	
	/**
	 * Builds the top-methods table, one row per displayed method group: thread count, escaped
	 * method name with a link to its stack traces, and a percentage bar. The percentage is taken
	 * against all threads in the dump, not against the groups shown. Null or empty input, or any
	 * exception, yields an empty builder.
	 */
	public StringBuilder toTopMethodsContent (ThreadDump threadDump, List<SameTypeThreads> sameMethodThreads, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (sameMethodThreads == null || sameMethodThreads.size() == 0) {
				return new StringBuilder();
			}

			StringBuilder builder = new StringBuilder("<table class='table'><tr><th width='15%'>Thread Count</th><th width='70%'>Method</th><th width='15%'>Percentage</th></tr>");
			float displayCount = getDisplayCount(sameMethodThreads.size());
			// The int counter is compared with a float. This works because getDisplayCount always
			// returns a whole number.
			for (int counter = 0; counter < displayCount; counter++) {
				builder.append("<tr>");
				SameTypeThreads sameMethodThreadsObj = sameMethodThreads.get(counter);
				List<FThread> threads = sameMethodThreadsObj.getThreads();
				String methodName = sameMethodThreadsObj.getType();
				// For example, 15 of 200 threads is 7.5%, which Math.round makes 8.
				int percentage = getPercentage(threads.size(), threadDump.getThreads().size());
				if (!StringUtil.isValid(methodName)) {
					 methodName = "method";
				}
				
				builder.append("<td>" + threads.size() +" threads ");
				String percentageString = "" + percentage;
				// Single-digit percentages get a leading non-breaking space so that they line up
				// with two-digit values in the column.
				if (percentage < 10) {
					percentageString = "&nbsp;" + percentage;
				}
				
				builder.append (new StringBuilder()
					.append("</td><td>").append(escapeHtml(methodName)).append(".<br/><span style='font-size: 80%;'> To see stack trace <a href=\"threads.jsp?")
					.append("traceId").append("=").append(sameMethodThreadsObj.getId())
					.append("&dumpId=").append(dumpId)
					.append("&type=tm")
					.append(ReportURL.ycParam(request))
					.append("\" target=\"_blank\"> <u>click here.</u></a></span></td>").toString());
				
				// The spacer image's width in pixels equals the percentage, so the bar grows by
				// one pixel per percent; a 100% group gets a 100px bar.
				builder.append ("<td>" + percentageString + "% <img src=\"assets\\images\\spacer.gif\" width=\"" + percentage + "\" height=\"18\" alt=\"" + percentage + "%\" style=\"background:#E28E41;\" data-toggle=\"tooltip\" title=\"" + percentage + "%\">" + "</td>")
				   .append("</tr>");				
			}
			
			builder.append("</table>");
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to build toTopMethodsContent: " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder();
	}
	
	public StringBuilder toTopMethodsContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		ThreadDump threadDump = result.getThreadDump();
		List<SameTypeThreads> sameMethodThreads = result.getSameMethodThreads();		
		String dumpId = String.valueOf(threadDumpId);
		return  toTopMethodsContent (threadDump, sameMethodThreads, dumpId, pc, request);
	}	

	/**
	 * This overload passes a null dumpId. StringBuilder.append(String) then writes the literal
	 * text "null" into the link.
	 */
	public StringBuilder toTopMethodsContent (AnalysisResult result, ThreadDump threadDump, ProblemPrinter pc, HttpServletRequest request) {
		List<SameTypeThreads> sameMethodThreads = result.getSameMethodThreads();		
		return  toTopMethodsContent (threadDump, sameMethodThreads, null, pc, request);
	}	
	
	/**
	 * Judges a group of threads that share one stack trace by the state of its first thread. The
	 * ordered checks return at the first match, and each match first appends that problem's markup
	 * to builder. Thresholds are percentages of totalThreadsCount; for a total of 300 they are 30
	 * (10%), 240 (80%) and 210 (70%). The list must be non-empty, because get(0) runs before any
	 * size check.
	 */
	public Severity computeSeverity (List<FThread> rsiThreads, int totalThreadsCount, 
										StringBuilder builder, ProblemPrinter pc, ThreadDump threadDump, String anchor) {
		FThread aThread = rsiThreads.get(0);
		if (aThread == null) {
			return Severity.NONE;
		}		
		
		// The product is divided as an int before it is widened, so fractions are dropped: a total
		// of 55 gives 550/100 = 5, which becomes 5.0.
		float minthresholdCount = (totalThreadsCount * MIN_THREADS_THRESHOLD_PERCENTAGE)/100;
		float maxthresholdCount = (totalThreadsCount * MAX_THREADS_THRESHOLD_PERCENTAGE)/100;
		float percent70Count = (totalThreadsCount * PERCENTAGE_70_THRESHOLD)/100;
		
		// In a dump that was not forced, a BLOCKED group of 6 or more threads is DANGER, whatever
		// the total thread count.
		if ((rsiThreads.get(0).getState() == ThreadState.BLOCKED) && (rsiThreads.size() > BLOCKED_THREAD_COUNT_THRESHOLD) && !threadDump.isForcedThreadDump()) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildBlockedRSIDescription(Severity.DANGER, rsiThreads, anchor, pc);	
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));			
			return Severity.DANGER;
		}
		
		// In a forced dump, a BLOCKED group needs at least 10% of all threads, and it only reaches
		// WARNING. For example, 30 of 300 qualifies.
		if ((rsiThreads.get(0).getState() == ThreadState.BLOCKED) && (rsiThreads.size() >= minthresholdCount) && threadDump.isForcedThreadDump()) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildBlockedRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);	
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));	
	        return Severity.WARNING;  	
		}
		
		// Runnable socket-read groups of 6 or more are flagged before the total-thread gate below,
		// so this check also applies to small dumps.
		if ((aThread.getState() ==  ThreadState.RUNNABLE) && (rsiThreads.size() > BLOCKED_THREAD_COUNT_THRESHOLD) && ThreadUtil.isSocketReadThread(aThread)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildSocketReadRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);	
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));				
	        return Severity.WARNING;  
		}

		// Every check after this point needs at least 200 threads in the dump. Below that, the
		// group is reported as NONE.
		if (totalThreadsCount < TOTAL_THREADS_THRESHOLD) {
			return Severity.NONE;
		}
		
		// A fixed group-size floor for plain runnable groups, separate from
		// BLOCKED_THREAD_COUNT_THRESHOLD. Here the group size is compared with >=, so 6 threads
		// qualify.
		int RSI_THRESHOLD_COUNT = 6;
		if ((aThread.getState() == ThreadState.RUNNABLE) && (rsiThreads.size() >= RSI_THRESHOLD_COUNT) && !ThreadUtil.isMisleadingRunnableThread(aThread) && !ThreadUtil.isJVMThread(aThread)) {	
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildRunnableRSIDescription(rsiThreads, anchor, pc);
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));
	        return Severity.WARNING;  
		}

		// A non-JVM runnable group only gets here when the check above failed, meaning it had
		// fewer than 6 threads or was misleading-runnable. With at least 200 threads in total, 70%
		// is 140 or more, so in effect this only catches misleading-runnable groups that hold 70%
		// of the dump.
		if ((aThread.getState() == ThreadState.RUNNABLE) && (rsiThreads.size() >= percent70Count) && !ThreadUtil.isJVMThread(aThread)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildRunnableRSIDescription(rsiThreads, anchor, pc);
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));
	        return Severity.WARNING;  	
		}
		
		// WAITING and TIMED_WAITING groups are flagged only when they hold 80% of all threads; for
		// example, 200 of 250.
		if (((aThread.getState() == ThreadState.WAITING) || (aThread.getState() == ThreadState.TIMED_WAITING)) 
				&& (rsiThreads.size() >= maxthresholdCount)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildWaitingRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));
	        return Severity.WARNING;  	
		}
		
		return Severity.NONE;
	}
	
	public StringBuilder toRepeatingStackTraceContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return toRepeatingStackTraceContent(result.getThreadDump(), 
				result.getSameStackTraceObjects(), String.valueOf(threadDumpId), pc, request);
	}	
	
	/**
	 * Builds the identical-stack-trace table, one row per displayed group, with the group's state,
	 * its shortened trace and any problem computeSeverity found. A null list returns only the
	 * header row; any exception returns an empty builder. The total used by computeSeverity is all
	 * threads in the dump.
	 */
	public StringBuilder toRepeatingStackTraceContent (ThreadDump threadDump, List<RepeatingStackTraceThreads> sameStackTraceObjects, String dumpId, ProblemPrinter pc, HttpServletRequest request) {		
		try {
			StringBuilder builder = new StringBuilder("<table class='table'><tr><th width='15%'>Thread Count</th><th width='85%'>Identical Stack trace</th></tr>");
			if (sameStackTraceObjects == null) {
				return builder;
			}
			
			int totalThreadCount = threadDump.getThreads().size();
			float displayCount = getDisplayCount(sameStackTraceObjects.size());
			
			for (int counter = 0; counter < displayCount; counter++) {
				builder.append("<tr>");
				RepeatingStackTraceThreads sameStackTraceThreadsObj = sameStackTraceObjects.get(counter);
				List<FThread> threads = sameStackTraceThreadsObj.getThreads();
				
				ThreadState state = threads.get(0).getState();
				// A null or UNABLE_DETERMINE state shows no label; any other state is shown, for
				// example " BLOCKED<br/>", between the count and "threads".
				String stateString = ((state == null) || (state == ThreadState.UNABLE_DETERMINE)) ? NO_CONTENT : " " + state +"<br/>";
				builder.append("<td>" + threads.size() + stateString +" threads ");
				// The yCrash variant differs only by the extra "&y=t" parameter. Both variants
				// keep a bare "pc" parameter so that it can be filled in below.
				String anchor = AppOffering.isYCrashReport(request) ? 
						new StringBuilder("<a href=\"threads.jsp?traceId=").append(sameStackTraceThreadsObj.getId())
								.append("&pc&dumpId=").append(dumpId)
								.append("&type=rs").append("&y=t").append("\"")
								.append(" target=\"_blank\"><u>").toString() 
							:  "<a href=\"threads.jsp?traceId=" + sameStackTraceThreadsObj.getId() + "&pc&dumpId=" + dumpId 
									+ "&type=rs\" target=\"_blank\"><u>";
				
				StringBuilder sevBuilder = new StringBuilder();
				// The problem markup goes into its own builder so that it can be appended after
				// the stack trace in the same cell instead of ahead of the row.
				Severity severity = computeSeverity(threads, totalThreadCount, sevBuilder, pc, threadDump, anchor);
				if (severity != Severity.NONE) {
					// link the stack trace to the problem just reported
					anchor = anchor.replace("pc", "pc=" + pc.getProblemCounter());
				}

				builder.append("</span></td>").append(
						" <td>" + Beautician.shortVersion(threads.get(0).getStackTrace()) + "<br/><span style='font-size: 80%;'>See complete " + anchor + "stacktrace.</u></a></span>")
					   .append(sevBuilder).append("</td></tr>");
			}
			
			builder.append("</table>");
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to build rsi contents: " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder();
		
	}	
	
	/**
	 * Each root node is walked by a DepthFirstBranchTraverser built with the argument 2. The text
	 * of each node is wrapped in a pre block, with one block per root in list order.
	 */
	public StringBuilder toTransitiveLocksContent(List<Node<FThread>> transitiveLocks) {
		StringBuilder builder = new StringBuilder();
		
		if (transitiveLocks == null || transitiveLocks.size() == 0) {
			builder.append("No Transitive blocks found" + newLine());
			builder.append(newLine());
			return builder;
		}		
		
		for (Node<FThread> node : transitiveLocks) {
			DepthFirstBranchTraverser<FThread> traverser = new DepthFirstBranchTraverser<FThread>(Integer.valueOf(2));
			traverser.traverse(node);
			
			builder.append(startStrong()).append(traverser.toText()).append(endStrong());
		}	
		
		return builder;
	}
	
	public StringBuilder toNoMadContent(int threadDumpId, Map<String, List<String>> leprechaunContent, ProblemPrinter pc) {
		AnalysisResult myAnalysisResult = getResult(threadDumpId);
		return toNoMadContent(myAnalysisResult, leprechaunContent, pc, threadDumpId);
	}	
	
	/**
	 * Returns null when the leprechaun map passed in has entries, so this section only appears
	 * when toLeprechaunTrapContent found nothing. It also returns null when there is no nomad
	 * finalizer thread. Otherwise it records one problem naming the finalize class and appends
	 * that thread's formatted dump.
	 */
	public StringBuilder toNoMadContent(AnalysisResult myAnalysisResult, Map<String, List<String>> leprechaunContent, ProblemPrinter pc, int threadDumpId) {
		if (leprechaunContent != null && leprechaunContent.size() > 0) {
			return null;
		}
		
		FThread noMadThread = myAnalysisResult.getNomadFinalizer();
		if (noMadThread == null) {
			return null;
		}		
		
		String finalizeClassName = ThreadUtilFinalize.getFinalizeClass(noMadThread);
		ProblemCountDescription pcDescription = PCDescriptionFactory.buildNoMadFinalizerDesc(finalizeClassName, pc, threadDumpId);
		return new StringBuilder().append(pc.addProblemCount(pcDescription)).append(newLine()).append(Beautician.pretty(noMadThread, Boolean.FALSE));
	}	
	
	public Map<String, List<String>> toLeprechaunTrapContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult myAnalysisResult = getResult(threadDumpId);
		return toLeprechaunTrapContent(myAnalysisResult, Integer.valueOf(threadDumpId), pc, request);
	}		
	
	/**
	 * Maps a transitive-graph page URL to two strings for each root node blocking the finalizer:
	 * the "lock is blocking N threads" text and the recorded problem markup. The map is a HashMap,
	 * so entry order is not kept, and two nodes that produce the same URL leave only the later
	 * entry. The finalizer thread's raw uniqueId goes into each URL.
	 */
	public Map<String, List<String>> toLeprechaunTrapContent(AnalysisResult myAnalysisResult, Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {	
		Map<String, List<String>> content = new HashMap<String, List<String>>();
		FThread finalizerThread = ThreadUtilFinalize.getFinalizerThread(myAnalysisResult.getThreadDump());
		List<Node<FThread>> finalizerBlockingNodes = myAnalysisResult.getBlockedFinalizerRootNodes();	
		
		if (finalizerBlockingNodes != null && finalizerBlockingNodes.size() > 0) {
			for (Node<FThread> node : myAnalysisResult.getBlockedFinalizerRootNodes()) {
				Integer nodeId = node.getId(); 
				// This is the first value from nodeCount. Unlike buildTransitiveNodes, this method
				// uses it both for the URL's threadCount and for the displayed blocked count.
				int childNodesCount = ThreadUtil.nodeCount(node).el0;  
				String pageURL = "transitive-graph-body.jsp?" 
						+ "nId=" + nodeId + "&"  
						+ "tId=" + finalizerThread.uniqueId() + "&" 
						+ "dumpId=" + dumpId  + "&"
						+ "threadCount=" + childNodesCount;	
				
				Lock lock = getContendingLock(node);
				int blockedThreadCount = ThreadUtil.nodeCount(node).el0;
				String threadString = " threads";
				if (blockedThreadCount == 1) {
					threadString = " thread";
				}				
				StringBuilder mainText = new StringBuilder("<b>" + escapeHtml(lock.getLockDetails()) + "</b> is blocking " + blockedThreadCount + threadString + ".");
				
				FThread blockingThread = node.getEntity(); 

				// The blocking thread's id is Base64-encoded in this link, while the page URL
				// above carries the finalizer id unencoded. The bare "pc" parameter is passed on
				// in the link.
				String hyperlink = "<a href=\"thread.jsp?" 
									+ "tId=" + CodecUtil.base64Encode(blockingThread.uniqueId()) + "&"
								 	+ "pc&"
									+ "dumpId=" + dumpId + "&"													    	
									+ "graph=true"					
									+ ReportURL.ycParam(request)
									+ "\" target=\"_blank\" title=\"" 
									+ escapeHtml(blockingThread.getName()) + "\"><u>";				
				
							
				ProblemCountDescription pcDesc = PCDescriptionFactory.buildLeprechaunDesc(blockingThread, hyperlink, lock.getLockDetails(), pc);
				StringBuilder brillianceButton = new StringBuilder ();
				brillianceButton.append (pc.addProblemCount(pcDesc));
				
				// Index 0 holds the main text and index 1 holds the problem markup; the page that
				// reads these lists depends on that order.
				List<String> texts  = new ArrayList<String>(3);			
				texts.add(mainText.toString());
				texts.add(brillianceButton.toString());

				content.put(pageURL, texts);					
			}	
		}
		
		return content;
	}	
	
	/**
	 * Records a single problem for all cycles, then emits one list item per cycle. Each item joins
	 * the escaped thread names with " --> " and adds no arrow after the last, so threads A, B and
	 * C give "A --> B --> C". Each thread's formatted dump follows its cycle. A null or empty
	 * list, or any exception, yields the no-circular-deadlock message.
	 */
	public StringBuilder toCircularDeadLocksContent(List<List<FThread>> circularDeadLocks, int threadDumpId, ProblemPrinter pc) {
		try {
			StringBuilder builder = new StringBuilder();
			
			if ((circularDeadLocks == null) || (circularDeadLocks.size() == 0)) {
				builder.append(NO_CIRCULAR_DEADLOCKS);
				return builder;
			}
			
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildCircularDeadlockDescription(pc, threadDumpId);
			builder.append(pc.addProblemCount(pcDesc));	
			builder.append("<ul>");
			
			for (List<FThread> circularDeadLock :  circularDeadLocks) {
				builder.append("<li> Threads causing circular deadlock: ");
				
				StringBuilder threadStackTraceBuilder = new StringBuilder();
				for (int counter = 0; counter < circularDeadLock.size(); counter++) {
					builder.append("<b>" + escapeHtml(circularDeadLock.get(counter).getName()) +"</b>");
					if ( (counter + 1) != circularDeadLock.size()) {
						builder.append(" --> ");
					}
					
					threadStackTraceBuilder.append(newLine() + Beautician.pretty(circularDeadLock.get(counter), Boolean.FALSE)).append(newLine());
				}

				builder.append(newLine() + threadStackTraceBuilder);
				builder.append("</li>");
			}
			
			builder.append("</ul>");				
			
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to compute toCircularDeadLocksContent" + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder(NO_CIRCULAR_DEADLOCKS);		
	}	
	
	public StringBuilder toGCThreadsContent (int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);	
		return toGCThreadsContent(result, Integer.valueOf(threadDumpId), pc, request);		
	}

	/**
	 * A type breakdown table is emitted only when more than one GC thread type was counted;
	 * otherwise a spacer column is emitted. Both branches start with "</div>" to close the column
	 * opened by the markup before them. The Total row shows the size of the GC thread list, not
	 * the sum of the per-type counts.
	 */
	public static StringBuilder buildGCThreadTypeCount (AnalysisResult result, int dumpId, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		Map<GCThreadType, AtomicInteger> gcThreadTypeCount = result.getGcThreadTypeCount();
		
		if (gcThreadTypeCount != null && gcThreadTypeCount.size() > 1) {		
			builder.append ("</div><div class='col-sm-6'><table class='table text-center'><tr><th><center>GC Thread type</center></th><th><center>Count</center></th></tr>");
			String anchorTag = AppOffering.isYCrashReport(request) ?
										new StringBuilder()
											.append("<a href='same-state-threads.jsp?state=" + GC + "&dumpId=")
											.append(dumpId)
											.append("&y=t")
											.append("' target='_blank'>")
											.toString() :
											"<a href='same-state-threads.jsp?state=" + GC + "&dumpId=" + dumpId + "' target='_blank'>";


			// Rows appear in the map's own iteration order. Every row links to the same GC thread
			// listing, whatever the type.
			for (Iterator<GCThreadType> iterator = gcThreadTypeCount.keySet().iterator(); iterator.hasNext();) {
				GCThreadType key = iterator.next();
				AtomicInteger count = gcThreadTypeCount.get(key);			
				builder.append ("<tr><td><u>" + anchorTag + key.getDisplayText() +" </a></u></td><td align=\"center\">" + count.intValue() +"</td></tr>");		
			}
			
			builder.append ("<tr><td>Total</td><td align=\"center\">" + result.getGCThreads().size() +"</td></tr>").append ("</table></div>");					
		} else {
			builder.append ("</div><div class='col-sm-4'></div>");
		}
		
		return builder;
	}	
	
	// gcBoxPrefix holds "box html@footer background@footer text color"
	public static StringBuilder buildGCBox(String gcBoxPrefix, List<FThread> gcThreads, Integer dumpId, HttpServletRequest request) {
		String[] color = gcBoxPrefix.split("@");
		return new StringBuilder().append(
				"<a href='same-state-threads.jsp?state=" + GC + "&dumpId=" + dumpId + ReportURL.ycParam(request) +"' target='_blank'>")
			    .append(color[0]+ gcThreads.size() + GC_BOX_SUFFIX)
			    .append ("<div class='panel-new-footer text-center' style='background: "  
			    		+ color[1] 
								+ ";'><span style='color: " +  
										color[2] + ";'>View Details</span></div>")		    		
			    .append ("</div></div></a>");		
	}
	
	/**
	 * Chooses one of three tiers by GC thread count, using the orchestrator's GC_THREAD_LIMIT and
	 * GC_THREAD_LIMIT_WARNING. At or below the first limit it shows a green box and a "normal"
	 * note. At or below the second it records a WARNING and shows a yellow box. Above both it
	 * records a DANGER and shows a red box. The problem tiers put the message ahead of the box,
	 * and the green tier puts the box first.
	 */
	public StringBuilder toGCThreadsContent(AnalysisResult result, Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();

		try {
			List<FThread> gcThreads = result.getGCThreads();
			if ((gcThreads == null) || (gcThreads.size() == 0)) {
				builder.append ("<div class='col-sm-12'><div class=\"panel new-panel\">Not reported in the thread dump</div></div><br/>");
				return builder;
			}
			
		   if (gcThreads.size() <= ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT) {
			   builder.append(buildGCBox(GC_BOX_GREEN_PREFIX + "@#E5F5F5@#00A99D", gcThreads, dumpId, request)).append(buildGCThreadTypeCount (result, dumpId.intValue(), request))
				    .append("<div class='col-sm-5'></div><div class='col-sm-12'><i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i> GC thread count is normal</div>");			   			   
		   } else if (gcThreads.size() <= ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT_WARNING) {
			   ProblemCountDescription pcDescription = PCDescriptionFactory.buildScavengerDescription(Severity.WARNING, gcThreads, pc, dumpId);
			   builder.append("<div class='col-sm-5'></div><div class='col-sm-12'>" 
			    + pc.addProblemCount(pcDescription))
			    .append("<br/></div>") 			    
			    .append(buildGCBox(GC_BOX_YELLOW_PREFIX + "@#F6E9DE@#F0AD4E", gcThreads, dumpId, request))
			    .append(buildGCThreadTypeCount (result, dumpId.intValue(), request));
		   } else {
			   ProblemCountDescription pcDescription = PCDescriptionFactory.buildScavengerDescription(Severity.DANGER, gcThreads, pc, dumpId);
			   builder.append("<div class='col-sm-5'></div><div class='col-sm-12'>" 
			    + pc.addProblemCount(pcDescription))
			    .append("<br/></div>") 			    
			    .append(buildGCBox(GC_BOX_RED_PREFIX + "@#F9DFDE@#D9534F", gcThreads, dumpId, request))
			    .append(buildGCThreadTypeCount (result, dumpId.intValue(), request));
		   }
		   
		   return builder;		
		} catch (Exception e) {} 

		// If anything throws, the result is a green box showing 0, closed by GC_BOX_FOOTER, and
		// any partly built output is discarded.
		return new StringBuilder(GC_BOX_GREEN_PREFIX + 0 + GC_BOX_SUFFIX + GC_BOX_FOOTER);
	}	
	
	/**
	 * A null branch means the finalizer is not blocked. Otherwise the danger icon is followed by
	 * the branch rendered as text.
	 */
	public StringBuilder toBlockedFinalizerContent(List<FThread> blockedFinalizerBranch) {	
		StringBuilder builder = new StringBuilder();
		if (blockedFinalizerBranch == null) {
			builder.append ("Finalizer Thread is not blocked");
		} else {
			builder.append(danger()).append(newLine()).append("Finalizer Thread is blocked!!").append(newLine()).append(new DepthFirstBranchTraverser<FThread>().toBranchText(blockedFinalizerBranch));
		}

		return builder;		
	}

	/**
	 * Records one problem for all deadlocks. Each pair then names the blocker and the first of its
	 * blocked threads, followed by both threads' formatted dumps; other blocked threads in the
	 * pair are not shown. Any exception yields the no-deadlock message.
	 */
	public StringBuilder toDeadLocksContent(List<BlockerBlocked> deadLocks, int threadDumpId, ProblemPrinter pc) {
		try {
			StringBuilder builder = new StringBuilder();
			
			if ((deadLocks == null) || (deadLocks.size() == 0)) {
				builder.append(NO_DEADLOCK_FOUND);
				return builder;
			}
			
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildDeadlockDescription(pc, threadDumpId);
		    builder.append(pc.addProblemCount(pcDesc));	
		    builder.append (newLine());    
		    
			for (Iterator<BlockerBlocked> iterator = deadLocks.iterator(); iterator.hasNext();) {
				BlockerBlocked deadLock = iterator.next();
				builder.append("Thread ").append(startEmphasis() + "<font color=\"#cc3300\">" + escapeHtml(deadLock.getBlocker().getName()) + "</font>"  + endEmphasis())
					   .append(" is in deadlock with thread ").append(startEmphasis() + "<font color=\"#cc3300\">" + escapeHtml(deadLock.getBlockeds().get(0).getName()) + "</font>" +  endEmphasis())
					   .append(newLine()).append(newLine()).append(Beautician.pretty(deadLock.getBlocker(), Boolean.FALSE)).append(newLine())
					   .append(Beautician.pretty(deadLock.getBlockeds().get(0), Boolean.FALSE)).append(newLine());
			}

			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to compute toDeadLocksContent: " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder(NO_DEADLOCK_FOUND);		
	}	
	
	/**
	 * Writes one entry per lock in the map's iteration order: the blocker's name, how many threads
	 * it blocks, then each blocked thread's escaped name followed by ", ", including after the
	 * last one.
	 */
	public StringBuilder toBlockedThreadsContent (Map<Lock, BlockerBlocked> blockerMap) {
		StringBuilder builder = new StringBuilder();
		if ((blockerMap == null) || (blockerMap.size() == 0)) {
			builder.append("No Blocks found" + newLine());
			return builder;
		}
		
		builder.append(warning() + newLine());
		for (Iterator<Lock> iterator = blockerMap.keySet().iterator(); iterator.hasNext();) {
			Lock lock = iterator.next();
			BlockerBlocked blockerBlocked = blockerMap.get(lock);
			builder.append(startEmphasis()).append(escapeHtml(blockerBlocked.getBlocker().getName())).append (" is blocking: ").append(blockerBlocked.getBlockeds().size())
				   .append(" thread(s) - ").append (endEmphasis());
			
			for (FThread blockedThread : blockerBlocked.getBlockeds()) {
				builder.append(escapeHtml(blockedThread.getName())).append(", ");	
			}
			
			builder.append(newLine());
			builder.append(newLine());
		}
		
		return builder;
	}	
	
	public StringBuilder toThreadStatesContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		String dumpId = String.valueOf(threadDumpId);
		return ThreadCountHTMLBuilder.toThreadStatesContent(result.getThreadStates(), dumpId, request);
	}
	

	/**
	 * Delegates with the dump's state groups and the real-runnable application threads taken from
	 * the stored result.
	 */
	public StringBuilder toPokerContent(int threadDumpId, ProblemPrinter pc) {
		AnalysisResult result = getResult(threadDumpId);
		String dumpId = String.valueOf(threadDumpId);
		return toRealRunnableContent(result.getThreadStates(), result.getRealRunnableAppThreads(), dumpId);
	}
	
	/**
	 * Compares the number of threads in the RUNNABLE group with the threads that are really
	 * running. For example, 40 runnable against 12 real gives "JVM has classified 40 threads ...
	 * But only 12 threads are really running". When the numbers match, a single sentence says they
	 * are all runnable. realRunnableThreads must not be null once the runnable count is above
	 * zero, and any exception yields "Failed to compute".
	 */
	public StringBuilder toRealRunnableContent(List<SameTypeThreads> threadStates, List<FThread> realRunnableThreads, String dumpId) {
		try {
			StringBuilder builder = new StringBuilder();
			int runnableThreadCount = 0;
			List<FThread> runnableThreads = ThreadUtil.getRunnableThreads(threadStates);
			if (runnableThreads != null) {
				runnableThreadCount = runnableThreads.size();
			}
			
			if (runnableThreadCount == 0) {
				builder.append("There are no threads in RUNNABLE state");
				return builder;
			}
			
			if (runnableThreadCount == realRunnableThreads.size()) {
				builder.append("<span class='alert_text'>" + realRunnableThreads.size() + " threads </span><a href=\"same-state-threads.jsp?state=real_runnable&dumpId=" + dumpId + "\">")
				   .append("are in RUNNABLE state</a>").append(newLine());	
			} 
			else {
				builder.append("JVM has classified <span class='alert_text'>" + runnableThreadCount + " threads </span> in RUNNABLE state. But only <span class='alert_text'>" + realRunnableThreads.size() + " threads </span><a href=\"same-state-threads.jsp?state=real_runnable&dumpId=" + dumpId + "\">");
				builder.append("are really running</a>").append(newLine());							
			}
			
			return builder;
			
		} catch (Exception e) {
			s_logger.error("Failed to compute: " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder("Failed to compute");
	}	
	
	
	public StringBuilder toAthleteContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return toAthleteContent(result, Integer.valueOf(threadDumpId), pc, request);
	}
	
	/**
	 * Builds the CPU-consuming threads table: one row per real-runnable application thread, plus
	 * one summary row for all real-runnable JVM threads. Dumps that carry top stats return
	 * NOT_REPORTED, and empty input returns NO_CPU_CONSUMING_METHODS; both are shared instances.
	 */
	public StringBuilder toAthleteContent(AnalysisResult result, Integer threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			List<String> selectedThreads = new ArrayList<String>();
			
			List<FThread> realRunnableAppThreads = result.getRealRunnableAppThreads();
			List<FThread> realRunnableJVMThreads = result.getRealRunnableJVMThreads();
			
			if (result.getThreadDump().isTopStatsPresent()) {
				return NOT_REPORTED;
			}
			
			if (((realRunnableAppThreads == null) || (realRunnableAppThreads.size() == 0)) 
					&& ((realRunnableJVMThreads == null) || (realRunnableJVMThreads.size() == 0))) {
				return NO_CPU_CONSUMING_METHODS;
			}
			
			int count = 0;
			StringBuilder builder = new StringBuilder("<table class='table'><tr><th width='20%'>Thread</th><th width='80%'>CPU consuming thread's stacktrace</th></tr>");
			if (realRunnableAppThreads != null) {
				for (FThread fThread : realRunnableAppThreads) {

					if (selectedThreads.contains(fThread.getNativeIdDecimal())) {
						continue;
					}
					
					count ++;
					StringBuilder resourceConsumption = Beautician.prettyResouceConsumption(fThread);
					// The break tag is prepended only when there is resource data, so that rows
					// without it don't get a blank line under the id.
					if (resourceConsumption.length() > 0) {
						resourceConsumption = new StringBuilder ("<br/>").append(resourceConsumption);
					}
					
					String anchor = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(fThread.uniqueId()) +
							"&dumpId=" + threadDumpId + ReportURL.ycParam(request) + "\" title=\"" + escapeHtml(fThread.getName()) + "\"" +
							" target=\"_blank\"><u>";					
					
					builder.append("<tr>")
					   .append("<td>").append(Beautician.prettyId(fThread)).append(resourceConsumption).append("</td>")
					   .append("<td>").append(Beautician.shortVersion(fThread.getStackTrace()) + "<br/><span style='font-size: 80%;'>See complete " + anchor + "stacktrace.</u></a></span>")
					   .append("</td>")
					   .append("</tr>");					
				}				
			}
			
			// JVM threads are collapsed into one row that links to their listing by the
			// REAL_RUNNABLE_JVM_THREADS state. This row adds one to count, however many JVM
			// threads it covers.
			if (realRunnableJVMThreads != null &&  realRunnableJVMThreads.size() > 0) {
				count++;
				String anchor = "<a href='same-state-threads.jsp?state=" + REAL_RUNNABLE_JVM_THREADS
						+ "&dumpId=" + threadDumpId + "" + ReportURL.ycParam(request) + "' target='_blank'><u>";
				
				// The plural "s" is added only for more than one thread, giving "1 JVM thread" but
				// "3 JVM threads".
				builder.append("<tr><td>").append(realRunnableJVMThreads.size() + " JVM thread" + (realRunnableJVMThreads.size() > 1 ? "s" : ""))
				.append("</td>").append("<td>").append("<span style='font-size: 90%;'>See complete " +  anchor + "stacktrace.</u></a></span>")
				  .append("</td></tr>");
			}
			
			builder.append("</table>");

			// count reflects rows actually written, so a table that only has its header falls back
			// to the "None" panel.
			if (count > 0) {
				return builder;
			}
			
			return NO_CPU_CONSUMING_METHODS;
		} catch (Exception e) {
			s_logger.error("Failed to compute: " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder("Failed to compute");	
	}
	
	/**
	 * Returns escaped names, each followed by a break tag, and skips null threads and names that
	 * StringUtil.isValid rejects. A null or empty list yields empty text.
	 */
	private String getThreadNames (List<FThread> threads) {
		StringBuilder builder = new StringBuilder();
		if (threads == null || threads.size() == 0) {
			return builder.toString();
		}
		
		for (FThread fThread : threads) {
			if (fThread == null || !StringUtil.isValid(fThread.getName())) {
				continue;
			}
			
			builder.append(escapeHtml(fThread.getName())).append("<br/>");
		}	
		
		return builder.toString();
	}

	/**
	 * Replaces the five HTML-special characters one at a time, so "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;". A null input returns null. Existing entities are escaped again, so
	 * "&lt;" becomes "&amp;lt;".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}

		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Passes the fixed REPORT_PATH to the two-argument overload and returns whatever that overload
	 * returns.
	 */
	@Override
	public String report(AnalysisResult result) {
		return report (result, REPORT_PATH);
	}
	
	@Override
	public String report(AnalysisResult result, String filePath) {
		return null;
	}		

	public StringBuilder toRepeatingStackTraceJson (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return toRepeatingStackTraceJson(result.getSameStackTraceObjects());
	}
	
	/**
	 * Emits one data point per displayed group, for example {y: 12, label: "stackTrace1", stack:
	 * "...", id: "4"},. Double quotes are removed and newlines become break tags so that the trace
	 * fits inside a one-line JavaScript string. Every point, including the last, ends with a
	 * comma. A null list or any exception returns an empty builder.
	 */
	public StringBuilder toRepeatingStackTraceJson (List<RepeatingStackTraceThreads> sameStackTraceObjects) {		
		try {
			StringBuilder builder = new StringBuilder();
			if (sameStackTraceObjects == null) {
				return builder;
			}
			
			float displayCount = getDisplayCount(sameStackTraceObjects.size());
			for (int counter = 0; counter < displayCount; counter++) {
				RepeatingStackTraceThreads sameStackTraceThreadsObj = sameStackTraceObjects.get(counter);
				List<FThread> threads = sameStackTraceThreadsObj.getThreads();
				
				String stackTraceString =  threads.get(0).getStackTrace() != null ? Beautician.shortVersion(threads.get(0).getStackTrace()): NO_CONTENT;
				stackTraceString = stackTraceString.replaceAll("\"", "");
				stackTraceString = stackTraceString.replace("\n", "<br/>");
				
				builder.append ("{y: " + threads.size() + ", label: \"" + "stackTrace" + (counter + 1) + "\", stack: \"" + stackTraceString + "\", id: \"" + sameStackTraceThreadsObj.getId() + "\"},");
			}
			
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to compute toRepeatingStackTraceJson() " + ExceptionUtil.getDetails(e));
		}
		
		return new StringBuilder();		
	}	
	
	/**
	 * Like the stack-trace version, but the label is the method name after
	 * ThreadUtil.trimmedMethodName, while the stack field carries the full method name.
	 */
	public StringBuilder toTopMethodsJson (List<SameTypeThreads> sameMethodThreads) {
		StringBuilder builder = new StringBuilder();
		if (sameMethodThreads == null) {
			return builder;
		}
		
		float displayCount = getDisplayCount(sameMethodThreads.size());
		for (int counter = 0; counter < displayCount; counter++) {
			SameTypeThreads sameMethodThreadsObj = sameMethodThreads.get(counter);
			List<FThread> threads = sameMethodThreadsObj.getThreads();
			String methodName = sameMethodThreadsObj.getType();		
			builder.append ("{y: " + threads.size() + ", label: \"" + ThreadUtil.trimmedMethodName(methodName) + "\", stack: \"" + methodName + "\", id: \"" + sameMethodThreadsObj.getId() + "\"},");
		}
		
		return builder;
	}
	
	/**
	 * Does a linear scan for the first group whose id equals the parsed id. An id that is not
	 * numeric throws NumberFormatException from Integer.valueOf, because nothing here catches it.
	 * A null list or an invalid id returns null.
	 */
	public RepeatingStackTraceThreads getRepeatingStackTraceThreads(List<RepeatingStackTraceThreads> sameStackTraceObjects, String sameStraceId) {
		if (sameStackTraceObjects == null || !StringUtil.isValid(sameStraceId)) {
			return null;
		}
		
		for (RepeatingStackTraceThreads sameStackTrace : sameStackTraceObjects) {
			if (sameStackTrace.getId().equals(Integer.valueOf(sameStraceId))) {
				return sameStackTrace;
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getRepeatingStackTraceThreads, but over method groups. It returns the first
	 * match, and a non-numeric id throws.
	 */
	public SameTypeThreads getSameMethodThreads(List<SameTypeThreads> sameMethodThreadsObjects, String id) {
		if (sameMethodThreadsObjects == null || !StringUtil.isValid(id)) {
			return null;
		}
		
		for (SameTypeThreads sameMethodThreads : sameMethodThreadsObjects) {
			if (sameMethodThreads.getId().equals(Integer.valueOf(id))) {
				return sameMethodThreads;
			}
		}
		
		return null;
	}
	
	/**
	 * Wraps toBlockedFinalizerContent in an h3 heading and closes it with a line break and a
	 * horizontal rule.
	 */
	public String toBlockedFinalizerText(List<FThread> blockedFinalizerBranch) {
		StringBuilder builder = new StringBuilder("<h3>Finalizer Thread Blocked</h3>");
		builder.append(toBlockedFinalizerContent(blockedFinalizerBranch));
		builder.append("<br/>");
		builder.append("<hr/>");
		return builder.toString();
	}		
	
	/**
	 * Builds the same tree script as the TRANSITIVE_HTML_NODE constants, with the JSON URL
	 * inserted. Every "chart1" is then renamed to the given chart name, so that several trees can
	 * share one page without clashing JavaScript variables. Finally $HEIGHT$ is filled in from the
	 * node count; for example, chart "c2" with 150 nodes gets height 1000.
	 */
	public String buildTransitiveNodeString (String chart, String url, int totalNodeCount) {
		StringBuilder builder = new StringBuilder ();
		
		builder.append ("<script> \n"
				+ " \n"
				+ "var width = 960, \n"
				+ "    height = $HEIGHT$; \n"
				+ " \n"
				+ "var tree = d3.layout.tree() \n"
				+ "    .size([height, width - 160]); \n"
				+ " \n"
				+ "var diagonal = d3.svg.diagonal() \n"
				+ "    .projection(function(d) { return [d.y, d.x]; }); \n"
				+ " \n"
				+ "var chart1 = d3.select(\"body\").append(\"svg\") \n"
				+ "    .attr(\"width\", width) \n"
				+ "    .attr(\"height\", height) \n"
				+ "  .append(\"g\") \n"
				+ "    .attr(\"transform\", \"translate(40,0)\"); \n"
				+ " \n"
				+ "d3.json(\"");
		
		builder.append(url);		
		builder.append("\", function(error, json) { \n"
				+ "  var nodes = tree.nodes(json), \n"
				+ "      links = tree.links(nodes); \n"
				+ " \n"
				+ "  var link = chart1.selectAll(\"path.link\") \n"
				+ "      .data(links) \n"
				+ "    .enter().append(\"path\") \n"
				+ "      .attr(\"class\", \"link\") \n"
				+ "      .attr(\"d\", diagonal); \n"
				+ " \n"
				+ "  var node = chart1.selectAll(\"g.node\") \n"
				+ "      .data(nodes) \n"
				+ "    .enter().append(\"g\") \n"
				+ "      .attr(\"class\", \"node\") \n"
				+ "      .attr(\"transform\", function(d) { return \"translate(\" + d.y + \",\" + d.x + \")\"; }) \n"
				+ " \n"
				+ "  node.append(\"circle\") \n"
				+ "      .attr(\"r\", 4.5); \n"
				+ " \n"
				+ "  node.append(\"text\") \n"
				+ "      .attr(\"dx\", function(d) { return d.children ? -8 : 8; }) \n"
				+ "      .attr(\"dy\", 3) \n"
				+ "      .attr(\"text-anchor\", function(d) { return d.children ? \"end\" : \"start\"; }) \n"
				+ "      .text(function(d) { return d.name; }); \n"
				+ "}); \n"
				+ " \n"
				+ "d3.select(self.frameElement).style(\"height\", height + \"px\"); \n"
				+ " \n"
				+ "</script>\n");		
		
		String result = builder.toString().replace("chart1", chart);
		String height = determineHeightBasedOnNodeCount(totalNodeCount);
		return result.replace("$HEIGHT$", height);
	}
	
	
	/**
	 * Maps node counts to pixel heights by strict upper bounds. 19 gives 200, 20 gives 500, 249
	 * gives 1000, 499 gives 2000, 600 gives 6000, 1000 gives 4000, and 2000 or more gives 5000.
	 */
	public static String determineHeightBasedOnNodeCount (int totalNodeCount) {
		if (totalNodeCount < 20) {
			return "200";
		}
		
		if (totalNodeCount < 100) {
			return "500";
		}
		
		if (totalNodeCount < 250) {
			return "1000"; 
		}
		
		if (totalNodeCount < 500) {
			return "2000";
		}			
			
		if (totalNodeCount < 750) {
			return "6000";
		}			
		
		if (totalNodeCount < 2000) {
			return "4000";
		}	
		
		return "5000";
	}
	
	public Map<String, List<String>> buildTransitiveNodes(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return buildTransitiveNodes(result.getTransitiveLocks(), String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * For each transitive-lock root, pairs a graph page URL with two strings: the "lock is
	 * blocking N threads" text and the traffic-jam problem markup. The LinkedHashMap keeps the
	 * roots in input order, and a repeated URL replaces the earlier entry. The first value from
	 * nodeCount is shown as the blocked count, and the second is passed as the graph's
	 * threadCount. An exception is logged and returns the entries built so far.
	 */
	public Map<String, List<String>> buildTransitiveNodes(List<Node<FThread>> transitiveLocks, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<String, List<String>>();
		
		try {
			if (transitiveLocks == null || transitiveLocks.size() == 0) {  
				return content;
			}		
			
			int counter = 0;		
			for (Node<FThread> node : transitiveLocks) {
				Lock lock = getContendingLock(node);
				Pair<Integer, Integer> nodeCount = ThreadUtil.nodeCount(node);
				int blockedThreadCount = nodeCount.el0;
				int graphThreadCount = nodeCount.el1;
				String threadString = " threads";
				String threadStringText = " threads are";
				if (blockedThreadCount == 1) {
					threadString = " thread";
					threadStringText = " thread is";
				}				
				
				// A count of 1 switches both the main text and the problem sentence to singular
				// wording.
				StringBuilder mainText = new StringBuilder("<b>" + escapeHtml(lock.getLockDetails()) + "</b> is blocking " + blockedThreadCount + threadString +".");
				FThread blockingThread = node.getEntity(); 
				
				String hyperlink = "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(blockingThread.uniqueId()) + "&"
							 	+ "pc&" 
								+ "dumpId=" + dumpId + "&"													    	
								+ "graph=true"					
								+ ReportURL.ycParam(request)
								+ "\" target=\"_blank\" title=\"" 
								+ escapeHtml(blockingThread.getSmartName()) + "\"> <u>stack trace</u></a>";					
				
				ProblemCountDescription pcDescription = PCDescriptionFactory.buildTrafficJamDescription(blockingThread, blockedThreadCount, threadStringText, hyperlink, pc);
				
				StringBuilder brillianceButton = new StringBuilder (pc.addProblemCount(pcDescription));
				
				List<String> texts  = new ArrayList<String>(3);
				texts.add(mainText.toString());
				texts.add(brillianceButton.toString());
				String pageURL = "transitive-graph-body.jsp?" 
						+ "nId=" + node.getId() + "&" 
						+ "dumpId=" + dumpId  + "&"
						+ "threadCount=" + graphThreadCount + "&"
						+ "tId=" + blockingThread.uniqueId();
				
				
				content.put(pageURL, texts);
			}			
			
			
		} catch (Exception e) {
			s_logger.error("Failed to build Transitive Nodes: " + ExceptionUtil.getDetails(e));
		}
		
		return content;
		
	}
	
	// the lock held by the root thread that its first blocked child is waiting on
	public static Lock getContendingLock (Node<FThread> rootNode) {
		FThread rootBlockerThread = rootNode.getEntity();
		List<Lock> heldLocks = rootBlockerThread.getHeldLocks(); 
		
		List<Lock> waitingLocks = rootNode.getChildNodes().get(0).getEntity().getWaitingLocks();   
		for (Lock lock : heldLocks) {
			if (waitingLocks.contains(lock)) {
				return lock;
			}
		}
		
		return null;		
	}
	
	public String threadStatesColorset (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return threadStatesColorset(result.getThreadStates());		
	}
	
	/**
	 * Returns one quoted CanvasJS colour for a single state. A null state gets the same colour as
	 * UNABLE_DETERMINE. The state goes through fromString(toString()), so it is matched by its
	 * text form.
	 */
	public static String threadStateColor (ThreadState threadState) {
		StringBuilder builder = new StringBuilder();
		if (threadState == null) {
			builder.append("\"#98AC00\"");	
			return builder.toString();
		}
		
		switch (ThreadState.fromString(threadState.toString())) {
		case BLOCKED:
			builder.append("\"#D9534F\"");
			break;
	
		case RUNNABLE:
			builder.append("\"#00A99D\"");
			break;

		case WAITING:
			builder.append("\"#E28E41\"");
			break;
			                  
		case TIMED_WAITING:
			builder.append("\"#337ab7\"");
			break;	
		case NEW:
			builder.append("\"#28bacb\"");
			break;	
		case TERMINATED:
			builder.append("\"#191970\"");
			break;	
			
		case IN_NATIVE:
			builder.append("\"#ff9900\"");
			break;				
			
		case UNABLE_DETERMINE:
			builder.append("\"#98AC00\"");	
			break;	
		}				
		
		return builder.toString();
	}
	
	/**
	 * Walks the same list as threadStatesJSON, in the same order, so colour i belongs to data
	 * point i. A null or empty list returns empty text, and a state outside the listed cases adds
	 * no colour.
	 */
	public static String threadStatesColorset (List<SameTypeThreads> threadStates) {
		StringBuilder builder = new StringBuilder();
		if (threadStates == null || threadStates.size() == 0) {
			return builder.toString();
		}
		
		builder.append ("CanvasJS.addColorSet(\"colorset-portfolio\", [");
		Iterator<SameTypeThreads> iterator = threadStates.iterator();
		while (iterator.hasNext()) {
			SameTypeThreads sameTypeThreads  = iterator.next();
			List<FThread> stateThreads = sameTypeThreads.getThreads();
			String threadState = sameTypeThreads.getType();
			switch (ThreadState.fromString(threadState)) {
				case BLOCKED:
					builder.append ("\"#D9534F\",");
					break;
			
				case RUNNABLE:
					builder.append ("\"#1AA89C\",");
					break;
		
				case WAITING:
					builder.append ("\"#E28E41\",");
					break;
					                
				case TIMED_WAITING:
					builder.append ("\"#337AB7\",");
					break;	
				case NEW:
					builder.append ("\"#28bacb\",");
					break;	
				case TERMINATED:
					builder.append ("\"#191970\",");
					break;	
					
				case IN_NATIVE:
					builder.append ("\"#ff9900\",");
					break;				
					
				case UNABLE_DETERMINE:
					builder.append ("\"#98AC00\",");
					break;				
			}
		}
		
		builder.append ("]); ");
		return builder.toString();
	}
	
	public String threadStatesJSON (int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);
		return threadStatesJSON(result.getThreadStates(), Boolean.FALSE);
	}
	
	/**
	 * Emits one CanvasJS point per group, with the state as both legend text and label. For thread
	 * groups y is the raw count; otherwise it is the group's rounded share of the total. For
	 * example, groups of 30 and 10 give 75 and 25. Rounding can make the shares miss 100: three
	 * groups of 1 give 33 each. Any exception is logged and returns empty text.
	 */
	public static String threadStatesJSON(List<SameTypeThreads> threadStates, boolean isThreadGroup) {
		try {
			StringBuilder builder = new StringBuilder();
			if (threadStates == null || threadStates.size() == 0) {
				return builder.toString();
			}
			
			int total = getTotalThreadsCount(threadStates);
			String largestState = getLargestThreadType(threadStates);
			Iterator<SameTypeThreads> iterator = threadStates.iterator();
			while (iterator.hasNext()) {
				SameTypeThreads sameTypeThreads  = iterator.next();
				List<FThread> stateThreads = sameTypeThreads.getThreads();
				String threadState = sameTypeThreads.getType();
				String sliced = (sameTypeThreads.getType().equals(largestState)) ? "exploded: true," : NO_CONTENT; 
				if (!isThreadGroup) {
					builder.append (" { y: " + getPercentage(stateThreads.size(), total) + ", legendText: \"" + threadState  +"\", label: \"" + threadState + "\"}, ");
				} else {
					builder.append (" { y: " + stateThreads.size() + ", legendText: \"" + threadState  +"\", label: \"" + threadState + "\"}, ");
				}
			}
			
			return builder.toString();			
		} catch (Exception e) {
			s_logger.error("Failed to build threadStatesJSON: " + ExceptionUtil.getDetails(e));
		}
		
		return new String();		
	}	

	/**
	 * Divides as float and then rounds. A zero total gives 0 for 0/0, because Math.round(NaN) is
	 * 0, and Integer.MAX_VALUE for n > 0, because positive infinity rounds to the largest int.
	 */
	public static int getPercentage(int n, int total) {
		float proportion = ((float) n) / ((float) total);
		return (int)(Math.round(proportion * 100));
	}
	
	/**
	 * Divides as double, so Math.round returns a long before the int cast. With a zero total and n
	 * > 0 that long is Long.MAX_VALUE, and the cast turns it into -1.
	 */
	public static int getPercentage(long n, long total) {
		double proportion = ((double) n) / ((double) total);
		return (int)Math.round(proportion * 100);
	}	
	
	/**
	 * Passes the percentage unrounded, for example 33.33... for 1 of 3, to
	 * DataFormatter.decimalFormat, which does the formatting.
	 */
	public static float getPercentageFloat(int n, int total) {
		float proportion = ((float) n) / ((float) total);
		return DataFormatter.decimalFormat(proportion * 100);
	}
	
	/**
	 * The long arguments are divided as float, not double, so very large counts lose precision
	 * before the multiplication.
	 */
	public static float getPercentageFloat(long n, long total) {
		float proportion = ((float) n) / ((float) total);
		return DataFormatter.decimalFormat(proportion * 100);
	}
	
	/**
	 * Sums the group sizes and skips null groups; a null list counts as 0 threads.
	 */
	public static int getTotalThreadsCount(List<SameTypeThreads> threadStates) {
		if( threadStates == null) {
			return 0;
		}
		
		int total = 0;
		Iterator<SameTypeThreads> iterator = threadStates.iterator();
		while (iterator.hasNext()) {
			SameTypeThreads sameTypeThreads  = iterator.next();
			if (sameTypeThreads == null) {
				continue;
			}
			
			total += sameTypeThreads.getThreads().size();
		}		
		
		return total;
	}
	
	/**
	 * Returns the first group's type. It is the largest only if the list is already ordered
	 * largest first, and empty input gives empty text.
	 */
	public static String getLargestThreadType(List<SameTypeThreads> threadStates) {
		if (threadStates == null || threadStates.size() == 0) {
			return NO_CONTENT;
		}
		
		return threadStates.get(0).getType();
	}		
	
	public static String newLine() {
		return NEW_LINE;
	}	
	
	/**
	 * The "strong" pair wraps text in a pre block, while the "emphasis" pair below uses bold tags.
	 */
	public String endStrong() {
		return "</pre>";
	}	
	
	public String startStrong() {
		return "<pre>";
	}		
	
	public String endEmphasis() {
		return "</b>";
	}	
	
	public String startEmphasis() {
		return "<b>";
	}	
	
	/**
	 * The warning icon's tooltip reads "potential suspect." followed by EXAMINE_ST, and its alt
	 * text is SUSPECT_PROBLEM.
	 */
	public static String warning() {
		return  " <img src=\"assets/images/warning.png\" title=\"potential suspect. " + EXAMINE_ST + "\" alt=\"" + SUSPECT_PROBLEM + "\" width=\"32\" height=\"32\" style=\"display:inline;margin:-5px 0px -5px 0px;\">";
	}
	
	/**
	 * The danger icon is an animated image whose tooltip joins SERIOUS_PROBLEM and EXAMINE_ST.
	 */
	public static String danger() {
		return "<img src=\"assets/images/fire-anim.gif\" title=\"" + SERIOUS_PROBLEM + EXAMINE_ST + "\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;margin:-5px 0px -5px 0px;\">";		
	}

}
