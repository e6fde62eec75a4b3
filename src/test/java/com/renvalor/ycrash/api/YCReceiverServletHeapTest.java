/*
 * Posts a body that is not a heap dump to YCReceiverServletHeap and checks that the servlet
 * answers at once. The test then polls the record directory until the background analysis writes
 * its result file. It expects that file to hold an error and no in-progress marker to remain.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.YCTestSupport;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The heap dump receiver answers at once and analyses in the background; a file that is no heap dump leaves the
 * analysis' error in the record and no in-progress marker.
 */
class YCReceiverServletHeapTest {

	@BeforeEach
	void localDisk() {
		StoreMan.setStorageHandler(LocalDiskHandler.getInstance());
	}

	@AfterEach
	void reset() {
		StoreMan.resetStorageHandler();
	}

	@Test
	void heapAnalysisRunsInTheBackground() throws Exception {
		String ou = YCTestSupport.newOU();
		MockHttpServletRequest request = YCTestSupport.request(ou, "host1", "shop", "2026-12-12T10-15-30");
		request.setParameter("dt", "hd");
		request.setContent("this is not a heap dump".getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServletHeap().doPost(request, response);
		// The reply is checked before any result exists, which shows that the upload and the
		// analysis are separate steps.
		assertEquals("true", response.getContentAsString());

		String dir = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
		File result = new File(dir, YCrashDataType.HEAP_DUMP.fileName());
		// Waits up to 300 × 100 ms, about 30 seconds, for the background analysis to write its
		// file.
		for (int i = 0; i < 300 && !result.isFile(); i++) {
			Thread.sleep(100);
		}
		assertTrue(result.isFile());
		// The extra pause gives the background work time to finish after writing the result, so
		// the marker check does not race it.
		Thread.sleep(200);
		assertFalse(new File(dir, "hd-analysis-in-progress.txt").exists());
		// The first line of the result must contain "fault", as the analysis of non-heap content
		// ends in an error.
		assertTrue(StoreMan.read(result.getPath()).get(0).contains("fault"), StoreMan.read(result.getPath()).toString());
	}
}
