/*
 * Builds HTML fragments for the comparative thread-dump report: linked lists of thread names, tab
 * headers, and a section listing threads that newly block on locks. displayThreads is the main
 * building block. It writes each name either as a same-state-threads.jsp link or as a thread.jsp
 * link that carries the base64 thread id and the dump number. toAdditivesContent calls it once per
 * lock. Names, lock ids and query values are HTML-escaped before insertion, and links append the
 * request's ycParam suffix.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base reporter with the special methods used by the comparative reporter
 */
public abstract class BaseFastThreadComparativeReporter {
	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparativeReporter.class);
	
	/**
	 * The maximum number of threads that will be displayed in a thread list
	 */
	public static final int MAX_THREADS_ACROSS_DUMPS_COUNT = 20;
	
	/**
	 * Hyperlink to display Same State Threads
	 */
	public static StringBuilder sameStateThreadsHyperlink(String state, String pc, Integer problemCount, HttpServletRequest request) {
		// Produces only the opening anchor tag, so the caller appends the link text and the
		// closing a tag. The optional pc value is base64url-encoded from its UTF-8 bytes into the
		// m parameter, which keeps arbitrary text intact in the query string.
		StringBuilder builder = new StringBuilder();
		return builder.append("<a href=\"")
		.append("same-state-threads.jsp?state=")
		.append(escape(state))
		.append((pc != null) ? "&m=" + BaseEncoding.base64Url().encode(pc.getBytes(Charsets.UTF_8)): "")
		.append(ProblemPrinter.pcParam(problemCount))
		.append(ReportURL.ycParam(request))
		.append("\" target=\"_blank\">");
	}
	
	private static String escape(Object value) {
		// String.valueOf turns a null into the text "null" before escaping, so this helper never
		// returns null.
		return Beautician.escapeHTMLEntities(String.valueOf(value));
	}
	
	/**
	 * Display the list of threads
	 */
	public static StringBuilder displayThreads(List<FThread> list, boolean hasLink, String state, String pc, Integer problemCount, HttpServletRequest request){
		// Passes a null dump id, which the full overload turns into dump 1.
		return displayThreads(list, null, hasLink, state, pc, problemCount, request);
	}
	
	/**
	 * Display the list of threads
	 * @param hasLink if TRUE, display the hyperlink to display same-state-threads.jsp
	 * 
	 */
	public static StringBuilder displayThreads(List<FThread> list, Integer dumpId, Boolean hasLink, String state, String pc, Integer problemCount, HttpServletRequest request){
		StringBuilder builder = new StringBuilder();
		if (list == null || list.size() == 0) return builder;
		
		Iterator<FThread> iterator = list.iterator();
		if (dumpId == null) {
			// A missing dump id defaults to 1, so thread.jsp links always carry a dumpId value.
			dumpId = 1;
		}
		int localCount = 0;
		while (iterator.hasNext()) {
			FThread thread = iterator.next();
			// With hasLink set, each name links to the same same-state listing, or is plain text
			// when pc is blank. Without it, each name links to its own thread.jsp page, and the
			// tooltip shows the name and stack trace.
			if (hasLink) {
				if (StringUtil.isValid(pc)) {
					builder.append(sameStateThreadsHyperlink(state, pc, problemCount, request)).append("<u>").append(escape(thread.getName())).append("</u>").append("</a>");
				} else {
					builder.append(escape(thread.getName()));
				}
			} else {
				builder.append("<a href=\""
						+ "thread.jsp?tId=" + CodecUtil.base64Encode(thread.uniqueId())+ "&dumpId=" + dumpId + ReportURL.ycParam(request) 
						+ "\" title=\""+ escape(thread.getName() + "\n" + thread.getStackTrace()) + "\">"
						+ escape(thread.getName()) + "</a>");
			}
			localCount++;
			// The list is cut after MAX_THREADS_ACROSS_DUMPS_COUNT names. With 25 threads, 20
			// names are written and then a "..." link to the same-state page stands in for the
			// other 5.
			if (localCount >= MAX_THREADS_ACROSS_DUMPS_COUNT) {
				builder.append(sameStateThreadsHyperlink(state, pc, problemCount, request)).append("<br/><u> ...</u></a>");
				break;
			}
			// The separator goes only between names, so the output does not end with a break.
			if (iterator.hasNext()) {
				builder.append("<br/> ");
			}
		}
		return builder;
	}
	
	/**
	 * Builds tab headers. The first thread's item is marked active, and item n links to fragment
	 * #panel n, so the panels must be numbered from 0 in list order. For threads A and B this
	 * gives an active item linking to #panel0, then an item linking to #panel1.
	 */
	public StringBuilder displayMultiThreadsInDiv(List<FThread> list, String sid, Integer dumpId,String type){
		StringBuilder builder = new StringBuilder();
		if (list == null || list.size() == 0) return builder;
		
		Iterator<FThread> iterator = list.iterator();
		if (dumpId == null) {
			dumpId = 1;
		}
		int localCount = 0;
		while (iterator.hasNext()) {
			FThread thread = iterator.next();
			if(localCount==0){
				builder.append("<li class=\"active\"><a href=\"");
			}else{
				builder.append("<li><a href=\"");
			}
			builder.append("#panel"+localCount
					+ "\">"
					+escape(thread.getName())+ "</a></li>");
			localCount++;
		}
		return builder;
	}
	
	public StringBuilder displayThreadsInDiv(List<FThread> list, Boolean doubleSpacing, Integer dumpId ,String type, String traceId, String threadId,HttpServletRequest request){
		StringBuilder builder = new StringBuilder();
		if (list == null || list.size() == 0) return builder;
		
		Iterator<FThread> iterator = list.iterator();
		// When the caller gives no choice, lists of up to 10 threads get one name per line and
		// longer lists are comma-separated.
		if (doubleSpacing == null) {
			doubleSpacing = true;
			if (list.size() > 10) doubleSpacing = false;
		} 
		String pc = request.getParameter("pc");
		String pcParam = escape(ProblemPrinter.pcParam(pc));
		if (dumpId == null) {
			dumpId = 1;
		}
		
		while (iterator.hasNext()) {
			FThread thread = iterator.next();
			// The thread whose base64 unique id equals threadId, after single quotes are stripped
			// from threadId, is rendered as the active item.
			if(threadId!=null&&threadId.replaceAll("'", "").equals(CodecUtil.base64Encode(thread.uniqueId()))){
				builder.append("<li class=\"active\">");
			}else{
				builder.append("<li>");
			}
			builder.append("<a href=\""
					+ "threads.jsp?tId=" + CodecUtil.base64Encode(thread.uniqueId())+ "&"+"dumpId"+"=" + dumpId + pcParam+"&"+"type"+"="+escape(type)+"&"+"traceId"+"="+escape(traceId)+ReportURL.ycParam(request) 
					+ "\" title=\""+ escape(thread.getName() + "\n" + thread.getStackTrace()) + "\">"
					+ escape(thread.getName()) + "</a></li>");
			if (doubleSpacing) {
				builder.append(FastThreadHTMLReporter.newLine());
			} else {
				if (iterator.hasNext()) {
					builder.append(", ");
				}
			}
		}
		return builder;
	}
	
	/**
	 * Fallback text that toAdditivesContent shows when building its section throws.
	 */
	public static final String UNABLE_TO_DETERMINE = "Unable to determine" + FastThreadHTMLReporter.newLine();
	
	/**
	 * Display newly blocked threads
	 */
	public StringBuilder toAdditivesContent(Map<Lock, BlockerBlocked> threadsAmong, ProblemPrinter pc, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			// A null or empty map yields a fixed "No Blocked Threads found" panel instead of the
			// problem-count header.
			if (threadsAmong == null || threadsAmong.size() == 0) {
				builder.append("<div class=\"panel new-panel\">No Blocked Threads found</div>").append(FastThreadHTMLReporter.newLine());
				return builder;
			} else {
				Iterator<Lock> iterator = threadsAmong.keySet().iterator();
				ProblemCountDescription add = PCDescriptionFactory.buildAdditiveDesc(pc);
				builder.append(pc.addProblemCount(add));
				while (iterator.hasNext()) {
					Lock lock = iterator.next();
					BlockerBlocked blockerBlocked = threadsAmong.get(lock);
					// Each lock adds a line listing its blocked threads as thread.jsp links into
					// dump 2, followed by the escaped lock id.
					builder.append(FastThreadHTMLReporter.newLine())
					.append(displayThreads(blockerBlocked.getBlockeds(), 2,false, null, null, pc.getProblemCounter(), request))
					.append(" started to block on the ").append(escape(lock.getLockId()));
				}
				return builder;
			}
		} catch (Exception e) {
			// Any exception while building the section is logged and replaced by
			// UNABLE_TO_DETERMINE, so the page still renders.
			s_logger.error("Failed to compute toNewlyBlockedThreadsContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder(UNABLE_TO_DETERMINE);
		}
	}
	
	protected String warning() {
		return "<img src=\"assets/images/warning.png\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}
	
	protected String danger() {
		return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
	}	
}
