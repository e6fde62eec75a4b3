package com.renvalor.diamondgc.entity;

/**
 * One row of stripe_events_trail: a Stripe event already handled.
 */
public class StripeEventTrailData {

	private String stripeEventId;
	private String stripeEventType;
	private String product;
	private String planType;

	public String getStripeEventId() {
		return stripeEventId;
	}

	public void setStripeEventId(String stripeEventId) {
		this.stripeEventId = stripeEventId;
	}

	public String getStripeEventType() {
		return stripeEventType;
	}

	public void setStripeeventType(String stripeEventType) {
		this.stripeEventType = stripeEventType;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}
}
