/*
 * A Job that produces one analysis report for stored run data. doWork switches on the data type to
 * the GC, thread dump or heap dump analysis. Each analysis gets its input from the StorageReader
 * and passes it to that product's API servlet, asking for AcceptType.OBJECT, and returns the
 * resulting Pair. A failure in any branch is logged and becomes null.
 */
package com.renvalor.runmetrics.ui;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.entity.Pair;
import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.reader.StorageReader;
import com.renvalor.util.ExceptionUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class ReportBuilderJob extends Job {

    private StorageReader reader;
    private HttpServletRequest request;
    private DataType dataType;
    private String shareURLPrefix;

    public ReportBuilderJob(StorageReader reader, HttpServletRequest request, DataType dataType) {
        this.reader = reader;
        this.request = request;
        this.dataType = dataType;
        // The share URL prefix is read from the request at construction, before the job runs.
        shareURLPrefix = ShareURLUtil.urlPrefix(request);
    }

    @Override
    public Object doWork() throws Exception {
        switch (dataType) {
            case GC:
                return gcAnalysis();

            case THREAD_DUMP:
                return threadAnalysis();

            case HEAP_DUMP:
                return heapAnalysis();
        }
        // Reached for any DataType other than the three handled above.
        return null;
    }

	public Pair gcAnalysis() {
		try {
			String filePath = reader.selectGCFile();
			GCAPIServlet servlet = new GCAPIServlet();
			// Reading with readGCContents happens inside the same try, so a read failure is logged
			// and returns null like an analysis failure.
			return (Pair) servlet.analyze(filePath, new File(filePath).getName(), reader.readGCContents(), request, null, null, AcceptType.OBJECT, new GCAPIServlet().getXMLRootElement(), Boolean.FALSE, shareURLPrefix);
		} catch (Exception e) {
			s_logger.error("Failed to do gcAnalysis: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public Pair threadAnalysis() {
		try {
			String filePath = reader.selectTDFile();
			FastThreadAPIServlet servlet = new FastThreadAPIServlet();
			// When no thread dump file is selected, the name "thread-dump.txt" is used so analyze
			// still receives a file name.
			return (Pair) servlet.analyze(filePath, ((filePath != null) ? new File(filePath).getName() : "thread-dump.txt"), reader.readTDContents(), request, null, null, AcceptType.OBJECT, new FastThreadAPIServlet().getXMLRootElement(), Boolean.FALSE,shareURLPrefix);
		} catch (Exception e) {
			s_logger.error("Failed to build Thread analysis report: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public Pair heapAnalysis() {
		try {
			s_logger.info("Heap Dump Analysis started!");
			// The heap dump is passed by absolute path, together with a fixed name for the
			// uncompressed data in HDMetaData.
			File decompressedFile = reader.selectHDFile();
			HDMetaData metadata = new HDMetaData(decompressedFile.getAbsolutePath(),"hdUncompressed.bin");
			HeapHeroAPIServlet servlet = new HeapHeroAPIServlet();
			return (Pair) servlet.analyze(decompressedFile.getAbsolutePath(), request, metadata, AcceptType.OBJECT,shareURLPrefix);
		} catch (Throwable e) {
			s_logger.error("Failed to do heapAnalysis: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
