/*
 * Turns precomputed garbage-collection statistics into HTML table rows and chart data points for
 * an analysis report. Each public static method reads one view of a JVMHeapStats or
 * GCAnalysisResult and concatenates tr/th/td markup, using the constant strings below as tooltip
 * icons. The methods named ...JSON emit comma-terminated JavaScript object literals with y,
 * legendText, exploded and label keys for pie charts. Sub-type and phase collections are first
 * reordered by total time through sort or sortGCTimeStats, so header cells and value cells line up
 * column for column. Most builders catch any exception, log it, and return an empty string or
 * "n/a", so one failing section does not stop the rest of the page; every member is static and no
 * state is kept between calls.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.AndroidGCEventType;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.entity.AComparableDescObject;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Statistics;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static HTML and chart builders; nothing here is instantiated or mutated, so
 * callers may invoke the methods in any order.
 */
public class GCStatsHTMLBuilder {
  private static final Logger s_logger = LogManager.getLogger(GCStatsHTMLBuilder.class);

  /**
   * Shared icon color for every tooltip and stop icon built below, so changing it recolors all
   * help markers at once.
   */
  public static final String HELP_ICON_COLOR = "#739e73";
  /**
   * Opens an icon tag and leaves the title attribute unclosed; a caller must append the tooltip
   * text and then FA_ICON_SUFFIX to produce well-formed markup.
   */
  public static final String FA_STOP_PREFIX = "<i class=\"fa fa-stop-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
  /**
   * Same open-ended pattern as the stop prefix but with a question icon; androidEventsDetails
   * appends an event description and then FA_ICON_SUFFIX.
   */
  public static final String FA_ICON_PREFIX = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
  /**
   * Closes the title attribute and the icon element opened by either prefix above.
   */
  public static final String FA_ICON_SUFFIX = "\"></i>";

  /**
   * Complete, self-closed tooltip icon appended directly after a row label.
   */
  public static final String GC_INTERVAL_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time interval between GCs\"></i>";
  /**
   * Contains the @{displayText} placeholder; minorGCStats fills it through TextBuilder.buildText
   * with an inputs map keyed "displayText", so the tooltip names whatever label is in use, such as
   * "New Cycle".
   */
  public static final String MIN_GC_INTERVAL_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time interval between @{displayText}s\"></i>";
  /**
   * Placeholder template like the minor one, filled by fullGCStats with its own label, for example
   * "Old Cycle".
   */
  public static final String FULL_GC_INTERVAL_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time interval between @{displayText}s\"></i>";
  public static final String STW_INTERVAL_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time interval between Stop the world GCs\"></i>";

  /**
   * Fixed tooltip for the overall average row in totalGCStats; it needs no substitution.
   */
  public static final String GC_AVG_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time of GC(i.e. total time spent by GCs / number of GCs)\"></i>";
  /**
   * The placeholder occurs three times and all of them receive the same display text from the
   * inputs map.
   */
  public static final String MIN_GC_AVG_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)\"></i>";
  public static final String FULL_GC_AVG_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)\"></i>";
  public static final String STW_AVG_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time taken by the Stop the world GCs (i.e. total time taken by all Stop the world GCs / number of Stop the world GCs)\"></i>";

  /**
   * Tooltips for the two rate rows produced by memoryStats.
   */
  public static final String AVG_ALLOCATION_RATE_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Objects creation rate by the application. When more objects are created, more GCs has to be run to reclaim those objects from memory. Single best tip for optimized performance is to keep the allocation rate as low as possible.\"></i>";
  public static final String AVG_PROMOTION_RATE_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Objects promoted rate from Young Generation to Old Generation. When more objects are promoted to Old generation, Full GC will be run more frequently.\"></i>";


  /**
   * Used on the total reclaimed row; the minor and full variants that follow carry a placeholder
   * for their labels.
   */
  public static final String TOTAL_RECLAIMED_BYTES_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amount of bytes removed from memory through GC\"></i>";
  public static final String MINOR_GC_RECLAIMED_BYTES_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amount of bytes removed from memory through @{displayText}\"></i>";
  public static final String FULL_GC_RECLAIMED_BYTES_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amount of bytes removed from memory through @{displayText}\"></i>";

  /**
   * Tooltips for the created and promoted byte totals shown by memoryStats.
   */
  public static final String TOTAL_CREATED_BYTES_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amounts of bytes created by the application. To have best performance, create as minimal bytes as possible\"></i>";
  public static final String TOTAL_PROMOTED_BYTES_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amounts of bytes that are promoted from Young Generation to Old Generation\"></i>";

  public static final String THROUGHPUT_DESC = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.\"></i>";

  /**
   * Tooltips used in the phase and sub-type tables, both in column headers and in row labels.
   */
  public static final String PHASE_TOTAL_COUNT = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Number of times this particular phase as run\"></i>";
  public static final String PHASE_TOTAL_PAUSE_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Total cummulative time spent on this phase\"></i>";
  public static final String PHASE_AVG_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average Time of this phase\"></i>";
  public static final String PHASE_MIN_MAX_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Minimum and Maximum time of this phase\"></i>";
  public static final String PHASE_AVG_INTERVAL_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Average time interval between the phase\"></i>";

  /**
   * Used as row labels by buildPhasesDetails and as column headers by androidEventsDetails.
   */
  public static final String MIN_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Minimum time of this phase\"></i>";
  public static final String MAX_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Maximum time of this phase\"></i>";

  /**
   * Generic and per-collector pause/concurrent tooltips; each string is self-contained and
   * inserted by the page that shows the matching table.
   */
  public static final String PAUSE_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Application threads are fully paused during this phase. This table provides summary of pause phase\"></i>";
  public static final String CONCURRENT_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"GC works concurrently executed with out stopping application threads. This table provides summary of concurrent phases\"></i>";
  public static final String SHENANDOAH_PAUSE_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Shenandoah GC stops application threads during following phases: 'Pause Init Mark', 'Pause Final Mark', 'Pause Init Update', 'Pause Final Update' and 'Pause Full'. This table provides summary of these phases\"></i>";
  public static final String SHENANDOAH_CONCURRENT_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases\"></i>";

  public static final String Z_PAUSE_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Z GC stops application threads during following phases: 'Pause Mark Start', 'Pause Mark End', and 'Pause Relocate Start'. This table provides summary of these phases\"></i>";
  public static final String Z_CONCURRENT_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases\"></i>";

  public static final String G1_PAUSE_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"G1 GC stops application threads during following phases: 'Young GC', 'Initial Mark', 'Remark', 'Cleanup'. This table provides summary of these phases\"></i>";
  public static final String G1_CONCURRENT_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Root Region Scanning'. This table provides summary of these phases\"></i>";

  public static final String CMS_PAUSE_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"CMS GC stops application threads completely during following phases: 'Young GC', 'Initial Mark', 'Final Remark'. This table provides summary of these phases\"></i>";
  public static final String CMS_CONCURRENT_GC_TIME = "<i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent Mark', 'Concurrent Preclean', 'Concurrent Abortable Preclean', 'Concurrent Sweep', 'Concurrent Reset'. This table provides summary of these phases\"></i>";



  /**
   * Stop icon appended to a phase or sub-type header when that phase reports isSTWPhase, marking
   * pauses that stop the application.
   */
  public static final String STW = "<i class=\"fa fa-stop-circle\" style=\"color:" +HELP_ICON_COLOR+"\""+ " data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Stop the world Event. Pauses entire application\"></i>";


  /**
   * Returns the log's JVM run time as display text by taking the raw duration from GCUtil and
   * formatting it, passing FALSE as the formatter's second argument. Any exception from either
   * call is logged and "n/a" is returned instead of propagating.
   */
  public static String duration(GCLog gcLog) {
    try {
      long duration = GCUtil.rawJVMDuration(gcLog);
      String durationDisplayText = GCUtil.toJVMDurationPrettyFormat(duration, Boolean.FALSE);
      return durationDisplayText;
    } catch (Exception e) {
      s_logger.error("Failed to compute duration, because: " +ExceptionUtil.getDetails(e));
    }
    return "n/a";
  }

  /**
   * Builds four rows: total created bytes, total promoted bytes, and the creation and promotion
   * rates per second. A rate is bytes times 1000 divided by the uptime in milliseconds; for
   * example 600,000,000 created bytes over a 60,000 ms run give 600,000,000,000 / 60,000 =
   * 10,000,000 bytes per second, which BytesFormatter then renders.
   */
  public static String memoryStats(GCLog gcLog, JVMHeapStats jvmHeapStats, ThroughputHTMLBuilder throughputHTMLBuilder) {
    StringBuilder content = new StringBuilder();
    long uptimeInMillis=0;
    float allocRate=0f;
    float promotionRate=0f;
    try {
      // The inner try isolates the rate arithmetic: if the duration lookup or a division fails,
      // the catch logs it and any rate not yet assigned stays 0, while the byte-total rows are
      // still produced.
      try {
        uptimeInMillis = GCUtil.rawJVMDuration(gcLog);
        allocRate = (jvmHeapStats.getTotalCreatedObjectsSize()*1000L/uptimeInMillis);
        promotionRate = (jvmHeapStats.getTotalPromotedObjectsSize()*1000L/uptimeInMillis);
      } catch (Exception e) {
        s_logger.error("Failed to get calculate creation/Promotion Rate: "+ExceptionUtil.getDetails(e));
      }
      // The float rates are truncated to long before formatting, so fractional bytes per second
      // are dropped.
      String allocRateStr = BytesFormatter.toString((long)allocRate);
      String promoRateStr = BytesFormatter.toString((long)promotionRate);

      // The "/sec" unit is added only when the formatter returned something other than "n/a",
      // which keeps the cell from reading "n/a/sec".
      if (!"n/a".equals(allocRateStr))
        allocRateStr += "/sec";

      if (!"n/a".equals(promoRateStr))
        promoRateStr += "/sec";

      content.append("<tr>")
          .append("<th> Total created bytes "+GCStatsHTMLBuilder.TOTAL_CREATED_BYTES_DESC+"</th>")
          .append("<td>" +BytesFormatter.toString(jvmHeapStats.getTotalCreatedObjectsSize().longValue()) + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Total promoted bytes "+GCStatsHTMLBuilder.TOTAL_PROMOTED_BYTES_DESC+"</th>")
          .append("<td>" +BytesFormatter.toString(jvmHeapStats.getTotalPromotedObjectsSize().longValue()) + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Avg creation rate "+GCStatsHTMLBuilder.AVG_ALLOCATION_RATE_DESC+"</th>")
          .append("<td>" +allocRateStr + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Avg promotion rate "+GCStatsHTMLBuilder.AVG_PROMOTION_RATE_DESC+"</th>")
          .append("<td>"+promoRateStr+"</td>")
          .append("</tr>");


      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build memory Stats: " + ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Decides whether a min/max cell shows values: the count must be positive and min plus max above
   * zero. For example count 3 with min 0 and max 0 returns false, so the cell shows "n/a" rather
   * than two zero times; a null stats argument throws inside the try and also returns false.
   */
  public static boolean displayGCMinMaxTime(GCStats stats) {
    try {
      if (stats.getGcCount()>0 && (stats.getGCMinTime()+stats.getGCMaxTime())>0f) {
        return true;
      }
    } catch (Exception e) {}

    return false;
  }

  /**
   * Builds the overall GC summary rows from the heap's GCStats. Every stored time is multiplied by
   * 1000 before DataFormatter.prettyTime, the same scaling used throughout this class, and the
   * time rows show "n/a" when getGcCount is zero.
   */
  public static String totalGCStats(GCLog gcLog, JVMHeapStats jvmHeapStats) {
    StringBuilder content = new StringBuilder();
    try {
      GCStats stats = jvmHeapStats.getGCStats();
      String totalReclaimedSize = "n/a";

      // A total is shown when either the young or the full reclaimed size is positive. If both
      // are zero, the row shows "n/a".
      if (stats.getYoungGCReclaimedSize()>0 || stats.getFullGCReclaimedSize()>0)
        totalReclaimedSize= BytesFormatter.toString(stats.getTotalReclaimedSize());

      // The count cell adds the young and full counts itself rather than reading getGcCount, which
      // is the value that guards the time rows below.
      content.append("<tr>")
          .append("<th> Total GC count <i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Total number of GC Events (inlcudes both Minor & Full).\"></i></th>")
          .append("<td>" + (stats.getYoungGCCount() + stats.getFullGCCount()) + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Total reclaimed bytes "+GCStatsHTMLBuilder.TOTAL_RECLAIMED_BYTES_DESC+"</th>")
          .append("<td>" + totalReclaimedSize + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Total GC time <i class=\"fa fa-question-circle\" style=\"color:" +HELP_ICON_COLOR+"\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Amount of time spent on GC (i.e. Minor + Full GC times).\"></i></th>")
          .append("<td>"+(stats.getGcCount()>0 ? DataFormatter.prettyTime(stats.getGcCumulativeTime()*1000f) : "n/a") +" </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Avg GC time "+GCStatsHTMLBuilder.GC_AVG_DESC+"</th>")
          .append("<td>" + (stats.getGcCount()>0 ? DataFormatter.prettyTime(stats.getGcAvgTime()*1000f)  : "n/a") + " </td>")
          .append("</tr>");

      // The standard deviation is computed from the raw list of GC times with no count guard, so
      // an empty history shows whatever Statistics returns for an empty list.
      content.append("<tr>")
          .append("<th> GC avg time std dev</th>")
          .append("<td>" + Statistics.computeStdDev(stats.getGCTimes(), Boolean.FALSE) + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> GC min/max time</th>")
          .append("<td>" + (displayGCMinMaxTime(stats) ? (DataFormatter.prettyTime(stats.getGCMinTime()*1000f) + " / " + DataFormatter.prettyTime(stats.getGCMaxTime()*1000f)) : "n/a") + " </td>")
          .append("</tr>");

      // Statistics divides the summed interval by the number of valid intervals and returns
      // display text; for example 30 units over 3 valid intervals is an average of 10.
      content.append("<tr>")
          .append("<th> GC Interval avg time "+GCStatsHTMLBuilder.GC_INTERVAL_DESC+"</th>")
          .append("<td>" + Statistics.computeAvgTime(stats.getTotalGCInterval(), stats.getValidGCIntervalCount(), Boolean.FALSE) + " </td>")
          .append("</tr>");
      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build totalGCStats: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Picks the label used for minor collections: G1 logs that are not Java 9 multi-line become
   * "Other GC", logs parsed by the Zing parser become "New Cycle", and everything else stays
   * "Minor GC". The G1 test runs first, so it wins when both would match; an exception leaves the
   * default label because no assignment happened before the failing call.
   */
  public static String minorGCDisplayText(GCAnalysisResult analysisResult) {
    String minorGCDisplayText="Minor GC";
    try {
      if (analysisResult.getGcLog().isG1GCLog() && !analysisResult.getGcLog().isJava9MultiLineGCLog()) {
        minorGCDisplayText ="Other GC";
      } else if (analysisResult.getGcLog().getParserType() == GCParserType.ZingGCParser) {
        minorGCDisplayText ="New Cycle";
      }
    }catch (Exception e) {
      s_logger.error("Failed to get minorGCDisplayText: "+ExceptionUtil.getDetails(e));
    }
    return minorGCDisplayText;
  }

  /**
   * Young-collection counterpart of displayGCMinMaxTime: it needs a positive young count and a
   * positive min plus max, and treats any exception as false.
   */
  public static boolean displayYoungGCMinMaxTime(GCStats stats) {
    try {
      if (stats.getYoungGCCount()>0 && (stats.getYoungGCMinTime()+stats.getYoungGCMaxTime())>0f) {
        return true;
      }
    } catch (Exception e) {}

    return false;
  }


  /**
   * Builds the minor-collection rows, using the given label in each row header and in the tooltip
   * templates. The reclaimed cell shows bytes only when the young reclaimed size is positive, and
   * the time cells show "n/a" when the young count is zero.
   */
  public static String minorGCStats(GCLog gcLog, JVMHeapStats jvmHeapStats, String minorGCDisplayText) {
    StringBuilder content = new StringBuilder();
    try {
      GCStats stats = jvmHeapStats.getGCStats();
      String minorGCReclaimedSize = "n/a";

      if (stats.getYoungGCReclaimedSize()>0)
        minorGCReclaimedSize= BytesFormatter.toString(stats.getYoungGCReclaimedSize());

      // An invalid label (as judged by StringUtil.isValid) falls back to "Minor GC", so the
      // headers and tooltips never have an empty label.
      if (!StringUtil.isValid(minorGCDisplayText)) {
        minorGCDisplayText = "Minor GC";
      }

      // One shared inputs map serves every template below, all of which read the "displayText"
      // key.
      Map<String, Object> inputs = new HashMap<>();
      inputs.put("displayText",minorGCDisplayText);

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" count </th>")
          .append("<td>" + stats.getYoungGCCount() + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" reclaimed "+TextBuilder.buildText(GCStatsHTMLBuilder.MINOR_GC_RECLAIMED_BYTES_DESC,inputs)+"</th>")
          .append("<td>" + minorGCReclaimedSize + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" total time</th>")
          .append("<td>"+(stats.getYoungGCCount()>0 ? DataFormatter.prettyTime(stats.getYoungGCCumulativeTime()*1000f) : "n/a") +" </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" avg time "+TextBuilder.buildText(GCStatsHTMLBuilder.MIN_GC_AVG_DESC,inputs)+"</th>")
          .append("<td>" + (stats.getYoungGCCount()>0 ? DataFormatter.prettyTime(stats.getYoungGCAvgTime()*1000f) : "n/a") + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" avg time std dev</th>")
          .append("<td>" + Statistics.computeStdDev(stats.getYoungGCTimes(), Boolean.FALSE) + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" min/max time</th>")
          .append("<td>" + (displayYoungGCMinMaxTime(stats) ? (DataFormatter.prettyTime(stats.getYoungGCMinTime()*1000f) + " / " + DataFormatter.prettyTime(stats.getYoungGCMaxTime()*1000f)) : "n/a") + " </td>")
          .append("</tr>");


      // The average interval is the summed young interval divided by the valid young interval
      // count, computed and formatted by Statistics.
      content.append("<tr>")
          .append("<th> "+minorGCDisplayText+" Interval avg "+ TextBuilder.buildText(GCStatsHTMLBuilder.MIN_GC_INTERVAL_DESC,inputs)+"</th>")
          .append("<td>" + Statistics.computeAvgTime(stats.getTotalYoungGCInterval(), stats.getValidYoungGCIntervalCount(), Boolean.FALSE) + " </td>")
          .append("</tr>");


      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build totalGCStats: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Returns "Old Cycle" for logs parsed by the Zing parser and "Full GC" otherwise, including when
   * reading the log throws.
   */
  public static String fullGCDisplayText(GCAnalysisResult analysisResult) {
    String fullGCDisplayText="Full GC";
    try {
      if ( analysisResult.getGcLog().getParserType() == GCParserType.ZingGCParser) {
        fullGCDisplayText ="Old Cycle";
      }
    }catch (Exception e) {
      s_logger.error("Failed to get fullGCDisplayText: "+ExceptionUtil.getDetails(e));
    }
    return fullGCDisplayText;
  }

  /**
   * Full-collection counterpart of the min/max display check, following the same rules.
   */
  public static boolean displayFullGCMinMaxTime(GCStats stats) {
    try {
      if (stats.getFullGCCount()>0 && (stats.getFullGCMinTime()+stats.getFullGCMaxTime())>0f) {
        return true;
      }
    } catch (Exception e) {}

    return false;
  }

  /**
   * Mirrors minorGCStats using the full-collection counters: reclaimed bytes only when positive,
   * times only when the full count is positive, and a fallback label of "Full GC".
   */
  public static String fullGCStats(GCLog gcLog, JVMHeapStats jvmHeapStats, String fullGCDisplayText) {
    StringBuilder content = new StringBuilder();
    try {
      GCStats stats = jvmHeapStats.getGCStats();
      String fullGCReclaimedSize = "n/a";

      if (stats.getFullGCReclaimedSize()>0)
        fullGCReclaimedSize= BytesFormatter.toString(stats.getFullGCReclaimedSize());

      if (!StringUtil.isValid(fullGCDisplayText)) {
        fullGCDisplayText = "Full GC";
      }

      Map<String, Object> inputs = new HashMap<>();
      inputs.put("displayText",fullGCDisplayText);


      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" Count </th>")
          .append("<td>" + stats.getFullGCCount() + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" reclaimed "+TextBuilder.buildText(GCStatsHTMLBuilder.FULL_GC_RECLAIMED_BYTES_DESC,inputs)+"</th>")
          .append("<td>" + fullGCReclaimedSize + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" total time</th>")
          .append("<td>"+(stats.getFullGCCount()>0 ? DataFormatter.prettyTime(stats.getFullGCCumulativeTime()*1000f) : "n/a") +" </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" avg time "+TextBuilder.buildText(GCStatsHTMLBuilder.FULL_GC_AVG_DESC,inputs)+"</th>")
          .append("<td>" + (stats.getFullGCCount()>0 ? DataFormatter.prettyTime(stats.getFullGCAvgTime()*1000f) : "n/a") + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" avg time std dev</th>")
          .append("<td>" + Statistics.computeStdDev(stats.getFullGCTimes(), Boolean.FALSE) + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" min/max time</th>")
          .append("<td>" + (displayFullGCMinMaxTime(stats) ? (DataFormatter.prettyTime(stats.getFullGCMinTime()*1000f) + " / " + DataFormatter.prettyTime(stats.getFullGCMaxTime()*1000f)) : "n/a") + " </td>")
          .append("</tr>");


      content.append("<tr>")
          .append("<th> "+fullGCDisplayText+" Interval avg "+TextBuilder.buildText(GCStatsHTMLBuilder.FULL_GC_INTERVAL_DESC,inputs)+"</th>")
          .append("<td>" + Statistics.computeAvgTime(stats.getTotalFullGCInterval(), stats.getValidFullGCIntervalCount(), Boolean.FALSE) + " </td>")
          .append("</tr>");


      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build totalGCStats: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Builds the pause summary from the pause GCTimeStats. Unlike the GC tables, min/max depends
   * only on the count being positive, and the standard deviation comes precomputed from
   * getStdDevTime rather than from Statistics.
   */
  public static String STWStats(GCLog gcLog, JVMHeapStats jvmHeapStats) {
    StringBuilder content = new StringBuilder();
    try {
      GCTimeStats timeStats = jvmHeapStats.getGCStats().getPauseGCTimeStats();

      content.append("<tr>")
          .append("<th> Pause Count </th>")
          .append("<td>" + timeStats.getCount() + "</td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Pause total time</th>")
          .append("<td>"+(timeStats.getCount()>0 ? DataFormatter.prettyTime(timeStats.getTotalTime()*1000f) : "n/a") +" </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Pause avg time "+GCStatsHTMLBuilder.STW_AVG_DESC+"</th>")
          .append("<td>" + (timeStats.getCount()>0 ? DataFormatter.prettyTime(timeStats.getAvgTime()*1000f) : "n/a") + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Pause avg time std dev</th>")
          .append("<td>" + timeStats.getStdDevTime() + " </td>")
          .append("</tr>");

      content.append("<tr>")
          .append("<th> Pause min/max time</th>")
          .append("<td>" + (timeStats.getCount()>0 ? (DataFormatter.prettyTime(timeStats.getMinTime()*1000f) + " / " + DataFormatter.prettyTime(timeStats.getMaxTime()*1000f)) : "n/a") + " </td>")
          .append("</tr>");

      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build totalGCStats: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Builds a transposed table with one column per GC sub-type, ordered by sort, followed by a
   * Total column. The rows are Count, Total GC Time, Avg GC Time, std dev, Min/Max and Avg
   * Interval. The sorted list is iterated again for each row so that every row visits the columns
   * in the same order as the header.
   */
  public static String gcSubTypesStats(GCLog gcLog, JVMHeapStats jvmHeapStats) {
    StringBuilder content = new StringBuilder();
    try {
      Map<GCEventSubType, GCSubTypeStats> g1GCTypesStats = jvmHeapStats.getGcSubTypesStats();
      GCSubTypeStats totalGCSubTypeStats = jvmHeapStats.getTotalGCSubTypeStats();

      // A null sub-type map means no sub-type data was collected, and the table is omitted
      // entirely.
      if (g1GCTypesStats==null)
        return "";

      Collection<GCSubTypeStats> g1GCStatsAlone = g1GCTypesStats.values();
      g1GCStatsAlone = GCStatsHTMLBuilder.sort(g1GCStatsAlone);

      // The first header cell is left empty because the first column holds the row labels.
      content.append("<tr>")
          .append("<th></th>");

      Iterator<GCSubTypeStats> g1GCStatsAloneIte = g1GCStatsAlone.iterator();
      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        String gcSubTypeText ="unclassified";

        // A sub-type without an event sub-type is headed "unclassified"; pause sub-types also
        // receive the STW stop icon.
        if (gcSubTypeStats != null && gcSubTypeStats.getGcEventSubType() != null) {
          gcSubTypeText = gcSubTypeStats.getGcEventSubType()+ (gcSubTypeStats.getGcEventSubType().isSTWPhase() ? " "+GCStatsHTMLBuilder.STW :"");
        }
        content.append("<th><b>"+gcSubTypeText+"</b></th>");
      }

      content.append("<th><b>Total</b></th>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Count "+GCStatsHTMLBuilder.PHASE_TOTAL_COUNT+"</td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        content.append("<td>" + gcSubTypeStats.getCount() + "</td>");
      }
      // The Total column reads totalGCSubTypeStats directly, so that object must be non-null for
      // the table to be built; otherwise the catch returns an empty string.
      content.append("<td>" + totalGCSubTypeStats.getCount() + "</td>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Total GC Time "+GCStatsHTMLBuilder.PHASE_TOTAL_PAUSE_TIME+"</td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        content.append("<td>" + (gcSubTypeStats.getCount()>0 ? DataFormatter.prettyTime(gcSubTypeStats.getTotalTime()*1000f) : "n/a") + "</td>");
      }
      content.append("<td>" + (totalGCSubTypeStats.getCount()>0 ? DataFormatter.prettyTime(totalGCSubTypeStats.getTotalTime()*1000f) : "n/a") + "</td>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Avg GC Time "+GCStatsHTMLBuilder.PHASE_AVG_TIME+"</td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        // The average is the total divided by the count, guarded by count > 0; for example a total
        // of 0.9 over 3 events gives 0.3, which is shown as prettyTime(300).
        content.append("<td>" + (gcSubTypeStats.getCount()>0 ? (DataFormatter.prettyTime((gcSubTypeStats.getTotalTime()/gcSubTypeStats.getCount())*1000f)) : "n/a") + "</td>");
      }
      content.append("<td>" + (totalGCSubTypeStats.getCount()>0 ? (DataFormatter.prettyTime((totalGCSubTypeStats.getTotalTime()/totalGCSubTypeStats.getCount())*1000f)) : "n/a") + "</td>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Avg Time std dev </td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        content.append("<td>" + (Statistics.computeStdDev(gcSubTypeStats.getGcTimes(), Boolean.FALSE)) + "</td>");
      }
      content.append("<td>" + Statistics.computeStdDev(totalGCSubTypeStats.getGcTimes(), Boolean.FALSE) + "</td>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Min/Max Time "+GCStatsHTMLBuilder.PHASE_MIN_MAX_TIME+"</td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        content.append("<td>" + (gcSubTypeStats.getCount()>0 ? (DataFormatter.prettyTime(gcSubTypeStats.getMinTime()*1000f) + " / " + DataFormatter.prettyTime(gcSubTypeStats.getMaxTime()*1000f)) : "n/a") + "</td>");
      }

      content.append("<td>" + (totalGCSubTypeStats.getCount()>0 ? (DataFormatter.prettyTime(totalGCSubTypeStats.getMinTime()*1000f) + " / " + DataFormatter.prettyTime(totalGCSubTypeStats.getMaxTime()*1000f)) : "n/a") + "</td>");
      content.append("</tr>");

      content.append("<tr>").append("<td>Avg Interval Time "+GCStatsHTMLBuilder.PHASE_AVG_INTERVAL_TIME+"</td>");
      g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        content.append("<td>" + Statistics.computeAvgTime(gcSubTypeStats.getTotalGCInterval(), gcSubTypeStats.getValidGCIntervalCount(), Boolean.FALSE) + "</td>");
      }

      // Goes through computeAvgTime, which returns an empty cell for a missing total instead of
      // dereferencing it.
      content.append("<td>" + computeAvgTime(totalGCSubTypeStats) + "</td>");
      content.append("</tr>");

      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build gcSubTypesStats: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Returns "" for a null stats object; otherwise Statistics divides the summed interval by the
   * valid interval count and formats the result.
   */
  public static String computeAvgTime(GCSubTypeStats totalGCSubTypeStats) {
    if (totalGCSubTypeStats==null)
      return "";
    return Statistics.computeAvgTime(totalGCSubTypeStats.getTotalGCInterval(), totalGCSubTypeStats.getValidGCIntervalCount(), Boolean.FALSE);
  }

  /**
   * Emits one chart literal per G1 sub-type, ordered by sort, with y set to the sub-type's total
   * time and both labels set to the sub-type name or "unclassified". Each literal ends with a
   * comma, so the caller wraps the output in an array; a null map yields "".
   */
  public static String g1GCPhasesTotalTimeJSON(JVMHeapStats jvmHeapStats) {
    try {
      Map<GCEventSubType, GCSubTypeStats> g1GCTypesStats = jvmHeapStats.getGcSubTypesStats();

      if (g1GCTypesStats==null)
        return "";

      StringBuilder builder = new StringBuilder();
      Collection<GCSubTypeStats> g1GCStatsAlone = g1GCTypesStats.values();
      g1GCStatsAlone = GCStatsHTMLBuilder.sort(g1GCStatsAlone);

      Iterator<GCSubTypeStats> g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        String gcTypeText = gcSubTypeStats.getGcEventSubType() !=null ? gcSubTypeStats.getGcEventSubType().toString() : "unclassified";

        builder.append("{" +
            "  y: " + (DataFormatter.decimalFormatForGraph(gcSubTypeStats.getTotalTime())) +
            ", legendText: \"" + gcTypeText + "\"" +
            ", exploded: true" +
            ", label: \"" + gcTypeText + "\"" +
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build g1GCPhasesTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Chooses the data source for the phase total-time chart. Java 9 multi-line G1, CMS, Z and
   * Shenandoah logs use the per-phase map, older G1 logs use sub-type stats, and any other
   * collector gets "". The combined G1 test must come before the plain isG1GCLog branch, or
   * multi-line G1 logs would take the sub-type path.
   */
  public static String gcPhasesTotalTimeJSON(GCAnalysisResult analysisResult) {
    try {
      JVMHeapStats jvmHeapStats = analysisResult.getJVMHeapStats();
      GCLog gcLog = analysisResult.getGcLog();


      if ((gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) || gcLog.isCMSGCLog() || gcLog.isZGCLog() || gcLog.isShenandoahGCLog()) {
        Map<? extends GCPhase, GCTimeStats> statsMap = jvmHeapStats.getPhasesStats();
        return gcPhasesTotalTimeJSON(statsMap.values());
      } else if (gcLog.isG1GCLog()) {
        return g1GCPhasesTotalTimeJSON(jvmHeapStats);
      }

    } catch (Exception e) {
      s_logger.error("Failed to build gcPhasesTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Same routing as the total-time dispatcher, but the tu unit is passed down so that averages are
   * normalized before they are charted.
   */
  public static String gcPhasesAvgTimeJSON(GCAnalysisResult analysisResult, TimeUnitType tu) {
    try {
      JVMHeapStats jvmHeapStats = analysisResult.getJVMHeapStats();
      GCLog gcLog = analysisResult.getGcLog();

      if ((gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) || gcLog.isCMSGCLog() || gcLog.isZGCLog() || gcLog.isShenandoahGCLog()) {
        Map<? extends GCPhase, GCTimeStats> statsMap = jvmHeapStats.getPhasesStats();
        return gcPhasesAvgTimeJSON(statsMap.values(), tu);
      } else if (gcLog.isG1GCLog()) {
        return g1GCPhasesAvgTimeJSON(jvmHeapStats, tu);
      }

    } catch (Exception e) {
      s_logger.error("Failed to build gcPhasesTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Emits an average-time literal per G1 sub-type in sort order; each average is total divided by
   * count, converted into tu by TimeUnitType.normalize, and then formatted for the graph.
   */
  public static String g1GCPhasesAvgTimeJSON(JVMHeapStats jvmHeapStats, TimeUnitType tu) {
    try {
      Map<GCEventSubType, GCSubTypeStats> g1GCTypesStats = jvmHeapStats.getGcSubTypesStats();

      if (g1GCTypesStats==null)
        return "";

      StringBuilder builder = new StringBuilder();
      Collection<GCSubTypeStats> g1GCStatsAlone = g1GCTypesStats.values();
      g1GCStatsAlone = sort(g1GCStatsAlone);

      Iterator<GCSubTypeStats> g1GCStatsAloneIte = g1GCStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        GCSubTypeStats gcSubTypeStats = g1GCStatsAloneIte.next();
        String gcTypeText = gcSubTypeStats.getGcEventSubType() !=null ? gcSubTypeStats.getGcEventSubType().toString() : "unclassified";
        // This division has no count guard, unlike the table cells in gcSubTypesStats.
        float avgTime = gcSubTypeStats.getTotalTime()/gcSubTypeStats.getCount();
        String decimalAvgTime = DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(avgTime, tu));
        builder.append("{" +
            "  y: " + decimalAvgTime +
            ", legendText: \"" + gcTypeText + "\"" +
            ", exploded: true" +
            ", label: \"" + gcTypeText + "\"" +
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build g1GCAvgTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Returns a new list of the sub-type stats ordered by AComparableDescObject's natural ordering,
   * keyed on each entry's total time; the input collection is not modified and null returns null.
   * Collections.sort is stable, so entries with equal totals keep the order in which the
   * collection yielded them, which for map values is the map's iteration order.
   */
  public static List<GCSubTypeStats> sort(Collection<GCSubTypeStats> g1GCStats) {
    if (g1GCStats == null)
      return null;

    // Raw AComparableDescObject types are used, so unwrapping relies on an unchecked generic view
    // in the second loop.
    List<AComparableDescObject> comparableObjs = new ArrayList<>();
    Iterator<GCSubTypeStats> iteratorIte = g1GCStats.iterator();

    while (iteratorIte.hasNext()) {
      GCSubTypeStats object1 =  iteratorIte.next();
      AComparableDescObject aComparableObject = new AComparableDescObject(object1, object1.getTotalTime());
      comparableObjs.add(aComparableObject);
    }

    Collections.sort(comparableObjs);
    List<GCSubTypeStats> newList = new ArrayList<>();

    Iterator<AComparableDescObject> comparableIte = comparableObjs.iterator();

    while (comparableIte.hasNext()) {
      AComparableDescObject<GCSubTypeStats> object1 =  comparableIte.next();
      newList.add(object1.getObject());
    }

    return newList;
  }

  /**
   * Same wrap, sort and unwrap procedure as sort, applied to phase GCTimeStats and keyed on total
   * time; every phase table and chart orders its columns or slices through this method.
   */
  public static List<GCTimeStats> sortGCTimeStats(Collection<GCTimeStats> gcPhasesTimeStats) {
    if (gcPhasesTimeStats == null)
      return null;

    List<AComparableDescObject> comparableObjs = new ArrayList<>();
    Iterator<GCTimeStats> iteratorIte = gcPhasesTimeStats.iterator();

    while (iteratorIte.hasNext()) {
      GCTimeStats object1 =  iteratorIte.next();
      AComparableDescObject aComparableObject = new AComparableDescObject(object1, object1.getTotalTime());
      comparableObjs.add(aComparableObject);
    }

    Collections.sort(comparableObjs);
    List<GCTimeStats> newList = new ArrayList<>();

    Iterator<AComparableDescObject> comparableIte = comparableObjs.iterator();

    while (comparableIte.hasNext()) {
      AComparableDescObject<GCTimeStats> object1 =  comparableIte.next();
      newList.add(object1.getObject());
    }

    return newList;
  }

  public static String shenandoahGCTypestats() {

    return null;
  }

  /**
   * Builds five vertical rows (total, average, std dev, min, max) for a single GCTimeStats, or
   * returns "" for null. Each time is shown only when it is positive and is otherwise replaced by
   * 0, so a negative value such as a min of -1 is displayed as a zero time.
   */
  public static String buildTimeStatsContent(GCTimeStats gcTimeStats) {
    if (gcTimeStats==null)
      return "";

    StringBuilder content = new StringBuilder();
    float totalTime = 0;
    float avgTime = 0;
    float minTime = 0;
    float maxTime = 0;

    if (gcTimeStats.getTotalTime()>0f)
      totalTime=gcTimeStats.getTotalTime();

    if (gcTimeStats.getAvgTime()>0f)
      avgTime=gcTimeStats.getAvgTime();

    if (gcTimeStats.getMinTime()>0f)
      minTime=gcTimeStats.getMinTime();

    if (gcTimeStats.getMaxTime()>0f)
      maxTime=gcTimeStats.getMaxTime();


    content.append("<tr>")
        .append("<th><b> Total Time </b></th>")
        .append("<td>"+DataFormatter.prettyTime(totalTime*1000f)+"</td>")
        .append("</tr><tr>")
        .append("<th><b> Avg Time </b></th>")
        .append("<td>" + DataFormatter.prettyTime(avgTime*1000f) + "</td>")
        .append("</tr><tr>")
        .append("<th><b> Std Dev Time </b></th>")
        .append("<td>"
            + Statistics.computeStdDev(gcTimeStats.getGcTimes(), Boolean.FALSE)
            + "</td>")
        .append("</tr><tr>")
        .append("<th><b> Min Time </b></th>")
        .append("<td>" + DataFormatter.prettyTime(minTime*1000f) + "</td>")
        .append("</tr><tr>")
        .append("<th><b> Max Time </b></th>")
        .append("<td>" + DataFormatter.prettyTime(maxTime*1000f) + "</td>")
        .append("</tr>");


    return content.toString();
  }

  /**
   * For G1, Shenandoah, Z and CMS logs, charts average pause time against average concurrent time;
   * other collectors yield "". Unlike the phase dispatchers, any G1 log qualifies here, multi-line
   * or not.
   */
  public static String gcAvgTimeJSON(GCAnalysisResult analysisResult) {
    try {
      JVMHeapStats jvmHeapStats = analysisResult.getJVMHeapStats();
      GCLog gcLog = analysisResult.getGcLog();

      if (gcLog.isG1GCLog() || gcLog.isShenandoahGCLog() || gcLog.isZGCLog() || gcLog.isCMSGCLog()) {
        GCTimeStats pauseGCTimeStats = jvmHeapStats.getGCStats().getPauseGCTimeStats();
        GCTimeStats concurrentGCTimeStats =  jvmHeapStats.getGCStats().getConcurrentGCTimeStats();
        return  avgGCTimeJSON(pauseGCTimeStats, concurrentGCTimeStats);
      }

    } catch (Exception e) {
      s_logger.error("Failed to build gcAvgTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Total-time counterpart of gcAvgTimeJSON, with the same collector check and the same pause and
   * concurrent sources.
   */
  public static String gcTotalTimeJSON(GCAnalysisResult analysisResult) {
    try {
      JVMHeapStats jvmHeapStats = analysisResult.getJVMHeapStats();
      GCLog gcLog = analysisResult.getGcLog();

      if (gcLog.isG1GCLog() || gcLog.isShenandoahGCLog() || gcLog.isZGCLog() ||  gcLog.isCMSGCLog()) {
        GCTimeStats pauseGCTimeStats = jvmHeapStats.getGCStats().getPauseGCTimeStats();
        GCTimeStats concurrentGCTimeStats =  jvmHeapStats.getGCStats().getConcurrentGCTimeStats();

        return totalGCTimeJSON(pauseGCTimeStats, concurrentGCTimeStats);
      }

    } catch (Exception e) {
      s_logger.error("Failed to build gcTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Emits two chart literals, "Pause GC Time" then "Concurrent GC Time", each holding the total
   * time of its stats. A value stays "0" unless that stats object has a non-empty time list. The
   * early return fires only when both arguments are null, and both are read afterwards, so chart
   * data is produced only when both are non-null and otherwise the catch returns "".
   */
  public static String totalGCTimeJSON(GCTimeStats pauseGCTimeStats, GCTimeStats concurrentGCTimeStats) {
    try {
      if (pauseGCTimeStats == null && concurrentGCTimeStats==null)
        return "";

      String stwTotalTime = "0";
      String concurrentTotalTime = "0";

      if ( pauseGCTimeStats.getGcTimes()!=null && pauseGCTimeStats.getGcTimes().size()>0)
        stwTotalTime =  DataFormatter.decimalFormatForGraph(pauseGCTimeStats.getTotalTime());

      if ( concurrentGCTimeStats.getGcTimes()!=null && concurrentGCTimeStats.getGcTimes().size()>0)
        concurrentTotalTime = DataFormatter.decimalFormatForGraph(concurrentGCTimeStats.getTotalTime());

      StringBuilder builder = new StringBuilder();
      builder.append("{" +
          "  y: " + stwTotalTime +
          ", legendText: \"" + "Pause GC Time" + "\"" +
          ", exploded: true" +
          ", label: \"" + "Pause GC Time" + "\"" +
          " },");

      builder.append("{" +
          "  y: " + concurrentTotalTime +
          ", legendText: \"" + "Concurrent GC Time" + "\"" +
          ", exploded: true" +
          ", label: \"" + "Concurrent GC Time" + "\"" +
          " },");

      return builder.toString();

    } catch (Exception e) {
      s_logger.error("Failed to build totalGCTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Same structure as totalGCTimeJSON but uses getAvgTime, with labels "Pause Time" and
   * "Concurrent Time"; a missing or empty time list leaves its slice at "0".
   */
  public static String avgGCTimeJSON(GCTimeStats pauseGCTimeStats, GCTimeStats concurrentGCTimeStats) {
    try {
      if (pauseGCTimeStats == null && concurrentGCTimeStats==null)
        return "";

      String stwAvgTime = "0";
      String concurrentAvgTime = "0";

      if ( pauseGCTimeStats.getGcTimes()!=null && pauseGCTimeStats.getGcTimes().size()>0)
        stwAvgTime =  DataFormatter.decimalFormatForGraph(pauseGCTimeStats.getAvgTime());

      if ( concurrentGCTimeStats.getGcTimes()!=null && concurrentGCTimeStats.getGcTimes().size()>0)
        concurrentAvgTime = DataFormatter.decimalFormatForGraph(concurrentGCTimeStats.getAvgTime());

      StringBuilder builder = new StringBuilder();
      builder.append("{" +
          "  y: " + stwAvgTime +
          ", legendText: \"" + "Pause Time" + "\"" +
          ", exploded: true" +
          ", label: \"" + "Pause Time" + "\"" +
          " },");

      builder.append("{" +
          "  y: " + concurrentAvgTime +
          ", legendText: \"" + "Concurrent Time" + "\"" +
          ", exploded: true" +
          ", label: \"" + "Concurrent Time" + "\"" +
          " },");

      return builder.toString();

    } catch (Exception e) {
      s_logger.error("Failed to build avgGCTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Passes the values of the heap's phase map to the collection overload; a missing analysis
   * result, heap stats or map is logged and gives "".
   */
  public static String phasesDetails(GCAnalysisResult analysisResult) {
    try {
      return phasesDetails(analysisResult.getJVMHeapStats().getPhasesStats().values());
    } catch (Exception e) {
      s_logger.error("Failed to build phasesDetails: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Builds the phase table header, with an empty corner cell and one column per phase (pause
   * phases get the stop icon), then appends the value rows from buildPhasesDetails. Both parts use
   * the same sorted list, which keeps header and value columns aligned.
   */
  public static String phasesDetails(Collection<GCTimeStats> gcPhasesTimeStats) {
    StringBuilder content = new StringBuilder();

    try {
      if (gcPhasesTimeStats==null)
        return "";

      // The parameter is replaced by its sorted copy before any output is written, so the header
      // and the value rows are built from the same order.
      gcPhasesTimeStats = sortGCTimeStats(gcPhasesTimeStats);
      Iterator<GCTimeStats> ite = gcPhasesTimeStats.iterator();

      content.append("<tr>")
          .append("<th></th>");
      for ( ; ite.hasNext(); ) {
        GCTimeStats gcTimeStats = ite.next();
        String phaseDisplayText = gcTimeStats.getGCPhase().getDisplayText()+ (gcTimeStats.getGCPhase().isSTWPhase() ?  " "+GCStatsHTMLBuilder.STW  : "");
        content.append("<th><b>"+phaseDisplayText+"</b></th>");
      }
      content.append("</tr>");

      content.append(buildPhasesDetails(gcPhasesTimeStats));

      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build phasesDetails: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * One literal per phase, in sortGCTimeStats order, with y set to the phase's total time and both
   * labels set to the phase display text; null or empty input gives "".
   */
  public static String gcPhasesTotalTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone) {
    try {
      if (gcTimeStatsAlone==null || gcTimeStatsAlone.size() == 0)
        return "";

      StringBuilder builder = new StringBuilder();
      GCTimeStats stats = null;
      gcTimeStatsAlone = sortGCTimeStats(gcTimeStatsAlone);
      Iterator<GCTimeStats> gcTimeStatsAloneIte = gcTimeStatsAlone.iterator();

      while (gcTimeStatsAloneIte.hasNext()) {
        stats = gcTimeStatsAloneIte.next();
        builder.append("{" +
            "  y: " + (DataFormatter.decimalFormatForGraph(stats.getTotalTime())) +
            ", legendText: \"" + stats.getGCPhase().getDisplayText() +"\""+
            ", exploded: true" +
            ", label: \""+stats.getGCPhase().getDisplayText() +"\""+
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build phasesTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Like gcPhasesTotalTimeJSON, but each phase's average time is normalized into tu before graph
   * formatting.
   */
  public static String gcPhasesAvgTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone, TimeUnitType tu) {
    try {
      if (gcTimeStatsAlone==null || gcTimeStatsAlone.size() == 0)
        return "";

      StringBuilder builder = new StringBuilder();
      GCTimeStats stats = null;

      gcTimeStatsAlone = sortGCTimeStats(gcTimeStatsAlone);
      Iterator<GCTimeStats> g1GCStatsAloneIte = gcTimeStatsAlone.iterator();

      while (g1GCStatsAloneIte.hasNext()) {
        stats = g1GCStatsAloneIte.next();
        builder.append("{" +
            "  y: " + (DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(stats.getAvgTime(), tu))) +
            ", legendText: \"" + stats.getGCPhase().getDisplayText() +"\""+
            ", exploded: true" +
            ", label: \""+stats.getGCPhase().getDisplayText() +"\""+
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build java9G1GCPhasesAvgTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Writes the value rows of the phase table: Total, Avg, Std Dev, Min, Max, an optional Interval
   * row, and Count. Each row starts a fresh iterator over the same collection, so the columns
   * follow the collection's order, which must match the header that phasesDetails already wrote.
   * Nothing is caught here; exceptions reach the caller's catch.
   */
  public static String buildPhasesDetails(Collection<GCTimeStats> gcPhasesTimeStats) {
    StringBuilder content = new StringBuilder();

    Iterator<GCTimeStats> ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Total Time "+GCStatsHTMLBuilder.PHASE_TOTAL_PAUSE_TIME+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>"+DataFormatter.prettyTime(gcTimeStats.getTotalTime()*1000f)+"</td>");
    }
    content.append("</tr>");


    ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Avg Time "+GCStatsHTMLBuilder.PHASE_AVG_TIME+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>"+DataFormatter.prettyTime(gcTimeStats.getAvgTime()*1000f)+"</td>");
    }
    content.append("</tr>");

    ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Std Dev Time </b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>" + Statistics.computeStdDev(gcTimeStats.getGcTimes(), Boolean.FALSE) + "</td>");
    }
    content.append("</tr>");

    ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Min Time "+GCStatsHTMLBuilder.MIN_TIME+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>"+DataFormatter.prettyTime(gcTimeStats.getMinTime()*1000f)+"</td>");
    }
    content.append("</tr>");

    ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Max Time "+GCStatsHTMLBuilder.MAX_TIME+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>"+DataFormatter.prettyTime(gcTimeStats.getMaxTime()*1000f)+"</td>");
    }
    content.append("</tr>");

    // The interval row is built separately because it may be dropped as a whole, see
    // buildAvgInterval.
    StringBuilder avgIntervalBuilder = buildAvgInterval(gcPhasesTimeStats);
    content.append(avgIntervalBuilder);

    ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Count "+GCStatsHTMLBuilder.PHASE_TOTAL_COUNT+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();

      content.append("<td>"+gcTimeStats.getCount()+"</td>");
    }
    content.append("</tr>");
    return content.toString();
  }

  /**
   * Builds the Interval Time row from each phase's precomputed interval text. If any phase lacks a
   * valid interval, an empty builder is returned and the whole row is left out, because a
   * half-filled row would have fewer cells than the header has columns.
   */
  private static StringBuilder buildAvgInterval(Collection<GCTimeStats> gcPhasesTimeStats) {
    StringBuilder content = new StringBuilder();

    Iterator<GCTimeStats> ite = gcPhasesTimeStats.iterator();
    content.append("<tr>")
        .append("<td><b>Interval Time "+GCStatsHTMLBuilder.PHASE_AVG_INTERVAL_TIME+"</b></td>");
    for ( ; ite.hasNext(); ) {
      GCTimeStats gcTimeStats = ite.next();
      if (!StringUtil.isValid(gcTimeStats.getAvgInterval()))
        return new StringBuilder() ;

      content.append("<td>"+gcTimeStats.getAvgInterval()+"</td>");
    }
    content.append("</tr>");
    return content;
  }

  /**
   * Builds a per-event Android table: one header row, then one row per event name with count,
   * total, average, std dev, min and max. The rows follow the map's key iteration order, not a
   * time-based sort.
   */
  public static String androidEventsDetails(GCLog gcLog, JVMHeapStats jvmHeapStats) {
    StringBuilder content = new StringBuilder();
    try {
      Map<String, GCTimeStats> phasesTimeStats = jvmHeapStats.getAndroidEventsStats();
      if (phasesTimeStats==null)
        return "";


      content.append("<tr>")
          .append("<th></th>");

      content.append("<th> <b>Count "+GCStatsHTMLBuilder.PHASE_TOTAL_COUNT+"</b></th>");
      content.append("<th> <b>Total Time "+GCStatsHTMLBuilder.PHASE_TOTAL_PAUSE_TIME+"</b></th>");
      content.append("<th> <b>Avg Time "+GCStatsHTMLBuilder.PHASE_AVG_TIME+"</b></th>");
      content.append("<th> <b>Sth Dev Time </b></th>");
      content.append("<th> <b>Min Time "+GCStatsHTMLBuilder.MIN_TIME+"</b></th>");
      content.append("<th> <b>Max Time "+GCStatsHTMLBuilder.MAX_TIME+"</b></th>");
      content.append("</tr>");

      Iterator<String> ite = phasesTimeStats.keySet().iterator();

      while (ite.hasNext()) {
        String name = ite.next();
        // A description for the event name is looked up, and the tooltip icon is added only when
        // that text is valid.
        String desc = AndroidGCEventType.computeDescription(name);
        String modDesc = "";

        if (StringUtil.isValid(desc)) {
          modDesc = FA_ICON_PREFIX+desc+FA_ICON_SUFFIX;
        }
        GCTimeStats timeStats = phasesTimeStats.get(name);
        // The event name is HTML-escaped because it is a map key read from the data;
        // String.valueOf turns a null key into the text "null" before escaping.
        content.append("<tr>")
          .append("<td> <b>" + escapeHtml(String.valueOf(name)) + " "+modDesc+"</b></td>")
          .append("<td>" + timeStats.getCount() + "</td>")
          .append("<td>" + DataFormatter.prettyTime(timeStats.getTotalTime()*1000f) + "</td>")
          .append("<td>" + DataFormatter.prettyTime(timeStats.getAvgTime()*1000f) + "</td>")
          .append("<td>" + Statistics.computeStdDev(timeStats.getGcTimes(), Boolean.FALSE) + "</td>")
          .append("<td>" + DataFormatter.prettyTime(timeStats.getMinTime()*1000f) + "</td>")
          .append("<td>" + DataFormatter.prettyTime(timeStats.getMaxTime()*1000f) + "</td>")
          .append("</tr>");
      }

      return content.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build shenandoahPhasesDetails: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Emits one total-time literal per Android event in key order. A null key is replaced by
   * "unclassified", and the stats are then fetched with that replacement, so a null key's entry is
   * read back under "unclassified".
   */
  public static String androidGCTotalTimeJSON(JVMHeapStats jvmHeapStats) {
    try {
      Map<String, GCTimeStats> phasesTimeStats = jvmHeapStats.getAndroidEventsStats();
      if (phasesTimeStats == null)
        return "";

      StringBuilder builder = new StringBuilder();

      Iterator<String> ite = phasesTimeStats.keySet().iterator();

      while (ite.hasNext()) {
        String gcType = ite.next();
        String gcTypeText = gcType != null ? gcType : "unclassified";

        GCTimeStats gcTimeStats = phasesTimeStats.get(gcTypeText);
        // The label is placed inside double-quoted JavaScript strings, so it is escaped with
        // escapeJsString rather than escapeHtml.
        String gcTypeLabel = escapeJsString(gcTypeText);
        builder.append("{" +
            "  y: " + (DataFormatter.decimalFormatForGraph(gcTimeStats.getTotalTime())) +
            ", legendText: \"" + gcTypeLabel + "\"" +
            ", exploded: true" +
            ", label: \"" + gcTypeLabel + "\"" +
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build androidGCTotalTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Emits average-time literals for Android events, computing total divided by count for each.
   * Unlike the G1 average chart, no time unit is applied before graph formatting.
   */
  public static String androidGCAvgTimeJSON(JVMHeapStats jvmHeapStats) {
    try {
      Map<String, GCTimeStats> statTimeStats = jvmHeapStats.getAndroidEventsStats();
      if (statTimeStats == null)
        return "";

      StringBuilder builder = new StringBuilder();
      Iterator<String> ite = statTimeStats.keySet().iterator();

      while (ite.hasNext()) {
        String gcType = ite.next();
        String gcTypeText = gcType != null ? gcType : "unclassified";

        GCTimeStats gcTimeStats = statTimeStats.get(gcTypeText);
        float avgTime = gcTimeStats.getTotalTime()/gcTimeStats.getCount();
        String decimalAvgTime = DataFormatter.decimalFormatForGraph(avgTime);
        String gcTypeLabel = escapeJsString(gcTypeText);
        builder.append("{" +
            "  y: " + decimalAvgTime +
            ", legendText: \"" + gcTypeLabel + "\"" +
            ", exploded: true" +
            ", label: \"" + gcTypeLabel + "\"" +
            " },");
      }

      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build g1GCAvgTimeJSON: "+ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Escapes the five HTML-significant characters so a map key can be placed in table cell text.
   * '&' is handled per character here, so an input that is already escaped (such as "&lt;")
   * becomes "&amp;lt;". A null argument throws NullPointerException, which is why the caller wraps
   * the key in String.valueOf first.
   */
  private static String escapeHtml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        // Any other character, including non-ASCII text, is copied unchanged.
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJsString(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
