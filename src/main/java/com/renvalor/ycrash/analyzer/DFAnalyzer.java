/*
 * Orders disk-usage records so that those whose used value reaches the app's disk threshold come
 * first, in input order, and the rest follow by raw total, largest first. Each breach adds a new
 * disk-usage item to the shared report and stores that item's counter on the record. The caller's
 * list is changed: breaches are removed from it and the remainder is sorted in place.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(DFAnalyzer.class);
	public static final int MAX_ROWS = 6;
	
	public static List<DFData> analyze(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest req) {
		// A null or empty list is returned as is, and the report is not touched.
		if (dfDatas == null || dfDatas.size() == 0) {
			return dfDatas;
		}
		
		// This must run before sort, because it removes the breached records from dfDatas, so the
		// sort orders only the rest.
		List<DFData> breachedRecords = findBreaches(dfDatas, rcaReport, req);
		
		sort(dfDatas);

		// Breached records first, then the remaining ones sorted by total size
		List<DFData> result = new ArrayList<DFData>(dfDatas.size());
		// With a threshold of 80 and used values 85, 30 and 92, the result holds the 85 record,
		// then the 92 record, then the 30 record.
		result.addAll(breachedRecords);
		result.addAll(dfDatas);
		
		return result;
	}
	
	private static List<DFData> findBreaches(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest req) {
		List<DFData> breachedRecords = new ArrayList<DFData>();
		
		try {
			String url = ReportURL.disk.get(req);
			String appName = YCUtil.appName(req);

			for (Iterator<DFData> iterator = dfDatas.iterator(); iterator.hasNext();) {
				DFData dfData = iterator.next();
				if (dfData.getUsed() >= Threshold.DISK_PERCENTAGE.value(appName)) {
					ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildDiskUsageItem(rcaReport, appName, url);
					dfData.addRCAReportItem(rcaReportItem.getCounter());
					breachedRecords.add(dfData);
					iterator.remove();
				}
			}
		} catch(Exception e) {
			// Records moved before a failure stay in the returned list, and the records not yet
			// checked stay in dfDatas.
			s_logger.error("Failed to find breaches: " + ExceptionUtil.getDetails(e));
		}
		return breachedRecords;
	}
	
	private static void sort(List<DFData> dfDatas) {
		try {
			Collections.sort(dfDatas, new Comparator<DFData>() {
				@Override
				public int compare(DFData a, DFData b) {
					// Descending by raw total
					return Float.compare(b.getRawTotal(), a.getRawTotal());
				}
			});
		} catch(Exception e) {
			s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
		}
	}
}
