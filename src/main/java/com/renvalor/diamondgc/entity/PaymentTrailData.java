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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getStripeEmailId() {
		return stripeEmailId;
	}

	public void setStripeEmailId(String stripeEmailId) {
		this.stripeEmailId = stripeEmailId;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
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
