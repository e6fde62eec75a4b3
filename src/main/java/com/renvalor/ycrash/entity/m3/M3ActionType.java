package com.renvalor.ycrash.entity.m3;

/**
 * Actions sent to the capture agent; the command is followed by the process id.
 */
public enum M3ActionType {
	CAPTURE("capture ");

	private final String command;

	M3ActionType(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
