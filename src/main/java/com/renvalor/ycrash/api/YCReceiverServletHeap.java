/*
 * Receives heap dumps through HeapHeroAPIServlet hooks. Before processing, the file name is built
 * from the device, timestamp and app parameters. analyze then writes an empty in-progress marker
 * in the RCA directory, starts a HeapReceiverAsynchPostProcessor thread and answers JSON true at
 * once, so the uploader does not wait for heap analysis.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReceiverServletHeap extends HeapHeroAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap.class);
	public static final String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";
	public static final String DEFAULT_FILE_NAME = "heap-dump.bin";

	/**
	 * Keeps the text between the first and second "T" of ts: de "host-1", ts "aT1030", no app
	 * gives "host1-1030-yc.bin"; a missing ts, or one without "T", throws and falls back to
	 * heap-dump.bin.
	 */
	public static String computeHDFileName(HttpServletRequest request) {
		try {
			String de = TextUtil.removeNonAlphanumeric(request.getParameter(YCReceiverServlet.DEVICE));
			String appName = request.getParameter(YCReceiverServlet.APP_NAME);
			appName = appName != null ? appName : YCReceiverServlet.DEFAULT_APP_NAME;
			String ts = request.getParameter(YCReceiverServlet.TIME_STAMP);
			String [] tsTokens = ts.split("T");
			return de + "-" + tsTokens[1] + "-" + appName + ".bin";
		} catch(Exception e) {
			s_logger.error("Failed to compute Heap dump file Name: " + ExceptionUtil.getDetails(e));
			return DEFAULT_FILE_NAME;
		}
	}

	@Override
	protected void preProcess(HttpServletRequest request) {
		//set fileName
		String hdFileName = computeHDFileName(request);
		// The computed name is passed on as the fileNameAsIs request attribute.
		request.setAttribute("fileNameAsIs", hdFileName);
	}

	@Override
	public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, 
			AuthData authData, HDMetaData metaData) throws Throwable {
		// The acknowledgement is fixed before post-processing starts, so it never reflects the
		// heap analysis result.
		String json = buildAckResponse();
		asynchPostProcess(fid, request, response, authData, metaData);
		return json;
	}

	private void asynchPostProcess(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response,
			AuthData authData, HDMetaData metaData) throws Throwable {
		// The marker is written before the post-processor thread starts, so it already exists when
		// that thread begins.
		createHDAnalysisInProgressFile(request);
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(fid, request, response, authData, metaData);
		asynchPP.start();
	}

	private static void createHDAnalysisInProgressFile(HttpServletRequest request) {
		StringBuilder storageDir = StoreMan.computeStorageDir(request, Workflow.RCA);
		// append changes the builder returned by computeStorageDir, which is built fresh for this
		// call.
		String filePath = storageDir.append(HD_ANALYSIS_IN_PROGRESS).toString();
		YCReceiverServlet.writeToStorage(filePath, new ArrayList<String>());
	}

	private static String buildAckResponse() {
		return new Gson().toJson(Boolean.TRUE);
	}

	@Override
	public String getXMLRootElement() {
		return YCReceiverServlet.XML_ROOT_ELEMENT;
	}

	@Override
	public String getBucketName() {
		return AWSS3Handler.ycrashBucket();
	}
}
