/*
 * Top-level object of the debug report. It gathers the section objects for memory, OS, class
 * loading, compilation, threads, memory pools, storage and SAML, plus the version and host name.
 * It has only setters, so Gson serialises the private fields, names such as os and classloading
 * become the JSON keys, and sections left unset stay null, which Gson omits by default.
 */
package com.renvalor.framework.entity;

import org.json.JSONObject;

/**
 * The debug information DebugInformer gathers, serialised with Gson.
 */
public class DebugInfo {

	private Memory memory;
	private OperatingSystem os;
	private ClassLoading classloading;
	private Compilation compilation;
	private Threading threading;
	private MemoryPool memoryPool;
	private Storage storage;
	private Saml saml;
	/**
	 * An org.json object, unlike the other sections, which are plain classes of this package.
	 */
	private JSONObject systemProperties;
	private String version;
	private String hostName;

	public void setMemory(Memory memory) {
		this.memory = memory;
	}

	public void setOs(OperatingSystem os) {
		this.os = os;
	}

	public void setClassloading(ClassLoading classloading) {
		this.classloading = classloading;
	}

	public void setCompilation(Compilation compilation) {
		this.compilation = compilation;
	}

	public void setThreading(Threading threading) {
		this.threading = threading;
	}

	public void setMemoryPool(MemoryPool memoryPool) {
		this.memoryPool = memoryPool;
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
	}

	public void setSaml(Saml saml) {
		this.saml = saml;
	}

	public void setSystemProperties(JSONObject systemProperties) {
		this.systemProperties = systemProperties;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
