/*
 * Turns analysis results into error counts and appends them to a crash record's notes file. Each
 * public writer parses a JSON analysis response with Gson and counts the problems it reports. It
 * then passes the count to writeToNotes, which appends one name=count line to the NOTES file under
 * the given storage folder. If parsing throws, the writer catches and logs the exception, so
 * nothing is written. If counting fails partway, the helper logs the error and the partial count
 * is still written.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesUtil {

    private static final Logger s_logger = LogManager.getLogger(NotesUtil.class);

    public static void writeGCErrorCount(List<String> dumpLines, StringBuilder storageFolder) {
        try {
            if (dumpLines == null || dumpLines.isEmpty()) {
                return;
            }
            // Only the first line is parsed, so the whole JSON response must sit in that single
            // element and any further lines are ignored. If Gson yields null, the next call throws
            // and the catch below logs it, so no count is written.
            GCEasyJSONResponse gcResponse = new Gson().fromJson(dumpLines.get(0), GCEasyJSONResponse.class);
            int errorCount = 0;
            if (gcResponse.getProblem() != null) {
                errorCount = gcResponse.getProblem().size();
            }
            // A count of zero is still written, so the notes file records the category even when
            // the analysis found no problems.
            NotesUtil.writeToNotes(NotesParser.ErrorType.GC_ERROR, errorCount, storageFolder);
        } catch (Exception e) {
            s_logger.error("Failed to write gcError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }


    public static void writeTDErrorCount(List<String> dumpLines, StringBuilder storageFolder) {
        try {
            if (dumpLines == null || dumpLines.isEmpty()) {
                return;
            }
            FastThreadJSONResponse tdResponse = new Gson().fromJson(dumpLines.get(0), FastThreadJSONResponse.class);
            int errorCount = computeTDResponseErrorCount(tdResponse);
            NotesUtil.writeToNotes(NotesParser.ErrorType.TD_ERROR, errorCount, storageFolder);
        } catch (Exception e) {
            s_logger.error("Failed to write tdError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Sums the top-level problems and the problems of every thread dump report. For example, 2
     * top-level problems and reports holding 1 and 3 give 6. If the report list is null, the loop
     * throws and the count gathered so far is returned after logging.
     */
    private static int computeTDResponseErrorCount(FastThreadJSONResponse tdResponse) {
        int errorCount = 0;
        try {
            if (tdResponse.getProblem() != null) {
                errorCount += tdResponse.getProblem().size();
            }
            for (ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
                if (tdReport.getProblem() != null) {
                    errorCount += tdReport.getProblem().size();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute TD Response problem count: " + ExceptionUtil.getDetails(e));
        }
        return errorCount;
    }

    public static void writeHeapErrorCount(String heapJson, StringBuilder storageFolder) {
        try {
            // Returns without writing anything when StringUtil.isValid rejects the JSON text.
            if (!StringUtil.isValid(heapJson)) {
                return;
            }
            HeapHeroJSONResponse heapResponse = new Gson().fromJson(heapJson, HeapHeroJSONResponse.class);
            int errorCount = computeHeapResponseErrorCount(heapResponse);
            NotesUtil.writeToNotes(NotesParser.ErrorType.HEAP_ERROR, errorCount, storageFolder);
        } catch (Exception e) {
            s_logger.error("Failed to write heapError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Adds the size of the problems list to one for each large object that carries a problem. For
     * example, 2 problems and 3 large objects, one of them flagged, give 3.
     */
    private static int computeHeapResponseErrorCount(HeapHeroJSONResponse heapResponse) {
        int errorCount = 0;
        try {
            errorCount = heapResponse.getProblems() != null ? heapResponse.getProblems().size() : 0;
            List<ObjectType> largeObjects = heapResponse.getLargeObjects();
            if (largeObjects == null) {
                // With no large-object list, only the problems count is returned.
                return errorCount;
            }
            for (ObjectType largeObject: largeObjects) {
                // Each flagged object adds exactly one, whatever its problem holds.
                errorCount += largeObject.getProblem() != null ? 1 : 0;
            }
        } catch (Exception e) {
            s_logger.error("Failed to computeHeapResponseErrorCount(): " + ExceptionUtil.getDetails(e));
        }
        return errorCount;
    }

    /**
     * Has no catch of its own, so storage failures propagate to the caller's handler. Each call
     * appends a new line and never replaces an earlier one, so writing the same type twice leaves
     * two lines. For example, a count of 4 appends the type's getError() text followed by "=4".
     */
    public static void writeToNotes(NotesParser.ErrorType errorType, int errorCount, StringBuilder storageFolder) {
        String errorString = errorType.getError() + "=" + errorCount + "\n";
        String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageFolder, YCrashDataType.NOTES);
        StoreMan.createOrAppend(notesFilePath, Arrays.asList(errorString));
    }
}
