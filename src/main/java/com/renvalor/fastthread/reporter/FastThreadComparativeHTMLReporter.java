/*
 * Holds two HTML fragments that wrap a CanvasJS chart comparing thread counts per thread state. A
 * caller writes the start fragment, then the chart's data-series objects, then the end fragment.
 * The class adds nothing else to its base reporter.
 */
package com.renvalor.fastthread.reporter;

@SuppressWarnings("Duplicates")
public class FastThreadComparativeHTMLReporter extends BaseFastThreadComparativeReporter {
    /**
     * Ends inside an open data array, so the text written after it must be comma-separated series
     * objects. The chart is built in window.onload, so the library script loaded by the end
     * fragment is already present when the chart is created.
     */
    public static final String THREAD_COMPARISON_GRAPH_START = "	<script type=\"text/javascript\"> \n" +
            "	window.onload = function () { \n" +
            "		var chart = new CanvasJS.Chart(\"threadCountComparisonChartContainer\", \n" +
            "		{ \n" +
            "			theme: \"theme3\", \n" +
            "                        animationEnabled: true, \n" +
            "			title:{ \n" +
            "				text: \"Thread Count Comparison\", \n" +
            "				fontSize: 30 \n" +
            "			}, \n" +
            "			toolTip: { \n" +
            "				shared: true \n" +
            "			}, \n" +
            "			axisX:{ \n" +
            "				title: \"Thread States\" \n" +
            "			}, \n" +
            " \n" +
            "			axisY: { \n" +
            "				title: \"Thread Count\" \n" +
            "			}, \n" +
            "			axisY2: { \n" +
            "				title: \"million barrels/day\" \n" +
            "			}, \n" +
            " \n" +
            "			legend:{ \n" +
            "				verticalAlign: \"top\", \n" +
            "				horizontalAlign: \"center\" \n" +
            "			}, \n" +
            "			data: [  \n";

    /**
     * Closes the data array and the chart options, and adds a legend click handler that flips a
     * series' visibility and re-renders. It then writes the div whose id must match the one passed
     * to the chart constructor in the start fragment.
     */
    public static final String THREAD_COMPARISON_GRAPH_END = "			 \n" +
            "			], \n" +
            "          legend:{ \n" +
            "            cursor:\"pointer\", \n" +
            "            itemclick: function(e){ \n" +
            "              if (typeof(e.dataSeries.visible) === \"undefined\" || e.dataSeries.visible) { \n" +
            "              	e.dataSeries.visible = false; \n" +
            "              } \n" +
            "              else { \n" +
            "                e.dataSeries.visible = true; \n" +
            "              } \n" +
            "            	chart.render(); \n" +
            "            } \n" +
            "          }, \n" +
            "        }); \n" +
            " \n" +
            "chart.render(); \n" +
            "} \n" +
            "</script> \n" +
            "<script type=\"text/javascript\" src=\"assets/canvasjs-1.6.0/canvasjs.min.js\"></script> \n" +
            "	<div id=\"threadCountComparisonChartContainer\" style=\"height: 300px; width: 100%;\"> \n" +
            "	</div> \n" ;

}
