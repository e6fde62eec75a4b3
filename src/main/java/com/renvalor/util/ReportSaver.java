/*
 * Records one summary row per finished analysis in the report history. GC log results go through
 * GCReportDAO and thread dump results through FTReportDAO. The API entry points build a User that
 * carries only the id from the API access data. They then route to the normal save, or to the
 * failure save when parsing failed. Thread dump saves total the problem, thread and group counts
 * across every dump in the upload before making a single insert. Each save method wraps its work
 * in a catch-all that only logs, so a failed save does not reach the caller.
 */
package com.renvalor.util;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.fastthread.api.pojo.ThreadGroup;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportSaver
{

	/**
	 * Shared by every static method here; it is the only place where skipped or failed saves
	 * become visible.
	 */
	public final static Logger s_logger=LogManager.getLogger(ReportSaver.class);
	
	/**
	 * Inserts one GC report row holding the status, throughput, average and maximum pause time,
	 * log type and detected problems. Nothing is written when isNewReport is false, or when the
	 * user is null or has id 0.
	 */
	public static void save(User user,HTMLBuilders hbs,GCAnalysisResult result,String filePath,String originalFileName,ReportType reportType,Boolean isNewReport,String origin)
	{
	
		try
		{
			
			// This check runs before the user check, so a report that is not new is skipped
			// without any log line.
			if(!isNewReport)
				return;
			
			
			if(user==null||user.getUserId()==0){
				s_logger.error("Failed to retrieve the user Id. Report will not be saved");
				return;
			}
			// The status stays SHORT_DURATION when the builders left isHappyFace null; true maps
			// to GOOD and false to DETECTED_PROBLEMS.
			ReportStatus status=ReportStatus.SHORT_DURATION;
			if(hbs.isHappyFace!=null)
				status=hbs.isHappyFace.booleanValue()?ReportStatus.GOOD:ReportStatus.DETECTED_PROBLEMS;
			
			// Throughput is read from the already built throughput builder, while the pause times
			// below are computed from the raw result, so hbs must have been built for this result.
			Float throughput=KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);
			
			
			Float avgPauseTime=KPIHTMLBuilder.computeAvgLatency(result);
			Float maxPauseTime=KPIHTMLBuilder.computeMaxLatency(result);
			
			GCLogType gcLogType=GCLogType.getGCLogType(result.getGcLog());
			
			List<GCProblemType> gcProblems=hbs.gcProblems;
			
		
			
			
		
			// The trailing Boolean.TRUE is passed on every insert in this class, for GC and thread
			// dump rows alike.
			GCReportDAO dao=new GCReportDAO();
			dao.insert(user.getUserId(), originalFileName, filePath, reportType,status.getCode(),throughput,avgPauseTime,maxPauseTime,gcLogType,gcProblems,origin,Boolean.TRUE);
			
			s_logger.info("Saved the report: "+filePath);
		}catch(Exception e)
		{
			s_logger.error("Failed to store the report: "+ExceptionUtil.getDetails(e));
		}


	}
	
	/**
	 * Keeps the same guards as save but records FAILED_TO_PARSE, passing null for throughput, both
	 * pause times, log type and problems, since no analysis exists.
	 */
	public static void saveError(User user,String filePath,String originalFileName,ReportType reportType,Boolean isNewReport,String origin)
	{
	
		try
		{
			
			if(!isNewReport)
				return;
			
			
			if(user==null||user.getUserId()==0){
				s_logger.error("Failed to retrieve the user Id. Report will not be saved");
				return;
			}
			GCReportDAO dao=new GCReportDAO();
			dao.insert(user.getUserId(), originalFileName, filePath, reportType,ReportStatus.FAILED_TO_PARSE.getCode(),null,null,null,null,null,origin,Boolean.TRUE);
			
			s_logger.info("Saved the report: "+filePath);
		}catch(Exception e)
		{
			s_logger.error("Failed to store the report: "+ExceptionUtil.getDetails(e));
		}


	}
	
	/**
	 * Passes null builders so the other overload builds them from result and threshold.
	 */
	public static void saveAPIReport(GCAnalysisResult result,String filePath,String fileName,Boolean isErrorReport,final AuthData authData,final String origin,final GCThreshold threshold,final HttpServletRequest request) {
		
		saveAPIReport(null,result, filePath, fileName, isErrorReport, authData, origin,threshold,request);
	}
		
		/**
		 * The entry point for API uploads: the report type is always API, and each call counts as
		 * a new report.
		 */
		public static void saveAPIReport(HTMLBuilders hbs,GCAnalysisResult result,String filePath,String fileName,Boolean isErrorReport,final AuthData authData,final String origin,final GCThreshold threshold,final HttpServletRequest request) {
			
			try {
				
				// The user stays null without API access data; save and saveError then log the
				// missing id and skip the insert.
				User user=null;
				if(authData!=null&&authData.getApiAccessData()!=null)
				{
					user=new User();
					user.setUserId(authData.getApiAccessData().getUserId());
				}
				
				if(!isErrorReport)
				{	
					// Builders are built here only when the caller did not supply them, so an
					// already rendered report is not built twice.
					if(hbs==null)
					{
						hbs=new HTMLBuilders();
						hbs.build(result,threshold,request);
					}
					save(user,hbs,result, filePath, fileName, ReportType.API,Boolean.TRUE,origin);
				}else
				{
					saveError(user, filePath, fileName, ReportType.API,Boolean.TRUE,origin);
				}
					
				
				
			}catch(Exception e) {
				s_logger.error("Failed to save the report: "+ExceptionUtil.getDetails(e));
			}
		
	}
		
		/**
		 * Saves one WEB thread dump row, summing per-dump counts over results and storing null for
		 * origin.
		 */
		public static void saveFTWEBReports(HttpServletRequest request,User user,List<AnalysisResult> results,String filePath,String fileName,boolean isNewReport) {
			
			try {
				int totalThreadDumps=0,totalProblemCount=0,totalThreadCount=0,totalThreadGroups=0;
				
				
				if(!isNewReport)
					return;
				
				
				if(user==null||user.getUserId()==0){
					s_logger.error("Failed to retrieve the user Id. Report will not be saved");
					return;
				}
				
				
				// For example, two dumps with 1 and 0 problems and 40 and 35 threads give 1
				// problem, 75 threads, 2 dumps and the status DETECTED_PROBLEMS. An empty list
				// leaves every total at 0 and the status GOOD.
				for(AnalysisResult analysisResult : results) {
					totalProblemCount += getProblemCount(analysisResult, request);
					totalThreadCount += getThreadCount(analysisResult);
					totalThreadGroups += getThreadGroups(analysisResult);
					// After the loop this equals the number of dumps; with an empty list it stays
					// 0.
					totalThreadDumps = results.size();
				}
				
				ReportStatus status = (totalProblemCount > 0) ? ReportStatus.DETECTED_PROBLEMS : ReportStatus.GOOD;
				FTReportDAO ftReportDAO = new FTReportDAO();
				ftReportDAO.insert(user.getUserId(), fileName, filePath, ReportType.WEB, status.getCode(), totalProblemCount, totalThreadCount, totalThreadGroups, totalThreadDumps, null, Boolean.TRUE);

				
			}catch(Exception e) {
				s_logger.error("Failed to save the fastThread WEB report in ft_report table - "+ExceptionUtil.getDetails(e));
			}
		}

		/**
		 * Adds the seven problem category counts reported by FTReportHTMLBuilder for one dump. If
		 * any of them throws, the whole dump counts as 0 problems, which can let the overall
		 * status come out GOOD.
		 */
		public static int getProblemCount(AnalysisResult analysisResult, HttpServletRequest request) {
			try {
				int circularDeadlockProblemCount = FTReportHTMLBuilder.getCircularDeadLockProblemCount(analysisResult);
				int deadLockProblemCount = FTReportHTMLBuilder.getDeadLockProblemCount(analysisResult);
				int leprechaunTrapProblemCount = FTReportHTMLBuilder.getLeprechaunTrapProblemCount(analysisResult);
				int gcThreadCount = FTReportHTMLBuilder.getGCThreadProblemCount(analysisResult);
				int lenghtyProblemCount = FTReportHTMLBuilder.getLengthyThreadsProblemCount(analysisResult);
				int transitiveProblemCount = FTReportHTMLBuilder.getTransitiveNodeProblemCount(analysisResult);
				int repratingStacktraceCount = FTReportHTMLBuilder.getRepeatingStackTraceProblemCount(analysisResult);
				int count = circularDeadlockProblemCount + deadLockProblemCount + leprechaunTrapProblemCount + gcThreadCount + lenghtyProblemCount + transitiveProblemCount + repratingStacktraceCount;
				return count;
			} catch (Exception e) {
				s_logger.error("Failed to get problem count to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
			}
			return 0;
		}
		
		/**
		 * Counts the threads in the dump; any failure while reaching the list is logged and
		 * counted as 0.
		 */
		public static int getThreadCount(AnalysisResult analysisResult) {
			try {
				return analysisResult.getThreadDump().getThreads().size();
			} catch (Exception e) {
				s_logger.error("Failed to get total thread count to save fastThread report in ft_report table - " + ExceptionUtil.getDetails(e));
			}
			return 0;
		}
		
		/**
		 * Counts groups via buildThreadGroups rather than reading the source list size directly.
		 */
		public static int getThreadGroups(AnalysisResult analysisResult) {
			try {
				List<ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
				return threadGroups.size();
			} catch (Exception e) {
				s_logger.error("Failed to get thread groups count to save fastThread report in ft_report table - "+ExceptionUtil.getDetails(e));
			}
			return 0;
		}
		
		/**
		 * Maps each SameTypeThreads to a ThreadGroup holding its thread count and type. A null or
		 * empty source gives an empty list. On an exception, the groups added before the failure
		 * are kept, so the returned count can be partial.
		 */
		private static List<ThreadGroup> buildThreadGroups(AnalysisResult analysisResult) {
			List<ThreadGroup> threadGroupList = new ArrayList<>();
			
			try {
				List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();
				if (sourceThreadGroups == null || sourceThreadGroups.size() == 0) {
					return threadGroupList;
				}
				for (SameTypeThreads sourceThreadGroup: sourceThreadGroups) {
					int targetSize = sourceThreadGroup.getThreads().size();
					ThreadGroup threadGroup = new ThreadGroup();
					threadGroup.setThreadCount(targetSize);
					threadGroup.setGroup(sourceThreadGroup.getType());
					threadGroupList.add(threadGroup);
				}
			} catch (Exception e) {
				s_logger.error("Failed to build thread groups to save fastThread report in ft_report table - " +ExceptionUtil.getDetails(e));
			}
			return threadGroupList;
		}

		/**
		 * Applies the same aggregation as the WEB path but stores type API and the given origin;
		 * error uploads go to saveFTError instead.
		 */
		public static void saveFTAPIReport(HttpServletRequest request, List<AnalysisResult> results, String filePath, String fileName, final String origin, final AuthData authData, Boolean isErrorReport) {
			
			try {
				
				User user = null;
				if(authData != null && authData.getApiAccessData() != null) {
					user = new User();
					user.setUserId(authData.getApiAccessData().getUserId());
				}
				
				if(!isErrorReport) {
					
					// Totals are declared inside the success branch because the error path stores
					// fixed zeros.
					int totalThreadDumps=0,totalProblemCount=0, totalThreadCount=0, totalThreadGroups=0;
					
					for(AnalysisResult analysisResult : results) {
						totalProblemCount += getProblemCount(analysisResult, request);
						totalThreadCount += getThreadCount(analysisResult);
						totalThreadGroups += getThreadGroups(analysisResult);
						totalThreadDumps = results.size();
					}
					
					ReportStatus status = (totalProblemCount > 0) ? ReportStatus.DETECTED_PROBLEMS : ReportStatus.GOOD;
					FTReportDAO ftReportDAO = new FTReportDAO();
					ftReportDAO.insert(user.getUserId(), fileName, filePath, ReportType.API, status.getCode(), totalProblemCount, totalThreadCount, totalThreadGroups, totalThreadDumps, origin, Boolean.TRUE);
				} 
				else {
					saveFTError(user, filePath, fileName, ReportType.API, Boolean.TRUE, origin);
				}
			} catch (Exception e) {
				s_logger.error("Failed to save fastThread API report in ft_report table - " + ExceptionUtil.getDetails(e));
			}
		}
		
		/**
		 * Records a FAILED_TO_PARSE thread dump row with all four counts set to 0. The same
		 * new-report and user id guards as the GC saves apply.
		 */
		public static void saveFTError(User user, String filePath, String fileName, ReportType reportType, Boolean isNewReport, String origin) {
			
			try {
				FTReportDAO ftReportDAO = new FTReportDAO();

				if(!isNewReport)
					return;
					
				if(user==null||user.getUserId()==0){
					s_logger.error("Failed to retrieve the user Id. fastThread report will not be saved in ft_report table");
					return;
				}
				
				ftReportDAO.insert(user.getUserId(), fileName, filePath, reportType, ReportStatus.FAILED_TO_PARSE.getCode(), 0, 0, 0, 0, origin, Boolean.TRUE);
				
			} catch (Exception e) {
				s_logger.error("Failed to insert error in ft_report table - " + ExceptionUtil.getDetails(e));
			}
		}

}
