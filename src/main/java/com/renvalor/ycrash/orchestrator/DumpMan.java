/*
 * Tells whether a zip of a request's RCA dumps can be downloaded, gives its path and builds it.
 * dumpsFilePath and packDumps derive the zip path the same way from the request's RCA storage
 * directory, so isDumpsAvailable checks the same file that packDumps writes.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DumpMan {

	private static final Logger s_logger = LogManager.getLogger(DumpMan.class);

	public static final String DOWNLOAD_DUMPS = "downloadDumps";

	public static boolean isDumpsAvailable(HttpServletRequest request) {
		try {
			// With remote storage dumps are never reported available; otherwise the downloadDumps
			// system property must equal true, ignoring case, and the zip must already exist. Any
			// exception yields false.
			if (StoreMan.isRemoteStorage()) {
				return Boolean.FALSE;
			}
			if (StringUtil.isValid(System.getProperty(DOWNLOAD_DUMPS)) && System.getProperty(DOWNLOAD_DUMPS).equalsIgnoreCase("true")) {
				String dumpsFilePath = dumpsFilePath(request);
				return new File(dumpsFilePath).exists();
			}
		}
		catch(Exception e) {
			s_logger.error("Failed in isDumpsAvailable: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static String dumpsFilePath(HttpServletRequest request) {
		String storageDir = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
		String dumpsFilePath = StoreMan.dumpDistributionFilePath(storageDir);
		s_logger.info("Dumps File Path: " + dumpsFilePath);
		return dumpsFilePath;
	}

	public static File packDumps(HttpServletRequest request) {
		try {
			String storageDir = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
			ZipFile zipfile = new ZipFile(StoreMan.dumpDistributionFilePath(storageDir));
			// Adds the whole storage directory to the zip with default parameters; any failure is
			// logged and null is returned.
			zipfile.addFolder(new File(storageDir), new ZipParameters());
			return zipfile.getFile();
		}
		catch (Exception e) {
			s_logger.error("Failed to packDumps(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
