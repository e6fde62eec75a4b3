/*
 * Builds the large-objects section of a heap report from hs.sortedAggrRoots. For each root whose
 * retained memory reaches the minimum reported size it produces an HTML table row, a chart data
 * point and a detail page, and it adds up to five API entries. A root retaining more than 30
 * percent, unless its name marks unreachable garbage, is flagged as a memory leak suspect: it adds
 * a problem to the RCA report and gets an icon and a warning link in its row. A row's number
 * equals its index in the sorted list and is reused as the object id for the detail link and the
 * title and tree lookups, so that list must keep its order between building and lookup.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LargeObjectsHTMLBuilder extends BaseHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(LargeObjectsHTMLBuilder.class);
    /**
     * Compared against generator.f.percentDouble with a strict greater-than, so a root at exactly
     * 30 is not flagged.
     */
    public static final int MEM_LEAK_SUSPECT_THRESHOLD = 30;
    public static final String MEM_LEAK_SUSPECT_TEXT = "Object might be causing memory leak.";
    /**
     * The single %s takes the row's detail link. The &lt; and &gt; entities render as angle
     * brackets around the warning text.
     */
    public static final String MEM_LEAK_SUSPECT_HTML = "<br/><a href='%s' target='new' style='color:#FB4D2A;text-decoration:underline;'>&lt;&lt;" + MEM_LEAK_SUSPECT_TEXT + "&gt;&gt;</a>";
    public static final String MAIN_COLOR = "#FC603B";

    public LargeObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Retained memory and the root name are recomputed here rather than passed in. For example, a
     * root at 35 percent yields true, one at 30 percent yields false, and any root whose name
     * contains the unreachable marker yields false whatever its size.
     */
    public static boolean isMemoryLeakSuspect(GCRoot root, HeapStats hs, ReportGenerator generator) {
        long retainedMem = root.getRetainedMemForAllGens();
        double percentage = generator.f.percentDouble(retainedMem);
        String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);

        return !rootStr.contains("Unreachable (garbage) objects") && 
                percentage > MEM_LEAK_SUSPECT_THRESHOLD;
    }


    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            StringBuilder builder = new StringBuilder();
            StringBuilder builderJSON = new StringBuilder();
            int nPrintedRoots = 0;
            int counter = 0;
            Map<Integer, PageDetail> objectDetails = new HashMap<>();
            List<ObjectType> apiObjectTypes = new ArrayList<>();
            
            // The loop uses break rather than continue. The first root below the minimum ends it,
            // and every later root counts as unprinted, so this treats the list as ordered by
            // retained memory, largest first. Because nothing is skipped, counter always equals
            // the root's list index.
            for (GCRoot root: hs.sortedAggrRoots) {
                long retainedMem = root.getRetainedMemForAllGens();
                if (retainedMem < generator.memNums.minReportedSize) {
                    break;
                }
                ++nPrintedRoots;
                String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
                double percentage = generator.f.percentDouble(retainedMem);
                String percentageText = generator.f.percentText(retainedMem);
                String retainedMemSize = BytesFormatter.toStringInputInBytes(retainedMem);
                String startText = "<font class=\"ClsName\">";
                String endText = "</font>";
                // formattedObjectName is derived by ParserUtil.plough using the ClsName font tag
                // and its closing tag. It labels the chart entry, the RCA item and the API entry,
                // while the web row shows the full rootStr.
                String formattedObjectName = ParserUtil.plough(rootStr, startText, startText.length(), endText);

                boolean isMemoryLeakSuspect = isMemoryLeakSuspect(root, hs, generator);
                if(isMemoryLeakSuspect) {
                   ProblemCountDescription pc = RCAReportItemFactoryHH.buildMemoryLeakItem(formattedObjectName, rcaReport);
                   rcaReport.addProblemCount(pc);
                }

                // Each point is an object literal with unquoted keys, followed by ', '. The
                // finished string has a trailing separator and no enclosing brackets.
                builderJSON.append("{y:").append(percentage)
                        .append(", indexLabelFontSize: ").append(12)
                        .append(", label: \"").append(formattedObjectName).append(" ").append(retainedMemSize).append(" (").append(percentageText).append(")").append("\"}, ");

                buildWebResponse(builder, isMemoryLeakSuspect, rootStr, retainedMemSize, percentage, percentageText, counter, objectDetails, request);
                buildAPIResponse(apiResponse, isMemoryLeakSuspect, formattedObjectName, retainedMemSize, percentage, percentageText, counter, apiObjectTypes, request);
                ++counter;
            }
            // Summarises roots past the cutoff. With 10 roots and 4 printed, indexes 4 to 9 are
            // summed into one row reading '... and 6 more objects retaining' the total and its
            // percentage.
            int nUnprintedRoots = hs.sortedAggrRoots.size() - nPrintedRoots;
            if (nUnprintedRoots > 0) {
                long remainingMem = 0;
                for (int i = nPrintedRoots; i < hs.sortedAggrRoots.size(); i++) {
                    GCRoot root = hs.sortedAggrRoots.get(i);
                    remainingMem += root.getRetainedMemForAllGens();
                }
                String percentageText = generator.f.percentText(remainingMem);
                // Two empty cells pad the summary row to the table's three columns.
                builder.append("<tr><td>")
                        .append("... and " + nUnprintedRoots + " more objects retaining " + BytesFormatter.toStringInputInBytes(remainingMem))
                        .append(" (" + percentageText + ")")
                        .append("</td><td></td><td></td></tr>");
            }
            // The web fields are assigned only after the loop completes, so an exception anywhere
            // above leaves all three unset and skips the API list.
            webResponse.largeObjectsResponse.largeObjects = builder.toString();
            webResponse.largeObjectsResponse.largeObjectsJSON = builderJSON.toString();
            webResponse.largeObjectsResponse.objectDetails = objectDetails;
            if (apiResponse != null) {
                apiResponse.setLargeObjects(apiObjectTypes);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildHistogram(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Besides appending the row, this eagerly builds the row's detail page, with its title and
     * full object tree, and stores it under the same counter used in the id parameter of the link.
     */
    protected void buildWebResponse(StringBuilder builder, Boolean isMemoryLeakSuspect,  String rootStr, String retainedMemSize, double percentage, String percentageText, int counter, Map<Integer, PageDetail> objectDetails, HttpServletRequest request) {

        String hyperLink = "./heap-report-a-object.jsp?id=" + counter + ReportURL.ycParam(request);

        builder.append("<tr class=\"item\">")
                .append("<td>")
                    .append(isMemoryLeakSuspect? HeapHTMLBuilders.ICON_MEMORY_LEAK_SPACE : "")
                    .append("<a target=\"_blank\" href=\""+hyperLink+"\"><u>").append(rootStr).append(" " + HeapHTMLBuilders.LINK_ICON).append("</u></a>")
                    .append(isMemoryLeakSuspect? String.format(MEM_LEAK_SUSPECT_HTML, hyperLink): "" )
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                .append("<td>").append(retainedMemSize).append("</td>")
                .append("</tr>");
        PageDetail pageDetail = new PageDetail();
        pageDetail.title = buildLargeObjectTreeTitle(counter);
        pageDetail.content = buildLargeObjectTree(counter);
        objectDetails.put(counter, pageDetail);
    }

    private void buildAPIResponse(HeapHeroJSONResponse apiResponse, boolean isMemoryLeak, String objectName, String retainedMemSize, double percentage, String percentageText, int counter, List<ObjectType> apiObjectTypes, HttpServletRequest request) {
        if (apiResponse == null) {
            return;
        }

        // Only the first five rows become API entries, and the percentage is narrowed to float for
        // ObjectType.
        if (counter < 5) {
            String problem = isMemoryLeak ? MEM_LEAK_SUSPECT_TEXT: null;
            apiObjectTypes.add(new ObjectType(objectName, (float) percentage, retainedMemSize, problem));
        }
    }

    /**
     * An out-of-range id or any failure while formatting is logged and returns an empty string
     * instead of throwing.
     */
    public String buildLargeObjectTreeTitle(int objectId) {
        try {

            GCRoot root = hs.sortedAggrRoots.get(objectId);
            long retainedMem = root.getRetainedMemForAllGens();
            String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root,hs,generator);
            String percentageText = generator.f.percentText(retainedMem);
            return "What does " + BytesFormatter.toStringInputInBytes(retainedMem) + " (" + percentageText + ") of " + rootStr + " contain? ";
        } catch (Exception e) {
            s_logger.error("Failed to buildObjectTreeTitle(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * There is no catch here, so an out-of-range id or a failure inside buildObjectTree propagates
     * to the caller; from build it lands in build's catch.
     */
    public String buildLargeObjectTree(int objectId) {
        GCRoot root = hs.sortedAggrRoots.get(objectId);

        return ObjectTreeHTMLBuilder.buildObjectTree(root, hs, generator);
    }

    /**
     * Twenty-one hex colours, the first of which equals MAIN_COLOR.
     */
    public static final String[] COLORS = {

            "#FC603B", "#E28E41", "#07C8FA", "#C24642",
            "#86b402", "#004586", "#7E0021", "#FFD320", "#FF420E", "#4661EE",
            "#8dc21f", "#ea1515", "#1BCDD1", "#8FAABB", "#B08BEB", "#3EA0DD",
            "#578D1C", "#F5A52A", "#23BFAA", "#FAA586", "#EB8CC6"

    };
}
