/*
 * Renders netstat analysis maps as HTML table rows and as chart data-point strings. The two row
 * builders take either name-to-count maps or HostState-to-count maps and escape each text cell.
 * Both fall back to a single No Data Found row on null, empty or failing input. buildNetStatJSON
 * reuses DashboardRecentHTMLBuilder.sortByDesc to keep the five largest counts plus an Others
 * bucket, coloured from COLOR_PALETTE, while buildNetStatHostStateJSON lists at most ten host
 * states in map order. Both chart builders return an empty string when there is nothing to plot or
 * building fails.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class responsible to build Network Stats Graphs, Tables.
 *
 */
public class NetworkHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(NetworkHTMLBuilder.class);
	
	/**
	 * Colors used for the graph labels.
	 */
	public static final String[] COLOR_PALETTE = {"#46850E", "#72C02C", "#ACDA82", "#F2E657", "#C8B946", "#98863D", "#5CA31D", "#DDD04F", "#AD9E52", "#8FCD57"};
	
	/**
	 * 
	 * @param netStatResult
	 * @return HTML Table rows 
	 */
	public static String buildNetStatTableRows(Map<String, Integer> netStatResult) {
		// Null and empty maps both yield the placeholder row instead of an empty table body.
		if(netStatResult == null || netStatResult.isEmpty()) {
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		StringBuilder netStatTableRows = new StringBuilder();	
		try {
			for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
				// Each entry makes one row, with the escaped key in the first cell and the count
				// in the second, in the map's iteration order.
				netStatTableRows.append("<tr class=\"item\"> \n")
				.append("<td class=\"g-bg-grey g-py-20\">").append(escapeHtml(stat.getKey())).append("</td>")
				.append("<td class=\"g-py-20\">").append(stat.getValue()).append("</td>")
				.append("</tr>");
			}
		}catch (Exception e) {
			s_logger.error("Failed to build NetStat table rows: " + ExceptionUtil.getDetails(e));
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		return netStatTableRows.toString();
	}
	
	/**
	 * Uses the same five-character entity escaping as DashboardRecentHTMLBuilder, e.g. a&b becomes
	 * a&amp;b. A null host or state prints as the text null.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 
	 * @param netStatHostState
	 * @return HTML table rows
	 */
	public static String buildNetStatHostStateTableRows(Map<HostState, Integer> netStatHostState) {
		if(netStatHostState == null || netStatHostState.isEmpty()) {
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		StringBuilder netStatHostStateTableRows = new StringBuilder();
		try {	
			for (Map.Entry<HostState, Integer> stat : netStatHostState.entrySet()) {
				// Each row has three cells: host, state and count. A null HostState key throws,
				// and the whole table then falls back to the placeholder row.
				netStatHostStateTableRows.append("<tr class=\"item\"> \n")
				.append("<td  class=\"g-bg-grey g-py-20\">").append(escapeHtml(stat.getKey().getHost())).append("</td>")
				.append("<td  class=\"g-py-20\">").append(escapeHtml(stat.getKey().getState())).append("</td>")
				.append("<td  class=\"g-py-20\">").append(stat.getValue()).append("</td>") 
				.append("</tr>");
			}
		}catch (Exception e) {
			s_logger.error("Failed to build Host-States table rows: " + ExceptionUtil.getDetails(e));
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		return netStatHostStateTableRows.toString();
	}
	
	
	/**
	 * 
	 * @param netStatResult
	 * @return JS data points which will generate graph
	 */
	public static String buildNetStatJSON(Map<String, Integer> netStatResult) {
		
		if(netStatResult == null || netStatResult.isEmpty()) {
			return new String();
		}
		StringBuilder JSONBuilder = new StringBuilder();
		int count = 0;
		int otherstatCount = 0; 
		// Sorting largest first before the loop makes the first five entries the top five.
		netStatResult = DashboardRecentHTMLBuilder.sortByDesc(netStatResult); 
		try {
			for (Map.Entry<String, Integer> stat : netStatResult.entrySet() ) {
				// count is incremented before the test, so entries 1 to 5 take colours 0 to 4 and
				// later entries only add to the Others total. Values 40,30,20,10,5,3,1 give five
				// points plus Others with y 4 in colour index 5.
				if(++count >  5) {
					otherstatCount += stat.getValue();
					continue;
				}
				// Each point is an object literal followed by a comma and newline, so the whole
				// string reads as a comma-separated list of points.
				JSONBuilder.append("{y: " + stat.getValue() +", label: '"+stat.getKey()+"', exploded: true, indexLabelFontColor:'" + COLOR_PALETTE[count-1] + "'}, \n");
			}
			if (otherstatCount > 0) {
				JSONBuilder.append("{y: " + otherstatCount + ", label: 'Others', exploded: true, indexLabelFontColor:'" + COLOR_PALETTE[5] + "'}, \n");
			}	
		}catch (Exception e) {
			s_logger.error("Failed to buildNetStatJSON: " + ExceptionUtil.getDetails(e));
			return "";
		}
		return JSONBuilder.toString();
	}
	
	/**
	 * 
	 * @param netStatHostState
	 * @return JS data points for at most 10 host states, which will generate graph
	 */
	public static String buildNetStatHostStateJSON(Map<HostState, Integer> netStatHostState) {
		if(netStatHostState == null || netStatHostState.isEmpty()) {
			return new String();
		}
		StringBuilder hostStateJSON = new StringBuilder();
		int count = 0;
		try {
			// There is no sorting here, so the points kept are the first ten in the map's
			// iteration order. The label joins host and state into one quoted string.
			for (Map.Entry<HostState, Integer> stat : netStatHostState.entrySet()) {
				hostStateJSON.append("{y: " + stat.getValue() +", label: 'Host:"+stat.getKey().getHost()+", State: "+stat.getKey().getState()+"' }, \n");
				++count;
				// Stopping at 10 caps the number of chart points however many host states were
				// found.
				if (count == 10) {
					break;
				}
			}
		}catch (Exception e) {
			// A failure discards any points built so far, and the method returns empty.
			s_logger.error("Failed to buildNetStatHostStateJSON: " + ExceptionUtil.getDetails(e));
			return new String();
		}
		return hostStateJSON.toString();
	}
}
