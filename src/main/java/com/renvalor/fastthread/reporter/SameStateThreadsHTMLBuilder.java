/*
 * Builds HTML fragments for a report that compares several thread dumps. Each `to*Content` method
 * walks a map from a method or stack key to a list of `FThread`. For each key it writes one table
 * row: a label taken from the list's first thread, a thread count, and the thread listing from
 * `BaseFastThreadComparativeReporter.displayThreads`. The fire and atherosclerosis variants also
 * register a problem with the shared `ProblemPrinter` and then read its counter, so
 * `addProblemCount` must run before `getProblemCounter` for each row. Exceptions are logged and
 * replaced by `UNABLE_DETERMINE` or by null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SameStateThreadsHTMLBuilder {
    
    private static final Logger s_logger = LogManager.getLogger(SameStateThreadsHTMLBuilder.class);
    
    /**
     * Returned by `toThreadMillContent`, `toAtherosclerosisContent` and
     * `toContinuedWaitingContent` in place of their content when any step throws.
     */
    public static final String UNABLE_DETERMINE = "<h4>Unable to determine</h4>";
    public static final String NO_LOOPING_THREADS = "<h4>No Looping Threads found</h4>";

    /**
     * Column width that `wrapAsHtml` uses for every method label built in this class.
     */
    public static final int WRAP_COUNT = 64;
    public static final int LARGE_WRAP_COUNT = 110;
    /**
     * True only when `StringUtil.isValid` accepts the text and `Integer.valueOf` parses it. For
     * example, "12" gives true, while "12a" and "3000000000" (above the int range) throw inside
     * `valueOf` and fall to the catch, giving false.
     */
    public static final boolean isValidThreadDumpId(final String threadDumpIdString){
          try{
              if(!StringUtil.isValid(threadDumpIdString)){
                  return Boolean.FALSE;
              }else{
                  Integer.valueOf(threadDumpIdString);
                  return Boolean.TRUE;
              }
          }catch(Exception ex){
              return Boolean.FALSE;
          }
  }

    /**
     * Turns a possibly long label into HTML that breaks at `wrapCount` columns and has markup
     * characters neutralised.
     */
    private static String wrapAsHtml(final String text, final int wrapCount) {
        // Wrapping happens before escaping, so the column width counts raw characters, not entity
        // text. Escaping first would let wrap split an entity such as "&amp;". Passing true breaks
        // words longer than wrapCount. For example, a 150-character name at a count of 64 splits
        // into lines of 64, 64 and 22.
        final String wrapped = WordUtils.wrap(text, wrapCount, "\n", Boolean.TRUE);
        // `WordUtils.wrap` returns null only for null text, so a null label comes back as null
        // rather than as an escaped string.
        if (wrapped == null) {
            return null;
        }
        // `escapeHtml4` leaves "\n" untouched, so the breaks that wrap inserted survive and only
        // then become `<br/>`. For example, "a<b" becomes "a&lt;b".
        return StringEscapeUtils.escapeHtml4(wrapped).replace("\n", "<br/>");
    }

    /**
     * Lists RUNNABLE threads that keep the same stack across all dumps, without raising any
     * problem. A null or empty map yields a single message span instead of a table.
     */
    public static String toThreadMillContent(final Map<String, List<FThread>> sameMethodLoopingThreads, 
            final ProblemPrinter pc, final HttpServletRequest request){
        try{
            String method;
            final StringBuilder builder = new StringBuilder();
            if (sameMethodLoopingThreads == null || sameMethodLoopingThreads.size() == 0) {
                builder.append("<span class=\"content\">No threads are in "+ThreadState.RUNNABLE+"  state with same stacktrace across all dumps.</span>");
            }else {
                    builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Method</th><th>RUNNABLE Threads <span class=\"content-small\">with same stacktrace across all dumps</span></th></tr>");
                    String methodName;
                    List<FThread> loopingThreads;
                    final Iterator<String> iterator = sameMethodLoopingThreads.keySet().iterator();
                    while (iterator.hasNext()) {
                        method = iterator.next();
                        loopingThreads = sameMethodLoopingThreads.get(method);
                        // Reads the first thread of the group. An empty list throws here and the
                        // whole fragment becomes `UNABLE_DETERMINE`.
                        final String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
                        // A key that `StringUtil.isValid` rejects is labelled `NONE` instead of
                        // the first thread's UI method name.
                        methodName = StringUtil.isValid(method)?  UIMethodName: NONE;
                        builder.append("<tr><td style='word-wrap: break-word'>"+wrapAsHtml(methodName, WRAP_COUNT)+"</td><td>");
                        if (ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) || 
                                ThreadUtil.isNativeMethod(method)) {
                        }
                        builder.append(" " + loopingThreads.size());
                        if (loopingThreads.size() == 1)
                            builder.append(" thread:<br/> ");
                        else
                            builder.append(" threads:<br/> ");
                        // Passes null as the problem count because this table registers nothing
                        // with `pc`.
                        builder.append(BaseFastThreadComparativeReporter.displayThreads(loopingThreads, Boolean.TRUE, SameStateThreadsHTMLBuilder.RUNNING_ACROSS_DUMPS, method, null, request)+ "</td></tr>");
                    }
                    builder.append("</table>");
            }
            return builder.toString();
           }catch(Exception e){
            s_logger.error("Failed in toLoopingThreadsContent: "+ExceptionUtil.getDetails(e));
            return UNABLE_DETERMINE;
        }
    }
    /**
     * Reports looping RUNNABLE groups as CPU-spike problems. It returns null for a null or empty
     * map, when every group is skipped, and when an exception is thrown, so callers cannot tell
     * these cases apart.
     */
    public static String toThreadMillFireContent(final Map<String, List<FThread>> sameMethodLoopingThreads,
            final ProblemPrinter pc, final HttpServletRequest request) {
        try {
            String method;
            if (sameMethodLoopingThreads == null || sameMethodLoopingThreads.size() == 0)
                return null;

            final StringBuilder builder = new StringBuilder();
            List<FThread> loopingThreads;
            // Becomes true once any group gets past the JVM-thread and native-method filter. It
            // decides whether the built table is returned at all.
            boolean isFire = Boolean.FALSE;
            builder.append("<table class='table' style=\"table-layout: fixed; width: 100%\"><tr><th>Code causing CPU spike</th><th>Looping Threads</th></tr>");
            String methodName;
            Iterator<String> iterator = sameMethodLoopingThreads.keySet().iterator();
            while (iterator.hasNext()) {
                boolean isProblem = Boolean.FALSE;
                method = iterator.next();
                loopingThreads = sameMethodLoopingThreads.get(method);
                // The native check below receives `methodName`, so an invalid key is tested as the
                // `NONE` text rather than as the raw key.
                methodName = StringUtil.isValid(method)?  method: NONE;
                // JVM threads and native methods are not reported as CPU spikes
                if (ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) || 
                        ThreadUtil.isNativeMethod(methodName))
                    continue;
                isFire = Boolean.TRUE;
                final String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
                builder.append("<tr><td style='word-wrap: break-word'>"+wrapAsHtml(UIMethodName, WRAP_COUNT)+"</td><td>");
                isProblem = Boolean.TRUE;
                // Builds the description for this group and registers it. The text returned by
                // `addProblemCount` is written into the row.
                ProblemCountDescription pcDesc = PCDescriptionFactory.buildTreadMillDescription(loopingThreads, method, UIMethodName, pc, request);
                builder.append(pc.addProblemCount(pcDesc)+"<br/>");
                builder.append(" " + loopingThreads.size());
                if (loopingThreads.size() == 1)
                    builder.append(" thread is infinitely looping:<br/> ");
                else
                    builder.append(" threads are infinitely looping:<br/> ");
                // The counter is read right after `addProblemCount`, so it matches this row's
                // problem. `isProblem` is already true here, so a number is always passed on.
                final Integer problemCount = isProblem? Integer.valueOf(pc.getProblemCounter()): null;
                builder.append(BaseFastThreadComparativeReporter.displayThreads(loopingThreads, Boolean.TRUE, SameStateThreadsHTMLBuilder.RUNNING_ACROSS_DUMPS, method, 
                problemCount, request) + "</td></tr>");
            }
            builder.append("</table>");
            // For example, a map whose two keys both belong to JVM threads produces a table with
            // only a header row, and null is returned instead.
            if(!isFire){
                return null;
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed in toLoopingThreadsContent: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Declared before the two headers that append it. Static fields initialise in text order, so
     * moving this below them would make those appends see null and add the text "null".
     */
    public static final StringBuilder BLOCKED_THREADS_SUB_HEADER =
    new StringBuilder("<span class=\"content-small\">BLOCKED threads with same stacktrace between dumps are displayed here. Blocked threads can make application unresponsive. Learn <a href="+Pattern.ATHEROSCLEROSIS.getUrl()+" target=\"new\"><u>atherosclerosis pattern</u></a></span><br/><br/>");
                        
    /**
     * The content of the sub-header is copied in at class initialisation. Both headers share the
     * same leading paragraph style and differ only in the heading text.
     */
    public static final StringBuilder BLOCKED_THREADS_HEADER = new StringBuilder()
                            .append("<p class='section-heading'>Blocked Threads</p>")
                            .append(BLOCKED_THREADS_SUB_HEADER);

    public static final StringBuilder BLOCKED_THREADS_FIRE_HEADER = new StringBuilder()
                            .append("<p class='section-heading'>Poor response time</p>")
                            .append(BLOCKED_THREADS_SUB_HEADER);
     
    /**
     * Label shown in place of a method name when the map key fails `StringUtil.isValid`.
     */
    public static final String NONE = "No stacktrace";
    /**
     * Display-type codes handed to `displayThreads` as its third argument, one for each state
     * compared across dumps.
     */
    public static final String TIMED_WAITING_ACROSS_DUMPS = "TAD";
    public static final String WAITING_ACROSS_DUMPS = "WAD";
    public static final String BLOCKED_ACROSS_DUMPS = "BAD";
    public static final String RUNNING_ACROSS_DUMPS = "RAD";

    /**
     * Renders threads BLOCKED with the same stack across dumps, registering one problem per group.
     * A null `result` throws and yields `UNABLE_DETERMINE`. An empty map yields the plain header
     * plus a "no threads" panel.
     */
    public static String toAtherosclerosisContent(final MultiDumpAnalysisResult result, final ProblemPrinter pc,
            final HttpServletRequest request) {
        try {
            String method;
            final Map<String, List<FThread>> sameMethodBlockedThreads = result.getBlockedThreads();
            final StringBuilder builder = new StringBuilder();
            if (sameMethodBlockedThreads == null || sameMethodBlockedThreads.size() == 0) {
                builder.append(BLOCKED_THREADS_HEADER);
                builder.append("<div class=\"panel new-panel\"><span class=\"content\">No threads are " + ThreadState.BLOCKED
                        + " on the same lock across all dumps.</span></div>");
                return builder.toString();
            } else {
                List<FThread> blockedThreads;
                // The table is built first and the header is prepended after the loop, because the
                // header choice depends on the total number of blocked threads.
                builder.append("<table class='table' style=\"table-layout: fixed; width: 100%\"><tr><th>Blocking code</th><th>Hung Threads </th></tr>");
                int blockedThreadCount = 0;
                final Iterator<String> iterator = sameMethodBlockedThreads.keySet().iterator();
                while (iterator.hasNext()) {
                    method = iterator.next();
                    blockedThreads = sameMethodBlockedThreads.get(method);
                    final String UIMethodName = ThreadUtil.getUICurrentMethodName(blockedThreads.get(0));
                    final String methodName = StringUtil.isValid(method) ? UIMethodName : NONE;
                    // Running total over all groups, used by the header threshold below.
                    blockedThreadCount += blockedThreads.size();
                    // Invalid keys get the raw `NONE` text, which contains nothing that needs
                    // escaping.
                    builder.append("<tr><td style='word-wrap: break-word'>"
                            + (StringUtil.isValid(method)
                                    ? wrapAsHtml(methodName, WRAP_COUNT)
                                    : NONE)
                            + "</td>").append("<td> ");
                    String problemText = null;
                    ProblemCountDescription pcDesc;
                    
                    // Groups that `ThreadUtil.isSocketReadThread` flags get the socket-read
                    // description. All other groups get the general atherosclerosis description
                    // with the UI method name.
                    if (ThreadUtil.isSocketReadThread(method)) {
                        pcDesc = PCDescriptionFactory.buildAtherosclerosisSocketReadDescription(blockedThreads, method, pc, request);
                        builder.append(pc.addProblemCount(pcDesc)+"<br/>");
                    }else{
                        pcDesc = PCDescriptionFactory.buildAtherosclerosisDescription(blockedThreads, method, UIMethodName, pc, request);
                        builder.append(pc.addProblemCount(pcDesc)+"<br/>");
                    }
                    builder.append(" " + blockedThreads.size());
                    if (blockedThreads.size() == 1)
                        builder.append(" thread is stuck:<br/> ");
                    else
                        builder.append(" threads are stuck:<br/> ");
                    // Read after `addProblemCount` above, so it numbers this group's problem for
                    // `displayThreads`.
                    Integer problemCount = pc.getProblemCounter();
                    builder.append(BaseFastThreadComparativeReporter.displayThreads(blockedThreads, Boolean.TRUE,
                            SameStateThreadsHTMLBuilder.BLOCKED_ACROSS_DUMPS, method, problemCount, request)
                            + "</td></tr>");
                }
                builder.append("</table>");
                final StringBuilder header = new StringBuilder();
                // Forced dumps or fewer than 5 blocked threads get the plain header
                if(result.isForcedDump() || blockedThreadCount < 5){
                    header.append(BLOCKED_THREADS_HEADER);
                }else{
                    header.append(BLOCKED_THREADS_FIRE_HEADER);
                    header.append("<span class=\"content\"><b>If your application is unresponsive or responding slowly, it's because threads are stuck on the below lines of code.</b></span><br/><br/>");
                }
                // Appends the finished table after whichever header was chosen, so the header text
                // comes first in the output.
                header.append(builder);
                return header.toString();
            }
        } catch (Exception e) {
            s_logger.error("Failed in toBlockedThreadsContent: " + ExceptionUtil.getDetails(e));
            return UNABLE_DETERMINE;
        }
    }
    /**
     * Uses the WAITING state and the `WAITING_ACROSS_DUMPS` code for the shared renderer below.
     */
    public static String toContinuedWaitingContent(final Map<String, List<FThread>> sameMethodWaitingThreads,
            final ProblemPrinter pc, final HttpServletRequest request) {
        return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.WAITING, WAITING_ACROSS_DUMPS, pc, request);
    }
    
    /**
     * Same as above, but with the TIMED_WAITING state and the `TIMED_WAITING_ACROSS_DUMPS` code.
     */
    public static String toContinuedTimedWaitingContent(final Map<String, List<FThread>> sameMethodWaitingThreads,
            final ProblemPrinter pc, final HttpServletRequest request) {
        return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.TIMED_WAITING, TIMED_WAITING_ACROSS_DUMPS, pc, request);
    }
    /**
     * Shared renderer for waiting-type groups. `threadState` is printed into the empty message,
     * the column heading and each row's count text, and `displayType` is forwarded to
     * `displayThreads`. No problem is registered, and null is passed as the count.
     */
    public static String toContinuedWaitingContent(final Map<String, List<FThread>> sameMethodWaitingThreads, final ThreadState threadState, final String displayType,
            final ProblemPrinter pc, final HttpServletRequest request) {
        try {
            String method;
            final StringBuilder builder = new StringBuilder();
            if (sameMethodWaitingThreads == null || sameMethodWaitingThreads.size() == 0) {
                builder.append("<span class=\"content\">No threads are in "+threadState+"  state with same stacktrace across all dumps.</span>");
            }else {
                    builder.append("<table id='customers' style=\"table-layout: fixed; width: 100%\"><tr><th>Method</th><th>"+threadState+" Threads <span class=\"content-small\">with same stacktrace across all dumps</span></th></tr>");
                    String methodName;
                    List<FThread> waitingThreads;
                    final Iterator<String> iterator = sameMethodWaitingThreads.keySet().iterator();
                    while (iterator.hasNext()) {
                        method = iterator.next();
                        waitingThreads = sameMethodWaitingThreads.get(method);
                        // As in the other builders, the label comes from the first thread of the
                        // group, and an empty list ends in `UNABLE_DETERMINE`.
                        final String UIMethodName = ThreadUtil.getUICurrentMethodName(waitingThreads.get(0));
                        methodName = StringUtil.isValid(method)?  UIMethodName: NONE;
                        // For example, a group of 3 threads in `ThreadState.WAITING` produces a
                        // cell starting " 3 threads are WAITING:", assuming the state prints by
                        // its name.
                        builder.append("<tr><td style='word-wrap: break-word'>"+(StringUtil.isValid(method)? wrapAsHtml(methodName, WRAP_COUNT): NONE)+"</td>").append("<td> "+waitingThreads.size());
                        if (waitingThreads.size() == 1)
                            builder.append(" thread is "+threadState+":<br/> ");
                        else
                            builder.append(" threads are "+threadState+":<br/> ");
                        builder.append(BaseFastThreadComparativeReporter.displayThreads(waitingThreads, Boolean.TRUE, displayType, method, null, request)+ "</td></tr>");
                    }
                    builder.append("</table>");
            }
            return builder.toString();
           }catch(Exception e){
            s_logger.error("Failed in toWaitingThreadsContent: "+ExceptionUtil.getDetails(e));
            return UNABLE_DETERMINE;
        }
    }
}
