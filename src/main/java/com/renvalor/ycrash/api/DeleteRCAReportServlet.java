/*
 * Deletes the RCA storage directory computed for the current request, once a CSRF token and an
 * admin password have both passed, and writes the outcome as a JSON Response. GET and POST both
 * run the same doProcess path. The password check in vaildatePassword writes its own failure
 * message and status into the shared Response. The finally block always serializes that Response,
 * including after an early return.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class DeleteRCAReportServlet
 */

public class DeleteRCAReportServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(DeleteRCAReportServlet.class);

    /**
     * Failure messages placed into the Response; the password-related ones are set only by
     * vaildatePassword.
     */
    public static final String ERROR_MSG = "Sorry! Failed to delete RCA Report";
    public static final String PASSWORD_MSG = "Invalid Password!";
    public static final String PWD_MISSING = "Please enter password!";
    public static final String ADMIN_PWD_MISSING = "Please setup password!";

    /**
     * Request parameter carrying the password; PROPERTY names the system property it is compared
     * against.
     */
    public static final String PASSWORD = "password";
    public static final String PROPERTY = "adminPassword";

    /**
     * Default constructor.
     */
    public DeleteRCAReportServlet() {
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Response res = new Response();
        // The writer is taken before the try block so the finally block can always print the
        // result.
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");

        try {
            // validate CSRF token
            if (!SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) {
                // Returning here still runs the finally block, so the client gets the Response
                // serialized in its freshly constructed state.
                return;
            }

            String pwd = request.getParameter(PASSWORD);

            // When this is false, vaildatePassword has already filled in the failure status and
            // message.
            if (vaildatePassword(pwd, res)) {
                String storageDir = StoreMan.computeStorageDir(request, Workflow.RCA).toString();

                // A missing or empty directory path counts as a failure, not as an already-deleted
                // report.
                if (!StringUtil.isValid(storageDir) || !FileUtil.exists(storageDir)) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage(ERROR_MSG);
                } else {

                    // Removes the directory together with everything inside it.
                    FileUtils.deleteDirectory(new File(storageDir));

                    // Existence is checked again to confirm the deletion actually took effect;
                    // success sets only the status, with no message.
                    if (FileUtil.exists(storageDir)) {
                        res.setStatus(Boolean.FALSE);
                        res.setMessage(ERROR_MSG);
                    } else {
                        res.setStatus(Boolean.TRUE);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception in the steps above, including from the deletion, is logged and
            // reported as the generic failure.
            s_logger.error("Failed to delete RCA report: " + ExceptionUtil.getDetails(e));

            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_MSG);
        } finally {
            out.print(new Gson().toJson(res));
            out.flush();
        }
    }

    /**
     * Checks run in order and the first failure wins: empty input, then an unset admin property,
     * then a mismatch. For example, an empty pwd yields PWD_MISSING even when the property is
     * unset. On success res is left untouched.
     */
    public static Boolean vaildatePassword(String pwd, Response res) {

        if(!StringUtil.isValid(pwd)) {
            res.setMessage(PWD_MISSING);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }

        if (!StringUtil.isValid(System.getProperty(PROPERTY))) {
            res.setMessage(ADMIN_PWD_MISSING);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }

        // Exact, case-sensitive string comparison.
        if(!pwd.equals(System.getProperty(PROPERTY))) {
            res.setMessage(PASSWORD_MSG);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }

        return  Boolean.TRUE;
    }
}
