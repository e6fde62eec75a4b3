/*
 * Builds the boxed-number reference chains once and serves them as table rows. boxedChains gathers
 * the tree nodes of every boxed class from ObjectTreeHTMLBuilder.nodesByClass, orders them by
 * shallow size and turns each into a ReferenceChain. The list is cached under BOXED_NUMBERS, so
 * later calls and the row ids in the links refer to the same list.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reference chains from GC roots down to the objects of a problem type (boxed numbers), largest
 * first. The chains of each type are kept in summariesMap for the detail page.
 */
public class OnewayReferenceChainHTMLBuilder extends BaseHTMLBuilder {
    /**
     * Filled lazily by boxedChains; a key holding an empty list means no node passed the size
     * cut-off.
     */
    public final Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<>();

    public OnewayReferenceChainHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Synchronized so that concurrent first calls build the list only once; after that, the cached
     * list is returned.
     */
    private synchronized List<ReferenceChain> boxedChains() {
        List<ReferenceChain> chains = summariesMap.get(ProblemType.BOXED_NUMBERS);
        if (chains == null) {
            List<ObjTreeNode> nodes = new ArrayList<>();
            Map<JClass, List<ObjTreeNode>> byClass = ObjectTreeHTMLBuilder.nodesByClass(hs);
            // A boxed class with no tree nodes adds nothing, since the getOrDefault fallback is an
            // empty list.
            for (ClassStats cs : hs.boxedNums.boxedNumByType) nodes.addAll(byClass.getOrDefault(cs.clazz, new ArrayList<>()));
            // Sorting the nodes of all boxed classes together lets the break below stop at the
            // first node smaller than minReportedSize.
            nodes.sort((n1, n2) -> Long.compare(n2.shallowSize, n1.shallowSize));
            chains = new ArrayList<>();
            for (ObjTreeNode node : nodes) {
                if (node.shallowSize < generator.minReportedSize) break;
                chains.add(new ReferenceChain(ObjectTreeHTMLBuilder.chain(node, hs, generator), node.numObjs, sizeAndPercent(node.shallowSize)));
            }
            summariesMap.put(ProblemType.BOXED_NUMBERS, chains);
        }
        return chains;
    }

    public boolean isBoxedReferencesHistogram() {
        // Calling this builds the cache if it does not exist yet.
        return !boxedChains().isEmpty();
    }

    /** Table rows of the first maxRows chains, each linking to its detail page. */
    public String buildBoxedReferencesHistogram(int maxRows, HttpServletRequest request) {
        List<ReferenceChain> chains = boxedChains();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chains.size() && i < maxRows; i++) {
            ReferenceChain chain = chains.get(i);
            // The id is the chain's position in the cached list, so each row points at the chain
            // held at that index.
            sb.append("<tr class=\"item\"><td><a target=\"_blank\" href=\"./heap-report-type-ref.jsp?type=")
                    .append(ProblemType.BOXED_NUMBERS.name()).append("&id=").append(i).append(ReportURL.ycParam(request))
                    .append("\"><u>").append(chain.chain).append("</u></a></td><td>").append(count(chain.nObjects))
                    .append("</td><td>").append(chain.size).append("</td></tr>");
        }
        return sb.toString();
    }
}
