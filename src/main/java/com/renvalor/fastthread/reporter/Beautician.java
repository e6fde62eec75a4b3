/*
 * Turns parsed thread data into HTML for the report: thread headers, identity and state columns,
 * CPU and memory bars, and stack traces. Stack lines take one of three routes. pretty escapes each
 * line, bolds its lock reference and colors its source location. highlight wraps search hits in
 * red bold. normal only escapes. pretty(FThread, boolean, List) picks among these routes by
 * whether a match list is given and what it holds, and uses the same list to decide which identity
 * fields are highlighted.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.html.HtmlEscapers;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Beautician {
	private static final Logger s_logger = LogManager.getLogger(Beautician.class);
	
	/**
	 * Returned by the stack-trace renderers for a null trace or one with no lines.
	 */
	public static String NO_CONTENT = "";
	
	/**
	 * Separator written after each field by pretty(HsErrPidThread).
	 */
	public final static String DELIMITER = " - ";
	public final static String NEW_LINE = "<br/>";
	
	/**
	 * Bold text
	 */
	public final static String BOLD_START = "<b>";
	public final static String BOLD_END = "</b>";
	
	/**
	 * Display text in dark green color
	 */
	public final static String GREEN_START = "<font color=\"#003300\">";
	public final static String GREEN_END = "</font>";
	
	/**
	 * Display text in Mahogany color 
	 */
	public final static String RED_START = "<font color=\"#cc3300\">";
	public final static String RED_END = "</font>";
	
	/**
	 * Display text in navy color 
	 */
	public final static String BLUE_START = "<font color=\"#000080\">";
	public final static String BLUE_END = "</font>";
	
	/**
	 * Red bolden text
	 */
	public final static String HIGHLIGHT_START = "<b><font color=\"#cc3300\">";
	public final static String HIGHLIGHT_END = "</font></b>";
	
	public final static String H2_START = "<h2>";
	public final static String H2_END = "</h2>";
	
	public final static String H2_HIGHLIGHT_START = "<h2><font color=\"#cc3300\">";
	public final static String H2_HIGHLIGHT_END = "</font></h2>";

	
	/**
	 * Writes the name in bold green, then nativeThreadId, state and threadType, each only when
	 * present. For a thread with just a name and a state X, the result is the name, " - ",
	 * "state:X", " - ".
	 */
	public static String pretty(HsErrPidThread thread) {
		StringBuilder builder = new StringBuilder();
		builder.append(BOLD_START + GREEN_START + escape(thread.getName()) + GREEN_END + BOLD_END).append(DELIMITER);
		if (StringUtil.isValid(thread.getNativeThreadId())) {
			builder.append("nativeThreadId:").append(escape(thread.getNativeThreadId())).append(DELIMITER);
		}
		if (thread.getState() != null) {
			builder.append("state:").append(HIGHLIGHT_START + thread.getState() + HIGHLIGHT_END).append(DELIMITER);
		}
		
		if (thread.getThreadType() != null) {
			builder.append("threadType:").append(BOLD_START + BLUE_START + thread.getThreadType() + BLUE_END + BOLD_END);
		}
		return builder.toString();
	}
	
	/**
	 * Returns an empty builder when the thread is null, when neither average is set, or when
	 * rendering throws. pretty relies on that empty result to leave out the resource column. Each
	 * present value becomes a progress bar whose width is that value as a percentage, so a value
	 * of 35 gives width:35%.
	 */
	public static StringBuilder prettyResouceConsumption(FThread thread) {
	    StringBuilder builder = new StringBuilder();
	    try {
			if (thread == null) return builder;
			if (thread.getAvgCPU() != null) {
				builder.append("<div class=\"row p-b-10\"><div class=\"t-header dis-inline\">cpu : </div>");
				if (thread.getAvgCPU() >= Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value()) {
				    builder.append("<div class=\"progress cpu\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""+thread.getAvgCPU()+"\" " +
				    		"aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"+thread.getAvgCPU()+"%; color: #000;\" title=\""+thread.getAvgCPU()+"\"></div></div>")
				    		.append("<div class=\"dis-inline cpu-value\">"+thread.getAvgCPU()+"%</div></div>");
				} else {
					builder.append("<div class=\"progress cpu\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""+thread.getAvgCPU()+"\" " +
							"aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"+thread.getAvgCPU()+"%; color: #000;\" title=\""+thread.getAvgCPU()+"\"></div></div>")
				    		.append("<div class=\"dis-inline cpu-value\">"+thread.getAvgCPU()+"%</div></div>");
				}
				builder.append("");
			}
			if (thread.getAvgMemory() != null) {
				builder.append("<div class=\"row\"><div class=\"t-header dis-inline\">memory : </div>")
				    .append("<div class=\"progress memory\"><div class=\"progress-bar progress-bar-green\" role=\"progressbar\" aria-valuenow=\""+thread.getAvgMemory()+"\" " +
				    		"aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"+thread.getAvgMemory()+"%; color: #000;\" title=\""+thread.getAvgMemory()+"\"></div></div>")
				    .append("<div class=\"dis-inline memory-value\">"+thread.getAvgMemory()+"%</div></div>");
			}
			return builder;
	    } catch(Exception ignore) {
	    	return new StringBuilder();
	    }
	}
	
	/**
	 * Writes the name followed by a line break, then the decimal native id; each part is left out
	 * when blank.
	 */
	public static String prettyId(FThread thread) {
		StringBuilder builder = new StringBuilder();
		if (StringUtil.isValid(thread.getName())) {
			builder.append(escape(thread.getName())).append(NEW_LINE);
		}
		if (StringUtil.isValid(thread.getNativeIdDecimal())) {
			builder.append("nativeId: ").append(escape(thread.getNativeIdDecimal()));
		}
		return builder.toString();
	}
	
	public static String pretty(FThread thread) {
		return pretty(thread, true);
	}
	
	public static String pretty(FThread thread, boolean addAnchor) {
		return pretty(thread, addAnchor, null);
	}
	
	/**
	 * With matches null, the name is always highlighted and the stack trace gets full formatting.
	 * With a list, the name is highlighted only when an IDENTITY_NAME match is present, and the
	 * stack trace is either match-highlighted or plain.
	 */
	public static String pretty(FThread thread, boolean addAnchor, List<Match> matches) {
		StringBuilder builder = new StringBuilder();
		if (addAnchor) {
			// An empty div whose id is the escaped unique id, giving an in-page anchor target.
			builder.append("<div id=\"").append(escape(thread.uniqueId())).append("\"></div>");
		}
		if (matches != null) {
			// Thread Name should be highlighted if the name matched
			if (MatchType.IDENTITY_NAME.isPresent(matches)) {
				builder.append(H2_HIGHLIGHT_START).append(escape(thread.getSmartName())).append(H2_HIGHLIGHT_END);
			} else {
				builder.append(H2_START).append(escape(thread.getSmartName())).append(H2_END);
			}
		} else {
			builder.append(H2_HIGHLIGHT_START).append(escape(thread.getSmartName())).append(H2_HIGHLIGHT_END);
		}
		
	    builder.append("<div class=\"row p-t-20\">");
	    // Print any Identity
	    if (StringUtil.isValid(thread.getPriority()) || StringUtil.isValid(thread.getTId()) || StringUtil.isValid(thread.getNativeId())){
            builder.append("<div class=\"col-sm-4\">");
        }
	    
		if (StringUtil.isValid(thread.getPriority())) {
			if (MatchType.PRIORITY.isPresent(matches)) {
				builder.append("<p class=\"t-header\">priority : <span>").append(HIGHLIGHT_START).append(escape(thread.getPriority())).append(HIGHLIGHT_END).append("</span></p>");
			} else {
				builder.append("<p class=\"t-header\">priority : <span>").append(escape(thread.getPriority())).append("</span></p>");
			}
		}
		if (StringUtil.isValid(thread.getTId())) {
			// Each identity value is escaped first, then wrapped in highlight markup when its
			// MatchType is present.
			builder.append("<p class=\"t-header\">thread Id : <span>").append(MatchType.IDENTITY_ID.isPresent(matches) ? highlight(escape(thread.getTId())) : escape(thread.getTId())).append("</span></p>");
		}
		if (StringUtil.isValid(thread.getNativeId())) {
			builder.append("<p class=\"t-header\">native Id : <span>").append(MatchType.IDENTITY_NATIVEID.isPresent(matches) ? highlight(escape(thread.getNativeId())) : escape(thread.getNativeId())).append("</span></p>");
		}
		if (StringUtil.isValid(thread.getPriority()) || StringUtil.isValid(thread.getTId()) || StringUtil.isValid(thread.getNativeId())){
		    builder.append("</div>");
		}
		// Print any state
		
        if (StringUtil.isValid(thread.getNativeIdDecimal()) || StringUtil.isValid(thread.getAddressSpace()) || thread.getState() != null) {
            builder.append("<div class=\"col-sm-4\">");
        }
        
		if (StringUtil.isValid(thread.getNativeIdDecimal())) {
			builder.append("<p class=\"t-header\">native Id (decimal) : <span>").append(MatchType.IDENTITY_NATIVEID_DECIMAL.isPresent(matches) ? highlight(escape(thread.getNativeIdDecimal())) : escape(thread.getNativeIdDecimal())).append("</span></p>");
		}
		if (StringUtil.isValid(thread.getAddressSpace())) {
			builder.append("<p class=\"t-header\">addressSpace : <span>").append(MatchType.IDENTITY_ADDRESSSSPACE.isPresent(matches) ?  highlight(escape(thread.getAddressSpace())) : escape(thread.getAddressSpace())).append("</span></p>");
		}
		
		if (thread.getState() != null) {
			builder.append("<p class=\"t-header\">state : <span>");
			// State is written as its toString without escaping, and highlighted only when a STATE
			// match is present.
			if (matches != null) {
				if (MatchType.STATE.isPresent(matches)) {
					builder.append(highlight(thread.getState().toString()))
					.append("</span></p>");
				} else {
					builder.append(thread.getState()).append("</span></p>");
				}
			}else {
				builder.append(thread.getState()).append("</span></p>");
			}
			
		}
	    if (StringUtil.isValid(thread.getNativeIdDecimal()) || StringUtil.isValid(thread.getAddressSpace()) || thread.getState() != null) {
	        builder.append("</div>");
	    }
	    
	    // An empty result means there is no CPU or memory data, so the third column is skipped.
	    StringBuilder resourceConsumption = prettyResouceConsumption(thread);
	    if (resourceConsumption.length() > 0) {
	    	builder.append("<div class=\"col-sm-4\">").append(resourceConsumption).append("</div>");
	    }
	    builder.append("</div>");
	    if (thread.getStackTrace() != null) {
			builder.append(FastThreadHTMLReporter.newLine()+"stackTrace:"+FastThreadHTMLReporter.newLine());
			if (matches != null) {
				if (MatchType.STACKTRACE.isPresent(matches)) {
					builder.append(highlight(thread.getStackTrace(), matches));
				} else {
					builder.append(normal(thread.getStackTrace()));
				}
			} else {
				builder.append(pretty(thread.getStackTrace()));
			}
			
		}
		return builder.toString();
	}
	
	
	/**
	 * Wraps text that must already be escaped in red bold markup.
	 */
	private static StringBuilder highlight(String key) {
	    return new StringBuilder(HIGHLIGHT_START).append(key).append(HIGHLIGHT_END);
	}
	
	private static String escape(Object value) {
		// Null stays null instead of being escaped.
		return value == null ? null : escapeHTMLEntities(value.toString());
	}

	
	/**
	 * Display the stack lines without any formatting
	 */
	private static String normal(StackTrace thread) {
		// Escapes each line and ends it with a break, with no lock or location formatting.
		if (thread == null) return Beautician.NO_CONTENT;
		if (thread.getStackLines() == null || thread.getStackLines().size() == 0) return Beautician.NO_CONTENT;
		StringBuilder builder = new StringBuilder();
		
		for (String aLine : thread.getStackLines()) {
			builder.append(escape(aLine)).append(FastThreadHTMLReporter.newLine());
		}
		return builder.toString();
	}
	
	/**
	 * Only STACKTRACE matches are considered for each line.
	 */
	protected static String highlight(StackTrace thread, List<Match> matches) {
		if (thread == null) return Beautician.NO_CONTENT;
		if (thread.getStackLines() == null || thread.getStackLines().size() == 0) return Beautician.NO_CONTENT;
		StringBuilder stacktraceBuilder = new StringBuilder();			
		// Each line is emitted once, highlighted by the first stack-trace match found in it.
		for (String aLine : thread.getStackLines()) {
			String lineToProcess = escape(aLine);
			for (Match match : matches) {
				if (MatchType.STACKTRACE != match.getMatchType()) continue;
				String matchedString = match.getWord();
				try {
					 String before = highlight(escape(matchedString)).toString();
					 Pattern replacer = match.getHighlightRegex();
					 // The regex runs on the raw line, so match offsets index the original text.
					 // Each segment between hits is escaped on its own, and each hit is replaced
					 // by the escaped, highlighted match word. For line a.Foo.run with word Foo
					 // matching once, the output is "a.", then highlighted Foo, then ".run".
					 if (replacer != null && replacer.matcher(aLine).find()) {
						 Matcher matcher = replacer.matcher(aLine);
						 StringBuilder lineBuilder = new StringBuilder();
						 int last = 0;
						 while (matcher.find()) {
							 lineBuilder.append(escape(aLine.substring(last, matcher.start()))).append(before);
							 last = matcher.end();
						 }
						 lineBuilder.append(escape(aLine.substring(last)));
						 lineToProcess = lineBuilder.toString();
						 // Stops at the first match whose regex finds something, so later matches
						 // never change this line.
						 break;
					 }
				} catch (Exception e) {
					// On failure the line falls back to plain escaped text, and the loop moves on
					// to the next match.
					lineToProcess = escape(aLine);
				}
			}
			stacktraceBuilder.append(lineToProcess).append(FastThreadHTMLReporter.newLine());
		}
		return stacktraceBuilder.toString();
	}
	
	/**
	 * 1. escape html
	 * 2. embolden locks
	 * 3. color code Class Name and Line No
	 */
	private static StringBuilder prettyStackLine(String aLine) {
		// Order matters here. Escaping runs first so that highlightLocks can find the &lt; and
		// &gt; entities, and so the tags added by the later steps are not escaped.
		StringBuilder builder = new StringBuilder();
		// Escape any html
		aLine = escapeHTMLEntities(aLine);
		
		// embolden locks
		aLine = highlightLocks(aLine);
		
		aLine = colorcodeClassNameLineNo(aLine);
		
		builder.append(aLine);
		return builder;
	}
	
	/**
	 * Applies full formatting to every line through prettyStackLine, each followed by a line
	 * break.
	 */
	public static String pretty(StackTrace thread) {
		if (thread == null) return Beautician.NO_CONTENT;
		if (thread.getStackLines() == null || thread.getStackLines().size() == 0) return Beautician.NO_CONTENT;
		
		StringBuilder builder = new StringBuilder();
		
		for (String aLine : thread.getStackLines()) {
			builder.append(prettyStackLine(aLine)).append(FastThreadHTMLReporter.newLine());
		}
		
		return builder.toString();
	}
	
	/**
	 * First 5 lines of stacktrace
	 */
	public static String shortVersion(StackTrace thread) {
		if (thread == null) return "stacktrace";
		if (thread.getStackLines() == null || thread.getStackLines().size() == 0) return "stacktrace";
		
		StringBuilder builder = new StringBuilder();
		List<String> stackLines = thread.getStackLines();
		int limit = Math.min(stackLines.size(), 5);
		
		int i = 0;
		for (i =0; i < limit; i++) {
			String aLine = stackLines.get(i);
			builder.append(escape(aLine)).append(FastThreadHTMLReporter.newLine());
		}
		if (i < stackLines.size()) {
			builder.append("...");
		}
		return builder.toString();
	}
	
	/**
	 * Same 5-line cut as shortVersion, but each line gets full prettyStackLine formatting.
	 */
	public static String prettyShort(StackTrace thread) {
		if (thread == null) return "stacktrace";
		if (thread.getStackLines() == null || thread.getStackLines().size() == 0) return "stacktrace";
		
		StringBuilder builder = new StringBuilder();
		List<String> stackLines = thread.getStackLines();
		int limit = Math.min(stackLines.size(), 5);
		
		int i = 0;
		for (i =0; i < limit; i++) {
			String aLine = stackLines.get(i);
			builder.append(prettyStackLine(aLine)).append(FastThreadHTMLReporter.newLine());
		}
		if (i < stackLines.size()) {
			builder.append("...");
		}
		return builder.toString();
	}
	
	/**
	 * Length of the escaped closing bracket, 4, used so the bolded span includes it.
	 */
	public final static int LOCK_END_LENGTH = "&gt;".length();
	/**
	 * Expects a line that is already escaped. For "- locked &lt;0x1a&gt; (a X)", the span
	 * &lt;0x1a&gt; is bolded. When there is no span, everything after the first @ is bolded, so
	 * "obj@3f" becomes "obj@" followed by bold "3f".
	 */
	public static String highlightLocks(String aLine) {
		// Is there a Lock
		int lockBegins = aLine.indexOf("&lt;");
		int lockEnds = aLine.indexOf("&gt;");

		// Only the first "&lt;...&gt;" span is bolded; a span containing "init" is left untouched
		// and the "@" rule is then skipped.
		if (lockBegins != -1 && lockEnds != -1 && lockBegins < lockEnds) {
			String lockId = aLine.substring(lockBegins, lockEnds + LOCK_END_LENGTH);
			if (lockId.contains("init")) return aLine;
			
			StringBuilder builder = new StringBuilder();
			builder.append(aLine.substring(0, lockBegins))
				.append(BOLD_START)
				.append(lockId)
				.append(BOLD_END)
				.append(aLine.substring(lockEnds + LOCK_END_LENGTH, aLine.length()));
			return builder.toString();
		}
		
		int atSign = aLine.indexOf("@");
		if (atSign != -1) {
			StringBuilder builder = new StringBuilder();
			builder.append(aLine.substring(0, atSign + 1))
			.append(BOLD_START)
			.append(aLine.substring(atSign +1, aLine.length()))
			.append(BOLD_END);
			return builder.toString();
		}
		return aLine;
	}
	
	/**
	 * When the line contains "at ", colors the text between the first ( and the first ) in blue.
	 * For example, "at a.B.c(B.java:42)" becomes "at a.B.c(", then blue "B.java:42", then ")".
	 * Lines missing either bracket, or with ) before (, come back unchanged.
	 */
	public static String colorcodeClassNameLineNo(String aLine) {
		// where is at
		int at = aLine.indexOf("at ");
		if (at == -1) return aLine;
		
		// where is the line no starts
		int startLineNo = aLine.indexOf("(");
		if (startLineNo == -1) return aLine;
		
		// where is the line no ends
		int endLineNo = aLine.indexOf(")");
		
		if (endLineNo == -1) return aLine;
		
		if (startLineNo > endLineNo) return aLine;
		
		StringBuilder builder = new StringBuilder();
		builder.append(aLine.substring(0, startLineNo + 1))
		.append(BLUE_START)
		.append(aLine.substring(startLineNo + 1, endLineNo))
		.append(BLUE_END)
		.append(aLine.substring(endLineNo, aLine.length()));
		
		return builder.toString();
	}
	
	/**
	 * Use this to escape html related strings
	 */
	public static String escapeHTMLEntities(String str) {
		// Relies on Guava's HTML escaper, which replaces &, <, >, double quotes and single quotes
		// with entities.
		return HtmlEscapers.htmlEscaper().escape(str);
	}
}
