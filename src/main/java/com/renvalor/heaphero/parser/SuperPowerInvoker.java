/*
 * Runs the Super Power heap dump analysis on a separate worker thread and waits for it with a
 * bounded poll. invoke starts a worker whose run method reads and analyses the dump into
 * HeapStats. The worker stores either that result or the thrown error in public fields, which
 * sleepTillExecutionOrExit checks every 300 ms. When the worker reports an error, invoke falls
 * back to invokeAndroidHeapDump. That method converts the file with HprofConv, analyses the
 * converted file with a second worker, and deletes the converted file afterwards.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerInvoker extends Thread{
    public static final Logger s_logger = LogManager.getLogger(SuperPowerInvoker.class);
    /**
     * 10 * 1024 * 1024 * 1024 = 10,737,418,240 bytes; a dump strictly larger than this gets a
     * minReportedPercent of 1 in runNoExceptionHandling.
     */
    public static final long LARGE_FILE_SIZE = 10 * 1024L * 1024L * 1024L; //10 GB

    public String filePath;
    public HeapStats hs;
    /**
     * Set by the worker when analysis fails; a non-null value makes the polling thread rethrow it.
     */
    public Throwable error;

    public static HeapStats invoke(String filePath) throws Throwable {
        SuperPowerInvoker thread = null;
        try {

            thread = new SuperPowerInvoker(filePath);
            thread.start();

            return sleepTillExecutionOrExit(thread);

        } catch (Throwable e) {
            s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));

            // A plain substring match that catches only all-lowercase or all-uppercase .phd, made
            // before any fallback, so such paths never reach the conversion step.
            if (filePath.contains(".phd") || filePath.contains(".PHD")) {
                throw new IllegalArgumentException("It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.");
            }

            // A wait that ended without a result or error is not retried, since its worker may
            // still be running.
            if (thread != null && thread.error == null && thread.hs == null) {
                throw e;
            }

            // Reached when the worker reported an error or no worker was created; a null result
            // means the conversion or its analysis also failed, so the first exception is
            // rethrown.
            HeapStats androidHS = invokeAndroidHeapDump(filePath);
            if (androidHS != null) {
                return androidHS;
            }

            throw e;
        }
    }

    //returns null if unsuccessful
    public static HeapStats invokeAndroidHeapDump(String androidFilePath) {
        String javaFilePath = generateJavaFilepath(androidFilePath);

        try {
            // The converted output path comes from generateJavaFilepath; for example /tmp/a.hprof
            // becomes /tmp/a.hprof-convJava.hprof.
            String args[] = {androidFilePath, javaFilePath};
            HprofConv.main(args);
            s_logger.info("Sucessfully converted to Java heap dump!");

            SuperPowerInvoker thread = new SuperPowerInvoker(javaFilePath);
            thread.start();

            return sleepTillExecutionOrExit(thread);

        } catch (Throwable e) {
            s_logger.error("Failed in invokeAndroidHeapDump: " + ExceptionUtil.getDetails(e));
        } finally {
            // Deletion happens after the wait returns or throws, so the converted file is removed
            // whether the second analysis succeeded or not.
            FileUtil.delete(javaFilePath);
        }

        return null;
    }

    public static String generateJavaFilepath(String androidFilePath) {
        return androidFilePath + "-convJava.hprof";
    }

    public static void setMinReportedPercent(File dumpFile, Flags flags) {
    }

    public SuperPowerInvoker(String filePath) {
        this.filePath = filePath;
    }

    public void runNoExceptionHandling(Flags flags) throws Throwable {
         Heap heap = null;

         try {
             File dumpFile = new File(filePath);
             // large dumps only report objects above 1%
             if (dumpFile.length() > LARGE_FILE_SIZE) {
                 flags.minReportedPercent = 1.000000000000;
             }

             // The heap is closed after analyzeDump returns, and also if reading or analysis
             // throws once the heap exists.
             heap = Main.readDump(dumpFile, flags);
             hs = Main.analyzeDump(heap, flags);
             hs.flags = flags;
         } finally {
             if (heap != null) {
                 heap.close();
                 s_logger.info("Heap closed successfully");
             }
         }
    }

    @Override
    public void run() {
        Flags flags = new Flags("2.0", true);

        try {
            runNoExceptionHandling(flags);
        } catch (RuntimeException re) {
            // Only a RuntimeException whose message mentions the 8-byte pointer flag triggers one
            // retry with hprofPointerSize set to 8. The same Flags object is reused, so a 1%
            // threshold set for a large file carries over to the retry.
            if (re.getMessage() != null && re.getMessage().contains("with -hprof_pointer_size 8 command line flag")) {
                // retry with 8 byte pointers
                try {
                    flags.hprofPointerSize = 8;
                    runNoExceptionHandling(flags);
                } catch (Throwable e) {
                    error = e;
                }

                // Returning here keeps the retry's outcome; if the retry fails, its error is
                // stored instead of the first exception.
                return;
            }

            error = re;
        } catch (Throwable e) {
            error = e;
        }
    }

    /**
     * Enterprise offerings wait 14400 * 1000 = 14,400,000 ms (4 hours); all others wait 600 * 1000
     * = 600,000 ms (10 minutes).
     */
    public static final long TOTAL_WAIT_TIME = AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? 14400 * 1000 : 600 * 1000;
    public static HeapStats sleepTillExecutionOrExit(SuperPowerInvoker thread) throws Throwable {
        long startTime, elapsedTime;
        startTime = System.currentTimeMillis();
        elapsedTime = System.currentTimeMillis() - startTime;

        // The thread sleeps before each check, so even a fast worker is read only after at least
        // 300 ms; because the bound uses <=, at least one check always happens.
        while (elapsedTime <= TOTAL_WAIT_TIME) {
            Thread.sleep(300);
            if (thread.error != null) {
                throw thread.error;
            } else if (thread.hs != null) {
                return thread.hs;
            }
            elapsedTime = System.currentTimeMillis() - startTime;
        }

        // After the interrupt, the IllegalStateException carrying UserErrorUtil.INCREASE_XMX
        // reaches invoke with neither field set, so invoke rethrows it without trying the
        // conversion fallback.
        thread.interrupt();

        s_logger.info("Max wait time has elapsed. Will not process request any more. Waited for (ms)" + TOTAL_WAIT_TIME);
        throw new IllegalStateException(UserErrorUtil.INCREASE_XMX);
    }

    public static void cleanup(HeapStats hs) {
        // Replaces the static PRIMITIVE_ARR_CLASSES table with a fresh eight-slot array so its
        // entries from this analysis do not carry into the next one.
        JClass.PRIMITIVE_ARR_CLASSES = new JClass[8];
    }
}
