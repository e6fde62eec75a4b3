package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.renvalor.stubs.GCSStorageStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GCSWriter, GCSReader and StorageUtil against the GCS replacement, started here on a loopback
 * port; storage.xml names a service account key made for the test.
 */
class GCSStorageTest {

	private static final String BUCKET = "renvalor";
	private static String uploadDir;
	private static HttpServer server;

	@BeforeAll
	static void setUp() throws Exception {
		uploadDir = System.getProperty("uploadDir");
		Path dir = Files.createTempDirectory("gcs-upload");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gcs", new GCSStorageStub(dir.resolve("objects").toFile()));
		server.start();
		String endPoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/gcs";

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		JsonObject account = new JsonObject();
		account.addProperty("client_email", "store-test@renvalor.iam.example");
		account.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		account.addProperty("token_uri", endPoint + "/token");
		Files.writeString(dir.resolve("gcs-account.json"), account.toString());
		Files.writeString(dir.resolve("storage.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"s3.bucketName\">" + BUCKET + "</entry>\n"
				+ "<entry key=\"gcs.credentials\">gcs-account.json</entry>\n"
				+ "<entry key=\"gcs.endPointURL\">" + endPoint + "</entry>\n</properties>\n");
		System.setProperty("uploadDir", dir.toString());
		S3ClientFactory.resetCredentials();
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		System.setProperty("uploadDir", uploadDir);
		S3ClientFactory.resetCredentials();
	}

	@Test
	void writesListsReadsAndDeletes() throws Exception {
		GCSWriter writer = new GCSWriter();
		File file = Files.writeString(Files.createTempFile("gc", ".log"), "line 1\nline 2\n").toFile();
		assertTrue(writer.upload(BUCKET, "ycrash/acme/run-1/gc.log", file));
		assertTrue(writer.upload(BUCKET, "ycrash/acme/run-1/td.txt", new ByteArrayInputStream("thread dump\n".getBytes(StandardCharsets.UTF_8))));
		assertTrue(writer.upload(BUCKET, "ycrash/other/x.txt", new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8))));

		GCSReader reader = new GCSReader();
		assertEquals(List.of("ycrash/acme/run-1/gc.log", "ycrash/acme/run-1/td.txt"), reader.listings(BUCKET, "ycrash/acme/"));
		assertEquals(List.of("ycrash/acme/", "ycrash/other/"), reader.listingsFirstLevel(BUCKET, "ycrash"));
		assertEquals(List.of("line 1", "line 2"), reader.readStorageFileContents(BUCKET, "ycrash/acme/run-1/gc.log"));
		assertEquals("thread dump\n", Files.readString(writer.archiveS3File("ycrash/acme/run-1/td.txt", BUCKET).toPath()));

		assertTrue(reader.doesObjectExist(BUCKET, "ycrash/other/x.txt"));
		reader.deleteFile(BUCKET, "ycrash/other/x.txt");
		assertFalse(reader.doesObjectExist(BUCKET, "ycrash/other/x.txt"));
	}

	@Test
	void storageUtilWritesAndReadsBackThroughGCS() throws Exception {
		StorageWriter writer = StorageUtil.getWriter();
		assertTrue(writer instanceof GCSWriter);
		assertTrue(writer.upload(BUCKET, "archived/report.txt", new ByteArrayInputStream("stored".getBytes(StandardCharsets.UTF_8))));
		try (InputStream is = StorageUtil.getReader().getStorageInputStream(BUCKET, "archived/report.txt")) {
			assertEquals("stored", IOUtils.toString(is, StandardCharsets.UTF_8));
		}
	}

	@Test
	void settingsFileIsReadFromTheBucketWhenNotOnDisk() {
		new GCSWriter().upload(BUCKET, MonitoringToolsLoader.MONITORING_INTEG_CONFIG,
				new ByteArrayInputStream("{\"ycAgentPort\":\"9292\"}".getBytes(StandardCharsets.UTF_8)));
		MonitoringToolsLoader.reset();
		assertEquals("9292", MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort());
		MonitoringToolsLoader.reset();
	}
}
