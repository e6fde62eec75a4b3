package com.renvalor.util;

import java.io.File;
import java.io.InputStream;

/**
 * Writes objects to the remote storage (S3 or GCS).
 */
public interface StorageWriter {

	File archiveS3File(String filePath, String bucket);

	boolean upload(String bucket, String storageFilePath, File file);

	boolean upload(String bucket, String storageFilePath, InputStream is);

	boolean upload(String bucket, String storageFilePath, InputStream is, String contentType);
}
