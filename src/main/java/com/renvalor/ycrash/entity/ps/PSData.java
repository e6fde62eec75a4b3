package com.renvalor.ycrash.entity.ps;

/**
 * One process of the ps output: its id and full command line.
 */
public class PSData {
	private long pid;
	private String command;

	public PSData(long pid, String command) {
		this.pid = pid;
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
