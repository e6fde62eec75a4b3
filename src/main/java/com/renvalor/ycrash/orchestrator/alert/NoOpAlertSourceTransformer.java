/*
 * Satisfies the AlertSourceTransformer contract without doing any work: every call logs that it
 * ran and returns a new empty list of action requests, whatever the payload.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoOpAlertSourceTransformer implements AlertSourceTransformer {
    private static final Logger s_logger = LogManager.getLogger(NoOpAlertSourceTransformer.class);


    @Override
    public List<ActionRequest> buildActionRequest(List<String> payload) {
        s_logger.info("NoOpAlertSourceTransformer invoked!");

        return new ArrayList<>();
    }
}
