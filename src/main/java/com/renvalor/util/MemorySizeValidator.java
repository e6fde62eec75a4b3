/*
 * Rejects payloads whose estimated uncompressed size, multiplied by 1.5, would exceed the JVM's
 * maximum heap. The path-based and request-based entry points estimate the uncompressed size,
 * using six times the raw size for compressed input. They then delegate to validate(long,
 * boolean), which reads the limit through getMemorySize. When the check fails it logs, then throws
 * IllegalStateException with a formatted message; otherwise it returns the size. Tests can pin the
 * limit with initMemorySize and must call resetMemorySize afterwards to restore the runtime value.
 */
package com.renvalor.util;

import com.renvalor.framework.api.PayloadReaderOne;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemorySizeValidator {

    private static final Logger s_logger = LogManager.getLogger(MemorySizeValidator.class);

    public static final String INSUFFICIENT_MEMORY = "Insufficient Memory_@_";
    /**
     * Its single placeholder is the heap limit in GB; the size prefix supplies the first
     * placeholder, so the combined EE formats take file size and then memory.
     */
    public static final String EE_FIX = ", whereas this tool's is allocated only %.1f GB of memory. Increase this tool's memory size (i.e., -Xmx) to be 2X the size of your file. " +
                                            "You can increase the memory size (i.e., -Xmx) by specifying it in launch-yc-server.sh (in Linux) or launch-yc-server.bat (in Windows).";
    /**
     * There is no placeholder here, so when a PE message is formatted, String.format ignores the
     * memory argument passed second.
     */
    public static final String PE_FIX = ". Tool doesn't have sufficient capacity to analyze this big file. Please reach out to team@vendor.example if you need further help!";
    public static final String COMPRESSED_MSG  = "Your file's size, is %.1f GB (when uncompressed)";
    public static final String UNCOMPRESSED_MSG = "Your file size is %.1f GB ";

    public static final String EE_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + EE_FIX;
    public static final String EE_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + EE_FIX;
    public static final String PE_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + PE_FIX;
    public static final String PE_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + PE_FIX;

    //Assumed ratio of uncompressed size to compressed size
    public static final int COMPRESSED_FILE_SIZE_MULTIPLE = 6;

    public static long validate(long payloadSize, String filePath) {
        String fileName = FileUtil.getFileName(filePath);
        boolean isCompressedFile = Boolean.FALSE;
        long uncompressedFileSize = payloadSize;
        // A tar path or a supported compressed name counts as compressed; for example, a 1 GB
        // archive is estimated at 6 GB uncompressed.
        if (FileUtil.isTarFile(filePath) || UnCompressUtil.isSupportedCompressedFormat(fileName)) {
            uncompressedFileSize = payloadSize * COMPRESSED_FILE_SIZE_MULTIPLE;
            isCompressedFile = Boolean.TRUE;
        }

        return validate(uncompressedFileSize, isCompressedFile);
    }

    public static long validate(long unCompressedFileSize, boolean isCompressedFile) {
        long maxMemory = getMemorySize();
        //Raise error upfront if 1.5x of the payload doesn't fit in the max memory
        if (unCompressedFileSize * 1.5f > maxMemory) {
            double maxMemoryGB = maxMemory / 1024D / 1024D / 1024D;
            double fileSizeGB = unCompressedFileSize / 1024D / 1024D / 1024D;
            String errMsg = null;
            // Free offerings get the message without the -Xmx advice; all others are told to raise
            // the heap.
            if (AppOffering.isFree()) {
                errMsg = String.format(isCompressedFile ? PE_COMPRESSED_MSG : PE_UNCOMPRESSED_MSG, fileSizeGB, maxMemoryGB);
            } else {
                errMsg = String.format(isCompressedFile ? EE_COMPRESSED_MSG : EE_UNCOMPRESSED_MSG, fileSizeGB, maxMemoryGB);
            }
            s_logger.error(errMsg);
            throw new IllegalStateException(errMsg);
        }
        return unCompressedFileSize;
    }

    public static boolean validate(HttpServletRequest request) {
        long payloadSize = request.getContentLengthLong();
        ContentEncoding contentEncoding = PayloadReaderOne.getContentEncoding(request, null);
        // Any non-null content encoding marks the body as compressed, so the check runs on six
        // times the declared length. The method either returns true or throws.
        if (contentEncoding != null) {
            validate(payloadSize * COMPRESSED_FILE_SIZE_MULTIPLE, Boolean.TRUE);
        } else {
            validate(payloadSize, Boolean.FALSE);
        }
        return Boolean.TRUE;
    }

    private static long s_uniTestMaxMemory = -1;
    protected static void initMemorySize(long memorySize) {
        s_uniTestMaxMemory = memorySize;
    }
    protected static void resetMemorySize() {
        s_uniTestMaxMemory = -1;
    }
    /**
     * The value -1 means no test override is set, so the runtime's maximum heap is used.
     */
    protected static long getMemorySize() {
        if (s_uniTestMaxMemory != -1) {
            return s_uniTestMaxMemory;
        }
        return Runtime.getRuntime().maxMemory();
    }
}
