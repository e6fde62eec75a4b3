/*
 * Builds the HTML rows of a disk-usage table, one row per df entry. Each row holds the escaped
 * file system name, the mount point, and a third cell with the used and available percentages, a
 * progress bar as wide as the used percentage, the total size and any alerts for that disk. An
 * empty list or any failure gives a single "No Data Found" row spanning all three columns.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(StorageHTMLBuilder.class);
	
	/**
	 * ycResult must not be null, because getDfDatas is called before anything is checked and
	 * outside the try.
	 */
	public static String buildDFTableRows(YCrashResult ycResult) {
		
		List<DFData> dfTable = ycResult.getDfDatas();
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		
		if (dfTable == null || dfTable.isEmpty()) {
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		
		StringBuilder dfTableRows = new StringBuilder();
		
		try {
			
			Iterator<DFData> itr = dfTable.iterator();
			int i = 0;
			
			while (itr.hasNext()) {
				
				DFData diskData = itr.next();
				
				dfTableRows.append("<tr>")
				.append("<td>").append(escapeHtml(diskData.getFileSystem()));
				
				// The mount point shows as "n/a" whenever StringUtil.isValid rejects it.
				String mountedOn = "n/a"; 
				
				if (StringUtil.isValid(diskData.getMountedOn())) {
					mountedOn = diskData.getMountedOn();
				}
				
				dfTableRows.append("</td>")
				.append("<td>").append(escapeHtml(mountedOn) + "</td>")
				
				.append("<td>")
				
				.append("<p class=\"used\"> Used ")
				.append(DataFormatter.decimalFormat(diskData.getUsed()) + "%</p>\n")
				
				.append("<p class=\"available\"> Available ")
				.append(DataFormatter.decimalFormat(diskData.getAvailable()) + "%</p>\n")
				
				.append("<div class=\"util\"><div class=\"progress\">")
				.append("<span style=\"width: ")
				.append(diskData.getUsed() + "%\"></span>\n")
				.append("</div>")
				.append("<p>Total: ").append(escapeHtml(diskData.getTotal()) + "</p>")
				.append("</div>");
				
				// Alerts are written into the same builder before the third cell closes, so they
				// appear inside it, below the total.
				if (diskData.getRcaReportItems() != null) {
					ProcessHTMLBuilder.buildAlerts(dfTableRows, rcaReport, diskData.getRcaReportItems(), "Disk");
				}
				
				dfTableRows.append("</td>")
				.append("</tr>");
				
				i++;
			}
			
		} catch (Exception e) {
			// Partial rows are dropped, so a half-built row never reaches the page.
			s_logger.error("Failed to build Disk table rows: " + com.renvalor.util.ExceptionUtil.getDetails(e));
			return "<tr><td colspan=\"3\">No Data Found</td></tr>";
		}
		
		return dfTableRows.toString();
	}
	
	/**
	 * String.valueOf turns null into the text "null". For example, "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(Object value) {
		
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		
		for (int j = 0; j < text.length(); j++) {
			char c = text.charAt(j);
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		
		return escaped.toString();
	}
}
