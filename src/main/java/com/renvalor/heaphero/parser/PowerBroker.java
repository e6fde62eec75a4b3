/*
 * Decides which heap analyser runs for a web request and records the outcome in a WebResponse. The
 * system property heapParser and MatInvoker.isMatHomeConfigured together select the mode. With a
 * MAT home, MAT runs, and Super Power runs as well when the property is dual, or as a fallback
 * when MAT fails. With no MAT home, only Super Power runs. webInvoke runs MAT first, then Super
 * Power, and writes the response to disk whenever either report carries a total count.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.reporter.TimedWebResponseBuilder;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerBroker
{
	private static final Logger s_logger = LogManager.getLogger(PowerBroker.class);
	
	/**
	 * Stored in each report's processor field to record which analyser filled that report.
	 */
	public static enum Type { SUPER_POWER, MAT_POWER };
	
	public static final String DUAL_PROCESS = "heapParser";
	public static final String DUAL = "dual";
	
	protected static Object heapParser()
	{
		return System.getProperty(DUAL_PROCESS);
	}
	
	public static boolean isDualProcessConfigured()
	{
		// A null property, or any value other than exactly dual compared case-sensitively, means
		// single-process mode.
		if ((heapParser() != null) && heapParser().equals(DUAL))
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	//Dual or Single MAT Process
	public static boolean isMatProcess()
	{
		// Both branches return true, so the result depends on isMatHomeConfigured alone and the
		// dual setting does not change it.
		if (MatInvoker.isMatHomeConfigured() && isDualProcessConfigured())
		{
			return Boolean.TRUE;
		}
		else if (MatInvoker.isMatHomeConfigured())
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public static boolean isHeapHeroProcess()
	{
		// Dual mode takes precedence over a MAT home; a MAT home alone turns Super Power off,
		// leaving it to run only through the matFailed fallback in webInvoke.
		if (isDualProcessConfigured())
		{
			return Boolean.TRUE;
		}
		else if (MatInvoker.isMatHomeConfigured())
		{
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static void webInvoke(String hdFilePath, HDMetaData hdMetaData, ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport, HttpServletRequest req, WebResponse webResponse, HeapHeroJSONResponse matJSONResponse) throws Throwable
	{
		try
		{
			webResponse.timestamp = WebResponseBuilder.buildTimeStamp();
			boolean matFailed = false;

			if (isMatProcess())
			{
				try
				{
					s_logger.info("Mat Power invoked");
					// A MAT failure is logged, and Super Power then runs as a fallback, also in
					// single-MAT mode.
					MatInvoker.invoke(hdFilePath, hdMetaData, matRCAReport, req, webResponse.matReportResponse, matJSONResponse);
					webResponse.matReportResponse.processor = Type.MAT_POWER;
				}
				catch (Exception e)
				{
					s_logger.error("Failed to analyze heap dumps through MAT. Super Power will be invoked: " + ExceptionUtil.getDetails(e));
					matFailed = true;
				}
			}

			HeapStats hs = null;
			if (isHeapHeroProcess() || matFailed)
			{
				try
				{
					s_logger.info("Super Power invoked");
					hs = SuperPowerInvoker.invoke(hdFilePath);
					MemoryProfiler.printMemoryUsage("After invoking SuperPower");

					//JSON API response generated only for Mat Power process. If MatPower is not applicable in any
					//kind of failures, APIResponse would have been handled by Super Power process, rather than this.
					HeapHeroJSONResponse hpJSONResponse = isMatProcess() && HeapHeroAPIServlet.isValid(matJSONResponse) ? null : matJSONResponse;
					TimedWebResponseBuilder.buildResponse(hs, superPowerRCAReport, req, webResponse.heapReportResponse, hpJSONResponse);
					MemoryProfiler.printMemoryUsage("Json result computed!");
					webResponse.heapReportResponse.processor = Type.SUPER_POWER;
				}
				finally
				{
					// Runs even when Super Power throws; that exception still propagates to the
					// caller, whereas a MAT failure is caught and logged.
					SuperPowerInvoker.cleanup(hs);
					hs = null;
				}
			}
		}
		finally
		{
			// Runs on success and failure alike, so the response is still written when one
			// analyser set its total count before the other failed.
			if (isTotalCountPresent(webResponse))
			{
				WebResponseUtil.writeToDisk(webResponse, hdMetaData);
			}
		}
	}

	public static boolean isTotalCountPresent(WebResponse webResponse)
	{
		try
		{
			// The Super Power report is checked first and the MAT report second; a null
			// webResponse ends up in the catch and yields false.
			if (isTotalCountPresent(webResponse.heapReportResponse))
			{
				return Boolean.TRUE;
			}
			else if (isTotalCountPresent(webResponse.matReportResponse))
			{
				return Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to compute isTotalCountPresent");
		}

		return Boolean.FALSE;
	}

	private static boolean isTotalCountPresent(ReportResponse reportResponse)
	{
		try
		{
			// A null report or a null stats response throws inside the try, and it is logged and
			// counted as absent.
			return StringUtil.isValid(reportResponse.heapStatsResponse.totalCount);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to compute isTotalCountPresent");
		}
		return Boolean.FALSE;
	}

}
