/*
 * Maps the JSON that DataTables posts for one page: the draw counter, start offset, page length,
 * search text, sort orders and column names, plus the table module, app and report type. The JSON
 * key "order" fills orders through @SerializedName. The servlet request is transient, so JSON
 * serialization skips it. It must be set with setRequest after parsing, or getUserId returns 0.
 */
package com.renvalor.common.pagination.entity;

import com.google.gson.annotations.SerializedName;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.util.App;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The JSON body a DataTables table posts for one page of server-side rows, plus the table module,
 * app and report type. The rows are always the signed-in user's.
 */
public class DataTableRequest {

	private int draw;
	/**
	 * start and length are kept as sent; no range check is made here.
	 */
	private int start;
	private int length;
	private Search search;
	@SerializedName("order")
	private List<Order> orders;
	private List<Column> columns;
	private PaginationTable module;
	private App app;
	private ReportType reportType;
	private transient HttpServletRequest request;

	public static class Search {
		private String value;

		public String getValue() {
			return value;
		}
	}

	public static class Order {
		private int column;
		private String dir;

		public int getColumn() {
			return column;
		}

		public String getDir() {
			return dir;
		}
	}

	public static class Column {
		private String name;

		public String getName() {
			return name;
		}
	}

	public int getDraw() {
		return draw;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public Search getSearch() {
		return search;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public PaginationTable getModule() {
		return module;
	}

	public App getApp() {
		return app;
	}

	public ReportType getReportType() {
		return reportType;
	}

	/**
	 * The session user's id, 0 without one.
	 */
	public int getUserId() {
		// The lookup goes through UpdatePersonnelDetailsServlet.getUserFromSession, which never
		// creates a session; no request, no session or no user in it all give 0.
		User user = request != null ? UpdatePersonnelDetailsServlet.getUserFromSession(request) : null;
		return user != null ? user.getUserId() : 0;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
