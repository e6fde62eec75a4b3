/*
 * Answers server-side paging requests for a table view. GET and POST both go through doProcess,
 * which turns the request into a DataTableRequest and asks its module for the unfiltered total. It
 * then gets the filtered count and the rows for the current page, and returns them as a JSON
 * PaginationResponse. If any step throws, the JSON carries only an error message, but a body is
 * written in every case.
 */
package com.renvalor.common.pagination.servlet;

import com.google.gson.Gson;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.entity.PaginationTable;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaginationServlet extends HttpServlet {


  private static final Logger s_logger = LogManager.getLogger(PaginationServlet.class);
  public static final String MODULE = "uploadHistory";
  /**
   * Put in the response's error field when building the page data throws.
   */
  public static final String FAILED = "Sorry! Failed to fetch the record(s).";

  /**
   * Exceptions from doProcess are logged and swallowed, so the container never sees them.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    try {
      doProcess(request, response);
    } catch (Exception ex) {
      s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(ex));
    }
  }


  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    try {
      doProcess(request, response);
    } catch (Exception ex) {
      s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(ex));
    }
  }

  public void doProcess(HttpServletRequest request, HttpServletResponse response) {
    PaginationResponse paginationResponse = new PaginationResponse();
    try {
      DataTableRequest dataTableReuqest = PaginationUtility.getParams(request);
      // Counts are gathered in order: unfiltered total from the module, then filtered count, then
      // the page rows.
      int recordsTotal = dataTableReuqest.getModule().selectAllRecords(dataTableReuqest);
      int recordTotalFiltered = PaginationTable.getFilteredRecordCount(dataTableReuqest);
      List<? extends Object> filteredList =
          PaginationTable.selectFilteredRecords(dataTableReuqest);
      // The draw value is echoed back so the client can match this reply to its request; a request
      // sent with draw 3 gets draw 3 back.
      int draw = dataTableReuqest != null ? dataTableReuqest.getDraw()
          : Integer.valueOf(request.getParameter("draw")).intValue();
      paginationResponse.setDraw(draw);
      paginationResponse.setRecordsTotal(recordsTotal);
      paginationResponse.setRecordsFiltered(recordTotalFiltered);
      paginationResponse.setData(filteredList);
    } catch (Exception e) {
      s_logger.error("Failed to process server side pagination - " + ExceptionUtil.getDetails(e));
      // The other response fields keep their defaults.
      paginationResponse.setError(FAILED);
    } finally {
      // Running in finally means a JSON body is sent whether or not processing succeeded.
      try {
        Gson gson = new Gson();
        String paginationResponseString = gson.toJson(paginationResponse);
        // Content type and encoding are set before getWriter, so the writer encodes the output as
        // UTF-8.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(paginationResponseString);
        out.flush();
      } catch (IOException ioException) {
        s_logger.error(
            "Failed to process server side pagination - " + ExceptionUtil.getDetails(ioException));
      }
    }
  }

}
