/*
 * Maps a parsed GC log to suggested remedies, each one of the Solution values.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

public interface DiamondSolutionProvider {
    enum Solution {
        INC_PERM_GEN, INC_OLD_GEN, HEAP_DUMP_ANALYSIS
    }

    List<Solution> solution(GCLog gcLog);
}
