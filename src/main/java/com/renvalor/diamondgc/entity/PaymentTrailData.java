/*
 * Collects the fields of a payment trail entry through setters only: the user id, Stripe email id,
 * activity type, product and plan type. Nothing in the class reads the values back.
 */
package com.renvalor.diamondgc.entity;

/**
 * One row of payment_trail.
 */
public class PaymentTrailData {

	private int userId;
	private String stripeEmailId;
	private ActivityType activityType;
	private String product;
	private String planType;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setStripeEmailId(String stripeEmailId) {
		this.stripeEmailId = stripeEmailId;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}
}
