/*
 * Builds the HTML fragments, CanvasJS chart scripts and JSON data points for a GC metrics landing
 * page and a per-JVM metrics table. The landing flow starts with buildAppsJSON, which averages
 * each application's throughput over the last 30 minutes into at most one JSON series per
 * application. buildM3AppHTMLDivs then writes a box per application whose chart container id is
 * the application name, and buildAppJS writes a load-time chart script aimed at that same id. The
 * table flow writes one row per JVM and an empty chart per metric whose window variable name
 * equals a key it adds to the caller's dataPoints object, followed by page links. Methods that
 * catch exceptions log them and return what they had built so far, or an empty result.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3LandingPageHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);

    /**
     * Returns the landing page boxes, two per flex row, and the no-data block when the map is null
     * or empty. An application whose list is empty still gets a box, showing the no-metrics note
     * instead of a chart.
     */
    public static String buildM3AppHTMLDivs(Map<String, List<String>> appMetricsJSON) {

        StringBuilder builder = new StringBuilder();
        try {

            if(appMetricsJSON == null || appMetricsJSON.isEmpty()) {
                return builder.append("<div class=\"no-data-found\">")
                        .append("<img style=\"width: 180px;\" src=\"assets/yc-images/no-problems.svg\" alt=\"No Problems\"><h3>No Metrics Found</h3>")
                        .append("</div>")
                        .toString();
            }

            int count = 0;
            // The first row is opened here, so the loop opens a further row only when count is a
            // nonzero even number, which is when the previous row has just been closed.
            builder.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");

            // two application boxes per row
            for(Map.Entry<String,List<String>> apps : appMetricsJSON.entrySet()) {
                if(count != 0 && count % 2 == 0) {
                    builder.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");
                }
                // The container id is the escaped application name, which is the id buildJS passes
                // to CanvasJS.Chart. The link parameter is URL-encoded first and then HTML-escaped
                // because it sits inside an attribute.
                builder.append("<div class=\"app-box app-box-50-d app-box-100-m app-box-100-t jc-between flex-dir\">")
                        .append("<h3 class=\"app-name\"><i class=\"fa fa-list-ul\" aria-hidden=\"true\"></i> <a href=\"yc-dashboard-m3-app.jsp?app="+escapeHtml(URLEncoder.encode(apps.getKey(), "UTF-8"))+"\" class=\"appName\">"+escapeHtml(apps.getKey())+"</a> GC Throughput</h3>")
                        .append("<div class=\"box box-50-d box-100-t box-100-m box-w-icon box-w-graph padding-m\">")
                        .append("<div class=\"chart-container chart-doughnut-container\" id=\""+escapeHtml(apps.getKey())+"\">"+(apps.getValue().size() == 0 ? "<h4 class=\"app-noData\">No metrics found in last 30 minutes</h4>" : "")+"</div>")
                        .append("</div>")
                        .append("</div>");
                // Closes a row after every second box, or after the final box when the count is
                // odd. With three applications, the row closes after the second box, a new row
                // opens, and the size == count branch closes it after the third.
                if(++ count != 0 && count % 2 == 0) {
                    builder.append("</div>");
                } else if(appMetricsJSON.size() == count) {
                    builder.append("</div>");
                }
            }
        } catch(Exception e) {
            // Because URLEncoder.encode declares a checked exception, this catch is required; on
            // any failure the partly written markup is returned.
            s_logger.error("Failed to build Application HTML divs: "+ ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Maps each application to a list holding its averaged throughput JSON for today's last 30
     * minutes, or to an empty list when there is nothing to show. An exception part way through
     * leaves the map holding only the applications done so far.
     */
    public static Map<String, List<String>> buildAppsJSON() {

        Map<String, List<String>> appsJSON = new HashMap<>();
        try {

            String startDate = BundleUploadServlet.getTimeStamp();
            String[] startDateTime = startDate.split("T");
            // The timestamp must have the date before a 'T' and a time whose fields are separated
            // by '-', which is turned back into ':' so LocalTime can parse it.
            LocalTime currentTime = LocalTime.parse(startDateTime[1].replace("-",":"));
            LocalTime thirtyMinTime = currentTime.minusMinutes(30);
            // LocalTime wraps at midnight, so at 00:10 the subtraction gives 23:40, which is after
            // 00:10 and triggers the clamp.
            if(thirtyMinTime.isAfter(currentTime)) {
                // only today's data is read, so the window starts no earlier than midnight
                thirtyMinTime = LocalTime.MIN;
            }

            // The same date is passed as both start and end, so only today's throughput is read.
            Map<String, List<String>> tpByApps = M3MetricsReader.getThroughPutByApp(startDateTime[0], startDateTime[0]);

            for(Map.Entry<String,List<String>> tpByApp : tpByApps.entrySet()) {

                List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(tpByApp.getValue());
                List<String> appJSON  = new ArrayList<>();
                List<List<String>> allFilteredTP = new ArrayList<>();
                for(Map<String, List<String>> tpMetric : tpMetrics ) {
                    // The start bound is rebuilt in the same date-T-dashed-time form as startDate.
                    // LocalTime.toString omits seconds when they are zero, so midnight becomes
                    // 00-00.
                    List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric,
                            startDateTime[0]+"T"+thirtyMinTime.toString().replace(":","-"), startDate);
                    if(filteredMetrics != null && filteredMetrics.size() != 0) {
                        allFilteredTP.add(filteredMetrics);
                    }
                }
                // Every filtered series of the application is merged into one averaged series
                // before it is turned into JSON.
                List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
                String JSON = M3MetricsReader.buildJSON(averageThroughPut);
                // An invalid JSON string is not added, so the application keeps an empty list and
                // is rendered as having no metrics.
                if(StringUtil.isValid(JSON)) {
                    appJSON.add(JSON);
                }

                appsJSON.put(tpByApp.getKey(), appJSON);
            }
        } catch(Exception e) {
            s_logger.error("Failed to build Application JSON map: "+ExceptionUtil.getDetails(e));
        }
        return appsJSON;
    }

    /**
     * Each entry has the form key=value. Values are grouped by key in a TreeMap, so the output
     * follows the keys' string order, and each key gets a single average. A malformed value makes
     * Double.valueOf throw to the caller.
     */
    public static List<String> avgThroughPutApp(List<List<String>> allFilteredTP) {
        List<String> averageThroughPut = new ArrayList<>();
        Map<String, List<String>> arrangedThroughput = new TreeMap<>();
        for(List<String> filteredTP : allFilteredTP) {
            for(String tp : filteredTP) {
                // An entry without '=' has no index 1 and throws ArrayIndexOutOfBoundsException.
                String[] tpMetric = tp.split("=");
                if(arrangedThroughput.get(tpMetric[0]) == null ) {
                    arrangedThroughput.put(tpMetric[0], new ArrayList<>());
                }
                arrangedThroughput.get(tpMetric[0]).add(tpMetric[1]);
            }
        }

        for(Map.Entry<String, List<String>> avgTPs : arrangedThroughput.entrySet()) {
            double throughPutTotal = 0;
            for(String throughPutValue : avgTPs.getValue()) {
                // "null" values add nothing to the total but still count in the divisor, so 98,
                // null and 96 give 194 / 3, about 64.67.
                if(throughPutValue.equals("null")) continue;
                throughPutTotal += Double.valueOf(throughPutValue);
            }
            // A key whose values sum to zero, including all-"null" keys, is left out of the result
            // entirely.
            if(throughPutTotal != 0)  {
                throughPutTotal = throughPutTotal /avgTPs.getValue().size();
                averageThroughPut.add(avgTPs.getKey()+"="+throughPutTotal);
            }
        }
        return averageThroughPut;
    }

    /**
     * Joins one chart script per application that has JSON. A null map throws inside the try, so
     * an empty string is returned.
     */
    public static String buildAppJS(Map<String, List<String>> appMetricsJSON) {

        StringBuilder builder = new StringBuilder();
        try {
            for(Map.Entry<String,List<String>> apps : appMetricsJSON.entrySet()) {
                // This skip matches buildM3AppHTMLDivs, which draws no chart container for an
                // empty list.
                if(apps.getValue() == null || apps.getValue().size() == 0) continue;
                builder.append(buildJS(apps.getKey(), apps.getValue()));
            }
        } catch(Exception e) {
            s_logger.error("Failed to build Application canvasJS: "+ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Averages the filtered GC throughput of every response into one series per key and converts
     * it with buildJSONArray. Any failure, including a null map, is logged and an empty JSONArray
     * is returned.
     */
    public static JSONArray buildThroughPutAvgDataPoints(Map<String, M3ReportResponse> gcMetricsResponses, DateFormat dateFormat) {

        try {
            Map<String, List<String>> avgThroughPuts = new TreeMap<>();
            List<String> avgThroughPut = new ArrayList<>();
            for(Map.Entry<String, M3ReportResponse> response : gcMetricsResponses.entrySet()) {
                // Grouping by key across all responses means several JVMs reporting the same key
                // are averaged together.
                for(String metric : response.getValue().getFilteredGCThroughputMetrics()) {
                    String[] metrics = metric.split("=");
                    if(avgThroughPuts.get(metrics[0]) == null ) {
                        avgThroughPuts.put(metrics[0], new ArrayList<>());
                    }
                    avgThroughPuts.get(metrics[0]).add(metrics[1]);
                }
            }

            for(Map.Entry<String, List<String>> avgThroughput : avgThroughPuts.entrySet()) {
                double throughPutTotal = 0;
                for(String throughPutValue : avgThroughput.getValue()) {
                    if(throughPutValue.equals("null")) continue;
                    throughPutTotal += Double.valueOf(throughPutValue);
                }
                // The same rules as avgThroughPutApp apply: "null" counts in the divisor, and keys
                // that sum to zero are dropped.
                if(throughPutTotal != 0)  {
                    throughPutTotal = throughPutTotal /avgThroughput.getValue().size();
                    avgThroughPut.add(avgThroughput.getKey()+"="+throughPutTotal);
                }
            }

            return M3MetricsReader.buildJSONArray(avgThroughPut, false, dateFormat);
        } catch (Exception e) {
            s_logger.error("Failed to build M3 average throughPut: "+ ExceptionUtil.getDetails(e));
        }
        return new JSONArray();
    }


    /**
     * Writes a script that builds and renders a line chart once the window has loaded. The page
     * must define colorset, chart_global_font_family and chart_label_font_color.
     */
    public static StringBuilder buildJS(String appName, List<String> jsonList) {

        StringBuilder builder = new StringBuilder();
        // JSONObject.quote makes the application name a valid JavaScript string literal for the
        // container id.
        builder.append("window.addEventListener(\"load\", function() {\n" +
                "CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n" +
                "var chart = new CanvasJS.Chart("+JSONObject.quote(appName)+",\n" +
                " {colorSet: \"colorset-portfolio\",\n" +
                "animationEnabled: true,\n" +
                "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n" +
                "toolTip: {content: \"{label} : {y}%\"},\n" +
                "axisX:{labelFontWeight: \"bold\",\n" +
                "valueFormatString: \"hh:mm:ss\", \n" +
                "gridThickness: 0.1,\n" +
                "lineColor : \"grey\",\n" +
                "gridColor : \"grey\",\n" +
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color },\n" +
                "axisY: {gridThickness: 0.1,\n" +
                "gridColor : \"grey\",\n" +
                "lineThickness : 0.2,\n" +
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color,\n" +
                "labelFontWeight: \"bold\"},\n" +
                "data: [");

        // Each JSON string is placed as is between the dataPoints brackets, so it must already be
        // a comma-separated list of point objects. Each series is followed by a comma.
        for(String json : jsonList) {
            builder.append("{type: \"line\",\n" +
                    "markerSize: 0,\n" +
                    "fillOpacity: .9,\n" +
                    "dataPoints: ["+json+"]\n"+
                    "},");
        }
        // The x axis is pinned to the first and last points of the first series. This relies on
        // that series having at least one point. The false argument skips the redraw on the first
        // set call, so only the second call redraws the chart.
        builder.append("]\n});\n" +
                "chart.render();\n" +
                "chart.axisX[0].set(\"minimum\", chart.options.data[0].dataPoints[0].x, false); \n" +
                "chart.axisX[0].set(\"maximum\", chart.options.data[0].dataPoints[chart.options.data[0].dataPoints.length - 1].x);\n" +
                "}, false);\n");
        return builder;
    }

    /**
     * Declares a chart with one empty series and stores it on window under "chart" plus appName. A
     * later page script can then find the chart by that name and fill its dataPoints.
     */
    public static StringBuilder buildDynamicJS(String appName, String chartType) {

        StringBuilder builder = new StringBuilder();
        // chartType goes into the script unquoted and unescaped. Scatter charts keep their default
        // markers, because markerSize 0 would hide every point. The toolTip variable is the one
        // declared by buildAppMetricsTable.
        builder.append("<script>window[" + JSONObject.quote("chart" + appName) + "] = new CanvasJS.Chart("+JSONObject.quote(appName)+",\n" +
                " {colorSet: \"colorset-portfolio\",\n" +
                "animationEnabled: true,\n" +
                "toolTip: toolTip,\n" +
                "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n" +
                "axisX:{labelFontWeight: \"bold\",\n" +
                "gridThickness: 0.1,\n" +
                "gridColor : \"grey\",\n" +
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color,labelAngle: 0,crosshair:" +
                " {enabled: true,snapToDataPoint: true," +
                "valueFormatString: \"HH:mm\"} },\n" +
                "axisY: {gridThickness: 0.1,\n" +
                "gridColor : \"grey\",\n" +
                "lineThickness : 0.2,\n" +
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color,\n" +
                "labelFontWeight: \"bold\"},\n" +
                "data: [{type: \""+chartType+"\",\n" +
                "fillOpacity: .9,\n"+
                (chartType.equals("scatter")?"":"markerSize: 0,\n") +
                "color: \"#72C02C\",\n"+
                "dataPoints: []\n"+
                "}]\n});\n" +
                "</script>");
        return builder;
    }

    /**
     * Writes the average throughput chart for the element with id throughputChart, with one empty
     * line series. It assigns the chart to a page-level variable named chart.
     */
    public static String buildThroughPutJS() {

        StringBuilder builder = new StringBuilder();
        builder.append("<script>")
                .append("CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n" +
                "var chart = new CanvasJS.Chart(\"throughputChart\",\n" +
                "{colorSet: \"colorset-portfolio\",\n" +
                "title:{text: \"Average ThroughPut %\"},axisX:{labelFontWeight: \"bold\",\n" +
                "gridThickness: 0.1,\n" +
                "lineColor : \"grey\",\n" +
                "gridColor : \"grey\",\n"+
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color,labelAngle: 0,crosshair:" +
                " {enabled: true,snapToDataPoint: true," +
                "valueFormatString: \"HH:mm\"} },\n" +
                "axisY: {gridThickness: 0.1,\n" +
                "gridColor : \"grey\",\n" +
                "lineThickness : 0.2,\n" +
                "labelFontFamily: chart_global_font_family,\n" +
                "labelFontColor: chart_label_font_color,\n" +
                "labelFontWeight: \"bold\"},\n" +
                "toolTip: {shared: true, content:\"{label}: {y}%\"},\n" +
                "legend: {cursor: \"pointer\",verticalAlign: \"top\",horizontalAlign: \"center\",dockInsidePlotArea: true,},\n"+
                "data: [")
                .append("{type:\"line\", markerSize: 0,dataPoints: []},\n");
        builder.append("]});\n</script>");
        return builder.toString();
    }

    /**
     * Writes the four-column JVM table and adds each chart's data to dataPoints, which the caller
     * owns and reads afterwards. A null map returns the header and a no-metrics row, without the
     * closing tags or pagination.
     */
    public static String buildAppMetricsTable(Map<String, M3ReportResponse> responses, JSONObject dataPoints, int pageNo, int totalJVMCount, int limit) {
        StringBuilder builder = new StringBuilder();
        try {
            // Declares the toolTip variable that every chart from buildDynamicJS refers to, so
            // this script must appear before those charts.
            builder.append(" <script> var toolTip = {shared: true, content:\"{legendText}\"};\n" +
                            " var charts = []; </script>\n")
                    .append("<table class=\"cmn-table\"><thead>")
                    .append("<tr>")
                    .append("<th class=\"heading\">").append("JVMs")
                    .append("<a class=\"info\"></a>").append("<span class=\"tooltip\">Displays the IP address and the process Id of the JVM that is monitored.</span>").append("</th>")
                    .append("<th class=\"heading\">").append("GC ThroughPut (%)").append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">GC Throughput indicates the amount of time application spends in processing actual customer " +
                            "transactions vs amount of time it spends in processing garbage collection activity. If application's GC throughput is 98%, it indicates " +
                            "application is spending 98% of its time in processing customer activity and only remainder 2% in processing garbage collection activity. " +
                            "One should always target for higher GC throughput percentage for better performance..</span>").append("</th>")
                    .append("<th class=\"heading\">").append("GC Pause Time (ms)").append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">Indicates the amount of time paused due to garbage collection activity.</span>").append("</th>")
                    .append("<th class=\"heading\">").append("Object Creation Rate").append("<a class=\"info\"></a>")
                    .append("<span class=\"tooltip\">Amount of objects created by the application in a unit of time.</span>").append("</th>")
                    .append("</tr></thead><tbody>");
            if(responses == null)  return builder.append("<tr><td colspan=\"4\">No Metrics Found</td></tr>").toString();

            for(Map.Entry<String, M3ReportResponse> response : responses.entrySet()) {

                // A JVM whose three metric sets are all empty gets no row.
                if((response.getValue().getGCThroughputJSON().length() == 0) && (response.getValue().getGCPauseTimeJSON().length() == 0)
                        && (response.getValue().getGCCreationRateJSON().length() == 0))
                    continue;

                // The key is quoted for JavaScript and then HTML-escaped. The browser decodes the
                // &quot; entities before it runs onclick, so the string literal stays intact.
                builder.append("<tr>")
                        .append("<td>").append("<p class=\"m3-actions\" onclick=\"m3Actions("+escapeHtml(JSONObject.quote(response.getKey().trim()))+")\"> "+escapeHtml(response.getKey())+"</p>").append("</td>")
                        .append("<td>");
                if(response.getValue().getGCThroughputJSON().length() == 0) {
                    builder.append("-");
                } else {
                    // The chart id is the part of the key after the first '-', trimmed; a key such
                    // as "host - 123" gives 123. A key with no '-' throws, and the partly written
                    // table is returned.
                    builder.append("<div class=\"m3AppChart\" id='"+escapeHtml("ThroughPut"+response.getKey().split("-")[1].trim())+"'></div>")
                            .append(buildDynamicJS("ThroughPut"+response.getKey().split("-")[1].trim(), "line"));
                    // The key "chart" plus the div id is the window variable name buildDynamicJS
                    // uses, which is how the chart and its data are paired.
                    dataPoints.put("chartThroughPut"+response.getKey().split("-")[1].trim(), response.getValue().getGCThroughputJSON());
                }
                builder.append("</td>").append("<td>");
                if(response.getValue().getGCPauseTimeJSON().length() == 0) {
                    builder.append("-");
                } else {
                    builder.append("<div class=\"m3AppChart\" id='"+ escapeHtml("pt"+ response.getKey().split("-")[1].trim()) +"'></div>")
                            .append(buildDynamicJS("pt"+ response.getKey().split("-")[1].trim(), "scatter"));
                    dataPoints.put("chartpt"+response.getKey().split("-")[1].trim(), response.getValue().getGCPauseTimeJSON());
                }
                builder.append("</td>").append("<td>");
                if(response.getValue().getGCCreationRateJSON().length() == 0) {
                    builder.append("-");
                } else {
                    builder.append("<div class=\"m3AppChart\" id='"+ escapeHtml("ocr"+ response.getKey().split("-")[1].trim()) +"'></div>")
                            .append(buildDynamicJS("ocr"+ response.getKey().split("-")[1].trim(), "splineArea"));
                    dataPoints.put("chartocr"+response.getKey().split("-")[1].trim(), response.getValue().getGCCreationRateJSON());
                }
                builder.append("</td>").append("</tr>");
            }
            // The header uses only th cells, so when no td has been written no JVM produced a row.
            builder.append(!builder.toString().contains("<td>")?"<tr><td colspan=\"4\">No Metrics Found</td></tr>":"");
            builder.append("</tbody></table>");
            builder.append(buildPagination(totalJVMCount, limit, pageNo));

        } catch(Exception e) {
            s_logger.error("Failed to build M3 Apps HTML table: "+ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Writes prev, numbered and next links when there are more JVMs than one page holds. pageNo is
     * 1-based, and counter is 0-based.
     */
    public static StringBuilder buildPagination(int totalJVMCount, int limit, int pageNo) {

        StringBuilder builder = new StringBuilder();
        if(totalJVMCount > limit) {
            // The index of the last page: 25 JVMs with a limit of 10 give 2. The loop runs up to
            // and including linkEnd, which gives 3 links in this case.
            int links = totalJVMCount > 0 ? (int) Math.ceil((double) totalJVMCount / limit) - 1 : 0;
            int linkStart = 0, linkEnd= 0;
            // show a window of at most ten page links around the current page
            if(links <= 10) {
                linkStart = 0;
                linkEnd = links;
            } else if(pageNo <= 5) {
                linkStart = 0;
                linkEnd = 9;
                if(linkEnd > links) linkEnd = links;
            } else if(pageNo > 5 && pageNo < links - 4) {
                linkStart = pageNo - 5;
                linkEnd = pageNo + 4;
            }else if(pageNo >= links - 4) {
                linkStart = links - 9;
                linkEnd = links;
            }

            // Prev has no handler on page 1.
            builder.append("<div class=\"pagination\">")
                    .append("<span class=\"page prev\" "+(pageNo == 1 ? "": "onclick=\"loadPrevPage()\"")+"> << </span>");
            for(int counter = linkStart; counter <= linkEnd; counter++)
                builder.append("<span class=\"page"+ (counter == pageNo - 1 ? " active" : "")+"\" onclick=\"loadTable("+(counter+1)+")\">")
                        .append(counter+1)
                        .append("</span>");

            // pageNo greater than links means the last page: with 25 JVMs and a limit of 10, links
            // is 2, and page 3 gets no next handler.
            builder.append("<span class=\"page next\" "+(pageNo > links ? "": "onclick=\"loadNextPage()\"")+"> >> </span>")
                    .append("</div>");
        }
        return builder;
    }

    /**
     * Formats the time the given number of minutes before now. A negative count gives a time in
     * the future, and a null isDatePicker throws on unboxing.
     */
    public static String getTimeStamp(int minutes, Boolean isDatePicker) {
        // SimpleDateFormat uses the JVM default time zone. The non-picker form is the date, a
        // literal T and a dash-separated time, the shape buildAppsJSON parses.
        SimpleDateFormat formatter = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss"
                : "yyyy-MM-dd'T'HH-mm-ss");
        // minutes * 60 * 1000L is long arithmetic, so large ranges do not overflow.
        Date date = new Date(new Date().getTime() - minutes * 60 * 1000L);
        return formatter.format(date);
    }

    /**
     * Replaces the five characters that matter in HTML text and quoted attributes and leaves every
     * other character unchanged.
     */
    private static String escapeHtml(String text) {
        // A null input gives null, which string concatenation writes as the text "null".
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
