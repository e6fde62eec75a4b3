/*
 * Parses text captured from the Unix top command into a list of TopData snapshots, one per "top -
 * " header line. parse pulls lines from an iterator, classifies each with computeLineType and
 * hands it to the matching per-line parser, which fills in the snapshot opened by the latest
 * header. Task rows become TopTask objects. Most parsers catch and log their own exceptions, so a
 * bad line leaves fields unset. parseFirstLine has no such guard, so its failures end the whole
 * parse early, keeping the snapshots already built.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopParser {
	private static final Logger s_logger = LogManager.getLogger(TopParser.class);
	
	/**
	 * TASK_HEADLINE and OTHER are produced by computeLineType but parse ignores both.
	 */
	public static enum LineType {
		FIRST, TASKS_STATS, CPU_STATS, MEM_STATS, SWAP_STATS, TASK_HEADLINE, TASK, OTHER
	};
	
	public static final String TOP_HYPHEN = "top - ";
	
	/**
	 * Leading whitespace is trimmed before the prefix check, and a null line yields false.
	 */
	public static boolean isTopDataStart(String currentLine) {
		try {
			if (currentLine != null && currentLine.trim().startsWith(TOP_HYPHEN)) {
				return Boolean.TRUE;
			}
		} catch(Exception e) {
			s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Only the first ten lines are scanned, so content whose header sits on the twelfth line is
	 * reported as not top data.
	 */
	public static boolean isTopData(List<String> content) {
		try {
			if (content == null || content.size() == 0) {
				return Boolean.FALSE;
			}
			
			int lineCount = Math.min(10, content.size());
				
			for (int counter = 0 ; counter < lineCount ; counter++) {
				String line = content.get(counter);
				
				if (isTopDataStart(line)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}

	/**
	 * Passing null as the first line makes the loop skip classification on its first pass and
	 * start with the iterator's first element. content itself must not be null, because iterator()
	 * is called outside any exception handling.
	 */
	public static List<TopData> parse(List<String> content) {
		return parse(null, content.iterator());
	}
	
	/**
	 * line lets a caller hand over a line it has already taken from the iterator, such as a header
	 * found with isTopDataStart. The iterator is read to its end, and every later line is
	 * classified as part of the top output.
	 */
	public static List<TopData> parse(String line, Iterator<String> iterator) {
		List<TopData> topDatas = new ArrayList<TopData>();
		
		// This placeholder absorbs any stats or task lines that come before the first header. It
		// is never added to the returned list.
		TopData topData = new TopData();
		try {
			do {
				if (line != null) {
					LineType lineType = computeLineType(line);
					
					switch (lineType) {
						case FIRST :
							// Each header opens a new snapshot, and following lines attach to it
							// until the next header arrives.
							topData = new TopData();
							topDatas.add(topData);
							parseFirstLine(topData, line);
							break;
						case TASKS_STATS :
							parseTaskStats(topData, line);
							break;
						case CPU_STATS : 
							parseCPUStats(topData, line);
							break;
						case MEM_STATS :
							parseMemStats(topData, line);
							break;
						case SWAP_STATS :
							parseSwapStats(topData, line);
							break;
						case TASK : 
							// parseTopTask returns null for a row it cannot parse, and that null
							// is passed to addTopTask as is.
							TopTask taskRow = parseTopTask(line);
							topData.addTopTask(taskRow);
							break;
						default :
							break;
							
					}
				}
				if (!iterator.hasNext()) {
					break;
				}
				line = iterator.next();
			} while (true);
		} catch (Exception e) {
			// An exception here stops the loop, but the snapshots collected so far are still
			// returned.
			s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
		}
		
		return topDatas;
	}

	public static final int TOP_HYPHEN_LEN = TOP_HYPHEN.length();
	
	public static final String UP = "up";
	public static final int UP_LEN = UP.length();
	
	public static final String USER = "user";
	
	public static final String LOAD_AVG_COLON = "load average: ";
	public static final int LOAD_AVG_COLON_LEN = LOAD_AVG_COLON.length();
	
	public static final String TASKS_COLON = "Tasks: ";
	public static final String THREADS = "Threads";
	public static final String THREADS_COLON = "Threads: ";
	
	public static final String CPU = "Cpu";
	public static final String PERCENTAGE_CPU = "%Cpu";
	public static final String MEM_COLON = "Mem: ";
	public static final String MEM_SPACE_COLON = "Mem : ";
	public static final String SWAP_COLON = "Swap: ";
	
	public static final String TIME_PLUS = "TIME+";
	
	public static final String FORMAT = "HH:mm:ss";
	public static final String USED = "used";
	
	public static void parseFirstLine(TopData topData, String line) {
		/*
		top - 20:59:15 up 22 min,  2 users,  load average: 1.39, 2.66, 3.11
		Tasks: 226 total,   1 running, 225 sleeping,   0 stopped,   0 zombie
		%Cpu(s):  6.2 us,  1.2 sy,  0.0 ni, 92.4 id,  0.1 wa,  0.0 hi,  0.0 si,  0.0 st
		 */
		
		// TOP
		String timestamp = ParserUtil.plough(line, TOP_HYPHEN, TOP_HYPHEN_LEN, UP);
		// buildCalendar returns null when the time does not parse, and that null is stored.
		topData.setTimestamp(buildCalendar(timestamp.trim()));
		
		// UP_TIME and USER
		String upTimeAndUsers = ParserUtil.plough(line, UP, UP_LEN, USER);
		
		// The last comma-separated piece is the user count, and the earlier pieces form the
		// uptime. For " 1 day, 3:04,  2 " this gives 2 users and uptime "1 day 3:04". A
		// non-numeric count throws, and that exception is not caught here.
		String[] upTimeAndUsersTokens = upTimeAndUsers.split(",");
		String userCountString = upTimeAndUsersTokens[upTimeAndUsersTokens.length - 1];
		
		if (StringUtil.isValid(userCountString)) {
			int users = Integer.valueOf(userCountString.trim());
			topData.setUsers(users);
		}
		
		StringBuilder upTime = new StringBuilder();
		for (int counter = 0 ; counter < upTimeAndUsersTokens.length - 1 ; counter++) {
			if (counter > 0) {
				upTime.append(" ");
			}
			upTime.append(upTimeAndUsersTokens[counter].trim());
		}
		
		topData.setUpTime(upTime.toString());
		
		// LOAD AVERAGE
		String loadAverageString = ParserUtil.plough(line, LOAD_AVG_COLON, LOAD_AVG_COLON_LEN);
		String[] loadAverageTokens = loadAverageString.split(",");
		
		for(String loadAverageToken : loadAverageTokens) {
			// Each value is parsed in order, giving the usual one-, five- and fifteen-minute
			// averages, for example 1.39, 2.66 and 3.11.
			topData.addLoadAverage(Float.valueOf(loadAverageToken.trim()));
		}
	}
	
	/**
	 * The pattern holds only a time of day, so the date fields fall back to 1 January 1970 in the
	 * default time zone. The returned Calendar is meaningful only for its hours, minutes and
	 * seconds.
	 */
	public static Calendar buildCalendar(String timestampString) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(timestampString));
			
			return cal;
		} catch (Exception e) {
			s_logger.error("Failed to build calendar object: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	public static void parseTaskStats(TopData topData, String line) {
		/*
		Tasks: 226 total,   1 running, 225 sleeping,   0 stopped,   0 zombie
		Threads: 1117 total,   5 running, 1112 sleeping,   0 stopped,   0 zombie
		 */
		
		try {
			if (!StringUtil.isValid(line)) {
				return;
			}
			
			// First split based on ':'
			String[] allTokens = line.split(":");
			// A "Threads:" line, printed when top runs in thread mode, sets the threads flag. The
			// counts are parsed the same way as for tasks.
			if (allTokens[0].contains(THREADS)) {
				topData.setThreads(Boolean.TRUE);
			}
			
			String[] tokens = allTokens[1].split(",");
			List<TaskTypeCount> taskTypeStats = new ArrayList<TaskTypeCount>(tokens.length);
			
			for(String token : tokens) {
				token = token.trim();
				
				for (TaskType taskType : TaskType.values()) {
					// Each piece is matched against TaskType values in declaration order, and the
					// break makes the first matching label win. As a result, a piece is counted at
					// most once.
					if (token.contains(taskType.text())) {						
						String taskCountString = ParserUtil.ploughFromStart(token, taskType.text());
						
						if (StringUtil.isValid(taskCountString)) {
							int count = Integer.valueOf(taskCountString.trim());
							taskTypeStats.add(new TaskTypeCount(taskType, count));
						}
						
						break;
					}
				}
			}
			
			topData.setTaskTypesCount(taskTypeStats);
			
			// The total is read from the whole remainder of the line. "226 total,   1 running,
			// ..." yields 226.
			String totalTasksString = ParserUtil.ploughFromStart(allTokens[1].trim(), "total");
			if (StringUtil.isValid(totalTasksString)) {
				int totalTasks = Integer.valueOf(totalTasksString.trim());
				topData.setTotalTasks(totalTasks);
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to parseTaskStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * Handles both "%Cpu(s):  6.2 us,  1.2 sy" and the older "Cpu(s):  6.2%us,  1.2%sy" forms. The
	 * value ends at the '%' when one is present and at the first space otherwise, so both forms
	 * yield 6.2. Each CPU line adds its own list through addCpuTypesUsage.
	 */
	public static void parseCPUStats(TopData topData, String line) {
		try {
			if (!StringUtil.isValid(line)) {
				return;
			}
			
			// First split based on ':'
			String[] allTokens = line.split(":");
			
			String[] tokens = allTokens[1].split(",");
			
			List<CPUTypeUsage> cpuTypeStats = new ArrayList<CPUTypeUsage>(tokens.length);
			
			for(String token : tokens) {
				token = token.trim();
				
				// Labels are matched by containment in CPUType declaration order, and the first
				// match wins.
				for (CPUType cpuType : CPUType.values()) {
					if (token.contains(cpuType.toString())) {
						int endIndex = token.indexOf("%");
						if (endIndex == -1) {
							endIndex = token.indexOf(" ");
						}
						String cpuString = token.substring(0, endIndex);
						
						if (StringUtil.isValid(cpuString)) {
							float cpu = Float.valueOf(cpuString);
							
							cpuTypeStats.add(new CPUTypeUsage(cpuType, cpu));
						}
						
						break;
					}
				}
			}
			
			topData.addCpuTypesUsage(cpuTypeStats);
			
		} catch (Exception e) {
			s_logger.error("Failed to parseCPUStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * Handles both field orders, "total, used, free" and "total, free, used", by checking whether
	 * the second field says "used". A "KiB", "MiB" or "GiB" label scales values by 1024 once,
	 * twice or three times, so 8000 KiB becomes 8192000. It returns null if the line is blank or
	 * fails to parse, and that null is stored as is.
	 */
	private static TotalUsedFree parseTotalUsedFree(String line) {
		try {
			
			if (!StringUtil.isValid(line)) {
				return null;
			}

			// First split based on ':'
			String[] allTokens = line.split(":");
			
			// Fewer than three comma-separated fields cause an index exception, which makes this
			// method return null.
			String[] tokens = allTokens[1].split(",");
			
			String[] totalTokens = tokens[0].trim().split(" ");
			// Only the first word of each field is the number: "16384 total" yields "16384", which
			// is then passed through BytesFormatter.
			double total = BytesFormatter.convertToBytes(totalTokens[0]);
			
			double used = 0.0, free = 0.0;
			
			if (tokens[1].contains(USED)) {
				String[] usedTokens = tokens[1].trim().split(" ");
				used = BytesFormatter.convertToBytes(usedTokens[0]);
				
				String[] freeTokens = tokens[2].trim().split(" ");
				free = BytesFormatter.convertToBytes(freeTokens[0]);
			} else {
				String[] usedTokens = tokens[2].trim().split(" ");
				used = BytesFormatter.convertToBytes(usedTokens[0]);
				
				String[] freeTokens = tokens[1].trim().split(" ");
				free = BytesFormatter.convertToBytes(freeTokens[0]);
			}
			
			// The unit comes from the label before the colon, such as "KiB Mem" or "MiB Swap". A
			// label without a unit leaves the values as BytesFormatter returned them.
			if (allTokens[0].contains("KiB")) {
				return new TotalUsedFree(total * 1024, used * 1024, free * 1024);
			} else if (allTokens[0].contains("MiB")) {
				return new TotalUsedFree(total * 1024 * 1024, used * 1024 * 1024, free * 1024 * 1024);
			} else if (allTokens[0].contains("GiB")) {
				return new TotalUsedFree(total * 1024 * 1024 * 1024, used * 1024 * 1024 * 1024, free * 1024 * 1024 * 1024);
			} else {
				return new TotalUsedFree(total, used, free);
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to parseMemStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	public static void parseMemStats(TopData topData, String line) {
		TotalUsedFree memStats = parseTotalUsedFree(line);
		topData.setMemStats(memStats);
	}
	
	public static void parseSwapStats(TopData topData, String line) {
		TotalUsedFree swapStats = parseTotalUsedFree(line);
		topData.setSwapStats(swapStats);
	}
	
	/**
	 * Columns are read in top's default order: PID, USER, PR, NI, VIRT, RES, SHR, S, %CPU, %MEM,
	 * TIME+ and COMMAND. The priority stays as text because top can print non-numeric values such
	 * as "rt". A missing or non-numeric column throws, and the row then becomes null.
	 */
	public static TopTask parseTopTask(String line) {
		try {
			if (!StringUtil.isValid(line)) {
				return null;
			}
			
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			
			long pid = Long.parseLong(tokenizer.nextToken());
			String user = tokenizer.nextToken();
			String priority = tokenizer.nextToken();
			int nice = Integer.parseInt(tokenizer.nextToken());
			double virtual = BytesFormatter.convertToBytes(tokenizer.nextToken());
			double res = BytesFormatter.convertToBytes(tokenizer.nextToken());
			double share = BytesFormatter.convertToBytes(tokenizer.nextToken());
			TaskType type = TaskType.fromCode(tokenizer.nextToken());
			float cpu = Float.parseFloat(tokenizer.nextToken());
			float mem = Float.parseFloat(tokenizer.nextToken());
			String time = tokenizer.nextToken();
			
			boolean isFirstSegment = Boolean.TRUE;
			
			StringBuilder command = new StringBuilder();
			
			// Whatever tokens remain form the command. They are rejoined with single spaces, so
			// "java -jar app.jar" keeps its arguments, while runs of spaces inside it collapse to
			// one.
			while (tokenizer.hasMoreElements()) {
				if (!isFirstSegment) {
					command.append(" ");
				}
				
				command.append(tokenizer.nextToken());
				
				isFirstSegment = Boolean.FALSE;
			}
			
			return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
		} catch (Exception e) {
			s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	/**
	 * The checks run in order, and the first match decides. The Mem check comes before the Swap
	 * check, and TIME+ marks the column header line. A null line throws on trim and is reported as
	 * OTHER.
	 */
	public static LineType computeLineType(String line) {
		try {
			line = line.trim();
			
			if (!StringUtil.isValid(line)) {
				return LineType.OTHER;
			}
			
			if (line.startsWith(TOP_HYPHEN)) {
				return LineType.FIRST;
			} else if (line.startsWith(TASKS_COLON) || line.startsWith(THREADS_COLON)) {
				return LineType.TASKS_STATS;
			} else if (line.startsWith(CPU) || line.startsWith(PERCENTAGE_CPU)) {
				return LineType.CPU_STATS;
			} else if (line.contains(MEM_COLON) || line.contains(MEM_SPACE_COLON)) {
				return LineType.MEM_STATS;
			} else if (line.contains(SWAP_COLON)) {
				return LineType.SWAP_STATS;
			} else if (line.contains(TIME_PLUS)) {
				return LineType.TASK_HEADLINE;
			} else {
				// Any other non-blank line, including text that follows the top output, is treated
				// as a task row. parseTopTask then returns null for it if it does not parse.
				return LineType.TASK;
			}
		} catch (Exception e) {
			return LineType.OTHER;
		}
	}
}
