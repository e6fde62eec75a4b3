/*
 * Decides, for each heap report, whether the JSON, the raw dump and the eclipse zip are uploaded
 * to S3 and whether their local copies are kept, then starts that work. Two system-property flags
 * are read lazily into static Boolean fields and stay cached until their reset methods clear them.
 * computeHDFilesRemoteStatus stores its decision on the HDMetaData, so later calls for the same
 * report reuse it. uploadAndCleanup fills in the S3 paths and then runs an HDStorageThread. It
 * runs on the calling thread under test and in the background otherwise.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides how to handle HD Files uploading & deleting
 */
public class HDStorageManager {
	/**
	 * null means not yet computed; isUploadDisabled fills it on first use.
	 */
	public static Boolean isUploadDisabled = null;
	public static final Logger s_logger = LogManager.getLogger(HDStorageManager.class);

	public static final String S3_UPLOAD_DISABLED_PROPERTY = "s3UploadDisabled";

	public static boolean isUploadDisabled() {
		if (HDStorageManager.isUploadDisabled == null) {
			computeUploadDisabled();
		}

		return HDStorageManager.isUploadDisabled;
	}

	public static void resetUploadDisabled() {
		HDStorageManager.isUploadDisabled = null;
	}

	public static void computeUploadDisabled() {
		// Only the property's presence counts: "-Ds3UploadDisabled=false" still disables
		// uploading.
		if (System.getProperty(HDStorageManager.S3_UPLOAD_DISABLED_PROPERTY) == null) {
			HDStorageManager.isUploadDisabled = Boolean.FALSE;
		} else {
			HDStorageManager.isUploadDisabled = Boolean.TRUE;
		}
	}
	
	public static Boolean downloadMATFile = null;
	public static final String DOWNLOAD_MAT_FILE = "downloadMATFile";
	
	public static boolean isDownloadMATFile() {
		if (HDStorageManager.downloadMATFile == null) {
			computeSaveMATFile();
		}

		return HDStorageManager.downloadMATFile;
	}


	public static void computeSaveMATFile() {
		try {
			if (System.getProperty(HDStorageManager.DOWNLOAD_MAT_FILE) == null) {
				HDStorageManager.downloadMATFile = Boolean.FALSE;
			} else {
				// Unlike the upload flag, the value is parsed: only "true" in any letter case
				// enables it, so "yes" leaves it FALSE.
				HDStorageManager.downloadMATFile = Boolean.valueOf(System.getProperty(HDStorageManager.DOWNLOAD_MAT_FILE));
			}
		} catch (Exception e) {
			HDStorageManager.downloadMATFile = Boolean.FALSE;
			s_logger.error("Failed to computeSaveMATFile: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetSaveMATFile() {
		HDStorageManager.downloadMATFile = null;
	}


	/**
	 * Decides where the HD files are stored, caching the result in the metadata.
	 */
	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {

		// A status already stored on the metadata wins, so the checks below run once per report
		// unless an earlier run failed and stored null.
		if (metaData != null && metaData.getHdFilesRemoteStatus() != null) {
			s_logger.info("Returning precomputed remote storage status");
			return metaData.getHdFilesRemoteStatus();
		}

		HDFilesStorageStatus rs = null;
		try {
			// Checks run in order of precedence: the disable flag, then the free edition, then S3
			// configuration. With the flag set and S3 configured, nothing is uploaded and both
			// files are kept.
			if (HDStorageManager.isUploadDisabled()) {
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}
			// Free edition
			else if (AppOffering.isFree()) { 
				s_logger.info("PE, thus raw HD will not be uploaded, only json file will be uploaded");
				// The free edition uploads only the JSON, yet deletes both local files.
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			}
			// S3 is configured
			else if (StorageConfigurations.isS3Configured()) {
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else {
				s_logger.info("Uploading is not allowed");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}

		} catch (Exception e) {
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e));
		} finally {
			if (rs != null) {
				// With MAT download off, the eclipse zip is never uploaded and always deleted
				// locally. Otherwise it follows the dump: with S3 configured it is uploaded and
				// then deleted locally.
				if (isDownloadMATFile() == false) {
					rs.setStoreEclipseFileRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreEclipseFileLocally(LocalStoragePosition.DELETE);
				} else {
					rs.setStoreEclipseFileRemotely(rs.getStoreHDFileRemotely());
					rs.setStoreEclipseFileLocally(rs.getStoreHDFileLocally());
				}
			}
		}
		
		if (metaData != null) {
			metaData.setHdFilesRemoteStatus(rs);
		}
		return rs;
	}

	public static void uploadAndCleanup(HDMetaData metaData) {
		uploadAndCleanup(HDS3FormBuilder.BUCKET_NAME, metaData);
	}

	public static void uploadAndCleanup(String bucket, HDMetaData metaData) {
		try {
			// The S3 paths must exist before the thread reads them for uploading.
			metaData.computeS3Paths();
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);
			// Under test the work runs on the calling thread so its results exist when this
			// returns.
			if (TContext.isTest()) {
				storageThread.execute();
			} else {
				UserErrorUtil.s_logger.info("uploaded to S3 started: " + metaData.getLocalFilePath());
				storageThread.start();
			}
		} catch (Exception e) {
			// Failures to compute paths or start the thread are only logged, never propagated.
			UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
		}
	}
}
