/*
 * Runs Eclipse MAT as an external process on a heap dump, scrapes two of its reports into the web
 * and API responses, and tidies up afterwards. invoke drives the flow: launchMat runs
 * ParseHeapDump and records the expected report zip paths in the HDMetaData. The Leak Suspects and
 * Top Components zips are then decompressed and passed to MScraper as folders.
 * manageEclipseTmpFiles always runs last to bundle the reports and delete MAT's temporary output.
 * The HDMetaData is the shared state: report paths written by computeMatReportFilePath are read
 * both by invoke and by the cleanup step.
 */
package com.renvalor.heaphero.matpower.invoke;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.matpower.scraper.MScraper;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatInvoker {

	private static final Logger s_logger = LogManager.getLogger(MatInvoker.class);

	/**
	 * Upper bound for one MAT run; waitFor returns after this even if the process is still
	 * running.
	 */
	public static final int WAIT_PERIOD = 60; // in minutes
	
	public static final String MAT_HOME = "matHome";
	
	public static final String PERIOD = ".";

	/**
	 * Phases:
	 * 
	 * 1. Runs ParseHeapDump once to generate the Leak Suspects, System Overview
	 * and Top Components reports:
	 * $INSTALL_FOLDER/ParseHeapDump.sh -keep_unreachable_objects path_to_the_hprof_file
	 * org.eclipse.mat.api:suspects org.eclipse.mat.api:overview
	 * org.eclipse.mat.api:top_components
	 * 
	 * 2. Unzips the Leak Suspects and Top Components reports and scrapes data
	 * from them into the responses
	 * 
	 * 3. Bundles the MAT reports into a single zip and deletes the temp files
	 */
	public static void invoke(String hdFilePath, HDMetaData metaData, ProblemPrinter rcaReport,
			HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
		// Declared outside the try so the finally block can delete the folders; they stay null if
		// launchMat or decompression throws first.
		String matLeakSuspectsFolder = null;
		String matTopComponentsFolder = null;
		
		try {
			launchMat(hdFilePath, metaData);
			s_logger.info("Hprof Report Path: " + metaData);
			
			FileUtil.decompressFile(metaData.getLocalEclipseLeakSuspectsFilePath());
			FileUtil.decompressFile(metaData.getLocalEclipseTopComponentsFilePath());
			
			// The scraper reads from the zip path with -folder appended, e.g.
			// /data/dump_Leak_Suspects.zip-folder.
			matLeakSuspectsFolder = metaData.getLocalEclipseLeakSuspectsFilePath() + "-folder";
			
			s_logger.info("Mat Leak suspects Folder: " + matLeakSuspectsFolder);
			
			matTopComponentsFolder = metaData.getLocalEclipseTopComponentsFilePath() + "-folder";
			
			s_logger.info("Mat Top Components Folder: " + matTopComponentsFolder);
			
			MScraper.scrape(
					matLeakSuspectsFolder,
					matTopComponentsFolder,
					rcaReport, request, webResponse, apiResponse);
		} catch (Exception e) {
			// Any failure reaches the caller only as this IllegalStateException; the cause is
			// logged, not attached.
			s_logger.error("Failed to do MAT dump analysis: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to do heap dump analysis");
		} finally {
			// Runs on success and failure alike. It catches its own errors, so it cannot replace
			// the exception thrown above.
			manageEclipseTmpFiles(hdFilePath, metaData, matLeakSuspectsFolder, matTopComponentsFolder);
		}
	}

	/**
	 * A .txt dump is temporarily renamed to .bin (hprof) and, if that yields no
	 * Leak Suspects report, to .phd, so that MAT can recognize the format. The
	 * file is renamed back after each run.
	 * 
	 * @throws Exception
	 */
	private static void launchMat(String hdFilePath, HDMetaData metaData)
			throws Exception {
		
		// A .txt file could be either format, so MAT runs on it first as .bin and then, if needed,
		// as .phd.
		if (hdFilePath.endsWith(".txt")) {
			s_logger.info("Invoking with assumption it's hprof file");
			String binFilePath = changeTxtToBin(hdFilePath);
			FileUtil.moveFile(hdFilePath, binFilePath);
			invokeMat(binFilePath);
			// Renamed back at once so hdFilePath stays valid for the second attempt and for
			// cleanup, which looks up temp files by it.
			FileUtil.moveFile(binFilePath, hdFilePath);
			computeMatReportFilePath(binFilePath, metaData);
			// if there is error, try with phd
			File leakSuspectsZip = new File(metaData.getLocalEclipseLeakSuspectsFilePath());
			// The Leak Suspects zip serves as the success marker: if it exists, the .bin run is
			// taken as good and the .phd run is skipped.
			if (leakSuspectsZip.exists()) {
				return;
			}

			// try with PHD
			s_logger.info("Invoking with assumption it's phd file");

			String phdFilePath = changeTxtToPhd(hdFilePath);
			FileUtil.moveFile(hdFilePath, phdFilePath);

			invokeMat(phdFilePath);

			FileUtil.moveFile(phdFilePath, hdFilePath);

			// Report paths are recomputed from the .phd name, replacing those set after the .bin
			// attempt.
			computeMatReportFilePath(phdFilePath, metaData);

		} else {

			invokeMat(hdFilePath);

			computeMatReportFilePath(hdFilePath, metaData);
		}

	}

	/**
	 * Runs the command and blocks for up to WAIT_PERIOD minutes. Errors are logged and not
	 * rethrown, so a failed run shows up later only as missing report files.
	 */
	private static void invokeMat(String targetFilePath) throws Exception {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(computeMATCommand(targetFilePath));
			s_logger.info("Executed command. Waiting for response...");
			
			final Process copyP = p;
			
			// logs the output of the process
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					BufferedReader input = new BufferedReader(new InputStreamReader(copyP.getInputStream()));
					String line = null;
					try {
						while ((line = input.readLine()) != null) {
							s_logger.info(line);
						}
					} catch (IOException e) {
						s_logger.error("Print stacktrace: " + ExceptionUtil.getDetails(e));
					}
				}
			});
			
			th.start();
			
			p.waitFor(WAIT_PERIOD, TimeUnit.MINUTES);
		} catch (Exception e) {
			s_logger.error("Failed to invokeMat: " + ExceptionUtil.getDetails(e));
		}
	}

	protected static String changeTxtToBin(String hdFilePath) {
		// Regex replace of the literal .txt with .bin, e.g. /tmp/heap.txt becomes /tmp/heap.bin;
		// every .txt occurrence in the path is replaced.
		return hdFilePath.replaceAll("\\.txt", "\\.bin");
	}

	protected static String changeTxtToPhd(String hdFilePath) {
		return hdFilePath.replaceAll("\\.txt", "\\.phd");
	}

	private static void manageEclipseTmpFiles(String hdFilePath, HDMetaData metaData, String matLeakSuspectFolder,
			String matTopComponentsFolder) {
		
		try {
			// Bundles the three report zips into one archive next to the dump, e.g.
			// /data/dump.hprof_eclipse.zip, and records it so computeS3Paths can map it.
			String compressedFilePath = hdFilePath + ECLIPSE_ZIP;
			metaData.setLocalEclipseFilePath(compressedFilePath);
			FileUtil.compressFiles(compressedFilePath, 
					Arrays.asList(metaData.getLocalEclipseLeakSuspectsFilePath(), 
							metaData.getLocalEclipseSystemOverviewFilePath(), metaData.getLocalEclipseTopComponentsFilePath()));
			FileUtil.delete(matLeakSuspectFolder);
			FileUtil.delete(matTopComponentsFolder);
			
			// Must come after compressFiles, because the report zips share the dump's prefix and
			// are removed here.
			File[] tempFiles = findMatTmpFiles(hdFilePath);
			FileUtil.delete(tempFiles);
		} catch (Exception e) {
			s_logger.error("Failed to delete Eclipse MAT temp files: " + ExceptionUtil.getDetails(e));
		}
		
	}

	private static File[] findMatTmpFiles(final String hdFilePath) {
		File hdFile = new File(hdFilePath);
		File hdDir = hdFile.getParentFile();
		final String tmpFilePrefix = computeMatReportFilePathPrefix(hdFilePath);

		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Skips the dump itself and the bundle. Anything else whose full path contains the
				// prefix is accepted, such as /data/dump_Leak_Suspects.zip for a prefix of
				// /data/dump.
				if(hdFilePath.equals(pathname.toString())) {
					return Boolean.FALSE;
				}
				
				if(pathname.toString().endsWith(ECLIPSE_ZIP)) {
					return Boolean.FALSE;
				}
				
				return pathname.toString().contains(tmpFilePrefix) ? Boolean.TRUE : Boolean.FALSE;
			}};
		
		// File.listFiles returns null when the directory cannot be listed, and the result goes
		// straight to FileUtil.delete.
		return hdDir.listFiles(filter);
	}

	protected static Object matHome() {
		return System.getProperty(MAT_HOME);
	}

	/**
	 * True when the matHome system property is set, whatever its value.
	 */
	public static boolean isMatHomeConfigured() {
		return (matHome() != null) ? Boolean.TRUE : Boolean.FALSE;
	}
	

	public static String computeMATCommand(String hdFilePath) {
		String os = System.getProperty("os.name");
		// Chooses the Windows batch script when os.name contains win or Win, else the shell
		// script.
		String commandName = (os.contains("win") || os.contains("Win")) ? "ParseHeapDump.bat" : "ParseHeapDump.sh";
		String command = matHome() + File.separator + commandName
				+ " -keep_unreachable_objects " + hdFilePath
				+ " org.eclipse.mat.api:suspects org.eclipse.mat.api:overview org.eclipse.mat.api:top_components";

		s_logger.info("command: " + command);
		return command;
	}

	/**
	 * Only derives names; it does not check that MAT created the files. For a prefix of
	 * /data/dump, the leak suspects zip is /data/dump_Leak_Suspects.zip.
	 */
	public static void computeMatReportFilePath(String hdFilePath, HDMetaData metaData) {
		String matReportPrefix = computeMatReportFilePathPrefix(hdFilePath);
		
		metaData.setLocalEclipseLeakSuspectsFilePath(matReportPrefix + LEAK_SUSPECTS_ZIP);
		metaData.setLocalEclipseTopComponentsFilePath(matReportPrefix + TOP_COMPONENTS_ZIP);
		metaData.setLocalEclipseSystemOverviewFilePath(matReportPrefix + SYSTEM_OVERVIEW_ZIP);
	}
	
	public static final int PERIOD_LEN = PERIOD.length();
	public static final String ECLIPSE_ZIP = "_eclipse.zip";
	public static final String LEAK_SUSPECTS_ZIP = "_Leak_Suspects.zip";
	public static final String TOP_COMPONENTS_ZIP = "_Top_Components.zip";
	public static final String SYSTEM_OVERVIEW_ZIP = "_System_Overview.zip";

	private static String computeMatReportFilePathPrefix(String hdFilePath) {
		File hdFile = new File(hdFilePath);
		String hdDir = hdFile.getParent();
		String hdFileName = hdFile.getName();		
		String hdFileNameWithOutExtension = ParserUtil.ploughBeforeLastIndex(hdFileName, PERIOD, PERIOD_LEN);
		

		// A null from ploughBeforeLastIndex makes the whole file name the prefix.
		if(hdFileNameWithOutExtension == null) {
			hdFileNameWithOutExtension = hdFileName;
		}
		
		// The directory is kept, so the prefix is a full path, which findMatTmpFiles matches
		// against full paths.
		return hdDir + File.separator + hdFileNameWithOutExtension;
	}
}
