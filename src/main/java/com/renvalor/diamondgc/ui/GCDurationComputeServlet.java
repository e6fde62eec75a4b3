/*
 * Serves GC duration summaries as JSON for a requested interval ("i") and time unit ("tu"). After
 * validation, it reruns the report analysis through MyGCReportServlet and then takes and removes
 * the result that analysis left in the session. It regroups GC durations by the interval converted
 * to seconds and returns an HTML table and chart data. Validation messages and failures are
 * written as plain text instead of JSON.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.GCDurationAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GCDurationComputeServlet extends HttpServlet {
  /**
   * Request parameter for the grouping interval, a float given in the unit named by TIME_UNIT.
   */
  public static final String INTERVAL = "i";
  public static final String TIME_UNIT = "tu";
  
  private final static Logger s_logger = LogManager.getLogger(GCDurationComputeServlet.class);

  /**
   * GET and POST are handled the same way.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }
  
  public static final String INTERVAL_MISSING = "Time interval is missing!";
  public static final String INTERVAL_INVALID = " is invalid time interval!";
  public static final String UNIT_MISSING = "Time unit is missing!";
  public static final String UNIT_INVALID = "Time unit is invalid!";
  public static final String INVALID_INPUT = "Invalid Input!";
  
  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      // When isInputValid returns false it has already written its message, so nothing more is
      // written here.
      if(!isInputValid(request, response)) {
        return ;
      }
      // This parse cannot fail, because isInputValid has already accepted both values.
      float groupInterval = Float.valueOf(request.getParameter(INTERVAL));
      TimeUnitType inputTimeUnit = TimeUnitType.parse(request.getParameter(TIME_UNIT));
      
      GCAnalysisResult result = doGCLogAnalysis(request, response);
      
      // Stores the duration groups in the result's heap stats, which the next line reads back, so
      // this call must come first. Grouping uses seconds whatever unit was requested.
      GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), result.getGcLog(), 
          TimeUnitType.normalizeToSeconds(groupInterval, inputTimeUnit));
      
      List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();
      
      // Both outputs use inputTimeUnit, so values are shown in the unit the user asked for even
      // though grouping used seconds.
      String tableContent = GCDurationHTMLBuilder.buildGCDurationSummary(result, gcDurationGroups, inputTimeUnit);
      String graphContent = GCDurationHTMLBuilder.toGCDurationSummaryJSON(gcDurationGroups, inputTimeUnit, false);
      
      JSONObject results = new JSONObject();
      results.put("tableContents", tableContent);
      results.put("graphContents", graphContent);
      
      response.setContentType("application/json");
      response.getWriter().write(results.toString());  
    } catch (Exception e) {
      s_logger.error("Failed to process GCDurationComputeServlet: "+ExceptionUtil.getDetails(e));
      response.getWriter().write(FAILED_TO_HANDLE);
    } 
  }
  public static final String FAILED_TO_HANDLE = 
      "Sorry, failed to handle request. If this is not valid error, please email "+EmailConfig.supportEmail()+"";

  /**
   * Runs its checks in order and stops at the first failure, writing that failure's own message:
   * missing interval, non-numeric interval, missing unit, then unknown unit (parse returns null).
   * Any unexpected exception writes INVALID_INPUT. It returns true only when every check passes.
   */
  public static boolean isInputValid(HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      String interval = request.getParameter(INTERVAL);
      if(!StringUtil.isValid(interval)) {
        response.getWriter().write(INTERVAL_MISSING);
        return Boolean.FALSE;
      }
      try {
        // Only checks that the value parses, so zero and negative intervals are accepted here.
        Float.valueOf(interval);
      } catch(Exception e) {
        // Escape the echoed user input so it cannot inject markup
        String safeInterval = interval.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
        response.getWriter().write(safeInterval+INTERVAL_INVALID);
        return Boolean.FALSE;
      }

      String timeUnit = request.getParameter(TIME_UNIT);
      if(!StringUtil.isValid(timeUnit)) {
        response.getWriter().write(UNIT_MISSING);
        return Boolean.FALSE;
      }
      TimeUnitType inputTimeUnit = TimeUnitType.parse(timeUnit);
      if(inputTimeUnit == null) {
        response.getWriter().write(UNIT_INVALID); 
        return Boolean.FALSE;
      } 

      return Boolean.TRUE;
      
    } catch(Exception e) {
      response.getWriter().write(INVALID_INPUT);
      return Boolean.FALSE;
    }
    
  }
  
  /**
   * Runs the report servlet with a null response and ignores anything it throws; success is judged
   * only by whether a result appears in the session. The attribute is removed after reading so a
   * later call cannot pick up a stale result. If no result is there, an IllegalStateException is
   * thrown.
   */
  public static GCAnalysisResult doGCLogAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      MyGCReportServlet servlet = new MyGCReportServlet();
      servlet.doProcess(request, (HttpServletResponse)null);  
    } catch(Exception e) {
    }
    
    HttpSession session = request.getSession(Boolean.TRUE.booleanValue());
    GCAnalysisResult result = (GCAnalysisResult)session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
    if(result == null) {
      throw new IllegalStateException("Failed to compute GC Duration");  
    }
    session.removeAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
    return result;
  }
}
