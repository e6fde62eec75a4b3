package com.renvalor.framework.connector.ticket;

/**
 * Opens tickets in an issue tracker.
 */
public interface TicketConnector {

	/**
	 * Returns the key of the ticket created.
	 */
	String create(Ticket ticket) throws Exception;
}
