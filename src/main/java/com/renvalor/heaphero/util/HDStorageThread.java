/*
 * Moves a processed heap dump's files to S3 and cleans up the local copies. HDStorageManager
 * decides from the HDMetaData whether each of the report JSON, the heap dump and the Eclipse zip
 * should be uploaded, and whether its local copy should be deleted. All uploads run before any
 * deletion, and a local file is deleted only if its own upload was not attempted or succeeded. The
 * work runs on its own thread through start() or in the caller's thread through execute(), and
 * errors are logged, never propagated.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Writer;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread to handle HD Files upload and local cleanup
 */
public class HDStorageThread extends Thread {
    public static final Logger s_logger = LogManager.getLogger(HDStorageThread.class);

    /**
     * Target bucket for every upload made by execute.
     */
    private String bucketName;
    private HDMetaData metaData;

    public HDStorageThread(String bucketName, HDMetaData metaData) {
        this.bucketName = bucketName;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        execute();
    }

    public void execute() {
        try {
            HDFilesStorageStatus hdStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(metaData);

            s_logger.info("HD Files storage Status: " + hdStorageStatus);
            // Each flag stays true when no upload is requested, so a DELETE decision alone still
            // removes the local file; a failed upload sets it false and keeps the local copy.
            boolean jsonUploadOk = true;
            boolean hdUploadOk = true;
            boolean eclipseUploadOk = true;
            if (hdStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalJSONFilePath() != null) {
                boolean isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3JSONFilePath(), new File(metaData.getLocalJSONFilePath()));
                jsonUploadOk = isS3Uploaded;
                if (isS3Uploaded) {
                    UserErrorUtil.s_logger.info("uploaded to S3 completed: " + metaData.getLocalJSONFilePath());
                }
            }

            if (hdStorageStatus.getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD) {
                // When a compressed heap dump exists, it is uploaded to the compressed S3 key
                // instead of uploading the raw file.
                if (metaData.getLocalCompressedFilePath() != null) {
                    boolean isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3CompressedFilePath(), new File(metaData.getLocalCompressedFilePath()));
                    hdUploadOk = isS3Uploaded;
                    if (isS3Uploaded) {
                        UserErrorUtil.s_logger.info("uploaded " + metaData.getLocalCompressedFilePath() + " to S3 location: " + metaData.getS3CompressedFilePath());
                    }

                } else {
                    boolean isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3FilePath(), new File(metaData.getLocalFilePath()));
                    hdUploadOk = isS3Uploaded;
                    if (isS3Uploaded) {
                        UserErrorUtil.s_logger.info("uploaded " + metaData.getLocalFilePath() + " to S3 location: " + metaData.getS3FilePath());
                    }
                }
            }

            if (hdStorageStatus.getStoreEclipseFileRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalEclipseFilePath() != null) {
                boolean isS3Uploaded = S3Writer.upload(bucketName, metaData.getS3EclipseFilePath(),
                        new File(metaData.getLocalEclipseFilePath()));
                eclipseUploadOk = isS3Uploaded;
                if (isS3Uploaded) {
                    UserErrorUtil.s_logger.info("uploaded " + metaData.getLocalEclipseFilePath() + " to S3 location: "
                            + metaData.getS3EclipseFilePath());
                }
            }

            // Deletions come after all uploads, so no local file is removed before its upload has
            // been attempted.
            if (hdStorageStatus.getStoreHDJSONLocally() == LocalStoragePosition.DELETE && jsonUploadOk) {
                s_logger.info("Deleting local HD Json file");
                FileUtil.delete(metaData.getLocalJSONFilePath());
            }

            if (hdStorageStatus.getStoreHDFileLocally() == LocalStoragePosition.DELETE && hdUploadOk) {
                deleteHDLocalFiles(metaData);
            }

            if (hdStorageStatus.getStoreEclipseFileLocally() == LocalStoragePosition.DELETE && eclipseUploadOk) {
                deleteEclipseLocalFiles(metaData);
            }

        } catch (Exception e) {
            // An exception skips all remaining uploads and deletions; it is only logged.
            s_logger.error("Failed to upload & delete: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Deletes both the compressed and the raw local heap dump, whichever paths are set, whichever
     * one was uploaded.
     */
    public static void deleteHDLocalFiles(HDMetaData metaData) throws Exception {
        s_logger.info("Deleting local HD files");
        if (metaData.getLocalCompressedFilePath() != null) {
            FileUtil.delete(metaData.getLocalCompressedFilePath());
        }

        if (metaData.getLocalFilePath() != null) {
            FileUtil.delete(metaData.getLocalFilePath());
        }
    }

    /**
     * Deletes the local Eclipse zip when its path is set; execute calls it only when the zip
     * upload did not fail.
     */
    public static void deleteEclipseLocalFiles(HDMetaData metaData) throws Exception {
        s_logger.info("Deleting Eclipse Zip files");
        if (metaData.getLocalEclipseFilePath() != null) {
            FileUtil.delete(metaData.getLocalEclipseFilePath());
        }
    }
}
