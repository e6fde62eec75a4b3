/*
 * Handles a POST that names an S3 object by its key. It decodes the key, derives a display file
 * name from it, reads the object's lines from the GCEasyS3FormBuilder bucket and hands everything
 * to doProcessGCeasy. On failure it stores a message in the session and writes the path
 * "./gc-error.jsp" as the response body. Static helpers derive file names from S3 keys and from
 * local paths.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiamondGCS3ProcessServlet extends CrossOverServlet {
  private static final Logger s_logger = LogManager.getLogger(DiamondGCS3ProcessServlet.class);
  /**
   * Name of the request parameter that carries the S3 object key.
   */
  public static final String KEY = "key";
  public static final String BUCKET = "bucket";
  public static final String ETAG = "etag";
  
  /**
   * Turns each literal '+' into %2B before URL decoding, so '+' survives instead of becoming a
   * space, while other %XX sequences are decoded; for example "log+1%2Etxt" gives "log+1.txt". A
   * null key makes replace throw, and that case and any decoding failure both return the key
   * unchanged after logging.
   */
  public static String chineseCharacterCompatible(String key) {
    try {
      return URLDecoder.decode(key.replace("+", "%2B"), "UTF-8");
    } catch(Exception e) {
      s_logger.error("Failed to handle chinese character: "+ key);
      return key;
    }
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException  {
    try {

      String key = request.getParameter(KEY);
      
      // Decode the key while keeping literal '+' characters intact
      String s3FilePath = chineseCharacterCompatible(key);
      // The display name is worked out before the read so it can be passed along with the lines.
      String originalFileName = extractS3OriginalFileName(s3FilePath);
      
      List<String> gcLines = S3Reader.readS3FileContents(GCEasyS3FormBuilder.BUCKET_NAME, s3FilePath);
      doProcessGCeasy(request, response, s3FilePath, originalFileName, gcLines, Boolean.TRUE, null, null);
    } catch(IllegalArgumentException iae) {
      s_logger.error("Failed to upload GC log file - "+ExceptionUtil.getDetails(iae));
      UserErrorUtil.setErrorMsgInSession(iae.getMessage(), request); 
      response.getWriter().write("./gc-error.jsp");
    } catch(Throwable e) {
      s_logger.error("Failed to upload your file. It's caused because of one of the following reasons:"
          + "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
          + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
          + "<li> File size is very large.</li></ol><br/>We recommend you to purchase "
          + "<a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a> - "+ExceptionUtil.getDetails(e));
      
      UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of "
          + "the following reasons:"
          + "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
          + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
          + "<li> File size is very large.</li></ol><br/>We recommend you to purchase "
          + "<a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>", request);
      response.getWriter().write("./gc-error.jsp");
    }
  }
  
  /**
   * Takes the last path segment through ParserUtil.ploughFromLast and returns its first non-empty
   * token when split by S3FormBuilder.FILE_DELIMITER, which split treats as a regular expression.
   * An invalid path returns null, and an empty segment or any exception falls back to the full
   * path.
   */
  public static String extractS3OriginalFileName(String s3FilePath) {
    try {
      if (!StringUtil.isValid(s3FilePath)) {
        return null;
      }
      String fileName = ParserUtil.ploughFromLast(s3FilePath, "/", 1);
      if (!StringUtil.isValid(fileName)) {
        return s3FilePath;
      }
      
      // Returns the first non-empty token of the file name split by the S3 file delimiter
      String[] tokens = fileName.split(S3FormBuilder.FILE_DELIMITER);
      if (tokens != null) {
        for(String token: tokens) {
          if (StringUtil.isValid(token)) {
            return token;
          }
        }
        // Reached when every token is empty, for example a name made only of delimiters, and the
        // whole path is returned.
        return s3FilePath;
      } else {
        return s3FilePath;
      }
    } catch(Exception e) {
      s_logger.error("Failed to extract s3 file name: "+ExceptionUtil.getDetails(e));
      return s3FilePath;
    }
  }
  
  /**
   * Returns everything after the last File.separator, so "logs/gc.log" on a '/' system gives
   * "gc.log". A path with no separator gives an empty string, not the path.
   */
  public static String extractLocalOriginalFileName(String filePath) {
    if (!StringUtil.isValid(filePath)) {
      return null;
    }
    int startIndex = filePath.lastIndexOf(File.separator);
    if (startIndex == -1) {
      return "";
    } else {
      return filePath.substring(startIndex + 1);
    }
  }
}
