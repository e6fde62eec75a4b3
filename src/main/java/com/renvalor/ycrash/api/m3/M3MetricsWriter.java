/*
 * Appends one timestamped sample per call to per-process text files that M3MetricsReader later
 * parses, one file per metric. A file name joins the host and port, the request's de parameter,
 * the process name and the process ID with '-', then adds a suffix for the metric; de, the process
 * name and the GC process ID go through fileNameToken so the reader's '-' split finds each token
 * in its place. Inside a file, samples are grouped under Date: header lines, and a header is
 * appended only when the file is new or does not yet hold that date. Each call reads the ts
 * request parameter as a date and a time joined by 'T'.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3MetricsWriter {

    private static final Logger s_logger = LogManager.getLogger(M3MetricsWriter.class);

    /**
     * Each suffix starts with '-', so the word after it, m3 or macro, becomes the fifth name token
     * that M3MetricsReader.getAllFilePaths puts into its key.
     */
    public static final String TP_FILENAME_SUFFIX = "-m3-gc-throughput.txt";
    public static final String PAUSE_FILENAME_SUFFIX = "-m3-gc-pauseTime.txt";
    public static final String OCR_FILENAME_SUFFIX = "-m3-gc-creationRate.txt";
    public static final String CPU_FILENAME_SUFFIX = "-macro-CPU.txt";
    public static final String MEM_FILENAME_SUFFIX = "-macro-memory.txt";
    public static final String EQUALS = "=";
    public static final String T = "T";

    /**
     * Writes the throughput percentage, the average pause time and the average allocation rate
     * from gcResponse to three files in that order, each as a time=value line under the date of
     * ts. A null gcResponse writes nothing. All three writes share one try, so a failure on one
     * file leaves the later files without this sample; a missing ts or an invalid name token is
     * logged before anything is written.
     */
    public static void writeGCMetrics(HttpServletRequest request, GCEasyJSONResponse gcResponse, String processID, String processName) {
        try {
            if (gcResponse == null) {
                return;
            }
            final StringBuilder storagePath = StoreMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
                    .append(StoreMan.getStorageHandler().separator())
                    .append(LCFilter.getHostPort())
                    .append("-")
                    .append(fileNameToken(request.getParameter("de")))
                    .append("-")
                    .append(fileNameToken(processName))
                    .append("-")
                    .append(fileNameToken(processID));

            final String throughputFilepath = storagePath + TP_FILENAME_SUFFIX;
            final String pauseTimeFilepath = storagePath + PAUSE_FILENAME_SUFFIX;
            final String ocrFilepath = storagePath + OCR_FILENAME_SUFFIX;
            final String timestamp = request.getParameter("ts");
            // A ts of 2021-03-01T10-15-00 gives 2021-03-01 for the header and 10-15-00 for the
            // value line; a ts without 'T' fails at the first value line, and that file's header
            // may already be written by then.
            final String[] timestamps = timestamp.split(T);
            // The whole file is read to learn whether this date already has a header, so each
            // sample costs one full read per file.
            if (StoreMan.doesFileExist(throughputFilepath)) {
                Map<String, List<String>> tpMetrics = StoreMan.readM3Metrics(throughputFilepath);
                if (!tpMetrics.keySet().contains(timestamps[0])) {
                    StoreMan.createOrAppend(throughputFilepath, Arrays.asList("Date:" + timestamps[0]));
                }
            } else {
                StoreMan.createOrAppend(throughputFilepath, Arrays.asList("Date:" + timestamps[0]));
            }
            StoreMan.createOrAppend(throughputFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcKPI().getThroughputPercentage()));

            if (StoreMan.doesFileExist(pauseTimeFilepath)) {
                Map<String, List<String>> metrics = StoreMan.readM3Metrics(pauseTimeFilepath);
                if (!metrics.keySet().contains(timestamps[0])) {
                    StoreMan.createOrAppend(pauseTimeFilepath, Arrays.asList("Date:" + timestamps[0]));
                }
            } else {
                StoreMan.createOrAppend(pauseTimeFilepath, Arrays.asList("Date:" + timestamps[0]));
            }
            StoreMan.createOrAppend(pauseTimeFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcKPI().getAveragePauseTime()));

            if (StoreMan.doesFileExist(ocrFilepath)) {
                Map<String, List<String>> metrics = StoreMan.readM3Metrics(ocrFilepath);
                if (!metrics.keySet().contains(timestamps[0])) {
                    StoreMan.createOrAppend(ocrFilepath, Arrays.asList("Date:" + timestamps[0]));
                }
            } else {
                StoreMan.createOrAppend(ocrFilepath, Arrays.asList("Date:" + timestamps[0]));
            }
            // The allocation rate is stored as getAvgAllocationRate returns it; the reader parses
            // this file's values as a number, a space, and a unit before '/'.
            StoreMan.createOrAppend(ocrFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcStatistics().getAvgAllocationRate()));

        } catch (Exception e) {
            s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Writes the CPU and memory readings to two files in the same way as writeGCMetrics. The
     * process ID is appended as given, without fileNameToken, and the float values are written in
     * Java's default text form, such as 12.5.
     */
    public static void writeTopMetrics(HttpServletRequest request, float cpu, float memory, Long processID, String processName) {
        try {
            final StringBuilder storagePath = StoreMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
                    .append(StoreMan.getStorageHandler().separator())
                    .append(LCFilter.getHostPort())
                    .append("-")
                    .append(fileNameToken(request.getParameter("de")))
                    .append("-")
                    .append(fileNameToken(processName))
                    .append("-")
                    .append(processID);
            final String topCPUFilepath = storagePath + CPU_FILENAME_SUFFIX;
            final String topMemFilepath = storagePath + MEM_FILENAME_SUFFIX;
            final String timestamp = request.getParameter("ts");
            final String[] timestamps = timestamp.split(T);
            if (StoreMan.doesFileExist(topCPUFilepath)) {
                Map<String, List<String>> metrics = StoreMan.readM3Metrics(topCPUFilepath);
                if (!metrics.keySet().contains(timestamps[0])) {
                    StoreMan.createOrAppend(topCPUFilepath, Arrays.asList("Date:" + timestamps[0]));
                }
            } else {
                StoreMan.createOrAppend(topCPUFilepath, Arrays.asList("Date:" + timestamps[0]));
            }
            StoreMan.createOrAppend(topCPUFilepath, Arrays.asList(timestamps[1] + EQUALS + cpu));

            if (StoreMan.doesFileExist(topMemFilepath)) {
                Map<String, List<String>> metrics = StoreMan.readM3Metrics(topMemFilepath);
                if (!metrics.keySet().contains(timestamps[0])) {
                    StoreMan.createOrAppend(topMemFilepath, Arrays.asList("Date:" + timestamps[0]));
                }
            } else {
                StoreMan.createOrAppend(topMemFilepath, Arrays.asList("Date:" + timestamps[0]));
            }
            StoreMan.createOrAppend(topMemFilepath, Arrays.asList(timestamps[1] + EQUALS + memory));

        } catch (Exception e) {
            s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Rejects '/', '\\', the NUL character and the storage separator, so a token cannot add a
     * directory level below the computed storage directory. The exception goes to the caller's
     * catch, and that sample is not written.
     */
    private static String fileNameToken(String value) {
        // A null token passes through unchanged and is appended as the text "null"; '-' becomes
        // '.' (as in the host name of LCFilter.getHostPort()) so the reader's '-' split holds.
        if (value != null && (value.contains("/") || value.contains("\\") || value.contains("\0")
                || value.contains(String.valueOf(StoreMan.getStorageHandler().separator())))) {
            throw new IllegalArgumentException("Invalid file name token: " + value);
        }
        return value != null ? value.replace('-', '.') : value;
    }
}
