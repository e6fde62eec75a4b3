/*
 * Builds string-keyed maps that a chart page reads to draw GC graphs, and reads such maps back
 * from stored files. The graph builders layer on one another: commonData fills the x-axis format
 * and zone offset, heapGraphData adds the y-axis scale and tooltip suffix, and each graph-specific
 * method adds a title and a JSON array under jsonData. The duration graphs take their time unit
 * from an HTMLBuilders object kept in the HTTP session when present, otherwise from the analysis
 * result. getGraphType and readContents both take a Base64-encoded request parameter "p" and turn
 * any failure into an IllegalStateException.
 */
package com.renvalor.diamondgc.reporter;

import com.google.gson.Gson;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDataBuilder {
	private static final Logger s_logger = LogManager.getLogger(GraphDataBuilder.class);
	
	/**
	 * Keys shared by the maps these builders return; the chart page looks values up by these
	 * names.
	 */
	public static final String TITLE = "title";
	public static final String X_AXIS_FORMAT = "xAxisFormat";
	public static final String Y_AXIS_SCALE = "yAxisScale";
	public static final String ZONE_OFFSET = "zoneOffset";
	public static final String TIME_UNIT = "tu";
	public static final String TOOL_TIP_SUFFIX = "toolTipSuffix";
	public static final String JSON_DATA = "jsonData";
	
	/**
	 * Both puts run inside one try, so if the zone offset lookup throws, the map still keeps the
	 * x-axis format; the returned map is never null, and the request is not read here.
	 */
	public static Map<String, String> commonData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		Map<String, String> dataSet = new HashMap<>();
		try {
			dataSet.put(X_AXIS_FORMAT, reporter.toXaxisFormat(result.getGcLog()));
			dataSet.put(ZONE_OFFSET, reporter.toZoneOffset(result.getGcLog()));
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
		}
		return dataSet;
	}

	/**
	 * Adds to the map from commonData rather than copying it, and logs and swallows its own
	 * errors, leaving any keys already put in place.
	 */
	public static Map<String, String> heapGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		Map<String, String> dataSet = commonData(result, reporter, request);
		try {
			dataSet.put(Y_AXIS_SCALE, reporter.toHeapSizeYAxisScale(result.getGcLog()).toString());
			// The suffix is empty when the x-axis format is a single space, otherwise ", {x}",
			// which appends the x placeholder to tooltips.
			dataSet.put(TOOL_TIP_SUFFIX, reporter.toXaxisFormat(result.getGcLog()).equals(" ") ? "" : ", {x}");
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
		}
		return dataSet;
	}

	/**
	 * Because heapGraphData swallows its own errors, only failures of the title or JSON steps
	 * reach this catch, and those discard every key and return an empty map.
	 */
	public static Map<String, String> heapAfterGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {		
		try {
			Map<String, String> dataSet = heapGraphData(result, reporter, request);
			// Normal pages all use the title chartContainer; printer-friendly pages get a title
			// specific to this graph.
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphAfterGC");
			
			String jsonData = null;
			// The builder's output is wrapped in square brackets to form a JSON array, using the
			// same y-axis scale call that filled Y_AXIS_SCALE.
			jsonData = new StringBuilder("[").append(WebJSONBuilder.toHeapUsageAfterGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), 
					result.getJVMHeapStats())).append("]").toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));

			return new HashMap<String, String>();
		} 
	}

	/**
	 * Same flow as heapAfterGCGraphData, but with before-GC usage data and its own
	 * printer-friendly title.
	 */
	public static Map<String, String> heapBeforeGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {		
		try {
			Map<String, String> dataSet = heapGraphData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphBeforeGC");
			
			String jsonData = new StringBuilder("[").append(WebJSONBuilder.toHeapUsageBeforeGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), 
					result.getJVMHeapStats())).append("]").toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build heapBeforeGCGraphData: " + ExceptionUtil.getDetails(e));

			return new HashMap<String, String>();

		} 
	}
	
	/**
	 * Unlike the heap graphs, this starts from commonData, so the map carries no y-axis scale or
	 * tooltip suffix.
	 */
	public static Map<String, String> gcDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = commonData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcTimeGraph");
			
			HTMLBuilders hbs = null;
			// The session is only consulted when a request and session exist; otherwise the time
			// unit falls back to the result.
			if (request != null && request.getSession() != null) {
				hbs = (HTMLBuilders) request.getSession().getAttribute(HTMLBuilders.HTML_BUILDERS);
			}
			
			// A time unit saved on the session's HTMLBuilders takes precedence; the chosen unit is
			// both stored under tu and passed to the JSON builder.
			TimeUnitType tu = (hbs != null && hbs.tu != null) ? hbs.tu : WebJSONBuilder.durationTimeUnit(result);
			dataSet.put(TIME_UNIT, tu.toString());
			
			String jsonData = new StringBuilder("[").append(WebJSONBuilder.buildGCDurationJSON(result, tu)).append("]").toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build gcDurationGraphData: " + ExceptionUtil.getDetails(e));

			return new HashMap<String, String>();

		} 
	}
	
	/**
	 * Same flow as gcDurationGraphData, differing only in the title and in building pause-duration
	 * JSON.
	 */
	public static Map<String, String> gcPauseDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = commonData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcPauseTimeGraph");
			
			HTMLBuilders hbs = null;
			if (request != null && request.getSession() != null) {
				hbs = (HTMLBuilders) request.getSession().getAttribute(HTMLBuilders.HTML_BUILDERS);
			}
			
			TimeUnitType tu = (hbs != null && hbs.tu != null) ? hbs.tu : WebJSONBuilder.durationTimeUnit(result);
			dataSet.put(TIME_UNIT, tu.toString());
			
			String jsonData = new StringBuilder("[").append(WebJSONBuilder.buildGCPauseDurationJSON(result, tu)).append("]").toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build gcPauseDurationGraphData: " + ExceptionUtil.getDetails(e));

			return new HashMap<String, String>();
		} 
	}

	
	public static GCGraphType getGraphType(HttpServletRequest request) {
		try {
			String filePath = request.getParameter("p");
			// A missing or invalid p and an unknown graph type both raise "Invalid Request", which
			// the first catch logs and rethrows unchanged; any other failure, such as a decode
			// error or a null request, becomes "Graph not found!!".
			if (!StringUtil.isValid(filePath)) {
				throw new IllegalStateException("Invalid Request");
			}
			
			filePath = CodecUtil.base64Decode(filePath);
			
			// The decoded text of p is matched against graph type names; a null result means no
			// type matched.
			GCGraphType graphType = GCGraphType.fromString(filePath);
			
			if (graphType == null) {
				throw new IllegalStateException("Invalid Request");
			}
			
			return graphType;		
		} catch(IllegalStateException ie) {
			s_logger.error("Failed in getGraphType: "+ ExceptionUtil.getDetails(ie));
			
			throw ie;
		} catch(Exception e) {
			s_logger.error("Failed in getGraphType: "+ ExceptionUtil.getDetails(e));
			
			throw new IllegalStateException("Graph not found!!");
		}
	}
	
	public static Map<String, String> readContents(HttpServletRequest request) {
		try {
			String filePath = request.getParameter("p");
			if (StringUtil.isValid(filePath)) {
				filePath = CodecUtil.base64Decode(filePath);
				String content = null; 
				// S3 paths are read from the configured bucket; other paths must pass
				// FileUtil.checkReportFilePath before the local file is read.
				if (S3Util.isS3FilePath(filePath)) {
					s_logger.info("S3 FilePath: "+ filePath);
					String bucket = GCEasyS3FormBuilder.BUCKET_NAME;
					if (Channel.isAPI(request)) {
						bucket = GCEasyS3FormBuilder.BUCKET_NAME;
					}					
					
					content = S3Reader.readS3FileContents(bucket, filePath).get(0);
				} else {
					FileUtil.checkReportFilePath(filePath);
					content = FileUtil.readFileContents(filePath).get(0);
				}
				
				// Only the first element of the read contents is used, and it is parsed by Gson as
				// one JSON object into a HashMap.
				return (Map<String, String>)(new Gson()).fromJson(content, HashMap.class);		
			} else {
				throw new IllegalStateException("Unable to find data");
			}
		} catch(IllegalStateException ie) {
			s_logger.error("Failed in readContents: "+ ExceptionUtil.getDetails(ie));
			
			throw ie;
		} catch(Exception e) {
			s_logger.error("Failed in readContents: "+ ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Graph not found!!");
		}
	}
}
