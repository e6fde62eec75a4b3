package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads, lists, copies and deletes objects of an S3 bucket through S3ClientFactory's client.
 * Listing methods log a failure and give null.
 */
public class S3Reader implements StorageReader {
	public static final Logger s_logger = LogManager.getLogger(S3Reader.class);

	public static final String STORAGE_READ_FAILED = "Failed to read from the storage! ";

	@Override
	public InputStream getStorageInputStream(String bucket, String path) {
		return getS3InputStream(bucket, path);
	}

	/**
	 * Throws an IllegalStateException whose message starts with STORAGE_READ_FAILED when the object
	 * cannot be opened; the upload servlets show their own message for it.
	 */
	public static S3ObjectInputStream getS3InputStream(String bucket, String key) {
		try {
			return S3ClientFactory.withEndPointURL().getObject(bucket, key).getObjectContent();
		} catch (Exception e) {
			throw new IllegalStateException(STORAGE_READ_FAILED + bucket + "/" + key, e);
		}
	}

	/**
	 * The object's lines; a compressed object (by its name) is decompressed first.
	 */
	public static List<String> readS3FileContents(String bucket, String key) {
		try (S3ObjectInputStream is = getS3InputStream(bucket, key)) {
			return S3FileReadHelper.readS3FileContents(is, key);
		} catch (IOException e) {
			throw new IllegalStateException(STORAGE_READ_FAILED + bucket + "/" + key, e);
		}
	}

	/**
	 * For a zip, tar or tgz name, the lines of each file entry; null for any other name, leaving
	 * the stream unread.
	 */
	public static List<List<String>> readS3ZipFileWithMultipleEntries(InputStream is, String path, Boolean closeStream) throws IOException {
		ContentEncoding ce = UnCompressUtil.contentEncoding(path);
		if (ce != ContentEncoding.ZIP && ce != ContentEncoding.TAR && ce != ContentEncoding.TGZ) {
			return null;
		}
		ArchiveInputStream<?> archive = ce == ContentEncoding.ZIP ? new ZipArchiveInputStream(is)
				: new TarArchiveInputStream(ce == ContentEncoding.TGZ ? new GzipCompressorInputStream(is) : is);
		List<List<String>> entries = new ArrayList<>();
		ArchiveEntry entry;
		while ((entry = archive.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				entries.add(UncompressedContentReader.read(CloseShieldInputStream.wrap(archive)));
			}
		}
		if (Boolean.TRUE.equals(closeStream)) {
			archive.close();
		}
		return entries;
	}

	public static void copyFile(String bucket, String fromKey, String toKey) {
		try {
			S3ClientFactory.withEndPointURL().copyObject(bucket, fromKey, bucket, toKey);
		} catch (Exception e) {
			s_logger.error("Failed to copy " + fromKey + " to " + toKey + ": " + ExceptionUtil.getDetails(e));
		}
	}

	public static void deleteFile(String bucket, String key) {
		try {
			S3ClientFactory.withEndPointURL().deleteObject(bucket, key);
		} catch (Exception e) {
			s_logger.error("Failed to delete " + key + ": " + ExceptionUtil.getDetails(e));
		}
	}

	public static boolean doesObjectExist(String bucket, String key) {
		try {
			return S3ClientFactory.withEndPointURL().doesObjectExist(bucket, key);
		} catch (Exception e) {
			s_logger.error("Failed to check " + key + ": " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Writes the object to localPath, creating its folders.
	 */
	public static void downloadFile(String bucket, String key, String localPath) {
		try {
			File file = new File(localPath);
			file.getParentFile().mkdirs();
			S3ClientFactory.withEndPointURL().getObject(new GetObjectRequest(bucket, key), file);
		} catch (Exception e) {
			s_logger.error("Failed to download " + key + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Every key under the folder, at any depth.
	 */
	public static List<String> listings(String bucket, String folder) {
		try {
			List<String> keys = new ArrayList<>();
			for (S3ObjectSummary summary : summaries(bucket, folder)) {
				keys.add(summary.getKey());
			}
			return keys;
		} catch (Exception e) {
			s_logger.error("Failed to list " + folder + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The folders directly under root, e.g. "ycrash/acme/" for root "ycrash".
	 */
	public static List<String> listingsFirstLevel(String bucket, String root) {
		try {
			AmazonS3 s3 = S3ClientFactory.withEndPointURL();
			ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket)
					.withPrefix(asFolder(root)).withDelimiter("/");
			List<String> folders = new ArrayList<>();
			ListObjectsV2Result result;
			do {
				result = s3.listObjectsV2(request);
				folders.addAll(result.getCommonPrefixes());
				request.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());
			return folders;
		} catch (Exception e) {
			s_logger.error("Failed to list " + root + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Keys under dir whose file name contains the token, in listing order.
	 */
	public static List<String> listingFiles(String bucket, String dir, String token) {
		try {
			List<String> keys = new ArrayList<>();
			for (S3ObjectSummary summary : summaries(bucket, dir)) {
				if (fileName(summary.getKey()).contains(token)) {
					keys.add(summary.getKey());
				}
			}
			return keys;
		} catch (Exception e) {
			s_logger.error("Failed to list " + dir + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The folder directly under dir that holds the most recently modified object, with a trailing
	 * "/"; null when dir is empty.
	 */
	public static String mostRecentDir(String bucket, String dir) {
		String folder = asFolder(dir);
		String key = mostRecentFile(bucket, folder, "");
		if (key == null || key.indexOf('/', folder.length()) == -1) {
			return null;
		}
		return key.substring(0, key.indexOf('/', folder.length()) + 1);
	}

	/**
	 * The most recently modified key under dir whose file name contains the token; on equal times
	 * the later key in listing order.
	 */
	public static String mostRecentFile(String bucket, String dir, String token) {
		try {
			S3ObjectSummary recent = null;
			for (S3ObjectSummary summary : summaries(bucket, dir)) {
				if (fileName(summary.getKey()).contains(token)
						&& (recent == null || !summary.getLastModified().before(recent.getLastModified()))) {
					recent = summary;
				}
			}
			return recent != null ? recent.getKey() : null;
		} catch (Exception e) {
			s_logger.error("Failed to find the most recent in " + dir + ": " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static List<S3ObjectSummary> summaries(String bucket, String prefix) {
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
		List<S3ObjectSummary> summaries = new ArrayList<>();
		ListObjectsV2Result result;
		do {
			result = s3.listObjectsV2(request);
			summaries.addAll(result.getObjectSummaries());
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return summaries;
	}

	static String asFolder(String dir) {
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static String fileName(String key) {
		return key.substring(key.lastIndexOf('/') + 1);
	}
}
