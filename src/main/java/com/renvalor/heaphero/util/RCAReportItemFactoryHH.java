package com.renvalor.heaphero.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.Severity;

/**
 * Builds the root-cause report items of a heap dump analysis; the caller adds them to the printer.
 */
public class RCAReportItemFactoryHH {

    public static ProblemCountDescription buildMemoryLeakItem(String objName, ProblemPrinter rcaReport) {
        String text = "Object " + objName + " might be causing memory leak.";
        return rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_LEAK, text, text, text, text, text);
    }

    public static ProblemCountDescription buildMATMemoryLeakItem(String description, ProblemPrinter rcaReport) {
        return rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_LEAK, description, description,
                description, description, description);
    }

    /** A problem the thread dump analysis found in the dump's thread stacks, linked to its report. */
    public static ProblemCountDescription buildFTProblems(Problem problem, ProblemPrinter rcaReport, String url) {
        String text = problem.getDescription();
        String linked = text + " See the <a href='" + url + "'><u>thread report</u></a>.";
        return rcaReport.buildProblemCountDescription(Severity.getSeverity(problem.getLevel()), Pattern.THREAD, text, linked,
                linked, text, linked);
    }
}
