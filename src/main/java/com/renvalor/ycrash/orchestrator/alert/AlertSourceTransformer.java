/*
 * Contract for turning an alert payload, passed as a list of strings, into ActionRequest objects.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.List;

public interface AlertSourceTransformer {
	public List<ActionRequest> buildActionRequest(List<String> payload);
}
