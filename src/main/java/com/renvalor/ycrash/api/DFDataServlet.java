/*
 * Turns uploaded disk-usage output into JSON. A factory picks a parser by looking at the dump
 * lines themselves, the parser turns the lines into a list of DFData records, and Gson serializes
 * that list as the response. The bucket name and XML root element are values this class supplies
 * to BaseAPIServlet.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFDataServlet extends BaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(DFDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

        // The parser is chosen from the same lines it will parse, so the format comes from the
        // content, not from a request parameter.
        DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(dumpLines);
        List<DFData> dfDatas = diskUsageParser.parse(dumpLines);
        return new Gson().toJson(dfDatas);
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
