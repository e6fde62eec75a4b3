/*
 * Serializes a WebResponse to JSON beside the heap dump and records that path in the metadata,
 * maps a JSON path back to its dump path, checks a response timestamp against a fixed cutoff, and
 * picks which report a request sees. The WebResponse is read from the "hdJsonResponse" session
 * attribute, and the "reportType" request parameter picks between the MAT report and the heap
 * report. The cutoff field and timestampExpired both parse through buildDate with the same
 * pattern.
 */
package com.renvalor.heaphero.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebResponseUtil 
{
	private static final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);
	
	public static final String REPORT_TYPE="reportType";
	public static final String MAT_REPORT="matReport";
	public static final String HEAP_REPORT="heapReport";
	
	public static Calendar EXPIRATION_DATE = buildDate("2020-11-11-00:00:00");
		
	public static void writeToDisk(WebResponse webResponse, HDMetaData metaData)
	{
      try {
		// Turning off HTML escaping keeps characters such as < and = literal in the JSON rather
		// than writing them as unicode escapes.
		Gson gson=new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(webResponse);
      
        // Appending ".json" to the share path lets getHeapDumpFilePath strip it later, e.g.
        // "/x/dump.hprof" gives "/x/dump.hprof.json".
        String jsonFilePath = metaData.localShareFilePath() + ".json";
        FileUtil.writeReport(jsonFilePath, json);
        
        // This runs only after the write succeeds; on any exception the error is logged and the
        // metadata keeps its old path.
        metaData.setLocalJSONFilePath(jsonFilePath);
        
      } catch (Exception e) {
      	s_logger.error("Failed to write to disk: " + ExceptionUtil.getDetails(e));    	  
      }
	}
	
	public static String getHeapDumpFilePath(String jsonFilePath)
	{
	   try{
		  // The first ".json" ends the kept prefix: "/x/dump.hprof.json" gives "/x/dump.hprof" in
		  // enterprise and "/x/dump.hprof--" otherwise. A null input throws, is caught, and yields
		  // null.
		  int endIndex = jsonFilePath.indexOf(".json");
		  if (endIndex == -1) {
			  return null;
		  }
		  
		  String heapDumpPath = jsonFilePath.substring(0, endIndex);
		  if (AppOffering.isEnterprise()) {
			  return heapDumpPath;
		  }

		  // non-enterprise offerings use a "--" suffixed path
		  return heapDumpPath + "--";
      } catch (Exception e) {
      	s_logger.error("Failed to getHeapDumpFilePath(): " + ExceptionUtil.getDetails(e));
      	return null;
      }		
	}
	
	public static boolean timestampExpired(final WebResponse webResponse) {
		  // A missing or unparsable timestamp is reported as not expired.
		  if (webResponse.timestamp == null) {
			  return Boolean.FALSE;
		  }
		  
		  Calendar webResponseCalendar = buildDate(webResponse.timestamp);
		  if (webResponseCalendar == null) {
			  return Boolean.FALSE;
		  }
		  
		  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		  s_logger.info("WebResponse: " + dateFormat.format(webResponseCalendar.getTime()) +
		                ", EXPIRATION_DATE: " + dateFormat.format(EXPIRATION_DATE.getTime()));

		  // This is true only when the timestamp is strictly before the cutoff, so an equal
		  // timestamp returns false.
		  return webResponseCalendar.before(EXPIRATION_DATE);
	}
	
	public static Calendar buildDate(String dateString) 
	{
		try {
		      // A parse failure is logged and null is returned, so callers must check for null.
		      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		      Date date = formatter.parse(dateString);

			  Calendar cal = Calendar.getInstance();
			  cal.setTime(date);
			  
		      return cal;
		      
	    } catch (Exception e) {
	    	s_logger.error("Failed to build Date: " + ExceptionUtil.getDetails(e));    	  
	    }
		
		return null;	
	}
	
	public static ReportResponse selectToolResponse(final HttpSession session,  final HttpServletRequest request) {
		try {
			  // If the session attribute is absent, the dereference throws, which is caught, and
			  // null is returned.
			  WebResponse webResponse=(WebResponse)session.getAttribute("hdJsonResponse");
			  // When MAT failed, Super Power ran in its place and its report is shown.
			  return isEclipseMat(request) && webResponse.matReportResponse.processor == PowerBroker.Type.MAT_POWER ? webResponse.matReportResponse : webResponse.heapReportResponse;  
		} catch (Exception e) {
			s_logger.error("Failed to select tool: "  + ExceptionUtil.getDetails(e));
		}
	
		return null;
	}
	
	public static boolean isEclipseMat(HttpServletRequest request)
	{
		try{
			// Without the parameter, the heap report is assumed.
			String reportType = (request.getParameter(REPORT_TYPE)!=null)? request.getParameter(REPORT_TYPE) : HEAP_REPORT;
		  
			// With dual processing and MAT home both configured, the parameter decides. Without
			// MAT home the result is false. With MAT home but no dual processing the result is
			// true whatever the parameter says.
			if(PowerBroker.isDualProcessConfigured()&& MatInvoker.isMatHomeConfigured()){
				return reportType.equals(MAT_REPORT);
				
			} else if(!MatInvoker.isMatHomeConfigured()) {
				return false;
			}
			
			return true;
			
		} catch (Exception e) {
			s_logger.error("Failed to get report type: " + ExceptionUtil.getDetails(e));
		}

		return false;
	}	
	
	public static String matParam() {
	    // The parameter is only added to links when dual processing is configured, since otherwise
	    // isEclipseMat ignores it.
	    return (PowerBroker.isDualProcessConfigured())? "&reportType=matReport" : "";
	}	
}
