/*
 * Fills two report outputs from one heap analysis: a web response and an optional JSON API
 * response, both read from a HeapHTMLBuilders wrapped around the heap statistics. buildResponse
 * fills the heap statistics and one section directly, then queues the other report sections as
 * jobs and runs them on a thread pool with a timeout. After that it copies the reference-chain
 * summaries and an HTML list of problems onto the web response. Each job gets the same
 * webResponse, apiResponse, builders, problem report and request. The other static helpers format
 * a timestamp, duplicate-type table rows, a bad-container check and the heap-size recommendation.
 * Each one logs its own exceptions and returns null, "None" or false rather than throwing.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.JsonBuilderSuper;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.jobs.BoxedRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicatePrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateStringsRBJob;
import com.renvalor.heaphero.reporter.jobs.FinalizationRBJob;
import com.renvalor.heaphero.reporter.jobs.ICollectionsRBJob;
import com.renvalor.heaphero.reporter.jobs.IObjectArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.IPrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeClassesRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.ObjectsHeaderRBJob;
import com.renvalor.heaphero.reporter.jobs.OthersSectionRBJob;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimedWebResponseBuilder {

	private static final Logger s_logger = LogManager.getLogger(TimedWebResponseBuilder.class);

	public static final String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss";

	/**
	 * Timeout passed to executeJobs for the whole batch of queued section jobs.
	 */
	public static final long TIMEOUT_PERIOD = 900000L;
	public static final long FINAL_OBJECT_CLUSTER_TIMEOUT_PERIOD = 840000L;

	public static final String UL_START = "<ul>";
	public static final String UL_END = "</ul>";
	public static final String OL_START = "<ol>";
	/**
	 * Appended after each problem line in buildProblemStatements, so every problem starts on its
	 * own line.
	 */
	public static final String BREAK = "<br/>";

	public static void buildResponse(HeapStats hs, ProblemPrinter rcaReport, HttpServletRequest request,
			ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {

		// Created outside the try so the finally block can shut it down whether building succeeds
		// or throws.
		FastThreadExecutor executor = new FastThreadExecutor("HDWorker", 15, 15, 100);
		try {
			// One builder set over the heap stats, shared by every section built below, whether
			// direct or queued.
			HeapHTMLBuilders heapHTMLBuilders = new HeapHTMLBuilders(hs);

			List<Job> jobs = new ArrayList<Job>();
			// Runs on the calling thread before any job is queued, so the heap statistics are set
			// even if a later section fails.
			buildHeapStatistics(webResponse, apiResponse, heapHTMLBuilders, request);
			s_logger.error("TimedWeb Heap Stats computed");

			jobs.add(new LargeClassesRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb Large class built");

			// runs synchronously, before the queued jobs are executed
			new LargeObjectsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request).call();
			s_logger.info("TimedWeb Large object built");

			jobs.add(new ObjectsHeaderRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb ObjectHeaderSize built");
			jobs.add(new DuplicateStringsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb DuplicateString built");
			jobs.add(new ICollectionsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb ICollections built");
			jobs.add(new IObjectArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb IObjectArrays built");
			jobs.add(new IPrimitiveArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb IPrimitiveArrays built");
			jobs.add(new BoxedRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb BoxedNumbers built");
			jobs.add(new DuplicateObjectsRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb DuplicateObject built");
			jobs.add(new DuplicatePrimitiveArraysRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb DuplicatePrimitiveArrays built");
			jobs.add(new FinalizationRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb Finalization built");

			jobs.add(new OthersSectionRBJob(webResponse, apiResponse, heapHTMLBuilders, rcaReport, request));
			s_logger.info("TimedWeb Others section built");

			// Also runs on the calling thread, before the queued jobs start.
			buildRecommendations(apiResponse, heapHTMLBuilders);
			s_logger.info("TimedWeb Recommendations built");

			// Only here do the queued section jobs run, on the pool and bounded by TIMEOUT_PERIOD;
			// each add above only queued a job.
			executor.executeJobs(jobs, TIMEOUT_PERIOD);
			s_logger.info("TimedWeb Jobs executed");
			// Read only after executeJobs returns.
			webResponse.summariesMap = heapHTMLBuilders.refChainHB.summariesMap;
			webResponse.problems = buildProblemStatements(rcaReport);
			s_logger.info("TimedWeb Web response built");
		} catch (Exception e) {
			s_logger.error("TimedWeb: Failed to buildResponse : " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs on both success and failure, so the pool's threads do not outlive this call.
			executor.shutdown();
		}
	}

	/**
	 * Maps the problem report with HEADER descriptions and emits one warning-icon line per
	 * problem, each ending in BREAK; two problems give two such lines. Returns null when there are
	 * no problems or mapping fails.
	 */
	public static String buildProblemStatements(ProblemPrinter rcaReport) {

		try {
			StringBuilder content = new StringBuilder();
			List<Problem> problems = ThreadDumpAPIResponseBuilder.mapProblemPrinter(rcaReport,
					ProblemCountDescriptionType.HEADER);
			if (problems == null || problems.size() == 0) {
				return null;
			}
			for (Problem problem : problems) {
				content.append("<i class='fa fa-exclamation-triangle fa-2x' style='color:#FB4D2A;'></i> ")
						.append(problem.getDescription()).append(BREAK);
			}
			return content.toString();

		} catch (Exception e) {
			s_logger.error("Failed to build problems: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String buildTimeStamp() {
		try {
			// A new SimpleDateFormat is made on each call because that class is not thread-safe;
			// the current time is formatted with DATE_FORMAT, and null is returned on failure.
			Calendar currentTime = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			return dateFormat.format(currentTime.getTime());
		} catch (Exception e) {
			s_logger.error("Failed to build timestamp: " + ExceptionUtil.getDetails(e));
		}
		return null;

	}

	/**
	 * The web part runs first, and each part has its own try, so a failure in one does not stop
	 * the other.
	 */
	public static void buildHeapStatistics(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {

		buildHeapStatisticsWeb(webResponse, heapHtmlBuilder, request);
		buildHeapStatisticsAPI(apiResponse, heapHtmlBuilder);
	}

	public static void buildHeapStatisticsWeb(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder,
			HttpServletRequest request) {

		try {

			webResponse.heapStatsResponse.totalCount = heapHtmlBuilder.statsHB.heapSize();
			webResponse.heapStatsResponse.objectCount = heapHtmlBuilder.statsHB.objectCount();
			webResponse.heapStatsResponse.classCount = heapHtmlBuilder.statsHB.classCount();
			webResponse.heapStatsResponse.threadCount = heapHtmlBuilder.statsHB.threadCount();
			webResponse.heapStatsResponse.wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();

			// Unlike the fields above, this JSON output also depends on the incoming request.
			webResponse.heapStatsResponse.wastedMemoryJSON = heapHtmlBuilder.statsHB.toWastedMemoryJSON(request);

		} catch (Exception e) {
			s_logger.error("Failed to build heap statistics response : " + ExceptionUtil.getDetails(e));
		}
	}

	public static void buildHeapStatisticsAPI(HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder) {
		try {

			// With no API response, nothing is computed and the web fields set elsewhere are
			// unaffected.
			if (apiResponse == null) {
				return;
			}
			String totalSize = heapHtmlBuilder.statsHB.heapSize();
			String objectCount = heapHtmlBuilder.statsHB.objectCount();
			String classCount = heapHtmlBuilder.statsHB.classCount();
			String wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();
			// Assumes the text has the form "<size> <percent>", for example "12.5mb (3.4%)". That
			// gives a size of "12.5mb" and a percentage of "3.4%" once the brackets are stripped.
			// With no space, index 1 throws and none of the API fields are set.
			String wastedMemorySize = wastedMemory.split(" ")[0];
			String wastedMemoryPercentage = wastedMemory.split(" ")[1].replaceAll("[\\[\\](){}]", "");

			apiResponse.setTotalSize(totalSize);
			apiResponse.setObjectCount(objectCount);
			apiResponse.setClassCount(classCount);
			// The thread count comes from JsonBuilderSuper, not from statsHB.threadCount as on the
			// web side.
			apiResponse.setThreadCount(JsonBuilderSuper.getThreadCount(heapHtmlBuilder));
			apiResponse.setWastedMemorySize(wastedMemorySize);
			apiResponse.setWastedMemoryPercentage(wastedMemoryPercentage);

		} catch (Exception e) {
			s_logger.error("Failed to build heap statistics api response : " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * True only when at least one bad container passes generator.minReportedSize. An empty result
	 * or any exception gives false, and the Boolean constants are unboxed to the primitive return
	 * type.
	 */
	public static boolean isHistogram(BadContainerStats stats, ReportGenerator generator) {
		try {
			// filtering top bad containers
			BadContainerStats.BadContainerRec[] topBCs = stats.topBadContainers(generator.minReportedSize);

			if (topBCs.length <= 0) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;

		} catch (Exception e) {
			s_logger.error("Failed to compute isHistogram: " + ExceptionUtil.getDetails(e));

		}

		return Boolean.FALSE;

	}

	/**
	 * Builds one HTML table row per duplicate type with four cells: the class name, a progress bar
	 * whose width and label are the percentage text, the overhead size, and the number of
	 * duplicate objects. The same "None" is returned for a null or empty list and for a failure,
	 * so callers cannot tell those cases apart.
	 */
	public static String buildDuplicateTypesHistogram(List<DupObjStats.DupObjType> dots, ReportGenerator generator) {
		try {

			if (dots == null || dots.size() == 0) {
				return "None";
			}

			// US locale, so counts use comma grouping whatever the server locale is.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			StringBuilder builder = new StringBuilder();

			for (DupObjStats.DupObjType dot : dots) {
				String size = BytesFormatter.toStringInputInBytes(dot.ovhd);
				double percentage = generator.f.percentDouble(dot.ovhd);
				String percentageText = generator.f.percentText(dot.ovhd);
				builder.append("<tr class=\"item\">").append("<td>").append(dot.objClazz.humanFriendlyName)
						.append("</td>")
						.append("<td style=\"padding:2px;margin:0px;\">"
								+ "<div class=\"progress\">"
								+ "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
								+ percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" " + "style=\"width:"
								+ percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div>"
								+ "</div>" + "</td>")
						.append("<td>").append(size).append("</td>").append("<td>")
						.append(nf.format(dot.nObjs - dot.nUniqObjs)).append("</td>").append("</tr>");
			}

			return builder.toString();

		} catch (Exception e) {

			s_logger.error("Failed to build Duplicate Types: " + ExceptionUtil.getDetails(e));

		}
		return "None";
	}

	/**
	 * Copies the heap-size recommendation from statsHB onto the API response. If statsHB is
	 * missing, the method returns early and the recommendation is left unset.
	 */
	public static void buildRecommendations(HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder) {

		try {
			if (heapHtmlBuilder.statsHB == null) {
				return;
			}
			apiResponse.setHeapSizeRecommendation(heapHtmlBuilder.statsHB.heapSizeConfig());
		} catch (Exception e) {
			s_logger.error("Failed to build heap size recommendation - " + ExceptionUtil.getDetails(e));
		}

	}

}
