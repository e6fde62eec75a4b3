/*
 * Builds the graph images for the API as JFreeChart XYPlots. Each public method supplies a
 * function that takes one value from a GCEvent, and buildPlot turns the log's events into a single
 * time series against a date axis formatted with the caller's pattern and offset. Events with no
 * time or no value are left out rather than drawn as zero.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCTime;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Function;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The API's graph images: the same series the report page draws with CanvasJS (heap after and before GC in MB, GC
 * and pause durations in seconds), one point per event, against time.
 */
public class JFreeChartBuilder {

    public static XYPlot toHeapUsageAfterGCXYPlot(GCAnalysisResult result, String jfreeDatePattern, String tzOffset, Color color) {
        // Uses the end size of the event, while the before-GC plot uses the start size.
        return buildPlot(result, "Heap after GC", "Heap (MB)", e -> mb(e.getOverallSize(), false), jfreeDatePattern, tzOffset, color);
    }

    public static XYPlot toHeapUsageBeforeGCXYPlot(GCAnalysisResult result, String jfreeDatePattern, String tzOffset, Color color) {
        return buildPlot(result, "Heap before GC", "Heap (MB)", e -> mb(e.getOverallSize(), true), jfreeDatePattern, tzOffset, color);
    }

    public static XYPlot buildGCDurationXYPlot(GCAnalysisResult result, String jfreeDatePattern, String tzOffset, Color color) {
        // Plots the real time of each event; events without GC time are skipped.
        return buildPlot(result, "GC Duration", "Duration (secs)", e -> e.getGcTime() == null ? null : (double) e.getGcTime().getRealTime(),
                jfreeDatePattern, tzOffset, color);
    }

    public static XYPlot buildGCPauseDurationXYPlot(GCAnalysisResult result, String jfreeDatePattern, String tzOffset, Color color) {
        // Plots the stop-the-world time and skips events where it is missing.
        return buildPlot(result, "GC Pause Duration", "Pause (secs)", e -> {
            GCTime time = e.getGcTime();
            return time == null || time.getSTWTime() == null ? null : (double) time.getSTWTime();
        }, jfreeDatePattern, tzOffset, color);
    }

    /**
     * Divides the chosen size by 1024 for the MB axis, e.g. 524288 gives 512.0; a missing size
     * gives null, and that point is skipped.
     */
    private static Double mb(EventHeapSize size, boolean isStart) {
        Long kb = size == null ? null : isStart ? size.getStartHeapSize() : size.getEndHeapSize();
        return kb == null ? null : kb / 1024d;
    }

    private static XYPlot buildPlot(GCAnalysisResult result, String seriesName, String valueLabel, Function<GCEvent, Double> value,
            String jfreeDatePattern, String tzOffset, Color color) {
        TimeSeries series = new TimeSeries(seriesName);
        for (GCEvent gcEvent : result.getGcLog().getGcEvents()) {
            Double y = gcEvent.getWhen() == null ? null : value.apply(gcEvent);
            if (y != null) {
                // addOrUpdate replaces a point with the same millisecond, so of two events in one
                // millisecond only the later value is drawn.
                series.addOrUpdate(new FixedMillisecond(gcEvent.getWhen().getTimeInMillis()), y);
            }
        }
        DateAxis timeAxis = new DateAxis("Time");
        SimpleDateFormat format = new SimpleDateFormat(jfreeDatePattern);
        if (tzOffset != null && !tzOffset.trim().isEmpty()) {
            // "UTC+05:30" becomes "GMT+05:30", which TimeZone understands; a blank offset leaves
            // the JVM default zone.
            format.setTimeZone(TimeZone.getTimeZone(tzOffset.trim().replace("UTC", "GMT")));
        }
        timeAxis.setDateFormatOverride(format);
        // Draws both the lines and a marker at each point.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        // Index 0 is the only series in the collection.
        renderer.setSeriesPaint(0, color);
        return new XYPlot(new TimeSeriesCollection(series), timeAxis, new NumberAxis(valueLabel), renderer);
    }
}
