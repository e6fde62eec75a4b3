/*
 * Serves the thread-dump analysis API. It parses the posted lines into one or more thread dumps
 * plus optional top data, analyzes each dump against a single shared top analysis, and adds a
 * cross-dump comparison when more than one dump is found before building the response. A share URL
 * is computed first, and a save-only flag returns just that URL without parsing. Parse failures
 * become error responses instead of thrown exceptions. On every path, the finally block passes the
 * collected results and an error flag to the report saver.
 */
package com.renvalor.fastthread.api;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadAPIServlet extends BaseAPIServlet {
    
    protected static final Logger s_logger         = LogManager.getLogger(FastThreadAPIServlet.class);
    
    public static final String LOG_PARSING_FAILED  = "Thread dump format not recognized. Failed to parse.";
    public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
    public static final String FT_XML_ROOT_ELEMENT = "fastthreadResponse";
    
    @Override
    public Object analyze ( String aFilePath, String aFileName, List<String> aThreadDumpContent, HttpServletRequest aRequest, AuthData aAuthData, String aOrigin, AcceptType aAcceptType, String aXMLRootElement, boolean aIsNormalizedUnits ) throws Exception {
        // Delegates with a null share prefix, so the URL prefix is taken from the request.
        return analyze(aFilePath, aFileName, aThreadDumpContent, aRequest, aAuthData, aOrigin, aAcceptType, aXMLRootElement, aIsNormalizedUnits, null );
    }
    
    public Object analyze ( String aFilePath, String aFileName, List<String> aThreadDumpContent, HttpServletRequest aRequest, AuthData aAuthData, String aOrigin, AcceptType aAcceptType, String aXMLRootElement, boolean aIsNormalizedUnits, String aShareURLPrefix ) throws Exception {
        
        // Declared outside the try so the finally block can save whatever was collected. On any
        // early return it is still empty.
        List<AnalysisResult> results = new ArrayList<AnalysisResult>();
        // Set to true on each parse-failure path before returning, so the saved report is marked
        // as an error.
        boolean isErrorReport = Boolean.FALSE;
        try {
            // A valid explicit prefix wins, and otherwise the prefix comes from the request. In
            // both cases a file path that fails StringUtil.isValid yields a null URL.
            String URL = StringUtil.isValid(aShareURLPrefix) ? generateSharedURL(aShareURLPrefix, aFilePath) : generateSharedURL(aRequest, aFilePath);
            boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(aRequest);
            // Save-only requests return before parsing, so the finally block saves an empty result
            // list with the error flag still false.
            if (isSaveOnlyFlag){
                return ThreadDumpAPIResponseBuilder.buildSaveOnlyResponse(URL, aAcceptType);
            }
            List<ThreadDump> threadDumps = new ArrayList<ThreadDump>();
            List<TopData> topDatas = null;
            
            ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();
            try {
                ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, aFilePath);
                if (shellObject != null) {
                    threadDumps.addAll(shellObject.getThreadDumps());
                    topDatas = shellObject.getTopDatas();
                }
                
                // threadDumps was created above and is never null here. The real tests are an
                // empty list, or a first dump that has no thread list. Later dumps are not checked
                // this way.
                if(threadDumps== null|| threadDumps.size()== 0 || threadDumps.get(0).getThreads() == null){
                    isErrorReport = Boolean.TRUE;
                    return ThreadDumpAPIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, aAcceptType, aXMLRootElement);
                }
            }catch (IllegalStateException e) {
                s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
                isErrorReport = Boolean.TRUE;
                String reason = e.getMessage();
                String details = null;
                // Only this exact parser message adds a hint about sending the body with curl's
                // --data-binary option, which keeps line breaks that --data drops. Other
                // IllegalStateException messages are returned as the reason with no details.
                if (reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
                    details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
                }
                return ThreadDumpAPIResponseBuilder.buildErrorResponse(reason, details, aAcceptType, aXMLRootElement);
            }
            catch (Throwable e) {
                s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
                isErrorReport = Boolean.TRUE;
                return ThreadDumpAPIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, aAcceptType, aXMLRootElement);
            }
            
            
            // Holds only this request's path. It becomes the one-line file path stored on each
            // result and on the comparison.
            List <String> filePaths = new ArrayList<String>();
            filePaths.add(aFilePath);
            
            // Top data is analyzed once, and the same result is given to the analysis of every
            // dump and to the response builder.
            TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);
            for(ThreadDump threadDump: threadDumps){
                // A fresh orchestrator is created for each dump.
                ThreadDumpAnalysisOrchestrator analysisOrchestrator = new ThreadDumpAnalysisOrchestrator();
                AnalysisResult result= analysisOrchestrator.orchestrate(threadDump, topHAnalysisResult);
                result.setOneLineFilePath( ShareURLUtil.convertTo1LineFilePath(filePaths));
                results.add(result);
            }
            
            MultiDumpAnalysisResult comparativeResult = null;
            // A comparison is built only for two or more dumps. For a single dump,
            // comparativeResult stays null and is passed to the response builder as null.
            if (results.size() > 1) {
                FastThreadComparatorOrchestrator comparatorOrchestrator = new FastThreadComparatorOrchestrator();
                comparativeResult = comparatorOrchestrator.compare(results);
                comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
            }
            
            return ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, URL, aAcceptType, aRequest, topHAnalysisResult);
        }
        finally{
            // Runs after every return, including the save-only and error paths, so each request is
            // recorded whether or not parsing succeeded.
            ReportSaver.saveFTAPIReport(aRequest, results, aFilePath, aFileName, aOrigin, aAuthData, isErrorReport);
        }
    }
    
    private String generateSharedURL ( HttpServletRequest aRequest, String aFilePath ) {
        if ( !StringUtil.isValid(aFilePath) ) {
            return null;
        }
        return generateSharedURL(ShareURLUtil.urlPrefix( aRequest ),aFilePath);
    }

    private String generateSharedURL ( String aURLPrefix, String aFilePath ) {
        if ( !StringUtil.isValid(aFilePath) ) {
            return null;
        }
        String URLSuffix = MyThreadURLGeneratorServlet.generateURL( aFilePath );
        
        // The result is prefix, then suffix, then "&channel=API", which tags the link with the API
        // channel.
        String URL =  new StringBuilder().append(aURLPrefix).append(URLSuffix).append("&").append("channel").append("=").append( Channel.API.name()).toString();
        URL = URL.replace( "api.", "");
        return URL;
    }
    
    /**
     * For enterprise-hosted offerings, returns the base bucket name followed by a hyphen and the
     * client name. Otherwise, or if either check throws, it returns the base name.
     */
    public static String computeBucketName(){
        try {
            if(AppOffering.isEnterpriseHosted()){
                return FTS3FormBuilder.BUCKET_NAME+"-"+AppOffering.getEnterpriseHostClient();
            }
            return FTS3FormBuilder.BUCKET_NAME;
        } catch( Exception e ) {
           return FTS3FormBuilder.BUCKET_NAME;
        }
    }
        
    @Override
    public String getDefaultBucketName () {
        // Returns the base name without the enterprise suffix that computeBucketName can add.
        return FTS3FormBuilder.BUCKET_NAME;
    }
        
    @Override
    public String getXMLRootElement () {
        return FT_XML_ROOT_ELEMENT;
    }

   
}
