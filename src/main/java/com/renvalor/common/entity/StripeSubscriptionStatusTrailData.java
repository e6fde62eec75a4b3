package com.renvalor.common.entity;

/**
 * One row of stripe_subscription_status_trail: a user's plan change for a product.
 */
public class StripeSubscriptionStatusTrailData {

	private int userId;
	private String product;
	private String prevUserType;
	private String currUserType;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setPrevUserType(String prevUserType) {
		this.prevUserType = prevUserType;
	}

	public void setCurrUserType(String currUserType) {
		this.currUserType = currUserType;
	}
}
