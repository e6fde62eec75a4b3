/*
 * Serves a CSV download that summarises incidents for one year and month, grouped by application.
 * doProcess reads the year and month parameters and calls getIncidentsByYearMonth, which finds the
 * month's storage directory and collects its leaf directories. buildCrashReportURLs then turns
 * each leaf directory into an Incident, grouped by app name. The servlet writes a title line, two
 * header lines and one row per application, and each row lists every incident URL for that
 * application. GET and POST are handled the same way.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.comparator.IncidentsTimestampComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportSummaryServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ExportSummaryServlet.class);

    /**
     * Index 0 is empty so that a 1-based month maps straight to its name, and a month of 0 gives
     * an empty title prefix.
     */
    public static final String[] MONTHS = {"", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	public static final String YEAR = "year";
	public static final String MONTH = "month";
    public static final String CONTENT_TYPE = "application/csv";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String SUMMARY =  "Summary by Application \n";
    public static final String APPNAME_COUNT_URL = "App Name, Count, Incident URL \n";
    public static final String HEADER_VALUE = "attachment; filename=";

    public static final String NO_DATA_CELL = "-,-,No Incidents Found";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {

			// A missing parameter becomes 0. A non-numeric one throws NumberFormatException, and
			// the catch at the end only logs it.
			int year = request.getParameter(YEAR) != null ? Integer.parseInt(request.getParameter(YEAR)) : 0;
			int month = request.getParameter(MONTH) != null ? Integer.parseInt(request.getParameter(MONTH)) : 0;

            String ou = StoreMan.defaultOU();
            YearMonth ym = new YearMonth(year, month);

            // Building list of incidentURL's for the specified year and month.
            Map<String , List<Incident>> allIncidents = getIncidentsByYearMonth(ou, ym);

            // Setting default values.
            response.setContentType(CONTENT_TYPE);
            // The file name uses the raw numbers, so year Y and month 4 give yc_Y_4_summary.csv.
            response.setHeader(CONTENT_DISPOSITION, HEADER_VALUE+"yc_"+year+"_"+month+"_summary.csv");

            OutputStream outputStream = response.getOutputStream();

            // Building data for Summary - By Application
            StringBuilder summary = new StringBuilder();
            // A month outside 0 to 12 throws ArrayIndexOutOfBoundsException here, after the
            // headers are set, and the catch below logs it.
            summary.append(MONTHS[month]+"'"+year+"\n\n")
                    .append(SUMMARY)
                    .append(APPNAME_COUNT_URL);

            // Adding No Application Results available.
            if(allIncidents.size() == 0){
                // An empty map produces this single placeholder row, including the map returned
                // when the month has no storage directory.
                summary.append(NO_DATA_CELL);
            } else {
                for ( Map.Entry<String, List<Incident>> appIncidents : allIncidents.entrySet())
                {
                // An empty app name is shown as '-' and the count is the list size, so a row
                // starts like web,2,
                summary.append((appIncidents.getKey().equals("") ? "-" : appIncidents.getKey()) + "," + appIncidents.getValue().size() + ",");
                    for(Incident incident : appIncidents.getValue()){
                        // Each URL gets the request's share prefix and is followed by '; ', so all
                        // URLs of one app sit in the third column, as in prefix/a; prefix/b; .
                        summary.append(ShareURLUtil.urlPrefix(request) + "/" +incident.getIncidentURL() + "; ");
                    }
                    summary.append("\n");
                }
            }

            outputStream.write(summary.toString().getBytes());
            outputStream.flush();
            outputStream.close();

        } catch (Exception e){
			// The exception is not rethrown, so the container sees a normal return from doProcess.
			s_logger.error("Failed to export summary: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns all incidents, grouped by application name,
	 * for the given month & year.
	 *
	 * @param   ou
	 * @param   ym
	*/
	public static Map<String,List<Incident>> getIncidentsByYearMonth(String ou, YearMonth ym){

        // An ou that StringUtil.isValid rejects falls back to the default unit.
        if(!StringUtil.isValid(ou)){
            ou = StoreMan.defaultOU();
        }
		String parentDir = StoreMan.getParentDir(ou, ym);
		s_logger.info("Parent Directory: "+ parentDir);
		// No directory for this unit and month means no incidents: an empty map, which doProcess
		// turns into the placeholder row.
		if(parentDir == null){
			return new HashMap<>(1);
		}
		List<String> allDirectories = new ArrayList<>();
        // getLeafDirectories fills the list passed to it instead of returning a new one.
        StoreMan.getLeafDirectories(parentDir, allDirectories);
		s_logger.info("Leaf directories size: "+allDirectories.size());
		return buildCrashReportURLs(allDirectories);
	}

    /**
     * Builds the incidents of the given directories, grouped by application name,
     * each list sorted by timestamp.
     *
     * @param dirPaths
     * @return Map<String, List<Incident>>
     */
    public static Map<String , List<Incident>> buildCrashReportURLs(List<String> dirPaths){

		Map<String , List<Incident>> result = new HashMap<>();
		
        for(String dirPath : dirPaths){

            try {

                // A failure for one directory, whether in building the incident or reading its
                // metadata, is caught below, and only that directory is skipped.
                Incident incident = StoreMan.transformToIncident(dirPath);

                incident.setMetaData(StoreMan.readMetaData(dirPath));

                // Incidents are grouped by appName(), and the first incident of an app creates its
                // list.
                List<Incident> incidents = result.get(incident.appName());

                if (incidents == null) {
                    incidents = new ArrayList<>();
                    result.put(incident.appName(),incidents);
                }

                incidents.add(incident);
                // Sorting again after every add keeps each list in IncidentsTimestampComparator
                // order the whole time.
                Collections.sort(incidents, new IncidentsTimestampComparator());

            } catch (Exception e) {
                s_logger.error("Failed to build CrashReport URL: " + dirPath + ", exception: " + ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }
}
