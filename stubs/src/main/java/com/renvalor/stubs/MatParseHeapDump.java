/*
 * Reads the dump itself and writes three fixed report archives; unlike MAT's ParseHeapDump.sh, it
 * builds no index files next to the dump.
 */
package com.renvalor.stubs;

import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;
import com.renvalor.heaphero.superpower.util.Flags;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for Eclipse MAT's ParseHeapDump.sh (heaphero.matpower.invoke.MatInvoker runs
 * "${matHome}/ParseHeapDump.sh -keep_unreachable_objects <dump> org.eclipse.mat.api:suspects
 * org.eclipse.mat.api:overview org.eclipse.mat.api:top_components"; a ParseHeapDump.sh in matHome
 * runs this class with the same arguments). It reads the dump with the project's own reader and
 * writes, next to the dump, the three report archives with the pages and elements that
 * heaphero.matpower.scraper.MScraper reads: <name>_Leak_Suspects.zip, <name>_Top_Components.zip
 * and <name>_System_Overview.zip.
 */
public class MatParseHeapDump {
    private static final double SUSPECT_PERCENT = 30;

    public static void main(String[] args) throws Exception {
        // Only the second argument is read, as the dump; the option before it and the report names
        // after it have no effect, whereas MAT runs just the reports it is given.
        String dumpPath = args[1];
        Flags flags = new Flags("2.0", false);
        Heap heap = Main.readDump(new File(dumpPath), flags);
        HeapStats hs;
        try {
            hs = Main.analyzeDump(heap, flags);
        } finally {
            heap.close();
        }
        String name = new File(dumpPath).getName();
        String prefix = new File(new File(dumpPath).getParentFile(), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name).getPath();
        writeZip(prefix + "_Leak_Suspects.zip", leakSuspects(hs));
        writeZip(prefix + "_Top_Components.zip", topComponents(hs));
        Map<String, String> overview = new LinkedHashMap<>();
        // The overview archive holds only a heading, where MAT's System Overview report has pages
        // of heap details.
        overview.put("index.html", page("<h1>System Overview</h1>"));
        writeZip(prefix + "_System_Overview.zip", overview);
        System.out.println("Reports written for " + dumpPath);
    }

    private static Map<String, String> leakSuspects(HeapStats hs) {
        Map<String, String> pages = new LinkedHashMap<>();
        StringBuilder index = new StringBuilder("<h1>Leak Suspects</h1>");
        int n = 0;
        for (GCRoot root : hs.sortedAggrRoots) {
            // Suspects come from a fixed rule: a non-garbage root retaining over 30% of the heap,
            // so 40 MB of 100 MB (40%) qualifies and exactly 30 MB is skipped; MAT chooses
            // suspects by its own analysis.
            if (root.garbage || root.retained * 100.0 / hs.totalObjSize <= SUSPECT_PERCENT) continue;
            String page = "pages/Suspect_" + (++n) + ".html";
            index.append("<div class=\"important\"><div><p>One instance of \"").append(esc(root.label))
                    .append("\" occupies ").append(num(root.retained)).append(" (").append(pct(root.retained, hs))
                    .append(") bytes. Keywords ").append(esc(root.label)).append("</p></div><a href=\"").append(page)
                    .append("\">Details</a></div>");
            StringBuilder detail = new StringBuilder("<h3>Shortest Paths To the Accumulation Point</h3><table class=\"result\"><tbody>");
            detail.append(row(link(root.kind + ": " + root.label), num(root.shallowSize), num(root.retained)));
            detail.append("</tbody></table><table class=\"result\"><tbody></tbody></table><h3>Accumulated Objects by Class</h3><table class=\"result\"><tbody>");
            for (ObjTreeNode child : root.sortedChildren()) {
                detail.append(row(link(child.clazz.humanFriendlyName), num(child.numObjs), num(child.shallowSize), num(child.retained)));
            }
            detail.append("</tbody></table><table class=\"result\"><tbody></tbody></table>");
            JThread thread = threadNamed(hs, root.threadName);
            if (thread != null) {
                StringBuilder stack = new StringBuilder(esc(root.threadName)).append('\n');
                for (MethodFrame frame : thread.stackTrace) stack.append("  ").append(esc(frame.toString())).append('\n');
                detail.append("<div><h5>Thread Stack</h5><div><pre>").append(stack).append("</pre></div></div>");
            }
            pages.put(page, page(detail.toString()));
        }
        pages.put("index.html", page(index.toString()));

        StringBuilder overview = new StringBuilder("<table class=\"result\">");
        overview.append(row("Used heap dump", String.format(Locale.US, "%.1f MB", hs.totalObjSize / 1048576.0)))
                .append(row("Number of objects", num(hs.numObjects))).append(row("Number of classes", num(hs.numClasses)))
                .append(row("Number of GC roots", num(hs.heap.roots.size())))
                .append(row("Identifier size", hs.heap.hprofPointerSize * 8 + "bit"))
                .append(row("Compressed object pointers", String.valueOf(hs.heap.compressedRefs)));
        pages.put("pages/Overview.html", page(overview.append("</table>").toString()));

        StringBuilder histogram = new StringBuilder("<table class=\"result\"><tbody>");
        for (int i = 0; i < hs.classHistogram.size() && i < 100; i++) {
            ClassStats cs = hs.classHistogram.get(i);
            histogram.append(row(link(cs.clazz.humanFriendlyName), num(cs.numInstances), num(cs.ovhd), num(cs.ovhd)));
        }
        pages.put("pages/Class_Histogram.html", page(histogram.append("</tbody></table>").toString()));

        StringBuilder biggest = new StringBuilder("<div id=\"exp10\"><table><tbody>");
        for (int i = 0; i < hs.sortedAggrRoots.size() && i < 20; i++) {
            GCRoot root = hs.sortedAggrRoots.get(i);
            biggest.append(row(link(root.label), num(root.shallowSize), num(root.retained)));
        }
        pages.put("pages/Biggest_Objects.html", page(biggest.append("</tbody></table></div>").toString()));

        StringBuilder props = new StringBuilder("<div id=\"exp4\"><table><tbody>");
        hs.getSystemProperties().forEach((k, v) -> props.append(row(esc(k), esc(v))));
        pages.put("pages/System_Properties.html", page(props.append("</tbody></table></div>").toString()));

        StringBuilder threads = new StringBuilder("<table class=\"result\"><tbody>");
        for (JThread t : hs.heap.threadStacksTable) {
            // Retained size and share are fixed at 0 and 0.00% for every thread, where MAT reports
            // each thread's retained heap.
            threads.append(row(Long.toHexString(t.objId), esc(t.nameAndDaemon.el0), "java.lang.Thread @ 0x" + Long.toHexString(t.objId),
                    "0", "0.00%", String.valueOf(t.nameAndDaemon.el1)));
        }
        threads.append(row("Total: " + hs.heap.threadStacksTable.size() + " entries", "", "", "", "", ""));
        pages.put("pages/Thread_Overview.html", page(threads.append("</tbody></table>").toString()));
        return pages;
    }

    private static Map<String, String> topComponents(HeapStats hs) {
        Map<String, String> pages = new LinkedHashMap<>();
        // A single loader page, for the system class loader, is written whatever loaders the heap
        // holds, while MAT's Top Components report has a page for each large loader.
        pages.put("index.html", page("<h2><a href=\"pages/Loader_1.html\">&lt;system class loader&gt;</a></h2>"));
        pages.put("pages/Loader_1.html", page("<h4>Duplicate Strings</h4><div><a href=\"../pages/Duplicate_Strings.html\">Details</a></div>"
                + "<h4>Finalizer Statistics</h4><div><a href=\"../pages/Finalizer_Statistics.html\">Details</a></div>"));
        StringBuilder dups = new StringBuilder("<div id=\"exp11\"><div><p>Found ").append(hs.dupStrings.dupObjects.size())
                .append(" duplicated strings. Total size is ").append(num(hs.dupStrings.totalOvhd)).append(" bytes.</p></div></div><table class=\"result\"><tbody>");
        for (DupObject dup : hs.dupStrings.dupObjects) {
            String value = hs.valueTexts.get(dup.idxInObjTable);
            if (value == null) break;
            dups.append(row(esc(value), num(dup.nInstances), num(dup.ovhd), "", num(dup.ovhd)));
        }
        dups.append(row("Total: " + hs.dupStrings.dupObjects.size() + " entries", num(hs.dupStrings.nTotal), "", "", num(hs.dupStrings.totalOvhd)));
        pages.put("pages/Duplicate_Strings.html", page(dups.append("</tbody></table>").toString()));
        StringBuilder fin = new StringBuilder("<table class=\"result\"><tbody>");
        hs.finalizableByClass.values().forEach(cs -> fin.append(row(esc(cs.clazz.humanFriendlyName), num(cs.numInstances), num(cs.ovhd))));
        fin.append(row("Total: " + hs.finalizableByClass.size() + " entries", num(hs.finalizableCount), num(hs.finalizableSize)));
        pages.put("pages/Finalizer_Statistics.html", page(fin.append("</tbody></table>").toString()));
        return pages;
    }

    private static JThread threadNamed(HeapStats hs, String name) {
        for (JThread t : hs.heap.threadStacksTable) {
            if (name != null && name.equals(t.nameAndDaemon.el0)) return t;
        }
        return null;
    }

    private static String row(String... cells) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (String cell : cells) sb.append("<td>").append(cell).append("</td>");
        return sb.append("</tr>").toString();
    }

    private static String link(String text) {
        return "<a href=\"#\">" + esc(text) + "</a>";
    }

    private static String num(long n) {
        return String.format(Locale.US, "%,d", n);
    }

    private static String pct(long size, HeapStats hs) {
        return String.format(Locale.US, "%.2f%%", size * 100.0 / hs.totalObjSize);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String body) {
        return "<html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>";
    }

    private static void writeZip(String path, Map<String, String> pages) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
            for (Map.Entry<String, String> p : pages.entrySet()) {
                out.putNextEntry(new ZipEntry(p.getKey()));
                out.write(p.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
