/*
 * Builds the root-cause-analysis result for one incident from data files kept in a storage
 * directory derived from the request. process computes that directory once and runs each analysis
 * in a fixed sequence, and every step writes its own field on the shared YCrashResult. The steps
 * that take the shared ProblemPrinter also append report items to it. Each step checks whether its
 * file exists, reads it, then parses it, analyzes it or decodes its first line as JSON. Each step
 * catches and logs its own exceptions, so a missing or malformed file leaves only that step's
 * output unset. Single-analysis overloads and file-existence checks serve pages that need one part
 * alone.
 */
package com.renvalor.ycrash.orchestrator;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.AppLogAnalyzer;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.VMStatParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

public class ReportBuilder {
    private static final Logger s_logger = LogManager.getLogger(ReportBuilder.class);

    /**
     * If an exception escapes the steps, the request is routed to the error page, but the method
     * still returns the result object, possibly empty. Only the storage-directory lookup and the
     * ProblemPrinter setup can throw here, because every called step catches its own exceptions.
     */
    public static YCrashResult process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        YCrashResult result = new YCrashResult();
        try {
            ProblemPrinter rcaReport = new ProblemPrinter(true);
            result.setRcaReport(rcaReport);

            // Every data file path below is built by plain concatenation of this string with a
            // data type's fileName(), and no separator is added in this class.
            String storagePath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            result.setStoragePath(storagePath);
            // The steps that take rcaReport add their items in the order of these calls: disk
            // usage, top, GC, thread dump, heap dump, then application log. VMStat, netstat,
            // metadata and notes only fill fields on the result.
            ReportBuilder.doDFAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doVMStatAnalysis(result, storagePath);
            ReportBuilder.doTopAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doGCAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doTDAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doHDAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doAppLogAnalysis(result, rcaReport, storagePath, request);
            ReportBuilder.doNetstatAnalysis(result, storagePath);
            ReportBuilder.readMetadata(result, storagePath);
            ReportBuilder.readNotes(result, storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to process yc report request: "+ ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.YC);
        }
        return result;
    }

    /**
     * Returns false both when the thread dump file is absent and when the check itself throws,
     * after logging the exception.
     */
    public static boolean doesTDFileExist(HttpServletRequest request) {
        try {
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            s_logger.error("Failed to do doTDAnalysis: "+ ExceptionUtil.getDetails(e));
            return false;
        }
    }

    public static void doTDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            if (! StoreMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
                return;
            }

            List<String> content = StoreMan.read(dirPath + YCrashDataType.THREAD_DUMP.fileName());

            FastThreadJSONResponse ftResponse = new Gson().fromJson(content.get(0), FastThreadJSONResponse.class);
            ReportLoaderServlet.populateORequest(request, ftResponse);
            ReportLoaderFTServlet.loadFTAnalysisResultToSession(request);
            String ycParameters = ReportURL.getReportParameters(request);
            addThreadAnalysisToRCAReport(rcaReport, ycParameters, ftResponse);
            // The thread result is set only after the report items are added, but those additions
            // catch their own failures, so a bad problem entry does not block this line.
            YCrashThreadResult threadResult = new YCrashThreadResult(ftResponse.getThreadDumpReport());
            result.setThreadResult(threadResult);
        } catch (Exception e) {
            s_logger.error("Failed to read thread analysis data, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Leaves the metadata unset on the result when reading fails.
     */
    public static void readMetadata(YCrashResult result, String dirPath) {
        try {
            MetaData metaData = StoreMan.readMetaData(dirPath);
            result.setMetaData(metaData);
        } catch (Exception e) {
            s_logger.error("Failed to do readMetadata: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Leaves the notes unset on the result when reading fails.
     */
    public static void readNotes(YCrashResult result, String dirPath) {
        try {
            Notes notes = StoreMan.readNotes(dirPath);
            result.setNotes(notes);
        } catch (Exception e) {
            s_logger.error("Failed to do readMetadata: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Any exception during the lookup is logged and reported as false, just like a missing file.
     */
    public static boolean doesHDFileExist(HttpServletRequest request) {
        try {
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            s_logger.error("Failed to do doHDAnalysis: "+ ExceptionUtil.getDetails(e));
            return false;
        }
    }

    /**
     * Checks for a fixed-name marker file in the incident directory rather than a data type's file
     * name. Errors count as the marker not being present.
     */
    public static boolean doesHDAnalysisInProgressFileExist(HttpServletRequest request) {
        try {
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            if (StoreMan.doesFileExist(dirPath + "hd-analysis-in-progress.txt")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            s_logger.error("Failed to do doesHDAnalysisInProgressFileExist: "+ ExceptionUtil.getDetails(e));
            return false;
        }
    }

    public static void doHDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            s_logger.info("HD json reading started");
            if (! StoreMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
                s_logger.info("HD json doesn't exist!");
                return;
            }

            List<String> content = StoreMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName());

            HeapHeroJSONResponse hdResponse = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
            addHDProblemsToRCAReport(rcaReport, hdResponse, request);
            YCrashHeapResult heapResult = new YCrashHeapResult(hdResponse);
            result.setHeapResult(heapResult);
        } catch (Exception e) {
            s_logger.error("Failed to read HeapDump analysis data, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The heap dump report URL is computed once and shared by every item. A null problem list adds
     * nothing, and an empty list loops zero times. Any exception stops the remaining problems and
     * is only logged.
     */
    public static void addHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapHeroJSONResponse hdResponse, HttpServletRequest request) {
        try {
            s_logger.info("Adding HD problems to the report!");
            String url = ReportURL.heapDump.get(request);
            List<Problem> problems = hdResponse.getProblems();
            if (problems == null) {
                s_logger.info("No HD problems reported!");
                return;
            }
            s_logger.info(problems.size() + " reported!");
            for (Problem problem : problems) {
                RCAReportItemFactoryYC.buildHDItem(rcaReport, problem, url);
            }
        } catch (Exception e) {
            s_logger.error("Failed to add HD Problems to RCA Report: "+ ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Returns false on a missing file and on any exception.
     */
    public static boolean doesGCFileExist(HttpServletRequest request) {
        try {
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            s_logger.error("Failed to do doesGCFileExist: "+ ExceptionUtil.getDetails(e));
            return false;
        }
    }


    /**
     * GC problems are added as report items and heap tuning tips as warning items, both before the
     * KPIs are read. So if getGcKPI() returns null, the report items remain while the GC result
     * stays unset. The graph URL is null when the response has no graphs.
     */
    public static void doGCAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            if (! StoreMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
                return;
            }

            List<String> content = StoreMan.read(dirPath + YCrashDataType.GC.fileName());

            GCEasyJSONResponse gcResponse = new Gson().fromJson(content.get(0), GCEasyJSONResponse.class);
            addToRCAReport(rcaReport, gcResponse.getProblem(), request);
            addGCRecosToRCAReport(rcaReport, gcResponse.getHeapTuningTips(), request);
            String graphURL = gcResponse.getGraphs() != null ? gcResponse.getGraphs().getHeapAfterGCGraph() : null;
            // The web report link gets "&y=t" appended, so a report link ending in "?id=7" becomes
            // "?id=7&y=t". String.valueOf turns each KPI into text for display.
            YCrashGCResult gcResult = new YCrashGCResult(gcResponse.getWebReport() + "&y=t", String.valueOf(gcResponse.getGcKPI().getThroughputPercentage()), String.valueOf(gcResponse.getGcKPI().getAveragePauseTime()), String.valueOf(gcResponse.getGcKPI().getMaxPauseTime()), gcResponse.getProblem(), graphURL);
            result.setGcResult(gcResult);
        } catch (Exception e) {
            s_logger.error("Failed to doGCAnalysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Each GC problem string becomes one GC item linked to the GC report URL. A null or empty list
     * returns before the URL is computed.
     */
    private static void addToRCAReport(ProblemPrinter rcaReport, List<String> problems, HttpServletRequest request) {
        try {
            if (problems == null || problems.size() == 0) {
                return;
            }
            String url = ReportURL.gc.get(request);
            for (String problem : problems) {
                RCAReportItemFactoryYC.buildGCItem(rcaReport, problem, url);
            }
        } catch (Exception e) {
            s_logger.error("Failed to addToRCAReport, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Same flow as the GC problems, but each recommendation is added through the warning builder.
     */
    private static void addGCRecosToRCAReport(ProblemPrinter rcaReport, List<String> recommendations, HttpServletRequest request) {
        try {
            if (recommendations == null || recommendations.size() == 0) {
                return;
            }
            String url = ReportURL.gc.get(request);
            for (String recommendation : recommendations) {
                RCAReportItemFactoryYC.buildWarningGCItem(rcaReport, recommendation, url);
            }
        } catch (Exception e) {
            s_logger.error("Failed to addToRCAReport, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Top-level problems are added first without any de-duplication. Per-dump problems are
     * de-duplicated by their description with HTML stripped, so "<b>Deadlock</b> found" in one
     * dump and "Deadlock found" in another add only one item. Top-level problems are not recorded
     * in the map, so a per-dump problem with the same text as one of them is still added. Any
     * exception ends the whole loop, so problems in later dumps are skipped.
     */
    protected static void addThreadAnalysisToRCAReport(ProblemPrinter rcaReport, String ycParameters, FastThreadJSONResponse response) {
        try {
            addToRCAReportFTProblems(rcaReport, ycParameters, response.getProblem());
            List<ThreadDumpReport> threadDumpReports = response.getThreadDumpReport();
            if (threadDumpReports == null) {
                return;
            }

            // Only the keys matter here; the map works as a set of descriptions already seen.
            Map<String, Boolean> uniqueErrors = new HashMap<>();
            for (ThreadDumpReport threadDumpReport : threadDumpReports) {
                List<Problem> problems = threadDumpReport.getProblem();
                if (problems == null) {
                    continue;
                }
                for (Problem problem : problems) {
                    String descWithOutHTML = Jsoup.parse(problem.getDescription()).text();
                    // The first dump in list order that carries a given text decides which
                    // problem's level and original HTML description are used.
                    if (! uniqueErrors.containsKey(descWithOutHTML) ) {
                        uniqueErrors.put(descWithOutHTML, true);
                        addToRCAReportFTProblem(rcaReport, ycParameters, problem);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to addToRCAReportThreadAnalysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }



    /**
     * Catches per item, so one failing problem is logged and its callers move on to the next.
     */
    private static void addToRCAReportFTProblem(ProblemPrinter rcaReport, String ycParameters, Problem problem) {
        try {
            RCAReportItemFactoryYC.buildThreadItem(rcaReport, problem.getLevel(), ycParameters, problem.getDescription());
        } catch (Exception e) {
            s_logger.error("Failed to addToRCAReportFTProblems, because: "+ ExceptionUtil.getDetails(e));
        }

    }

    /**
     * A null or empty list adds nothing.
     */
    private static void addToRCAReportFTProblems(ProblemPrinter rcaReport, String ycParameters, List<Problem> problems) {
        try {
            if (problems == null || problems.size() == 0) {
                return;
            }
            for (Problem problem : problems) {
                addToRCAReportFTProblem(rcaReport, ycParameters, problem);
            }
        } catch (Exception e) {
            s_logger.error("Failed to addToRCAReportFTProblems, because: "+ ExceptionUtil.getDetails(e));
        }

    }



    /**
     * Unlike the other single-analysis entry points, the caller chooses the workflow that picks
     * the storage directory. The method returns null only when the setup or the directory lookup
     * throws. Failures inside the analysis still return a result with no top data.
     */
    public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
        try {
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(true);
            result.setRcaReport(rcaReport);

            String dirPath = StoreMan.computeStorageDir(request, workflow).toString();
            doTopAnalysis(result, rcaReport, dirPath, request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doTopAnalysis: "+ ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The ps data is optional. Without the PS file, the analyzer receives null for it. A missing
     * top file sets the top result to null explicitly, while a failure part way through leaves
     * whatever was there before.
     */
    public static void doTopAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.TOP.fileName())) {
                PSTable psData = null;
                if (StoreMan.doesFileExist(dirPath + YCrashDataType.PS.fileName())) {
                    List<String> psContent = StoreMan.read(dirPath + YCrashDataType.PS.fileName());
                    psData = PSParser.parse(psContent);
                }
                List<String> content = StoreMan.read(dirPath + YCrashDataType.TOP.fileName());
                List<TopData> topDatas = TopParser.parse(content);
                TopAnalysisResult topResult = TopAnalyzer.analyze(topDatas, psData, rcaReport, request);
                result.setTopResult(topResult);
            } else {
                result.setTopResult(null);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do top analysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }



    /**
     * The incident's application log alone, for its report page.
     */
    public static YCrashResult doAppLogAnalysis(HttpServletRequest request) {
        // The ProblemPrinter created here is not attached to the result, so any items the analyzer
        // adds are dropped and only the log lines reach the caller.
        try {
            YCrashResult result = new YCrashResult();
            doAppLogAnalysis(result, new ProblemPrinter(true), StoreMan.computeStorageDir(request, Workflow.RCA).toString(), request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doAppLogAnalysis: "+ ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A missing log file leaves the app log field untouched. A null analysis sets it to null.
     */
    public static void doAppLogAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.APP_LOG.fileName())) {
                AppLog appLog = AppLogAnalyzer.analyze(StoreMan.read(dirPath + YCrashDataType.APP_LOG.fileName()), rcaReport, request);
                result.setAppLog(appLog == null ? null : appLog.getLines());
            }
        } catch (Exception e) {
            s_logger.error("Failed to do AppLogAnalysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds a result without a ProblemPrinter, since the VMStat analysis adds no report items.
     * Returns null only if the directory lookup throws.
     */
    public static YCrashResult doVMStatAnalysis(HttpServletRequest request) {
        try {
            YCrashResult result = new YCrashResult();
            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            doVMStatAnalysis(result, dirPath);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doVMStatAnalysis: "+ ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * When the parser returns null, the early return also skips reading dmesg. When the VMStat
     * file is simply absent, dmesg is still read.
     */
    public static void doVMStatAnalysis(YCrashResult result, String dirPath) {
        try {
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.VMSTAT.fileName())) {
                List<String> content = StoreMan.read(dirPath + YCrashDataType.VMSTAT.fileName());
                VMStatData data = VMStatParser.parse(content);
                if (data == null) {
                    return;
                }
                VMStatAnalysisResult vmStatResult = VMStatAnalyzer.analyze(data);
                result.setVmStatResult(vmStatResult);
            }
            readDmesg(result, dirPath);
        } catch (Exception e) {
            s_logger.error("Failed to do VMStatAnalysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }



    /**
     * Produces an HTML fragment with one paragraph per line. A present but empty file gives an
     * empty string, while a missing file gives a single placeholder paragraph.
     */
    public static void readDmesg(YCrashResult result, String dirPath) {
        try {
            StringBuilder builder = new StringBuilder();
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.DMESG.fileName())) {
                List<String> content = StoreMan.read(dirPath + YCrashDataType.DMESG.fileName());
                // For example, the line "a<b" becomes <p class="dmesg">a&lt;b</p>. A null line is
                // appended by StringBuilder as the text "null".
                for (String dmesg : content) {
                    // captured lines are plain text; escape them before embedding in HTML
                    builder.append("<p class=\"dmesg\">").append(dmesg == null ? null : Entities.escape(dmesg)).append("</p>");
                }
                result.setDmesg(builder.toString());
            } else {
                builder.append("<p class=\"dmesg\">Dmesg was not captured!</p>");
                result.setDmesg(builder.toString());
            }
        } catch (Exception e) {
            s_logger.error("Failed to read dmesg.txt, because: "+ ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Returns a fresh result that holds its own ProblemPrinter with the disk-usage items. Returns
     * null only if setup or the directory lookup throws.
     */
    public static YCrashResult doDFAnalysis(HttpServletRequest request) {
        try {
            YCrashResult result = new YCrashResult();
            ProblemPrinter rcaReport = new ProblemPrinter(true);
            result.setRcaReport(rcaReport);

            String dirPath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            doDFAnalysis(result, rcaReport, dirPath, request);
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to do doDFAnalysis: "+ ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The parser is chosen from the file content itself, and the analyzer's returned list replaces
     * the parsed one. A missing file sets the disk data to null explicitly.
     */
    public static void doDFAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
        try {
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.DF.fileName())) {
                List<String> content = StoreMan.read(dirPath + YCrashDataType.DF.fileName());
                // If the factory returns null, the parse call throws and the disk data is left as
                // it was.
                DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(content);
                List<DFData> dfDatas = diskUsageParser.parse(content);
                dfDatas = DFAnalyzer.analyze(dfDatas, rcaReport, request);
                result.setDfDatas(dfDatas);
            } else {
                result.setDfDatas(null);
            }
        } catch (Exception e) {
            s_logger.error("Failed to do DFAnalysis, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Adds nothing to the report. A missing file leaves the netstat result untouched.
     */
    public static void doNetstatAnalysis(YCrashResult result, String dirPath) {
        try {
            if (StoreMan.doesFileExist(dirPath + YCrashDataType.NETSTAT.fileName())) {
                List<String> content = StoreMan.read(dirPath + YCrashDataType.NETSTAT.fileName());
                NetstatData netstatData = NetstatParser.parse(content);
                NetstatAnalysisResult netstatAnalysisResult = NetstatAnalyzer.analyze(netstatData);
                result.setNetstatResult(netstatAnalysisResult);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read thread analysis data, because: "+ ExceptionUtil.getDetails(e));
        }
    }

    public static final String PATH_EQUALS = "p=";
    /**
     * Derived from the prefix, so it is 2 for "p=", and offsets computed past the prefix stay in
     * step if the prefix changes.
     */
    public static final int PATH_EQUALS_LEN = PATH_EQUALS.length();


}
