package com.renvalor.diamondgc.entity;

/**
 * Why a bill did not get paid; the display text is what bill.failure_reason holds.
 */
public enum PaymentFailureReason {
	INVOICE_FAILED("Invoice payment failed"),
	SUBSCRIPTION_CANCELED("Subscription canceled");

	private final String displayText;

	private PaymentFailureReason(String displayText) {
		this.displayText = displayText;
	}

	public String getDisplayText() {
		return displayText;
	}
}
