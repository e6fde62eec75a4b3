/*
 * Runs the storage helpers against the S3-compatible endpoint named in storage.xml, all under a
 * random DIR prefix so separate runs do not share keys. setUp points the uploadDir property at a
 * temporary directory holding only a copy of storage.xml and creates the bucket if needed.
 * tearDown deletes the run's keys and restores the property. Tests upload through S3Writer,
 * StorageUtil or a raw browser-style form, and read back through S3Reader, S3FileReadHelper and
 * MonitoringToolsLoader.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * S3Reader, S3Writer and StorageUtil against s3proxy (storage.xml of the test settings), with an
 * uploadDir that holds only storage.xml.
 */
class S3StorageTest {

	/**
	 * Holds the uploadDir property as it was before setUp, for tearDown to restore.
	 */
	private static String uploadDir;
	private static String bucket;
	private static final String DIR = "store-test/" + UUID.randomUUID() + "/";

	@BeforeAll
	static void setUp() throws Exception {
		uploadDir = System.getProperty("uploadDir");
		Path dir = Files.createTempDirectory("s3-upload");
		// Only storage.xml is copied, so any other settings file, such as the monitoring config,
		// is absent from disk.
		Files.copy(Paths.get(uploadDir, "storage.xml"), dir.resolve("storage.xml"));
		System.setProperty("uploadDir", dir.toString());
		S3ClientFactory.resetCredentials();
		bucket = StorageConfigurations.bucketName();
		AmazonS3 s3 = S3ClientFactory.withEndPointURL();
		// Creates the bucket on first use so a fresh endpoint works.
		if (!s3.doesBucketExistV2(bucket)) {
			s3.createBucket(bucket);
		}
	}

	@AfterAll
	static void tearDown() {
		// s3proxy lists folders as "a/" keys too; they go with their last file.
		S3Reader.listings(bucket, DIR).stream().filter(key -> !key.endsWith("/")).forEach(key -> S3Reader.deleteFile(bucket, key));
		System.setProperty("uploadDir", uploadDir);
		S3ClientFactory.resetCredentials();
	}

	@Test
	void writesListsReadsCopiesAndDeletes() throws Exception {
		String base = DIR + "runs/";
		File gc = Files.writeString(Files.createTempFile("gc", ".0"), "line 1\nline 2\n").toFile();
		assertTrue(S3Writer.upload(bucket, base + "run/gc.0", gc));
		assertTrue(S3Writer.upload(bucket, base + "run/td.0", new ByteArrayInputStream("thread dump".getBytes(StandardCharsets.UTF_8))));

		assertTrue(S3Reader.listings(bucket, base).containsAll(List.of(base + "run/gc.0", base + "run/td.0")));
		// Of the two files only td.0 matches "td", and listingsFirstLevel gives just the run/
		// folder, not the files inside it.
		assertEquals(List.of(base + "run/td.0"), S3Reader.listingFiles(bucket, base, "td"));
		assertEquals(List.of(base + "run/"), S3Reader.listingsFirstLevel(bucket, base));
		assertEquals(base + "run/gc.0", S3Reader.mostRecentFile(bucket, base, "gc"));
		assertEquals(base + "run/", S3Reader.mostRecentDir(bucket, base));
		// Lines come back without their newline characters.
		assertEquals(List.of("line 1", "line 2"), S3Reader.readS3FileContents(bucket, base + "run/gc.0"));

		S3Reader.copyFile(bucket, base + "run/gc.0", DIR + "shared/gc.0");
		assertTrue(S3Reader.doesObjectExist(bucket, DIR + "shared/gc.0"));
		// The download goes under the temporary uploadDir, in a down/ folder that does not exist
		// beforehand.
		String local = System.getProperty("uploadDir") + "/down/gc.0";
		S3Reader.downloadFile(bucket, DIR + "shared/gc.0", local);
		assertEquals("line 1\nline 2\n", Files.readString(Paths.get(local)));
		S3Reader.deleteFile(bucket, DIR + "shared/gc.0");
		assertFalse(S3Reader.doesObjectExist(bucket, DIR + "shared/gc.0"));

		// A missing key surfaces as an IllegalStateException with a fixed message prefix.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> S3Reader.getS3InputStream(bucket, DIR + "missing"));
		assertTrue(e.getMessage().startsWith("Failed to read from the storage!"));
	}

	@Test
	void readsEachEntryOfAnArchiveAndDecompressesAnObject() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			for (String name : new String[] { "td1.txt", "td2.txt" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(("dump of " + name + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		// Keys follow the stored-name pattern: the original name between "--" markers, then a
		// time.
		String zipKey = DIR + "--dumps.zip--14-7-9";
		S3Writer.upload(bucket, zipKey, new ByteArrayInputStream(zip.toByteArray()));
		try (InputStream is = S3Reader.getS3InputStream(bucket, zipKey)) {
			// One list of lines per entry, in archive order.
			assertEquals(List.of(List.of("dump of td1.txt"), List.of("dump of td2.txt")), S3Reader.readS3ZipFileWithMultipleEntries(is, zipKey, Boolean.FALSE));
		}
		try (InputStream is = S3Reader.getS3InputStream(bucket, zipKey)) {
			// The same zip bytes under a name that is not a zip give null, so the name alone
			// decides how the stream is read.
			assertNull(S3Reader.readS3ZipFileWithMultipleEntries(is, DIR + "--gc.log--14-7-9", Boolean.FALSE));
		}

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream gzos = new GZIPOutputStream(gz)) {
			gzos.write("compressed gc log\n".getBytes(StandardCharsets.UTF_8));
		}
		String gzKey = DIR + "--gc.log.gz--14-7-9";
		S3Writer.upload(bucket, gzKey, new ByteArrayInputStream(gz.toByteArray()));
		// readS3FileContents gunzips because the key names a .gz file.
		assertEquals(List.of("compressed gc log"), S3Reader.readS3FileContents(bucket, gzKey));
		try (InputStream is = S3Reader.getS3InputStream(bucket, gzKey)) {
			File file = S3FileReadHelper.decompressFile(gzKey, is);
			assertEquals("compressed gc log\n", Files.readString(file.toPath()));
			// decompressFile leaves a local file behind, so the test deletes it.
			file.delete();
		}
	}

	@Test
	void storageUtilWritesAndReadsBackThroughS3() throws Exception {
		// With this storage.xml, StorageUtil hands out S3-backed writer and reader; archiveS3File
		// fetches the object back into a local file.
		StorageWriter writer = StorageUtil.getWriter();
		assertTrue(writer.upload(bucket, DIR + "util/report.txt", new ByteArrayInputStream("stored".getBytes(StandardCharsets.UTF_8))));
		try (InputStream is = StorageUtil.getReader().getStorageInputStream(bucket, DIR + "util/report.txt")) {
			assertEquals("stored", IOUtils.toString(is, StandardCharsets.UTF_8));
		}
		assertEquals("stored", Files.readString(writer.archiveS3File(DIR + "util/report.txt", bucket).toPath()));
	}

	@Test
	void settingsFileIsReadFromTheBucketWhenNotOnDisk() {
		S3Writer.upload(bucket, MonitoringToolsLoader.MONITORING_INTEG_CONFIG,
				new ByteArrayInputStream("{\"ycAgentPort\":\"9191\"}".getBytes(StandardCharsets.UTF_8)));
		try {
			// reset drops any settings already loaded, so the next call reads them again and can
			// find the file only in the bucket. The finally block deletes the object and resets
			// again so other tests do not pick it up.
			MonitoringToolsLoader.reset();
			assertEquals("9191", MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort());
		} finally {
			S3Reader.deleteFile(bucket, MonitoringToolsLoader.MONITORING_INTEG_CONFIG);
			MonitoringToolsLoader.reset();
		}
	}

	@Test
	void browserUploadFormIsAcceptedByS3() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		GCEasyS3FormBuilder form = new GCEasyS3FormBuilder();
		// Gives the form DIR as its upload directory; the key below lies under it and so is
		// removed in tearDown.
		form.testMethodSetUploadDir(DIR);
		form.build(request);
		String key = DIR + "--gc.log--14-7-9";
		// LinkedHashMap keeps the fields in insertion order; S3 POST uploads expect the file field
		// last, which the body appends after these.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("key", key);
		fields.put("AWSAccessKeyId", form.getAWSAccessKey());
		fields.put("acl", "private");
		fields.put("success_action_redirect", form.getSuccessURL(request));
		fields.put("policy", form.getPolicyDocument());
		fields.put("signature", form.getSignature());
		String boundary = "----form" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		fields.forEach((name, value) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"gc.log\"\r\n\r\n")
				.append("uploaded by form\n\r\n--").append(boundary).append("--\r\n");
		HttpURLConnection connection = (HttpURLConnection) new URL(StorageConfigurations.endPointURL() + "/" + form.getBucketName()).openConnection();
		// success_action_redirect makes a successful upload answer with a redirect; not following
		// it keeps the storage endpoint's own status, so the check below accepts anything under
		// 400.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));

		assertTrue(connection.getResponseCode() < 400);
		assertEquals(List.of("uploaded by form"), S3Reader.readS3FileContents(bucket, key));
	}
}
