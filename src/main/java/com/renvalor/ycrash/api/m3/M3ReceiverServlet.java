/*
 * Receives M3 payloads through the shared receiver servlet, tagging them with the M3 workflow,
 * reading them into memory, and narrowing the GC child request to a ten-minute window.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

public class M3ReceiverServlet extends YCReceiverServlet {

	public static final String PROCESS_ID = "pid";
	public static final String DELIMITER = "-";
	public static final String MINUTES_10 = "10 min";

	@Override
	public Workflow getWorkflow() {
		return Workflow.M3;
	}

	@Override
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	@Override
	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {

		MockHttpServletRequest childRequest = super.buildGCChildRequest(parentRequest);
		// setParameter replaces any beforeEndTime value the parent request builder already set.
		childRequest.setParameter("beforeEndTime", MINUTES_10);
		return childRequest;
	}
}
