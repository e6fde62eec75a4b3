/*
 * Makes GlobalCallTreeBuilder work on each dump's bottom-up call tree, taken from its
 * AnalysisResult.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;

public class GlobalCallTreeBuilderBottomUp extends GlobalCallTreeBuilder {
	@Override
	public Node<CallTreeLine> getCallTree(AnalysisResult analysisResult) {
		return analysisResult.getCallTreeBottomUp();
	}
}
