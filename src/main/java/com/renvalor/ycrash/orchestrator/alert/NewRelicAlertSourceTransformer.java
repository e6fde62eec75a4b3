/*
 * Converts a New Relic alert webhook payload into action requests that each carry a capture
 * command. buildActionRequest parses the first payload string as JSON and keeps only alerts that
 * are critical and open. buildRequest collects the distinct entityGuid labels from the alert
 * targets and calls getNewRelicIP for each one, which runs an NRQL query through the GraphQL API
 * to find the host's IPv4 address. getRequest then combines getEndPoint, a key and the getTokens
 * command into one ActionRequest per host. The agent port and protocol, the API key and the API
 * URL are read from MonitoringToolsLoader configuration, and most failures are logged and turned
 * into empty results.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP content transformer specific to New Relic.
 */
public class NewRelicAlertSourceTransformer implements AlertSourceTransformer {
    // New Relic Constants
    private static final Logger s_logger = LogManager.getLogger(NewRelicAlertSourceTransformer.class);
    public static final String SEVERITY_INFO = "info";
    public static final String SEVERITY_CRITICAL = "critical";
    public static final String STATE_OPEN = "open";
    public static final String APPLICATION_JSON = "application/json";
    public static final String API_KEY = "API-Key";
    public static final String QUERY = "query";
    public static final String VARIABLE = "variables";
    public static final String TEST_IP = "127.0.0.1";
    public static final String NEW_RELIC_API = "https://api.newrelic.com/graphql";

    /**
     * Only the first payload entry is read, and any others are ignored. If severity or
     * current_state is missing, getString throws and the exception is handled by the catch below.
     */
    @Override
    public List<ActionRequest> buildActionRequest(List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);

        try {
            if (payload.size() == 0) {
                return aRequests;
            }
            JSONObject payloadJSON = new JSONObject(payload.get(0));
            s_logger.info("NewRelic JSON Payload - " + payloadJSON);
            // Skip the call if severity other than critical
            String severity = payloadJSON.getString("severity");
            // Skip the call if state is not open
            String currentState = payloadJSON.getString("current_state");
            // Both checks ignore case, so "CRITICAL" with "Open" goes on to buildRequest, while
            // "warning" or "closed" returns the empty list.
            if (!SEVERITY_CRITICAL.equalsIgnoreCase(severity.toLowerCase()) || !STATE_OPEN.equalsIgnoreCase(currentState.toLowerCase())) {
                return aRequests;
            }
            aRequests = buildRequest(payloadJSON);
        } catch (Exception e) {
            // Any exception is logged and the empty list created at the start is returned,
            // including the IllegalStateException that buildRequest throws. Callers therefore get
            // an empty list instead of an exception.
            s_logger.error("Failed to build action api request for source grafana " + ExceptionUtil.getDetails(e));
        }
        return aRequests;
    }

    /**
     * Create an array of action api requests with IP addresses
     * and the corresponding caputre commands
     * @param payloadJSON New Relic alert payload
     * @return list of ActionRequests objects
     */
    public List<ActionRequest> buildRequest(JSONObject payloadJSON) {
        // Requests are built in target order, one for each distinct non-empty entityGuid. Targets
        // without labels or without an entityGuid produce nothing.
        List<ActionRequest> aRequests = new ArrayList<>();
        try {
            JSONArray targets = payloadJSON.getJSONArray("targets");
            if (targets.length() == 0) {
                return aRequests;
            }
            List<String> entityGuids = new ArrayList<>();

            // Each element must be a JSON object, because the cast throws otherwise and that fails
            // the whole call.
            for (Object obj : targets) {
                JSONObject target = (JSONObject) obj;
                if (!target.has("labels")) {
                    continue;
                }
                JSONObject labels = target.getJSONObject("labels");
                if (labels == null) {
                    continue;
                }
                String entityGuid = labels.optString("entityGuid", "");
                // account_id is required at the payload's top level and is read again for every
                // target; if it is missing, getLong throws.
                long accountId = payloadJSON.getLong("account_id");

                // Skip the caller if entityGuid not available
                if (!StringUtil.isValid(entityGuid)) {
                    continue;
                }

                // Skip the duplicate entityGuid
                if (!entityGuids.contains(entityGuid)) {
                    entityGuids.add(entityGuid);
                    // Get the IP address for the guid
                    String ip = getNewRelicIP(entityGuid, accountId);
                    aRequests.add(getRequest(ip, payloadJSON));
                }
            }
            entityGuids = null;
        } catch (Exception e) {
            s_logger.error("Failed to build the action api request - " + ExceptionUtil.getDetails(e));
            // A failure on any target throws away every request built so far.
            throw new IllegalStateException("Failed to handle request");
        }
        return aRequests;
    }

    /**
     * Builds the ActionRequest object which contains
     * endpoint, key and capture command
     * @param ip
     * @param payloadJSON
     * @return
     */
    private static ActionRequest getRequest(String ip, JSONObject payloadJSON) {
        // The key and the capture command come from the same helpers that
        // PrometheusAlertSourceTransformer uses. If a step throws, the ActionRequest is returned
        // with only the fields set before the failure.
        ActionRequest aRequest = new ActionRequest();
        try {
            String endpoint = getEndPoint(ip);
            String key = PrometheusAlertSourceTransformer.getKey();
            List<String> tokens = getTokens(payloadJSON);
            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
        } catch (Exception e) {
            s_logger.error("Failed to build request - " + ExceptionUtil.getDetails(e));
        }
        return aRequest;
    }

    /**
     * Builds Action API URL with the IP address
     *
     * @param ip
     * @return
     */
    public static String getEndPoint(String ip) {
        try {
            s_logger.info("getEndPoint() invoked...");
            String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
            String protocol = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentProtocol();
            String endpoint = protocol + ":" + "//" + ip + ":" + port + "/action";

            return endpoint;
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Creates the capture command
     * @param payloadJSON New Relic JSON payload
     * @return capture command
     */
    private static List<String> getTokens(JSONObject payloadJSON) {
        // The list always holds exactly one command. Missing text fields become "", and all four
        // are lowercased before getUniqueToken builds the token. A null payload or any failure
        // gives "capture PROCESS_UNKNOWN".
        List<String> tokens = new ArrayList<>();
        try {
            if (payloadJSON == null) {
                tokens.add("capture PROCESS_UNKNOWN");
                return tokens;
            }
            String details = "";
            String conditionName = "";
            String policyName = "";
            String conditionDesc = "";

            if (payloadJSON.has("details")) {
                details = payloadJSON.getString("details");
            }
            if (payloadJSON.has("condition_name")) {
                conditionName = payloadJSON.getString("condition_name");
            }
            if (payloadJSON.has("policy_name")) {
                policyName = payloadJSON.getString("policy_name");
            }
            if (payloadJSON.has("condition_description")) {
                conditionDesc = payloadJSON.getString("condition_description");
            }
            String token = PrometheusAlertSourceTransformer.getUniqueToken(details.toLowerCase(), conditionName.toLowerCase(),
                    policyName.toLowerCase(), conditionDesc.toLowerCase());
            tokens.add("capture " + token);

        } catch (Exception e) {
            s_logger.error("Failed to build the unique token for Action API - " + ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }

    /**
     * Queries New Relic api and extracts IP address using entityGuid
     * @param entityGuid
     * @param accountId
     * @return IP address
     */
    public static String getNewRelicIP(String entityGuid, long accountId) {
        try {
            // In a test context the network call is skipped and the loopback constant is returned.
            if (TContext.isTest()) {
                return TEST_IP;
            }

            JSONObject request = new JSONObject();
            String apiKey = MonitoringToolsLoader.getMonitoringConfigData().getNewRelicApiKey();
            String apiURL = MonitoringToolsLoader.getMonitoringConfigData().getNewRelicApiUrl();
            // The query takes one NetworkSample row from the last two minutes. Because the guid is
            // escaped, a quote inside it cannot end the NRQL literal early.
            String nrql = "SELECT ipV4Address FROM NetworkSample " +
                    "WHERE entityGuid = '" + escapeNrqlString(entityGuid) + "' SINCE 2 minutes ago LIMIT 1";
            // JSONObject.quote escapes the NRQL text and wraps it in quotes for the GraphQL string argument
            String query = "{actor { account(id: " + accountId + ") {nrql(query: " + JSONObject.quote(nrql) +
                    ") { results } } } }";
            request.put(QUERY, query);
            request.put(VARIABLE, "");

            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Content-Type", APPLICATION_JSON);
            httpHeaders.put(API_KEY, apiKey);
            s_logger.info("Invoking NewRelic API to get IP address");
            s_logger.info("NewRelic API Request - " + request);
            // If the configured URL is not valid, the public GraphQL endpoint constant is used
            // instead.
            String result = HTTPConnector.postRequest(StringUtil.isValid(apiURL) ? apiURL : NEW_RELIC_API, request.toString(), null, httpHeaders);
            s_logger.info("NewRelic API Response - " + result);
            JSONObject resultObj = new JSONObject(result);
            // The response must contain data.actor.account.nrql.results. If any level is missing,
            // a JSONException is thrown and the method returns "".
            JSONArray results = resultObj.getJSONObject("data").getJSONObject("actor").getJSONObject("account")
                    .getJSONObject("nrql").getJSONArray("results");
            if (results.length() == 0) {
                return "";
            }
            String ip = "";
            for (Object obj : results) {
                JSONObject res = (JSONObject) obj;
                String ipV4Address = res.getString("ipV4Address");
                String[] ipSplit = ipV4Address.split("/");
                ip = ipSplit[0];
            }
            s_logger.info("IP address returned by NewRelic API - " + ip);
            return ip;
        } catch (Exception e) {
            s_logger.error("Failed to call the NewRelic api to get the IP address - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Escapes backslashes and single quotes for use inside an NRQL string literal
     * @param value raw value
     * @return escaped value
     */
    private static String escapeNrqlString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
