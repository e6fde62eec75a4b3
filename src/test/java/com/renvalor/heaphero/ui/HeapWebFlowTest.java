/*
 * Drives the heap-dump web flow through its servlets with Spring mock requests: upload, processing
 * into a report held in the session, the thread-dump API fed from that report, reopening by share
 * link in a fresh session, and the export page. One session object carries state from each servlet
 * to the next, so those calls must run in this order. Other cases process a dump first put into S3
 * storage and refuse a text file offered as a heap dump.
 */
package com.renvalor.heaphero.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.TDContentBuilder;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Writer;
import com.renvalor.util.TContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.Part;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class HeapWebFlowTest {
    @TempDir
    Path tmp;
    /**
     * Shared by every servlet config and session in a test, so all servlets see one servlet
     * context.
     */
    private final MockServletContext context = new MockServletContext();

    /**
     * Each test runs with IS_TEST and IS_NETWORK_ERROR set in TContext; clearContext removes them
     * after each test so they do not carry over.
     */
    @BeforeEach
    void testContext() {
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
        TContext.getTContext().put(TContext.IS_NETWORK_ERROR, Boolean.TRUE);
    }

    @AfterEach
    void clearContext() {
        TContext.clear();
    }

    /**
     * Each call initialises a new servlet instance before serving, so anything passed from one
     * step to the next goes through the session.
     */
    private MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
        servlet.init(new MockServletConfig(context));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    /**
     * Every request is a POST bound to the given session, which is how upload, process, share and
     * export see each other's session attributes.
     */
    private MockHttpServletRequest request(MockHttpSession session, String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", uri);
        request.setSession(session);
        return request;
    }

    @Test
    void uploadProcessReopenAndExport() throws Exception {
        byte[] dump = Files.readAllBytes(HeapDumpFixture.copy(tmp, "web.hprof"));
        MockHttpSession session = new MockHttpSession(context);

        MockHttpServletRequest upload = request(session, "/heap-dump-upload");
        // The part is added directly, so the boundary value is never parsed.
        upload.setContentType("multipart/form-data; boundary=x");
        // The submitted name carries a Windows directory path; the upload is still expected to
        // forward to the progress page.
        upload.addPart(new FilePart("upload", "C:\\dumps\\web.hprof", dump));
        assertEquals("/heap-progress.jsp", call(new HDUploadServlet(), upload).getForwardedUrl());

        MockHttpServletResponse processed = call(new HDProcessServlet(), request(session, "/heap-dump-process"));
        assertEquals("./heap-report2_0.jsp", processed.getContentAsString());
        ReportResponse report = ((WebResponse) session.getAttribute("hdJsonResponse")).heapReportResponse;
        // The count is formatted with thousands separators, so "12,345" is stripped to 12345
        // before parsing.
        assertTrue(Integer.parseInt(report.heapStatsResponse.objectCount.replace(",", "")) > 1000);
        assertTrue(report.largeObjectsResponse.largeObjects.contains("byte[]"));
        assertTrue(report.dStrings.referencesHistogram.contains(HeapDumpFixture.DUP_STRING));

        // The thread section posts the dump's threads to the thread-dump API with the key TDContentBuilder names.
        MockHttpServletRequest ft = request(new MockHttpSession(context), "/fastthread-api");
        // The index of "apiKey=" plus its seven characters lands on the key value, so a suffix
        // ending "apiKey=abc" yields "abc".
        ft.setParameter("apiKey", TDContentBuilder.FT_URL_SUFFIX.substring(TDContentBuilder.FT_URL_SUFFIX.indexOf("apiKey=") + 7));
        ft.setContent(report.ee.textThreadDump.getBytes(StandardCharsets.UTF_8));
        String ftJSON = call(new FastThreadAPIServlet(), ft).getContentAsString();
        // The raw JSON is the failure message, so a missing graph URL shows what the API returned.
        assertNotNull(new Gson().fromJson(ftJSON, FastThreadJSONResponse.class).getGraphURL(), ftJSON);

        HDMetaData metaData = (HDMetaData) session.getAttribute("hdMetaData");
        String shareURL = ShareURLUtil.generateHeapHeroShareURL(request(session, "/"), "http://localhost", metaData);
        assertTrue(shareURL.startsWith("http://localhost/my-heap-report.jsp?p="), shareURL);
        MockHttpSession other = new MockHttpSession(context);
        MockHttpServletRequest reopen = request(other, "/my-heap-report");
        reopen.setParameter("p", shareURL.substring(shareURL.indexOf("p=") + 2));
        // Reopening in a new session shows the report is rebuilt from the link value alone; its
        // counts and large-object text must match the first run.
        assertEquals("./heap-report2_0.jsp", call(new MyHDReportServlet(), reopen).getContentAsString());
        ReportResponse reopened = ((WebResponse) other.getAttribute("hdJsonResponse")).heapReportResponse;
        assertEquals(report.heapStatsResponse.totalCount, reopened.heapStatsResponse.totalCount);
        assertEquals(report.largeObjectsResponse.largeObjects, reopened.largeObjectsResponse.largeObjects);

        // Without a licence the edition allows no download; the page says so.
        MockHttpServletResponse export = call(new HeapDumpExportServlet(), request(session, "/heap-dump-export"));
        assertTrue(export.getContentAsString().contains("Enterprise Edition"));
    }

    @Test
    void processesDumpAlreadyInStorage() throws Exception {
        Path dump = HeapDumpFixture.copy(tmp, "s3.hprof");
        // A random UUID in the key keeps test runs from reusing each other's objects in the
        // bucket.
        String key = "archived/test/" + UUID.randomUUID() + "-s3.hprof";
        assertTrue(S3Writer.upload(HDS3FormBuilder.BUCKET_NAME, key, dump.toFile()));
        MockHttpSession session = new MockHttpSession(context);
        MockHttpServletRequest process = request(session, "/heap-dump-s3-process");
        // The process servlet takes the object key Base64-encoded in the p parameter.
        process.setParameter("p", CodecUtil.base64Encode(key));

        assertEquals("./heap-report2_0.jsp", call(new HDS3ProcessServlet(), process).getContentAsString());
        ReportResponse report = ((WebResponse) session.getAttribute("hdJsonResponse")).heapReportResponse;
        assertTrue(report.largeObjectsResponse.largeObjects.contains("byte[]"));
        String jsonKey = ((HDMetaData) session.getAttribute("hdMetaData")).getS3JSONFilePath();
        // After processing, the report JSON is expected in the bucket under the key recorded in
        // the session's metadata.
        assertTrue(S3Reader.doesObjectExist(HDS3FormBuilder.BUCKET_NAME, jsonKey), jsonKey);
    }

    @Test
    void textFileIsRefusedAsHeapDump() throws Exception {
        MockHttpSession session = new MockHttpSession(context);
        Path text = Files.writeString(tmp.resolve("notes.txt"), "just some notes, not a heap dump\n");
        // Putting the path straight into the filePaths session attribute skips the upload step and
        // hands the text file to processing.
        session.setAttribute("filePaths", new ArrayList<>(Collections.singletonList(text.toString())));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> call(new HDProcessServlet(), request(session, "/heap-dump-process")));
        assertTrue(e.getMessage().contains("binary format"));
        // The refused file must leave no report in the session.
        assertNull(session.getAttribute("hdJsonResponse"));
    }

    /** A multipart part that writes its bytes where the servlet asks. */
    private static class FilePart implements Part {
        private final String name;
        private final String fileName;
        private final byte[] bytes;

        FilePart(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }

        /**
         * A new stream on each call lets the bytes be read more than once.
         */
        public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
        public String getContentType() { return "application/octet-stream"; }
        public String getName() { return name; }
        public String getSubmittedFileName() { return fileName; }
        public long getSize() { return bytes.length; }
        public void write(String path) throws java.io.IOException { Files.write(Paths.get(path), bytes); }
        /**
         * Nothing to remove, since the bytes live only in memory.
         */
        public void delete() { }
        /**
         * Only content-disposition is answered, with the form field name and file name quoted; any
         * other header gives null.
         */
        public String getHeader(String header) {
            return "content-disposition".equalsIgnoreCase(header) ? "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" : null;
        }
        /**
         * For an unknown header this returns a one-element list holding null, not an empty list.
         */
        public Collection<String> getHeaders(String header) { return Collections.singletonList(getHeader(header)); }
        public Collection<String> getHeaderNames() { return Collections.singletonList("content-disposition"); }
    }
}
