/*
 * Feeds a JVM fatal error log to the parsing code in two ways. First it goes through
 * CrossOverServlet.doProcessGCeasy as if uploaded as a GC log, and the servlet should answer with
 * the crash report page and store an HsErrPidAnalysisResult in the session. Then it goes directly
 * to HsErrPidParser.isHsErrPidFile to check which inputs count as crash logs.
 */
package com.renvalor.hserrpid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.parser.HsErrPidParser;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HsErrPidTest {

	/**
	 * The text block loses its common indentation. Splitting on newlines gives one list element
	 * per log line, keeping blank lines as empty strings and dropping the trailing empty one.
	 */
	private static final List<String> CRASH_LOG = List.of("""
			#
			# A fatal error has been detected by the Java Runtime Environment:
			#
			#  SIGSEGV (0xb) at pc=0x00007f3c1a2b3c4d, pid=4242, tid=4243
			#
			# JRE version: OpenJDK Runtime Environment (17.0.9+9) (build 17.0.9+9-Debian-1deb12u1)
			# Java VM: OpenJDK 64-Bit Server VM (17.0.9+9-Debian-1deb12u1, mixed mode, sharing, tiered, compressed oops, g1 gc, linux-amd64)
			# Problematic frame:
			# C  [libcrashtest.so+0x1139]  Java_demo_Crash_crash+0x10
			#
			# No core dump will be written. Core dumps have been disabled.
			#
			# The crash happened outside the Java Virtual Machine in native code.
			# See problematic frame for where to report the bug.
			#

			---------------  S U M M A R Y ------------

			Command Line: demo.Crash

			---------------  T H R E A D  ---------------

			Current thread (0x00007f3c14029800):  JavaThread "main" [_thread_in_native, id=4243, stack(0x00007f3c1c000000,0x00007f3c1c100000)]

			Stack: [0x00007f3c1c000000,0x00007f3c1c100000],  sp=0x00007f3c1c0fe5a0,  free space=1017k
			Native frames: (J=compiled Java code, j=interpreted, Vv=VM code, C=native code)
			C  [libcrashtest.so+0x1139]  Java_demo_Crash_crash+0x10
			j  demo.Crash.crash()V+0
			j  demo.Crash.main([Ljava/lang/String;)V+0
			v  ~StubRoutines::call_stub

			Java frames: (J=compiled Java code, j=interpreted, Vv=VM code)
			j  demo.Crash.crash()V+0
			j  demo.Crash.main([Ljava/lang/String;)V+0
			v  ~StubRoutines::call_stub

			---------------  P R O C E S S  ---------------

			Java Threads: ( => current thread )
			=>0x00007f3c14029800 JavaThread "main" [_thread_in_native, id=4243, stack(0x00007f3c1c000000,0x00007f3c1c100000)]
			  0x00007f3c14152000 JavaThread "Reference Handler" daemon [_thread_blocked, id=4250, stack(0x00007f3bf0a00000,0x00007f3bf0b00000)]

			Other Threads:
			  0x00007f3c14148000 VMThread "VM Thread" [stack: 0x00007f3bf0b01000,0x00007f3bf0c01000] [id=4249]
			""".split("\n"));

	@Test
	void crashLogUploadedAsAGCLogEndsOnTheCrashReport() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CrossOverServlet().doProcessGCeasy(request, response, "/upload/archived/hs_err_pid4242.log", "hs_err_pid4242.log", CRASH_LOG,
				Boolean.TRUE, null, null);

		// The response body is the crash report page, not a GC report page.
		assertEquals(CrossOverServlet.HS_REPORT_PAGE, response.getContentAsString());
		HsErrPidAnalysisResult result = (HsErrPidAnalysisResult) request.getSession().getAttribute("hsErrPidAnalysisResult");
		HsErrPid hsErrPid = result.getHsErrPid();
		// The signal and pid come from the "SIGSEGV (0xb) at pc=..., pid=4242" header line.
		assertEquals("SIGSEGV (0xb)", hsErrPid.getSignal());
		assertEquals("4242", hsErrPid.getPid());
		assertEquals("C  [libcrashtest.so+0x1139]  Java_demo_Crash_crash+0x10", hsErrPid.getProblematicFrame());
		// The frame type is "native code", matching the C frame, and the library is the name
		// inside the brackets before the offset.
		assertEquals("native code", result.getFrameType());
		assertEquals("libcrashtest.so", result.getLibrary());
		assertEquals("main", hsErrPid.getCurrentThread().getName());
		assertEquals("_thread_in_native", hsErrPid.getCurrentThread().getState());
		assertEquals("4243", hsErrPid.getCurrentThread().getNativeThreadId());
		// These are the four lines C, j, j and v after "Native frames:".
		assertEquals(4, hsErrPid.getNativeFrames().size());
		assertEquals("j  demo.Crash.crash()V+0", hsErrPid.getJavaFrames().get(0));
		// Three threads: the two JavaThread lines under Java Threads and the VMThread under Other
		// Threads, which comes last.
		assertEquals(3, hsErrPid.getThreads().size());
		assertEquals("VMThread", hsErrPid.getThreads().get(2).getThreadType());
	}

	@Test
	void aGCLogIsNotTakenForACrashLog() {
		List<String> gcLog = List.of("[0.012s][info][gc] Using G1",
				"[0.345s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->8M(256M) 3.123ms");
		// The file name alone does not decide: a GC log named like a crash file is rejected, while
		// the crash log is recognised under an unrelated name.
		assertFalse(HsErrPidParser.isHsErrPidFile(gcLog, "hs_err_pid4242.log"));
		assertTrue(HsErrPidParser.isHsErrPidFile(CRASH_LOG, "crash.txt"));
	}
}
