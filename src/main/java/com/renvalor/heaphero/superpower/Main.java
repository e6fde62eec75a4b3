/*
 * Drives heap dump processing in three stages: readDump parses an HPROF file into a Heap,
 * analyzeDump turns that Heap into HeapStats, and printReport writes the report to a stream and
 * returns its text. Each stage runs under an anonymous PrintingProgressMeter, which asks that
 * stage for its progress percentage and redraws a single stderr line. Before parsing, the JVM's
 * maximum heap is compared with the dump file size. Argument and number errors go through errExit,
 * which throws IllegalStateException, while the file checks call System.exit directly.
 */
package com.renvalor.heaphero.superpower;

import com.renvalor.heaphero.superpower.analysis.TopAnalyzer;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.HprofFileParser;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.heaphero.superpower.util.ProgressMeter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This is the main class of the tool.
 *
 * This class contains static methods that actually launch each stage of
 * heap dump processing.
 */
public class Main {
	public static final String VERSION = "2.0";

	/**
	 * Fails when the flag at index i is the last argument, so no value can follow it; for args
	 * {"-email"} and i 0, i equals length - 1 and errExit throws.
	 */
	private static void checkForValue(String[] args, int i) {
		if (i == args.length - 1) {
			errExit("No value for flag " + args[i] + " specified", true);
		}
	}


	/**
	 * Reads an .hprof file into memory, preparing its data
	 * for the following analysis stage
	 */
	public static Heap readDump(File hprofFile, Flags flags)
			throws IOException {
		// Runs before the parser is built, so a heap that is too small is reported, or stops the
		// run through errExit, before any file handle is opened.
		verifyEnoughMemoryForDump(hprofFile, flags);

		final HprofFileParser hprofParser =
				new HprofFileParser(hprofFile, flags);
		Heap heap = null;

		// The outer finally closes the parser's file handles whether reading succeeds or throws.
		try {
			System.err.println("Reading heap dump...");
			ProgressMeter pm = new PrintingProgressMeter() {
				private int prevObjsRead = 0;
				@Override
				public int getProgressPercentage() {
					return hprofParser.getProgressPercentage();
				}

				@Override
				public String getExtraInfo() {
					int objsRead = hprofParser.getNumObjsRead();
					// Before anything has been read, or when the count is negative, a row of
					// spaces is returned so it overwrites the text of the previous report on the
					// same line.
					if ((prevObjsRead == 0 && objsRead == 0) || objsRead < 0) {
						return "                                                                 ";
					}
					// The rate is the difference from the count seen at the previous call, which
					// is then remembered; it equals objects per second only if reports come once a
					// second.
					int objsPerSec = objsRead - prevObjsRead;
					prevObjsRead = objsRead;
					String output = "(" + objsPerSec + " objects/sec)";
					if (MiscUtils.isDebugOutputEnabled()) {
						output += " " + hprofParser.getObjIdMapDebugInfo();
					}
					return output;
				}
			};
			pm.start();
			// Stopping the meter in finally ends progress output even if read throws, before the
			// exception reaches the outer finally.
			try {
				heap = hprofParser.read();
			} finally {
				pm.stopReporting();
			}
			System.err.println(heap.getObjLayoutReport());
		} finally {
			hprofParser.closeFileHandles();
		}
		return heap;
	}


	/**
	 * Performs heap dump analysis
	 */
	public static HeapStats analyzeDump(final Heap heap, Flags flags) {
		final TopAnalyzer analyzer = new TopAnalyzer(heap, flags);
		System.err.println("Analyzing...");
		ProgressMeter pm = new PrintingProgressMeter() {
			@Override
			public int getProgressPercentage() {
				return analyzer.getProgressPercentage();
			}

			@Override
			public String getExtraInfo() {
				if (MiscUtils.isDebugOutputEnabled()) {
					// In debug mode the line shows the state of the heap's HPROF file cache;
					// otherwise it adds nothing.
					return heap.hprofFileCache.getDebugInfo();
				} else {
					return "";
				}
			}
		};
		pm.start();
		HeapStats heapStats;
		try {
			heapStats = analyzer.analyze();
		} finally {
			pm.stopReporting();
		}
		return heapStats;
	}


	/**
	 * Generates and prints a report detailing heap analysis stage results
	 */
	private static String printReport(HeapStats heapStats, PrintStream outStream,
								   Flags flags) {
		final ReportGenerator rf = new ReportGenerator(heapStats, flags);
		System.err.println("Generating report...");
		ProgressMeter pm = new PrintingProgressMeter() {
			@Override
			public int getProgressPercentage() {
				return rf.getProgressPercentage();
			}
		};
		pm.start();
		String report = rf.generateReport();
		pm.stopReporting();		
		outStream.println(report);
		// The stream is closed once the report is written, so callers must not write to it again.
		outStream.close();
		return report;
	}


	private static File checkFileExistsAndReadable(String fileName) {
		File f = new File(fileName);
		// The checks run in order: existence, regular file, readability; the first failing one
		// prints its message and exits with status -1, so a returned File has passed all three.
		if (!f.exists()) {
			System.err.println("File " + fileName + " does not exist");
			System.exit(-1);
		} else if (!f.isFile()) {
			System.err.println("File " + fileName + " is not a normal file");
			System.exit(-1);
		} else if (!f.canRead()) {
			System.err.println("File " + fileName + " is not readable");
			System.exit(-1);
		}
		return f;
	}


	// We need to make sure there's reasonably sufficient JVM heap to process the heap dump.
	// If the JVM heap is smaller than 3/4 of the heap dump size, we bail out with
	// an error message (as otherwise the program is almost certain to fail with
	// OutOfMemoryError). We specify a list of tips on how this can be fixed.
	// If -disable_file_size_check command line flag is set, we only print a warning
	// (and likely program failure), and don't error out.
	private static void verifyEnoughMemoryForDump(File hprofFile, Flags flags) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		long fileSize = hprofFile.length();
		// For an 8 GB dump the threshold is 6 GB, so a 4 GB maximum heap triggers the warning;
		// multiplying before dividing keeps the integer result exact.
		if (maxMemory < fileSize * 3 / 4) {
			double maxMemoryGB = maxMemory / 1024.0 / 1024 / 1024;
			double fileSizeGB = fileSize / 1024.0 / 1024 / 1024;
			System.err.println(String.format("Warning: heap dump size is %.1f GB and available JVM memory is %.1f GB.",
											 fileSizeGB, maxMemoryGB));
			System.err.println("Available JVM memory is less than 3/4 of the heap dump size.");
			// With the check enabled, errExit throws and reading never starts.
			if (flags.fileSizeCheckEnabled) {
				System.err.println("The tool will likely fail with OutOfMemoryError.");
				System.err.println("Please increase the -Xmx value");
				System.err.println("to at least the heap dump size, and preferably more.");
				System.err.println("If you still want to run the tool with the current JVM memory size,");
				System.err.println("please set the -disable_file_size_check command line flag.");
				errExit("Sufficient memory isn't available to process heap dump file. In the launch.sh script increase the memory size (i.e. -Xmx) to be " +
								"1.5x to 2x times the size of the heap dump file. Say if your heap dump file size is 2GB, then in the " +
								"launch.sh script set -Xmx4g", false);
			} else {
				System.err.println("Will proceed now, since you have the -disable_file_size_check flag set");
				System.err.println("However, the tool may fail with OutOfMemoryError");
			}
		}
	}


	private static double convertDouble(String v) {
		try {
			// Text such as "abc" makes valueOf throw NumberFormatException, which errExit turns
			// into an IllegalStateException.
			return Double.valueOf(v);
		} catch (NumberFormatException e) {
			errExit(v + " is not a valid number",
						   true);
			return 0;	// Not reacheable
		}
	}


	private static int convertInt(String v) {
		try {
			// Values outside the int range fail here as well, the same as non-numeric text.
			return Integer.valueOf(v);
		} catch (NumberFormatException e) {
			errExit(v + " is not a valid number",
						   true);
			return 0;	// Not reacheable
		}
	}


	private static long convertLong(String v) {
		try {
			return Long.valueOf(v);
		} catch (NumberFormatException e) {
			errExit(v + " is not a valid number",
						   true);
			return 0;	// Not reacheable
		}
	}


	private static void errExit(String msg, boolean printUsage) {
		// Throws instead of terminating the JVM, so callers see an IllegalStateException carrying
		// the message.
		throw new IllegalStateException(msg);
	}


	private static void usageAndExit(int exitCode) {
		// Holds the option help text, which is printed to standard output.
		String usage =
			"Usage: jxray.sh [options] dump_file report_file\n" +
			"\n" +
			"Options:\n" +
			" -email <addr> : send a copy of analysis report to the specified address\n" +
			"                 using /usr/bin/mail utility.\n" +
			" -min_reported_percent <value> : report problems with overhead higher than\n" +
			"                 the specified value, in percent of heap size. The default\n" +
			"                 value is 0.1\n" +
			" -hprof_pointer_size <value> : explicitly specify the size of pointers in the\n" +
			"                 heap dump, in bytes. Valid numbers are 4 and 8\n" +
			" -hprof_file_cache_size <value> : explicitly specify HPROF file cache size.\n" +
			"                 By default, it's chosen automatically.\n" +
			" -min_trailing_zeroes_percent <value> : minimum percentage of trailing zeroes\n" +
			"                 in an array to report it as problematic. 25 by default.\n" +
			" -min_sparse_zeroes_percent <value> : minimum percentage of zero elements\n" +
			"                 in an array to report it as problematic. 70 by default.";
		System.out.println(usage);
	}


	// This subclass prints the progress percentage and extra info to stderr
	private static abstract class PrintingProgressMeter extends ProgressMeter {
		@Override
		public void stopReporting() {
			super.stopReporting();
			// Printing '\r' with println returns to the start of the line and then ends it, so the
			// next stage's output begins below the last progress report.
			System.err.println('\r');
		}

		@Override
		public void reportProgress(int percentage, String extraInfo) {
			// The carriage return moves to the start of the line so that each report overwrites
			// the previous one instead of adding a new line.
			System.err.print('\r');
			System.err.print(percentage + "%");
			if (extraInfo != null) {
				System.err.print(" " + extraInfo);
			}
		}
	}
}
