/*
 * Holds every pattern section of one thread-dump report as public fields that the page reads after
 * buildContent runs. buildContent makes a fresh ProblemPrinter for the request and passes it to
 * each FastThreadHTMLReporter and ExecutionStatsHTMLReporter call in turn, so all sections record
 * their problems on one printer. Order matters: the nomad section takes the leprechaun-trap result
 * as input.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PatternsHTMLBuilder {
    public StringBuilder resourceConsumptionContent;
    public StringBuilder topMethodsContent;
    public StringBuilder circularDeadlockContent;
    public StringBuilder deadlockContent;
    /**
     * Unlike the StringBuilder fields, this and trafficJamContent are maps of string lists, keyed
     * as the reporter returns them.
     */
    public Map<String, List<String>> leprechaunTrapContent;
    public StringBuilder athleteContent;
    public StringBuilder rsiContent;
    public StringBuilder scavengerContent;
    public StringBuilder weblogicThreadStatesContent;
    public Map<String, List<String>> trafficJamContent;
    public StringBuilder executionStatsLOCContent;
    public StringBuilder nomadContent;
    public StringBuilder lengthyContent;
    public StringBuilder exceptionContent;

    public ProblemPrinter pc;

    /**
     * Must run before any field is read. Each call overwrites every field and replaces pc, so
     * counts from an earlier call do not carry over.
     */
    public void buildContent(HttpSession session, int threadDumpId, HttpServletRequest request) {
        // Whether premium-only details are shown is decided from the request through AppOffering.
        pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
        FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
        ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(session);

        resourceConsumptionContent = reporter.buildResourceConsumptionContent(threadDumpId, pc, request);
        topMethodsContent = reporter.toTopMethodsContent(threadDumpId, pc, request);
        // The analysis result is fetched by dump id, and its circular and plain deadlock lists
        // feed the two deadlock sections.
        circularDeadlockContent = reporter.toCircularDeadLocksContent(reporter.getResult(threadDumpId).getCircularDeadLocks(), threadDumpId, pc);
        deadlockContent = reporter.toDeadLocksContent(reporter.getResult(threadDumpId).getDeadLocks(), threadDumpId, pc);
        leprechaunTrapContent = reporter.toLeprechaunTrapContent(threadDumpId, pc, request);
        // Depends on leprechaunTrapContent assigned just above, so these two calls must stay in
        // this order.
        nomadContent = reporter.toNoMadContent(threadDumpId, leprechaunTrapContent, pc);
        athleteContent = reporter.toAthleteContent(threadDumpId, pc, request);
        rsiContent = reporter.toRepeatingStackTraceContent(threadDumpId, pc, request);
        scavengerContent = reporter.toGCThreadsContent(threadDumpId, pc, request);
        trafficJamContent = reporter.buildTransitiveNodes(threadDumpId, pc, request);
        executionStatsLOCContent = eReporter.buildLOCContent(threadDumpId, pc, request);
        lengthyContent = reporter.buildLengthyContent(threadDumpId, pc, request);
        weblogicThreadStatesContent = reporter.toWeblogicThreadStatesContent(threadDumpId, pc, request);
        exceptionContent = reporter.toExceptionContent(threadDumpId, pc, request);
    }

    /**
     * Returns the printer from the last buildContent, or one set with setPc. Setting a printer
     * does not rebuild the stored content.
     */
    public ProblemPrinter getPc() {
        return pc;
    }

    public void setPc(ProblemPrinter pc) {
        this.pc = pc;
    }
}
