package com.renvalor.framework.connector.ticket;

/**
 * The issue tracker the settings configure; null when none is.
 */
public class TicketConnectorFactory {

	public static TicketConnector getTicketConnector() {
		return JiraTicketConnector.jiraProperties != null ? new JiraTicketConnector() : null;
	}
}
