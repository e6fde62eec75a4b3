package com.renvalor.framework.api;

import java.util.List;

/**
 * Detects a payload whose line breaks were lost on the way (for example a file posted with curl's
 * -d option, which strips them): the whole content then arrives as a single line.
 */
public class NoLineBreaksValidator {

	public static boolean isNoLineBreaks(List<String> lines) {
		return lines != null && lines.size() == 1;
	}
}
