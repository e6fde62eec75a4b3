package com.renvalor.fastthread.util;

import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ShareURLUtil is used to generate share-able URL which can be used to bookmark the
 * analysis URL.
 */
public class ShareURLUtil extends URLBuilder{
    private static final Logger s_logger = LogManager.getLogger(ShareURLUtil.class);

    public static final String MY_THREAD_GENERATOR_URL = "my-thread-url-generator?1LineFilePath=";

    public static String HEAP_PROGRESS = "/heap-progress.jsp?";
    public static String HEAP_S3_PROGRESS = "/heap-s3-progress.jsp?";

    public static String MY_HEAP_REPORT = "/my-heap-report.jsp?";

    public static final String URL_PREFIX = "URL_PREFIX";

    /**
     * Generates the heap report share URL in the form of:
     * {urlPrefix}/my-heap-report.jsp?p={base64 encoded JSON file path}
     * Returns an empty string if the URL could not be generated.
     */
    public static String generateHeapHeroShareURL(HttpServletRequest request, String precomputedURLPrefix, HDMetaData metaData){
        try {
            String filePath = null;
            HDFilesStorageStatus hdStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(metaData);

            if(hdStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD){
                filePath = metaData.getS3JSONFilePath();
            }else{
                filePath = metaData.getLocalJSONFilePath();
            }

            String encodedFilePath = CodecUtil.base64Encode(filePath);
            String urlPrefix = StringUtil.isValid(precomputedURLPrefix)?precomputedURLPrefix:urlPrefix(request);
            return (urlPrefix + MY_HEAP_REPORT + "p" + "=" + encodedFilePath);
        }catch (Exception e){
            s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    /**
     * Generates URL relative path which can be used to bookmark analysis url in the form of:
     * my-thread-url-generator?1LineFilePath={base64 encoded one line file path}
     *
     * @param analysisResult MultiDumpAnalysisResult
     * @return String
     */
    public static String generateShareURLRequest(HttpServletRequest request, MultiDumpAnalysisResult analysisResult) {
        return generateShareURLRequest(request, analysisResult.getOneLineFilePath());
    }

    /**
     * Generates URL relative path which can be used to bookmark analysis url in the form of:
     * my-thread-url-generator?1LineFilePath={base64 encoded one line file path}
     *
     * @param analysisResult AnalysisResult
     * @return String
     */
    public static String generateShareURLRequest(HttpServletRequest request, AnalysisResult analysisResult) {
        return generateShareURLRequest(request, analysisResult.getOneLineFilePath());
    }

    /**
     * Generates URL relative path which can be used to bookmark analysis url in the form of:
     * my-thread-url-generator?1LineFilePath={base64 encoded one line file path}
     *
     * @param oneLineFilePath String
     * @return String, empty if the path could not be encoded
     */
    public static String generateShareURLRequest(HttpServletRequest request, String oneLineFilePath) {
        try{
            return (MY_THREAD_GENERATOR_URL + CodecUtil.base64Encode(oneLineFilePath));
        }catch (Exception e){
            s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    public static String convertTo1LineFilePath(List<String> filePaths){
        if(filePaths == null || filePaths.size() == 0){
            return null;
        }
        // An archive's path repeats once per entry; it is shared once.
        filePaths = new ArrayList<>(new LinkedHashSet<>(filePaths));
        if(S3Util.isS3FilePath(filePaths.get(0))){
            return convertToS31LineFilePath(filePaths);
        }else{
            return convertToLocal1LineFilePath(filePaths);
        }
    }

    private static String convertToS31LineFilePath(List<String> filePaths){
        StringBuilder result = new StringBuilder(filePaths.get(0));
        for(int counter=1; counter<filePaths.size(); counter++){
            String filePath = filePaths.get(counter);
            int startIndex = filePath.lastIndexOf("/");
            if(startIndex != -1) {
                result.append(FTS3FormBuilder.FILE_NAME_DELIMITER).append(filePath.substring(startIndex + 1, filePath.length()));
            }
        }

        return result.toString();
    }

    private static String convertToLocal1LineFilePath(List<String> filePaths){
        StringBuilder result = new StringBuilder();
        for(int counter=0; counter<filePaths.size(); counter++){
            result.append(filePaths.get(counter)).append(FTS3FormBuilder.FILE_NAME_DELIMITER);
        }
        return result.toString();
    }

    public static List<String> convertToS3FilePaths(String oneLineFilePath){
        if(!StringUtil.isValid(oneLineFilePath)){
            return null;
        }

        String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);

        if(initialPaths == null){
            return null;
        }

        List<String> filePaths = new ArrayList<>();

        String firstFilePath = initialPaths[0];
        filePaths.add(firstFilePath);

        int endIndex = firstFilePath.lastIndexOf("/");

        if(endIndex == -1){
            return null;
        }

        String filePathPrefix = firstFilePath.substring(0, endIndex+1);

        for(int counter=1; counter<initialPaths.length; counter++){
            filePaths.add(filePathPrefix + initialPaths[counter]);
        }

        return filePaths;
    }

    public static List<String> convertToLocalFilePaths(String oneLineFilePath){
        if(!StringUtil.isValid(oneLineFilePath)){
            return null;
        }

        String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);

        if(initialPaths == null){
            return null;
        }

        List<String> filePaths = new ArrayList<>();

        for(int counter=0; counter<initialPaths.length; counter++){
            filePaths.add(initialPaths[counter]);
        }

        return filePaths;
    }

    public static void main(String args[]){
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            System.out.println("Host Address: " + ipAddr.getHostAddress());
            System.out.println("Host Name: " + ipAddr.getHostName());
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
    }
}
