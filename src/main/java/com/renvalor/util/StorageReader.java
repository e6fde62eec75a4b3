package com.renvalor.util;

import java.io.InputStream;

/**
 * Reads an object of the remote storage (S3 or GCS).
 */
public interface StorageReader {

	InputStream getStorageInputStream(String bucket, String path) throws Exception;
}
