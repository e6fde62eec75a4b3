/*
 * Handles a heap dump whose local path is read from the session. Supported archives are
 * decompressed, and unsupported ones are routed to an error page. The code then builds HDMetaData
 * and passes it to doProcessHeapDump2_0. Failures are logged as failed processing and leave as
 * IllegalArgumentException. On every path, the session's upload attributes are removed and
 * HDStorageManager.uploadAndCleanup runs.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HDProcessServlet extends CrossOverServlet {

    /**
     * GET and POST are handled the same way.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        MemoryProfiler.printMemoryUsage("HDProcessServlet starting");
        String filePath = null;
        String compressedFilePath = null;
        HDMetaData metaData = null;
        File file = null;
        try {

            // Only the first stored path is processed; a missing attribute or an empty list throws
            // here and ends in the generic Exception branch below.
            List<String> filePaths = (List<String>) request.getSession().getAttribute("filePaths");
            filePath = filePaths.get(0);
            file = new File(filePath);

            if (UnCompressUtil.isSupportedCompressedFormat(filePath)) {
                try {
                    // compressedFilePath stays null for uncompressed uploads and is passed to
                    // HDMetaData that way.
                    compressedFilePath = filePath;
                    file = FileUtil.decompressFile(compressedFilePath);
                } catch (Exception e) {
                    String msg = "Failed to uncompress the file. Make sure properly compressed (*.zip, " +
                            "*.gzip) file is uploaded. If not upload the file with out compression.";
                    // The error page is routed before throwing. The IllegalArgumentException
                    // bypasses the generic handler below, so the session does not get that
                    // handler's generic message.
                    UserErrorUtil.routeToErrorPage(msg, request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException(msg);
                }
                // decompressFile can return null instead of throwing; that case is handled like a
                // failed decompression.
                if (file == null) {
                    String msg = "Failed to uncompress the file. Make sure properly compressed (*.zip, " +
                            "*.gzip) file is uploaded. If not upload the file with out compression.";
                    UserErrorUtil.routeToErrorPage(msg, request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException(msg);
                }
                // From here on, filePath names the decompressed file, not the archive.
                filePath = file.getAbsolutePath();
            } else if (UnCompressUtil.isUnsupportedCompressedFormat(filePath)) {
                String msg = "Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, "
                        + ".z, .lz4, .sz, .deflate, compressed file formats.";
                UserErrorUtil.routeToErrorPage(msg, request, response, App.HEAP_HERO);
                throw new IllegalArgumentException(
                        "Failed to uncompress the file. Make sure properly compressed (*.zip, " +
                                "*.gzip) file is uploaded. If not upload the file with out compression.");
            }

            String oFileName = FileUtil.extractFileNameWithOutSuffix(file.getAbsolutePath());

            metaData = new HDMetaData(compressedFilePath, file.getAbsolutePath(), oFileName);
            UserErrorUtil.s_logger.info("HD MetaData compressedFilePath: " + compressedFilePath
                    + ", absolutePath: " + file.getAbsolutePath() + ", oFileName: " + oFileName);
            doProcessHeapDump2_0(request, response, metaData);
        } catch (IllegalArgumentException iae) {
            UsageStatsLogger.logFileProcessingFailed(file != null
                    ? file.getAbsolutePath()
                    : "");
            throw iae;
        } catch (Exception exp) {
            UserErrorUtil.s_logger.error(
                    "Failed to process request: " + ExceptionUtil.getDetails(exp));
            UsageStatsLogger.logFileProcessingFailed(file != null
                    ? file.getAbsolutePath()
                    : "");
            String msg = "Failed to handle your request";
            UserErrorUtil.setErrorMsgInSession(msg, request);
            throw new IllegalArgumentException(msg);
        } finally {
            request.getSession().removeAttribute("filePaths");
            request.getSession().removeAttribute("fileNames");
            HDStorageManager.uploadAndCleanup(metaData);
            MemoryProfiler.printMemoryUsage("HDProcessServlet completed");
        }
    }
}
