/*
 * Builds the stack-length section as a table of thread groups that share a stack-length type, each
 * row linking to a page that lists those threads and showing how many there are. When the
 * MORE_THAN_TWO_HUNDRED group has threads, a problem description is built through
 * PCDescriptionFactory and ProblemPrinter and placed above the table. Otherwise a no-problem note
 * is placed there. A null or empty list gives "No Threads Found!" and any failure gives null, so
 * callers must handle null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LengthyHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(LengthyHTMLBuilder.class);
    /**
     * Value of the state query parameter, so same-state-threads.jsp selects threads by stack
     * length.
     */
    public static final String LENGTH = "length";

    public static StringBuilder toLengthyThreadsContent(List<SameTypeThreads> lengthyThreads, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            if (lengthyThreads == null || lengthyThreads.size() == 0) {
                return new StringBuilder("No Threads Found!");
            }
            StringBuilder topContent = new StringBuilder();
            StringBuilder content = new StringBuilder("<table class='table'>" +
                    "<tr><th><center>Stack Length</center></th><th><center>Thread count</center></th></tr>");

            int largeStacktraceSize = 0;
            StringBuilder largeStackAnchorTag = null;
            for (SameTypeThreads sameTypeThreads : lengthyThreads) {
                // The link carries the state, a bare pc flag, the base64-encoded group type, the
                // dump id and the request parameters from ReportURL.ycParam.
                StringBuilder anchorTag = new StringBuilder("<a href='same-state-threads.jsp?state=" + LENGTH)
                        .append("&pc&length=" + CodecUtil.base64Encode(sameTypeThreads.getType()))
                        .append("&dumpId=" + threadDumpId + ReportURL.ycParam(request) + "' target='_blank'><u>");

                // Remembers the count and link of the over-two-hundred group. If more than one
                // group had this type, the last one seen wins.
                if (StackSize.MORE_THAN_TWO_HUNDRED.toString().equals(sameTypeThreads.getType())) {
                    // A null thread list counts as zero, which leads to the no-problem note below.
                    largeStacktraceSize = sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0;
                    largeStackAnchorTag = anchorTag;
                }
                // Appending a StringBuilder copies its current text, so the same anchor builder
                // can also be handed to the problem description later.
                content.append("<tr><td><center>").append(anchorTag).append(sameTypeThreads.getType())
                        .append("</a></u></center></td><td><center>")
                        .append(sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0)
                        .append("</center></td></tr>");

            }

            //Note: Build Lengthy Stacktrace PC manually
            if (largeStacktraceSize > 0) {
                // The description gets the thread count and the group's link so the warning can
                // point to those threads.
                ProblemCountDescription pcDescription = PCDescriptionFactory.buildLengthStackDescription(largeStacktraceSize, largeStackAnchorTag, pc);
                topContent.append(FastThreadHTMLReporter.newLine()).append(pc.addProblemCount(pcDescription));
            } else {
                topContent.append("<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>" +
                        "<p class='recommends'>No Problem in Stack trace length.</p>");
            }

            //Content
            content.append("</table>");
            // The problem text or the no-problem note comes before the table, and topContent is
            // the builder returned.
            return topContent.append(content);
        } catch (Exception e) {
            s_logger.error("Failed to toLengthyThreadsContent(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
