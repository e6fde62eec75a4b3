package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Android logcat GC lines (Dalvik or ART): each line that has " freed " and " paused " is one event. Sizes are in
 * KB, times in seconds.
 */
public abstract class AndroidGCLogParser {
	private static final Logger s_logger = LogManager.getLogger(AndroidGCLogParser.class);

	protected static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(B|KB|K|MB|M|GB|G)\\b");
	protected static final Pattern TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(us|ms|s)\\b");

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.AndroidGCLogParser);
		gcLog.setAndroidGCLog(Boolean.TRUE);
		for (String line : lines) {
			if (!AndroidGCLogType.isAndroidGCLogLine(line)) {
				continue;
			}
			try {
				GCEvent gcEvent = parseLine(line);
				if (gcEvent == null) {
					continue;
				}
				gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.ANDROID, line, gcLog));
				gcLog.addGCEvent(gcEvent);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	protected abstract GCEvent parseLine(String line);

	/** "2049K", "1MB", "512B" in KB; -1 when the text is no size. */
	protected static long toKB(String text) {
		Matcher matcher = SIZE.matcher(text.trim());
		if (!matcher.find()) {
			return -1;
		}
		double value = Double.parseDouble(matcher.group(1));
		switch (matcher.group(2)) {
		case "B":
			return Math.round(value / 1024);
		case "MB":
		case "M":
			return Math.round(value * 1024);
		case "GB":
		case "G":
			return Math.round(value * 1024 * 1024);
		default:
			return Math.round(value);
		}
	}

	/** Sum of all the times ("2ms+2ms", "557us") in the text, in seconds. */
	protected static float sumSeconds(String text) {
		float total = 0;
		Matcher matcher = TIME.matcher(text);
		while (matcher.find()) {
			float value = Float.parseFloat(matcher.group(1));
			total += "us".equals(matcher.group(2)) ? value / 1000000f : "ms".equals(matcher.group(2)) ? value / 1000f : value;
		}
		return total;
	}
}
