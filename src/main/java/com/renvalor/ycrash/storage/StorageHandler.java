/*
 * Defines the storage operations shared by the S3 and local disk handlers. The two default methods
 * are built only from those operations, so they behave the same on either store.
 */
package com.renvalor.ycrash.storage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface StorageHandler {
	
	String separator();
	String ycRootDir();
	String m3RootDir();
	boolean doesFileExist(String filePath);
	boolean doesFolderExist(String folderPath);
	void getLeafDirectories(String parentDir, List<String> allDirs);
	String defaultOU();
	List<String> read(String storagePath);
	List<String> filterFiles(String parentDir, String filterToken);
	void create(String storagePath, List<String> content);
	void createOrAppend(String storagePath, List<String> content);
	void delete(String storagePath);

	/**
	 * Day folders parentDir/yyyy/MM/dd that exist, from the start date to the end date (yyyy-MM-dd, a time part is ignored).
	 */
	default List<String> filterFiles(String parentDir, String startDate, String endDate) {
		List<String> dayDirs = new ArrayList<String>();
		// Both dates need at least 10 characters in yyyy-MM-dd form. Shorter or malformed input
		// throws here, and nothing catches it.
		LocalDate end = LocalDate.parse(endDate.substring(0, 10));
		// If the start date is after the end date, the loop never runs and an empty list is
		// returned.
		for (LocalDate day = LocalDate.parse(startDate.substring(0, 10)); !day.isAfter(end); day = day.plusDays(1)) {
			// Month and day are zero-padded, so month 3, day 7 gives "parentDir/<year>/03/07".
			String dayDir = parentDir + separator() + day.getYear() + separator() + String.format("%02d", day.getMonthValue())
				+ separator() + String.format("%02d", day.getDayOfMonth());
			if (doesFolderExist(dayDir)) {
				dayDirs.add(dayDir);
			}
		}
		return dayDirs;
	}

	/**
	 * Reads a metrics file of "Date:yyyy-MM-dd" headers, each followed by "HH-mm-ss=value" lines, into
	 * day -> records "yyyy-MM-ddTHH-mm-ss=value".
	 */
	default Map<String, List<String>> readM3Metrics(String filePath) {
		Map<String, List<String>> metrics = new LinkedHashMap<String, List<String>>();
		List<String> lines = read(filePath);
		if (lines == null) {
			return metrics;
		}
		// Lines that come before the first "Date:" header are skipped, because day is still null.
		String day = null;
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("Date:")) {
				day = line.substring("Date:".length()).trim();
				// A repeated header for the same day reuses that day's list, and the LinkedHashMap
				// keeps days in the order they first appear.
				metrics.computeIfAbsent(day, key -> new ArrayList<String>());
			} else if (day != null && line.contains("=")) {
				// For example, after the header "Date:D", the line "10-15-00=42" is stored as
				// "DT10-15-00=42".
				metrics.get(day).add(day + "T" + line);
			}
		}
		return metrics;
	}
}
