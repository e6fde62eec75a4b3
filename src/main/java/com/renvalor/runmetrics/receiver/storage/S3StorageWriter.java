/*
 * Uploads streams as objects in the fixed runmetrics bucket through S3Writer. The computeS3
 * helpers lay keys out as "<apiKey hash>/<token>/<fileName>", and appending to an existing object
 * is not offered.
 */
package com.renvalor.runmetrics.receiver.storage;

import com.renvalor.util.S3Writer;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3StorageWriter implements StorageWriter {

	private static final Logger s_logger = LogManager.getLogger(S3StorageWriter.class);

	public static final String RUNMETRICS_BUCKET = "runmetrics";

	public static String computeS3DirPath(final String apiKey) {
		return apiKey.hashCode() + "/";
	}

	public static String computeS3DirPath(final String apiKey, final String token) {
		// For example, a key hashing to 42 with token "t1" gives "42/t1/".
		return new StringBuilder(computeS3DirPath(apiKey)).append(token).append("/").toString();
	}

	public static String computeS3FilePath(final String apiKey, final String token, final String fileName) {
		return new StringBuilder(computeS3DirPath(apiKey, token)).append(fileName).toString();
	}

	@Override
	public String writeToSameFile(String filePath, InputStream is) {
		// Every call throws, so callers must use writeToNewFile.
		throw new UnsupportedOperationException();
	}

	@Override
	public String writeToNewFile(String s3FilePath, InputStream is) {
		S3Writer.upload(RUNMETRICS_BUCKET, s3FilePath, is);
		return s3FilePath;
	}

}
