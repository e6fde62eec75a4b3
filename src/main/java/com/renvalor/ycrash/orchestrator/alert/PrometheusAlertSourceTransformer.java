/*
 * Turns a Prometheus alert webhook payload into action requests for an agent's action API.
 * buildActionRequest parses the alerts, and splitAlerts groups them by alert name plus normalized
 * host, as firing or resolved. Each group that is still firing yields one request from
 * buildRequest. That request combines an endpoint built from the labels through buildIP and the
 * configured agent port, a key from getKey, and one capture command chosen by keyword search in
 * the annotations. Most helpers log their own failure and return an empty or fallback value
 * instead of throwing.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.amazonaws.Protocol;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrometheusAlertSourceTransformer implements AlertSourceTransformer {
	private static final Logger s_logger = LogManager.getLogger(PrometheusAlertSourceTransformer.class);

	public static final String FAILED_MSG = "Sorry! Failed to invoke Action API";
	public static final String STATUS_RESOLVED = "resolved";

	public static final String CPU = "cpu";
	public static final String MEMORY = "memory";

	public static final String PROCESS_HIGH_CPU = "PROCESS_HIGH_CPU";
	public static final String PROCESS_HIGH_MEMORY = "PROCESS_HIGH_MEMORY";

	@Override
	public List<ActionRequest> buildActionRequest(List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<ActionRequest>(0);
		try {
			if (payload.size() == 0)
				return aRequests;

			JSONObject payloadJSON = new JSONObject(payload.get(0));
			s_logger.info("JSON Payload - " + payloadJSON);

			JSONArray alerts = payloadJSON.getJSONArray("alerts");

			// Split unique firing and resolved alerts
			Map<String, List<JSONObject>> firingAlertsMap = new HashMap<String, List<JSONObject>>();
			Map<String, List<JSONObject>> resolvedAlertsMap = new HashMap<String, List<JSONObject>>();
			splitAlerts(alerts, firingAlertsMap, resolvedAlertsMap);

			s_logger.info("firingAlertsMap size - " + firingAlertsMap.size());
			s_logger.info("resolvedAlertsMap size - " + resolvedAlertsMap.size());

			for (Map.Entry<String, List<JSONObject>> entry : firingAlertsMap.entrySet()) {
				String firingMapKey = entry.getKey();
				List<JSONObject> firingMapValue = entry.getValue();

				// Skip alerts that were resolved at least as often as they fired
				if (resolvedAlertsMap.containsKey(firingMapKey)) {
					List<JSONObject> resolvedMapValue = resolvedAlertsMap.get(firingMapKey);
					// For example, a key with three firing and two resolved alerts still yields a
					// request, while two firing and two resolved yields none.
					if(resolvedMapValue.size() >= firingMapValue.size())
						continue;
				}

				// Only the group's first firing alert is used; every alert in a group shares the
				// buildIP string that the endpoint is built on.
				aRequests.add(buildRequest(firingMapValue.get(0)));
			}

		} catch (Exception e) {
			s_logger.error("Failed to build the action api request for source Prometheus - " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}

	private static void splitAlerts(JSONArray alerts, Map<String, List<JSONObject>> firingAlertsMap,
			Map<String, List<JSONObject>> resolvedAlertsMap) {
		try {
			for (Iterator<Object> iterator = alerts.iterator(); iterator.hasNext();) {
				JSONObject alert = (JSONObject) iterator.next();
				JSONObject labels = alert.getJSONObject("labels");
				if (labels == null)
					continue;

				String alertName = labels.getString("alertname");
				String ip = buildIP(labels); //endpoint
				String uniqueIdentifier = alertName + ip;

				if (alert.getString("status").equalsIgnoreCase(STATUS_RESOLVED)) {
					addEntry(resolvedAlertsMap, uniqueIdentifier, alert);
				} else {
					addEntry(firingAlertsMap, uniqueIdentifier, alert);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to split firing "
					+ "and resolved alerts - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Appends to the list under key, storing a new list on the key's first use.
	 */
	private static void addEntry(Map<String, List<JSONObject>> map, String key, JSONObject alert) {
		List<JSONObject> alertList = new ArrayList<JSONObject>();
		try {
			if(map.containsKey(key))
				alertList = map.get(key);
			
			alertList.add(alert);
			map.put(key, alertList);
		} catch(Exception e) {
			s_logger.error("Failed to add entry in map - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns an empty request for a null alert. A failure here is rethrown, and
	 * buildActionRequest's catch then drops the remaining groups.
	 */
	public ActionRequest buildRequest(JSONObject alert) {
		ActionRequest aRequest = new ActionRequest();
		try {

			if (alert == null)
				return aRequest;

			String endpoint = getEndPoint(alert);
			String key = getKey();
			List<String> tokens = getTokens(alert);

			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);

			return aRequest;
		} catch (Exception e) {
			s_logger.error("Failed to build the action api request - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to handle request");
		}
	}

	private static String getEndPoint(JSONObject alert) {
		try {
			s_logger.info("Building yc agent action API endpoint - ");
			JSONObject labels = alert.getJSONObject("labels");

			if (labels == null)
				return "";

			String ip = buildIP(labels);
			String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();

			String endpoint = ip + ":" + port + "/action";

			s_logger.info("endpoint - " + endpoint);

			return endpoint;
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Returns an empty string if either lookup throws.
	 */
	public static String getKey() {
		try {
			String ou = StoreMan.defaultOU();
			String apiKey = EEHomePageBuilder.getApiKey();
			String key = ou + "@" + apiKey;
			return key;
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API key - " + ExceptionUtil.getDetails(e));
			return "";
		}

	}

	/**
	 * Returns one command, capture TOKEN. Missing annotations make getJSONObject throw, giving
	 * capture PROCESS_UNKNOWN; an absent title, summary or description is searched as empty text.
	 */
	private static List<String> getTokens(JSONObject alert) {
		List<String> tokens = new ArrayList<String>();

		try {
			if (alert == null) {
				tokens.add("capture PROCESS_UNKNOWN");
				return tokens;
			}

			JSONObject annotations = alert.getJSONObject("annotations");

			String title = "";
			String description = "";
			String summary = "";

			if (annotations.has("title"))
				title = annotations.getString("title");

			if (annotations.has("summary"))
				summary = annotations.getString("summary");

			if (annotations.has("description"))
				description = annotations.getString("description");

			String token = getUniqueToken(title.toLowerCase(), summary.toLowerCase(), description.toLowerCase());
			tokens.add("capture " + token);
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
			tokens.add("capture PROCESS_UNKNOWN");
		}

		return tokens;
	}

	/**
	 * pod_ip takes priority over instance; if neither exists the lookup throws and an empty string
	 * is returned.
	 */
	public static String getIP(JSONObject labels) {
		try {
			if (labels.has("pod_ip"))
				return labels.getString("pod_ip");
			else
				return labels.getString("instance");
		} catch (Exception e) {
			s_logger.error("Failed to get instance/pod ip - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getEndPointPrefix(String ip) {
		try {
			if (!(ip.startsWith(Protocol.HTTP.toString()) || ip.startsWith(Protocol.HTTPS.toString()))) {
				s_logger.info("IP/Domain doesn't contain http/https.. Reading protocal from monitoring-tools.json");
				String protocol = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentProtocol();
				ip = protocol + ":" + "//" + ip;
			}

			String[] arr = ip.split(":");

			switch (arr.length) {
			case 2:
				return ip;
			// A fully written IPv6 address adds seven colons after the scheme's one, giving nine
			// parts, so it is kept whole.
			case 9: // IPV6
				return ip;
			default:
				// Strip the trailing port
				ip = ip.substring(0, ip.lastIndexOf(":"));
				return ip;
			}
		} catch (Exception e) {
			s_logger.error("Failed to build protocol://ip for action api endpoint - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Serves both the grouping key and the endpoint, so the two agree on the host string.
	 */
	public static String buildIP(JSONObject labels) {
		try {
			String ip = getIP(labels);

			if (!StringUtil.isValid(ip))
				return "";

			ip = getEndPointPrefix(ip);

			return ip;
		} catch (Exception e) {
			s_logger.error("Failed to build the ip for action api end point - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Checks the strings in argument order and returns on the first match, testing cpu before
	 * memory within each string. Title high memory with summary cpu spike gives
	 * PROCESS_HIGH_MEMORY because the title comes first. A null argument ends in PROCESS_UNKNOWN.
	 */
	public static String getUniqueToken(String... tokens) {
		try {
			for (String token : tokens) {
				if (token.toLowerCase().contains(CPU))
					return PROCESS_HIGH_CPU;
				else if (token.toLowerCase().contains(MEMORY))
					return PROCESS_HIGH_MEMORY;
			}
			return "PROCESS_UNKNOWN";
		} catch (Exception e) {
			s_logger.error("Error while getting unique token - " + ExceptionUtil.getDetails(e));
			return "PROCESS_UNKNOWN";
		}
	}

}
