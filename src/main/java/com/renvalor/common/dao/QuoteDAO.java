/*
 * Stores and reads quote requests in the quote table over JDBC, opening a fresh connection for
 * each call. insert checks every field except api and comments and lets the database stamp both
 * dates, selectAllByStatus and selectById read rows back through the static mapAll and map
 * helpers, updateStatusById changes one quote's status, and delete empties the table. Failures are
 * logged with their details and rethrown as IllegalStateException with a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuoteDAO {

	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);
	/**
	 * The column order differs from insert's parameter order, so the setString indexes follow this
	 * list (country third, seats fourth), not the method signature; uploaded_date and last_updated
	 * both come from now().
	 */
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name , email, country, seats, api, comments, product , STATUS, uploaded_date, last_updated, phone_num) VALUES(?, ?, ?, ?, ?, ?, ?, ? , now(), now(), ?)";
	private static final String SELECT_ALL_QUOTE_BY_STATUS = "SELECT * FROM quote where status = ?";

	/**
	 * api and comments are not checked and may be null or empty; every other argument must pass
	 * StringUtil.isValid, checked in this order, and the first failure throws before any
	 * connection is opened.
	 */
	public void insert(String name, String email, String api, String seats, String comments, String country, String status ,String product, String phoneNum) {
		
		if (!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}
		if (!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
		}
		if (!StringUtil.isValid(seats)) {
			throw new IllegalStateException("Seats is not valid");
		}
		if (!StringUtil.isValid(country)) {
			throw new IllegalStateException("Country is not valid");
		}
		if (!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product is not valid");
		}
		if (!StringUtil.isValid(status)) {
			throw new IllegalStateException("Status is not valid");
		}
		if (!StringUtil.isValid(phoneNum)) {
			throw new IllegalStateException("PhoneNum is not valid");
		}

		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement quoteincert = con.prepareStatement(INSERT_QUOTE_DATA_SQL)) {
			
			quoteincert.setString(1,name);
			quoteincert.setString(2,email);
			quoteincert.setString(3,country);
			quoteincert.setString(4,seats);
			quoteincert.setString(5,api);
			quoteincert.setString(6,comments);
			quoteincert.setString(7,product);
			// status is already a String, so toString returns it unchanged.
			quoteincert.setString(8,status.toString());
			quoteincert.setString(9, phoneNum);
			quoteincert.execute();
			
		} catch (final Exception exception) {
			
			// Every submitted value is written to the log, so the failed quote can be rebuilt from
			// it.
			s_logger.error("Failed to insert quote data :  " + name + ", " + email + ", " + country + ", " + seats + ", "
					+ api + ", " + comments + "," + product + ", " + status + "," + phoneNum + " because of: " + ExceptionUtil.getDetails(exception));

			throw new IllegalStateException("Sorry, couldn't insert the quote data");
		}
		
	}
	
	/**
	 * status is bound exactly as given; when no row matches, mapAll returns an empty list rather
	 * than null.
	 */
	public List<QuoteData> selectAllByStatus(final String status) {
		
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement quotetatementsetter = con.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS)) {
			
			quotetatementsetter.setString(1, status);
			final ResultSet resultSet = quotetatementsetter.executeQuery();
			return mapAll(resultSet);
		} catch (final Exception exception) {

			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}

	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";
	/**
	 * Returns null when no quote has this id, because map leaves its result null on an empty
	 * result set; callers must check for it.
	 */
	public QuoteData selectById(int Id) {
		
		try (Connection cxn = JDBCConnector.getConnection(); 
				PreparedStatement selector = cxn.prepareStatement(SELECT_QUOTE_BY_ID)) {
			
			selector.setInt(1, Id);
			final ResultSet resultSet = selector.executeQuery();
			return QuoteDAO.map(resultSet);
		} catch (final Exception exception) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}
	
	/**
	 * Builds one QuoteData per row in result order; the status text goes through
	 * Status.lineantValueOf rather than a plain valueOf.
	 */
	public static List<QuoteData> mapAll(final ResultSet resultSet) throws Exception {

		final List<QuoteData> list = new ArrayList<>();

		while (resultSet.next()) {

			final QuoteData quotedata = new QuoteData();
			quotedata.setId(resultSet.getInt("id"));
			quotedata.setName(resultSet.getString("name"));
			quotedata.setEmail(resultSet.getString("email"));
			quotedata.setCountry(resultSet.getString("country"));
			quotedata.setSeats(resultSet.getString("seats"));
			quotedata.setApi(resultSet.getString("api"));
			quotedata.setComments(resultSet.getString("comments"));
			quotedata.setProduct(resultSet.getString("product"));
			final String status = resultSet.getString("status");
			quotedata.setStatus(Status.lineantValueOf(status));
			quotedata.setPhoneNum(resultSet.getString("phone_num"));
			
			list.add(quotedata);
		}
		return list;
	}

	/**
	 * Unlike mapAll, keeps a single object: each row overwrites quoteData, so with several rows
	 * the last one is returned and with none the result is null.
	 */
	public static QuoteData map(final ResultSet resultSet) throws Exception {

		QuoteData quoteData = null;

		while (resultSet.next()) {

			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setSeats(resultSet.getString("seats"));
			quoteData.setApi(resultSet.getString("api"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			final String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
		}
		return quoteData;
	}

	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";

	/**
	 * Returns the row count from executeUpdate, which is 0 when no quote has that id.
	 */
	public int updateStatusById(final String status, final int id) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement inserter = cxn.prepareStatement(UPDATE_STATUS_SQL_BY_ID)) {

			// Validating Id
			if (id <= 0) {
				throw new IllegalStateException("Id isn't valid!");
			}

			// Validating Status
			if (!StringUtil.isValid(status)) {
				throw new IllegalStateException("Status isn't valid!");
			}

			inserter.setString(1, status);
			inserter.setInt(2, id);
			return inserter.executeUpdate();

		} catch (final Exception exception) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(exception));

			throw new IllegalStateException("Sorry, couldn't update quote data");
		}
	}
	
	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";

	public void delete() {
		
		// This call runs before any connection is opened; the statement has no WHERE clause and
		// removes every quote.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement deleter = cxn.prepareStatement(DELETE_ALL_QUOTE_SQL)) {
			deleter.execute();
		} catch (final Exception exception) {
			s_logger.error("Failed to delete quote data: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}
	}
}
