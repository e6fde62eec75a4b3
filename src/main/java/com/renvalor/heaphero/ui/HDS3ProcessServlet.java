/*
 * Brings a heap dump stored in S3 to a local file and passes it to doProcessHeapDump2_0 for
 * analysis. The S3 path comes from the first entry of the session's "filePaths" list, or else from
 * the Base64-encoded "p" request parameter. Supported compressed formats are decompressed while
 * streaming from the bucket. Unsupported compressed formats and non-binary files go to an error
 * page instead. The finally block decides who removes the local file and always drops "filePaths",
 * so a later request falls back to the "p" parameter.
 */
package com.renvalor.heaphero.ui;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FileReadHelper;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Writer;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDS3ProcessServlet extends CrossOverServlet {
    private static final Logger s_logger = LogManager.getLogger(FastThreadS3ProcessServlet.class);

    public static final int MAX_FILE_UPLOAD_LIMIT = 1;

    /**
     * GET and POST share the same handling, so a path can come from either a form post or a query
     * link.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Declared outside the try so the finally block can see whether metadata was built and
        // choose who removes the local file.
        File file = null;
        HDMetaData metaData = null;
        try {

            // Creates the session if absent, so the plain getSession() calls below return this
            // same session.
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);

            // Only the first path is used; an empty list makes get(0) throw, which the Throwable
            // handler turns into the generic error message.
            List<String> filePaths = (List<String>) request.getSession().getAttribute("filePaths");
            String s3FilePath = null;
            if (filePaths != null) {
                s3FilePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(filePaths.get(0));
            } else {
                String oneLineFilePath = request.getParameter("p");
                s3FilePath = CodecUtil.base64Decode(oneLineFilePath);
            }


            String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(s3FilePath);

            // Known compressed formats are tested before the unsupported ones, and any other path
            // is treated as an uncompressed dump.
            if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
                // try-with-resources closes the S3 stream once decompression finishes, even if it
                // fails.
                try(S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(HDS3FormBuilder.BUCKET_NAME, s3FilePath)) {
                    file = S3FileReadHelper.decompressFile(s3FilePath, s3InputStream);
                }
            } else if (UnCompressUtil.isUnsupportedCompressedFormat(s3FilePath)) {
                String msg = "Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, "
                        + ".z, .lz4, .sz, .deflate, compressed file formats.";
                UserErrorUtil.routeToErrorPage(msg, request, response, App.HEAP_HERO);
                // Returning still runs the finally block, which clears "filePaths"; file is still
                // null here, so nothing is deleted.
                return;
            } else {
                file = S3Writer.archiveS3File(s3FilePath, HDS3FormBuilder.BUCKET_NAME);
            }
            // Runs on the decompressed or copied local file, not on the S3 object. On rejection,
            // metaData is still null, so finally deletes this file.
            if (!FileUtil.isBinaryFile(file)) {
                String msg = "We support only binary format heap dumps. Text format heap dumps are NOT "
                        + "supported. Sorry for the inconvenience.";
                UserErrorUtil.routeToErrorPage(msg, request, response, App.HEAP_HERO);
                return;
            }
            String oFileName = FileUtil.extractFileNameWithOutSuffix(file.getAbsolutePath());
            metaData = new HDMetaData(null, file.getAbsolutePath(), s3FilePath, oFileName);
            doProcessHeapDump2_0(request, response, metaData);
        } catch (Throwable exp) {
            // Storage-read failures get a user-facing list of likely causes; all other failures
            // are logged with details and given a short message.
            if(exp.getMessage() != null && exp.getMessage().contains("Failed to read from the storage!")){
                UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:"
                        + "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li><li> You are using old version of the browser. " +
                        "Try a different browser or newer version</li><li> File size is very large.</li></ol><br/>" +
                        "We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited " +
                        "report archival and unlimited file size uploads",request);
            }
            else{
                s_logger.error("Failed to handle your request - "+ ExceptionUtil.getDetails(exp));
                UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
            }
            // Writes the error page's relative path as the response body, while the message itself
            // travels in the session.
            response.getWriter().write("./heap-error.jsp");
        } finally {
            // Once metadata exists, cleanup of the local file is handed to HDStorageManager;
            // otherwise any leftover local file is deleted directly.
            if (metaData != null) {
                // its storage thread uploads the report and the dump, then removes the local files
                HDStorageManager.uploadAndCleanup(metaData);
            } else if (file != null && file.exists()) {
                System.out.println("File deleted after processing: " + file.getAbsolutePath());
                file.delete();
            }
            HttpSession session = request.getSession();
            session.removeAttribute("filePaths");
        }

    }
}
