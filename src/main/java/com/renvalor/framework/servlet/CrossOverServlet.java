/*
 * Sends an uploaded diagnostic file to the matching analyzer (thread dumps, GC logs, JVM crash
 * logs or heap dumps) and answers the client with the relative URL of a report page, written as
 * plain response text. Each handler parses the content and runs the analysis. It then leaves the
 * result, and sometimes prebuilt HTML, in the HTTP session under a fixed attribute name. When
 * content does not match what a handler expects, the handler sniffs the content and passes it to
 * another handler, so the thread-dump, GC and heap-dump handlers can call each other. A
 * per-request counter, bumped by isLooping at the start of each handler, bounds this chain, and
 * failures end on an error page through UserErrorUtil.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.OpeningPageComputer;
import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.analyzer.HDAnalysisOrchestrator;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.HDParserOrchestrator;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.hserrpid.analyzer.HsErrPidAnalysisOrchestrator;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.parser.HsErrPidParser;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.Storage;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.ThreadContext;

public class CrossOverServlet extends HttpServlet {
	/**
	 * Request attribute key under which the shared AtomicInteger hop counter for the current
	 * request is kept.
	 */
	public static final String LOOP_COUNTER = "LOOP_COUNTER";
    /**
     * Most handler entries allowed for one request: calls one to ten pass, and the eleventh
     * throws.
     */
    public static final int MAX_LOOP = 10;
    /**
     * Relative page paths that the handlers write as text into the response body rather than
     * forward to.
     */
    public static final String GC_REPORT_PAGE = "./diamondgc-report.jsp";
    public static final String HS_REPORT_PAGE = "./hs-report.jsp";
    
    
    /**
     * Through recursive call, value of this condition could be achieved. Catch this scenario and notify user of this.
     */
    protected void isLooping(HttpServletRequest request) {
    	// The counter lives on the request, not on the servlet. It is therefore shared by every
    	// handler entered for one request, nested ones included, and starts afresh for each new
    	// request. It is created at zero on the first call.
    	AtomicInteger counter = (AtomicInteger) request.getAttribute(LOOP_COUNTER);
    	if (counter == null) {
    		counter = new AtomicInteger(0);
    		request.setAttribute(LOOP_COUNTER, counter);
    	}
    	// Example: the first call moves the counter from 0 to 1, and the eleventh moves it to 11,
    	// which exceeds 10 and throws. The fast-thread and GC handlers catch this
    	// IllegalStateException and show its message to the user.
    	if (counter.incrementAndGet() > MAX_LOOP) {
    		throw new IllegalStateException("File not recognized. Please check whether you uploaded right file.");
    	}
    	
    }

    /**
     * Parses each file's content as thread dumps, analyses every dump, and answers with either the
     * single-dump report URL or the comparative report URL. filePaths, fileNames and
     * threadDumpsContent are read by the same index, so they must have equal length and at least
     * one entry, because index 0 is read unconditionally. isNewReport is only passed through to
     * ReportSaver.
     */
    public void doProcessFastThread(HttpServletRequest request, HttpServletResponse response, List<String> filePaths, List<String> fileNames,
                                    List<List<String>> threadDumpsContent, boolean isNewReport)
        throws IOException, ServletException {
        List<AnalysisResult> results = new ArrayList<AnalysisResult>();
        StringBuilder allFilesPath = new StringBuilder();
        // Declared outside the try block so the error report in finally can use them
        String ftFilePath = null;
        String ftFileName = null;
        // Set just before each error route so the finally block records a failed report; the
        // success path and the hand-offs to other handlers leave it false.
        boolean isErrorReport = Boolean.FALSE;
        try {
        	isLooping(request);
            List<ThreadDump> threadDumps = new ArrayList<>();
            List<TopData> topDatas = new ArrayList<TopData>();
            int fileCounter = 0;
            // fileCounter walks fileNames in step with the content list, and a null parse result
            // adds nothing. Top data from all files is pooled for a single analysis further down.
            for (List<String> aThreadDumpContent : threadDumpsContent) {
                ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();
                ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, fileNames.get(fileCounter++));
                if (shellObject != null) threadDumps.addAll(shellObject.getThreadDumps());
                if (shellObject != null && shellObject.getTopDatas() != null) topDatas.addAll(shellObject.getTopDatas());
            }

            // Builds "p1, p2, " with a trailing separator; this string feeds the session FILE
            // attribute and the usage log.
            for (String filePath : filePaths) allFilesPath.append(filePath).append(", ");
            ftFilePath = filePaths.get(0);
            // Label for saved reports: one file gives "a.txt", and several give "a.txt, ..." using
            // only the first name.
            ftFileName = fileNames.size() > 1 ? fileNames.get(0) + ", ..." : fileNames.get(0);
            request.getSession().setAttribute("FILE", allFilesPath.toString());
            UsageStatsLogger.logFileUpload(allFilesPath.toString());

            // Only the first dump in parse order is tested, before sorting. Two or fewer threads
            // in it is taken to mean the content is not a real thread dump.
            if (threadDumps == null || threadDumps.size() == 0 || threadDumps.get(0).getThreads() == null || threadDumps.get(0).getThreads().size() <= 2) {
                // Some other type of file - check for HsErrPid files and GC logs
                for (int counter = 0; counter < threadDumpsContent.size(); counter++) {
                    // Files are checked in upload order, and the first crash log or GC log found
                    // is handed over with its own path, name and lines while the rest are dropped.
                    // These returns leave isErrorReport false because the called handler does its
                    // own error handling.
                    if (HsErrPidParser.isHsErrPidFile(threadDumpsContent.get(counter), fileNames.get(counter))) {
                        doProcessHsErrPid(request, response, filePaths.get(counter), fileNames.get(counter), threadDumpsContent.get(counter));
                        return;
                    } else if (GCUtil.isGCLog(threadDumpsContent.get(counter))){
                    	doProcessGCeasy(request, response, filePaths.get(counter), fileNames.get(counter), threadDumpsContent.get(counter), Boolean.TRUE, null, null );
                    	return;
                    }
                }
                // Neither a crash log nor a GC log. Check for other formats
                if (UnCompressUtil.isUnsupportedCompressedFormat(filePaths.get(0))) {
                	isErrorReport = Boolean.TRUE;
                    UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", request, response, App.FAST_THREAD);
                    return;
                } else if (UnCompressUtil.isUnSupportedFormat(filePaths.get(0))) {
                	isErrorReport = Boolean.TRUE;
                    UserErrorUtil.routeToErrorPage("It looks like you have uploaded .hprof files. They don't contain Thread dumps", request, response, App.FAST_THREAD);
                    return;
                } else {
                	isErrorReport = Boolean.TRUE;
                    UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to capture Thread dump</a> in correct format.", request, response, App.FAST_THREAD);
                    return;
                }
            }

            // Sort the ThreadDumps by Timestamp
            FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);

            // One top analysis, built from the pooled top data of all files, is shared by the
            // analysis of every dump.
            TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);

            HttpSession session = request.getSession(Boolean.TRUE);
            // Starts at 1 to match the dumpId=1 in the single-dump report URL.
            int counter = 1;
            for (ThreadDump threadDump : threadDumps) {
                ThreadDumpAnalysisOrchestrator analysisOrchestrator = new ThreadDumpAnalysisOrchestrator();
                AnalysisResult result = analysisOrchestrator.orchestrate(threadDump, topHAnalysisResult);
                result.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
                results.add(result);
                // The result is stored in the session under this counter before buildContent
                // receives the same session and counter. Swapping these steps changes what the
                // session holds while the HTML is built.
                session.setAttribute("fastThreadAnalysisResult" + counter, result);

                PatternsHTMLBuilder htmlContent = new PatternsHTMLBuilder();
                htmlContent.buildContent(session, counter, request);
                result.setHtmlContent(htmlContent);
                counter++;
            }
            // isResultCorrect judges the whole result list at once; when it rejects the list, the
            // generic format message is shown and a failed report is recorded.
            if (!ThreadUtil.isResultCorrect(results)) {
                // None of the Thread dumps look like valid Thread dumps. Sending out a friendly error message
            	isErrorReport = Boolean.TRUE;
                UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to capture Thread dump</a> in correct format.", request, response, App.FAST_THREAD);
                return;
            }
            // With exactly one dump no comparison is made, and the client gets the fixed
            // first-dump report URL.
            if (results.size() == 1) {
                response.setContentType("text/plain");
                response.getWriter().write("./ft-thread-report.jsp?dumpId=1");
                User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
                ReportSaver.saveFTWEBReports(request, user, results, ftFilePath, ftFileName, isNewReport);
                return;
            }

            // Generate Comparative analysis report
            FastThreadComparatorOrchestrator orchestrator = new FastThreadComparatorOrchestrator();
            // Compares the per-dump results in their sorted order. The comparison and its HTML
            // builder go into the session under ComparativeAnalysisResult.
            MultiDumpAnalysisResult comparativeResult = orchestrator.compare(results);
            comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));

            PatternsComparativeHTMLBuilder comparativeHtmlContent = new PatternsComparativeHTMLBuilder();
            comparativeHtmlContent.buildContent(comparativeResult, request);
            comparativeResult.setComparativeHtmlContent(comparativeHtmlContent);
            session.setAttribute("ComparativeAnalysisResult", comparativeResult);

            // The page chosen by OpeningPageComputer is prefixed with "." before it is written out
            // as the response text.
            String pageURL = OpeningPageComputer.find(comparativeResult);
            response.setContentType("text/plain");
            response.getWriter().write("." + pageURL);
            User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
            ReportSaver.saveFTWEBReports(request, user, results, ftFilePath, ftFileName, isNewReport);
        } catch (IllegalStateException e) {
        	isErrorReport = Boolean.TRUE;
        	UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.FAST_THREAD);
            return;
        } catch (Exception e) {
        	isErrorReport = Boolean.TRUE;
            UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.FAST_THREAD);
            return;
        } finally {
        	// ftFilePath and ftFileName are still null if the failure came before they were
        	// assigned, for example from the loop limit or a parse error.
        	if (isErrorReport) {
                User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
        		ReportSaver.saveFTError(user, ftFilePath, ftFileName, ReportType.WEB, isNewReport, null);
        	}
        }
    }


	/**
     * @param isNewReport passed on to ReportSaver; TRUE when a new report is created.
     */
    public void doProcessGCeasy(HttpServletRequest request, HttpServletResponse response, String filePath, 
    		String originalFileName, List<String> gcLines, Boolean isNewReport, TimeFilterInput tf, OtherParameters oParams)
        throws IOException, ServletException {
    	// Same rule as in the thread-dump handler: only the error routes set this flag, so
    	// hand-offs and success record no failed report here.
    	boolean isErrorReport = Boolean.FALSE;
    	try {
        	isLooping(request);
        	UserErrorUtil.s_logger.error("Parsing the file: " + filePath);
            UsageStatsLogger.logFileUpload(filePath);
            request.getSession().setAttribute("FILE", filePath);
            // The log4j ThreadContext entry tags later log lines from this thread with the file
            // path.
            ThreadContext.put("FILE", filePath);

            DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
            // tf and oParams go straight to the parser. The thread-dump handler passes both as
            // null when it forwards a GC log.
            GCLog gcLog = orchestrator.parse(gcLines, tf, oParams);
            // A file with no parsed GC events is sniffed in this order: thread dump, crash log,
            // unsupported compressed format, unsupported format, then a generic message. Only the
            // last three set isErrorReport.
            if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                // The single file is wrapped into one-element parallel lists for the thread-dump
                // handler. If that handler also rejects it and sees a GC log, it can call back
                // here until isLooping stops the chain.
                if (ThreadUtil.isThreadDump(gcLines)) {
                    List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
                    threadDumpsContent.add(gcLines);
                    List<String> fileNames = new ArrayList<String>();
                    fileNames.add(originalFileName);
                    List<String> filePaths = new ArrayList<String>();
                    filePaths.add(filePath);
                    doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, Boolean.TRUE);
                    return;
                } else if (HsErrPidParser.isHsErrPidFile(gcLines, originalFileName)) {
                    doProcessHsErrPid(request, response, filePath, originalFileName, gcLines);
                    return;
                } else if (UnCompressUtil.isUnsupportedCompressedFormat(filePath)) {
                    isErrorReport = Boolean.TRUE;
                	UserErrorUtil.routeToErrorPage("GC Log format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", request, response, App.GC_EASY);
                    return;
                } else if (UnCompressUtil.isUnSupportedFormat(filePath)) {
                    isErrorReport = Boolean.TRUE;
                	UserErrorUtil.routeToErrorPage("It looks like you have uploaded .hprof files. They don't contain GC Logs", request, response, App.GC_EASY);
                    return;
                } else {
                    isErrorReport = Boolean.TRUE;
                	UserErrorUtil.routeToErrorPage("GC Log format not recognized. Please check whether you uploaded right GC log file.", request, response, App.GC_EASY);
                    return;
                }
            }

            // Null when no user is logged in or the lookup fails; analysis then runs without a
            // user threshold.
            GCThreshold threshold = getGCThreshold(request);

            DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();

            GCAnalysisResult result = analysisOrchestrator.orchestrate(gcLog, originalFileName, threshold, tf, request);
            result.setArchivedfilePath(filePath);
            request.getSession().setAttribute("diamondGCAnalysisResult", result);

            // response may be null. In that case the analysis, session attributes and saved report
            // are still produced, but no page URL is written.
            if(response != null){
            	response.getWriter().write(GC_REPORT_PAGE);
            }

            // Generating the HTML reports right here, right now.
            HTMLBuilders hbs = new HTMLBuilders();
            // HTML is built here, kept in the session under HTML_BUILDERS, and handed to
            // ReportSaver together with the result.
            hbs.build(result, threshold, request);
            request.getSession().setAttribute("HTML_BUILDERS", hbs);
            
            User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
            ReportSaver.save(user, hbs, result, filePath, originalFileName, ReportType.WEB, isNewReport, null );

        } catch (IllegalStateException e) {
        	isErrorReport = Boolean.TRUE;
        	UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.GC_EASY);
            return;
        } catch (Exception e) {
        	isErrorReport = Boolean.TRUE;
            UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.GC_EASY);
            return;
        } finally {
        	if (isErrorReport) {
                User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
        		// GC failures are recorded through saveError, while the thread-dump handler uses
        		// saveFTError.
        		ReportSaver.saveError(user, filePath, originalFileName, ReportType.WEB, isNewReport, null);
        	}
        }
    }

    /**
     * Returns the logged-in user's threshold, or null. getSession(false) yields null when no
     * session exists, and the resulting exception is caught and logged, so callers get null
     * instead of an exception.
     */
    private static GCThreshold getGCThreshold(HttpServletRequest request) {
        try {
            User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
            if (user == null) {
                return null;
            }

            return user.getGCThreshold();
        } catch (Exception e) {
    		UserErrorUtil.s_logger.error("Failed to get Threshold from HttpRequest: " + ExceptionUtil.getDetails(e));
    		return null;
    	}
    }

    /**
     * Invoked from GC Analysis (On detecting the file type as hsErrPid)
     * as well as FT (On detecting the file type as hsErrPid)
     */
    public void doProcessHsErrPid(HttpServletRequest request, HttpServletResponse response, String filePath, String originalFileName,
                                  List<String> lines)
        throws IOException, ServletException {
    	// Unlike the thread-dump and GC handlers, this one saves no failed report. Every failure,
    	// the loop limit included, shows the generic message under the fast-thread app.
    	try {
        	isLooping(request);
        	UserErrorUtil.s_logger.error("Parsing the file: " + filePath);
            UsageStatsLogger.logFileUpload(filePath);
            request.getSession().setAttribute("FILE", filePath);
            ThreadContext.put("FILE", filePath);

            new HsErrPidParser();
            // Parsing and analysis are static calls. The analysed result is left in the session
            // under hsErrPidAnalysisResult for the crash report page.
            HsErrPid hsErrPid = HsErrPidParser.analyze(lines, originalFileName);

            new HsErrPidAnalysisOrchestrator();
            HsErrPidAnalysisResult result = HsErrPidAnalysisOrchestrator.analyze(hsErrPid, filePath, originalFileName);

            request.getSession().setAttribute("hsErrPidAnalysisResult", result);
            response.getWriter().write(HS_REPORT_PAGE);
        } catch (Exception e) {
        	UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.FAST_THREAD);
        }
    }
    
    
    /**
     * Parses the dump with the storage setting kept in the session, analyses it, and stores both
     * the orchestrator and its result in the session before pointing the client to
     * heap-report.jsp. MemoryProfiler logs memory use after upload, parsing and analysis.
     */
    public void doProcessHeapDump(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName)
            throws IOException, ServletException {
        HDAnalysisOrchestrator analysisOrchestrator;
        HeapDump heapDump = null;
        try {
        	isLooping(request);
            UsageStatsLogger.logFileUpload(filePath);
            // Storage type is read from the session and passed unchanged to the parser; it may be
            // null if nothing set it.
            Storage storageType = (Storage) request.getSession().getAttribute("storage");
            MemoryProfiler.printMemoryUsage("File Upload completed");

            new HDParserOrchestrator();
            request.getSession().setAttribute("FILE", filePath.toString());
            // 1. Parse the Dump file
            heapDump = HDParserOrchestrator.parse(filePath, fileName, storageType);
            MemoryProfiler.printMemoryUsage("Heap Dump Parsing completed");

            // 2. Do Analysis
            analysisOrchestrator = new HDAnalysisOrchestrator();
            HDAnalysisResult result = analysisOrchestrator.orchestrate(heapDump);
            MemoryProfiler.printMemoryUsage("Heap Dump Analysis completed");

            HttpSession session = request.getSession(Boolean.TRUE);
            // The orchestrator object itself is stored alongside its result.
            session.setAttribute("hdAnalysisOrchestrator", analysisOrchestrator);
            session.setAttribute("hdAnalysisResult", result);
            response.getWriter().write("./heap-report.jsp");

        } catch (Exception e) {
        	UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage("Failed to handle your request", request, response, App.HEAP_HERO);
        } finally {
            heapDump = null;
        }
    }
    
    
    /**
     * HDMetaData object is passed on to access the local file path and originalFileName.
     */
    public void doProcessHeapDump2_0(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData) throws IOException, ServletException {
        // Text files are first offered to the thread-dump and crash-log handlers. Binary files go
        // through PowerBroker.webInvoke, whose WebResponse is stored in the session together with
        // the metadata for heap-report2_0.jsp.
        try {
        	isLooping(request);
        	// 1. Make sure it the file is in binary format
            if (!FileUtil.isBinaryFile(new File(metaData.getLocalFilePath()), FileUtil.CLOSE_STREAM)) {
                // Some other type of file - check for other formats such as ThreadDump or HsErrPid
            	boolean suppressed = handleOtherFormatsForHD(request, response, metaData);
            	// true means the file was handed to another handler, which has already answered
            	// the request.
            	if (suppressed) {
            		return;
            	} else {
            		// Caught by the IllegalArgumentException branch below, which shows this
            		// message, logs the failed processing and rethrows.
            		throw new IllegalArgumentException("We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.");
            	}
            }
            
            UsageStatsLogger.logFileUpload(metaData.getLocalFilePath());
            
            MemoryProfiler.printMemoryUsage("Before invoking SuperPower");
            // Two separate printers are created, one per RCA report, both with the same
            // premium-feature flag taken from the request.
            ProblemPrinter matRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
            ProblemPrinter superPowerRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
            WebResponse webResponse = new WebResponse();
            
            // webInvoke receives the local path, the metadata, both printers, the request and the
            // empty WebResponse. Only webResponse and metaData are kept in the session afterwards.
            PowerBroker.webInvoke(
                    metaData.getLocalFilePath(), metaData,
                    matRCAReport,
                    superPowerRCAReport,
                    request,
                    webResponse, null);
            
            MemoryProfiler.printMemoryUsage("After invoking SuperPower");

            HttpSession session = request.getSession(Boolean.TRUE);
            session.setAttribute("hdJsonResponse", webResponse);
            session.setAttribute("hdMetaData", metaData);
            response.getWriter().write("./heap-report2_0.jsp");
        } catch (IllegalArgumentException e) {
            // This is the only branch that rethrows, so the caller sees the exception after the
            // error page has been routed.
            UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.HEAP_HERO);
            UsageStatsLogger.logFileProcessingFailed(metaData.getLocalFilePath());
            throw e; // Propagate this exception to the caller
        } catch (DumpCorruptedException e) {
        	UserErrorUtil.s_logger.error("File is corrupted: " + ExceptionUtil.getDetails(e));
        	UserErrorUtil.routeToErrorPage("Heap Dump file is corrupted. Please make sure to upload files in correct format.", request, response, App.HEAP_HERO);
		}
        catch (OutOfMemoryError e) {
        	// OutOfMemoryError has its own branch so the user gets the INCREASE_XMX message
        	// instead of the raw message shown by the Throwable branch.
        	UserErrorUtil.s_logger.error("OOM: " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage(UserErrorUtil.INCREASE_XMX, request, response, App.HEAP_HERO);
        }
        catch (Throwable e) {
        	UserErrorUtil.s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.HEAP_HERO);
        }
    }
    
    
    /**
     * Reads the whole file as text lines and hands a thread dump to the fast-thread handler or a
     * crash log to the crash-log handler. Returns true after a hand-off, and false when neither
     * matches or anything throws, the loop-limit IllegalStateException included.
     */
    protected boolean handleOtherFormatsForHD(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData) {
    	try {
    		isLooping(request);
	    	List<String> contents = FileUtil.readFileContents(metaData.getLocalFilePath());
	    	if (ThreadUtil.isThreadDump(contents)) {
	    		// Thread dump - to be routed to FT analysis
	            List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
	            threadDumpsContent.add(contents);
	            List<String> fileNames = new ArrayList<String>();
	            fileNames.add(metaData.getOriginalFileName());
	            List<String> filePaths = new ArrayList<String>();
	            filePaths.add(metaData.getLocalFilePath());
	            // Returns true even if the fast-thread handler ends on its own error page, because
	            // that handler catches its failures and returns normally.
	            doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, Boolean.TRUE);
	            return Boolean.TRUE;
        	} else if (HsErrPidParser.isHsErrPidFile(contents, metaData.getOriginalFileName())) {
            	// This is HsError file - to be routed to FT - HsError Analysis page
    			doProcessHsErrPid(request, response, metaData.getLocalFilePath(), metaData.getOriginalFileName(), contents);
    			return Boolean.TRUE;
        	}	else {
        		return false;
        	}
    	} catch (Exception e ) {
    		UserErrorUtil.s_logger.error("Failed to handleOtherFormatsForHD: " + ExceptionUtil.getDetails(e));
    		return false;
    	}
    }
    
    
    
}
