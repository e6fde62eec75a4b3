/*
 * Mutable bean for an account: numeric id, email, password, contact details and external sign-in
 * ids. It also holds a Stripe customer id, three subscription ids, three UserType values, a GC
 * threshold, a newsletter flag and two subscription start dates. Every field has a plain getter
 * and setter with no validation or copying, and gcThreshold has two accessor pairs. Objects are
 * built either empty and filled through setters, or through the long positional constructor.
 */
package com.renvalor.entity;

import java.util.Date;

public class User {
	private int  	userId;
	private String 	email;
	/**
	 * Holds exactly the string passed to the constructor or to setPassword; nothing in this class
	 * transforms it.
	 */
	private String  password;
	private String	enterprise; 
	private String 	phoneNum;
	private String  linkedinId;
	
	/**
	 * One customer id is stored, while subscription ids live in three separate fields.
	 */
	private String stripeCustomerId;
	private String stripeSubscriptionId;
	private String ftStripeSubscriptionId;
	private String hhStripeSubscriptionId;
	/**
	 * The three UserType values and the three subscription ids are each set and read on their own;
	 * this class does not tie them together.
	 */
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private String  pictureURL;
	private String  name;
	private String  twitterUserId;
	private GCThreshold  gcThreshold;
	private String googleUserId;
	private String cookieId;
	/**
	 * Primitive, so it reads false until set; its getter uses the boolean is-prefix convention.
	 */
	private boolean newsletterSubscription;
	/**
	 * Neither start date is a constructor argument, so both stay null until their setters run.
	 */
	private Date gcSubscriptionStartDate;
	private Date ftSubscriptionStartDate;
	
	/**
	 * Leaves every reference field null, the newsletter flag false and userId 0, for filling
	 * through the setters.
	 */
	public User() {
		
	}
	
	/**
	 * Takes twenty-one positional arguments, many of them adjacent Strings, so swapped arguments
	 * still compile. Each assignment goes by parameter name, so the order of the statements in the
	 * body has no effect.
	 */
	public User(int userId, String email, String password, String enterprise, String phoneNum, 
		String linkedinId, String stripeCustomerId, String stripeSubscriptionId, 
		String ftStripeSubscriptionId, String hhStripeSubscriptionId,
		UserType userType, UserType ftUserType, UserType hhUserType,
		String stripeEmailId, String pictureURL, String twitterUserId, String name, GCThreshold gcThreshold, String googleUserId, String cookieId,
		boolean newsletterSubscription
		) {
		this.userId = userId;
		this.email = email;
		this.password = password;
		this.enterprise = enterprise;
		this.phoneNum = phoneNum;
		this.linkedinId = linkedinId;
		this.stripeCustomerId = stripeCustomerId;
		this.stripeSubscriptionId = stripeSubscriptionId;
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
		this.userType = userType;
		this.pictureURL = pictureURL;
		this.ftUserType = ftUserType;
		this.twitterUserId = twitterUserId;
		this.name = name;
		this.gcThreshold = gcThreshold;
		this.googleUserId = googleUserId;
		this.cookieId = cookieId;
		this.hhUserType = hhUserType;
		this.newsletterSubscription = newsletterSubscription;
		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTwitterUserId() {
		return twitterUserId;
	}

	public void setTwitterUserId(String twitterUserId) {
		this.twitterUserId = twitterUserId;
	}
	
	public UserType getFtUserType() {
		return ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public String getLinkedinId() {
		return linkedinId;
	}

	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getStripeSubscriptionId() {
		return stripeSubscriptionId;
	}

	public void setStripeSubscriptionId(String stripeSubscriptionId) {
		this.stripeSubscriptionId = stripeSubscriptionId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * This pair and getGcThreshold/setGcThreshold read and write the same field, so a value set
	 * through either pair is seen through both.
	 */
	public GCThreshold getGCThreshold() {
		return gcThreshold;
	}

	public void setGCThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public GCThreshold getGcThreshold() {
		return gcThreshold;
	}

	public void setGcThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public String getGoogleUserId() {
		return googleUserId;
	}

	public void setGoogleUserId(String googleUserId) {
		this.googleUserId = googleUserId;
	}

	public String getCookieId() {
		return cookieId;
	}

	public void setCookieId(String cookieId) {
		this.cookieId = cookieId;
	}

	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	public String getFtStripeSubscriptionId() {
		return ftStripeSubscriptionId;
	}

	public void setFtStripeSubscriptionId(String ftStripeSubscriptionId) {
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
	}

	public String getHhStripeSubscriptionId() {
		return hhStripeSubscriptionId;
	}

	public void setHhStripeSubscriptionId(String hhStripeSubscriptionId) {
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
	}

	public boolean isNewsletterSubscription() {
		return newsletterSubscription;
	}

	public void setNewsletterSubscription(boolean newsletterSubscription) {
		this.newsletterSubscription = newsletterSubscription;
	}

	public Date getGcSubscriptionStartDate() {
		return gcSubscriptionStartDate;
	}

	public void setGcSubscriptionStartDate(Date gcSubscriptionStartDate) {
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
	}

	public Date getFtSubscriptionStartDate() {
		return ftSubscriptionStartDate;
	}

	public void setFtSubscriptionStartDate(Date ftSubscriptionStartDate) {
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
	}
}
