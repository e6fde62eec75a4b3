package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

/**
 * Parses the disk usage output of one operating system.
 */
public abstract class DiskUsageParser {

	public abstract List<DFData> parse(List<String> content);
}
