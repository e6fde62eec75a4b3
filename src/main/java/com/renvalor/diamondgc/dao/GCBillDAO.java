/*
 * Stores and reads rows of the bill table through plain JDBC and converts each result row into a
 * GCBillData. Each public method opens its own connection from JDBCConnector in
 * try-with-resources, so the statement and connection are closed on return or on failure. Database
 * errors are logged and rethrown as IllegalStateException with a generic message, and the original
 * cause is lost. insert validates its arguments before connecting. The select methods share map
 * and mapAll for row conversion. delete clears the whole table after calling
 * DBDeleteUtil.canDelete, while deleteByUserId removes one user's rows without that call.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCBillDAO {
	
	public static final Logger s_logger = LogManager.getLogger(GCBillDAO.class);
	/**
	 * last_updated is filled by the database's now() rather than by a placeholder, so the eleven
	 * placeholders map to insert's arguments in order.
	 */
	private static String INSERT_BILL_DATA_SQL = "INSERT INTO bill (user_id, amount, status, failure_reason, product, plan_type, payment_gateway_id, billing_date, invoice_number, receipt_number, last4_digits, last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";
	
	/**
	 * Before any connection is opened, rejects a userId or amount of zero or below, a blank
	 * product or plan type, and a null billingDate. A null status is not checked here: it fails
	 * inside the try as a NullPointerException and becomes the generic insert error.
	 */
	public void insert(int userId, int amount, PaymentStatus status, String failureReason, String product, 
			String planType, String paymentGatewayId, Date billingDate, String invoiceNumber, String receiptNumber, String last4Digits) {
		
		if (userId <= 0) {
			throw new IllegalStateException("User Id can not be less than 0");
		}

		if (!StringUtil.isValid(product)){
			throw new IllegalStateException("Product isn't valid!");
		}
		
		if (!StringUtil.isValid(planType)){
			throw new IllegalStateException("Plan Type isn't valid!");
		}

		if (amount <= 0) {
			throw new IllegalStateException("Amount can not be less than 0");
		}
		
		if (billingDate == null) {
			throw new IllegalStateException("Billing date isn't valid.");
		}		
		
		try (Connection cxn = JDBCConnector.getConnection()) {
			
			try (PreparedStatement statement = cxn.prepareStatement(INSERT_BILL_DATA_SQL)) {
				
				statement.setInt(1, userId);

				if (amount < 0) {
					statement.setNull(2, Types.INTEGER);
				} else {
					statement.setInt(2, amount);
				}
								
				// Stored via the enum's toString(). map and mapAll read it back with
				// PaymentStatus.valueOf, so the stored text must equal the constant's name.
				statement.setString(3, status.toString());
				statement.setString(4, failureReason);
				statement.setString(5, product);
				statement.setString(6, planType);
				
				// A null or blank gateway id is stored as the literal "emptyId", so readers get
				// that text instead of null.
				statement.setString(7, StringUtil.isValid(paymentGatewayId)?paymentGatewayId:"emptyId");

				statement.setTimestamp(8, new Timestamp(billingDate.getTime()));
				
				statement.setString(9, invoiceNumber);
				statement.setString(10, receiptNumber);
				statement.setString(11, last4Digits);

				statement.execute();
			}	
		} catch (Exception e) {
			
			s_logger.error("Failed to insert bill data. : " + userId + ", " +
											   amount + ", " +
											   status + ", " +
											   failureReason + ", " +
											   product + ", " +
											   planType + ", " + 
											   paymentGatewayId +"," + 
											   invoiceNumber + ", "  + receiptNumber + ", "+ last4Digits +
											   " because of: " + ExceptionUtil.getDetails(e));
			
			throw new IllegalStateException("Sorry, couldn't insert the bill data");
		}
	}
	
	private static String SELECT_ALL_BILL_DATA_SQL = "SELECT * FROM bill ORDER BY billing_date";
	
	public List<GCBillData> selectAll() {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_SQL)) {
				// The ResultSet is not closed explicitly. Closing the statement at the end of this
				// block closes it too, so mapAll must finish reading before returning.
				ResultSet resultSet = statement.executeQuery();
				List<GCBillData> payments = mapAll(resultSet);
				return payments;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve bill data");
		}
	}
	
	private static String SELECT_ALL_BILL_DATA_BY_USER_ID_SQL = "SELECT * FROM bill WHERE user_id = ? ORDER BY billing_date";
	
	public List<GCBillData> selectAllByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_USER_ID_SQL)) {
				statement.setInt(1, userId);
				ResultSet resultSet = statement.executeQuery();
				List<GCBillData> payments = mapAll(resultSet);
				return payments;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve bill data");
		}
	}
	
	private static String SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL = "SELECT * FROM bill WHERE invoice_number = ?";
			
	/**
	 * Returns null when no row matches. If several rows share the invoice number, map keeps only
	 * the last one read, and with no ORDER BY the database decides which row that is.
	 */
	public GCBillData selectBillDataByInvoiceNumber(String invoiceNumber) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL)) {
				statement.setString(1, invoiceNumber);
				ResultSet resultSet = statement.executeQuery();
				GCBillData billData = map(resultSet);
				return billData;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve bill data");
		}
	}

	public static String SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE = "SELECT * FROM bill WHERE user_id = ? AND product = ? ORDER BY last_updated desc";
	
	/**
	 * appType is matched against the product column. Rows come back newest last_updated first,
	 * unlike the other list queries, which sort by billing_date ascending.
	 */
	public List<GCBillData> selectByProductType(int userId, String appType) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE)) {
				statement.setInt(1, userId);
				statement.setString(2, appType);
				ResultSet resultSet = statement.executeQuery();
				List<GCBillData> payments = mapAll(resultSet);
				return payments;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve bill data");
		}
	}

	/**
	 * Reads every row but overwrites gcBillData each time, so it returns the last row, or null for
	 * an empty result. An unknown status text makes PaymentStatus.valueOf throw, aborting the
	 * read, and callers turn that into their IllegalStateException.
	 */
	public static GCBillData map(ResultSet resultSet) throws SQLException {
		
		GCBillData gcBillData = null;
		while (resultSet.next()) {
			gcBillData = new GCBillData();
			
			gcBillData.setUserId(resultSet.getInt("user_id"));
			// getInt returns 0 for a SQL NULL, so a null amount reads back the same as zero.
			gcBillData.setAmount(resultSet.getInt("amount"));
			gcBillData.setFailureReason(resultSet.getString("failure_reason"));
			gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
			gcBillData.setProduct(resultSet.getString("product"));
			gcBillData.setPlanType(resultSet.getString("plan_type"));
			String paymentStatus = resultSet.getString("status");
			gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
			
			gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
			gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
			
			gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
			gcBillData.setLast4Digits(resultSet.getString("last4_digits"));
		}
		return gcBillData;
	}
	
	/**
	 * Uses the same column mapping as map but keeps every row in result order. An empty result
	 * gives an empty list, never null. A column change must be made in both methods.
	 */
	public static List<GCBillData> mapAll(ResultSet resultSet) throws SQLException {
		List<GCBillData> GCBillDatas = new ArrayList<GCBillData>();
		
		while (resultSet.next()) {
			GCBillData gcBillData = new GCBillData();
			
			gcBillData.setUserId(resultSet.getInt("user_id"));
			gcBillData.setAmount(resultSet.getInt("amount"));
			gcBillData.setFailureReason(resultSet.getString("failure_reason"));
			gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
			gcBillData.setProduct(resultSet.getString("product"));
			gcBillData.setPlanType(resultSet.getString("plan_type"));
			String paymentStatus = resultSet.getString("status");
			gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
			
			gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
			gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
			
			gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
			gcBillData.setLast4Digits(resultSet.getString("last4_digits"));
			
			GCBillDatas.add(gcBillData);
		}
		return GCBillDatas;
	}
	

	private static String DELETE_ALL_BILL_DATA_SQL = "DELETE FROM bill";
	
	public void delete() {
		
		// Runs before a connection is opened. Nothing it returns is used, so only an exception
		// from it stops the table wipe.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BILL_DATA_SQL)) {
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete bill records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete bill data");
		}
	}
	
	private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
	
	/**
	 * Has no canDelete guard and no bound on userId. A userId with no rows deletes nothing and
	 * raises no error.
	 */
	public void deleteByUserId(int userId) {
		
		try (Connection ctx = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {
				statement.setInt(1, userId);
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}

}
