/*
 * Reads the M3 metric text files that M3MetricsWriter writes and turns them into chart data for a
 * time range. getAllFilePaths and getThroughPutByApp group file paths under a key taken from '-'
 * separated tokens of each file name. buildMetrics then loads one page of those keys into
 * date-keyed maps inside M3ReportResponse objects, and setAllMetricsJSON trims each map to the
 * range and converts it to JSONArray points; build runs both steps. Each entry is read as a date,
 * 'T', a time with '-' between its fields, '=' and a value, and a value of null means no reading.
 * Failures are logged and yield empty or partial results instead of exceptions.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3MetricsReader {

    private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);

    public static final String M3 = "m3";
    public static final String COLON = ":";
    /**
     * Parses an entry's date and time after they are rejoined with a space, as in 2021-03-01
     * 10-15-00.
     */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
    /**
     * Pattern of the startTime and endTime range bounds, as in 2021-03-01T10-15-00;
     * getNoofHrsSelected uses it.
     */
    public static final String YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * 3,600,000 milliseconds, which fits in an int.
     */
    public static final int MILLI_TO_HOUR = 1000 * 60 * 60;

    /**
     * Finds the throughput files under the storage directories that StoreMan selects for the range
     * and groups them by the fourth '-' separated token of the file name, the process ID position
     * in names built by M3MetricsWriter. For host:8080-env-app-4242-m3-gc-throughput.txt the key
     * is 4242. On any failure the error is logged and the map built so far is returned.
     */
    public static Map<String, List<String>> getThroughPutByApp(String startTime, String endTime) {
        Map<String, List<String>> throughPutMetrics = new HashMap<>();
        try {
            List<String> allStoragePaths = StoreMan.filterFiles(StoreMan.m3RootDir() + StoreMan.getStorageHandler().separator() + StoreMan.defaultOU(), startTime, endTime);
            for (String storagePath : allStoragePaths) {
                List<String> filePaths = StoreMan.filterFiles(storagePath, M3MetricsWriter.TP_FILENAME_SUFFIX);
                for (String filePath : filePaths) {
                    // \Q...\E quotes the separator so split treats it as literal text; a backslash
                    // separator would otherwise be read as a regex escape.
                    final String[] filePathTokens = filePath.split("\\Q" + StoreMan.getStorageHandler().separator() + "\\E");
                    final String appName = filePathTokens[filePathTokens.length - 1].split("-")[3];
                    if (throughPutMetrics.get(appName) == null) {
                        throughPutMetrics.put(appName, new ArrayList<>());
                    }
                    throughPutMetrics.get(appName).add(filePath);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to getThroughPutByApp: " + ExceptionUtil.getBriefDetails(e));
        }
        return throughPutMetrics;
    }

    /**
     * Loads the requested page of keys and then filters and converts their metrics. The map from
     * buildMetrics is returned even if the conversion step stops part way.
     */
    public static Map<String, M3ReportResponse> build(Map<String, List<String>> allFiles, String startTime, String endTime, String JVM,
                                                      DateFormat dateFormat, int pageNo, int limit) {

        Map<String, M3ReportResponse> filteredMetrics = new HashMap<>();
        try {
            filteredMetrics = buildMetrics(allFiles, JVM, pageNo, limit);
            setAllMetricsJSON(filteredMetrics, startTime, endTime, dateFormat);
        } catch (Exception e) {
            s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
        return filteredMetrics;
    }

    /**
     * For each response, trims the throughput, pause time and creation rate maps to the range and
     * stores their points; only creation rate is converted as a byte rate, and the trimmed
     * throughput lines are also kept as a list. A failure ends the loop, so responses not yet
     * reached get no JSON.
     */
    public static void setAllMetricsJSON(Map<String, M3ReportResponse> filteredMetrics, String startTime, String endTime, DateFormat dateFormat) {
        try {
            for (Map.Entry<String, M3ReportResponse> metrics : filteredMetrics.entrySet()) {
                List<String> filteredGCThroughputContents = filterMetrics(metrics.getValue().getGCThroughputMetrics(), startTime, endTime);
                List<String> filteredPauseTimeContents = filterMetrics(metrics.getValue().getGCPauseTimeMetrics(), startTime, endTime);
                List<String> filteredGCOCRContents = filterMetrics(metrics.getValue().getGCCreationRateMetrics(), startTime, endTime);
                metrics.getValue().setGCThroughputJSON(buildJSONArray(filteredGCThroughputContents, Boolean.FALSE, dateFormat));
                metrics.getValue().setFilteredGCThroughputMetrics(filteredGCThroughputContents);
                metrics.getValue().setGCPauseTimeJSON(buildJSONArray(filteredPauseTimeContents, Boolean.FALSE, dateFormat));
                metrics.getValue().setGCCreationRateJSON(buildJSONArray(filteredGCOCRContents, Boolean.TRUE, dateFormat));
                // CPU and memory points are built only when both maps exist; a response that
                // buildMetrics started from a GC file and then gave only one of them gets neither.
                if (metrics.getValue().getCPUMetrics() != null && metrics.getValue().getMemoryMetrics() != null) {
                    List<String> filteredCPUContents = filterMetrics(metrics.getValue().getCPUMetrics(), startTime, endTime);
                    List<String> filteredMemoryContents = filterMetrics(metrics.getValue().getMemoryMetrics(), startTime, endTime);
                    metrics.getValue().setCPUJSON(buildJSONArray(filteredCPUContents, Boolean.FALSE, dateFormat));
                    metrics.getValue().setMemoryJSON(buildJSONArray(filteredMemoryContents, Boolean.FALSE, dateFormat));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Counts whole hours between the bounds, truncated by long division: 2021-03-01T10-00-00 to
     * 2021-03-01T12-30-00 is 9,000,000 ms, giving "2". An end before the start gives a negative
     * count, and a bound that fails to parse gives "0".
     */
    public static String getNoofHrsSelected(String startTime, String endTime) {
        String noOfHrs = "0";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
            Date startDateTime = formatter.parse(startTime);
            Date endDateTime = formatter.parse(endTime);
            return String.valueOf((endDateTime.getTime() - startDateTime.getTime()) / MILLI_TO_HOUR);
        } catch (Exception e) {
            s_logger.error("Failed to find no of hours between start time & end time: " + ExceptionUtil.getBriefDetails(e));
        }
        return noOfHrs;
    }

    /**
     * Returns, in day order, the entries of a date-keyed map that fall in the range, with both
     * bounds included. Days between the first and last are looked up by LocalDate.toString(), so
     * keys must be in yyyy-MM-dd form to match.
     */
    public static List<String> filterMetrics(Map<String, List<String>> metrics, String startTime, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        try {
            String[] startDateTime = startTime.split("T");
            String[] endDateTime = endTime.split("T");
            LocalDate startDate = LocalDate.parse(startDateTime[0]);
            LocalDate endDate = LocalDate.parse(endDateTime[0]);
            // On a single day the map must hold that date; if it does not, the helper iterates a
            // null list, the exception is logged and an empty list is returned.
            if (startDate.isEqual(endDate)) {
                return filterRecordsBySameDayTime(metrics.get(startDateTime[0]), startDateTime[1], endDateTime[1]);
            }

            // An end date before the start date gives a negative count, and the loop below then
            // adds nothing.
            long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);

            // First day is filtered by start time, last day by end time, days in between are taken whole
            for (int days = 0; days <= daysBetween; days ++) {
                if (days == 0) {
                    if (metrics.get(startDateTime[0]) != null) {
                        filteredContents.addAll(filterRecordsByStartTime(metrics.get(startDateTime[0]), startDateTime[1]));
                    }
                } else if (days == daysBetween) {
                    if (metrics.get(endDateTime[0]) != null) {
                        filteredContents.addAll(filterRecordsByEndTime(metrics.get(endDateTime[0]), endDateTime[1]));
                    }
                } else {
                    // startDate advances only in this branch, so on pass i it equals the start
                    // date plus i: for 2021-03-01 to 2021-03-04, passes 1 and 2 take all of 03-02
                    // and 03-03.
                    startDate = startDate.plusDays(1);
                    if (metrics.keySet().contains(startDate.toString())) {
                        filteredContents.addAll(metrics.get(startDate.toString()));
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to filter the M3 metrics: " + ExceptionUtil.getDetails(e));
        }
        return filteredContents;
    }

    /**
     * Builds chart points as object-literal text, each followed by a comma, and skips null values.
     * The entry 2021-03-01T10-15-00=97.5 gives y as 97.5 formatted by DataFormatter, legendText as
     * the whole timestamp and label as 10:15:00. A null list gives an empty string.
     */
    public static String buildJSON(List<String> allMetrics) {
        StringBuilder builder = new StringBuilder();
        if (allMetrics == null) {
            return builder.toString();
        }
        for (String metric : allMetrics) {
            String[] metrics = metric.split("=");
            if (!metrics[1].equals("null")) {
                builder.append("{y : " + DataFormatter.decimalFormat(Double.valueOf(metrics[1])) + ", legendText : \"" + metrics[0] + "\", label : \"" + metrics[0].split("T")[1].replaceAll("-", COLON) + "\"},");
            }
        }
        return builder.toString();
    }

    /**
     * Turns entries into JSON points with y, legendText and label, skipping null values; each date
     * and time is rejoined with a space, parsed, and formatted with the chart pattern of the
     * caller's DateFormat. With isOCR set, the value is read as a number with ',' removed, a
     * space, and a unit before '/'. It is passed to BytesFormatter.convertTo with the unit of the
     * first non-null entry as the target, so all points share one unit, which the legend shows
     * followed by /sec. A malformed entry ends the loop, and the points added so far are returned.
     */
    public static JSONArray buildJSONArray(List<String> allMetrics, Boolean isOCR, DateFormat format) {
        JSONArray array = new JSONArray();
        try {
            if (allMetrics == null || allMetrics.isEmpty()) {
                return array;
            }
            BytesFormatter.Format preferredFormat = null;
            if (isOCR) {
                preferredFormat = preferredFormat(allMetrics);
            }
            SimpleDateFormat formatter = new SimpleDateFormat(format.getJFreeChartFormat());
            SimpleDateFormat dateParser = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);

            for (String metric : allMetrics) {
                String[] dateTimeMetric = metric.split("T");
                String[] metrics = dateTimeMetric[1].split("=");
                if (!metrics[1].equals("null")) {
                    array.put(new JSONObject().put("y", isOCR ? BytesFormatter.convertTo(Float.valueOf(metrics[1].split(" ")[0].replace(",", "")), BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat): DataFormatter.decimalFormat(Double.valueOf(metrics[1]))).put("legendText", formatter.format(dateParser.parse(dateTimeMetric[0] + " " + metrics[0])) + " : " + (isOCR ? DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(metrics[1].split(" ")[0].replace(",", "")), BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat)) + " " + preferredFormat + "/sec" : DataFormatter.decimalFormat(Double.valueOf(metrics[1])))).put("label", formatter.format(dateParser.parse(dateTimeMetric[0] + " " + metrics[0]))));
                }
            }
        }catch (Exception e) {
            s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
        }
        return array;
    }

    /**
     * Returns the unit of the first entry whose value is not null, taken between the space and '/'
     * and looked up as a BytesFormatter.Format constant. Returns null when every value is null or
     * the list is empty; valueOf throws if the name is not a constant.
     */
    public static BytesFormatter.Format preferredFormat(List<String> allMetrics) {
        for (String metric : allMetrics) {
            String[] metrics = metric.split("=");
            if (metrics[1].equals("null")) {
                continue;
            }
            return BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]);
        }
        return null;
    }

    /**
     * Keeps entries whose time lies between the two bounds, with both ends included; times with
     * '-' between fields are rewritten with ':' so LocalTime can parse them. A null list throws.
     */
    public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, String startTime, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
        LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
        for (String metric : allMetrics) {
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");
            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            if (metricTime.isBefore(start) || metricTime.isAfter(end)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * The same check with only an inclusive lower bound, used for the first day of a range that
     * spans several days.
     */
    public static List<String> filterRecordsByStartTime(List<String> allMetrics, String startTime) {
        List<String> filteredContents = new ArrayList<>();
        LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
        for (String metric : allMetrics) {
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");
            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            if (metricTime.isBefore(start)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * The same check with only an inclusive upper bound, used for the last day of a range that
     * spans several days.
     */
    public static List<String> filterRecordsByEndTime(List<String> allMetrics, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
        for (String metric : allMetrics) {
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");
            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            if (metricTime.isAfter(end)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * Loads the files of one page of keys into M3ReportResponse objects and sends each file to the
     * first branch whose suffix its path contains. CPU and memory files are read only when JVM is
     * not null. Each file's date map is merged into the response, so a date found in two files
     * keeps the list from the file read last.
     */
    public static Map<String, M3ReportResponse> buildMetrics(Map<String, List<String>> allFiles, String JVM, int pageNo, int limit) {
        Map<String, M3ReportResponse> response = new HashMap<>();
        try {
            List<String> JVMs = new ArrayList<>(allFiles.keySet());
            // Both branches give (pageNo - 1) * limit: page 3 with limit 10 covers keys 20 to 29,
            // cut short at the key count. A start at or past the end gives an empty result, and
            // pages follow the iteration order of allFiles' keys.
            final int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
            final int end = Math.min(start + limit, JVMs.size());
            for (int index = start; index < end; index++) {
                final String key = JVMs.get(index);
                for (String file : allFiles.get(key)) {
                    if (file.contains(M3MetricsWriter.TP_FILENAME_SUFFIX)) {
                        if (response.get(key) == null) {
                            // A response started by a GC file has null CPU and memory maps, while
                            // one started by a CPU or memory file gets all five maps.
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
                        }
                        response.get(key).getGCThroughputMetrics().putAll(StoreMan.readM3Metrics(file));
                    } else if (file.contains(M3MetricsWriter.PAUSE_FILENAME_SUFFIX)) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
                        }
                        response.get(key).getGCPauseTimeMetrics().putAll(StoreMan.readM3Metrics(file));
                    } else if (file.contains(M3MetricsWriter.OCR_FILENAME_SUFFIX)) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
                        }
                        response.get(key).getGCCreationRateMetrics().putAll(StoreMan.readM3Metrics(file));
                    } else if (JVM != null && file.contains(M3MetricsWriter.CPU_FILENAME_SUFFIX)) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
                        }
                        // A fresh map is set first when a response created by a GC file holds
                        // null here.
                        if (response.get(key).getCPUMetrics() == null) {
                            response.get(key).setCPUMetrics(new HashMap<>());
                        }
                        response.get(key).getCPUMetrics().putAll(StoreMan.readM3Metrics(file));
                    } else if (JVM != null && file.contains(M3MetricsWriter.MEM_FILENAME_SUFFIX)) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
                        }
                        if (response.get(key).getMemoryMetrics() == null) {
                            response.get(key).setMemoryMetrics(new HashMap<>());
                        }
                        response.get(key).getMemoryMetrics().putAll(StoreMan.readM3Metrics(file));
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
        }
        return response;
    }

    /**
     * Groups the files that match filterToken under each storage path by a key made of the third
     * and fifth '-' separated name tokens; for host:8080-env-app-4242-m3-gc-throughput.txt the key
     * is app-m3. Files are read and range-checked only until a key is first admitted, and later
     * files for that key are added without a check. A name with fewer than five tokens throws to
     * the caller, since this method has no catch.
     */
    public static Map<String, List<String>> getAllFilePaths(List<String> allStoragePaths, String filterToken, String startTime, String endTime) {
        Map<String, List<String>> allFiles = new HashMap<>();
        for (String storagePath : allStoragePaths) {
            List<String> files = StoreMan.filterFiles(storagePath, filterToken);
            if (files == null || files.size() == 0) {
                continue;
            }
            for (String file : files) {
                final String[] fileNameTokens = file.split("\\Q" + StoreMan.getStorageHandler().separator() + "\\E");
                final String[] fileTokens = fileNameTokens[fileNameTokens.length - 1].split("-");
                final String JVM = fileTokens[2] + "-" + fileTokens[4];
                if (allFiles.get(JVM) == null) {
                    // A JVM is listed only when its first file has metrics within the selected time range
                    List<String> filteredMetrics = filterMetrics(StoreMan.readM3Metrics(file), startTime, endTime);
                    // A rejected file leaves the key absent, so the next file with the same key is
                    // tested the same way.
                    if (filteredMetrics == null || filteredMetrics.size() == 0) {
                        continue;
                    }
                    allFiles.put(JVM, new ArrayList<>());
                    allFiles.get(JVM).add(file);
                } else {
                    allFiles.get(JVM).add(file);
                }
            }
        }
        return allFiles;
    }

    /**
     * Reads each path into its own date-keyed map, in path order; if a read fails, the list holds
     * only the maps read before it.
     */
    public static List<Map<String, List<String>>> buildMetrics(List<String> allStoragePaths) {
        List<Map<String, List<String>>> metricsList = new ArrayList<>();
        try {
            for (String storagePath : allStoragePaths) {
                Map<String, List<String>> metrics = StoreMan.readM3Metrics(storagePath);
                metricsList.add(metrics);
            }
        } catch (Exception e) {
            s_logger.error("Failed to m3 mertics: " + ExceptionUtil.getDetails(e));
        }
        return metricsList;
    }
}
