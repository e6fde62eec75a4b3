package com.renvalor.fastthread.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call tree from the outermost frame (Thread.run, main) down to the running method.
 */
public class CallTreeBuilderBottomUp extends CallTreeBuilder {
	@Override
	protected List<String> orderFrames(List<String> frames) {
		List<String> ordered = new ArrayList<String>(frames);
		Collections.reverse(ordered);
		return ordered;
	}
}
