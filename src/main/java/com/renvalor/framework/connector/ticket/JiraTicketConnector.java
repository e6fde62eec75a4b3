/*
 * Turns a Ticket into a JIRA issue-creation request. The settings are read once, when the class
 * loads, into the static jiraProperties, and TicketConnectorFactory hands out this connector only
 * when they are non-null. create builds the fields JSON and adds a basic Authorization header from
 * user and token. It then posts the request with HTTPConnector and returns the new issue's key.
 */
package com.renvalor.framework.connector.ticket;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Opens issues through JIRA's REST API (POST &lt;url&gt;/rest/api/2/issue, basic authentication).
 * Settings: jira.properties in the settings folder with url, user, token, project-key, assigned-to,
 * type; without the file no tickets are made.
 */
public class JiraTicketConnector implements TicketConnector {
	private static final Logger s_logger = LogManager.getLogger(JiraTicketConnector.class);

	public static final String JIRA_PROPERTIES = "jira.properties";
	public static final String ISSUE_API = "/rest/api/2/issue";

	/**
	 * Null when the file is absent or unreadable. create reads it without a null check, so it may
	 * only be called when this is set.
	 */
	public static Properties jiraProperties = loadProperties();

	private static Properties loadProperties() {
		try {
			String text = FileUtil.loadConfigFile(JIRA_PROPERTIES);
			// Returns null rather than an empty Properties, so the factory can tell that no
			// settings exist.
			if (text == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(new StringReader(text));
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to load " + JIRA_PROPERTIES + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public String create(Ticket ticket) throws Exception {
		JSONObject fields = new JSONObject()
			.put("project", new JSONObject().put("key", ticket.getProjectKey()))
			.put("summary", ticket.getSummary())
			.put("description", ticket.getDescription())
			.put("issuetype", new JSONObject().put("name", ticket.getType().name()));
		if (ticket.getAssignedTo() != null) {
			fields.put("assignee", new JSONObject().put("name", ticket.getAssignedTo()));
		}
		if (ticket.getAppName() != null) {
			// Every whitespace character in the app name becomes an underscore, so "Order Service"
			// becomes the label "Order_Service".
			fields.put("labels", new String[] {ticket.getAppName().replaceAll("\\s", "_")});
		}
		Map<String, String> headers = new HashMap<String, String>();
		String credentials = jiraProperties.getProperty("user") + ":" + jiraProperties.getProperty("token");
		// Basic scheme: the Base64 encoding of the UTF-8 bytes of user:token.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		String answer = HTTPConnector.postRequest(jiraProperties.getProperty("url") + ISSUE_API, new JSONObject().put("fields", fields).toString(), "application/json", headers);
		// The key is taken from the response's key field and is null when the response has none.
		String key = new JSONObject(answer).optString("key", null);
		s_logger.info("Jira ticket created: " + key);
		return key;
	}
}
