/*
 * Answers a request for one day's timeline with a JSON object holding an HTML fragment and the day
 * number. Request parameters pick the year, month, day, ou and page kind, and fall back to today's
 * date when the date fields keep their defaults. For page m3 it lists the hosts returned for that
 * day as anchor tags built by DashboardCalendarServlet. For page calendar it lists that day's
 * incidents, each marked red when judged an application error.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CalendarTimelineBuilderServlet  extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(CalendarTimelineBuilderServlet.class);
	
	/**
	 * These fragments become the whole events value when the chosen day has no incidents or no
	 * hosts.
	 */
	public static final String NO_INCIDENTS_LI = "<div class=\"noIncident\">No Incidents</div>";
	public static final String NO_NODES_LI = "<div class=\"noIncident\">No Nodes</div>";
	
	/**
	 * These are the JSON keys of the response, and DAYS names the key that holds the resolved day
	 * number.
	 */
	public static final String EVENTS = "events";
	public static final String DAYS = "day";
	
	public static final String CONTENT_TYPE = "application/json";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request,HttpServletResponse response)
			throws IOException, ServletException{
		try{
			// Zero year and month with day 1 act as the "nothing given" marker, so a request
			// giving only date=1 also resolves to today.
			int year = 0;
			int month = 0;
			int day = 1;
			if(request.getParameter("year")!=null) year = Integer.parseInt(request.getParameter("year"));
			if(request.getParameter("month")!=null) month = Integer.parseInt(request.getParameter("month"));
			if(request.getParameter("date")!=null) day = Integer.parseInt(request.getParameter("date"));
			String searchString = request.getParameter("searchString");
			String ou = request.getParameter("ou") != null ? request.getParameter("ou") : StoreMan.defaultOU();
			String page = request.getParameter("page");			
			if(year==0 && month==0 && day==1) {
				Date currentdate = new Date();
				Calendar calendar = new GregorianCalendar();
		        calendar.setTime(currentdate);
		        year= calendar.get(Calendar.YEAR);
		        // Calendar.MONTH is zero-based, so one is added to get the 1-based month used
		        // here; for example, March gives 2+1 = 3.
		        month= calendar.get(Calendar.MONTH)+1;
		        day = calendar.get(Calendar.DAY_OF_MONTH);
		    } 
			
			StringBuilder timelineBuilder = new StringBuilder();
			switch (page) {
			    case "m3":	
			    	// The returned list is treated as the hosts seen on the day named by the
			    	// calendar key.
			    	List<String> hosts = DashboardCalendarBuilder.processAttendenceRegistry(ou, new YearMonth(year,month), DashboardCalendarServlet.buildCalendarKey(year, month, day));
			    	String storageDir = StoreMan.getParentDir(ou, new YearMonth(year, month), true);
			    	if(hosts != null && !hosts.isEmpty()) {
			    		// The day folder name is padded to two digits, so day 7 becomes "07" while
			    		// day 12 stays "12".
			    		timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(hosts,
								(storageDir + File.separator + ((day >= 10) ? day : "0"+day))));
			    	} else {
		    			timelineBuilder.append(NO_NODES_LI);
		    		}
			        break;
			    case "calendar":
			    	// processYMD returns a map keyed by the same calendar key used for m3, and
			    	// only this day's entry is read; the search string is passed through to it.
			    	List<Incident>	incidents = DashboardCalendarBuilder.processYMD(ou, new YearMonthDay(year, month, day), searchString).get(DashboardCalendarServlet.buildCalendarKey(year, month, day));
			    	if(incidents != null && !incidents.isEmpty()) {
			    		for (Iterator<Incident> iterator = incidents.iterator(); iterator.hasNext();) {
			    			Incident incident = iterator.next();
			    			String errorColor = DashboardCalendarServlet.isAppError(incident) ? "red" : "";
			    			timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(incident, errorColor, true, true));
						}
			    	}else{
		    			timelineBuilder.append(NO_INCIDENTS_LI);
		    		}
			        
			    // Calendar continues into this case, which adds nothing; weekly, and any page
			    // matching no case, produce an empty events string.
			    case "weekly":
			        break;		   
			}  
			
			JSONObject result = new JSONObject();			
			result.put(EVENTS, timelineBuilder.toString());
			// The resolved day is echoed back, so a request that defaulted to today learns which
			// day was used.
			result.put(DAYS, day);			
			response.setContentType(CONTENT_TYPE);
			response.getWriter().write(result.toString());
		}catch (Exception e) {
			// Exceptions, including unparsable numbers, are only logged, and no JSON is written.
			s_logger.error("Failed to build calendar timeline: "+ ExceptionUtil.getDetails(e));
		}
	}	
}
