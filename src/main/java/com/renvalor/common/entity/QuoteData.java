/*
 * Collects one quote row through setters only; each setter stores its argument unchanged, with no
 * checks.
 */
package com.renvalor.common.entity;

/**
 * One row of the quote table.
 */
public class QuoteData {

	private int id;
	private String name;
	private String email;
	private String country;
	/**
	 * seats is a String, so no numeric range is enforced here.
	 */
	private String seats;
	private String api;
	private String comments;
	private String product;
	/**
	 * Status.lineantValueOf returns null for a blank or unknown name, and such a null would be
	 * stored here as is.
	 */
	private Status status;
	private String phoneNum;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setSeats(String seats) {
		this.seats = seats;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
}
