/*
 * Returns the storage reader and writer that match the settings, checking the GCS credentials
 * setting again on every call. A new reader is created each time, while the S3 writer is one
 * shared adapter.
 */
package com.renvalor.util;

import java.io.File;
import java.io.InputStream;

/**
 * Picks the storage the settings name: GCS when storage.xml names GCS credentials
 * (GCSClientFactory.PROP_CREDENTIALS), otherwise S3. Upload paths are S3Util's.
 */
public class StorageUtil extends S3Util {

	/**
	 * Adapts S3Writer's static methods to the StorageWriter interface; it holds no state, so one
	 * instance serves all callers.
	 */
	private static final StorageWriter S3_WRITER = new StorageWriter() {

		@Override
		public File archiveS3File(String filePath, String bucket) {
			return S3Writer.archiveS3File(filePath, bucket);
		}

		@Override
		public boolean upload(String bucket, String storageFilePath, File file) {
			return S3Writer.upload(bucket, storageFilePath, file);
		}

		@Override
		public boolean upload(String bucket, String storageFilePath, InputStream is) {
			return S3Writer.upload(bucket, storageFilePath, is);
		}

		@Override
		public boolean upload(String bucket, String storageFilePath, InputStream is, String contentType) {
			// S3 uploads ignore contentType.
			return S3Writer.upload(bucket, storageFilePath, is);
		}
	};

	public static StorageReader getReader() {
		return GCSClientFactory.isGCSConfigured() ? new GCSReader() : new S3Reader();
	}

	public static StorageWriter getWriter() {
		return GCSClientFactory.isGCSConfigured() ? new GCSWriter() : S3_WRITER;
	}
}
