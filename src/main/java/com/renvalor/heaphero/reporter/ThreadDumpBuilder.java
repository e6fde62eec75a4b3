/*
 * Writes one block per entry of hs.heap.threadStacksTable. Each block has a header line with the
 * name, a running number, the daemon flag, a fixed prio=5, the thread object id as tid and the
 * serial number as nid, then the state from hs.threadStates and the frames. The HTML form escapes
 * that text and wraps it in pre.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Pair;

/**
 * The stacks of the threads in the dump, as a thread dump in the usual text format.
 */
public class ThreadDumpBuilder {

    public static String buildTextThreadReport(HeapStats hs) {
        StringBuilder sb = new StringBuilder();
        // Numbers start at 1 and follow table order.
        int n = 1;
        for (JThread thread : hs.heap.threadStacksTable) {
            Pair<String, Boolean> nameAndDaemon = thread.getNameAndDaemon(hs.heap);
            // A thread missing from threadStates is shown as UNKNOWN.
            sb.append('"').append(nameAndDaemon.el0).append("\" #").append(n++).append(nameAndDaemon.el1 ? " daemon" : "")
                    .append(" prio=5 tid=0x").append(Long.toHexString(thread.objId)).append(" nid=0x").append(Integer.toHexString(thread.serialNum))
                    .append('\n').append("   java.lang.Thread.State: ").append(hs.threadStates.getOrDefault(thread, "UNKNOWN")).append('\n');
            for (MethodFrame frame : thread.stackTrace) {
                sb.append('\t').append(frame).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String buildHTMLThreadReport(HeapStats hs) {
        String text = buildTextThreadReport(hs);
        // Escaping the whole text keeps names or frames containing < or & from being read as
        // markup.
        return "<pre>" + Beautician.escapeHTMLEntities(text) + "</pre>";
    }
}
