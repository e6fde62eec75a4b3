/*
 * Handles alert webhooks over GET or POST. The "source" request parameter picks a transformer,
 * which turns the payload read into memory into a list of action requests. Those requests go to
 * the Action API invoker in order, and the last response decides whether a JSON success or error
 * body is written. In test context the invoker is skipped and only the request count is recorded.
 * Any exception is logged and answered with a generic error body.
 */
package com.renvalor.ycrash.api.alert;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;
import com.renvalor.ycrash.entity.alert.AlertSource;
import com.renvalor.ycrash.orchestrator.action.ActionAPIInvoker;
import com.renvalor.ycrash.orchestrator.alert.AlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ELKAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.GrafanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NewRelicAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NoOpAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.PrometheusAlertSourceTransformer;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertReceiverServlet extends HttpServlet{

	private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);

	public static final String SOURCE = "source";
	public static final int ZERO = 0;
	public static final String FAILED_TO_HANDLE = "Failed to handle request";
	public static final String ALERT_XML_ROOT = "alertEventResponse";
	public static final String UNKNOWN_SOURCE = "Unknown source!";

	/**
	 * GET and POST share doProcess, so a webhook sender may use either verb with the same
	 * parameters.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
    }

	// Receives an alert webhook from the monitoring tool named by the "source" parameter
	// and forwards the resulting action requests to the Action API
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		try {
			String sourceParam = request.getParameter(SOURCE);
			s_logger.info("Source - " + sourceParam);
			// An absent or invalid source is rejected before the payload is read.
			if(!StringUtil.isValid(sourceParam)) {
				sendErrorResponse(response, "source parameter is missing");
				return;
			}

			// Translate JSON payload to ActionRequest using Transformers
			AlertSource source = AlertSource.fromName(sourceParam);
			// getTransformer throws for a null or unmatched source, and the catch below answers
			// that with FAILED_TO_HANDLE rather than the UNKNOWN_SOURCE text.
			AlertSourceTransformer transformer = getTransformer(source);

			FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.READ_TO_MEMORY);
			s_logger.info("Webhook request payload: " + fid.getContent());
			List<ActionRequest> aRequests = transformer.buildActionRequest(fid.getContent());
			// Starting from code zero means an empty request list ends in success: with 0 requests
			// the loop never runs and the check below sees code 0.
			ActionResponse aResponse = setDefaultResponse();
			// Under test, the number of built requests is stored under "count" and success is sent
			// without calling the Action API.
			if(TContext.isTest()) {
				TContext.getTContext().put("count", aRequests.size());
				sendSuccessResponse(response);
				return;
			}

			// Call Action API invoker
			s_logger.info("Invoking Action API");
			s_logger.info("Total requests - " + aRequests.size());
			// Each call overwrites aResponse, so only the last result is checked. For example,
			// with three requests where the first fails and the last returns code 0, the client
			// gets success.
			for(ActionRequest aRequest : aRequests) {
				aResponse = ActionAPIInvoker.invoke(aRequest);
			}

			// Send response
			if(aResponse == null || aResponse.getCode() != ZERO) {
				sendErrorResponse(response, aResponse.getMsg());
				return;
			}
			sendSuccessResponse(response);
		}catch(Exception e) {
			// Covers failures from reading the payload, transforming it or invoking the API, each
			// logged with full details.
			s_logger.error(FAILED_TO_HANDLE + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, FAILED_TO_HANDLE);
		}
	}

	private static AlertSourceTransformer getTransformer(AlertSource source) {
		if(source == null) {
			throw new IllegalStateException(UNKNOWN_SOURCE);
		}
		// APPD and DATADOG both map to the no-op transformer; only the other four sources get a
		// dedicated transformer.
		switch(source) {
			case APPD : return new NoOpAlertSourceTransformer();
			case DATADOG : return new NoOpAlertSourceTransformer();
			case PROMETHEUS: return new PrometheusAlertSourceTransformer();
			case GRAFANA: return new GrafanaAlertSourceTransformer();
			case NEW_RELIC: return new NewRelicAlertSourceTransformer();
			case ELK: return new ELKAlertSourceTransformer();
			default: throw new IllegalStateException(UNKNOWN_SOURCE);
		}
	}


	public static void sendErrorResponse(HttpServletResponse response, String reason) {
		// The reason becomes the message, and Boolean.FALSE marks the body as a failure;
		// ALERT_XML_ROOT is passed as the root name even though the output is JSON.
		String content = (String)BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), reason, null, AcceptType.JSON, ALERT_XML_ROOT, Boolean.FALSE);
        s_logger.info("Response: " + content);
		HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
	}

	public static void sendSuccessResponse(HttpServletResponse response) {
		// Uses the same builder as the error path, with no reason and Boolean.TRUE, so both
		// replies share one body layout.
		String content = (String)BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), null, null, AcceptType.JSON, ALERT_XML_ROOT, Boolean.TRUE);
        s_logger.info("Response: " + content);
		HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
	}

	private static ActionResponse setDefaultResponse() {
		// Code zero is the value doProcess treats as success.
		ActionResponse aResponse = new ActionResponse();
		aResponse.setCode(ZERO);
		return aResponse;
	}
}
