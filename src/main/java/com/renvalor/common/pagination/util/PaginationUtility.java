/*
 * Static helpers for a paginated upload-history table. getParams turns a JSON request body into a
 * DataTableRequest, and the build methods render each cell of a report row as an HTML fragment.
 * These fragments include links with tooltips, status icons, a checkbox and a delete button, plus
 * plain sort keys and formatted metrics. getShareURL picks the report link from the request's app
 * and the original servlet request that getParams attaches. Most builders catch their own
 * exceptions and fall back to UploadHistoryHTMLBuilder.NA or a default icon, so one bad row does
 * not stop the table.
 */
package com.renvalor.common.pagination.util;

import com.google.gson.Gson;
import com.renvalor.common.dashboard.UploadHistoryHTMLBuilder;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaginationUtility {

  private static final Logger s_logger = LogManager.getLogger(PaginationUtility.class);
  private HttpServletRequest request = null;

  public HttpServletRequest getRequest() {
    return request;
  }


  public void setRequest(HttpServletRequest request) {
    this.request = request;
  }

  /**
   * The body lines are joined with no separator, which JSON tolerates because newlines are only
   * whitespace. The servlet request is attached so getShareURL can later build absolute links. If
   * reading or parsing throws, the blank instance created first is returned instead.
   */
  public static DataTableRequest getParams(HttpServletRequest request) {
    DataTableRequest dataTableRequest = new DataTableRequest();
    Gson gson = new Gson();
    try {
      BufferedReader reader = request.getReader();
      String line = null;
      StringBuilder data = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        data.append(line);
      }
      dataTableRequest = gson.fromJson(data.toString(), DataTableRequest.class);
      dataTableRequest.setRequest(request);
    } catch (Exception e) {
      s_logger.error("Failed to map the datatable param - " + ExceptionUtil.getDetails(e));
    }

    return dataTableRequest;
  }

  public static String computeDate(Date date) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The output
    // has minute precision on a 24-hour clock.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try {
      return formatter.format(date);
    } catch (Exception e) {
      s_logger.error("Failed to build the fileds for the GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }


  /**
   * The @{title} placeholder is filled by TextBuilder.buildText from the map's "title" entry, and
   * each caller puts HTML-escaped text there.
   */
  public static String START_TOOLTIP =
      "<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
          + "data-container=\"body\" title=\"@{title}\">";
  public static String END_TOOLTIP = "</span>";

  /**
   * Shows the file name as a link to its report, with the full name in a tooltip. The visible text
   * is cut to 30 characters, or 25 for API reports, whose URL also gets the API suffix. An invalid
   * name yields NA without building a URL.
   */
  public static String buildFileName(String fileName, String filePath, ReportType reportType,
      DataTableRequest dataTableRequest) {

    StringBuilder builder = new StringBuilder();
    int length = 30;
    try {
      if (!StringUtil.isValid(fileName))
        return UploadHistoryHTMLBuilder.NA;

      String shareURL = getShareURL(filePath, dataTableRequest);
      if (ReportType.API.equals(reportType)) {
        shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
        length = 25;
      }

      Map<String, Object> inputMap = new HashMap<>();
      inputMap.put("title", escapeHtml(fileName));
      builder.append(TextBuilder.buildText(START_TOOLTIP, inputMap)).append("<a href=\"")
          .append(shareURL).append("\" class=\"report-name\" target=\"_blank\"><u>")
          .append(escapeHtml(StringUtil.trim(fileName, length))).append("</u></a>").append(END_TOOLTIP);
      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build the field fileName for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }

  /**
   * Wraps the origin in a tooltip so the full value shows on hover. Both the title and the text
   * are escaped.
   */
  public static String buildOrigin(String origin) {

    StringBuilder builder = new StringBuilder();
    try {
      if (!StringUtil.isValid(origin))
        return UploadHistoryHTMLBuilder.NA;

      Map<String, Object> inputMap = new HashMap<>();
      inputMap.put("title", escapeHtml(origin));
      builder.append(TextBuilder.buildText(START_TOOLTIP, inputMap)).append(escapeHtml(origin))
          .append(END_TOOLTIP);
      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build the field origin for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }

  /**
   * Chooses a status icon linked to the report. A null status makes the switch throw, and the
   * catch then returns the same "Unable to certify" markup as the default case.
   */
  public static String buildStatus(ReportStatus reportStatus, String filePath, ReportType reportType,
      List<GCProblemType> gcProblems, int ftProblems, App app, DataTableRequest dataTableRequest) {

    try {
      String shareURL = getShareURL(filePath, dataTableRequest);
      if (ReportType.API.equals(reportType))
        shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
      String html;
      switch (reportStatus) {
        case GOOD:
          html = "<a href=\"" + shareURL + "\" " + "target=\"_blank\"  "
              + "data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
              + "title=\"No problems detected\"><i class=\"fa fa-check-circle upload-tbl-icon\"></i></a>";
          break;

        case DETECTED_PROBLEMS:
          // A non-null GC problem list wins over the thread-dump count. For example, three GC
          // problems under GC_EASY give the tooltip "3 problems detected in GC log".
          int count = gcProblems != null ? gcProblems.size() : ftProblems;
          String tooltipSuffix = App.GC_EASY.equals(app) ? "GC log" : "thread dump";
          html = "<a href=\"" + shareURL + "\" target=\"_blank\" "
              + "data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" " + "title=\""
              + count + " problems detected in " + tooltipSuffix
              + "\"><i class=\"fa fa-exclamation-circle upload-tbl-icon\"></i></a>";
          break;

        case SHORT_DURATION:
          html = "<a href=\"" + shareURL + "\" target=\"_blank\" "
              + "data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
              + "title=\"Too short duration, unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
          break;


        case FAILED_TO_PARSE:
          html = "<a href=\"" + shareURL + "\" target=\"_blank\" "
              + "data-toggle=\"tooltip\" data-placement=\"top\" " + "data-container=\"body\" "
              + "title=\"Failed to parse\"><i class=\"fa fa-times-circle upload-tbl-icon\">" + "</i></a>";
          break;

        default:
          // Statuses with no case of their own get a non-navigating link instead of a share URL.
          html = "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\" "
              + " data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
              + "title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\">"
              + "</i></a>";
      }
      return html;
    } catch (Exception e) {
      s_logger.error("Failed to build the field fileName for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\" "
        + " data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
        + "title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\">"
        + "</i></a>";
  }
  
  /**
   * Returns null for any app other than GC_EASY or FAST_THREAD. A null app makes the enum switch
   * throw, which the calling builders catch.
   */
  public static String getShareURL(String filePath, DataTableRequest dataTableRequest) {
    switch (dataTableRequest.getApp()) {
      case GC_EASY:
        return MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(dataTableRequest.getRequest(),
            filePath);

      case FAST_THREAD:
        return ShareURLUtil.urlPrefix(dataTableRequest.getRequest())
            + MyThreadURLGeneratorServlet.generateURL(filePath);

      default:
        return null;
    }
  }

  /**
   * The click handler depends on the report type: WEB rows call webUpdateCheckbox() and all others
   * call apiUpdateCheckbox(). The report id is carried in the value attribute.
   */
  public static String buildCheckbox(int reportId, ReportType reportType) {
    StringBuilder builder = new StringBuilder();
    try {
      String onClickFunctionName = ReportType.WEB.equals(reportType)? "webUpdateCheckbox()" : "apiUpdateCheckbox()";
      builder.append("<div class=\"checkbox\">").append("<label class=\"font-14 m-t-5\">")
          .append("<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" "
              + "class=\"check\" onclick=" + onClickFunctionName + " autocomplete=\"off\" value=\""
              + String.valueOf(reportId) + "\">")
          .append("<span class=\"cr\"><i class=\"cr-icon glyphicon glyphicon-ok\"></i>" + "</span>")
          .append("</label>").append("</div>");
    } catch (Exception e) {
      s_logger.error("Failed to build the field checkbox for upload history table - "
          + ExceptionUtil.getDetails(e));
    }
    return builder.toString();
  }

  /**
   * The counter gives each row's link a distinct id. The report type is written into the handler
   * call through its toString, or as "null" when absent.
   */
  public static String buildDeleteBttn(int reportId, int counter, ReportType reportType) {
    StringBuilder builder = new StringBuilder();
    try {
      builder.append("<a href=\"#\" id=\"gc_delete_report").append(counter).append("\"")
          .append("onclick=\"deleteSingleReport('").append(String.valueOf(reportId)).append("', '"
              + reportType + "')\">")
          .append("<i class=\"fa fa-trash-o upload-tbl-icon\" "
              + " data-toggle=\"tooltip\" data-placement=\"top\" "
              + "data-container=\"body\" title=\"Delete Report\"></i>")
          .append("</a>");
    } catch (Exception e) {
      s_logger.error("Failed to build the field delete button for upload history table - "
          + ExceptionUtil.getDetails(e));
    }
    return builder.toString();
  }

  /**
   * Builds a space-free sort key that follows the status tooltip wording, so the column sorts by
   * status. For example, two GC problems give "problemsdetectedin2GC". A null status falls into
   * the catch and yields "Unabletocertify".
   */
  public static String getDataOrderStatus(ReportStatus reportStatus, List<GCProblemType> gcProblems, int ftProblems) {
    try {
      String dataOrder = null;
      switch (reportStatus) {
        case GOOD:
          dataOrder = "Noproblemsdetected";
          break;

        case DETECTED_PROBLEMS:
          String suffix = gcProblems != null ? gcProblems.size() + "GC" : ftProblems + "thread dump";
          dataOrder = "problemsdetectedin" + suffix;
          break;

        case SHORT_DURATION:
          dataOrder = "Tooshortduration,unabletocertify";
          break;

        case FAILED_TO_PARSE:
          dataOrder = "Failedtoparse";
          break;

        default:
          dataOrder = "Unabletocertify";
      }
      return dataOrder;
    } catch (Exception e) {
      s_logger.error("Failed to get status for sort: " + ExceptionUtil.getDetails(e));
    }
    return "Unabletocertify";
  }

  public static String buildThroughput(Float throughput) {
    try {
      if (throughput == null)
        return UploadHistoryHTMLBuilder.NA;
      // The Float is joined with the string, so 97.5 gives "97.5%".
      return throughput + "%";
    } catch (Exception e) {
      s_logger.error("Failed to build the field throughput for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }

  public static String buildAvgPauseTime(Float avgPauseTime) {
    try {
      if (avgPauseTime == null)
        return UploadHistoryHTMLBuilder.NA;
      // Null is ruled out above, so the unboxed value goes to DataFormatter.prettyTime.
      return DataFormatter.prettyTime(avgPauseTime);
    } catch (Exception e) {
      s_logger.error("Failed to build the field avg pause time for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }

  public static String buildMaxPauseTime(Float maxPauseTime) {
    try {
      if (maxPauseTime == null)
        return UploadHistoryHTMLBuilder.NA;
      // Formatted the same way as the average pause, with null mapped to NA.
      return DataFormatter.prettyTime(maxPauseTime);

    } catch (Exception e) {
      s_logger.error("Failed to build the field max pause time for GC report table - "
          + ExceptionUtil.getDetails(e));
    }
    return UploadHistoryHTMLBuilder.NA;
  }

  /**
   * Returns its argument unchanged for every input, since zero maps to zero. The same holds for
   * the two methods below.
   */
  public static int computeThreadDumps(int threadDmps) {
    return (threadDmps != 0 ? threadDmps : 0);
  }

  public static int computeThreadCount(int threadCount) {
    return (threadCount != 0 ? threadCount : 0);
  }

  public static int computeThreadGroups(int threadGroups) {
    return (threadGroups != 0 ? threadGroups : 0);
  }

  /**
   * Escapes the five HTML special characters, e.g. a"b<c becomes a&quot;b&lt;c. Null passes
   * through as null.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // A single quote becomes the numeric entity &#39;, so attribute values stay intact whether
        // they are quoted with single or double quotes.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
