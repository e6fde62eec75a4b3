package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class is responsible to build the report name from the app name and device name.
 * 
 *
 */
public class DashboardCalendarHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarServlet.class);
	public static final int DEVICE_LEN = 25;

	/**
	 * 
	 * @param incident
	 * @return report name made of app name and device name
	 */
	public static StringBuilder computeReportName(Incident incident) {
		try {
			incident.getSummary();
			String deviceName = computeDeviceName(incident);
			String appName = incident.appName();

			StringBuilder reportName = new StringBuilder();
			// append appName
			if (StringUtil.isValid(appName)) {
				reportName.append(" ").append(appName + " |");
			}

			// append Device Name
			reportName.append(" ").append(deviceName);

			return reportName;
		} catch (Exception e) {
			s_logger.error("Failed to computeReportName: " + incident.getIncidentURL() + ", Exception: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * 
	 * @param incident
	 * @return deviceName
	 */
	public static String computeDeviceName(Incident incident) {
		try {
			if (incident == null)
				return null;

			/*
			 * Return Host name from Meta if it is valid and is not null
			 */
			if ((incident.getMetaData() != null) && StringUtil.isValid(incident.getMetaData().getHostName())) {

				String hostName = incident.getMetaData().getHostName();
				if (hostName.length() > DEVICE_LEN) {
					return (hostName.substring(0, DEVICE_LEN - 2) + "..");
				}
				return hostName;
			}

			/*
			 * Otherwise return the IP address, keeping only its last characters if it is too long
			 */
			if (!StringUtil.isValid(incident.getSummary().ipAddress)) {
				return null;
			}

			String ipAddress = incident.getSummary().ipAddress;
			if (ipAddress.length() > DEVICE_LEN) {
				ipAddress = ".." + ipAddress.substring(ipAddress.length() - (DEVICE_LEN - 2), ipAddress.length());
			}

			return ipAddress;
		} catch (Exception e) {
			s_logger.error("Failed to computeDeviceName: " + incident.getIncidentURL() + ", Exception: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
