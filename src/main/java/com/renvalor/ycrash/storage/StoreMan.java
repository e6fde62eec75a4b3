/*
 * Routes every storage operation through one lazily chosen StorageHandler (S3 when configured,
 * local disk otherwise) held in a static field, so every method here shares that handler. Incoming
 * requests are turned into directory paths laid out as root/ou/yyyy/mm/dd/de/app/ts. generateWWW
 * reverses that layout into a WhereWhenWho, which feeds report URLs, Incident objects and dump
 * file names. Helpers also resolve month and day folders, filter leaf incident directories by day
 * of month, and read the metadata and notes files kept in an incident directory.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoreMan {
	private static final Logger s_logger = LogManager.getLogger(StoreMan.class);
	private static StorageHandler s_storageHandler;

	/**
	 * Name of the request parameter whose value, if present, replaces the date, de, app and ts
	 * folders.
	 */
	public static final String PATH = "path";

	public static String rootDir() {
		return getStorageHandler().ycRootDir();
	}

	public static String path() {
		return getStorageHandler().separator();
	}

	public static boolean doesFileExist(String filePath) {
		return getStorageHandler().doesFileExist(filePath);
	}

	public static List<String> read(String storagePath) {
		return getStorageHandler().read(storagePath);
	}

	public static void create(String storagePath, List<String> content) {
		getStorageHandler().create(storagePath, content);
	}

	public static void delete(String storagePath) {
		getStorageHandler().delete(storagePath);
	}

	public static void createOrAppend(String storagePath, List<String> content) {
		getStorageHandler().createOrAppend(storagePath, content);
	}

	public static void getLeafDirectories(String parentDir, List<String> allDirs) {
		getStorageHandler().getLeafDirectories(parentDir, allDirs);
	}

	public static String defaultOU() {
		return getStorageHandler().defaultOU();
	}

	public static List<String> filterFiles(String storagePath, String filterToken) {
		return getStorageHandler().filterFiles(storagePath, filterToken);
	}

	public static String m3RootDir() {
		return getStorageHandler().m3RootDir();
	}

	public static List<String> filterFiles(String dir, String startDate, String endDate) {
		return getStorageHandler().filterFiles(dir, startDate, endDate);
	}

	public static Map<String, List<String>> readM3Metrics(String filePath) {
		return getStorageHandler().readM3Metrics(filePath);
	}

	/**
	 * For M3 metrics: the day folder root/ou/yyyy/mm/dd, with no trailing separator.
	 */
	public static StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean isM3ActionsHistory, boolean isM3Metrics) {
		// Either flag makes the base path stop after the de folder, ending with a separator.
		StringBuilder storageDir = computeStorageDir(request, workflow, isM3ActionsHistory || isM3Metrics);
		if (isM3Metrics) {
			// Drops the trailing separator and then cuts at the last remaining separator, removing
			// the de folder: root/ou/yyyy/mm/dd/de/ becomes root/ou/yyyy/mm/dd. Dropping one
			// character assumes a one-character separator. The same trim is applied to a path
			// taken from TContext or built from the path parameter.
			storageDir.setLength(storageDir.length() - 1);
			storageDir.setLength(storageDir.lastIndexOf(getStorageHandler().separator()));
		}
		return storageDir;
	}

	public static StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		return computeStorageDir(request, workflow, Boolean.FALSE);
	}

	public static StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean isM3ActionsHistory) {
		StorageHandler storeMan = getStorageHandler();
		// storage path already set for the current thread
		if (StringUtil.isValid(TContext.storagePath())) {
			// The thread's stored path wins over every request parameter; the caller gets a new
			// builder it may change.
			return new StringBuilder(TContext.storagePath());
		}

		// The ou that computeOU finds takes precedence; the raw ou parameter is used only when
		// that result is not valid.
		String ou = YCReceiverServlet.computeOU(request);
		if (! StringUtil.isValid(ou)) {
			ou = request.getParameter("ou");
		}

		// explicit relative path given in the request
		if (request.getParameter(PATH) != null) {
			// A "path" parameter replaces the date/de/app layout but stays under the request's ou
			// folder (the default ou when the request names none); ".." segments are rejected.
			return new StringBuilder()
				.append(workflow == Workflow.RCA ? storeMan.ycRootDir() : storeMan.m3RootDir())
				.append(storeMan.separator())
				.append(requireNoParentSegment(StringUtil.isValid(ou) ? ou : storeMan.defaultOU()))
				.append(storeMan.separator())
				.append(requireNoParentSegment(request.getParameter(PATH)));
		}

		// for the rest
		// clean up to avoid invalid file/directory names
		String de = TextUtil.removeNonAlphanumeric(request.getParameter("de"));
		// ts is expected as a date part, then "T", then a time part, for example yyyy-mm-ddThh;
		// the time part becomes the final folder name.
		String ts = request.getParameter("ts");
		String appName = request.getParameter("app");
		// Without an app parameter the folder name is "yc"; when present, it keeps only
		// alphanumeric characters, as de does.
		appName = appName != null ? TextUtil.removeNonAlphanumeric(appName) : "yc";

		// Splitting on "T" gives the date in tsTokens[0] and the time in tsTokens[1]; splitting
		// the date on "-" gives year, month and day, so "yyyy-mm-ddThh" yields folders yyyy, mm,
		// dd and hh.
		String[] tsTokens = ts.split("T");
		String[] dateTokens = tsTokens[0].split("-");
		// build the directory path and return it
		StringBuilder storageDir =
			new StringBuilder()
			.append(workflow == Workflow.RCA ? storeMan.ycRootDir() : storeMan.m3RootDir())
			.append(storeMan.separator())
			.append(requireNoParentSegment(ou))
			.append(storeMan.separator())
			.append(requireNoParentSegment(dateTokens[0]))
			.append(storeMan.separator())
			.append(requireNoParentSegment(dateTokens[1]))
			.append(storeMan.separator())
			.append(requireNoParentSegment(dateTokens[2]))
			.append(storeMan.separator())
			.append(de)
			.append(storeMan.separator());
		// Actions history is stored per de, so its path ends at the de folder and leaves out the
		// app and ts folders.
		if (! isM3ActionsHistory) {
			storageDir
				.append(appName)
				.append(storeMan.separator())
				.append(requireNoParentSegment(tsTokens[1]))
				.append(storeMan.separator());
		}
		return storageDir;
	}

	/**
	 * Splits on both forward and back slashes and throws IllegalArgumentException when any trimmed
	 * segment equals "..": "a/../b" and "a\ ..\b" throw, while "..." and "a..b" pass. Null is
	 * returned unchanged.
	 */
	private static String requireNoParentSegment(String value) {
		if (value != null) {
			for (String segment : value.split("[/\\\\]")) {
				if ("..".equals(segment.trim())) {
					throw new IllegalArgumentException("Invalid storage path: " + value);
				}
			}
		}
		return value;
	}

	/**
	 * Reverses computeStorageDir for RCA paths: the text after the yc root and separator must hold
	 * at least seven segments, read in order as ou, year, month, day, de, app and ts. Fewer
	 * segments, or any other exception, is logged and gives null, which callers below must allow
	 * for.
	 */
	public static WhereWhenWho generateWWW(String storagePath) {
		StorageHandler storeMan = getStorageHandler();
		String ycrashDir = storeMan.ycRootDir() + storeMan.separator();
		try {
			int ycrashDirLength = ycrashDir.length();
			String dirPath = ParserUtil.plough(storagePath, ycrashDir, ycrashDirLength);
			String[] dirPathTokens = null;
			try {
				// The separator is used as a regular expression. A single backslash is not a valid
				// pattern and throws PatternSyntaxException, so the retry doubles it into an
				// escaped backslash that matches the literal separator.
				dirPathTokens = dirPath.split(storeMan.separator());
			} catch (PatternSyntaxException e) {
					dirPathTokens = dirPath.split(storeMan.separator() + storeMan.separator());
			}

			String ou = dirPathTokens[0];
			String yy = dirPathTokens[1];
			String mm = dirPathTokens[2];
			String dd = dirPathTokens[3];
			String de = dirPathTokens[4];
			String app = dirPathTokens[5];
			String ts = dirPathTokens[6];

			return new WhereWhenWho(ou, yy, mm, dd, de, app, ts);
		} catch (Exception e) {
			s_logger.error("Failed to generateWWW: " + storagePath + ", ycrashDir: " + ycrashDir + ", exception: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static String getParentDir(String ou, YearMonth ym) {
		return getParentDir(ou, ym, false);
	}

	/**
	 * Pads the month to two digits (3 becomes "03", 11 stays "11") and returns root/ou/yyyy/mm
	 * only when that folder exists, otherwise null. isM3 selects the M3 root instead of the yc
	 * root.
	 */
	public static String getParentDir(String ou, YearMonth ym, boolean isM3) {
		StorageHandler storeMan = getStorageHandler();
		int month = ym.getMonth();
		String monthString = month < 10? ("0" + month) : String.valueOf(month);
		String parentDir = (isM3 ? storeMan.m3RootDir() : storeMan.ycRootDir()) + storeMan.separator()
				+ ou + storeMan.separator()
				+ ym.getYear() + storeMan.separator()
				+ monthString;

		if (! storeMan.doesFolderExist(parentDir)) {
			s_logger.info(parentDir + " doesn't exist!");
			return null;
		}
		return parentDir;
	}

	/**
	 * Builds on the month folder from the yc root, adds the day padded to two digits, and returns
	 * null if either the month or the day folder is missing.
	 */
	public static String getParentDir(String ou, YearMonthDay ymd) {
		String ymDir = getParentDir(ou, (YearMonth)ymd);
		if (ymDir == null) {
			return null;
		}
		String dayString = ymd.day() < 10 ? ("0" + ymd.day()) : String.valueOf(ymd.day());
		StorageHandler storeMan = getStorageHandler();
		String parentDir = (new StringBuilder(ymDir)).append(storeMan.separator()).append(dayString).toString();
		if (! storeMan.doesFolderExist(parentDir)) {
			s_logger.info(parentDir + " doesn't exist!");
			return null;
		}
		return parentDir;
	}

	public static String computeCrashReportURL(WhereWhenWho www) {
		return computeYCurl("yc-report.jsp?", www);
	}

	/**
	 * Rebuilds ts in the form computeStorageDir splits: yy, mm and dd joined by "-", then "T" and
	 * the time token, so the four query values point back at the same incident folder. A null www
	 * triggers an exception that is logged, and the method returns null.
	 */
	public static String computeYCurl(String reportPage, WhereWhenWho www) {
		try {
			StringBuilder yyyymmdd =
				new StringBuilder()
				.append(www.yy)
				.append("-")
				.append(www.mm)
				.append("-")
				.append(www.dd);

			StringBuilder ycrashReport =
				new StringBuilder(reportPage)
				.append("ou")
				.append("=")
				.append(www.ou)
				.append("&")
				.append("de")
				.append("=")
				.append(www.de)
				.append("&")
				.append("app")
				.append("=")
				.append(www.app)
				.append("&")
				.append("ts")
				.append("=")
				.append(yyyymmdd)
				.append("T")
				.append(www.ts);
			return ycrashReport.toString();
		}
		catch (Exception e) {
				s_logger.error("Failed to compute Crash Report URL: " + ExceptionUtil.getDetails(e));
				return null;
		}
	}

	/**
	 * If the computed path does not parse, generateWWW returns null and the URL comes back null as
	 * well.
	 */
	public static String computeCrashReportURL(HttpServletRequest request) {
		StringBuilder storageDirPath = computeStorageDir(request, Workflow.RCA);
		WhereWhenWho www = generateWWW(storageDirPath.toString());
		return computeCrashReportURL(www);
	}

	/**
	 * The incident keeps the raw path even when generateWWW fails; in that case its www and URL
	 * are null.
	 */
	public static Incident transformToIncident(String oDirPath) {
		Incident incident = new Incident();

		WhereWhenWho www = generateWWW(oDirPath);
		incident.setwww(www);
		incident.setStoragePath(oDirPath);
		incident.setIncidentURL(computeCrashReportURL(www));

		return incident;
	}

	/*
	 * Get incident directories in yyyy-mm from start_day to end_day
	 */
	public static void getLeafDirectoriesSameMonth(String parentDir, List<String> dirPaths, Calendar startDate, Calendar endDate) {
		try {
			StorageHandler storageMan = getStorageHandler();
			// The handler fills dirPaths with every leaf folder under parentDir. The list is then
			// narrowed in place, so the caller's list holds the result.
			storageMan.getLeafDirectories(parentDir, dirPaths);
			List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
			for (String storagePath : dirPaths) {
				WhereWhenWho elements = generateWWW(storagePath);
				// A path that does not parse makes elements null and is left out of the filtered
				// list.
				if (elements == null) { continue; }
				// Only the day of month is compared, so parentDir should be a single month folder.
				// Bounds are inclusive: with start 5 and end 10, day "07" (7) is kept and "12" is
				// dropped.
				int day = Integer.valueOf(elements.dd);
				if (day >= startDate.get(Calendar.DAY_OF_MONTH) && day <= endDate.get(Calendar.DAY_OF_MONTH)) {
					filteredDirPaths.add(storagePath);
				}
			}
			// Update the original list with the filtered list
			dirPaths.clear();
			dirPaths.addAll(filteredDirPaths);
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
		}
	}

	public static void getLeafDirectoriesAfterDate(String parentDir, List<String> dirPaths, Calendar startDate) {
		try {
			StorageHandler storageMan = getStorageHandler();
			storageMan.getLeafDirectories(parentDir, dirPaths);
			List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
			for (String storagePath : dirPaths) {
				WhereWhenWho elements = generateWWW(storagePath);
				if (elements == null) { continue; }
				int startDay = Integer.valueOf(elements.dd);
				// Keeps folders whose day is on or after the start day; with start 20, days 20 to
				// 31 stay.
				if (startDay >= startDate.get(Calendar.DAY_OF_MONTH)) {
					filteredDirPaths.add(storagePath);
				}
			}
			// Update the original list with the filtered list
			dirPaths.clear();
			dirPaths.addAll(filteredDirPaths);
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
		}
	}


	public static void getLeafDirectoriesBeforeDate(String parentDir, List<String> dirPaths, Calendar endDate) {
		try {
			StorageHandler storageMan = getStorageHandler();
			storageMan.getLeafDirectories(parentDir, dirPaths);
			List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
			for (String storagePath : dirPaths) {
				WhereWhenWho elements = generateWWW(storagePath);
				if (elements == null) { continue; }
				int endDay = Integer.valueOf(elements.dd);
				// Keeps folders whose day is on or before the end day; with end 5, days 1 to 5
				// stay.
				if (endDay <= endDate.get(Calendar.DAY_OF_MONTH)) {
					filteredDirPaths.add(storagePath);
				}
			}
			// Update the original list with the filtered list
			dirPaths.clear();
			dirPaths.addAll(filteredDirPaths);
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
		}
	}

	public static String dumpDistributionFilePath(String storageDir) {
		try {
			WhereWhenWho www = generateWWW(storageDir);
			// The name has the form yc-<de>-yy-mm-dd.zip and is placed inside storageDir. When the
			// path does not parse, www is null, and the resulting exception falls back to
			// dumps.zip in the same directory.
			String fileName = new StringBuilder("yc-")
								.append(TextUtil.removeNonAlphanumeric(www.de))
								.append("-")
								.append(www.yy)
								.append("-")
								.append(www.mm)
								.append("-")
								.append(www.dd)
								.append(".zip")
								.toString();
			return buildFilePath(storageDir, fileName);
		} catch (Exception e) {
			s_logger.error("Failed to dumpDistFilePath: " + ExceptionUtil.getDetails(e));
			return buildFilePath(storageDir, "dumps.zip");
		}
	}

	/**
	 * Returns null when the handler gives no content for the metadata file, or when reading or
	 * parsing throws.
	 */
	public static MetaData readMetaData(String storagePath) {
		try {
			StorageHandler storage = getStorageHandler();
			String metadataFilePath = buildFilePath(storagePath, YCrashDataType.META_DATA.fileName());
			List<String> metadataFileContent = storage.read(metadataFilePath);
			if (metadataFileContent == null) {
				return null;
			}
			return MetaDataParser.parse(metadataFileContent);
		} catch (Exception e) {
			s_logger.error("Failed to readMetaData(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Same pattern as readMetaData, applied to the notes file.
	 */
	public static Notes readNotes(String storagePath) {
		try {
			StorageHandler storage = getStorageHandler();
			String notesFilePath = buildFilePath(storagePath, YCrashDataType.NOTES.fileName());
			List<String> notesFileContent = storage.read(notesFilePath);
			if (notesFileContent == null) {
				return null;
			}
			return NotesParser.parse(notesFileContent);
		} catch (Exception e) {
			s_logger.error("Failed to readNotes(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


	/**
	 * Adds a separator only when dirPath lacks one, so "a/b" and "a/b/" both give "a/b/x" for file
	 * "x".
	 */
	public static String buildFilePath(String dirPath, String fileName) {
		StringBuilder filePath = new StringBuilder(dirPath);
		if (!dirPath.endsWith(StoreMan.getStorageHandler().separator())) {
			filePath.append(StoreMan.getStorageHandler().separator());
		}
		filePath.append(fileName);
		return filePath.toString();
	}


	/**
	 * Picks the backend on first use and keeps it until reset or replaced. S3 is chosen when
	 * StorageConfigurations reports it configured, otherwise local disk.
	 */
	public static StorageHandler getStorageHandler() {
			if (s_storageHandler == null) {
					s_storageHandler = StorageConfigurations.isS3Configured() ? AWSS3Handler.getInstance() : LocalDiskHandler.getInstance();
					s_logger.info(s_storageHandler + " will be used!");
			}
			return s_storageHandler;
	}

	public static boolean isRemoteStorage() {
		// Decided by the handler's class name: any handler whose class name does not contain
		// LocalDiskHandler, including one set through setStorageHandler, counts as remote.
		return getStorageHandler().getClass().toString().contains("LocalDiskHandler") ? Boolean.FALSE : Boolean.TRUE;
	}

	/**
	 * Replaces the shared handler for every later call in this class.
	 */
	public static void setStorageHandler(StorageHandler storageHandler) {
		s_storageHandler = storageHandler;
	}

	/**
	 * Clears the handler so the next getStorageHandler call checks the configuration again.
	 */
	public static void resetStorageHandler() {
		s_storageHandler = null;
	}

}
