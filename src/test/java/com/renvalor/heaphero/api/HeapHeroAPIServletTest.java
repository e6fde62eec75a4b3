/*
 * Posts raw heap dump bytes to the API servlet's doPost and reads what it writes back. The reply
 * is a JSON report parsed with Gson into HeapHeroJSONResponse, an XML report when the accept
 * parameter is xml, or a fault message when the body is not HPROF. Each test reads its own dump
 * copy from a JUnit temp directory.
 */
package com.renvalor.heaphero.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.heaphero.HeapDumpFixture;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HeapHeroAPIServletTest {
    @TempDir
    Path tmp;

    /**
     * params are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException. The API
     * key is set both as a request parameter and as a session attribute.
     */
    private MockHttpServletResponse post(byte[] body, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyze-hd-api");
        request.setParameter("apiKey", "test-key");
        for (int i = 0; i < params.length; i += 2) request.setParameter(params[i], params[i + 1]);
        request.getSession().setAttribute("apiKey", "test-key");
        request.setContent(body);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new HeapHeroAPIServlet().doPost(request, response);
        return response;
    }

    @Test
    void analysesPostedDump() throws Exception {
        byte[] dump = Files.readAllBytes(HeapDumpFixture.copy(tmp, "api.hprof"));
        String json = post(dump).getContentAsString();

        HeapHeroJSONResponse response = new Gson().fromJson(json, HeapHeroJSONResponse.class);
        assertNotNull(response.getTotalSize(), json);
        // The count comes formatted with thousands separators, e.g. "12,345", so the commas are
        // stripped before parsing.
        assertTrue(Integer.parseInt(response.getObjectCount().replace(",", "")) > 1000);
        // This covers at least the fixture's main thread and known-thread.
        assertTrue(response.getThreadCount() >= 2);
        assertTrue(json.contains("\"objectName\":\"byte[]\""), json);
        assertFalse(response.getDuplicateStringsSummary().getWastedMemorySize().isEmpty());
        assertTrue(response.getProblems().get(0).getDescription().contains("byte[] might be causing memory leak"), json);
    }

    @Test
    void answersXmlWhenAsked() throws Exception {
        byte[] dump = Files.readAllBytes(HeapDumpFixture.copy(tmp, "xml.hprof"));
        String xml = post(dump, "accept", "xml").getContentAsString();
        assertTrue(xml.startsWith("<heapheroResponse>"), xml);
        assertTrue(xml.contains("<objectName>byte[]</objectName>"), xml);
    }

    @Test
    void answersFaultForBodyThatIsNotHeapDump() throws Exception {
        MockHttpServletResponse response = post("not a heap dump at all".getBytes());
        String json = response.getContentAsString();
        assertTrue(json.contains("is not a heap dump in HPROF format"), json);
        // The fault body still parses as the response type, with no total size set.
        assertEquals(null, new Gson().fromJson(json, HeapHeroJSONResponse.class).getTotalSize());
    }
}
