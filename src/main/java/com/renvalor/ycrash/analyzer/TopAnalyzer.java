/*
 * Turns a series of parsed top snapshots into one TopAnalysisResult: time range, uptime, task and
 * user counts, load averages, per-type CPU averages, memory and swap usage, and a per-process
 * table merged across snapshots. analyze calls the build steps in a fixed order. Each step catches
 * and logs its own exceptions, so a failing step leaves its fields unset while the rest still run.
 * Later steps read what earlier ones stored: the process-table breach check reads the averaged CPU
 * stats, and the per-user count reads the finished table. One AtomicInteger is shared by every
 * breach check, so report-item numbers run on consecutively across CPU, memory, swap and process
 * findings.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopAnalyzer {

    private static final Logger s_logger = LogManager.getLogger(TopAnalyzer.class);

    /**
     * Returns null only when there are no snapshots. Otherwise it returns the result even if some
     * steps failed, so callers get a partly filled object rather than an exception. psTable may be
     * null; it is used only to replace process commands.
     */
    public static TopAnalysisResult analyze(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request) {
        TopAnalysisResult result = new TopAnalysisResult();
        try {
            if (topDatas == null || topDatas.size() == 0) {
                return null;
            }
            // Created once per analysis so the first breach found gets number 1 and the CPU,
            // memory/swap and task-table checks below share one sequence.
            AtomicInteger processErrorCounter = new AtomicInteger(0);
            buildTime(result, topDatas);
            buildUpTime(result, topDatas);
            buildTaskStats(result, topDatas);
            buildUserStats(result, topDatas);
            buildLoadAverages(result, topDatas);
            buildOverallCPUStats(result, topDatas);
            // Must run before buildTaskTable, because findBreachedRecords reads the averaged us
            // and sy values this step stores through getCpuStats.
            buildCPUStats(result, topDatas, rcaReport, processErrorCounter, request);
            buildOverallMemStats(result, topDatas);
            buildMemSwapStats(result, topDatas, rcaReport, processErrorCounter, request);
            buildOverallSwapStats(result, topDatas);
            buildTaskTable(result, topDatas, psTable, rcaReport, processErrorCounter, request);
            // Counts the rows of the table stored by buildTaskTable, so it has to come last. If
            // the table step failed, this step's exception is logged and the per-user counts stay
            // unset.
            buildUserTaskCountStats(result);
        } catch (Exception e) {
            s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    /**
     * With one snapshot, its timestamp string is used as is. Otherwise the range runs from the
     * first to the last snapshot whose raw timestamp is non-null, and collapses to a single value
     * when both ends match.
     */
    protected static void buildTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            if (topDatas.size() == 1) {
                result.setTime(topDatas.get(0).getTimestampString());
                return;
            }
            String startTime = getFirstValidTimeStamp(topDatas);
            String endTime = getLastValidTimeStamp(topDatas);
            if (startTime.equals(endTime)) {
                result.setTime(startTime);
                return;
            }
            // Example: start 10:00:00 and end 10:05:00 give "10:00:00 - 10:05:00".
            String time = new StringBuilder(startTime)
                    .append(" - ")
                    .append(endTime)
                    .toString();
            result.setTime(time);
        } catch (Exception e) {
            s_logger.error("Failed to buildTime: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Scans forward and returns the string form of the first snapshot whose raw timestamp is set;
     * returns null when none is.
     */
    private static String getFirstValidTimeStamp(List<TopData> topDatas) {
        for (int counter = 0; counter < topDatas.size(); counter++) {
            if (topDatas.get(counter).getTimestamp() != null) {
                return topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    private static String getLastValidTimeStamp(List<TopData> topDatas) {
        int counter = topDatas.size();
        while (counter >= 0) {
            // Decrements before reading, so the first index checked is size - 1 and the scan walks
            // back toward the start.
            counter--;
            if (topDatas.get(counter).getTimestamp() != null) {
                return topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    /**
     * Reports only the uptime of the latest snapshot that carries one, not a range.
     */
    protected static void buildUpTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            String upTime = getLastValidUptTime(topDatas);
            result.setUpTime(upTime);
        } catch (Exception e) {
            s_logger.error("Failed to buildUpTime: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds a per-snapshot task-count series and picks the snapshot with the most tasks. Its
     * task-type breakdown and threads flag are stored with that maximum, so all three describe the
     * same snapshot.
     */
    protected static void buildTaskStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            int maxTasksCount = 0;
            List<DataPoint<Integer>> taskCount = new ArrayList<>();
            List<TaskTypeCount> selectedTaskTypeCount = null;
            for (TopData topData : topDatas) {
                taskCount.add(new DataPoint<>(topData.getTimestampString(), topData.getTotalTasks()));
                // The strict comparison keeps the earliest snapshot on ties: totals 120, 150, 150
                // report the breakdown of the second. If every total is 0, nothing is selected,
                // the breakdown stays null and the threads flag is not set.
                if (maxTasksCount < topData.getTotalTasks()) {
                    maxTasksCount = topData.getTotalTasks();
                    selectedTaskTypeCount = topData.getTaskTypesCount();
                    result.setThreads(topData.isThreads());
                }
            }
            result.setTotalTasks(maxTasksCount);
            result.setTaskCount(taskCount);
            result.setTaskTypeCount(selectedTaskTypeCount);
        } catch (Exception e) {
            s_logger.error("Failed to buildTaskStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Counts table rows per user name. Each row is one pid merged across snapshots, so a process
     * seen in several snapshots is counted once.
     */
    protected static void buildUserTaskCountStats(TopAnalysisResult result) {
        try {
            Map<String, Integer> taskUserCount = new HashMap<>();
            for (TaskTableRow row : result.getTable()) {
                Integer count = taskUserCount.get(row.getUser());
                if (count == null) {
                    taskUserCount.put(row.getUser(), 1);
                } else {
                    taskUserCount.put(row.getUser(), ++count);
                }
            }
            result.setTaskUserCount(buildUserTaskCountStats(taskUserCount));
        } catch (Exception e) {
            s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Turns the user-to-count map into ProcessesByUser entries in their natural ordering; the sort
     * removes any dependence on HashMap iteration order. Returns null if building or sorting
     * throws.
     */
    protected static List<ProcessesByUser> buildUserTaskCountStats(Map<String, Integer> taskUserCount) {
        try {
            List<ProcessesByUser> processes = new ArrayList<>();
            for (String key : taskUserCount.keySet()) {
                processes.add(new ProcessesByUser(key, taskUserCount.get(key)));
            }
            Collections.sort(processes);
            return processes;
        } catch (Exception e) {
            s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Sums each CPU type across every per-processor list of every snapshot, then divides by the
     * number of snapshots, not processors. Snapshots without CPU data add nothing but still count
     * in the divisor: one snapshot with a single processor at us 30 plus one snapshot without data
     * give us 15.
     */
    protected static void buildCPUStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
        try {
            float totalUs = 0, totalSy = 0, totalNi = 0, totalId = 0, totalWa = 0, totalHi = 0, totalSi = 0, totalSt = 0;
            for (TopData topData : topDatas) {
                if (topData.getCpuTypesUsages() == null) {
                    continue;
                }
                for (List<CPUTypeUsage> CPUTypes : topData.getCpuTypesUsages()) {
                    for (CPUTypeUsage cpu : CPUTypes) {
                        switch (cpu.getCpuType()) {
                            case us:
                                totalUs = totalUs + cpu.getUsage();
                                break;
                            case sy:
                                totalSy = totalSy + cpu.getUsage();
                                break;
                            case ni:
                                totalNi = totalNi + cpu.getUsage();
                                break;
                            case id:
                                totalId = totalId + cpu.getUsage();
                                break;
                            case wa:
                                totalWa = totalWa + cpu.getUsage();
                                break;
                            case hi:
                                totalHi = totalHi + cpu.getUsage();
                                break;
                            case si:
                                totalSi = totalSi + cpu.getUsage();
                                break;
                            case st:
                                totalSt = totalSt + cpu.getUsage();
                                break;
                        }
                    }
                }
            }
            List<CPUTypeUsage> CPUUsages = new ArrayList<>();
            // AVERAGE
            CPUUsages.add(new CPUTypeUsage(CPUType.us, BytesFormatter.convertTo(totalUs /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.sy, BytesFormatter.convertTo(totalSy /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.ni, BytesFormatter.convertTo(totalNi /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.id, BytesFormatter.convertTo(totalId /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.wa, BytesFormatter.convertTo(totalWa /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.hi, BytesFormatter.convertTo(totalHi /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.si, BytesFormatter.convertTo(totalSi /= topDatas.size())));
            CPUUsages.add(new CPUTypeUsage(CPUType.st, BytesFormatter.convertTo(totalSt /= topDatas.size())));
            // Breaches are checked on the converted averages before sorting. The check looks at
            // each entry by type, so sorting does not change which items are raised.
            List<Integer> rcaReportCPUItems = findBreachesInCPUStats(CPUUsages, rcaReport, processErrorCounter, request);
            result.setRcaReportCPUItems(rcaReportCPUItems);
            Collections.sort(CPUUsages);
            result.setCpuStats(CPUUsages);
            // Overall CPU counts every type except id and wa: us 20, sy 5, wa 30 and all others 0
            // give 25.
            result.setOverallCPU(BytesFormatter.convertTo(totalUs + totalSy + totalNi + totalHi + totalSi + totalSt));
        } catch (Exception e) {
            s_logger.error("Failed to buildCPUStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Checks the averaged CPU shares against fixed limits: sy above 10, ni above 80, wa, hi and si
     * above 10, st above 5. us and id have no limit of their own. Each breach draws the next
     * shared number and records it in the returned list.
     */
    private static List<Integer> findBreachesInCPUStats(List<CPUTypeUsage> CPUUsages, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
        String url = ReportURL.top.get(request);
        float sysTime = 0, userTime = 0;
        List<Integer> problems = new ArrayList<>();
        for (CPUTypeUsage cpuTypeUsage : CPUUsages) {
            switch (cpuTypeUsage.getCpuType()) {
                case us:
                    userTime = cpuTypeUsage.getUsage();
                    break;
                case sy:
                    sysTime = cpuTypeUsage.getUsage();
                    if (sysTime > 10.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSysTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
                case ni:
                    if (cpuTypeUsage.getUsage() > 80.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildNiItem(rcaReport, url, processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
               case wa:
                    if (cpuTypeUsage.getUsage() > 10.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildWaTimeItem(rcaReport, url,  processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
                case hi:
                    if (cpuTypeUsage.getUsage() > 10.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildHiItem(rcaReport, url, processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
                case si:
                    if (cpuTypeUsage.getUsage() > 10.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSITimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
                case st:
                    if (cpuTypeUsage.getUsage() > 5.0) {
                        ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSTTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
                        problems.add(pcDescription.getCounter());
                    }
                    break;
             }
        }
        // This check runs after the loop so both values are known whatever the list order. Equal
        // values raise nothing. Example: us 4 with sy 12 raises both the sy item and this one,
        // giving two numbers.
        if (sysTime > userTime) {
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSysAndUserTimeItem(rcaReport, url, processErrorCounter.incrementAndGet());
            problems.add(pcDescription.getCounter());
        }
        return problems;
    }

    /**
     * Averages used and free memory and swap over all snapshots. A snapshot missing a section adds
     * zero but still counts in the divisor.
     */
    protected static void buildMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
        try {
            double totalUsedMem = 0, totalFreeMem = 0, totalUsedSwap = 0, totalFreeSwap = 0;
            for (TopData topData : topDatas) {
                TotalUsedFree memRawStats = topData.getMemStats();
                TotalUsedFree swapRawStats = topData.getSwapStats();
                if (memRawStats != null) {
                    totalUsedMem = totalUsedMem + memRawStats.getUsed();
                    totalFreeMem = totalFreeMem + memRawStats.getFree();
                }
                if (swapRawStats != null) {
                    totalUsedSwap = totalUsedSwap + swapRawStats.getUsed();
                    totalFreeSwap = totalFreeSwap + swapRawStats.getFree();
                }
            }
            totalUsedMem /= topDatas.size();
            totalFreeMem /= topDatas.size();
            totalUsedSwap /= topDatas.size();
            totalFreeSwap /= topDatas.size();
            // The breach check uses the raw averages, before any unit conversion.
            List<Integer> rcaReportMemSwapItems = findBreachesInMemSwapStats(totalFreeMem, totalUsedMem, totalUsedSwap, rcaReport, processErrorCounter, request);
            // One unit is chosen from the larger of free and used memory and applied to all four
            // values, swap included. All four are therefore in the same unit, and memSwapFormat
            // names it.
            BytesFormatter.Format format = totalFreeMem > totalUsedMem ? BytesFormatter.preferedFormatInputInBytes((float) totalFreeMem) : BytesFormatter.preferedFormatInputInBytes((float) totalUsedMem);
            result.setFreeMemory(BytesFormatter.convertToFormatted((float) totalFreeMem, BytesFormatter.Format.b, format));
            result.setUsedMemory(BytesFormatter.convertToFormatted((float) totalUsedMem, BytesFormatter.Format.b, format));
            result.setMemSwapFormat(format.toString());
            result.setFreeSwap(BytesFormatter.convertToFormatted((float) totalFreeSwap, BytesFormatter.Format.b, format));
            result.setUsedSwap(BytesFormatter.convertToFormatted((float) totalUsedSwap, BytesFormatter.Format.b, format));
            result.setRcaReportMemSwapItems(rcaReportMemSwapItems);
        } catch (Exception e) {
            s_logger.error("Failed to buildMemSwapStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The memory danger check (free under 5% of free+used) and the warning check (under 10%)
     * exclude each other. The swap check is separate and measures used swap against memory size,
     * not swap size.
     */
    private static List<Integer> findBreachesInMemSwapStats(double memFree, double memUsed, double usedSwap, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
        String url = ReportURL.top.get(request);
        List<Integer> problems = new ArrayList<>();
        // Example: used 9600 and free 400 give a total of 10000; 5% is 500, so danger. With free
        // 800 and used 9200, the total is still 10000: 800 is not under 500 but is under 1000, so
        // warning. Used swap of 1200 exceeds 1000 and adds a swap warning.
        if (memFree < (memFree + memUsed) * 0.05) {
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildMemDangerItem(rcaReport, url, processErrorCounter.incrementAndGet());
            problems.add(pcDescription.getCounter());
        } else if (memFree < (memFree + memUsed) * 0.1) {
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildMemWarnItem(rcaReport, url, processErrorCounter.incrementAndGet());
            problems.add(pcDescription.getCounter());
        }
        if (usedSwap > (memFree + memUsed) * 0.1) {
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSwapWarnItem(rcaReport, url, processErrorCounter.incrementAndGet());
            problems.add(pcDescription.getCounter());
        }
        return problems;
    }

    /**
     * Same backward scan as getLastValidTimeStamp, but keyed on uptime: returns the uptime of the
     * last snapshot that has one.
     */
    private static String getLastValidUptTime(List<TopData> topDatas) {
        int counter = topDatas.size();
        while (counter >= 0) {
            counter--;
            if (topDatas.get(counter).getUpTime() != null) {
                return topDatas.get(counter).getUpTime();
            }
        }
        return null;
    }

    /**
     * Records users per snapshot as a series and reports the highest count seen, which stays 0 if
     * every snapshot reports 0.
     */
    protected static void buildUserStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Integer>> userStats = new ArrayList<>(topDatas.size());
            int maxUserCount = 0;
            for (TopData topData : topDatas) {
                if (maxUserCount < topData.getUsers()) {
                    maxUserCount = topData.getUsers();
                }
                userStats.add(new DataPoint<>(topData.getTimestampString(), topData.getUsers()));
            }
            result.setTotalUsers(maxUserCount);
            result.setUserStats(userStats);
        } catch (Exception e) {
            s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Averages each load-average position across snapshots. The divisor is the snapshot count, so
     * a snapshot with fewer values lowers the averages for the positions it lacks.
     */
    protected static void buildLoadAverages(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            Float oneMin = 0f, fiveMin = 0f, fifteenMin = 0f;
            int iteration = 1; // 1: One Min, 2: Five Min, Else: Fifteen Min
            for (TopData topData : topDatas) {
                for (Float loadAverage : topData.getLoadAverages()) {
                    // Position decides the bucket: the first value goes to 1 min, the second to 5
                    // min, and the third and any later values are added to 15 min.
                    if (iteration == 1) {
                        oneMin = oneMin + loadAverage;
                    } else if (iteration == 2) {
                        fiveMin = fiveMin + loadAverage;
                    } else {
                        fifteenMin = fifteenMin + loadAverage;
                    }
                    iteration++;
                }
                // Reset for each snapshot so each list starts at the 1-min bucket.
                iteration = 1;
            }
            List<Float> loadAverage = new ArrayList<>();
            // Example: [1.0, 0.5, 0.2] and [3.0, 1.5, 0.4] give 2.0, 1.0 and 0.3.
            loadAverage.add(oneMin / topDatas.size());
            loadAverage.add(fiveMin / topDatas.size());
            loadAverage.add(fifteenMin / topDatas.size());
            result.setLoadAverage(loadAverage);
        } catch (Exception e) {
            s_logger.error("Failed to buildLoadAverages: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the usage of the first entry matching the type. Returns null when the list is null,
     * empty or has no such entry, so callers must handle null.
     */
    public static Float getCPUUsage(List<CPUTypeUsage> cpuTypesUsage, CPUType cpuType) {
        if (cpuTypesUsage == null || cpuTypesUsage.size() == 0) {
            return null;
        }
        for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
            if (cpuTypeUsage.getCpuType().equals(cpuType)) {
                return cpuTypeUsage.getUsage();
            }
        }
        return null;
    }

    /**
     * Produces one overall busy-CPU point per snapshot: 100 minus idle for each processor,
     * averaged over the processors. Snapshots without CPU data get a point of 0.
     */
    protected static void buildOverallCPUStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Float>> overallCPUStats = new ArrayList<>(topDatas.size());
            float totalCPU = 0.0f;
            for (TopData topData : topDatas) {
                if (topData.getCpuTypesUsages() == null) {
                    overallCPUStats.add(new DataPoint<>(topData.getTimestampString(), 0f));
                } else {
                    float activeCPUForAllProcessors = 0.0f;
                    for (List<CPUTypeUsage> cpuTypesUsage : topData.getCpuTypesUsages()) {
                        Float idleCPU = getCPUUsage(cpuTypesUsage, CPUType.id);
                        // A processor list with no id entry contributes 0 busy but still counts in
                        // noOfProcessors below.
                        if (idleCPU != null) {
                            float activeCPU = 100.0f - idleCPU;
                            totalCPU += activeCPU;
                            activeCPUForAllProcessors += activeCPU;
                        }
                    }
                    int noOfProcessors = topData.getCpuTypesUsages().size();
                    // Example: two processors at idle 90 and 70 give 10 + 30 = 40, divided by 2 =
                    // 20.
                    overallCPUStats.add(new DataPoint<>(topData.getTimestampString(), activeCPUForAllProcessors / noOfProcessors));
                }
            }
            result.setOverallCPUStats(overallCPUStats);
        } catch (Exception e) {
            s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and returns 12.35.
     */
    public static float round(float percentage) {
        return Math.round(percentage * 100.0f) / 100.0f;
    }

    /**
     * Returns the mean of the points' values rounded to two decimals, or 0 for a null or empty
     * list, so a row without samples gets 0.
     */
    private static float average(List<DataPoint<Float>> datapoints) {
        if (datapoints == null || datapoints.size() == 0) {
            return 0f;
        }
        float sum = 0f;
        for (DataPoint<Float> dataPoint : datapoints) {
            sum += dataPoint.getData();
        }
        return round(sum / datapoints.size());
    }

    /**
     * Shared by memory and swap: lineType picks which section of each snapshot is read and which
     * result fields are filled.
     */
    private static void buildOverallMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, TopParser.LineType lineType) {
        try {
            List<DataPoint<Float>> computedStats = new ArrayList<>(topDatas.size());
            List<DataPoint<Double>> totalStats = new ArrayList<>(topDatas.size());
            List<DataPoint<Double>> usedStats = new ArrayList<>(topDatas.size());
            double totalTotalMemory = 0.0;
            double totalUsedMemory = 0.0;
            for (TopData topData : topDatas) {
                TotalUsedFree rawStats = lineType == TopParser.LineType.MEM_STATS ? topData.getMemStats() : topData.getSwapStats();
                if (rawStats == null) {
                    // A snapshot without the section gets a 0% point but no total or used point,
                    // so those two series can be shorter than the percentage series.
                    computedStats.add(new DataPoint<>(topData.getTimestampString(), 0f));
                } else {
                    double totalMemory = rawStats.getTotal();
                    double usedMemory = rawStats.getUsed();
                    totalTotalMemory += totalMemory;
                    totalUsedMemory += usedMemory;
                    float percentage = (float) (100.0 * usedMemory / totalMemory);
                    computedStats.add(new DataPoint<>(topData.getTimestampString(), round(percentage)));
                    // The total and used series are keyed by the raw timestamp, while the
                    // percentage series uses the string form.
                    totalStats.add(new DataPoint<>(topData.getTimestamp(), totalMemory));
                    usedStats.add(new DataPoint<>(topData.getTimestamp(), usedMemory));
                }
            }
            // The overall figure is the ratio of summed used to summed total, not the mean of
            // per-snapshot percentages. Example: used 1 of 4 and 9 of 12 give 25% and 75% per
            // snapshot, but 10 of 16, or 62.5%, overall.
            float percentage = (float) (100.0 * totalUsedMemory / totalTotalMemory);
            percentage = round(percentage);
            if (lineType == TopParser.LineType.MEM_STATS) {
                result.setOverallMemory(percentage);
                result.setOverallMemoryStats(computedStats);
                result.setTotalMemoryStats(totalStats);
                result.setUsedMemoryStats(usedStats);
            } else {
                result.setOverallSwap(percentage);
                result.setOverallSwapStats(computedStats);
                result.setTotalSwapStats(totalStats);
                result.setUsedSwapStats(usedStats);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildOverallMemSwapStats: " + ExceptionUtil.getDetails(e));
        }
    }

    protected static void buildOverallMemStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.MEM_STATS);
    }

    protected static void buildOverallSwapStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.SWAP_STATS);
    }

    /**
     * Merges the process lists of all snapshots into one row per pid. map overwrites status, user,
     * command and duration on each sighting, so the latest snapshot wins, while CPU and memory
     * samples are appended. Rows are then averaged, checked for breaches and stored.
     */
    protected static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
        try {
            Map<Long, TaskTableRow> resultMap = new HashMap<>();
            for (TopData topData : topDatas) {
                List<TopTask> topTasks = topData.getTopTasks();
                for (TopTask inputTopTask : topTasks) {
                    TaskTableRow outputTaskTableRow = resultMap.get(inputTopTask.getPid());
                    if (outputTaskTableRow == null) {
                        outputTaskTableRow = new TaskTableRow();
                        // The new row is stored before mapping, so the next sighting of the same
                        // pid finds it and appends to it.
                        resultMap.put(inputTopTask.getPid(), outputTaskTableRow);
                    }
                    map(inputTopTask, outputTaskTableRow, topData, psTable);
                }
            }
            List<TaskTableRow> resultRows = aggregateTransform(resultMap);
            // Runs before setTable. It adds report numbers to rows and may re-sort the list in
            // place, and the stored table keeps that order.
            findBreachedRecords(result, rcaReport, resultRows, processErrorCounter, request);
            result.setTable(resultRows);
        } catch (Exception e) {
            s_logger.error("Failed to buildTaskTable: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Keeps the rows for which isCPUConsistentlyGreater holds at the thread threshold. Returns
     * null, not an empty list, for null or empty input.
     */
    protected static List<TaskTableRow> identifyCPUConsumingThreads(List<TaskTableRow> resultRows) {
        if (resultRows == null || resultRows.size() == 0) {
            return null;
        }
        List<TaskTableRow> breachedRecords = new ArrayList<>();
        for (Iterator<TaskTableRow> iterator = resultRows.iterator(); iterator.hasNext();) {
            TaskTableRow ttrow = iterator.next();
            if (ttrow.isCPUConsistentlyGreater(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value())) {
                breachedRecords.add(ttrow);
            }
        }
        return breachedRecords;
    }
    public static int MAX_ROWS = 20;
    /**
     * Compared with each task's user in map to mark root-owned rows.
     */
    public static final String ROOT = "root";

    /**
     * Raises a CPU item for each row whose averaged CPU meets the app's CPU threshold, and a
     * memory item for each row whose averaged memory meets the memory threshold. A row can get
     * both.
     */
    protected static void findBreachedRecords(TopAnalysisResult result, ProblemPrinter rcaReport, List<TaskTableRow> resultRows, AtomicInteger processErrorCounter, HttpServletRequest request) {
        try {
            String url = ReportURL.top.get(request);
            List<Long> cpuBreachedRecords = new ArrayList<>();
            // id is the row's position in resultRows, whose order comes from HashMap iteration in
            // aggregateTransform.
            int id = 0;
            Iterator<TaskTableRow> iterator = resultRows.iterator();
            String appName = YCUtil.appName(request);
            while (iterator.hasNext()) {
                TaskTableRow ttrow = iterator.next();
                if (ttrow.getCpu() >= Threshold.CPU_PERCENTAGE.value(appName)) {
                    ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id, appName, processErrorCounter.incrementAndGet());
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                    cpuBreachedRecords.add(ttrow.getProcessId());
                }
                if (ttrow.getMemory() >= Threshold.MEMORY_PERCENTAGE.value(appName)) {
                    ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopMemoryUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id, appName, processErrorCounter.incrementAndGet());
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                }
                id++;
            }
            // Compares the sum of the averaged us and sy values with the same per-process CPU
            // threshold. Example: us 60 and sy 25 give 85. If that meets the threshold, the top
            // CPU row is reported with id equal to the row count, unless the loop already reported
            // it.
            if (getUsrSysCPU(result) >= Threshold.CPU_PERCENTAGE.value(appName)) {
                // Report the top CPU consumer if overall usr+sys CPU is high but it was not reported above
                TaskTableRow ttrow = getHighestCPUConsumingTask(resultRows);
                // Skips a pid already reported in the loop, so one process never gets two CPU
                // items here.
                if (!cpuBreachedRecords.contains(ttrow.getProcessId())) {
                    ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id, appName, processErrorCounter.incrementAndGet());
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                    cpuBreachedRecords.add(ttrow.getProcessId());
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to identify breached records: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Sorts the caller's list in place with CPUSorter and returns its first row. The caller sees
     * the new order and later stores this list as the table.
     */
    protected static TaskTableRow getHighestCPUConsumingTask(List<TaskTableRow> resultRows) {
        Collections.sort(resultRows, new CPUSorter());
        return resultRows.get(0);
    }

    /**
     * Sums the us and sy entries of the averaged CPU stats set by buildCPUStats. Returns 0 when
     * those stats were never built.
     */
    protected static float getUsrSysCPU(TopAnalysisResult result) {
        List<CPUTypeUsage> cpuTypesUsage = result.getCpuStats();
        if (cpuTypesUsage == null || cpuTypesUsage.size() == 0) {
            return 0;
        }
        float usrSysTime = 0f;
        for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
            if (cpuTypeUsage.getCpuType() == CPUType.us || cpuTypeUsage.getCpuType() == CPUType.sy) {
                usrSysTime += cpuTypeUsage.getUsage();
            } else {
                continue;
            }
        }
        return usrSysTime;
    }

    /**
     * Copies one snapshot's view of a task onto its merged row. Scalar fields are replaced on each
     * call, but the root flag is only ever set to true, so a pid seen once as root stays marked.
     */
    private static void map(TopTask inputTopTask, TaskTableRow outputTaskTableRow, TopData topData, PSTable psTable) {
        try {
            outputTaskTableRow.setProcessId(inputTopTask.getPid());
            outputTaskTableRow.setProcessStatus(inputTopTask.getTaskType());
            outputTaskTableRow.setUser(inputTopTask.getUser());
            if (ROOT.equals(inputTopTask.getUser())) {
                outputTaskTableRow.setRoot(true);
            }
            outputTaskTableRow.setCommand(inputTopTask.getCommand());
            // When the ps table holds a valid command for the same pid, it replaces the command
            // taken from top.
            if (psTable != null && psTable.getPSDatas() != null) {
                PSData psData = psTable.getPSDatas().get(inputTopTask.getPid());
                if (psData != null && StringUtil.isValid(psData.getCommand())) {
                    outputTaskTableRow.setCommand(psData.getCommand());
                }
            }
            outputTaskTableRow.setDuration(inputTopTask.getTime());
            // Each call appends one CPU sample and one memory sample keyed by the snapshot time;
            // aggregateTransform later averages them.
            DataPoint<Float> cpuDataPoint = new DataPoint<>(topData.getTimestampString(), inputTopTask.getCpu());
            outputTaskTableRow.addCPUStat(cpuDataPoint);
            DataPoint<Float> memDataPoint = new DataPoint<>(topData.getTimestampString(), inputTopTask.getMem());
            outputTaskTableRow.addMemoryStat(memDataPoint);
        } catch (Exception e) {
            s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Finalises each merged row: averages its CPU and memory samples and converts the last seen
     * duration. If any row throws, the whole method returns null and no rows are returned.
     */
    private static List<TaskTableRow> aggregateTransform(Map<Long, TaskTableRow> resultMap) {
        try {
            List<TaskTableRow> result = new ArrayList<>(resultMap.size());
            for (Iterator<Long> iterator = resultMap.keySet().iterator(); iterator.hasNext();) {
                Long key = iterator.next();
                TaskTableRow row = resultMap.get(key);
                float cpuAvg = TopAnalyzer.average(row.getCpuStats());
                float memAvg = TopAnalyzer.average(row.getMemoryStats());
                row.setCpu(cpuAvg);
                row.setMemory(memAvg);
                double timeInMs = DataFormatter.topFormatTimeInMs(row.getDuration());
                // BEGIN BUILD DURATION
                row.setDurationInms(timeInMs);
                // A parsed time of 0 keeps the raw duration text instead of the pretty form, while
                // durationInms still gets 0.
                row.setDuration(timeInMs != 0 ? DataFormatter.prettyTime(timeInMs) : row.getDuration());
                // END BUILD DURATION
                result.add(row);
            }
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
