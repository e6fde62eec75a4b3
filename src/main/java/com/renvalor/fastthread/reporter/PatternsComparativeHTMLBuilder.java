/*
 * The HTML of six comparison sections is held in public fields that pages read after buildContent
 * has run. buildContent creates a fresh ProblemPrinter first and hands that same instance to every
 * section builder. As a result, problem numbering runs across the sections in the order they are
 * built.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import javax.servlet.http.HttpServletRequest;

/**
 * The multi-dump sections of the comparison page, built once when the dumps are processed; their
 * problems are numbered in pc.
 */
public class PatternsComparativeHTMLBuilder {
	public String threadMillFireContent;
	public String threadMillContent;
	public StringBuilder additivesContent;
	public String continuedWaitingContent;
	public String continuedTimedWaitingContent;
	public String atherosclerosisContent;

	public ProblemPrinter pc;

	public void buildContent(MultiDumpAnalysisResult result, HttpServletRequest request) {
		// The printer is replaced on each call, so numbering restarts. It must exist before any
		// section builder runs.
		pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
		// Both thread-mill sections are built from the same looping-threads data.
		threadMillFireContent = SameStateThreadsHTMLBuilder.toThreadMillFireContent(result.getLoopingThreads(), pc, request);
		threadMillContent = SameStateThreadsHTMLBuilder.toThreadMillContent(result.getLoopingThreads(), pc, request);
		additivesContent = new FastThreadComparativeHTMLReporter().toAdditivesContent(result.getNewlyBlockedThreads(), pc, request);
		continuedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedWaitingContent(result.getWaitingThreads(), pc, request);
		continuedTimedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(result.getTimedWaitingThreads(), pc, request);
		atherosclerosisContent = SameStateThreadsHTMLBuilder.toAtherosclerosisContent(result, pc, request);
	}
}
