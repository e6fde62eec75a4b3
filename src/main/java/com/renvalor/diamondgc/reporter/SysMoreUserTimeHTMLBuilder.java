/*
 * Reuses the table, icon and logging of ApplicationWaitingHTMLBuilder for GC events whose sys time
 * is above user time, overriding only the event list, the sentence and the opportunity that is
 * logged and rendered as the widget.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.framework.BusinessOppurtunity;

import java.util.List;

/** Flags GC events whose sys time exceeds user time (TimeAnalyzer): the kernel, not the GC, was busy. */
public class SysMoreUserTimeHTMLBuilder extends ApplicationWaitingHTMLBuilder {

    public static final String TEXT = " GC event(s) took more sys time than user time. This indicates the operating "
            + "system was busy during GC: memory swapping, transparent huge pages or a lack of memory or CPU.";

    @Override
    protected List<GCEvent> events(GCAnalysisResult result) {
        // The events come from the result's sys-over-user list instead of the
        // real-over-user-plus-sys list.
        return result.getSysTimeHigherThanUser();
    }

    @Override
    protected String text() {
        return TEXT;
    }

    @Override
    protected BusinessOppurtunity oppurtunity() {
        return BusinessOppurtunity.SYS_MORE_THAN_USER_TIME;
    }
}
