/*
 * Builds the date-based S3 keys used for uploads. getUploadDir gives the "archived" day directory,
 * getUploadFilePath appends "--", the S3 "${filename}" placeholder and an optional suffix, and the
 * buildS3FilePath helpers swap that placeholder for a real name.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

public class S3Util {
	public static String FILE_DELIMITER = "--";
	/**
	 * Computed once at class load from the initial delimiter.
	 */
	public static int FILE_DELIMITER_LEN = FILE_DELIMITER.length();
	public static String S3_ARCHIVED_DIR = "archived";
	public static String FILE_NAME_STR = "${filename}";
	public static String S3_LICENSE_DIR = "license";
	public static String S3_SHARED_DIR = "shared";
	public static String EXPIRATION_DATE = "2060-01-01T00:00:00Z";
	
	public static String getUploadDir(Calendar cal) {
		String monthStr="";
		int month = cal.get(Calendar.MONTH)+1;
		if ( month < 10 )
			monthStr = "0" + month;
		else
			monthStr = String.valueOf(month);
		// For March 5 this gives "archived/<year>/03/5/", with the month padded and the day not.
		return S3_ARCHIVED_DIR + "/" + cal.get(Calendar.YEAR) + "/" + monthStr + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/";
	}
	
	public static String getUploadFilePath(Calendar cal, String fileSuffix) {
		return getUploadFilePath(cal, getUploadDir(cal), fileSuffix);
	}
	
	public static String getUploadFilePath(Calendar cal, String uploadDir, String fileSuffix) {
		// The placeholder stays literal here; an S3 form post replaces it with the uploaded file's
		// name.
		String uploadFilePath = uploadDir + FILE_DELIMITER + FILE_NAME_STR;
		if(StringUtil.isValid(fileSuffix)) {
			return uploadFilePath + FILE_DELIMITER + fileSuffix;
		} else {
			return uploadFilePath;
		}
	}
	
	/*
	 * Build file path for S3
	 */
	public static String buildS3FilePath(String filePath) {
		if(!StringUtil.isValid(filePath))
			return null;
		
		// Only the last path element is kept, so "/tmp/a.txt" yields
		// "archived/<year>/<month>/<day>/--a.txt".
		File file = new File(filePath);
		String s3FilePath = S3Util.getUploadFilePath(Calendar.getInstance(), null);
		return s3FilePath.replace(S3Util.FILE_NAME_STR, file.getName());
	}
	

	public static String buildS3FilePathWithName(String fileName) {
		if(!StringUtil.isValid(fileName))
			return null;
		
		String s3FilePath = S3Util.getUploadFilePath(Calendar.getInstance(), null);
		return s3FilePath.replace(S3Util.FILE_NAME_STR, fileName);
	}

	public static boolean isS3FilePath(String filePath) {
		if(!StringUtil.isValid(filePath))
			return Boolean.FALSE;
		
		try {
		
			// These are plain prefix tests, so any path that begins with "archived" or "shared",
			// including "archivedX", counts.
			if(filePath.startsWith(S3_ARCHIVED_DIR))
				return Boolean.TRUE;
			else if(filePath.startsWith(S3_SHARED_DIR))
				return Boolean.TRUE;
			else 
				return Boolean.FALSE;
		} catch(Exception e) {
			S3Reader.s_logger.error("S3Reader failed to compute isS3FilePath: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

}
