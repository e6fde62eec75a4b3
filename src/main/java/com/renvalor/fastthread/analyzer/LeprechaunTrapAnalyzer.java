package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.tree.Node;

import java.util.List;

/**
 * The blocking trees the Finalizer thread is caught in (objects then wait for finalization and
 * pile up in memory), and the Finalizer itself when it is busy in some class's finalize().
 */
public class LeprechaunTrapAnalyzer extends BaseFastThreadAnalyzer {
	private List<Node<FThread>> transitiveLocks;
	private FThread nomadFinalizer;

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {
		FThread finalizer = ThreadUtilFinalize.getFinalizerThread(threadDump);
		if (finalizer == null) {
			return null;
		}
		if (ThreadUtilFinalize.getFinalizeClass(finalizer) != null) {
			nomadFinalizer = finalizer;
		}
		return ThreadUtil.getBlockedThreadRootNodes(transitiveLocks, finalizer);
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}
}
