/*
 * Moves data between S3 and local storage. archiveS3File downloads an object into a dated archive
 * directory on disk, and the two upload overloads put a file or a stream under a key. Each method
 * logs its failures and reports them through its return value (null or false) instead of throwing.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Writer {
	private static final Logger s_logger = LogManager.getLogger(S3Writer.class);

	public static File archiveS3File(String s3FilePath, String bucketName) {
		try {
			Calendar cal = Calendar.getInstance();

			//create sub directory based on the archived date
			String subDirectory = cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH);
			String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			FileUtil.createDirectory(archiveDir);

			//create archived file path
			String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(s3FilePath, "/", 1);
			File archivedFile = new File(archivedFilePath);

			//Copy the s3 file to disk
			S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(bucketName, s3FilePath);
			// try-with-resources closes the S3 stream even when the copy fails.
			try(S3ObjectInputStream is = s3InputStream) {
				FileOutputStream fos = new FileOutputStream(archivedFile);
				byte[] read_buf = new byte[1024];
				int read_len = 0;
				// Copies in chunks of up to 1024 bytes until read signals the end of the stream.
				while((read_len = is.read(read_buf)) > 0) {
					fos.write(read_buf, 0, read_len);
				}
				fos.close();
			}
			return archivedFile;
		} catch(Exception e) {
			s_logger.error("Failed to move the file to archived folder" + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static boolean upload(String bucketName, String s3FilePath, File file) {
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			// True is returned only after putObject completes without an exception.
			s3Client.putObject(new PutObjectRequest(bucketName, s3FilePath, file));
			s_logger.info("Stored: " + s3FilePath);
			return Boolean.TRUE;
		}catch(Exception e) {
			s_logger.error("Failed to upload the location: " + s3FilePath + ", bucket: " + bucketName + ", due to: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;

	}

	// Content length is taken from is.available()
	public static boolean upload(String bucketName, String s3FilePath, InputStream is) {
		try {			
			// The length is fixed before the transfer starts and is declared in the request
			// metadata.
			Long contentLength = Long.valueOf(is.available());
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(contentLength);

			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			s3Client.putObject(new PutObjectRequest(bucketName, s3FilePath, is, metadata));
			s_logger.info("Stored: " + s3FilePath);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: "  + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
