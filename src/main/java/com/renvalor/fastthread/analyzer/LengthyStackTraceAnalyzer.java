/*
 * Groups the threads of a dump by how many lines their stack trace has, using four depth bands.
 * doAnalyze puts each thread into a map keyed by the band that computeStackSize picks.
 * transformToList then turns that map into a list ordered from the shallowest band to the deepest,
 * and addThreads leaves out bands with no threads. A null dump, a null thread list or an empty
 * thread list gives null instead of an empty list.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LengthyStackTraceAnalyzer extends BaseFastThreadAnalyzer {


    @Override
    public List<SameTypeThreads> doAnalyze(ThreadDump td) {


        if (td == null || td.getThreads() == null) {
            return null;
        }

        Map<StackSize, List<FThread>> lengthyThreads = new HashMap<StackSize, List<FThread>>();
        List<FThread> threads = td.getThreads();
        List<FThread> sameTypeThreads;
        for (FThread fThread : threads) {
            StackSize ss = computeStackSize(fThread);
            // The first thread that lands in a band creates that band's list, and later threads in
            // the same band are appended to it.
            sameTypeThreads = lengthyThreads.get(ss);
            if (sameTypeThreads == null) {
                sameTypeThreads = new ArrayList<FThread>();
                lengthyThreads.put(ss, sameTypeThreads);
            }
            sameTypeThreads.add(fThread);
        }

        return transformToList(lengthyThreads);
    }

    public static StackSize computeStackSize(FThread thread) {
        StackSize ss = null;
        StackTrace st = thread.getStackTrace();
        // A thread with no trace, or a trace with no line list, is counted in the shallowest band.
        if (st == null || st.getStackLines() == null) {
            ss = StackSize.LESS_THAN_TEN;
        } else {
            int currentThreadStackSize = st.getStackLines().size();
            // Each test uses strict less-than, so a line count exactly equal to a bound falls into
            // the next band up.
            if (currentThreadStackSize < StackSize.TEN) {
                ss = StackSize.LESS_THAN_TEN;
            } else if (currentThreadStackSize < StackSize.HUNDRED) {
                ss = StackSize.BETWEEN_TEN_HUNDRED;
            } else if (currentThreadStackSize < StackSize.TWO_HUNDRED) {
                ss = StackSize.BETWEEN_HUNDRED_TWO_HUNDRED;
            } else {
                ss = StackSize.MORE_THAN_TWO_HUNDRED;
            }
        }
        return ss;
    }

    public static List<SameTypeThreads> transformToList(Map<StackSize, List<FThread>> map) {
        if (map == null || map.size() == 0) {
            return null;
        }
        // The bands are added in a fixed order, so the result does not depend on the iteration
        // order of the HashMap.
        List<SameTypeThreads> sameStateThreads = new ArrayList<SameTypeThreads>();
        addThreads(map, sameStateThreads, StackSize.LESS_THAN_TEN);
        addThreads(map, sameStateThreads, StackSize.BETWEEN_TEN_HUNDRED);
        addThreads(map, sameStateThreads, StackSize.BETWEEN_HUNDRED_TWO_HUNDRED);
        addThreads(map, sameStateThreads, StackSize.MORE_THAN_TWO_HUNDRED);

        return sameStateThreads;
    }

    public static void addThreads(Map<StackSize, List<FThread>> map, List<SameTypeThreads> sameStateThreads, StackSize ss) {
        List<FThread> threads = map.get(ss);
        if (threads != null) {
            // Each group is labelled with its band's toString, and the third argument is always
            // zero here.
            sameStateThreads.add(new SameTypeThreads(ss.toString(), threads, Integer.valueOf(0)));
        }
    }

}
