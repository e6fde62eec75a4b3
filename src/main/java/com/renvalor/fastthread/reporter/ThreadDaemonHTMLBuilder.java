/*
 * Renders the daemon versus non-daemon split of one dump's threads as HTML link boxes, pie-chart
 * data points, and a matching chart color set. Each method reads SameTypeThreads groups whose type
 * is the text "true" for daemon threads; any other type counts as non-daemon. threadDaemonJSON and
 * threadDaemonColorset emit one entry per group in list order, so passing them the same list keeps
 * each slice paired with its color.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDaemonHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(ThreadDaemonHTMLBuilder.class);

	public static final String DAEMON = "daemon";
	public static final String NON_DAEMON = "non-daemon";

	/**
	 * True only when there are at least two daemon-status groups; null, empty or a single group
	 * gives false.
	 */
	public static boolean daemonStatusExist(AnalysisResult result) {
		List<SameTypeThreads> threadsDaemonStatus = result.getThreadsDaemonStatus();
		if (threadsDaemonStatus == null || (threadsDaemonStatus != null && threadsDaemonStatus.size() <= 1)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * One box per group, linking to the same-state-threads page with the daemon or non-daemon
	 * constant as state. An empty builder is returned when there are no groups or on failure.
	 */
	public static StringBuilder toDaemonStatusContent(AnalysisResult result,Integer dumpId,HttpServletRequest request) {
		try {
			List<SameTypeThreads> threadsDaemonStatus = result.getThreadsDaemonStatus();
			String daemon_img = "assets/ft-img/daemon.png";
			String nonDaemon_img = "assets/ft-img/non-daemon.png";
			StringBuilder builder = new StringBuilder();
			if (threadsDaemonStatus == null || threadsDaemonStatus.size() == 0) {
				return builder;
			}
			for (SameTypeThreads sameTypeThreads : threadsDaemonStatus) {
				if (sameTypeThreads.getType().equals("true")) {
					String anchorTag = "<a href='same-state-threads.jsp?state="+ DAEMON + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "' target='_blank'>";
					builder.append(buildBox(anchorTag,"panel#F6E9DE",daemon_img,sameTypeThreads.getThreads().size(),"DAEMON","E18D41"));
				} else {
					String anchorTag = "<a href='same-state-threads.jsp?state="+ NON_DAEMON + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "' target='_blank'>";
					builder.append(buildBox(anchorTag,"panel#E5F5F5",nonDaemon_img,sameTypeThreads.getThreads().size(),"NON-DAEMON","00A6A6"));
				}
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to build toDaemonStatusContent(): "+ ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	// displayType is "<panel class>#<background color>", e.g. "panel#F6E9DE"
	public static StringBuilder buildBox(String anchorTag,String displayType,String imageType,int size,String displayText,String linkColor){
		StringBuilder builder = new StringBuilder();
		builder.append("<div class='row'>" + anchorTag + "<div class='" + displayType.substring(0, 5) + " new-panel'><div class=''><div class='row'><div class='col-xs-4'><div class='ft-huge text-center'>" + size +"</div><div class='panel-thread-state text-center'>" + displayText + "</div><div class='panel-new-footer text-center' style='background: #" + displayType.substring(6, displayType.length()) + ";'><span style='color:#" + linkColor + "'>View Details</span></div></div><div class='col-xs-4'></div><div class='col-xs-4'><div class='icon-bg' style='background: #" + displayType.substring(6, displayType.length()) +";'><img style='height:52px; width:52px; position: relative;' src='" + imageType +"'></div></div></div></div></div></a></div>");
		return builder;
	}
	

	/**
	 * Pie data points, one per group, each y being that group's share of all threads as computed
	 * by FastThreadHTMLReporter.getPercentageFloat. For 30 daemon threads out of 120, that is the
	 * share 30 of 120.
	 */
	public static String threadDaemonJSON(
			List<SameTypeThreads> threadStates) {
		StringBuilder builder = new StringBuilder();
		try{
			if (threadStates == null || threadStates.size() == 0) {
				return builder.toString();
			}
			int total = FastThreadHTMLReporter.getTotalThreadsCount(threadStates);
			String largestState = FastThreadHTMLReporter.getLargestThreadType(threadStates);
			for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
				SameTypeThreads sameTypeThreads = iterator.next();
					List<FThread> stateThreads = sameTypeThreads.getThreads();
					String threadState = (sameTypeThreads.getType().equals("true"))?"daemon":"non-daemon";
					boolean exploded = sameTypeThreads.getType().equals(largestState);
					builder.append(" { y: " + FastThreadHTMLReporter.getPercentageFloat(stateThreads.size(),total)  + ", legendText: \""+ threadState + "\", label: \"" + threadState + "\"}, ");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build daemon JSON: "+ ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	/**
	 * Registers a chart color set named colorset-daemon with one entry per group: COLORS[0] for
	 * the "true" group, COLORS[1] otherwise. On failure a fixed two-color set is returned instead,
	 * so the chart still has colors.
	 */
	public static String threadDaemonColorset(List<SameTypeThreads> threadsDaemonStatus) {
		try{
			StringBuilder builder = new StringBuilder();
			if (threadsDaemonStatus == null || threadsDaemonStatus.size() == 0) {
				return builder.toString();
			}
			builder.append("CanvasJS.addColorSet(\"colorset-daemon\", [");
			for (SameTypeThreads sameTypeThreads : threadsDaemonStatus) {
				if (sameTypeThreads.getType().equals("true")) {
					builder.append("\""+ ThreadGroupHTMLBuilder.COLORS[0]+"\",");
				} else {
					builder.append("\""+ ThreadGroupHTMLBuilder.COLORS[1]+"\",");
				}
			}
			builder.append("]); ");
			return builder.toString();
		}catch(Exception e) {
			s_logger.error("Failed to build threadDaemonColorset(): "+ ExceptionUtil.getDetails(e));
			return "CanvasJS.addColorSet(\"colorset-daemon\", [\"#337AB7\",\"#757575\"]);";
		}
		
		
	}
}
