package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

/**
 * JVM thread states with the colours and styles the report pages use for each.
 */
public enum ThreadState {

	NEW("#28bacb", "panel panel-info", "fa fa-plus-circle fa-4x"),
	RUNNABLE("#1AA89C", "panel panel-success", "fa fa-cogs fa-4x"),
	BLOCKED("#D9534F", "panel panel-danger", "fa fa-lock fa-4x"),
	WAITING("#E28E41", "panel panel-warning", "fa fa-hourglass-half fa-4x"),
	TIMED_WAITING("#337AB7", "panel panel-primary", "fa fa-clock-o fa-4x"),
	TERMINATED("#191970", "panel panel-default", "fa fa-stop-circle fa-4x"),
	IN_NATIVE("#ff9900", "panel panel-warning", "fa fa-microchip fa-4x"),
	UNABLE_DETERMINE("#98AC00", "panel panel-default", "fa fa-question-circle fa-4x");

	private final String bgColor;
	private final String panel;
	private final String faIcon;

	ThreadState(String bgColor, String panel, String faIcon) {
		this.bgColor = bgColor;
		this.panel = panel;
		this.faIcon = faIcon;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String newBgColor() {
		return bgColor;
	}

	public String getPanel() {
		return panel;
	}

	public String getFaIcon() {
		return faIcon;
	}

	/** Link text colour, hex without '#'. */
	public String getLinkColor() {
		return "FFFFFF";
	}

	/**
	 * Lenient: takes a state token ("RUNNABLE", "TIMED_WAITING (sleeping)"), the IBM javacore codes
	 * (R, CW, B, MW, P, Z), the HotSpot header texts ("waiting for monitor entry", ...) or a whole
	 * line that holds a state name. Anything else, null included, gives UNABLE_DETERMINE.
	 */
	public static ThreadState fromString(String text) {
		if (!StringUtil.isValid(text)) {
			return UNABLE_DETERMINE;
		}
		String trimmed = text.trim();
		ThreadState state = fromToken(trimmed);
		if (state != null) {
			return state;
		}
		String lower = trimmed.toLowerCase();
		if (lower.contains("waiting for monitor entry") || lower.contains("waiting to lock")) {
			return BLOCKED;
		}
		if (lower.contains("in object.wait()") || lower.contains("waiting on condition") || lower.contains("parking")) {
			return trimmed.contains(TIMED_WAITING.name()) ? TIMED_WAITING : WAITING;
		}
		if (lower.contains("sleeping")) {
			return TIMED_WAITING;
		}
		if (lower.contains("in native")) {
			return IN_NATIVE;
		}
		if (lower.endsWith("runnable") || lower.contains("runnable ")) {
			return RUNNABLE;
		}
		// Whole lines: longest names first so TIMED_WAITING is not read as WAITING.
		for (ThreadState candidate : new ThreadState[] { TIMED_WAITING, WAITING, BLOCKED, RUNNABLE, IN_NATIVE, TERMINATED }) {
			if (trimmed.contains(candidate.name())) {
				return candidate;
			}
		}
		return UNABLE_DETERMINE;
	}

	/**
	 * Only a real state line ("java.lang.Thread.State: RUNNABLE", "state: WAITING") gives a state;
	 * any other line gives null.
	 */
	public static ThreadState strictFromString(String line) {
		if (!StringUtil.isValid(line)) {
			return null;
		}
		int index = line.indexOf("State: ");
		if (index == -1) {
			index = line.indexOf("state: ");
		}
		if (index == -1) {
			return null;
		}
		return fromToken(line.substring(index + "State: ".length()).trim());
	}

	private static ThreadState fromToken(String text) {
		int end = 0;
		while (end < text.length() && (Character.isLetter(text.charAt(end)) || text.charAt(end) == '_')) {
			end++;
		}
		String token = text.substring(0, end);
		if (token.isEmpty()) {
			return null;
		}
		for (ThreadState state : values()) {
			if (state.name().equals(token)) {
				return state;
			}
		}
		// IBM javacore state codes; only a bare code counts
		if (end != text.length() && text.charAt(end) != ',' && text.charAt(end) != ' ') {
			return null;
		}
		switch (token) {
		case "R":
			return RUNNABLE;
		case "CW":
		case "P":
			return WAITING;
		case "B":
		case "MW":
			return BLOCKED;
		case "Z":
			return TERMINATED;
		default:
			return null;
		}
	}
}
