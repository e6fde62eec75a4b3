package com.renvalor.fastthread.analyzer;

import java.util.List;

/**
 * Call tree from the running method down to the outermost frame.
 */
public class CallTreeBuilderTopDown extends CallTreeBuilder {
	@Override
	protected List<String> orderFrames(List<String> frames) {
		return frames;
	}
}
