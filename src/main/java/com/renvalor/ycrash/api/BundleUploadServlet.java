/*
 * Takes a zip bundle upload and feeds each file in it to the receiver servlets as if it had been
 * posted on its own. Every child call is a mock request with the same timestamp, the fixed host
 * name "host" and the caller's session API key. Running them in order lets TagServlet tag the
 * upload and YCFinServlet return the dashboard URL for that one upload. The finally block always
 * writes the Response as JSON, so every early return still sends its status and message.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.ui.TagServlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@MultipartConfig
public class BundleUploadServlet extends HttpServlet
{
	private static final Logger s_logger = LogManager.getLogger(BundleUploadServlet.class);
	public static final String SUCCESS_MSG = "Successfully analyzed file";
	public static final String ERROR_MSG = "Sorry! Something went wrong. Failed to analyze file.";

	public static final String RAW_FILENAME = "rawFileName";
	public static final String APP_NAME = "appName";
	public static final String TAGS = "tags";
	public static final String BUNDLE_FILE = "bundleFile";
	/**
	 * Used both as the request parameter name and, on the tag request, as an attribute name.
	 */
	public static final String YC_CSRF_TOKEN = "yc-csrf-token";
	/**
	 * Line prefix that is rewritten inside the metadata file.
	 */
	public static final String APPNAME_FIELD = "appName=";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");

		try
		{
			String reqToken = request.getParameter(YC_CSRF_TOKEN);
			// A failed CSRF check gets only the generic error message, with no reason given.
			if (!SecurityUtil.isCSRFRequest(request, reqToken))
			{
				res.setStatus(Boolean.FALSE);
				res.setMessage(ERROR_MSG);
				return;
			}

			String apiKey = (String) request.getSession().getAttribute("apiKey");
			// One timestamp per upload, shared by every child request and by getRCAURL, ties all
			// the files to the same report.
			String ts = getTimeStamp();

			// Parameter Details
			String app = request.getParameter(APP_NAME);
			String de = "host";
			String tags = request.getParameter(TAGS);
			// If the bundleFile part is absent, the next call on it throws, and the outer catch
			// turns that into the generic error.
			Part uploadedBundle = request.getPart(BUNDLE_FILE);

			if (!isValidateInput(app, tags, res))
				return;

			// An unsupported extension is rejected only when SecurityUtil.isTightSecure holds;
			// otherwise the upload goes on as a zip.
			if (!PayloadReaderOne.isFileSupported(uploadedBundle.getSubmittedFileName()) && SecurityUtil.isTightSecure(request))
			{
				String fileExtension = FilenameUtils.getExtension(uploadedBundle.getSubmittedFileName());
				String msg = "Sorry! " + fileExtension
						+ " format not supported yet. We support only " + SupportedFileType.getSupportedEncodings()
						+ ContentEncoding.getSupportedEncodings() + " formats.";

				res.setStatus(Boolean.FALSE);
				res.setMessage(msg);
				return;
			}

			BufferedInputStream bi = new BufferedInputStream(uploadedBundle.getInputStream());
			ZipInputStream zi = new ZipInputStream(bi);
			ZipEntry ze = zi.getNextEntry();
			MockHttpServletRequest mhsr = null;
			MockHttpServletResponse mhsp = new MockHttpServletResponse();
			// No first entry means an empty archive or one that ZipInputStream cannot read, so the
			// upload is rejected.
			if (ze == null)
			{
				res.setStatus(Boolean.FALSE);
				res.setMessage(ERROR_MSG);
				return;
			}

			while (ze != null)
			{
				if (ze.isDirectory())
				{
					// The entry must be advanced before continue, or the loop would see the same
					// entry again.
					ze = zi.getNextEntry();
					continue;
				}
				else if (!PayloadReaderOne.isFileSupported(ze.getName()) && SecurityUtil.isTightSecure(request))
				{
					String fileExtension = FilenameUtils.getExtension(ze.getName());
					String msg = "Sorry! Zip file contains unsupported " + fileExtension
							+ " file format. We support only " + SupportedFileType.getSupportedEncodings()
							+ ContentEncoding.getSupportedEncodings() + " formats.";

					res.setStatus(Boolean.FALSE);
					res.setMessage(msg);
					return;
				}

				// Splits on either slash so only the bare file name is matched, e.g.
				// "bundle/dir\gc.log" gives "gc.log". Names with no known YCrashDataType are
				// skipped.
				String[] parts = ze.getName().split("/|\\\\");
				YCrashDataType dt = YCrashDataType.fromAgentFileName(parts[parts.length - 1]);
				if (dt == null)
				{
					ze = zi.getNextEntry();
					continue;
				}

				if (dt.agentFileName().equals(YCrashDataType.HEAP_DUMP.agentFileName()))
				{
					// IOUtils.toByteArray on the ZipInputStream reads only up to the end of the
					// current entry, so each child request gets just one file.
					mhsr = buildChildRequest(IOUtils.toByteArray(zi), de, ts, apiKey, dt);
					new YCReceiverServletHeap().doPost(mhsr, mhsp);
				}
				else if (dt.agentFileName().equals(YCrashDataType.META_DATA.agentFileName()))
				{
					String fileContent = new String(IOUtils.toByteArray(zi));
					// Runs only when an app name was sent. (?m) makes ^ and $ match per line, so a
					// line "appName=old" with app "shop" becomes "appName=shop". quoteReplacement
					// keeps any $ or \ in the name literal.
					fileContent = StringUtil.isValid(app) ? fileContent.replaceAll("(?m)^" + APPNAME_FIELD + ".*$", Matcher.quoteReplacement(APPNAME_FIELD + app)) : fileContent;
					mhsr = buildChildRequest(IOUtils.toByteArray(fileContent), de, ts, apiKey, dt);
					new YCReceiverServlet().doProcess(mhsr, mhsp);
				}
				else
				{
					mhsr = buildChildRequest(IOUtils.toByteArray(zi), de, ts, apiKey, dt);
					new YCReceiverServlet().doProcess(mhsr, mhsp);
				}

				ze = zi.getNextEntry();
			}

			//Update tags
			mhsr = buildChildRequest(IOUtils.toByteArray(zi), de, ts, apiKey, YCrashDataType.NOTES);
			mhsr.setParameter(TAGS, "manual upload," + tags);
			mhsr.setParameter(YC_CSRF_TOKEN, request.getParameter(YC_CSRF_TOKEN));
			// TagServlet gets the caller's token as a parameter and the caller's session id as an
			// attribute under the same name.
			mhsr.setAttribute(YC_CSRF_TOKEN, request.getSession().getId());
			new TagServlet().doPost(mhsr, mhsp);
			res.setStatus(Boolean.TRUE);
			res.setMessage(SUCCESS_MSG);
			// Any failure in getRCAURL, such as a reply without dashboardReportURL, lands in the
			// catch, so a successful result always carries the URL.
			res.setResults(getRCAURL(request, de, ts, apiKey));
		}
		catch (Exception e)
		{
			s_logger.error("Failed to parse zip file - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ERROR_MSG);
		}
		finally
		{
			out.print(new Gson().toJson(res));
			out.flush();
		}
	}

	/**
	 * Builds a child request carrying the bytes of one file from the bundle
	 * @param dumpBytes, bytes of individual gc log, thread dump, disk usage
	 * @param host, machine/instance/container name
	 * @param ts, timestamp
	 * @param apiKey, API_Key
	 * @param dt, data type of the file inside zip file
	 * @return the child request, or null if it could not be built
	 */
	public static MockHttpServletRequest buildChildRequest(byte[] dumpBytes, String host, String ts, String apiKey,
			YCrashDataType dt)
	{
		try
		{
			MockHttpServletRequest mhsr = new MockHttpServletRequest();
			mhsr.setParameter("apiKey", apiKey);
			mhsr.setParameter("ts", ts);
			mhsr.setParameter("de", host);
			mhsr.setParameter("dt", dt.getText());

			mhsr.setContent(dumpBytes);
			if (dt.getText().equals(YCrashDataType.HEAP_DUMP.getText()))
				mhsr.setParameter(RAW_FILENAME, YCrashDataType.HEAP_DUMP.agentFileName());

			HttpSession session = mhsr.getSession();
			session.setAttribute("apiKey", apiKey);
			mhsr.setSession(session);

			return mhsr;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to post request - " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	public static String getRCAURL(HttpServletRequest request, String de, String ts, String apiKey)
			throws IOException, ServletException
	{
		// Starts from a child request built from the caller's request, then overrides apiKey, ts
		// and de so YCFinServlet looks up the upload just sent. The dashboardReportURL field is
		// read from the JSON reply body.
		MockHttpServletRequest mhsr = YCReceiverServlet.buildChildRequest(request);
		MockHttpServletResponse mhsp = new MockHttpServletResponse();
		mhsr.setParameter("apiKey", apiKey);
		mhsr.setParameter("ts", ts);
		mhsr.setParameter("de", de);

		HttpSession session = mhsr.getSession();
		session.setAttribute("apiKey", apiKey);
		mhsr.setSession(session);

		new YCFinServlet().doProcess(mhsr, mhsp);

		JSONObject json = new JSONObject(mhsp.getContentAsString());

		return json.getString("dashboardReportURL");
	}

	/**
	 * Builds the local time as year-MM-ddTHH-mm-ss with dashes in the time part. Each field below
	 * 10 gets a leading zero, so month 3 gives "03" and hour 9 gives "09".
	 */
	public static String getTimeStamp()
	{
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // cal.get(Calendar.MONTH) returns from 0-11
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		StringBuilder sb = new StringBuilder();
		sb.append(year).append("-").append(month >= 10 ? month : "0" + month).append("-")
				.append(day >= 10 ? day : "0" + day).append("T")
				.append(hour >= 10 ? hour : "0" + hour).append("-")
				.append(min >= 10 ? min : "0" + min).append("-")
				.append(sec >= 10 ? sec : "0" + sec);

		return sb.toString();
	}

	/**
	 * Both fields are optional; only values that pass StringUtil.isValid are checked with
	 * isSecureInput. If both fail, the message reads "App name is not valid, Tag(s) are not
	 * valid", and the Response is set to failure.
	 */
	private static boolean isValidateInput(String app, String tags, Response res) throws IOException
	{
		StringBuilder sb = new StringBuilder();

		if (StringUtil.isValid(app) && !SecurityUtil.isSecureInput(app))
			sb.append("App name is not valid");

		if (StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags))
			sb.append(sb.length() == 0 ? "Tag(s) are not valid" : ", Tag(s) are not valid");

		if (sb.length() > 0)
		{
			res.setStatus(Boolean.FALSE);
			res.setMessage(sb.toString());

			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
}
