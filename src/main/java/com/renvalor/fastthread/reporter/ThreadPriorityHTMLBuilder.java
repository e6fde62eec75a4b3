package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The thread count per priority of one dump.
 */
public class ThreadPriorityHTMLBuilder {

	/** True when the dump gives priorities and they differ, so there is something to compare. */
	public static boolean priorityExist(AnalysisResult result) {
		return result != null && result.getThreadPriorities() != null && result.getThreadPriorities().size() > 1;
	}

	public static StringBuilder toPriorityContent(AnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		if (!priorityExist(result)) {
			return builder;
		}
		builder.append("<table class='table'><tr><th>Priority</th><th>Thread Count</th></tr>");
		for (SameTypeThreads priority : result.getThreadPriorities()) {
			builder.append("<tr><td>").append(StringEscapeUtils.escapeHtml4(priority.getType())).append("</td><td>")
					.append(priority.getThreads().size()).append("</td></tr>");
		}
		return builder.append("</table>");
	}
}
