package com.renvalor.common.pagination.entity;

import java.util.List;

/**
 * The JSON a DataTables table reads back: the page's rows and counts, or an error.
 */
public class PaginationResponse {

	private int draw;
	private int recordsTotal;
	private int recordsFiltered;
	private List<?> data;
	private String error;

	public void setDraw(int draw) {
		this.draw = draw;
	}

	public void setRecordsTotal(int recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public void setRecordsFiltered(int recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}

	public void setData(List<?> data) {
		this.data = data;
	}

	public void setError(String error) {
		this.error = error;
	}
}
