/*
 * Builds time-filter choices for a GC analysis report from the parsed log's JVM duration and its
 * first and last timestamps. build rejects a missing log or one lasting 30 minutes or less, then
 * fills a new options object with three look-back spans and one start-to-end range.
 * buildTimeFilterDropdown turns the look-back spans into HTML list items whose links call apply
 * with the span text.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeFilterUIOptions;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Pair;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFilterUIOptionsBuilder {

  public final static int TOTAL_OPTIONS = 3;

  private final static Logger s_logger = LogManager.getLogger(TimeFilterUIOptionsBuilder.class);

  private TimeFilterUIOptions timeFilterUIOptions = null;

  public TimeFilterUIOptions build(GCAnalysisResult result) {

    if (result == null || result.getGcLog() == null) {
      return null;
    }

    GCLog gcLog = result.getGcLog();
    long floatms = gcLog.getRawJVMDuration();
    // Time filter is offered only for logs spanning more than 30 minutes
    if (floatms <= 30 * 60 * 1000) {
      return null;
    }

    TimeFilterUIOptions timeFilterUIOptions = new TimeFilterUIOptions();

    // Each helper catches and logs its own failure, so a partly filled options object can still be
    // returned.
    buildBeforeEndTimeOptions(floatms, timeFilterUIOptions);
    buildStartEndTimeOption(gcLog, timeFilterUIOptions);

    return timeFilterUIOptions;
  }

  public String buildTimeFilterDropdown(GCAnalysisResult result) {
    StringBuilder builder = new StringBuilder();
    try {
      TimeFilterUIOptions timeFilterUIOptions = build(result);
      if (timeFilterUIOptions == null) {
        // Null here means there is no dropdown; if an exception occurs, the items appended up to
        // that point are returned instead.
        return null;
      }
      List<TimeFilterInput> beforeEndTimeOption = timeFilterUIOptions.getBeforeEndTimeOptions();
      for (TimeFilterInput t1 : beforeEndTimeOption) {
        String timeFormat = t1.getTimePeriod() + " " + t1.getTimeUnit().toString();
        builder.append(
            "<li><a id=\"lastTime\" class=\"selectedTime\" href=\"#\" onclick=\"apply('" + timeFormat
                + "');\">Last " + timeFormat + "</a></li>");
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildTimeFilterDropdown: " + ExceptionUtil.getDetails(e));
    }
    return builder.toString();
  }

  protected static void buildBeforeEndTimeOptions(long floatms, TimeFilterUIOptions uiOptions) {
    try {
      // The base step is a quarter of the duration, which roundTo turns into a count and a unit.
      Pair<Integer, TimeUnitType> result = DataFormatter.roundTo(floatms / 4);
      Integer interval = result.el0;
      Integer dataPoint = 0;
      for (int counter = 0; counter < TOTAL_OPTIONS; counter++) {
        // Options are multiples of the first count: a count of 2 gives 2, 4 and 6, all in the same
        // unit.
        dataPoint = (counter == 0) ? result.el0 : (dataPoint + interval);
        uiOptions.addBeforeEndTimeOption(new TimeFilterInput(dataPoint, result.el1));
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildBeforeEndTimeOptions: " + ExceptionUtil.getDetails(e));
    }
  }

  protected static void buildStartEndTimeOption(GCLog gcLog, TimeFilterUIOptions uiOptions) {
    try {
      // If either timestamp object is null, the exception is caught below and logged, and the
      // start-end option is left unset.
      Calendar startTime = gcLog.getStartTimeStamp().getWhen();
      Calendar endTime = gcLog.getEndTimeStamp().getWhen();
      TimeFilterInput startEndTimeOption = new TimeFilterInput(startTime, endTime);
      uiOptions.setStartEndTimeOption(startEndTimeOption);
    } catch (Exception e) {
      s_logger.error("Failed to buildStartEndTime: " + ExceptionUtil.getDetails(e));
    }
  }
}
