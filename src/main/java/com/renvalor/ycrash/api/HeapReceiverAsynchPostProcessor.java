/*
 * Runs heap dump analysis on its own thread after the upload is acknowledged, then stores the
 * resulting JSON in the request's RCA storage directory. The constructor copies the incoming
 * request into a child request flagged with y=t. run() analyzes the dump and records the error
 * count in notes. It then writes the HEAP_DUMP record and deletes the in-progress marker beside
 * it. A JSON string is written whether analysis succeeds or throws: either the result or an error
 * response.
 */
package com.renvalor.ycrash.api;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HeapReceiverAsynchPostProcessor extends Thread {
    private static final Logger s_logger = LogManager.getLogger(HeapReceiverAsynchPostProcessor.class);

    private FileIdentifier fid;
    private HttpServletRequest parentRequest;
    private HttpServletRequest childRequest;
    private HttpServletResponse response;
    private AuthData authData;
    private HDMetaData metaData;

    public HeapReceiverAsynchPostProcessor(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) {
        this.fid = fid;
        this.parentRequest = request;
        // The copy is taken in the constructor, so run() reads only this child request and its
        // copied parameters, never the parent request.
        this.childRequest = YCReceiverServlet.buildChildRequest(parentRequest);
        ((MockHttpServletRequest)this.childRequest).setParameter("y", "t");
        // The container recycles its response once the acknowledgement is sent, so the analysis
        // writes to a response of its own.
        this.response = new MockHttpServletResponse();
        this.authData = authData;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        String json = null;
        try {
            if (TContext.isSleep())
                Thread.sleep(5000);
            json = new HeapHeroAPIServlet().analyze(fid, childRequest, response, authData, metaData);
            // A failed analysis writes its error to the response instead of returning it
            if (json == null)
                json = ((MockHttpServletResponse) response).getContentAsString();
        }
        catch (Throwable e) {
            // Any Throwable, errors included, becomes a JSON error response under the
            // ycrashReceiver root, so the record and error count below are still written.
            s_logger.error("Failed to analyze Heap Dump: " + ExceptionUtil.getDetails(e));
            json = (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), AcceptType.JSON, "ycrashReceiver");
        }

        StringBuilder storageDir = StoreMan.computeStorageDir(childRequest, Workflow.RCA);
        NotesUtil.writeHeapErrorCount(json, storageDir);
        String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.HEAP_DUMP);
        YCReceiverServlet.writeToStorage(storageFilePath, Arrays.asList(json));

        // Cuts the HEAP_DUMP file name off the end of the record path to get its directory, then
        // deletes the marker there. For directory D, the path D plus fileName() becomes D plus
        // hd-analysis-in-progress.txt.
        StoreMan.delete(storageFilePath.substring(0, storageFilePath.length() - YCrashDataType.HEAP_DUMP.fileName().length()) + "hd-analysis-in-progress.txt");
    }
}
