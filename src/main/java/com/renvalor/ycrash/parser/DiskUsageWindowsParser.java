/*
 * Turns Windows logical-disk listing lines into DFData entries, one per drive with a positive
 * size. The header line, recognised by its FreeSpace token, sets the column positions used for
 * every later row. Rows that come before any header are skipped. Each row's size is converted to
 * KB and formatted in a preferred unit, and the used percent is computed from the free space. A
 * bad row is logged and skipped without stopping the others.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Windows disk usage, as "wmic logicaldisk get caption,freespace,size" prints it:
 * Caption  FreeSpace     Size
 * C:       101234567168  255953203200
 * Sizes are in bytes; the columns are found by the header line.
 */
public class DiskUsageWindowsParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DiskUsageWindowsParser.class);

	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();
		// -1 means the column has not been seen. The indexes carry across lines, so a second
		// header resets them for the rows that follow it.
		int captionIndex = -1, freeIndex = -1, sizeIndex = -1;
		for (String line : content) {
			try {
				if (line.trim().isEmpty()) {
					continue;
				}
				List<String> tokens = Arrays.asList(line.trim().split("\\s+"));
				if (tokens.contains(DiskUsageParserFactory.FREESPACE)) {
					// Falls back to DeviceID when there is no Caption column. If neither is
					// present, the index stays -1 and the drive name becomes empty.
					captionIndex = tokens.indexOf("Caption") >= 0 ? tokens.indexOf("Caption") : tokens.indexOf("DeviceID");
					freeIndex = tokens.indexOf(DiskUsageParserFactory.FREESPACE);
					sizeIndex = tokens.indexOf("Size");
					continue;
				}
				// A drive without media (e.g. an empty DVD drive) prints no sizes
				if (freeIndex < 0 || sizeIndex < 0 || tokens.size() <= Math.max(freeIndex, sizeIndex)) {
					continue;
				}
				float free = Float.parseFloat(tokens.get(freeIndex));
				// Size in bytes divided by 1024 gives KB: 255953203200 / 1024 = 249954300.
				float totalInKB = Float.parseFloat(tokens.get(sizeIndex)) / 1024;
				// A zero or negative size would make the used percent below divide by zero or make
				// no sense, so such rows are dropped.
				if (totalInKB <= 0) {
					continue;
				}
				DFData dfData = new DFData();
				String drive = captionIndex >= 0 ? tokens.get(captionIndex) : "";
				dfData.setFileSystem(drive);
				dfData.setMountedOn(drive);
				BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(totalInKB);
				// The total text is the value in the chosen unit, followed by the format's string
				// form.
				dfData.setTotal(TopAnalyzer.round(BytesFormatter.convertTo(totalInKB, BytesFormatter.Format.kb, preferredFormat)) + String.valueOf(preferredFormat));
				dfData.setRawTotal(totalInKB);
				// free is in bytes, so free / 1024 is in KB like the total. 101234567168 / 1024 =
				// 98861882 KB, which is about 39.55% of 249954300, so used comes to about 60.45
				// before TopAnalyzer.round.
				float used = TopAnalyzer.round(100F - (free / 1024) * 100F / totalInKB);
				dfData.setUsed(used);
				// Available is stored as a percentage too: the complement of used.
				dfData.setAvailable(100F - used);
				dfDatas.add(dfData);
			} catch (Exception e) {
				// Only this line is lost; the loop carries on with the next one.
				s_logger.error("Failed to parse disk usage line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return dfDatas;
	}
}
