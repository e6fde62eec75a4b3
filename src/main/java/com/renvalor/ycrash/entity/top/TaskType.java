package com.renvalor.ycrash.entity.top;

/**
 * State of a task as top reports it: the word used on the "Tasks:" line and the code of the S column.
 */
public enum TaskType {
	RUNNING("running", "R"),
	SLEEPING("sleeping", "S"),
	UNINTERRUPTIBLE_SLEEP("uninterruptible sleep", "D"),
	IDLE("idle", "I"),
	STOPPED("stopped", "T"),
	TRACED("traced", "t"),
	ZOMBIE("zombie", "Z");

	private final String text;
	private final String code;

	TaskType(String text, String code) {
		this.text = text;
		this.code = code;
	}

	public String text() {
		return text;
	}

	public static TaskType fromCode(String code) {
		for (TaskType taskType : values()) {
			if (taskType.code.equals(code)) {
				return taskType;
			}
		}
		for (TaskType taskType : values()) {
			if (taskType.code.equalsIgnoreCase(code)) {
				return taskType;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text;
	}
}
