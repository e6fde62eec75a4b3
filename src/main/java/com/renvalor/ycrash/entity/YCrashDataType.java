/*
 * Lists the kinds of collected diagnostic data, giving each constant a short text key, a file name
 * and an agent file name. It resolves a key or an agent file name back to its constant by scanning
 * values() in declaration order.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;

public enum YCrashDataType {
	GC("gc", "gc-api-response.json", "gc.log"),
	THREAD_DUMP("td", "td-api-response.json", "threaddump.out"),
	HEAP_DUMP("hd", "hd-api-response.json", "heap_dump.zip"),
	HDSUB("hdsub", "hdsub.txt", "hdsub.out"),
	VMSTAT("vmstat", "vmstat.txt", "vmstat.out"),
	TOP("top", "top.txt", "top.out"),
	TOP_H("toph", "top-h.txt", "topdashH.out"),
	DF("df", "df.txt", "disk.out"),
	CPU("cpu", "cpu.txt", "cpu.out"),
	PS("ps", "ps.txt", "ps.out"),
	META_DATA("meta", "metadata.txt", "meta-info.txt"),
	NETSTAT("ns", "netstat.txt", "netstat.out"),
	PING("ping", "ping.txt", "ping.out"),
	DMESG("dmesg", "dmesg.txt", "dmesg.out"),
	KERNEL("kernel", "kernel.txt", "kernel.out"),
	APP_LOG("applog", "applog.txt", "applog.out"),
	NOTES("note", "notes.txt", "notes.txt");
	
	
	private String text;
	private String fileName;
	private String agentFileName;
	
	private YCrashDataType(String text, String fileName, String agentFileName) {
		this.text = text;
		this.fileName = fileName;
		this.agentFileName = agentFileName;
	}
	
	/**
	 * Matches the key exactly and case-sensitively, so "toph" gives TOP_H while "TOPH" gives null.
	 * It also returns null when StringUtil.isValid rejects the input or when no key matches.
	 */
	public static YCrashDataType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		
		for(YCrashDataType dataType : YCrashDataType.values()) {
			if (text.equals(dataType.text)) {
				return dataType;
			}
		}
		return null;		
	}
	
	/**
	 * Compares against agentFileName only, so "topdashH.out" gives TOP_H but "top-h.txt" gives
	 * null.
	 */
	public static YCrashDataType fromAgentFileName(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}
		
		for(YCrashDataType dataType : YCrashDataType.values()) {
			if (fileName.equals(dataType.agentFileName)) {
				return dataType;
			}
		}
		return null;
	}	
	
	public String getText() {
		return this.text;
	}
	
	public String fileName() {
		return this.fileName;
	}
	
	public String agentFileName() {
		return this.agentFileName;
	}
}
