/*
 * Holds one user_touch row as a mutable bean: user id, product, touch type and free-text comments,
 * each read and written through its own getter and setter with no checks.
 */
package com.renvalor.common.entity;

/**
 * One row of user_touch: a trial or demo contact with a user.
 */
public class UserTouch {

	private int userId;
	private String product;
	/**
	 * Stays null until setTouchType is called.
	 */
	private TouchType touchType;
	private String comments;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public TouchType getTouchType() {
		return touchType;
	}

	public void setTouchType(TouchType touchType) {
		this.touchType = touchType;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
