/*
 * Gathers JVM, host and application diagnostics into one DebugInfo object and serializes it to a
 * JSON string with Gson. buildDebugInfo is the entry point: it returns a cached string for up to
 * 15 seconds per escaping mode, and otherwise calls computeDebugInfo. computeDebugInfo runs one
 * builder per section. Each builder catches its own exceptions and logs them, so a failure leaves
 * only that section partly filled or unset instead of aborting the report. Most values are
 * platform MBean attributes read as strings, with byte counts passed through BytesFormatter.
 * Shared static state holds the MBeanServer, the cached JSON with its timestamp and mode, and the
 * version string read once from a file.
 */
package com.renvalor.framework.debug;

import com.google.gson.Gson;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.entity.ClassLoading;
import com.renvalor.framework.entity.Compilation;
import com.renvalor.framework.entity.DebugInfo;
import com.renvalor.framework.entity.Memory;
import com.renvalor.framework.entity.MemoryPool;
import com.renvalor.framework.entity.MemoryStats;
import com.renvalor.framework.entity.MetaSpace;
import com.renvalor.framework.entity.OperatingSystem;
import com.renvalor.framework.entity.PSEdenSpace;
import com.renvalor.framework.entity.PSOldGen;
import com.renvalor.framework.entity.PSSurvivorSpace;
import com.renvalor.framework.entity.Saml;
import com.renvalor.framework.entity.Storage;
import com.renvalor.framework.entity.Threading;
import com.renvalor.framework.servlet.SAMLFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.ycrash.storage.StoreMan;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DebugInformer {

    private static final Logger s_logger = LogManager.getLogger(DebugInformer.class);
    /**
     * Filled lazily by getMBeanServer on first use and reused for every later attribute read.
     */
    private static MBeanServer s_mbs;
    public static final String ERROR_MSG = "<h2 class =\"txt-center p-t-200 font-26\">IllegalAccessError!" + "This feature is only supported for Enterprise Edition.</h2>";
    /**
     * Set to true when the first computation starts and never reset to false in this class, so
     * after that only the age and mode checks decide whether the cache is used.
     */
    public static boolean isDebugInfoComputed = Boolean.FALSE;
    public static String jsonDebugInfo;
    /**
     * Taken when a computation starts, not when a cached value is served, so frequent reads never
     * extend the cache lifetime.
     */
    public static long lastAccessTime;
    /**
     * Cache lifetime in milliseconds: 15 * 1000 = 15 000, compared against
     * System.currentTimeMillis differences.
     */
    public static final int MAX_TIME_LIMIT = 15 * 1000;
    public static final String VERSION_LOCATION = "version.txt";
    /**
     * ON_ constants are MBean object names, AT_ constants are attribute names on those MBeans, and
     * CD_ constants are keys inside a MemoryUsage composite value.
     */
    public static final String ON_MEMORY = "java.lang:type=Memory";
    public static final String AT_HEAP_MEMORY_USAGE = "HeapMemoryUsage";
    public static final String AT_NON_HEAP_MEMORY_USAGE = "NonHeapMemoryUsage";
    public static final String AT_FREE_HEAP_MEMORY = "FreeHeapMemory";
    public static final String AT_FREE_NON_HEAP_MEMORY = "FreeNonHeapMemory";
    public static final String AT_HEAP_MEMORY_USAGEPERCENT = "HeapMemoryUsagePercent";
    public static final String AT_OBJECT_PENDING_FINALIZATIONCOUNT = "ObjectPendingFinalizationCount";
    public static final String CD_INIT = "init";
    public static final String CD_COMMITTED = "committed";
    public static final String CD_USED = "used";
    public static final String CD_MAX = "max";
    public static final String ON_OS = "java.lang:type=OperatingSystem";
    public static final String AT_NAME = "Name";
    public static final String AT_AVAILABLE_PROCESSORS = "AvailableProcessors";
    public static final String AT_ARCH = "Arch";
    public static final String AT_COMMITTED_VIRTUAL_MEMORY_SIZE = "CommittedVirtualMemorySize";
    public static final String AT_FREE_PHYSCICAL_MEMORY_SIZE = "FreePhysicalMemorySize";
    public static final String AT_FREE_SWAP_SIZE = "FreeSwapSpaceSize";
    public static final String AT_PHYSICAL_MEMORY_USAGE_PERCENT = "PhysicalMemoryUsagePercent";
    public static final String AT_PROCESS_CPU_LOAD = "ProcessCpuLoad";
    public static final String AT_PROCESS_CPU_TIME = "ProcessCpuTime";
    public static final String AT_SYSTEM_CPU_LOAD = "SystemCpuLoad";
    public static final String AT_SYSTEM_LOAD_AVERAGE = "SystemLoadAverage";
    public static final String AT_TOTAL_PHYSICAL_MEMORY_SIZE = "TotalPhysicalMemorySize";
    public static final String AT_TOTAL_SWAP_SPACE_SIZE = "TotalSwapSpaceSize";
    public static final String AT_USED_PHYSICAL_MEMORY_SIZE = "UsedPhysicalMemorySize";
    public static final String AT_USED_SWAP_SPACE_SIZE = "UsedSwapSpaceSize";
    public static final String AT_VERSION = "Version";
    public static final String ON_CLASS_LOADING = "java.lang:type=ClassLoading";
    public static final String AT_LOADED_CLASS_COUNT = "LoadedClassCount";
    public static final String AT_TOTAL_LOADED_CLASS_COUNT = "TotalLoadedClassCount";
    public static final String AT_UN_LOADED_CLASS_COUNT = "UnLoadedClassCount";
    public static final String AT_VERBOSE = "Verbose";
    public static final String ON_COMPILATION = "java.lang:type=Compilation";
    public static final String AT_COMPILATION_TIME_MONITORING_SUPPORTED = "CompilationTimeMonitoringSupported";
    public static final String AT_TOTAL_COMPILATION_TIME = "TotalCompilationTime";
    public static final String ON_THREADING = "java.lang:type=Threading";
    public static final String AT_CURRENT_THREAD_CPU_TIME = "CurrentThreadCpuTime";
    public static final String AT_CURRENT_THREAD_CPU_TIME_SUPPORTED = "CurrentThreadCpuTimeSupported";
    public static final String AT_CURRENT_THREAD_USER_TIME = "CurrentThreadUserTime";
    public static final String AT_DAEMON_THREAD_COUNT = "DaemonThreadCount";
    public static final String AT_DEAD_LOCKED_THREAD_COUNT = "DeadlockedThreadCount";
    public static final String AT_MONITORED_DEADLOCKED_THREAD_COUNT = "MonitoredDeadlockedThreadCount";
    public static final String AT_OBJECT_MONITOR_USAGE_SUPPORTED = "ObjectMonitorUsageSupported";
    public static final String AT_PEAK_THREAD_COUNT = "PeakThreadCount";
    public static final String AT_SYNCHRONIZER_USAGE_SUPPORTED = "SynchronizerUsageSupported";
    public static final String AT_THREAD_ALLOCATED_MEMORY_ENABLED = "ThreadAllocatedMemoryEnabled";
    public static final String AT_THREAD_ALLOCATED_MEMORY_SUPPORTED = "ThreadAllocatedMemorySupported";
    public static final String AT_THREAD_CONTENTION_MONITORING_ENABLED = "ThreadContentionMonitoringEnabled";
    public static final String AT_THREAD_CONTENTION_MONITORING_SUPPORTED = "ThreadContentionMonitoringSupported";
    public static final String AT_THREAD_COUNT = "ThreadCount";
    public static final String AT_THREAD_CPU_TIME_ENABLED = "ThreadCpuTimeEnabled";
    public static final String AT_THREAD_CPU_TIME_SUPPORTED = "ThreadCpuTimeSupported";
    public static final String AT_TOTAL_STARTED_THREAD_COUNT = "TotalStartedThreadCount";
    /**
     * These are the pool names registered under the Parallel collector; if a named pool is not
     * registered, the attribute read for it throws and the remaining pools are left without usage.
     */
    public static final String ON_MEMORYPOOL_METASPACE = "java.lang:type=MemoryPool,name=Metaspace";
    public static final String ON_MEMORYPOOL_PSEDENSPACE = "java.lang:type=MemoryPool,name=PS Eden Space";
    public static final String ON_MEMORYPOOL_PSOLDGEN = "java.lang:type=MemoryPool,name=PS Old Gen";
    public static final String ON_MEMORYPOOL_PSSURVIVORSPACE = "java.lang:type=MemoryPool,name=PS Survivor Space";
    public static final String AT_USAGE = "Usage";
    public static final String AT_REMOTE = "remote";
    public static final String AT_LOCAL = "local";
    /**
     * Holds the trimmed version once a read succeeds; it stays null after a failed read, so the
     * next call tries the file again.
     */
    private static String s_versionInfo;
    /**
     * Records which isJSON mode produced jsonDebugInfo, because the two modes escape backslashes
     * differently and must not share a cached result.
     */
    private static boolean s_isJSONCached;
    /**
     * Returned by getVersionInfo when the version file cannot be read or parsed.
     */
    public static final String NA = "n/a";

    /**
     * Example: a rebuild at t=1000 ms serves callers with the same isJSON until t=15999; a call at
     * t=16000 rebuilds. A call with the other isJSON value rebuilds at once and replaces the
     * cache, so callers that alternate modes rebuild every time.
     */
    public static String buildDebugInfo(boolean isJSON) {
        long currentTime = System.currentTimeMillis();

        // The cached string is returned only while all hold: the last computation started less
        // than MAX_TIME_LIMIT (15 000 ms) ago, a result exists and it was built for the same
        // escaping mode (isJSON).
        if ((currentTime - lastAccessTime < MAX_TIME_LIMIT) && isDebugInfoComputed && isJSON == s_isJSONCached) {
            return jsonDebugInfo;
        }

        // The flags and timestamp are written before computeDebugInfo runs, so a slow computation
        // uses up part of its own 15 s window.
        isDebugInfoComputed = Boolean.TRUE;
        lastAccessTime = System.currentTimeMillis();
        s_isJSONCached = isJSON;
        jsonDebugInfo = computeDebugInfo(isJSON);
        return jsonDebugInfo;
    }

    /**
     * Builds a fresh report on every call with no caching. The builders write disjoint sections,
     * so their order only affects the order of log messages. The String returned by getVersionInfo
     * is ignored here because that method also stores the version on debugInfo.
     */
    public static String computeDebugInfo(boolean isJSON) {
        DebugInfo debugInfo = new DebugInfo();
        buildMemoryInfo(debugInfo);
        buildOSInfo(debugInfo);
        buildClassLoadingInfo(debugInfo);
        buildCompilationInfo(debugInfo);
        buildThreadingInfo(debugInfo);
        buildMemoryPoolInfo(debugInfo);
        buildStorageInfo(debugInfo);
        buildSamlInfo(debugInfo);
        buildSystemPropertiesInfo(debugInfo, isJSON);
        getVersionInfo(debugInfo);
        buildHostNameInfo(debugInfo);
        return new Gson().toJson(debugInfo);
    }

    /**
     * ManagementFactory creates the platform server on first request; keeping it in s_mbs avoids
     * repeating that lookup for each of the many attribute reads.
     */
    private static MBeanServer getMBeanServer() {
        if (s_mbs != null)
            return s_mbs;
        s_mbs = ManagementFactory.getPlatformMBeanServer();
        return s_mbs;
    }

    /**
     * Any exception, such as an attribute this JVM or OS does not expose, yields null. An
     * attribute whose value is null yields the text "null" through String.valueOf instead. All
     * other values are stringified, so booleans and numbers arrive as "true" or "42".
     */
    private static String getAttribute(ObjectName on, String attributeName) {
        try {
            return String.valueOf(getMBeanServer().getAttribute(on, attributeName));
        } catch (Exception e) {
            // attribute not available on this JVM
        }
        return null;
    }

    /**
     * Reads the four long fields of a MemoryUsage composite and formats each with BytesFormatter.
     * A null or malformed composite throws inside the try and makes the method return null, so
     * callers store a null usage rather than failing. The platform reports max as -1 when it is
     * undefined, and that value is passed to the formatter unchanged.
     */
    private static MemoryStats getMemoryUsageAttributes(CompositeDataSupport cds) {
        try {
            MemoryStats heapMemoryUsage = new MemoryStats();
            heapMemoryUsage.setInit(BytesFormatter.toStringInputInBytes((Long) cds.get(CD_INIT)));
            heapMemoryUsage.setCommitted(BytesFormatter.toStringInputInBytes((Long) cds.get(CD_COMMITTED)));
            heapMemoryUsage.setUsed(BytesFormatter.toStringInputInBytes((Long) cds.get(CD_USED)));
            heapMemoryUsage.setMax(BytesFormatter.toStringInputInBytes((Long) cds.get(CD_MAX)));
            return heapMemoryUsage;
        } catch (Exception e) {
            // usage data missing or malformed
        }
        return null;
    }

    /**
     * Memory is attached to debugInfo before any read, so a failure still leaves a partly filled
     * section. The heap and non-heap reads use the server directly and throw on failure, which
     * skips every later setter. The remaining attributes go through getAttribute and simply become
     * null when absent.
     */
    private static void buildMemoryInfo(DebugInfo debugInfo) {
        try {
            MBeanServer mbs = getMBeanServer();
            Memory memory = new Memory();
            debugInfo.setMemory(memory);

            ObjectName on = ObjectName.getInstance(ON_MEMORY);
            CompositeDataSupport cds = (CompositeDataSupport) mbs.getAttribute(on, AT_HEAP_MEMORY_USAGE);
            MemoryStats heapMemoryUsage = getMemoryUsageAttributes(cds);
            memory.setHeapMemoryUsage(heapMemoryUsage);

            // Non-heap usage has the same init, committed, used and max shape as heap usage, so
            // the same conversion helper applies.
            CompositeDataSupport cdsNonHeap = (CompositeDataSupport) mbs.getAttribute(on, AT_NON_HEAP_MEMORY_USAGE);
            MemoryStats nonheapMemoryUsage = getMemoryUsageAttributes(cdsNonHeap);
            memory.setNonHeapMemoryUsage(nonheapMemoryUsage);

            memory.setFreeHeapMemory(getAttribute(on, AT_FREE_HEAP_MEMORY));
            memory.setFreeNonHeapMemory(getAttribute(on, AT_FREE_NON_HEAP_MEMORY));
            memory.setHeapMemoryUsagePercent(getAttribute(on, AT_HEAP_MEMORY_USAGEPERCENT));
            memory.setObjectPendingFinalizationCount(getAttribute(on, AT_OBJECT_PENDING_FINALIZATIONCOUNT));
            memory.setVerbose(getAttribute(on, AT_VERBOSE));

        } catch (Exception e) {
            s_logger.info("Failed to build memory info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The plain string attributes are set first. From the committed virtual memory size onward,
     * each value is parsed as a long and byte-formatted.
     */
    private static void buildOSInfo(DebugInfo debugInfo) {
        try {
            OperatingSystem os = new OperatingSystem();
            debugInfo.setOs(os);
            ObjectName on = ObjectName.getInstance(ON_OS);
            os.setVersion(getAttribute(on, AT_VERSION));
            os.setName(getAttribute(on, AT_NAME));
            os.setAvailableProcessors(getAttribute(on, AT_AVAILABLE_PROCESSORS));
            os.setArch(getAttribute(on, AT_ARCH));
            // If getAttribute returns null here or below, Long.parseLong throws
            // NumberFormatException. The catch then skips every later setter, leaving those OS
            // fields unset.
            os.setCommittedVirtualMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_COMMITTED_VIRTUAL_MEMORY_SIZE))));
            os.setFreePhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_FREE_PHYSCICAL_MEMORY_SIZE))));
            os.setFreeSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_FREE_SWAP_SIZE))));
            os.setPhysicalMemoryUsagePercent(getAttribute(on, AT_PHYSICAL_MEMORY_USAGE_PERCENT));
            os.setProcessCpuLoad(getAttribute(on, AT_PROCESS_CPU_LOAD));
            os.setProcessCpuTime(getAttribute(on, AT_PROCESS_CPU_TIME));
            os.setSystemCpuLoad(getAttribute(on, AT_SYSTEM_CPU_LOAD));
            os.setSystemLoadAverage(getAttribute(on, AT_SYSTEM_LOAD_AVERAGE));
            os.setTotalPhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_TOTAL_PHYSICAL_MEMORY_SIZE))));
            os.setTotalSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_TOTAL_SWAP_SPACE_SIZE))));
            os.setUsedPhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_USED_PHYSICAL_MEMORY_SIZE))));
            os.setUsedSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(getAttribute(on, AT_USED_SWAP_SPACE_SIZE))));

        } catch (Exception e) {
            s_logger.info("Failed to build operating system info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Fills the class loading section with loaded, total and unloaded counts and the verbose flag,
     * each as a string or null when unreadable.
     */
    private static void buildClassLoadingInfo(DebugInfo debugInfo) {
        try {
            ClassLoading cl = new ClassLoading();
            debugInfo.setClassloading(cl);
            ObjectName on = ObjectName.getInstance(ON_CLASS_LOADING);
            cl.setLoadedClassCount(getAttribute(on, AT_LOADED_CLASS_COUNT));
            cl.setTotalLoadedClassCount(getAttribute(on, AT_TOTAL_LOADED_CLASS_COUNT));
            cl.setUnLoadedClassCount(getAttribute(on, AT_UN_LOADED_CLASS_COUNT));
            cl.setVerbose(getAttribute(on, AT_VERBOSE));

        } catch (Exception e) {
            s_logger.info("Failed to build Class loading info: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Compilation attributes can be absent when no JIT compiler is present; getAttribute turns
     * each such case into null rather than an error.
     */
    private static void buildCompilationInfo(DebugInfo debugInfo) {
        try {
            Compilation compl = new Compilation();
            debugInfo.setCompilation(compl);
            ObjectName on = ObjectName.getInstance(ON_COMPILATION);
            compl.setCompilationTimeMonitoringSupported(getAttribute(on, AT_COMPILATION_TIME_MONITORING_SUPPORTED));
            compl.setName((getAttribute(on, AT_NAME)));
            compl.setTotalCompilationTime(getAttribute(on, AT_TOTAL_COMPILATION_TIME));

        } catch (Exception e) {
            s_logger.info("Failed to build Compilation info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * All seventeen threading attributes go through getAttribute, so a missing one becomes null
     * and the rest are still read. Only an invalid object name can abort this section.
     */
    private static void buildThreadingInfo(DebugInfo debugInfo) {
        try {
            Threading th = new Threading();
            debugInfo.setThreading(th);
            ObjectName on = ObjectName.getInstance(ON_THREADING);
            th.setCurrentThreadCpuTime(getAttribute(on, AT_CURRENT_THREAD_CPU_TIME));
            th.setCurrentThreadCpuTimeSupported(getAttribute(on, AT_CURRENT_THREAD_CPU_TIME_SUPPORTED));
            th.setCurrentThreadUserTime(getAttribute(on, AT_CURRENT_THREAD_USER_TIME));
            th.setDaemonThreadCount(getAttribute(on, AT_DAEMON_THREAD_COUNT));
            th.setDeadlockedThreadCount(getAttribute(on, AT_DEAD_LOCKED_THREAD_COUNT));
            th.setMonitoredDeadlockedThreadCount(getAttribute(on, AT_MONITORED_DEADLOCKED_THREAD_COUNT));
            th.setObjectMonitorUsageSupported(getAttribute(on, AT_OBJECT_MONITOR_USAGE_SUPPORTED));
            th.setPeakThreadCount(getAttribute(on, AT_PEAK_THREAD_COUNT));
            th.setSynchronizerUsageSupported(getAttribute(on, AT_SYNCHRONIZER_USAGE_SUPPORTED));
            th.setThreadAllocatedMemoryEnabled(getAttribute(on, AT_THREAD_ALLOCATED_MEMORY_ENABLED));
            th.setThreadAllocatedMemorySupported(getAttribute(on, AT_THREAD_ALLOCATED_MEMORY_SUPPORTED));
            th.setThreadContentionMonitoringEnabled(getAttribute(on, AT_THREAD_CONTENTION_MONITORING_ENABLED));
            th.setThreadContentionMonitoringSupported(getAttribute(on, AT_THREAD_CONTENTION_MONITORING_SUPPORTED));
            th.setThreadCount(getAttribute(on, AT_THREAD_COUNT));
            th.setThreadCpuTimeEnabled(getAttribute(on, AT_THREAD_CPU_TIME_ENABLED));
            th.setThreadCpuTimeSupported(getAttribute(on, AT_THREAD_CPU_TIME_SUPPORTED));
            th.setTotalStartedThreadCount(getAttribute(on, AT_TOTAL_STARTED_THREAD_COUNT));

        } catch (Exception e) {
            s_logger.info("Failed to build Threading info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * All four pool objects are attached to the report before any read, so if one pool read
     * throws, that pool and the ones after it keep a null usage.
     */
    private static void buildMemoryPoolInfo(DebugInfo debugInfo) {
        try {
            MBeanServer mbs = getMBeanServer();
            MemoryPool memoryPool = new MemoryPool();
            debugInfo.setMemoryPool(memoryPool);
            MetaSpace metaSpace = new MetaSpace();
            memoryPool.setMetaSpace(metaSpace);
            PSEdenSpace psEdenSpace = new PSEdenSpace();
            memoryPool.setPsEdenSpace(psEdenSpace);
            PSOldGen psOldGen = new PSOldGen();
            memoryPool.setPsOldGen(psOldGen);
            PSSurvivorSpace psSurvivorSpace = new PSSurvivorSpace();
            memoryPool.setPsSurvivorSpace(psSurvivorSpace);

            ObjectName onMeta = ObjectName.getInstance(ON_MEMORYPOOL_METASPACE);
            ObjectName onPsEden = ObjectName.getInstance(ON_MEMORYPOOL_PSEDENSPACE);
            ObjectName onPsOld = ObjectName.getInstance(ON_MEMORYPOOL_PSOLDGEN);
            ObjectName onPsSurvivor = ObjectName.getInstance(ON_MEMORYPOOL_PSSURVIVORSPACE);

            // Metaspace is read first. It is not one of the Parallel collector pools, so it can
            // still be filled when the PS pool reads fail.
            CompositeDataSupport cds = (CompositeDataSupport) mbs.getAttribute(onMeta, AT_USAGE);
            MemoryStats metaUsage = getMemoryUsageAttributes(cds);
            metaSpace.setUsage(metaUsage);
            CompositeDataSupport cdsPsEden = (CompositeDataSupport) mbs.getAttribute(onPsEden, AT_USAGE);
            MemoryStats psEdenUsage = getMemoryUsageAttributes(cdsPsEden);
            psEdenSpace.setUsage(psEdenUsage);
            CompositeDataSupport cdsPsOld = (CompositeDataSupport) mbs.getAttribute(onPsOld, AT_USAGE);
            MemoryStats psOldUsage = getMemoryUsageAttributes(cdsPsOld);
            psOldGen.setUsage(psOldUsage);
            CompositeDataSupport cdsPsSurvivor = (CompositeDataSupport) mbs.getAttribute(onPsSurvivor, AT_USAGE);
            MemoryStats psSurviorUsage = getMemoryUsageAttributes(cdsPsSurvivor);
            psSurvivorSpace.setUsage(psSurviorUsage);

        } catch (Exception e) {
            s_logger.info("Failed to build memory pool info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Remote storage records the endpoint URL, region and type "remote". Local storage records
     * only the type "local", leaving endpoint and region unset.
     */
    private static void buildStorageInfo(DebugInfo debugInfo) {

        try {
            Storage st = new Storage();
            debugInfo.setStorage(st);

            if (StoreMan.isRemoteStorage()) {
                st.setEndPointURL(StorageConfigurations.endPointURL());
                st.setRegion(StorageConfigurations.region());
                st.setType(AT_REMOTE);
            } else {
                st.setType(AT_LOCAL);
            }


        } catch (Exception e) {
            s_logger.info("Failed to build Storage info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Stores the SAML enabled flag as the text "true" or "false".
     */
    private static void buildSamlInfo(DebugInfo debugInfo) {

        try {
            Saml sl = new Saml();
            debugInfo.setSaml(sl);
            sl.setIsEnabled(String.valueOf(SAMLFilter.isSAMLEnabled()));
        } catch (Exception e) {
            s_logger.info("Failed to build Saml info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Copies every string-valued system property into a JSONObject. line.separator is skipped and
     * quotes in keys and values are escaped. Only string-keyed properties appear because
     * stringPropertyNames filters out the rest.
     */
    private static void buildSystemPropertiesInfo(DebugInfo debugInfo, boolean isJSON) {


        try {
            JSONObject systemProps = new JSONObject();

            Properties systemProperties = System.getProperties();
            Set<String> keys = systemProperties.stringPropertyNames();

            for(String key: keys) {
                // line.separator is dropped in any letter case; its value consists of raw
                // line-break characters.
                if("line.separator".equalsIgnoreCase(key))
                    continue;
                String value = systemProperties.getProperty(key);
                // In non-JSON mode each backslash is doubled before quote escaping, e.g. C:\dir
                // becomes C:\\dir; in JSON mode the backslash is kept single.
                if(!isJSON)
                    value = value.replace("\\","\\\\");
                // Keys and values both get quote escaping, e.g. say "hi" is stored as say \"hi\".
                systemProps.put(getEscapedStr(key), getEscapedStr(value));
            }
            debugInfo.setSystemProperties(systemProps);
        } catch (Exception e) {
            s_logger.info("Failed to build System properties info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Expects the version file to hold a label, a colon, then the value. The text between the
     * first and second colon is kept and trimmed, so "Build: abc" gives "abc" and "a:b:c" gives
     * "b". Content without a colon throws on arr[1]. In that case the method returns "n/a", leaves
     * the report's version unset and does not cache, so the next call rereads the file.
     */
    public static String getVersionInfo(DebugInfo debugInfo) {

        try {
            if(s_versionInfo != null) {
                debugInfo.setVersion(s_versionInfo);
                return s_versionInfo;
            }

            String versionData = FileUtil.loadVersionFile();
            String[] arr = versionData.split(":");
            s_versionInfo = arr[1].trim();
            debugInfo.setVersion(s_versionInfo);
            return s_versionInfo;
          
        } catch (Exception e) {
            s_logger.info("Failed to build Version info: " + ExceptionUtil.getDetails(e));
            return NA;
        }
    }

    /**
     * Uses the local host name; if resolving the local host fails, the host name stays unset and
     * only a log line records it.
     */
    private static void buildHostNameInfo(DebugInfo debugInfo) {
        try {
            debugInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            s_logger.info("Failed to build Host Name info: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * replaceAll treats the pattern as a regex and the replacement's backslash as an escape, so
     * each double quote becomes a backslash followed by a quote, e.g. a"b becomes a\"b. Strings
     * without quotes come back unchanged, and a null argument throws NullPointerException.
     */
    public static String getEscapedStr(String str) {
        str = str.replaceAll("\"","\\\\\"");
        return str;
    }
}
