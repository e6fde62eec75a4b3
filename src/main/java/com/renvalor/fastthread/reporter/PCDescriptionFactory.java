/*
 * Builds the report text for each kind of thread-dump problem. Each static builder asks the
 * ProblemPrinter for a ProblemCountDescription with a fixed Pattern and severity, then fills its
 * description variants from the string templates declared here. The templates carry tokens such as
 * <A>, <A2>, <M>, <P> and <C>. The builders prepend a thread count or name, put escaped method or
 * class names into the tokens, and add anchor tags numbered with that same description's counter;
 * the inline text is often wrapped with <br/>. The variants differ mainly in their links: API
 * texts carry no link token, while header texts link to the stack trace. Each builder catches any
 * exception, logs it and still returns the description it created.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members. Each builder gets its description from buildProblemCountDescription
 * outside the try block, because the description's counter is needed to number the anchors. A
 * failure in that call therefore reaches the caller instead of being logged.
 */
public class PCDescriptionFactory {
    /**
     * Shared by every builder's catch block; failures there are logged and never rethrown.
     */
    private static final Logger	s_logger        = LogManager.getLogger(PCDescriptionFactory.class);
    /**
     * doTokenReplacement puts an opening anchor tag here. Many templates close with their own
     * </u></a>, so the text put in for <A> must open the link, and also the underline where the
     * template has no <u> after the token.
     */
    public static final String	ANCHOR          = "<A>";
    /**
     * doTokenReplacement never touches this token, because "<A2>" does not contain "<A>". The
     * socket-read builders replace it themselves with a link to SOCKET_READ_TUTORIAL that opens in
     * a new tab.
     */
    public static final String	ANCHOR_2        = "<A2>";
    public static final String	METHOD          = "<M>";
    /**
     * Filled only by buildTopDataCPUDesc, with the average CPU in parentheses or with nothing.
     */
    public static final String	PERCENTAGE      = "<P>";
    /**
     * Filled only by buildScavengerDescription, with the number of GC threads.
     */
    public static final String	COUNT           = "<C>";
    // <M> stands for method and <A> stands for anchor

    public static final String EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR				= "Examine below stack trace.";

    /**
     * Plural and _SINGULAR pairs: the builders pick the plural form only when the count is above
     * 1, so counts of 0 and 1 both get the singular wording.
     */
    public static final String EXAMINE_STACK_TRACE                              = "Examine their <A> stack trace.</u></a>";
    public static final String EXAMINE_STACK_TRACE_SINGULAR                     = "Examine it's <A> stack trace.</u></a>";

    public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO                = "Examine their <A> stack trace</u></a>, to make sure threads are doing what it is supposed to do.";
    public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR       = "Examine it's <A> stack trace</u></a>, to make sure thread is doing what it is supposed to do.";
    public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED            = "Examine <A> it's stack trace </u></a> to see why lock is not released. ";
    public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED_NO_ANCHOR  = "Examine below stack trace to see why lock is not released. ";
    public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR              = "Examine their stack trace, to make sure threads are doing what it is supposed to do.";
    public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR     = "Examine it's stack trace, to make sure thread is doing what it is supposed to do.";


    public static final String CAUSED_BECAUSE_STACK_TRACE
                                                     = "It's caused because of this <A> stack trace.</u></a>";

    public static final String EXAMINE_STACK_TRACE_2                            = "it's caused because of this <A> stack trace.</u></a>";
    public static final String EXAMINE_STACK_TRACE_2_NO_ANCHOR                  = "it's caused because of below stack trace.</u></a>";

    /**
     * Appended after other sentences; its leading and trailing spaces keep the joined text
     * separated.
     */
    public static final String PROLONGED_BLOCKED                                = " If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
    /**
     * Starts with a space because the builders join it straight to a thread count, e.g. 3 gives "3
     * threads are stuck waiting...". The socket-read builders also use it alone as the API text.
     */
    public static final String WAITING_EXTERNAL_SYSTEM                          = " threads are stuck waiting for response from external system. It can slow down transactions. ";
    public static final String WAITING_EXTERNAL_SYSTEM_1                        = " thread is stuck waiting for response from external system. It may slow down transactions. ";

    /**
     * Target of the <A2> token in the socket-read builders.
     */
    public static final String SOCKET_READ_TUTORIAL                             = "https://blog.dumpguide.example/2018/09/02/threads-stuck-in-java-net-socketinputstream-socketread0";
    public static final String SOCKET_READ_RESOLUTION                           = "Here are the tips to resolve<A2><u> this problem.</u></a>";
    public static final String SOCKET_READ_EXAMINE_STACK_TRACE                  = "<A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
    public static final String SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR        = "Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
    /**
     * Declared above NO_MAD_INLINE_DESC because that constant concatenates it, which gives the
     * inline text a fixed link with no token to fill.
     */
    public static final String FINALIZER_TUTORIAL                               = "https://blog.dumpguide.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/";


    /**
     * All three stuck-thread texts follow a count and " thread is " or " threads are ". Only the
     * inline text holds <A>, and buildWeblogicStuckDescription reuses it as the header text.
     */
    public static final String WEBLOGIC_STUCK_THREADS_API_MSG   = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. ";
    public static final String WEBLOGIC_STUCK_THREADS_INLINE_MSG   = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study <A><u>their stacktrace</u></a> to understand it's behaviour.";
    public static final String WEBLOGIC_STUCK_THREADS_DETAILED_MSG   = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study the below stacktrace to understand it's behaviour.";

    /**
     * The _HEADER_MSG forms hold <A>, which the deadlock builders fill twice: once with an in-page
     * fragment link and once with a thread-report link for the YC header. The _API_MSG and plain
     * _MSG forms are set unchanged.
     */
    public static final String CIRCULAR_DEADLOCK_API_MSG         = "Application is suffering from multi-level threads deadlock. ";
    public static final String CIRCULAR_DEADLOCK_MSG            = "Application is suffering from multi-level threads deadlock. Below are the threads that are causing the deadlock";
    public static final String CIRCULAR_DEADLOCK_HEADER_MSG     = "Application is suffering from multi-level threads deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";

    public static final String DEADLOCK_API_MSG                  = "The application is suffering from deadlock. ";
    public static final String DEADLOCK_MSG                     = "The application is suffering from deadlock. Below are the threads that are causing the deadlock";
    public static final String DEADLOCK_HEADER_MSG              = "The application is suffering from deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";

    /**
     * The PROBLEM pair is used for DANGER severity and the WARNING pair for every other severity.
     * <C> becomes the GC thread count, and the <A> in the header forms becomes an anchor from
     * buildAnchorTag, which is followed here by <u>.
     */
    public static final String SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This is a very high number of GC Threads. It may affect the application's performance. You may consider reducing GC threads.";
    public static final String SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This is a very high <A><u>number of GC Threads</u></a>. It may affect the application's performance. You may consider reducing GC threads.";
    public static final String SEVERAL_SCAVENGERS_WARNING_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This might be a high number of GC Threads. It may affect the application's performance. You may consider reducing GC threads.";
    public static final String SEVERAL_SCAVENGERS_WARNING_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This might be a high <A><u>number of GC Threads</u></a>. It may affect the application's performance. You may consider reducing GC threads.";

    /**
     * <M> becomes the HTML-escaped name of the class that implements finalize(). The API and
     * inline forms hold no <A>; the inline one gets its link only through FINALIZER_TUTORIAL.
     */
    public static final String NO_MAD_API_DESC     = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. ";
    public static final String NO_MAD_INLINE_DESC = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. Make sure it is properly implemented. To learn about consequences of poorly implemented finalize() method <a href='"
                                                            + FINALIZER_TUTORIAL + "'><u>visit here.</u></a>";
    public static final String NO_MAD_HEADER_DESC = "finalize() method is implemented in <A><u><M></u></a> class. Poorly implemented finalize() method will degrade entire application's performance. ";

    /**
     * buildAdditiveDesc uses this text unchanged for all four variants.
     */
    public static final String ADDITIVES_MSG      = "New threads are starting to block. It's an indication that lock is not getting released";

    /**
     * Each of these templates follows the blocking thread's escaped name, and <M> is filled with
     * the escaped lock details. The header and inline forms end with an <A> link; the detailed
     * form ends with a hint without an anchor.
     */
    public static final String LEPRECHAUN_API_MESSAGE    = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. ";
    public static final String LEPRECHAUN_HEADER_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. "   + EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED;
    public static final String LEPRECHAUN_INLINE_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. "  + EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED;
    public static final String LEPRECHAUN_DETAILED_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. "  + EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED_NO_ANCHOR;

    public static final String THREAD_CONSUMING_HIGH_CPU   = "thread is consumimg high CPU ";
    /**
     * Ends in <P>, so the API and header texts built on it have the percentage slot straight after
     * the wording, ahead of anything appended.
     */
    public static final String THREAD_CAUSING_CPU_SPIKE_UP = "thread is consumimg high CPU " + PERCENTAGE;

    /**
     * In buildTopDataCPUDesc, <M> here receives the thread's escaped smart name, not a method.
     */
    public static final String TOP_DATA_API_MESSAGE        = "<b>" + METHOD + "</b> " + THREAD_CAUSING_CPU_SPIKE_UP;
    public static final String TOP_DATA_HEADER_MESSAGE     = TOP_DATA_API_MESSAGE + EXAMINE_STACK_TRACE_SINGULAR;
    public static final String TOP_DATA_INLINE_MESSAGE     = "This thread is causing CPU consumption to spike up. Examine it's stacktrace given below.";
    public static final String TOP_DATA_DETAILED_MESSAGE   = "Below thread is causing CPU consumption to spike up. " + EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR;

    /**
     * Links to the fixed #exceptionMenu fragment rather than to an anchor built from the
     * description counter.
     */
    public static final String EXCEPTION_EXAMINE_HEADER_MESSAGE     = " Examine it's <a href='#exceptionMenu'><u> stack trace.</u></a>";
    public static final String EXCEPTION_EXAMINE_INLINE_MESSAGE     = " Examine it's stacktrace given below.";
    public static final String EXCEPTION_EXAMINE_API_MESSAGE     = " Examine it's stacktrace.";

    /**
     * Appended only to the WAITING inline and detailed RSI texts.
     */
    public static final String RSI_NOTE             = "(Note: If your application is unresponsive or poorly responding, it might be caused because these threads).";

    /**
     * Joins the waiting sentence with an <A> stack-trace link and the <A2> tutorial link. The
     * detailed form below keeps only the <A2> link.
     */
    public static final String SOCKET_READ_RSI_INLINE_MSG      = WAITING_EXTERNAL_SYSTEM + " " + EXAMINE_STACK_TRACE_SINGULAR + " " + SOCKET_READ_RESOLUTION;
    public static final String SOCKET_READ_RSI_DETAILED_MSG    = WAITING_EXTERNAL_SYSTEM + " Examine it's stack trace given below. " + SOCKET_READ_RESOLUTION;


    /**
     * The BLOCKED RSI forms share this prefix. <M> becomes the escaped current method of the first
     * thread in the list, and the header and inline templates are identical; only the builder's
     * wrapping separates them.
     */
    public static final String BLOCKED_RSI_API_MSG =  " threads are in BLOCKED state, and they all have the same stack trace. These threads are BLOCKED on <M>." + PROLONGED_BLOCKED;
    public static final String BLOCKED_RSI_HEADER_MSG      = BLOCKED_RSI_API_MSG + EXAMINE_STACK_TRACE;
    public static final String BLOCKED_RSI_INLINE_MSG      = BLOCKED_RSI_API_MSG + EXAMINE_STACK_TRACE;
    public static final String BLOCKED_RSI_DETAILED_MSG    = BLOCKED_RSI_API_MSG + EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR;

    /**
     * The header and inline forms finish this sentence with an <A> link; the detailed form
     * finishes it with plain text and the note.
     */
    public static final String WAITING_RSI_API_MSG   = " threads are in WAITING state and they all have same stack trace. If multiple threads exhibit same stack trace, you might want to examine ";
    public static final String WAITING_RSI_HEADER_MSG      = WAITING_RSI_API_MSG + "<A>their stack trace</u></a>. ";
    public static final String WAITING_RSI_INLINE_MSG      = WAITING_RSI_API_MSG + "<A>their stack trace</u></a>. " + RSI_NOTE;
    public static final String WAITING_RSI_DETAILED_MSG    = WAITING_RSI_API_MSG + "their stack trace. " + RSI_NOTE;


    /**
     * There is no separate API or header template for RUNNABLE. buildRunnableRSIDescription uses
     * the inline template again for the header and the detailed text as the API text.
     */
    public static final String RUNNABLE_RSI_INLINE_MSG     = " threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, it's caused because of this <A> stack trace.</u></a>";
    public static final String RUNNABLE_RSI_DETAILED_MSG   = " threads are in RUNNABLE state and they all have same stack trace. If your application's CPU consumption is high, it's caused because of below stack trace.</u></a>";

    public static final String THREAD_LOOP_MSG = "If threads loop infinitely, CPU consumption will start to spike up.";
    /**
     * The inline templates have no <A>, and the builder copies them, before wrapping, as the
     * detailed text. The header forms put <u> after <A>, so the builder puts in the bare
     * hyperlink.
     */
    public static final String THREAD_MILL_INLINE_MSG = " threads are looping on <M>. " + THREAD_LOOP_MSG + " Looping threads stack trace are given below, examine it.";
    public static final String THREAD_MILL_INLINE_MSG_1_THREAD = " thread is looping on <M>. " + THREAD_LOOP_MSG + " Looping thread's stack trace is given below, examine it.";

    public static final String THREAD_MILL_API_MSG    = " threads are looping on <M>. " + THREAD_LOOP_MSG;
    public static final String THREAD_MILL_HEADER_MSG = " threads are looping on <M>. " + THREAD_LOOP_MSG + " Examine <A><u> their stacktrace</u></a>.";
    public static final String THREAD_MILL_API_MSG_1_THREAD    = " thread is looping on <M></a>. " + THREAD_LOOP_MSG;
    public static final String THREAD_MILL_HEADER_MSG_1_THREAD = " thread is looping on <M></a>. " + THREAD_LOOP_MSG + " Examine <A><u> it's stacktrace</u></a>.";

    /**
     * The inline forms also become the detailed text. Their <A2> is replaced only after wrapping,
     * and the header forms add an <A> link.
     */
    public static final String A_SOCKET_READ_INLINE_MSG = " threads are stuck waiting for response from external system. It can slow down transactions. Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
    public static final String A_SOCKED_READ_INLINE_MSG_1_THREAD = " thread is stuck waiting for response from external system. It may slow down transactions. Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";

    public static final String A_SOCKET_READ_HEADER_MSG =" threads are stuck waiting for response from external system. It can slow down transactions. <A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
    public static final String A_SOCKED_READ_HEADER_MSG_1_THREAD = " thread is stuck waiting for response from external system. It may slow down transactions. <A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";

    /**
     * The inline forms end with a plain "Examine below stacktrace" hint. The header forms end with
     * an <A> that is not followed by <u>, so buildAtherosclerosisDescription appends <u> to the
     * hyperlink it puts in.
     */
    public static final String ATHEROSCLEROSIS_EXAMINE_STACK_TRACE = " Examine below stacktrace to see why they are BLOCKED.";
    public static final String ATHEROSCLEROSIS_INLINE_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
    public static final String ATHEROSCLEROSIS_INLINE_MSG_1_THREAD = " thread is BLOCKED on <M>." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
    public  static final String ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE = "<A> Examine stacktrace</u></a> to see why they are BLOCKED.";

    public static final String ATHEROSCLEROSIS_API_MSG = " threads are BLOCKED on <M>." + PROLONGED_BLOCKED;
    public static final String ATHEROSCLEROSIS_HEADER_MSG  = ATHEROSCLEROSIS_API_MSG + ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;
    public static final String ATHEROSCLEROSIS_API_MSG_1 = " thread is BLOCKED on <M>." + PROLONGED_BLOCKED;
    public static final String ATHEROSCLEROSIS_HEADER_MSG_1  = ATHEROSCLEROSIS_API_MSG_1 + ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;

    /**
     * The 200-line figure is wording only. In buildLengthStackDescription, the count decides only
     * between the plural and singular templates.
     */
    public static final String LENGTHY_MSG = " threads stack length is greater 200 lines. Large size stacks may cause StackOverflowError. ";
    public static final String LENGTHY_MSG_SINGULAR = " thread's stack length is greater 200 lines. Large size stacks may cause StackOverflowError. ";

    public static final String LENGTHY_INLINE_MSG = LENGTHY_MSG+ EXAMINE_STACK_TRACE_SUPPOSED_TODO;
    public static final String LENGTHY_INLINE_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+ EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR;

    public static final String LENGTHY_HEADER_MSG = LENGTHY_MSG+ EXAMINE_STACK_TRACE;
    public static final String LENGTHY_HEADER_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+ EXAMINE_STACK_TRACE_SINGULAR;


    public static final String LENGTHY_DETAILED_MSG = LENGTHY_MSG+ EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR;
    public static final String LENGTHY_DETAILED_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+ EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR;

    /**
     * Builds the WARNING LENGTHY_THREADS description for largeStacktraceSize threads. The caller's
     * anchor tag gets its bare pc parameter numbered with this description's counter, e.g. counter
     * 7 turns "&pc&" into "&pc=7&". String.replace rewrites every "pc" in the tag. Only the inline
     * and header templates hold <A>; the detailed and API texts need no token replacement, and no
     * variant is wrapped.
     */
    public static ProblemCountDescription buildLengthStackDescription (int largeStacktraceSize, StringBuilder largeStackAnchorTag, ProblemPrinter pc) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.LENGTHY_THREADS);
        try {
            String anchor = largeStackAnchorTag.toString();
            anchor=anchor.replace("pc","pc="+pcDesc.getCounter());

            String inlineDescription = (largeStacktraceSize > 1? largeStacktraceSize +LENGTHY_INLINE_MSG:largeStacktraceSize +LENGTHY_INLINE_MSG_SINGULAR);
            inlineDescription = doTokenReplacement(inlineDescription, anchor, null);
            String headerDescription = (largeStacktraceSize > 1? largeStacktraceSize +LENGTHY_HEADER_MSG:largeStacktraceSize +LENGTHY_HEADER_MSG_SINGULAR);
            headerDescription = doTokenReplacement(headerDescription, anchor, null);
            String detailedDescription = (largeStacktraceSize > 1? largeStacktraceSize + LENGTHY_DETAILED_MSG: largeStacktraceSize +LENGTHY_DETAILED_MSG_SINGULAR);

            String apiDescription = (largeStacktraceSize > 1? largeStacktraceSize + LENGTHY_MSG: largeStacktraceSize + LENGTHY_MSG_SINGULAR);

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            // An exception before the setters leaves all four descriptions unset. The description
            // is still returned with the severity and pattern it was created with.
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the DANGER ATHEROSCLEROSIS description for threads blocked on one method. uiMethod is
     * HTML-escaped and fills <M>. The unescaped method goes to sameStateThreadsHyperlink, together
     * with "BAD" and the printer's problem counter. More than one thread selects the plural
     * templates, and the count and a space are put in front last.
     */
    public static ProblemCountDescription buildAtherosclerosisDescription( List <FThread>blockedThreads, String method, String uiMethod, ProblemPrinter pc, HttpServletRequest request)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);
        try {
            uiMethod = StringEscapeUtils.escapeHtml4(uiMethod);

            String inlineDescription = (blockedThreads.size() > 1? ATHEROSCLEROSIS_INLINE_MSG:ATHEROSCLEROSIS_INLINE_MSG_1_THREAD);
            inlineDescription=inlineDescription.replace(METHOD,uiMethod);
            inlineDescription = blockedThreads.size() + " "+inlineDescription;
            // The detailed text is copied before wrapping, so it has no <br/> breaks. The inline
            // text is then wrapped at 64 columns, and words longer than that are split.
            String detailedDescription = inlineDescription;
            inlineDescription=WordUtils.wrap(inlineDescription,64,"<br/>", Boolean.TRUE);

            String headerDescription = (blockedThreads.size() > 1? ATHEROSCLEROSIS_HEADER_MSG:ATHEROSCLEROSIS_HEADER_MSG_1);
            headerDescription=headerDescription.replace(METHOD,uiMethod);
            // The <u> appended to the hyperlink underlines the link text, because this <A> is
            // followed by " Examine" and not by a <u> of its own.
            headerDescription=headerDescription.replace("<A>",BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD",method,pc.getProblemCounter(), request)+"<u>");
            headerDescription = blockedThreads.size() + " "+headerDescription;

            String apiDescription = (blockedThreads.size() > 1? ATHEROSCLEROSIS_API_MSG:ATHEROSCLEROSIS_API_MSG_1);
            apiDescription=apiDescription.replace(METHOD,uiMethod);
            apiDescription = blockedThreads.size() + " "+apiDescription;


            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds an ATHEROSCLEROSIS description, with DANGER severity, for threads waiting on a socket
     * read. The detailed text is copied from the inline text before wrapping and gets the same
     * tutorial link afterwards. The API text is only the count and the plural or singular waiting
     * sentence.
     */
    public static ProblemCountDescription buildAtherosclerosisSocketReadDescription( List <FThread> blockedThreads, String method, ProblemPrinter pc, HttpServletRequest request)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);

        try {

            String inlineDescription = (blockedThreads.size() > 1? A_SOCKET_READ_INLINE_MSG:A_SOCKED_READ_INLINE_MSG_1_THREAD);
            inlineDescription=inlineDescription.replace(METHOD,method);
            inlineDescription = blockedThreads.size() + " "+inlineDescription;
            String detailedDescription = inlineDescription;
            inlineDescription=WordUtils.wrap(inlineDescription,64,"<br/>", Boolean.TRUE);
            // <A2> is filled only after wrapping, so the long tutorial href is not split by an
            // inserted <br/>.
            inlineDescription = inlineDescription.replace("<A2>","<a href=\""+SOCKET_READ_TUTORIAL+"\" target=\"_blank\">"+ "<u>");

            String headerDescription = (blockedThreads.size() > 1? A_SOCKET_READ_HEADER_MSG:A_SOCKED_READ_HEADER_MSG_1_THREAD);
            // <A> becomes the "BAD" same-state hyperlink plus <u>, and <A2> becomes the tutorial
            // link that opens in a new tab. The count is put in front last.
            headerDescription=doTokenReplacement(headerDescription,BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD",method,pc.getProblemCounter(), request)+"<u>", method);
            headerDescription = headerDescription.replace("<A2>","<a href=\""+SOCKET_READ_TUTORIAL+"\" target=\"_blank\">"+ "<u>");
            headerDescription = blockedThreads.size() + " "+headerDescription;

            detailedDescription = detailedDescription.replace("<A2>","<a href=\""+SOCKET_READ_TUTORIAL+"\" target=\"_blank\">"+ "<u>");

            String apiDescription = (blockedThreads.size() > 1? WAITING_EXTERNAL_SYSTEM:WAITING_EXTERNAL_SYSTEM_1);
            apiDescription = blockedThreads.size() + " "+apiDescription;


            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }


    /**
     * Builds the DANGER THREAD_MILL description for threads looping on one method. methodName is
     * escaped for <M>, and method goes unescaped to sameStateThreadsHyperlink with "RAD". No <u>
     * is appended, because the header templates already follow <A> with <u>. Counts above 1 take
     * the plural templates, and the detailed text is the inline text before wrapping.
     */
    public static ProblemCountDescription buildTreadMillDescription( List <FThread>loopingThreads, String method, String methodName, ProblemPrinter pc, HttpServletRequest request)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.THREAD_MILL);

        try {
            methodName = StringEscapeUtils.escapeHtml4(methodName);
            String inlineDescription = (loopingThreads.size() > 1? THREAD_MILL_INLINE_MSG:THREAD_MILL_INLINE_MSG_1_THREAD);
            inlineDescription=inlineDescription.replace(METHOD,methodName);
            inlineDescription = loopingThreads.size() + " "+inlineDescription;
            String detailedDescription = inlineDescription;
            inlineDescription=WordUtils.wrap(inlineDescription,64,"<br/>", Boolean.TRUE);

            String headerDescription = (loopingThreads.size() > 1? THREAD_MILL_HEADER_MSG:THREAD_MILL_HEADER_MSG_1_THREAD);
            headerDescription=headerDescription.replace(METHOD,methodName);
            headerDescription=headerDescription.replace(ANCHOR,BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("RAD",method,pc.getProblemCounter(), request));
            headerDescription = loopingThreads.size() + " "+headerDescription;

            String apiDescription = (loopingThreads.size() > 1? THREAD_MILL_API_MSG:THREAD_MILL_API_MSG_1_THREAD);
            apiDescription=apiDescription.replace(METHOD,methodName);
            apiDescription = loopingThreads.size() + " "+apiDescription;

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds an RSI description for threads in WAITING state that share a stack trace, with the
     * severity the caller passes. The anchor's bare pc is numbered with this counter. The count is
     * joined directly to templates that start with a space, e.g. 6 gives "6 threads are in WAITING
     * state...". The detailed and API texts get no token replacement.
     */
    public static ProblemCountDescription buildWaitingRSIDescription( Severity severity, List <FThread>rsiThreads, String anchor, ProblemPrinter pc)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
        try {
            anchor=anchor.replace("pc","pc="+pcDesc.getCounter());

            String inlineDescription = rsiThreads.size() + WAITING_RSI_INLINE_MSG;
            // Wrapping at 110 columns comes before <A> is filled, so the anchor tag's length is
            // not counted and its markup is not split by <br/>.
            inlineDescription=WordUtils.wrap(inlineDescription,110,"<br/>", Boolean.TRUE);
            inlineDescription=doTokenReplacement(inlineDescription, anchor, null);

            String headerDescription = rsiThreads.size() + WAITING_RSI_HEADER_MSG;
            headerDescription=doTokenReplacement(headerDescription, anchor, null);

            String detailedDescription = rsiThreads.size() + WAITING_RSI_DETAILED_MSG;

            String apiDescription = rsiThreads.size() + WAITING_RSI_API_MSG;

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the RSI description for RUNNABLE threads that share a stack trace. The header comes
     * from the inline template without wrapping. The detailed text holds no <A> and also serves as
     * the API text. The other steps follow buildWaitingRSIDescription: the counter goes into the
     * anchor's pc, the text is wrapped at 110 columns, and then <A> is filled.
     */
    public static ProblemCountDescription buildRunnableRSIDescription( List <FThread>rsiThreads, String anchor, ProblemPrinter pc)  {
        // Runnable RSI is always reported with WARNING severity
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.RSI);
        try {
            anchor=anchor.replace("pc","pc="+pcDesc.getCounter());

            String inlineDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
            inlineDescription=WordUtils.wrap(inlineDescription,110,"<br/>", Boolean.TRUE);
            inlineDescription=doTokenReplacement(inlineDescription, anchor, null);
            
            String headerDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
            headerDescription=doTokenReplacement(headerDescription, anchor, null);

            String detailedDescription = rsiThreads.size() + RUNNABLE_RSI_DETAILED_MSG;

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(detailedDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds an RSI description for BLOCKED threads that share a stack trace, with the caller's
     * severity. <M> is filled before wrapping, so the wrap width counts the real method name,
     * while <A> is filled after wrapping. The detailed and API texts hold no <A> and are not
     * wrapped.
     */
    public static ProblemCountDescription buildBlockedRSIDescription( Severity severity, List <FThread>rsiThreads, String anchor, ProblemPrinter pc)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
        try {
            anchor=anchor.replace("pc","pc="+pcDesc.getCounter());
            // Only the first thread supplies the method, since the list is meant to hold threads
            // with the same stack. An empty list makes get(0) throw; the catch logs it and leaves
            // every description unset.
            String methodName = StringEscapeUtils.escapeHtml4(rsiThreads.get(0).getUICurrentMethodName());
            String inlineDescription = rsiThreads.size() + BLOCKED_RSI_INLINE_MSG;
            inlineDescription=inlineDescription.replace(METHOD,methodName);
            inlineDescription=WordUtils.wrap(inlineDescription,110,"<br/>", Boolean.TRUE);
            inlineDescription=doTokenReplacement(inlineDescription, anchor, null);

            String headerDescription = rsiThreads.size() + BLOCKED_RSI_HEADER_MSG;
            headerDescription=headerDescription.replace(METHOD,methodName);
            headerDescription=doTokenReplacement(headerDescription, anchor, null);


            String detailedDescription = rsiThreads.size() + BLOCKED_RSI_DETAILED_MSG;
            detailedDescription=detailedDescription.replace(METHOD,methodName);

            String apiDescription = rsiThreads.size() + BLOCKED_RSI_API_MSG;
            apiDescription=apiDescription.replace(METHOD,methodName);


            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setDetailedDescription(detailedDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds an RSI description for threads waiting on a socket read. The inline text is wrapped
     * at 110 columns before <A> and <A2> are filled. The header uses the same template without
     * wrapping, and the API text is the count plus WAITING_EXTERNAL_SYSTEM, with no link.
     */
    public static ProblemCountDescription buildSocketReadRSIDescription(Severity severity, List <FThread>rsiThreads, String anchor, ProblemPrinter pc)  {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
        try {
            anchor=anchor.replace("pc","pc="+pcDesc.getCounter());

            String inlineText = rsiThreads.size() + SOCKET_READ_RSI_INLINE_MSG;
            inlineText = WordUtils.wrap(inlineText, 110, "<br/>", Boolean.TRUE);
            inlineText = doTokenReplacement(inlineText, anchor, null);
            // The link put in for <A2> has no <u>, because SOCKET_READ_RESOLUTION already follows
            // <A2> with <u>.
            inlineText = inlineText.replace("<A2>", "<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

            String headerText = rsiThreads.size() + SOCKET_READ_RSI_INLINE_MSG;
            headerText = doTokenReplacement(headerText, anchor, null);
            headerText = headerText.replace("<A2>", "<a href=\"" + SOCKET_READ_TUTORIAL + "\" target=\"_blank\">");

            String detailedText = rsiThreads.size() + SOCKET_READ_RSI_DETAILED_MSG;
            detailedText = doTokenReplacement(detailedText, anchor, null);
            detailedText = detailedText.replace("<A2>","<a href=\""+SOCKET_READ_TUTORIAL+"\" target=\"_blank\">");

            String apiDescription = rsiThreads.size() + WAITING_EXTERNAL_SYSTEM;

            pcDesc.setDescription(inlineText);
            pcDesc.setHeaderDescription(headerText);
            pcDesc.setDetailedDescription(detailedText);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the DANGER DEADLOCK description. The inline and API texts are constants, and no
     * detailed text is set here.
     */
    public static ProblemCountDescription buildDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.DEADLOCK);
        try {
            String inlineDesc = DEADLOCK_MSG;
            // The same header template is linked two ways: with an in-page "#counter" fragment for
            // the report header, and with a thread-report link that carries threadDumpId for the
            // YC header.
            String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
            String headerDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);
            anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
            String ycHeaderDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setYCHeaderDescription(ycHeaderDescription);

            pcDesc.setApiDescription(DEADLOCK_API_MSG);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Follows buildDeadlockDescription step by step, with the CIRCULAR_DEADLOCK pattern and the
     * multi-level deadlock templates.
     */
    public static ProblemCountDescription buildCircularDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.CIRCULAR_DEADLOCK);
        try {
            String inlineDesc = CIRCULAR_DEADLOCK_MSG;
            String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
            String headerDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);

            anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
            String ycHeaderDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setYCHeaderDescription(ycHeaderDescription);
            pcDesc.setApiDescription(CIRCULAR_DEADLOCK_API_MSG);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds a WARNING description for threads in STUCK state. The prefix is singular only for
     * exactly 1; 0 and any count above 1 read " threads are ". The inline text, with <A> filled,
     * also serves as the header text.
     */
    public static ProblemCountDescription buildWeblogicStuckDescription(int stuckThreadsCount, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.WEBLOGIC_STUCK_THREADS);
        try {
            String problemTextPrefix = " threads are ";
            if (stuckThreadsCount == 1) {
                problemTextPrefix = " thread is ";
            }
            // Links to same-state-threads.jsp for the STUCK state and this dump, followed by
            // whatever ReportURL.ycParam(request) returns.
            String anchorTag = "<a href='same-state-threads.jsp?state=" + WeblogicThreadState.STUCK + "&pc&dumpId=" + dumpId + ReportURL.ycParam(request) + "' target='_blank'>";
            // Numbers the bare pc parameter, e.g. counter 2 turns "&pc&dumpId=" into
            // "&pc=2&dumpId=".
            anchorTag = anchorTag.replace("pc", "pc="+pcDesc.getCounter());

            String inlineDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_INLINE_MSG;
            inlineDesc = doTokenReplacement(inlineDesc, anchorTag, null);

            String detailedDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_DETAILED_MSG;
            String apiDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_API_MSG;

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(inlineDesc);
            pcDesc.setDetailedDescription(detailedDesc);
            pcDesc.setApiDescription(apiDesc);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;

    }

    /**
     * Returns the sentence about locks held by the blocking thread. It returns an empty builder
     * when the thread holds no lock or any step throws. At most two escaped lock details are
     * listed, and a third lock makes the loop append "..." and stop. E.g. locks X, Y and Z give "
     * Before getting stuck, this thread obtained <b>3 locks</b> (X lock, Y lock...) and never
     * released it." The leading space lets callers append it straight after a sentence.
     */
    protected static StringBuilder heldLocksDetails (FThread blockingThread) {
        StringBuilder content = new StringBuilder();
        try {
            List <Lock> heldLocks = blockingThread.getHeldLocks();
            if (heldLocks == null || heldLocks.size() == 0) {
                return content;
            }

            content.append(" Before getting stuck, this thread obtained ").append("<b>"+blockingThread.getHeldLocks().size()).append( blockingThread.getHeldLocks().size()>1? " locks":" lock" ).append("</b> (");

            // list at most two locks, then an ellipsis
            int counter = 0;
            // Starts false, so the first lock has no separator and the second one is preceded by
            // ", ".
            boolean insertComma = Boolean.FALSE;
            for (Lock heldLock: heldLocks) {
                if (++counter > 2) {
                    content.append("...");
                    break;
                }
                if (insertComma) {
                    content.append(", ");
                } else {
                    insertComma = Boolean.TRUE;
                }
                content.append(StringEscapeUtils.escapeHtml4(heldLock.getLockDetails()) + " lock");
            }
            content.append(") and never released it.");
        } catch (Exception e) {
            return new StringBuilder();
        }

        return content;
    }

    /**
     * Builds a TRAFFIC_JAM description. The text names the blocking thread, the method it is stuck
     * on, its held locks, and the blocked count in bold followed by threadStringText. The same
     * hyperlink is appended right after the thread name in the inline text and fills <A> in the
     * header.
     */
    public static ProblemCountDescription buildTrafficJamDescription(FThread blockingThread, int blockedThreadCount, String threadStringText, String hyperlink, ProblemPrinter pc) {
        ProblemCountDescription pcDesc = null;
        // The threshold is strict: 11 blocked threads give DANGER, and 10 or fewer give WARNING.
        if (blockedThreadCount > 10) {
            pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TRAFFIC_JAM);
        } else {
            pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.TRAFFIC_JAM);
        }

        try {
            // The hyperlink's bare pc is numbered with this counter before any use. Each variant
            // below copies commonText through the StringBuilder constructor, so its appends never
            // change the shared prefix.
            hyperlink=hyperlink.replace("pc", "pc="+pcDesc.getCounter());

            // common text
            StringBuilder commonText = new StringBuilder("'"+StringEscapeUtils.escapeHtml4(blockingThread.getSmartName())+"' ").append("thread is stuck on ").append(StringEscapeUtils.escapeHtml4(blockingThread.getUICurrentMethodName())).append(".")
                            .append(heldLocksDetails(blockingThread)).append(" Due to that ")
                            .append("<b>"+blockedThreadCount+threadStringText+"</b>").append(" BLOCKED ");

            // inline desc
            StringBuilder inlineDescription = new StringBuilder(commonText).append("as shown in the below graph. If threads are BLOCKED for a prolonged period, your application can become unresponsive.")
                            .append(" Examine '"+StringEscapeUtils.escapeHtml4(blockingThread.getSmartName())+"'"+hyperlink).append(" to see why it is BLOCKED. ");

            // detailed description
            StringBuilder detailedDescription = new StringBuilder(commonText).append("as shown in the below graph. If threads are BLOCKED for a prolonged period, you application can become unresponsive.")
                            .append(" Examine below stacktrace to see why it is BLOCKED. ");

            // header desc
            String headerDescription = new StringBuilder(commonText).append("as shown in this ").append("<A></u></a>.")
                            .append(" If threads are BLOCKED for a prolonged period, your application can become unresponsive.")
                            .toString();
            // Only the header holds <A>, just before "</u></a>".
            headerDescription = doTokenReplacement(headerDescription.toString(), hyperlink, null);

            // api desc
            String apiDescription = new StringBuilder(commonText).append(".").toString();

            pcDesc.setDescription(inlineDescription.toString());
            pcDesc.setDetailedDescription(detailedDescription.toString());
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the DANGER LEPRECHAUN_TRAP description, for a thread that holds a lock the finalizer
     * thread is blocked on. The thread's getName value and lockDetails are escaped. Each template
     * then gets the numbered anchor for <A> and the lock details for <M>. The API and detailed
     * templates hold no <A>, so only the inline and header forms take the anchor.
     */
    public static ProblemCountDescription buildLeprechaunDesc(FThread blockingThread, String anchor, String lockDetails, ProblemPrinter pc) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.LEPRECHAUN_TRAP);
        try {
            anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());
            String threadName = StringEscapeUtils.escapeHtml4(blockingThread.getName());
            lockDetails = StringEscapeUtils.escapeHtml4(lockDetails);
            String inlineDesc = threadName+ LEPRECHAUN_INLINE_MESSAGE;
            inlineDesc = doTokenReplacement(inlineDesc, anchor, lockDetails);

            String headerDesc = threadName+ LEPRECHAUN_HEADER_MESSAGE;
            headerDesc = doTokenReplacement(headerDesc, anchor, lockDetails);

            String detailedDesc = threadName+ LEPRECHAUN_DETAILED_MESSAGE;
            detailedDesc = doTokenReplacement(detailedDesc, anchor, lockDetails);

            String apiDesc = threadName+ LEPRECHAUN_API_MESSAGE;
            apiDesc = doTokenReplacement(apiDesc, anchor, lockDetails);

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(headerDesc);
            pcDesc.setDetailedDescription(detailedDesc);
            pcDesc.setApiDescription(apiDesc);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Uses ADDITIVES_MSG for all four variants, with DANGER severity and no tokens to fill.
     */
    public static ProblemCountDescription buildAdditiveDesc(ProblemPrinter pc) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ADDITIVES);
        try {
            pcDesc.setDescription(ADDITIVES_MSG);
            pcDesc.setHeaderDescription(ADDITIVES_MSG);
            pcDesc.setDetailedDescription(ADDITIVES_MSG);
            pcDesc.setApiDescription(ADDITIVES_MSG);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the WARNING NOMAD_FINALIZER description for a class that implements finalize(). The
     * escaped class name fills <M> in every variant. The inline and API templates hold no <A> and
     * are called with a null anchor. The header gets an in-page anchor and the YC header a
     * thread-report anchor, both from buildAnchorTag, and the detailed text equals the inline
     * text.
     */
    public static ProblemCountDescription buildNoMadFinalizerDesc(String finalizeClassName, ProblemPrinter pc, int threadDumpId) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.NOMAD_FINALIZER);
        try {
            finalizeClassName = StringEscapeUtils.escapeHtml4(finalizeClassName);
            String inlineDesc = doTokenReplacement(NO_MAD_INLINE_DESC, null, finalizeClassName);
            String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
            String headerDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, finalizeClassName);
            anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
            String ycHeaderDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, finalizeClassName);
            String detailedDesc = inlineDesc;
            String apiDesc = doTokenReplacement(NO_MAD_API_DESC, null, finalizeClassName);

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(headerDesc);
            pcDesc.setYCHeaderDescription(ycHeaderDesc);
            pcDesc.setDetailedDescription(detailedDesc);
            pcDesc.setApiDescription(apiDesc);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the opening anchor tag that points to a problem by its counter. For the YC header it
     * links to ft-thread-report.jsp for the dump; otherwise it links to a fragment on the current
     * page. E.g. dump 17 and counter 4 give <a href='ft-thread-report.jsp?dumpId=17#4'> or <a
     * href='#4'>. The tag carries no <u>, which matches templates that put <u> after <A>.
     */
    public static String buildAnchorTag (Integer threadDumpId, ProblemCountDescription pcDesc, boolean isYCHeader) {
        String anchorTag;
        if (isYCHeader) {
            anchorTag = "<a href='ft-thread-report.jsp?dumpId=" + threadDumpId + "#" + pcDesc.getCounter() +"'>";
        } else {
            anchorTag = "<a href='#" + pcDesc.getCounter() + "'>";
        }
        return anchorTag;
    }

    /**
     * Fills the two tokens most templates share: every <A> with anchor and every <M> with method.
     * Each is filled only when StringUtil.isValid accepts the value; otherwise that token stays in
     * the text. Other tokens are left to the callers, and "<A2>" does not contain "<A>", so it is
     * left unchanged here.
     */
    public static String doTokenReplacement(String text, String anchor, String method) {
        if (StringUtil.isValid(anchor)) {
            text = text.replace(ANCHOR, anchor);
        }

        if (StringUtil.isValid(method)) {
            text = text.replace(METHOD, method);
        }

        return text;
    }

    /**
     * Builds the SEVERAL_SCAVENGERS description with the given severity: DANGER selects the "very
     * high" texts, and any other severity the "might be high" ones. The two header texts then
     * differ only in the anchor from buildAnchorTag. The inline text also serves as the API text,
     * and no detailed text is set.
     */
    public static ProblemCountDescription buildScavengerDescription(Severity severity, List<FThread> gcThreads, ProblemPrinter pc, Integer threadDumpId) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.SEVERAL_SCAVENGERS);
        try {
            String inlineDescription = null;
            String headerDescription = null;
            String ycHeaderDescription = null;
            if (Severity.DANGER == severity) {
                // The GC thread count fills <C>, e.g. 24 threads give "There are ... <b>24 Garbage
                // Collection(GC) Threads</b>...".
                inlineDescription = SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
                headerDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
                ycHeaderDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
            } else {
                inlineDescription = SEVERAL_SCAVENGERS_WARNING_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
                headerDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
                ycHeaderDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
            }

            String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
            headerDescription = doTokenReplacement(headerDescription, anchorTag, null);
            anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
            ycHeaderDescription = doTokenReplacement(ycHeaderDescription, anchorTag, null);

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            pcDesc.setYCHeaderDescription(ycHeaderDescription);

            pcDesc.setApiDescription(inlineDescription);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }


    /**
     * Builds the DANGER TOP_DATA description for a thread with high CPU. The anchor's bare pc is
     * numbered with this counter. <P> is replaced before doTokenReplacement fills <A> and puts the
     * escaped smart name into <M>. The inline and detailed templates hold neither <A> nor <M>.
     */
    public static ProblemCountDescription buildTopDataCPUDesc(FThread fThread, String anchor, ProblemPrinter pc) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TOP_DATA);
        try {
            anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());
            String inlineDesc = TOP_DATA_INLINE_MESSAGE;
            inlineDesc = doTokenReplacement(inlineDesc, anchor, null);

            String CPUPercentage = "";
            // When there is an average, <P> becomes e.g. "(92%). " for an average of 92. With no
            // average, <P> is removed and the wording runs straight into what follows.
            if (fThread.getAvgCPU() != null) {
                CPUPercentage = "("+ fThread.getAvgCPU()+"%). ";
            }
            String hearderMessage = TOP_DATA_HEADER_MESSAGE.replace(PERCENTAGE, CPUPercentage);
            String headerDesc = doTokenReplacement(hearderMessage, anchor, StringEscapeUtils.escapeHtml4(fThread.getSmartName()));

            String detailedDesc = TOP_DATA_DETAILED_MESSAGE;
            detailedDesc = doTokenReplacement(detailedDesc, anchor, null);

            String apiDesc = TOP_DATA_API_MESSAGE.replace(PERCENTAGE, CPUPercentage);
            apiDesc = doTokenReplacement(apiDesc, anchor, StringEscapeUtils.escapeHtml4(fThread.getSmartName()));

            pcDesc.setDescription(inlineDesc);
            pcDesc.setHeaderDescription(headerDesc);
            pcDesc.setDetailedDescription(detailedDesc);
            pcDesc.setApiDescription(apiDesc);
        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;
    }

    /**
     * Builds the WARNING EXCEPTION description: the quoted, escaped smart name, then the
     * ExceptionCode's message for this thread, then one of three "examine" endings. Only the
     * header ending links, to the fixed #exceptionMenu fragment.
     */
    public static ProblemCountDescription builExceptionDesc(FThread fThread, ExceptionCode eCode, ProblemPrinter pc) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.EXCEPTION);
        try {
            StringBuilder errorMsg = new StringBuilder("'").append(StringEscapeUtils.escapeHtml4(fThread.getSmartName())).append("' ").append(eCode.errorMsg(fThread));

            String inlineDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_INLINE_MESSAGE).toString();
            String headerDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_HEADER_MESSAGE).toString();
            String apiDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_API_MESSAGE).toString();

            pcDesc.setDescription(inlineDescription);
            pcDesc.setHeaderDescription(headerDescription);
            // The inline text also serves as the detailed text.
            pcDesc.setDetailedDescription(inlineDescription);
            pcDesc.setApiDescription(apiDescription);

        } catch (Exception e) {
            s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
        }
        return pcDesc;

    }

}
