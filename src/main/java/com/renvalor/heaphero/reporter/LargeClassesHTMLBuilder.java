/*
 * Builds the large classes table of the engine's report and, for each listed class, a detail page.
 * Rows come from the top of hs.classHistogram, and each row links to its detail page by row index.
 * The detail pages are filled from reference-chain nodes that ObjectTreeHTMLBuilder groups by
 * class, and ObjectTreeHTMLBuilder also renders each chain. Table and pages are written into
 * largeClassesResponse together, so index i ties a row to its page.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The classes whose objects take the most memory, each with a page of the chains that hold them.
 */
public class LargeClassesHTMLBuilder extends BaseHTMLBuilder {
    /**
     * The table is capped at this many classes.
     */
    private static final int MAX_ROWS = 50;

    public LargeClassesHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            // The held-object nodes are grouped by class once, up front, so each row only looks up
            // its own class.
            Map<JClass, List<ObjTreeNode>> nodes = ObjectTreeHTMLBuilder.nodesByClass(hs);
            StringBuilder builder = new StringBuilder();
            // The row index i is used both in the link and as the classDetails key.
            for (int i = 0; i < hs.classHistogram.size() && i < MAX_ROWS; i++) {
                ClassStats cs = hs.classHistogram.get(i);
                // The loop stops at the first class under minReportedSize, so the histogram's
                // order decides which classes are listed.
                if (cs.ovhd < generator.minReportedSize) break;
                String name = escape(cs.clazz.humanFriendlyName);
                // The link passes the row index as id and appends whatever ReportURL.ycParam
                // derives from the request. The detail page must be stored under the same index
                // for the link to resolve.
                builder.append("<tr class=\"item\"><td><a target=\"_blank\" href=\"./heap-report-a-class.jsp?id=").append(i)
                        .append(ReportURL.ycParam(request)).append("\"><u>").append(name).append("</u></a></td>")
                        .append(bar(cs.ovhd)).append("<td>").append(size(cs.ovhd)).append("</td><td>")
                        .append(count(cs.numInstances)).append("</td></tr>");
                PageDetail detail = new PageDetail();
                // The title reuses the name that was already escaped for the row, so no second
                // escape is needed.
                detail.title = "Who holds the " + count(cs.numInstances) + " objects of " + name + " (" + sizeAndPercent(cs.ovhd) + ")?";
                StringBuilder content = new StringBuilder("<table class=\"table table-bordered\"><tr><th>Reference chain</th><th>Objects</th><th>Size</th></tr>");
                // A class with no nodes gets a table holding only its header row.
                List<ObjTreeNode> classNodes = nodes.getOrDefault(cs.clazz, Collections.emptyList());
                // At most 10 reference chains are shown per class, in the order the grouped list
                // gives.
                for (int j = 0; j < classNodes.size() && j < 10; j++) {
                    ObjTreeNode node = classNodes.get(j);
                    content.append("<tr><td>").append(ObjectTreeHTMLBuilder.chain(node, hs, generator)).append("</td><td>")
                            .append(count(node.numObjs)).append("</td><td>").append(size(node.shallowSize)).append("</td></tr>");
                }
                detail.content = content.append("</table>").toString();
                // An exception part-way through leaves the pages stored so far in classDetails,
                // while buildLargeClasses stays unset.
                webResponse.largeClassesResponse.classDetails.put(i, detail);
            }
            webResponse.largeClassesResponse.buildLargeClasses = builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build large classes: " + ExceptionUtil.getDetails(e));
        }
    }
}
