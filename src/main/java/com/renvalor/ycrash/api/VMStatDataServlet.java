/*
 * Parses uploaded vmstat output into a single VMStatData object, analyzes it, and returns the
 * VMStatAnalysisResult as JSON. Unlike the top servlet, the analyzer receives only the parsed
 * data, with no request or printer.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.VMStatParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatDataServlet extends BaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(TopDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        // All lines are parsed into one VMStatData rather than a list, so the analyzer sees the
        // whole capture as a single object.
        VMStatData data = VMStatParser.parse(dumpLines);
        VMStatAnalysisResult result = VMStatAnalyzer.analyze(data);
        return new Gson().toJson(result);
    }


    @Override
    public String getDefaultBucketName() {
        return GCEasyS3FormBuilder.BUCKET_NAME;
    }

    @Override
    public String getXMLRootElement() {
        return "vmstat";
    }
}
