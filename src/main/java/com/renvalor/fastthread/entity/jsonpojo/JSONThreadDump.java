package com.renvalor.fastthread.entity.jsonpojo;

/**
 * Gson target of a JSON thread dump: {"threads": [...]}.
 */
public class JSONThreadDump {
	private JSONThread[] threads;

	public JSONThread[] getThreads() {
		return threads;
	}
}
