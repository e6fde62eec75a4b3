/*
 * Holds the Stripe event id and type, plus the product and plan type, for one handled event; like
 * PaymentTrailData it has only setters, and the type's setter is named setStripeeventType.
 */
package com.renvalor.diamondgc.entity;

/**
 * One row of stripe_events_trail: a Stripe event already handled.
 */
public class StripeEventTrailData {

	private String stripeEventId;
	private String stripeEventType;
	private String product;
	private String planType;

	public void setStripeEventId(String stripeEventId) {
		this.stripeEventId = stripeEventId;
	}

	public void setStripeeventType(String stripeEventType) {
		this.stripeEventType = stripeEventType;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}
}
