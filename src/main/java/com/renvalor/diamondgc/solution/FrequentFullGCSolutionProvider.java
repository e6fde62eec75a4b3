package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Why full GCs run often: a perm/metaspace that is full when they start calls for a bigger perm generation; an old
 * generation that stays mostly full after them calls for a bigger old generation and a heap dump analysis (it may
 * be a leak); with neither sign only the heap dump analysis is suggested.
 */
public class FrequentFullGCSolutionProvider implements DiamondSolutionProvider {
    private static final Logger s_logger = LogManager.getLogger(FrequentFullGCSolutionProvider.class);

    public static final float PERM_FULL_RATIO = 0.9f;
    public static final float OLD_FULL_AFTER_GC_RATIO = 0.7f;

    @Override
    public List<Solution> solution(GCLog gcLog) {
        List<Solution> solutions = new ArrayList<>();
        try {
            int fullGCs = 0, permFull = 0, oldFull = 0;
            for (GCEvent gcEvent : gcLog.getGcEvents()) {
                if (gcEvent.getGcEventType() != GCEventType.FULL) {
                    continue;
                }
                fullGCs++;
                EventHeapSize perm = gcEvent.getPermGenSize() != null ? gcEvent.getPermGenSize() : gcEvent.getMetaSpaceSize();
                if (ratio(perm == null ? null : perm.getStartHeapSize(), perm) >= PERM_FULL_RATIO) {
                    permFull++;
                }
                EventHeapSize old = gcEvent.getOldGenSize();
                if (ratio(old == null ? null : old.getEndHeapSize(), old) >= OLD_FULL_AFTER_GC_RATIO) {
                    oldFull++;
                }
            }
            if (fullGCs > 0 && permFull * 2 > fullGCs) {
                solutions.add(Solution.INC_PERM_GEN);
            }
            if (fullGCs > 0 && oldFull * 2 > fullGCs) {
                solutions.add(Solution.INC_OLD_GEN);
            }
            if (!solutions.contains(Solution.INC_PERM_GEN) || solutions.contains(Solution.INC_OLD_GEN)) {
                solutions.add(Solution.HEAP_DUMP_ANALYSIS);
            }
        } catch (Exception e) {
            s_logger.error("Failed to find the frequent full GC solution: " + ExceptionUtil.getDetails(e));
        }
        return solutions;
    }

    private static float ratio(Long size, EventHeapSize heapSize) {
        if (size == null || heapSize.getAllocatedSize() == null || heapSize.getAllocatedSize() <= 0) {
            return 0f;
        }
        return (float) size / heapSize.getAllocatedSize();
    }
}
