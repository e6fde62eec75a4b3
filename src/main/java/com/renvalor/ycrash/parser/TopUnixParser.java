/*
 * Parses the text output of the Unix top command into a list of TopData snapshots, one per "top -
 * " header line. The static parse method reads lines in order, classifies each with
 * computeLineType and hands it to a per-line parser that fills the current snapshot. The column
 * list from the latest task header line persists across lines and sets the order in which later
 * task rows are tokenized. Memory and swap lines share parseTotalUsedFree, which handles the plain
 * number layout and the bar-graph percentage layout. Most line parsers log and swallow their own
 * errors, leaving fields unset or null.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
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

/**
 * top - 09:02:14 up 11 days,  5:55,  1 user,  load average: 0.01, 0.09, 0.12
 * Tasks: 707 total,   1 running, 705 sleeping,   0 stopped,   1 zombie
 * Cpu(s):  2.7%us,  1.2%sy,  0.0%ni, 96.0%id,  0.1%wa,  0.0%hi,  0.1%si,  0.0%st
 * Mem:   7906792k total,  7521176k used,   385616k free,   586420k buffers
 * Swap:   499708k total,     6344k used,   493364k free,  5661068k cached
 *
 * PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND
 * 7341 root      20   0  111m  85m  32m S  4.0  1.1   6119:34 VBoxHeadless
 */
public class TopUnixParser implements TopFormatParser {

    private static final Logger s_logger = LogManager.getLogger(TopUnixParser.class);
    
    /**
     * Category that computeLineType gives each line; OTHER covers blank lines and lines whose
     * classification threw.
     */
    public enum LineType {
        FIRST,
        TASKS_STATS,
        CPU_STATS,
        MEM_STATS,
        SWAP_STATS,
        TASK_HEADLINE,
        TASK,
        OTHER
    }
    
    /**
     * Marks the start of each snapshot; the trailing space is part of the match, so a line holding
     * only "top -" does not qualify.
     */
    public static final String TOP_HYPHEN      = "top - ";

    /**
     * Leading whitespace is ignored because the line is trimmed first; a null line gives false.
     */
    public static boolean isTopDataStart(String currentLine) {
        try {
            if(currentLine != null && currentLine.trim().startsWith(TOP_HYPHEN)){
                return Boolean.TRUE;
            }
        } catch(Exception e) {
            s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    
    /**
     * Only the first ten lines are checked, so a 25-line list whose first "top - " line is at
     * index 12 returns false; a null or empty list also returns false.
     */
    public static boolean isTopData(final List<String> content) {
        try {
            if(content == null || content.size() == 0) {
                return Boolean.FALSE;
            }
            // Taking the minimum keeps short lists, such as one of 3 lines, from being indexed
            // past their end.
            int lineCount = Math.min(10, content.size());
            for(int counter = 0; counter < lineCount; counter++) {
                String line = content.get(counter);
                if(isTopDataStart(line)) {
                    return Boolean.TRUE;
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
        }
        
        return Boolean.FALSE;
    }
    
    @Override
    public List<TopData> parse(final List<String> content) {
        // A null first line makes the loop skip straight to the iterator's first element.
        return parse(null, content.iterator());
    }
    
    /**
     * The line argument is handled before anything is taken from the iterator, so a caller that
     * has already read the "top - " line can pass it in. The result always holds at least one
     * TopData.
     */
    public static List<TopData> parse(String line, final Iterator<String> iterator) {
        List<TopData> topDatas = new ArrayList<TopData>();
        // Placeholder snapshot, so that stats lines appearing before any "top - " line still have
        // a target.
        TopData topData = new TopData(OSType.LINUX);
        List<TaskElementType> taskHeaderElements = null;
        try {
        while(true) {
            if(line != null) {
                LineType lineType = computeLineType(line);
                switch(lineType) {
                    case FIRST:
                        // Each new snapshot is added to the list at once, so the later lines of
                        // the same block fill it through this reference.
                        topData = new TopData(OSType.LINUX);
                        topDatas.add(topData);
                        parseFirstLine(topData, line);
                        break;
                    case TASKS_STATS:
                        parseTaskStats(topData, line);
                        break;
                    case CPU_STATS:
                        parseCPUStats(topData, line);
                        break;
                    case MEM_STATS:
                        parseMemStats(topData, line);
                        break;
                    case SWAP_STATS:
                        parseSwapStats(topData, line);
                        break;
                    case TASK:
                        // Task rows are read with the most recently seen header; before any
                        // header, taskHeaderElements is null and parseTopTask falls back to the
                        // fixed column order.
                        TopTask taskRow = parseTopTask(taskHeaderElements, line);
                        topData.addTopTask(taskRow);
                        break;
                    case TASK_HEADLINE:
                        taskHeaderElements = parseHeaderElements(line);
                        break;
                    default:
                        break;
                }
            }
            // The check comes after the current line is processed, so a passed-in line is still
            // handled when the iterator is empty.
            if(iterator.hasNext() == false) {
                break;
            }
            line = iterator.next();
        }
        } catch (Exception e) {
            // An exception from any parser that does not catch its own, such as parseFirstLine,
            // ends the loop; snapshots gathered up to that point are still returned.
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
        }
        
        // Adds the current snapshot only when no "top - " line has already put it in the list,
        // which is the case when the input had stats lines but no header.
        if(topDatas.contains(topData) == false) {
            topDatas.add(topData);
        }
        
        return topDatas;
    }
    
    //- 09:02:14 up 11 days,  5:55,  1 user,  load average: 0.01, 0.09, 0.12
    public static final int    TOP_HYPHEN_LEN       = TOP_HYPHEN.length();
    /**
     * Markers used by parseFirstLine to cut the header line into timestamp, uptime, user count and
     * load averages.
     */
    public static final String UP                   = "up";
    public static final int    UP_LEN               = UP.length();
    public static final String USER                 = "user";
    public static final String LOAD_AVG_COLON       = "load average: ";
    public static final int    LOAD_AVG_COLON_LEN   = LOAD_AVG_COLON.length();
            
    /**
     * For "top - 09:02:14 up 11 days,  5:55,  1 user,  load average: 0.01, 0.09, 0.12" this gives
     * the time 09:02:14, uptime "11 days 5:55", 1 user and the load averages 0.01, 0.09 and 0.12.
     * This method catches nothing, so a malformed header line propagates to parse.
     */
    public static void parseFirstLine(TopData topData, String line) {
        // timestamp between "top - " and "up"
        String timestamp = ParserUtil.plough(line, TOP_HYPHEN, TOP_HYPHEN_LEN, UP);
        // The time string carries no date, so the Calendar keeps the formatter's default epoch
        // date, not the current day; if parsing fails the timestamp is null.
        topData.setTimestamp(buildCalendar(timestamp.trim()));
        
        // up 11 days,  5:55,  5 user
        String upTimeAndUsers = ParserUtil.plough(line, UP, UP_LEN, USER);
        // In the example the segment splits on commas into "11 days", "5:55" and "1 ": the last
        // piece is the user count and the rest is uptime.
        String[] upTimeAndUsersTokens = upTimeAndUsers.split(",");
        // users (last entry)
        String userCountString = upTimeAndUsersTokens[upTimeAndUsersTokens.length - 1];
        // A last piece that is not numeric makes Integer.valueOf throw, and that exception leaves
        // this method.
        if(StringUtil.isValid(userCountString)) {
            int users = Integer.valueOf(userCountString.trim());
            topData.setUsers(users);
        }
        
        // uptime (other entries in middle)
        StringBuilder upTime = new StringBuilder();
        // Joins every piece except the last with single spaces, so "11 days" and "5:55" become "11
        // days 5:55"; an uptime with no days part gives just "5:55".
        for(int counter = 0; counter < upTimeAndUsersTokens.length - 1; counter++) {
            if(counter > 0) {
                upTime.append(" ");
            }
            upTime.append(upTimeAndUsersTokens[counter].trim());
        }
        topData.setUpTime(upTime.toString());
        
        // load average: 0.01, 0.09, 0.12
        String loadAverageString = ParserUtil.plough(line, LOAD_AVG_COLON, LOAD_AVG_COLON_LEN);
        // Splitting on comma plus space yields one token per load figure, normally three.
        String[] loadAverageTokens = loadAverageString.split(", ");
        for(String loadAverageToken : loadAverageTokens) {
            topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
        }
    }

    /**
     * A new SimpleDateFormat is built on each call; any parse failure is logged and null is
     * returned.
     */
    public static Calendar buildCalendar(String timestampString) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            Calendar cal = Calendar.getInstance();
            cal.setTime(formatter.parse(timestampString));
            return cal;
        } catch (Exception e) {
            s_logger.error("Failed to build calendar object: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * In thread mode top prints "Threads:" in place of "Tasks:", and both prefixes are handled as
     * TASKS_STATS.
     */
    public static final String TASKS_COLON  = "Tasks: ";
    public static final String THREADS      = "Threads";
    public static final String THREADS_COLON = THREADS + ": ";
    
    /**
     * For "Tasks: 707 total,   1 running, 705 sleeping,   0 stopped,   1 zombie", the text after
     * the colon splits on commas into tokens such as "1 running". Each token is matched against
     * the TaskType texts, and the figure read ahead of the type word becomes the count. The total
     * is read separately from the figure ahead of "total".
     */
    public static void parseTaskStats(TopData topData, String line) {
        try {
            if(StringUtil.isValid(line) == false) {
                return;
            }
            
            // Tasks: 707 total,   1 running, 705 sleeping,   0 stopped,   1 zombie
            String[] allTokens = line.split(":");
            // Only the label before the colon is checked, so a "Threads:" line marks the snapshot
            // as counting threads.
            if(allTokens[0].contains(THREADS))  {
                topData.setThreads(Boolean.TRUE);
            }
            String[] tokens = allTokens[1].split(",");
            List<TaskTypeCount> taskTypeStats = new ArrayList<TaskTypeCount>(tokens.length);
            for(String token : tokens) {
                token = token.trim();
                // Stops at the first TaskType whose text appears in the token, so the order of
                // TaskType.values() decides the outcome when one text contains another.
                for (TaskType taskType : TaskType.values()) {
                    if(token.contains(taskType.text())) {
                        String taskCountString = ParserUtil.ploughFromStart(token, taskType.text());
                        if(StringUtil.isValid(taskCountString)) {
                            int count = Integer.valueOf(taskCountString.trim());
                            taskTypeStats.add(new TaskTypeCount(taskType, count));
                        }
                        break;
                    }
                }
            }
            
            topData.setTaskTypesCount(taskTypeStats);
            // Reads from the whole remainder, so "707 total, 1 running, ..." gives 707.
            String totalTasksString = ParserUtil.ploughFromStart(allTokens[1].trim(), "total");
            if(StringUtil.isValid(totalTasksString)) {
                int totalTasks = Integer.valueOf(totalTasksString.trim());
                topData.setTotalTasks(totalTasks);
            }
        } catch (Exception e) {
            // The task type counts are already stored if the exception came while reading the
            // total.
            s_logger.error("Failed to parseTaskStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }
    
    /**
     * Older top versions print "Cpu(s):" and newer ones "%Cpu(s):"; a startsWith on "Cpu" does not
     * match the leading "%", so both prefixes are checked.
     */
    public static final String CPU = "Cpu";
    public static final String PERCENTAGE_CPU = "%Cpu";
    
    /**
     * For "2.7%us" the number ends at "%" and gives 2.7 for us; newer output such as "2.7 us" has
     * no "%", so the first space ends the number. Each token takes the first CPUType whose name it
     * contains.
     */
    public static void parseCPUStats(TopData topData, String line) {
        try {
            if(StringUtil.isValid(line) == false) {
                return;
            }
            
            // Cpu(s):  2.7%us,  1.2%sy,  0.0%ni, 96.0%id,  0.1%wa,  0.0%hi,  0.1%si,  0.0%st
            String[] allTokens = line.split(":");
            String[] tokens = allTokens[1].split(", ");
            // A slash after the colon marks the graph layout, such as "4.1/0.8     5[|||", which
            // has only the user and system figures.
            if(allTokens[1].contains("/")) {
                parseLimitedCPUStats(topData, allTokens[1]);
                return;
            }
            List<CPUTypeUsage> cpuTypeStats = new ArrayList<CPUTypeUsage>(tokens.length);
            for(String token : tokens) {
                token = token.trim();
                for (CPUType cpuType : CPUType.values()) {
                    if(token.contains(cpuType.toString())) {
                        int endIndex = token.indexOf("%");
                        if(endIndex == -1) {
                            endIndex = token.indexOf(" ");
                        }
                        String cpuString = token.substring(0, endIndex);
                        if(StringUtil.isValid(cpuString)) {
                            float cpu = GCLineParser.getFloatValueOf(cpuString);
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
     * The graph text splits on runs of spaces, and the first token "4.1/0.8" gives us 4.1 and sy
     * 0.8; a figure that is not a number makes Float.valueOf throw, which is caught in
     * parseCPUStats.
     */
    private static void parseLimitedCPUStats(TopData topData, String tokenString) {
        // "%Cpu(s):  4.1/0.8     5[|||||                                                              ]"
        String[] tokens = tokenString.trim().split("[ ]+");
        String[] cpuStats = tokens[0].split("/");
        List<CPUTypeUsage> cpuTypeStats = new ArrayList<CPUTypeUsage>(2);
        cpuTypeStats.add(new CPUTypeUsage(CPUType.us, Float.valueOf(cpuStats[0])));
        cpuTypeStats.add(new CPUTypeUsage(CPUType.sy, Float.valueOf(cpuStats[1])));
        topData.addCpuTypesUsage(cpuTypeStats);
    }
    
    // MiB Mem :  16206.0 total,    100.4 free,  10843.1 used,   5262.5 buff/cache
    private static TotalUsedFree parseTotalUsedFree(String line) {
        // The text after the colon is split into fields at ", " or ". ". The first number in each
        // field is taken, cut at a space or "+". The label before the colon sets the unit
        // multiplier. Used and free come in either order; for example, "Mem: 7906792k total,
        // 7521176k used, 385616k free, 586420k buffers" has used second. The newer "MiB Mem :
        // 16206.0 total, 100.4 free, 10843.1 used, 5262.5 buff/cache" has free second.
        String[] allTokens = null;
        try {
            if(StringUtil.isValid(line) == false) {
                return null;
            }
            
            // MiB Mem :  16206.0 total,    100.4 free,  10843.1 used,   5262.5 buff/cache
            allTokens = line.split(":");
            String[] tokens = allTokens[1].split(", |\\. ");
            String[] totalTokens = tokens[0].trim().split(" |\\+");
            // A slash in the total field, as in "100.0/32766.1 [", means the graph layout, which
            // is parsed by parsePercentageTotal instead.
            if(totalTokens[0].contains("/")) {
                return parsePercentageTotal(line);
            }
            double total = BytesFormatter.convertToBytes(totalTokens[0]);
            double used = 0.;
            double free = 0.;
            // The field after total is checked for "used" to tell the older used-then-free order
            // from the newer free-then-used order.
            if(tokens[1].contains("used")) {
                String[] usedTokens = tokens[1].trim().split(" |\\+");
                used = BytesFormatter.convertToBytes(usedTokens[0]);
                String[] freeTokens = tokens[2].trim().split(" |\\+");
                free = BytesFormatter.convertToBytes(freeTokens[0]);
            } else {
                String[] usedTokens = tokens[2].trim().split(" |\\+");
                used = BytesFormatter.convertToBytes(usedTokens[0]);
                String[] freeTokens = tokens[1].trim().split(" |\\+");
                free = BytesFormatter.convertToBytes(freeTokens[0]);
            }
            
            double buffCache = 0.;
            // The fourth field sets buff/cache or buffers depending on its label; an older swap
            // field such as "5661068k cached" matches neither, so both stay 0.
            if(tokens[3].contains(BUFF_CACHE)) {
                String[] buffCacheTokens = tokens[3].trim().split(" |\\+");
                buffCache = BytesFormatter.convertToBytes(buffCacheTokens[0]);
            }
            
            double buffers = 0.;
            if(tokens[3].contains(BUFFERS)) {
                String[] buffersTokens = tokens[3].trim().split(" |\\+");
                buffers = BytesFormatter.convertToBytes(buffersTokens[0]);
            }
            
            // A label of "MiB Mem " scales every value by 1048576; a label without GiB, MiB or KiB
            // leaves the multiplier at 1.
            double bytes = bytes(allTokens[0]);
            return new TotalUsedFree(total*bytes, used*bytes, free*bytes, buffCache*bytes, buffers*bytes);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
    
    // MiB Mem : 100.0/32766.1 [                                                              ]
    // 100/1.0E9 [
    private static double bytes(String unitSize) {
        // GiB is tested before MiB and KiB; 1024*1024*1024 is 1073741824, which still fits in an
        // int before widening to double.
        double bytes = 1.;
        try {
            if(unitSize.contains("GiB")) {
                bytes = 1024*1024*1024;
            } else if(unitSize.contains("MiB")) {
                bytes = 1024*1024;
            } else if(unitSize.contains("KiB")) {
                bytes = 1024;
            }
        } catch (Exception e) {
            s_logger.error("Failed to bytes: " + unitSize + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return bytes;
    }
    
    /**
     * For "MiB Mem : 100.0/32766.1 [", the part before " [" splits at "/" into a used percentage
     * and a total. Without a unit label, "25.0/1000.0" gives a total of 1000, used 250 and free
     * 750. This layout has no buffer or cache figures, so only three values are passed.
     */
    public static TotalUsedFree parsePercentageTotal(String line) {
        try {
            if(StringUtil.isValid(line) == false) {
                return null;
            }
            // "MiB Mem : 100.0/32766.1 [ ||||                                                              ]    
            String[] allTokens = line.split(": ");
            String[] numbers = allTokens[1].split(" \\[");
            String[] sizes = numbers[0].split("/");
            double bytes = bytes(allTokens[0]);
            double total = Double.parseDouble(sizes[1]) * bytes;
            double used = (Double.parseDouble(sizes[0])/100)*total;
            double free = total - used;
            return new TotalUsedFree(total, used, free);
        } catch (Exception e) {
            s_logger.error("Failed to parsePercentageTotal: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * MEM_SPACE_COLON matches the newer "MiB Mem :" label, which has a space before its colon.
     */
    public static final String MEM_COLON            = "Mem: ";
    public static final String MEM_SPACE_COLON      = "Mem : ";
    public static final String SWAP_COLON           = "Swap: ";
    
    /**
     * parseTotalUsedFree returns null for invalid or unparseable lines, and that null is stored as
     * the memory stats.
     */
    public static void parseMemStats(TopData topData, String line) {
        TotalUsedFree memStats = parseTotalUsedFree(line);
        topData.setMemStats(memStats);
    }
    
    /**
     * Swap lines use the same field layout as memory lines, so the same parser serves both; a null
     * result is stored unchanged.
     */
    public static void parseSwapStats(TopData topData, String line) {
        TotalUsedFree swapStats = parseTotalUsedFree(line);
        topData.setSwapStats(swapStats);
    }
    
    public static final String TIME_PLUS = "TIME+";
    /**
     * Time-of-day pattern for the header timestamp, in 24-hour form.
     */
    public static final String FORMAT   = "HH:mm:ss";
    public static final String USED = "used";
    public static final String BUFFERS = "buffers";
    public static final String BUFF_CACHE = "buff/cache";
    
    /**
     * Known task header columns; each constant's text must match a header word exactly, and CPU,
     * MEM and TIME carry their own text because "%" and "+" cannot appear in enum names.
     */
    public enum TaskElementType {
        PID, USER, PR, NI, VIRT, RES, SHR, S, CPU("%CPU"), MEM("%MEM"), TIME(TIME_PLUS), COMMAND;
        
        private String text;

        /**
         * Columns whose header word is a valid identifier use the constant's own name as their
         * text.
         */
        TaskElementType() {
            this.text = this.name();
        }

        TaskElementType(String text) {
            /* Constructor with specified text
             * useful when text value of the element
             * is different from the name we want to assign to enum
             */
            this.text = text;

        }

        private String getText()
        {
            return text;
        }
    }
    
    /*
    PID USER      PR  NI  VIRT  RES  SHR S  %CPU %MEM    TIME+  COMMAND
    11 root      rt   0    0    0    0 S   0.0  0.0   3:04.99 migration/0
    */
    public static List<TaskElementType> parseHeaderElements(String line) {
        try {
            // Header words that match no column are skipped. The known columns keep their header
            // order, and parseTopTask reads row tokens in that order.
            List<TaskElementType> headerElements = new ArrayList<TopUnixParser.TaskElementType>(TaskElementType.values().length);
            // StringTokenizer treats runs of spaces as one separator, so the padding in the header
            // does not produce empty tokens.
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            while(tokenizer.hasMoreTokens()) {
                String elementText = tokenizer.nextToken();
                for (TaskElementType elementDefinition : TaskElementType.values()) {
                    if(elementText.equals(elementDefinition.getText())) {
                        headerElements.add(elementDefinition);
                        break;
                    }
                } 
            }
            return headerElements;
        } catch (Exception e) {
            s_logger.error("Exception in parsing Header Elements: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
    PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND
     7341 root      20   0  111m  85m  32m S  4.0  1.1   6119:34 VBoxHeadless
    101 root      20   0     0    0    0 S  3.3  0.0   1659:15 kswapd0

     */
    public static TopTask parseTopTask(List<TaskElementType> headerElements, String line) {
        try {
            if(StringUtil.isValid(line) == false) {
                return null;
            }
            
            // With no usable header, the row is read in the fixed order PID, USER, PR, NI, VIRT,
            // RES, SHR, S, %CPU, %MEM, TIME+, COMMAND.
            if(headerElements == null || headerElements.size() == 0) {
                return parseTopTask(line);
            }
            
            // One tokenizer is shared by all column readers, and each reader consumes its tokens
            // from it in turn. Columns not in the header keep the defaults set below, -1 for the
            // numeric ones.
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            long pid = -1l;
            String user = null;
            String priority = null;
            int nice = 0;
            double virtual = -1;
            double res = -1;
            double share = -1;
            TaskType type = null;
            float cpu = -1;
            float mem = -1;
            String time = null;
            StringBuilder command = null;
            
            // Reading in header order is what lets rows from tops with a different column order
            // still map to the right fields.
            for(TaskElementType headerElement : headerElements) {
                switch (headerElement) {
                    case PID:
                        pid = TopUnixTaskRowParser.parsePid(tokenizer);
                        break;
                    case USER:
                        user = TopUnixTaskRowParser.parseUser(tokenizer);
                        break;
                    case PR:
                        priority = TopUnixTaskRowParser.parsePriority(tokenizer);
                        break;
                    case NI:
                        nice = TopUnixTaskRowParser.parseNice(tokenizer);
                        break;
                    case VIRT:
                        virtual = TopUnixTaskRowParser.parseVirtual(tokenizer);
                        break;
                    case RES:
                        res = TopUnixTaskRowParser.parseRes(tokenizer);
                        break; 
                    case SHR:
                        share = TopUnixTaskRowParser.parseShare(tokenizer);
                        break;
                    case S:
                        type = TopUnixTaskRowParser.parseTaskType(tokenizer);
                        break;
                    case CPU:
                        cpu = TopUnixTaskRowParser.parseCPU(tokenizer);
                        break;
                    case MEM:
                        mem = TopUnixTaskRowParser.parseMem(tokenizer);
                        break;
                    case TIME:
                        time = TopUnixTaskRowParser.parseTime(tokenizer);
                        break;
                    case COMMAND:
                        command = TopUnixTaskRowParser.parseCommand(tokenizer);
                        break;
                    default:
                        break;
                }
            }
            return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
    
    /*
PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND
  7341 root      20   0  111m  85m  32m S  4.0  1.1   6119:34 VBoxHeadless
 1568 root      20   0  405m 140m 131m S  0.0  1.8   7:44.78 Xorg
 4774 root      20   0  158m  55m  40m S  0.0  0.7   5:34.38 abrt-applet
 1820 root      20   0  193m  36m  22m S  0.0  0.5   9:10.05 firewalld
     */
    public static TopTask parseTopTask(String line) {
        try {
            if(StringUtil.isValid(line) == false) {
                return null; 
            }
            
            // Fixed-order variant: each reader takes the next tokens in the standard column
            // sequence, and any failure is logged and gives null.
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            long pid = TopUnixTaskRowParser.parsePid(tokenizer);
            String user = TopUnixTaskRowParser.parseUser(tokenizer);
            String priority = TopUnixTaskRowParser.parsePriority(tokenizer);
            int nice = TopUnixTaskRowParser.parseNice(tokenizer);
            double virtual = TopUnixTaskRowParser.parseVirtual(tokenizer);
            double res = TopUnixTaskRowParser.parseRes(tokenizer);
            double share = TopUnixTaskRowParser.parseShare(tokenizer);
            TaskType type = TopUnixTaskRowParser.parseTaskType(tokenizer);
            float cpu = TopUnixTaskRowParser.parseCPU(tokenizer);
            float mem = TopUnixTaskRowParser.parseMem(tokenizer);
            String time = TopUnixTaskRowParser.parseTime(tokenizer);
            StringBuilder command = TopUnixTaskRowParser.parseCommand(tokenizer);
            return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
    
    /**
     * The checks run in order and the first match wins, so the "top - ", "Tasks:" and Cpu prefixes
     * are tested before the looser contains checks for Mem and Swap. Any other non-blank line is
     * treated as a task row; for example, "Swap: 499708k total" becomes SWAP_STATS and a line
     * holding "TIME+" becomes the task header.
     */
    public static LineType computeLineType(String line) {
        try {
            line = line.trim();
            if(StringUtil.isValid(line) == false) {
                return LineType.OTHER;
            }
            
            if(line.startsWith(TOP_HYPHEN)) {
                return LineType.FIRST;
            } else if(line.startsWith(TASKS_COLON) || line.startsWith(THREADS_COLON)) {
                return LineType.TASKS_STATS;
            } else if(line.startsWith(CPU) || line.startsWith(PERCENTAGE_CPU)) { // %Cpu(s)
                return LineType.CPU_STATS;
            } else if(line.contains(MEM_COLON) || line.contains(MEM_SPACE_COLON)) {
                return LineType.MEM_STATS;
            } else if(line.contains(SWAP_COLON)) {
                return LineType.SWAP_STATS;
            } else if(line.contains(TIME_PLUS)) {
                return LineType.TASK_HEADLINE;
            }
            return LineType.TASK;
        } catch (Exception e) {
            // A null line throws on trim and lands here, so it is classified as OTHER and not as a
            // task.
            return LineType.OTHER;
        }
    }
}
