/*
 * Condenses a list of thread dump reports into four counts: total problems across all reports, the
 * number of reports, and the thread and thread-group counts of the first report only. The
 * constructor computes these in order and logs rather than throws when the input is unusable, so
 * any field not reached keeps its default of 0.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCrashThreadResult {
    private static final Logger s_logger = LogManager.getLogger(YCrashThreadResult.class);
    private int problem;
    private int threadCount;
    private int threadDumps;
    private int threadGroups;

    public YCrashThreadResult(List<ThreadDumpReport> threadDumpReport){
        try {
            this.problem = getProblemsCount(threadDumpReport);
            this.threadDumps = threadDumpReport.size();
            // With an empty list, get(0) throws and the catch below logs it, leaving threadCount
            // and threadGroups at 0, while problem and threadDumps have already been set to 0.
            if (threadDumpReport.get(0) != null) {
                this.threadCount = threadDumpReport.get(0).getThreadCount();
                if (threadDumpReport.get(0).getThreadGroups() != null)
                    this.threadGroups = threadDumpReport.get(0).getThreadGroups().size();
            }
        }catch (Exception ex){
            s_logger.error("Failed initialize ycrashThreadResult: " + ExceptionUtil.getDetails(ex));
        }

    }

    public int getProblem() {
        return this.problem;
    }

    public void setProblem(int problem) {
        this.problem = problem;
    }

    public int getThreadCount() {
        return this.threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadDumps() {
        return this.threadDumps;
    }

    public void setThreadDumps(int threadDumps) {
        this.threadDumps = threadDumps;
    }

    public int getThreadGroups() { return this.threadGroups; }

    public void setThreadGroups(int threadGroups) {this.threadGroups = threadGroups; }


    /**
     * Sums the size of each report's problem list, counting a null list as 0: reports with 2, null
     * and 3 problems give 5. A null list or a null element makes it log and return -1, so a null
     * input leaves problem at -1 before the constructor then fails on size().
     */
    public static int getProblemsCount(List<ThreadDumpReport> threadDumpReport){
        try {
            int problems = 0;
            for (ThreadDumpReport report : threadDumpReport) {
                List<Problem> prob = report.getProblem();
                int problem = (prob != null) ? prob.size() : 0;
                problems += problem;
            }
            return problems;
        }catch (Exception ex){
            s_logger.error("Failed to getProblems: " + ExceptionUtil.getDetails(ex));
        }
        return -1;
    }
}
