/*
 * Checks an API key against acl.txt in the upload folder, rereading the file on every call. A line
 * matches when, with surrounding whitespace trimmed, it equals the key exactly.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API keys listed one a line in the ACL file acl.txt in the upload folder.
 */
public class ACLFileStorage {

	private static final Logger s_logger = LogManager.getLogger(ACLFileStorage.class);

	public static final String ACL_FILE = "acl.txt";

	private static File aclFile() {
		return new File(FileUtil.getUploadDir(), ACL_FILE);
	}

	public static boolean fileExist() {
		// This is false when no upload folder is set.
		return FileUtil.getUploadDir() != null && aclFile().isFile();
	}

	public static boolean isAuthorized(String apiKey) {
		try {
			for (String line : Files.readAllLines(aclFile().toPath())) {
				if (line.trim().equals(apiKey)) {
					return true;
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file is logged and counts as no match.
			s_logger.error("Failed to read " + ACL_FILE + ": " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
