/*
 * Holds the outcome of analysing one collection of diagnostic data: one field per kind of data,
 * plus a root-cause report and a storage path. Callers fill it through setters, read it back
 * through getters, and use isValid to tell whether any core analysis result was set. The fields
 * keep whatever references are passed in, and lists are not copied, so changes made through a
 * returned list show up in this object.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.entity.applog.LogLine;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.List;

public class YCrashResult {
	private ProblemPrinter rcaReport;
	private List<DFData> dfDatas;
	private TopAnalysisResult topResult;
	private VMStatAnalysisResult vmStatResult;
	private YCrashGCResult gcResult;
	private YCrashThreadResult threadResult;
	private YCrashHeapResult heapResult;
	private HDSub hdSub;
	private NetstatAnalysisResult netstatResult;	
	private MetaData metaData;	
	private Notes notes;
	/**
	 * Path string kept alongside the analysis results; no method here reads it.
	 */
	private String storagePath;
	/**
	 * Raw dmesg content as a single string, unlike kernel and ping, which have their own types.
	 */
	private String dmesg;
	private KernelData kernel;
	private List<LogLine> appLog;
	private PingData ping;

	public YCrashResult() {		
	}
	
	/**
	 * Returns false only when all nine of dfDatas, topResult, vmStatResult, gcResult,
	 * threadResult, heapResult, metaData, netstatResult and notes are null. It does not check
	 * rcaReport, hdSub, storagePath, dmesg, kernel, appLog or ping, so a result carrying only
	 * dmesg and ping counts as invalid while one carrying only notes counts as valid.
	 */
	public boolean isValid() {
		if (dfDatas == null && topResult== null && vmStatResult == null && gcResult == null 
				&& threadResult == null && heapResult == null && metaData == null
				&& netstatResult == null && notes== null) {
			// Boolean.FALSE and Boolean.TRUE are unboxed to the primitive boolean return type.
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}	
	
	public List<DFData> getDfDatas() {
		return dfDatas;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it are visible here;
	 * null is accepted and clears the field.
	 */
	public void setDfDatas(List<DFData> dfData) {
		this.dfDatas = dfData;
	}

	public TopAnalysisResult getTopResult() {
		return topResult;
	}

	public void setTopResult(TopAnalysisResult topResult) {
		this.topResult = topResult;
	}

	public VMStatAnalysisResult getVmStatResult() {
		return vmStatResult;
	}

	public void setVmStatResult(VMStatAnalysisResult vmStatResult) {
		this.vmStatResult = vmStatResult;
	}

	public YCrashGCResult getGcResult() {
		return gcResult;
	}

	public void setGcResult(YCrashGCResult gcResult) {
		this.gcResult = gcResult;
	}

	public YCrashThreadResult getThreadResult() {
		return threadResult;
	}

	public void setThreadResult(YCrashThreadResult threadResult) {
		this.threadResult = threadResult;
	}

	public YCrashHeapResult getHeapResult() {
		return heapResult;
	}

	public void setHeapResult(YCrashHeapResult heapResult) {
		this.heapResult = heapResult;
	}

	public HDSub getHdSub() {
		return hdSub;
	}

	public void setHdSub(HDSub hdSub) {
		this.hdSub = hdSub;
	}

	public NetstatAnalysisResult getNetstatResult() {
		return netstatResult;
	}

	public void setNetstatResult(NetstatAnalysisResult netstatResult) {
		this.netstatResult = netstatResult;
	}

	public ProblemPrinter getRcaReport() {
		return rcaReport;
	}

	public void setRcaReport(ProblemPrinter rcaReport) {
		this.rcaReport = rcaReport;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getDmesg() {
		return dmesg;
	}

	public void setDmesg(String dmesg) {
		this.dmesg = dmesg;
	}

	public KernelData getKernel() {
		return kernel;
	}

	public void setKernel(KernelData kernel) {
		this.kernel = kernel;
	}

	public PingData getPing() {
		return ping;
	}

	public void setPing(PingData ping) {
		this.ping = ping;
	}

	public List<LogLine> getAppLog() {
		return appLog;
	}

	public void setAppLog(List<LogLine> appLog) {
		this.appLog = appLog;
	}
}
