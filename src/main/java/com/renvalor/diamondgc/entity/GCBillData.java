/*
 * Mutable holder for one billing record: user, amount, payment status, optional failure reason,
 * product and plan, gateway id, billing and last-updated dates, invoice and receipt numbers, and
 * the card's last four digits. Values are filled through setters with no checks. paymentGatewayId
 * and lastUpdated have setters but no getters, so this class can write them but not read them
 * back.
 */
package com.renvalor.diamondgc.entity;

import java.util.Date;

/**
 * One row of the bill table.
 */
public class GCBillData {

	private int userId;
	/**
	 * An int, so a fractional amount cannot be held; the unit is set by whoever fills it.
	 */
	private int amount;
	private PaymentStatus status;
	private String failureReason;
	private String product;
	private String planType;
	private String paymentGatewayId;
	/**
	 * java.util.Date is mutable and the getter returns this same object, so changing the returned
	 * Date changes this record.
	 */
	private Date billingDate;
	private String invoiceNumber;
	private String receiptNumber;
	/**
	 * A String, so leading zeros such as 0042 are kept.
	 */
	private String last4Digits;
	private Date lastUpdated;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public PaymentStatus getStatus() {
		return status;
	}

	public void setStatus(PaymentStatus status) {
		this.status = status;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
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

	public void setPaymentGatewayId(String paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
	}

	public Date getBillingDate() {
		return billingDate;
	}

	public void setBillingDate(Date billingDate) {
		this.billingDate = billingDate;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getLast4Digits() {
		return last4Digits;
	}

	public void setLast4Digits(String last4Digits) {
		this.last4Digits = last4Digits;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
