/*
 * Receives diagnostic data one data type per request and stores it under the request's RCA storage
 * directory. A request with fin=true instead ends the upload: it builds a report link for that
 * directory and emails it to the configured address. Thread dumps and GC logs are first run
 * in-process through the thread-dump and GC servlets, using Spring mock requests and responses.
 * The stored file then holds their JSON rather than the raw lines, while other data types are
 * stored as received. The caller gets JSON true, or false when an Exception escapes.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.Pair;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.YCConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TestReceiverServlet extends BaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(TestReceiverServlet.class);

    /**
     * Request parameter whose text YCrashDataType.fromText maps to the data type.
     */
    public static final String DATA_TYPE = "dt";

    public static final String ORGANIZATION_UNIT = "ou";
    public static final String DEVICE = "de";
    public static final String APP_NAME = "app";
    public static final String TIME_STAMP = "ts";
    public static final String DEFAULT_APP_NAME = "yc";

    /**
     * Request parameter whose value true marks the final packet of an upload.
     */
    public static final String FIN_PACKET = "fin";
    public static final String GENERIC_ENTERPRISE = "ent";
    /**
     * Key value that computeOU rejects on the free offering.
     */
    public static final String GENERIC_KEY = "hh-cxn";

    public static final String XML_ROOT_ELEMENT = "ycrashReceiver";

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

        try {
            // The fin check comes first, so a final packet is never stored as data even if it also
            // carries dt.
            if (isFinPacket(request)) {
                handleFinPacket(request);
                return new Gson().toJson(Boolean.TRUE);
            }


            YCrashDataType dataType = getDataType(request);
            s_logger.error("Received request for: " + dataType.getText());
            // Only THREAD_DUMP and GC are transformed. Any other type falls through the switch,
            // and its raw lines are stored unchanged.
            switch (dataType) {
                case THREAD_DUMP: dumpLines = doThreadDumpAnalysis(request, dumpLines); break;
                case GC: dumpLines = doGCAnalysis(request, dumpLines); break;
            }

            String storageFilePath = computeCrashRecordFilePath(request, dataType);
            writeToStorage(storageFilePath, dumpLines);

            return new Gson().toJson(Boolean.TRUE);
        }
        catch (Exception e) {
            s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
            return new Gson().toJson(Boolean.FALSE);
        }
    }


    /**
     * Boolean.valueOf is true only for the text true, ignoring case, and false for null or
     * anything else. A missing fin parameter therefore means a normal data packet.
     */
    public static boolean isFinPacket(HttpServletRequest request) {
        try {
            String finValue = request.getParameter(FIN_PACKET);
            return Boolean.valueOf(finValue);
        }
        catch (Exception e) {
            s_logger.error("Failed to handle isFinPacket: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Emails the report link for the request's RCA directory. Any failure is logged and swallowed,
     * so analyze still answers true for the fin packet.
     */
    public static void handleFinPacket(HttpServletRequest request) {
        try {
            StringBuilder storageDirPath = StoreMan.computeStorageDir(request, Workflow.RCA);
            WhereWhenWho www = StoreMan.generateWWW(storageDirPath.toString());
            // The link is the request's URL prefix, a slash, and the report path derived from the
            // directory's WhereWhenWho.
            String ycReportURL = ShareURLUtil.urlPrefix(request) + "/" + StoreMan.computeCrashReportURL(www);
            String toEmail = YCConfig.getToEmail();
            String subject = "ycrash report: " + www.de;
            String body = "Hello!<br/><br/> Problem was reported in " + www.de + ".<br/><br/>" +
                    " Don't worry we have analyzed and generated this <a href='" + ycReportURL + "'>unified root cause analysis report</a><br/><br/>" +
                    "<img class=\"CToWUd\" src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6RjAT9pLzllQS1k6IGF86BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/><strong><span style=\"color: #666666; font-family: 'Proxima Nova';\">Detective Engineer | </span><span style=\"color: #666666;\"><span style=\"font-family: 'times new roman', serif; font-size: small;\">+1 (555) 010 0000 </span></span></strong><br/><span style=\"color: #000000;\"><span style=\"color: #000000;\"><em>Dramatically improve application performance. Drastically reduce computing cost.</em></span></span><br/><p>&nbsp;</p>";

            EmailSender.send(EmailSender.FROM, toEmail, subject, body, null, null, null);

        }
        catch (Exception e) {
            s_logger.error("Failed to handleFinPacket: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the first element of the extracted OU key pair, or null when no pair is extracted.
     * On the free offering, a second element equal to hh-cxn throws IllegalAccessError instead.
     */
    public static String computeOU(HttpServletRequest request) {
        Pair<String, String> ouKey = extractOUKey(request);
        if (ouKey == null)
            return null;

        if (AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1)) {
            throw new IllegalAccessError();
        }
        return ouKey.el0;
    }

    public static StringBuilder computeCrashRecordDir(HttpServletRequest request) {
        return StoreMan.computeStorageDir(request, Workflow.RCA);
    }

    /**
     * The path is the RCA directory plus the data type's file name, so each data type maps to one
     * fixed file per directory, and a repeat upload of that type targets the same path.
     */
    public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType) {
        return computeCrashRecordDir(request).append(dataType.fileName()).toString();
    }


    /**
     * Rejoins the lines with a newline after each one, then posts them as the body of a mock
     * request to the GC servlet with graphs enabled and a graph colour set. The response body is
     * returned as a one-element list.
     */
    private List<String> doGCAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (String line : dumpLines)
            builder.append(line).append("\n");


        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
        request.setParameter("graphs", "true");
        request.setParameter("graphColor", "#F0C31F");

        MockHttpServletResponse response = new MockHttpServletResponse();
        new GCAPIServlet().doPost(request, response);
        String jsonResponse = response.getContentAsString();
        return Arrays.asList(jsonResponse);
    }

    /**
     * Copies scheme, ports, context path, server name and the first value of each parameter into a
     * new mock request. Headers, attributes and body are not copied, so callers set the content
     * themselves.
     */
    public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
        MockHttpServletRequest request = new MockHttpServletRequest();

        //Copy request attributes
        request.setScheme(parentRequest.getScheme());
        request.setServerPort(parentRequest.getServerPort());
        request.setRemotePort(parentRequest.getRemotePort());
        request.setContextPath(parentRequest.getContextPath());
        request.setServerName(parentRequest.getServerName());

        Enumeration<String> parameters = parentRequest.getParameterNames();
        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            String value = parentRequest.getParameter(key);
            request.setParameter(key, value);
        }
        return request;
    }

    /**
     * Works like doGCAnalysis but posts to the thread-dump servlet and sets y=t, the same flag the
     * heap post-processor sets on its child request.
     */
    private List<String> doThreadDumpAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (String line : dumpLines)
            builder.append(line).append("\n");


        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
        request.setParameter("y", "t");

        MockHttpServletResponse response = new MockHttpServletResponse();
        new FastThreadAPIServlet().doPost(request, response);
        String jsonResponse = response.getContentAsString();
        return Arrays.asList(jsonResponse);
    }

    protected static void writeToStorage(String storageFilePath, List<String> dumpLines) {
        FileUtil.writeReport(storageFilePath, dumpLines);
    }


    /**
     * If fromText returns null, the getText call in analyze throws and the request is answered
     * false.
     */
    private YCrashDataType getDataType(HttpServletRequest request) {
        String dataTypeText = request.getParameter(DATA_TYPE);
        return YCrashDataType.fromText(dataTypeText);
    }


    @Override
    public String getDefaultBucketName() {
        return GCEasyS3FormBuilder.BUCKET_NAME;
    }

    @Override
    public String getXMLRootElement() {
        return XML_ROOT_ELEMENT;
    }
}
