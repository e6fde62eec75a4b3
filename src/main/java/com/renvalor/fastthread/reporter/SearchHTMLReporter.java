/*
 * Renders the results of a thread search as HTML fragments and as flat comma-separated statistics
 * strings. Matching threads come from SearchResult.getMatchingThreads(), keyed by thread dump id.
 * getAllThreadPanels yields one panel string per thread, with its body from Beautician.pretty, and
 * buildThreadPanel concatenates the first N of those panels. getAllThreadHeaderPanels joins panels
 * built from prettyHeader into a single string. The statistics maps are flattened into
 * "key,value," strings, which buildThreadStatesHTML and buildStackLengthHTML split back into pairs
 * to render paragraphs. The methods with a catch block log failures through s_logger and return an
 * empty or partial result instead of throwing.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTML report generator utility for search.
 *
 */
public class SearchHTMLReporter {

    protected static final Logger s_logger = LogManager.getLogger(SearchHTMLReporter.class);

    public static final String BG_COLOR = "#e28e41";
    /**
     * Produce a list of all thread panels <code>(HTML)</code> of input {@link SearchResult}.
     *
     * @param sResult total aggregated search result
     * @param isMulti whether the result spans multiple thread dumps
     * @return all the thread html or empty list.
     */
    public static List<String> getAllThreadPanels(final SearchResult sResult, final boolean isMulti) {

        // The list is created outside the try, so the panels built before an exception are still
        // returned by the final return.
        final List<String> list = new ArrayList<>();
        try {

            final Map<Integer, List<FThread>> tdThreads = sResult.getMatchingThreads();

            // A null or empty map gives an empty list. A null sResult throws NullPointerException
            // here, which is caught below and also gives an empty list.
            if (tdThreads == null || tdThreads.size() == 0) {
                return list;
            }
            int i = 0;
            final Iterator<Integer> tdIterator = tdThreads.keySet().iterator();
            while (tdIterator.hasNext()) {
                final Integer threadDumpId = tdIterator.next();
                final List<FThread> threads = tdThreads.get(threadDumpId);

                // The output order follows the map's key iteration and then each dump's thread
                // list, with exactly one list entry per thread.
                for (final FThread thread : threads) {

                    final StringBuilder builder = new StringBuilder();
                    builder.append("<div class=\"panel panel-default g-brd-gray-dark-v1-left g-brd-left-3\" id=\"resultPanel\" style=\"display:block;\">" +
                            "<div class=\"panel-body word-break p-l-m\">");
                    // A missing state falls back to UNABLE_DETERMINE, so the label text and the
                    // color lookup always get a value.
                    final ThreadState threadState = thread.getState() != null ?
                            thread.getState() : ThreadState.UNABLE_DETERMINE;
                    // With multiple dumps, a "Thread Dump #id" tag is placed before the state
                    // label, and the state label gets the extra m-l-s class for spacing.
                    if (isMulti) {
                        builder.append("<div class=\"u-label u-label--sm p g-rounded-20 g-px-10 ft-search-bg-yellow font-15 ft-search-tag-p font-weight-700 color-white left\">Thread Dump #" + threadDumpId + "</div>");
                        // The regex strips one leading and one trailing double quote from the
                        // color string so it can sit inside the style attribute's own quotes. For
                        // example, "\"#aabbcc\"" becomes #aabbcc.
                        builder.append(
                                "<div class=\"u-label u-label--sm g-rounded-20 g-px-10 left m-l-s font-15 ft-search-tag-p font-weight-700 color-white\" style=\"background-color:" + FastThreadHTMLReporter.threadStateColor(threadState).replaceAll("^\"|\"$", "") + "\">" + threadState + "</div></br></br>");
                    } else {
                        builder.append(
                                "<div class=\"u-label u-label--sm g-rounded-20 g-px-10 left font-15 ft-search-tag-p font-weight-700 color-white\" style=\"background-color:" + FastThreadHTMLReporter.threadStateColor(threadState).replaceAll("^\"|\"$", "") + "\">" + threadState + "</div></br></br>");
                    }
                    // Boolean.FALSE keeps the thread body without a hyperlink anchor, and the
                    // thread's matches are passed on for highlighting.
                    builder.append(Beautician.pretty(thread, Boolean.FALSE, thread.getMatches()));
                    builder.append("</div></div>");
                    list.add(builder.toString());
                }
            }

        } catch (Exception e) {
            // After logging, control falls through to return whatever the list holds so far.
            s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * Uses the same panel and label layout as getAllThreadPanels, but writes every panel into one
     * string and fills the body with prettyHeader. On an exception the partly built string is
     * discarded and an empty string is returned.
     */
    public static String getAllThreadHeaderPanels(final SearchResult sResult, final boolean isMulti) {
        final StringBuilder builder = new StringBuilder();

        try {
            final Map<Integer, List<FThread>> tdThreads = sResult.getMatchingThreads();

            if (tdThreads == null || tdThreads.size() == 0) {
                return new String();
            }
            int i = 0;
            final Iterator<Integer> tdIterator = tdThreads.keySet().iterator();
            while (tdIterator.hasNext()) {
                final Integer threadDumpId = tdIterator.next();
                final List<FThread> threads = tdThreads.get(threadDumpId);

                for (final FThread thread : threads) {
                    builder.append("<div class=\"panel panel-default g-brd-gray-dark-v1-left g-brd-left-3\" id=\"resultPanel\" style=\"display:block;\">" +
                            "<div class=\"panel-body word-break p-l-m\">");
                    final ThreadState threadState = thread.getState() != null ?
                            thread.getState() : ThreadState.UNABLE_DETERMINE;
                    if (isMulti) {
                        builder.append("<div class=\"u-label u-label--sm g-rounded-20 g-px-10 ft-search-bg-yellow left font-15 ft-search-tag-p font-weight-700 color-white\">Thread Dump #" + threadDumpId + "</div>");
                        builder.append(
                                "<div class=\"u-label u-label--sm g-rounded-20 g-px-10 left m-l-s font-15 ft-search-tag-p font-weight-700 color-white\" style=\"background-color:" + FastThreadHTMLReporter.threadStateColor(threadState).replaceAll("^\"|\"$", "") + "\">" + threadState + "</div></br></br>");
                    } else {
                        builder.append(
                                "<div class=\"u-label u-label--sm g-rounded-20 g-px-10 left font-15 ft-search-tag-p font-weight-700 color-white\" style=\"background-color:" + FastThreadHTMLReporter.threadStateColor(threadState).replaceAll("^\"|\"$", "") + "\">" + threadState + "</div></br></br>");
                    }
                    builder.append(prettyHeader(thread, Boolean.FALSE, thread.getMatches()));
                    builder.append("</div></div>");
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
            return new String();
        }
        return builder.toString();
    }

    /**
     * Builds one header line in a fixed order: name, priority, threadId, nativeId, decimal
     * nativeId, addressSpace, then state. Each of the middle fields is followed by " - ". A
     * non-null highlights list gives an h2 name and red bold values for the fields
     * MatchType.isPresent reports as matched. A null list gives an inline bold green name and
     * always shows the state in red bold.
     */
    public static String prettyHeader(final FThread fThread, final boolean isHyperlink, final List<Match> highlights) {

        final StringBuilder builder = new StringBuilder();

        // The empty div carries fThread.uniqueId() as its id, so a link can jump to this header.
        if (isHyperlink) {
            builder.append("<div style=\"padding-top:76px;\" id=\"").append(fThread.uniqueId()).append("\"></div>");
        }

        if (highlights != null) {
            if (MatchType.IDENTITY_NAME.isPresent(highlights)) {
                // The smart name is escaped before insertion. If it is null, escapeHtml returns
                // null and StringBuilder appends the text "null".
                builder.append("<h2><font color=\"#cc3300\">").append(escapeHtml(fThread.getSmartName())).append("</font></h2>");
            } else {
                builder.append("<h2>").append(escapeHtml(fThread.getSmartName())).append("</h2>");
            }
        } else {
            builder.append("<b>").append("<font color=\"#003300\">").append(escapeHtml(fThread.getSmartName())).append("</font>").append("</b>").append(" - ");
        }

        // An optional field is written only when StringUtil.isValid accepts its value, so a
        // skipped field leaves no label or separator behind.
        if (StringUtil.isValid(fThread.getPriority())) {
            // This writes the same red bold markup that highlight() produces, but inline.
            if (MatchType.PRIORITY.isPresent(highlights)) {
                builder.append("priority:").append("<b><font color=\"#cc3300\">").append(fThread.getPriority()).append("</font></b>").append(" - ");
            } else {
                builder.append("priority:").append(fThread.getPriority()).append(" - ");
            }
        }

        if (StringUtil.isValid(fThread.getTId())) {
            builder.append("threadId:")
                    .append(MatchType.IDENTITY_ID.isPresent(highlights) ? highlight(fThread.getTId()) : fThread.getTId())
                    .append(" - ");
        }

        if (StringUtil.isValid(fThread.getNativeId())) {
            builder.append("nativeId:")
                    .append(MatchType.IDENTITY_NATIVEID.isPresent(highlights) ? highlight(fThread.getNativeId()) : fThread.getNativeId())
                    .append(" - ");
        }

        if (StringUtil.isValid(fThread.getNativeIdDecimal())) {
            builder.append("nativeId (decimal):")
                    .append(MatchType.IDENTITY_NATIVEID_DECIMAL.isPresent(highlights) ? highlight(fThread.getNativeIdDecimal()) : fThread.getNativeIdDecimal())
                    .append(" - ");
        }

        if (StringUtil.isValid(fThread.getAddressSpace())) {
            builder.append("addressSpace:")
                    .append(MatchType.IDENTITY_ADDRESSSSPACE.isPresent(highlights) ? highlight(fThread.getAddressSpace()) : fThread.getAddressSpace())
                    .append(" - ");
        }

        // The state is the last item and gets no trailing " - ".
        if (fThread.getState() != null) {
            builder.append("state:");
            if (highlights != null) {
                // The conditional expression has type Object, so either the highlighted builder or
                // the ThreadState itself is appended through its toString.
                builder.append(
                            MatchType.STATE.isPresent(highlights) ? highlight(fThread.getState().toString()) : fThread.getState());
            } else {
                builder.append( new StringBuilder("<b><font color=\"#cc3300\">").append(fThread.getState()).append("</font>").append("</b>").toString());
            }
        }
        return builder.toString();
    }

    /**
     * Shared red bold wrapper for matched values. The text is not escaped here.
     */
    private static StringBuilder highlight(final String text) {
        return new StringBuilder("<b><font color=\"#cc3300\">").append(text).append("</font></b>");
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged. For example, a<b>"c" becomes a&lt;b&gt;&quot;c&quot;, and null in gives null out.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds all the thread panels from input.
     *
     * @param list   thread dump should contain list of all thread panels
     * @param length number of threads want to load
     * @return all the thread panels
     */
    public static String buildThreadPanel(final List<String> list, final int length) {
        final StringBuilder builder = new StringBuilder();
        try {
            // length is the number of leading panels to join. An empty list, a zero length or a
            // negative length gives "". A length larger than the list makes list.get throw
            // IndexOutOfBoundsException, which is caught below, and the whole result becomes an
            // empty string rather than a truncated one.
            if (list.size() != 0 && length != 0) {
                for (int i = 0; i < length; i++) {
                    builder.append(list.get(i));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
            return new String();
        }
        return builder.toString();
    }

    /**
     * Build a comma-separated list of thread states and their counts.
     *
     * @param threadStates ThreadStates
     * @return "state,count," pairs
     */
    public static String threadStatesJSON(final Map<ThreadState, AtomicInteger> threadStates) {
        // Pairs follow the map's key iteration order, and each count is written with the
        // AtomicInteger's toString. For example, {RUNNABLE=3, BLOCKED=1} gives
        // "RUNNABLE,3,BLOCKED,1,". The trailing comma stays, because String.split in the callers
        // drops the trailing empty element.
        try {
            final StringBuilder builder = new StringBuilder();
            // An empty map returns "" directly. A null map throws NullPointerException here, which
            // is caught, and "" is returned as well.
            if (threadStates.isEmpty()) {
                return new String();
            }

            final Set<ThreadState> keys = threadStates.keySet();
            final Iterator<ThreadState> tdIterator = keys.iterator();

            while (tdIterator.hasNext()) {
                final ThreadState threadState = tdIterator.next();
                final AtomicInteger count = threadStates.get(threadState);
                builder.append(threadState + "," + count + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build threadStatesJSON: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    /**
     * Build a comma-separated list of counts and their dump ids.
     *
     * @param dumpStats DumpStats
     * @return "count,dumpId," pairs
     */
    public static String dumpStatsJSON(final Map<Integer, AtomicInteger> dumpStats) {
        // Unlike the other two builders, each pair puts the count first and the dump id second.
        // For example, dump 2 with 5 matching threads gives "5,2,".
        try {
            final StringBuilder builder = new StringBuilder();
            if (dumpStats.isEmpty()) {
                return new String();
            }

            final Set<Integer> keys = dumpStats.keySet();
            final Iterator<Integer> tdIterator = keys.iterator();

            while (tdIterator.hasNext()) {
                final Integer dumpID = tdIterator.next();
                final AtomicInteger count = dumpStats.get(dumpID);
                builder.append(count + "," + dumpID + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build dumpStatsJSON: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    /***
     * Build a comma-separated list of stack sizes and their counts.
     *
     * @param stackSizeStats
     * @return "stackSize,count," pairs
     */
    public static String stackSizeStatsJSON(final Map<StackSize, AtomicInteger> stackSizeStats) {
        // Same flattening as threadStatesJSON, with each StackSize key written through its
        // toString.
        try {
            final StringBuilder builder = new StringBuilder();
            if (stackSizeStats.isEmpty()) {
                return new String();
            }

            final Set<StackSize> keys = stackSizeStats.keySet();
            final Iterator<StackSize> tdIterator = keys.iterator();

            while (tdIterator.hasNext()) {
                final StackSize stackSize = tdIterator.next();
                final AtomicInteger count = stackSizeStats.get(stackSize);
                builder.append(stackSize + "," + count + ",");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build threadStatesJSON: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    /**
     * Builds HTML for thread states.
     */
    public static String buildThreadStatesHTML(final SearchResult sResult) {
        final StringBuilder sb = new StringBuilder();
        // Splitting "RUNNABLE,3,BLOCKED,1," gives four elements, because the trailing empty string
        // is dropped. The loop bound is 3, and the ++tIndex in the body consumes each value, so
        // tIndex visits 0 and then 2. Empty stats split into [""], which has length 1, so the loop
        // never runs.
        final String[] tStates = threadStatesJSON(sResult.getStateStats()).split(",");
        for (int tIndex = 0; tIndex < tStates.length - 1; tIndex++) {
            sb.append(
                    new StringBuilder()
                            .append("<p class=\"ft-search-block-data font-12\">")
                            .append(tStates[tIndex])
                            .append(" : ").append(tStates[++tIndex]).append("<p>").toString());
        }
        return sb.toString();
    }

    /**
     * Builds HTML for stack length.
     */
    public static String buildStackLengthHTML(final SearchResult sResult) {
        final StringBuilder sb = new StringBuilder();
        // Uses the same name/value pairing as buildThreadStatesHTML, over the stack size
        // statistics and without the font-12 class.
        final String[] tStacks = stackSizeStatsJSON(sResult.getStackSizeStats()).split(",");
        for (int sIndex = 0; sIndex < tStacks.length - 1; sIndex++) {
            sb.append(
                    new StringBuilder()
                            .append("<p class=\"ft-search-block-data\">")
                            .append(tStacks[sIndex])
                            .append(" : ").append(tStacks[++sIndex]).append("<p>").toString());

        }
        return sb.toString();
    }
}
