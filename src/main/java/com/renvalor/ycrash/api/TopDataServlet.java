/*
 * Parses uploaded top output into a list of TopData and runs the top analyzer over it. The
 * analysis result is returned as JSON. Alongside the parsed list, the analyzer receives null as
 * its second argument, a ProblemPrinter built with TRUE, and the request itself.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopDataServlet extends BaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(TopDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        List<TopData> topDatas = TopParser.parse(dumpLines);
        // The request is passed into the analysis as well, so the result can depend on request
        // parameters and not only on the parsed lines.
        TopAnalysisResult result = TopAnalyzer.analyze(topDatas, null, new ProblemPrinter(Boolean.TRUE), request);
        return new Gson().toJson(result);
    }


    @Override
    public String getDefaultBucketName() {
        return GCEasyS3FormBuilder.BUCKET_NAME;
    }

    @Override
    public String getXMLRootElement() {
        return "top";
    }
}
