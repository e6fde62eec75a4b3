package com.renvalor.diamondgc.entity;

/**
 * Outcome of a bill row (stored by name in bill.status).
 */
public enum PaymentStatus {
	PAID, FAILED, CANCELLED
}
