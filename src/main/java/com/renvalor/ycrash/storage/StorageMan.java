/*
 * Declares a storage contract like StorageHandler, but with a single root directory, one existence
 * check for any path, and leaf-directory lookups that also take one Calendar or a start and an end
 * Calendar.
 */
package com.renvalor.ycrash.storage;

import java.util.Calendar;
import java.util.List;

public interface StorageMan {
	
	String separator();
	String rootDir();
	boolean doesExist(String path);
	List<String> read(String storagePath);
	void create(String storagePath, List<String> content);
	void getLeafDirectories(String parentDir, List<String> allDirs);
	void getLeafDirectoriesAfterDate(String parentDir, List<String> allDirs, Calendar date);
	void getLeafDirectoriesBeforeDate(String parentDir, List<String> allDirs, Calendar date);
	void getLeafDirectoriesSameMonth(String parentDir, List<String> allDirs, Calendar startDate, Calendar endDate);
	String defaultOU();
}
