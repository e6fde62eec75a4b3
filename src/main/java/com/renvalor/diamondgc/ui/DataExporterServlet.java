/*
 * Copies each event of a parsed GC log, in log order, into one StandardizedGCData record, then
 * serializes that record to JSON with Gson. A missing time, heap size, event type or cause becomes
 * null in the record rather than an error.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.util.ExportDataFormatter;

/** Turns a parsed GC log into the standard export format (used by the /std-format-api). */
public class DataExporterServlet {

	public static StandardizedGCData buildExportDataObject(GCLog gcLog) {
		StandardizedGCData data = new StandardizedGCData();
		ExportDataFormatter formatter = new ExportDataFormatter();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCTime gcTime = gcEvent.getGcTime();
			EventHeapSize heap = gcEvent.getOverallSize();
			// Real and stop-the-world times are scaled by 1000, so 0.25 becomes 250; the heap
			// figures are copied as they are.
			data.getGcEvents().add(new StandardizedGCData.Event(
					formatter.buildDateString(gcEvent.getWhen(), gcEvent.isWhenAbsolute(), gcEvent.getTimeZoneStr()),
					gcEvent.getGcEventType() != null ? gcEvent.getGcEventType().name() : null,
					gcEvent.getGCCauseType() != null ? gcEvent.getGCCauseType().getDisplayText() : null,
					gcTime != null ? gcTime.getRealTime() * 1000f : null,
					gcTime != null && gcTime.getSTWTime() != null ? gcTime.getSTWTime() * 1000f : null,
					heap != null ? heap.getStartHeapSize() : null, heap != null ? heap.getEndHeapSize() : null,
					heap != null ? heap.getAllocatedSize() : null));
		}
		return data;
	}

	public static String buildExportDataJson(StandardizedGCData data) {
		// serializeSpecialFloatingPointValues lets NaN or Infinity times be written instead of
		// making Gson throw, and disableHtmlEscaping keeps characters such as < and = literal.
		return new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create().toJson(data);
	}
}
