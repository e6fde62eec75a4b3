/*
 * Catalogues garbage-collection causes, each with a display label, the substrings that identify it
 * in a log line, an HTML description and optional general and G1-specific remedies. While the
 * constants are built, each type that names a parent registers itself as that parent's child in a
 * shared static map. Texts of a type given a null parent are handed to GCLineParser as global
 * error texts. findGCCauseType takes a log line, finds the first PostParser.failureMap key the
 * line contains, and refines the mapped type to a child whose own texts also appear in the line.
 * getSolution picks the G1 remedy for G1 logs when one exists.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Constants are built in declaration order, and a constant may name only an earlier constant as
 * its parent, because a later one would be an illegal forward reference. That is why
 * ALLOCATION_FAILURE precedes FULL_GC_ALLOCATION_FAILURE and G1_EVACUATION_PAUSE precedes
 * EVACUATION_FAILURE. Descriptions and solutions contain HTML such as <br/> and anchors, so
 * whatever displays them must treat them as markup.
 */
public enum GCCauseType {
    /**
     * Uses the four-string constructor, so it gets a general solution but no parent and no
     * G1-specific solution.
     */
    CONCURRENT_MODE_FAILURE("Concurrent Mode Failure",
            new String[]{"concurrent mode failure"},
            "The CMS collector uses one or more garbage collector threads that run simultaneously with the application threads with " +
                    "the goal of completing the collection of the old generation before it becomes full. CMS collector does most of its tracing and sweeping work with " +
                    "the application threads still running, so only brief pauses are seen by the application threads. However, if the CMS collector is unable to " +
                    "finish reclaiming the unreachable objects before the old generation fills up, or if an allocation cannot be satisfied with the available free " +
                    "space blocks in the old generation, then the application is paused and the collection is completed. " +
                    "The inability to complete a collection concurrently is referred to as concurrent mode failure and indicates the need to adjust the CMS collector parameters. Concurrent mode failure typically triggers Full GC.",
            "The concurrent mode failure can either be avoided by increasing the old generation size or "
                    + "initiating the CMS collection at a lesser heap occupancy by setting 'CMSInitiatingOccupancyFraction' to a lower value " +
                    "and setting 'UseCMSInitiatingOccupancyOnly' to true. CMSInitiatingOccupancyFraction should be chosen carefuly, " +
                    "setting it to a low value will result in too frequent CMS collections."),

    CONCURRENT_MODE_INTERRUPTED("Concurrent Mode Interrupted",
            new String[]{"concurrent mode interrupted"},
            "This GC event is triggered for 2 reasons. 1: When concurrent collection is interrupted by an explicit garbage collection API call (i.e. System.gc()). " +
                    "2: External diagnostic/monitoring tools like jmap, jcmd, jinfo is used to trigger garbage collection.",
            "Here are the potential solutions to address this problem:<br/>" +
                    "1. You will have to disable explicit garabage collection trigger. If System.gc() calls are issued from the application, " +
                    "it can be disabled by passing System property: '-XX:+DisableExplicitGC'.<br/>" +
                    "2. If any external diagnostic tool is used to trigger garbage collection, then it should be avoided."),

    /**
     * Three-argument form with a description only, so both getSolution variants return null for
     * it. Its texts cover both capitalisations of the request message. It becomes the parent of
     * FULL_GC_ALLOCATION_FAILURE, so a line matched to it can be refined to that child.
     */
    ALLOCATION_FAILURE("Allocation Failure",
            new String[]{"Allocation Failure", "Allocation request failed", "allocation request failed"},
            "Allocation Failure happens when there isn't enough free space to create new objects in Young generation. Allocation failures triggers Young GC. " +
                    "On Linux, the JVM can trigger a GC if the kernel notifies there isn't much memory left via mem_notify."),

    /**
     * Six-argument constructor with a null general solution: getSolution(GCLog) returns the G1
     * text for a G1 log and null otherwise. Naming ALLOCATION_FAILURE as parent sets parentFailure
     * and lists this constant under that parent. Its own texts are not sent to GCLineParser
     * because the parent is non-null.
     */
    FULL_GC_ALLOCATION_FAILURE("Full GC - Allocation Failure",
            new String[]{"Full GC (Allocation Failure)", "Full (Allocation Failure)"},
            "Full GC - Allocation failures happen for two reasons: <br/>" +
                    "1. Application is creating too many objects that can't be reclaimed quickly enough.<br/>" +
                    "2. When heap is fragmented, direct allocations in the Old generation may fail even when there is a lot of free space.",
            ALLOCATION_FAILURE, null,
            "Here are the potential solutions to address this problem:<br/>" +
                    "1. Increase the number of concurrent marking threads by setting '-XX:ConcGCThreads' value. Increasing the concurrent " +
                    "marking threads will make garbage collection run fast.<br/>" +
                    "2. Force G1 to start marking phase earlier. This can be achieved by lowering '-XX:InitiatingHeapOccupancyPercent' value. Default value is 45. " +
                    "It means the G1 GC marking phase will begin only when heap usage reaches 45%. By lowering the value, " +
                    "the G1 GC marking phase will get triggered earlier so that Full GC can be avoided.<br/>" +
                    "3. Even though there is enough space in a heap, a Full GC can also occur due to lack of a contiguous set of space. This can happen because " +
                    "of a lot of humongous objects present in the memory. A potential solution to solve this problem is to increase the heap region size by using the option " +
                    "'-XX:G1HeapRegionSize' to decrease the amount of memory wasted by humongous objects."),

    /**
     * Description only, with two capitalisations of the message as texts; no parent, so these
     * texts are neither registered nor checked as a child's texts by the code here.
     */
    PROMOTION_FAILURE("Promotion Failure",
            new String[]{"promotion failed", "Promotion failed"},
            "Promotion Failure happens when there is no continuous memory space to promote larger object, even though total free memory is large enough. " +
                    "This problem is called as heap fragmentation. Promotion Failure typically triggers Full GC."),

    /**
     * Empty description and no solution, as with SCAVENGE_FAILED below, so display code receives
     * an empty string rather than null for the description.
     */
    HEAP_EXPANSION_OPERATION_FAILED("Heap Expansion Failure",
            new String[]{"heap expansion operation failed"}, ""),

    HEAP_INSPECTION_INITIATED_GC("Heap Inspection Initiated GC",
            new String[]{"Heap Inspection Initiated GC"},
            "This GC happens when heap inspection operation was triggered. Example if you use jmap tool (i.e. jmap -histo:live <pid>) or " +
                    "JMC or JVisualVM or any other tool to inspect heap then this type of GC will be triggered.",
            "Capturing Heap dumps is an intrusive operation. It should be done only if it's absolutely necessary. Try to minimize heap dump capturing events."),

    HEAP_DUMP_INITIATED_GC("Heap Dump Initiated GC",
            new String[]{"Heap Dump Initiated GC", "Heap Dump"},
            "Indicating that engineers are capturing heap dump from the application using tools like jcmd, jmap, profilers,... Before capturing heap dump, full GC is triggered.",
            "Capturing Heap dumps is an intrusive operation. It should be done only if it's absolutely necessary. Try to minimize heap dump capturing events."),

    SCAVENGE_FAILED("Scavenge Failure",
            new String[]{"scavenge failed"}, ""),

    SYSTEM_GC("System.gc() calls",
            new String[]{"System.gc()"},
            "It looks like 'System.gc()' or 'Runtime.getRuntime().gc()' API is explicitly invoked from your application or 3rd libraries used in your application. "
                    + "Explicit System.gc() call can degenerate GC performance.",
            "Unless there are good reasons, it's highly recommended to remove this call from your application."
                    + "<a href='./gc-recommendations/system-gc.jsp' target='_blank'><u>Here are the potential solutions</u></a> to fix this problem"),

    /**
     * Parent of EVACUATION_FAILURE. Its remedy is stored as the general solution, so it is
     * returned for G1 and non-G1 logs alike.
     */
    G1_EVACUATION_PAUSE("G1 Evacuation Pause",
            new String[]{"G1 Evacuation Pause"},
            "This GC is triggered when copying live objects from one set of regions to another set of regions. When Young generation regions are only copied then Young GC is triggered. " +
                    "When both Young + Tenured regions are copied, Mixed GC is triggered.",
            "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties and keep " +
                    "only min and max heap and a realistic pause time goal (i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis). Remove any additional heap sizing such as -Xmn," +
                    " -XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc.<br/><br/>" +
                    "2. If the problem still persists then increase JVM heap size (i.e. -Xmx).<br/><br/>" +
                    "3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old " +
                    "generation then reduce -XX:InitiatingHeapOccupancyPercent. The default value is 45%. Reducing the value will start the marking cycle earlier. " +
                    "On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value.<br/><br/>" +
                    "4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads. " +
                    "Increasing the concurrent marking threads will make garbage collection run fast.<br/><br/>" +
                    "5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%. It means the G1 garbage collector will try to keep 10% of memory " +
                    "free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses. " +
                    "Note: G1 GC caps this value at 50%."),

    GCLOCKER_INITIATED_GC("GCLocker Initiated GC",
            new String[]{"GCLocker Initiated GC"},
            "GC is triggered when a JNI critical region was released. A JNI critical region arises when native code uses the JNI GetPrimitiveArrayCritical() or GetStringCritical() " +
                    "functions to obtain a reference to an array or string in the Java heap. The reference is held until the native code calls the corresponding release function. " +
                    "The time between the get and release is called a JNI critical section, and during that time the Java VM cannot reach a state that allows garbage collection to occur. " +
                    "GC is blocked when any thread is in the JNI Critical region. If GC was requested during that period, that GC is invoked after all the " +
                    "threads exits from the JNI critical region."),

    G1_HUMONGOUS_ALLOCATION("G1 Humongous Allocation",
            new String[]{"G1 Humongous Allocation", "concurrent humongous allocation"},
            "Humongous allocations are allocations that are larger than 50% of the region size in G1. Frequent humongous allocations can cause couple of performance issues:<br/>" +
                    "1. If the regions contain humongous objects, space between the last humongous object in the region and the end of the region will be unused. " +
                    "If there are multiple such humongous objects, this unused space can cause the heap to become fragmented.<br/>" +
                    "2. Until Java 1.8u40 reclamation of humongous regions were only done during full GC events. " +
                    "Where as in the newer JVMs, clearing humongous objects are done in cleanup phase",
            "You can increase the G1 region size so that allocations would not exceed 50% limit. By default region size is " +
                    "calculated during startup based on the heap size. It can be overriden by specifying '-XX:G1HeapRegionSize' property. " +
                    "Region size must be between 1 and 32 megabytes and has to be a power of two. " +
                    "Note: Increasing region size is sensitive change as it will reduce the number of regions. " +
                    "So before increasing new region size, do thorough testing."),

    /**
     * Five-argument constructor: sets the general solution and registers this constant as a child
     * of G1_EVACUATION_PAUSE. A line whose failureMap match is G1_EVACUATION_PAUSE and that also
     * contains "to-space exhausted", "evacuation failure" or "to-space overflow" therefore
     * resolves here. g1GCSolution stays null, so G1 logs get the general solution too.
     */
    EVACUATION_FAILURE("Evacuation Failure",
            new String[]{"to-space exhausted", "evacuation failure", "to-space overflow"},
            "When there are no more free regions to promote to the old generation or to copy to the survivor space, " +
                    "and the heap cannot expand since it is already at its maximum, an evacuation failure occurs. For G1 GC, an evacuation failure is very expensive",
            G1_EVACUATION_PAUSE,
            "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties " +
                    "and keep only min and max heap and a realistic pause time goal " +
                    "(i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis). Remove any additional heap sizing such as -Xmn, " +
                    "-XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc.<br/><br/>" +
                    "2. If the problem still persists then increase JVM heap size (i.e. -Xmx).<br/><br/>" +
                    "3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old " +
                    "generation then reduce -XX:InitiatingHeapOccupancyPercent. The default value is 45%. Reducing the value will start the marking cycle earlier. " +
                    "On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value." +
                    "<br/><br/>" +
                    "4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads. " +
                    "Increasing the concurrent marking threads will make garbage collection run fast.<br/><br/>" +
                    "5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%. It means the G1 garbage collector will try to keep 10% of memory " +
                    "free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses. " +
                    "Note: G1 GC caps this value at 50%."),

    METADATA_GC_THRESHOLD("Metadata GC Threshold",
            new String[]{"Metadata GC Threshold"},
            "This type of GC event is triggered under two circumstances:<br/>" +
                    " 1. Configured metaspace size is too small than the actual requirement<br/>" +
                    " 2. There is a classloader leak (very unlikely, but possible)",
            "You may consider setting '-XX:MetaspaceSize' to a higher value." +
                    " If this property is not present already please configure it. " +
                    "Setting these this arguments to a higher value will reduce 'Metadata GC Threshold' frequency. " +
                    "If you still continue to see 'Metadata GC Threshold' event reported, " +
                    "then you need to capture heap dump from your application and analyze it. You can learn how to do heap dump analysis from " +
                    "<a href='https://blog.example/how-to-diagnose-memory-leaks/' target='_blank'><u>this article.</u></a>"),

    PERM_GEN_FULL("Permanent Generation Full",
            new String[]{"Permanent Generation Full"},
            "GC is triggered when Perm Gen got filled up and JVM wants to create new objects in this space.",
            "If this GC repeatedly happens, increase the permgen size in your application with the command line option '-XX:MaxPermSize'."),

    /**
     * Description only; no solution and no parent.
     */
    ERGONOMICS("Ergonomics", new String[]{"Ergonomics"},
            "GC ergonomics tries to grow or shrink the heap dynamically to meet a specified goal such as minimum pause time and/or throughput."),

    LAST_DITCH_COLLECTION("Last ditch collection",
            new String[]{"Last ditch collection"},
            "When JVM is unable to allocate memory for something that should be stored in a metaspace, " +
                    "it first runs a GC. It will result in 'Metadata GC Threshold' GC. " +
                    "If this GC couldn't free up the space, then attempt is made to expand " +
                    "metaspace. If still free space couldn't be created then a GC is triggered with reason 'Last ditch collection'. " +
                    "If still there isn't sufficient free space then OutOfMemoryError is thrown.",
            "You can consider increasing the metaspace size (i.e. '-XX:MaxMetaspaceSize') in your application. " +
                    "In several cases, it will help to reduce 'Last ditch collection' GC events");

    /**
     * Human-readable label for the cause, distinct from the raw log texts used for matching.
     */
    private String displayText;
    private String description;
    private String solution;
    /**
     * Set only by the six-argument constructor; null for every other constant, which makes
     * getSolution(GCLog) fall back to solution.
     */
    private String g1GCSolution;
    /**
     * Substrings searched for in a log line by findGCCauseType when this type is a child, and sent
     * to GCLineParser when a constructor received a null parent.
     */
    private String[] actualErrorTexts;
    /**
     * Non-null only when a constructor received a non-null parent; here that is
     * FULL_GC_ALLOCATION_FAILURE and EVACUATION_FAILURE.
     */
    private GCCauseType parentFailure;
    /**
     * Has no initializer and is created lazily by addParentChildMap while the constants are
     * constructed. Enum static initializers run after the constants, so an initializer here would
     * replace the entries they added. Keys are parents, values are their children in declaration
     * order.
     */
    private static Map<GCCauseType, List<GCCauseType>> parentChildMap;
    private static final Logger s_logger = LogManager.getLogger(GCCauseType.class);

    /**
     * Called only from constructors that accept a parent. With a null parent, each text is
     * registered with GCLineParser as a global error text and the child is filed under a null key.
     * Otherwise only parentFailure is set and the child is filed under its parent. It reaches the
     * static map only through addParentChildMap, because an enum constructor may not refer to a
     * non-constant static field directly.
     */
    private void initParentType(GCCauseType parentFailure, GCCauseType childFailure, String[] texts) {
        if (parentFailure == null) {
            for (String text : texts) {
                GCLineParser.addGlobalErrorTexts(text);
            }
        } else {
            // Parent failure found
            this.parentFailure = parentFailure;
        }
        GCCauseType.addParentChildMap(parentFailure, childFailure);
    }

    /**
     * Base constructor every other constructor chains to; solution and g1GCSolution stay null
     * unless a later constructor sets them. The texts array is stored as given and returned
     * unchanged by getActualErrorTexts.
     */
    GCCauseType(String displayText, String[] texts, String description) {
        this.displayText = displayText;
        this.actualErrorTexts = texts;
        this.description = description;
    }

    GCCauseType(String displayText,
                String[] texts,
                String description,
                String solution) {
        this(displayText, texts, description);
        this.solution = solution;
    }

    /**
     * Chains to the base constructor first so that label, texts and description are in place
     * before initParentType records the parent; solution is left null.
     */
    GCCauseType(String displayText, String[] texts, String description, GCCauseType parentFailure) {
        this(displayText, texts, description);
        initParentType(parentFailure, this, texts);
    }

    /**
     * Chains through the solution constructor and then registers the parent, so registration
     * happens after every field it might read is set.
     */
    GCCauseType(String displayText,
                String[] texts,
                String description,
                GCCauseType parentFailure,
                String solution) {
        this(displayText, texts, description, solution);
        initParentType(parentFailure, this, texts);
    }

    /**
     * Parent handling is delegated to the five-argument constructor, so the parent is registered
     * exactly once; only the G1 text is added here. FULL_GC_ALLOCATION_FAILURE passes null as the
     * general solution.
     */
    GCCauseType(String displayText,
                String[] texts,
                String description,
                GCCauseType parentFailure,
                String solution,
                String g1GCSolution) {
        this(displayText, texts, description, parentFailure, solution);
        this.g1GCSolution = g1GCSolution;
    }

    /**
     * Returns the stored array itself, so changing its elements changes what findGCCauseType
     * matches for this type.
     */
    public String[] getActualErrorTexts() {
        return actualErrorTexts;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getDescription() {
        return description;
    }

    public GCCauseType getParentFailure() {
        return parentFailure;
    }

    public String getSolution() {
        return solution;
    }

    public String getG1GCSolution() {
        return g1GCSolution;
    }

    /**
     * A G1 log gets g1GCSolution when it is set; anything else gets solution, which may itself be
     * null. For example, FULL_GC_ALLOCATION_FAILURE yields its G1 text for a G1 log and null for
     * others, while EVACUATION_FAILURE yields its general solution in both cases. gcLog must be
     * non-null, or the isG1GCLog call throws.
     */
    public String getSolution(GCLog gcLog) {
        if (gcLog.isG1GCLog() && g1GCSolution!=null) {
            return g1GCSolution;
        }
        return solution;
    }

    /**
     * Public and static so the enum constructors can reach the map through it. Creates the map on
     * first use and a child list for each new parent key; HashMap also accepts a null parent key.
     * A child added twice appears twice, which only repeats a check in findGCCauseType.
     */
    public static void addParentChildMap(GCCauseType parent, GCCauseType child) {
        if (parentChildMap == null) {
            parentChildMap = new HashMap<GCCauseType, List<GCCauseType>>();
        }
        List<GCCauseType> children = parentChildMap.get(parent);
        if (children == null) {
            children = new ArrayList<GCCauseType>();
            parentChildMap.put(parent, children);
        }
        children.add(child);
    }

    /**
     * Scans the PostParser.failureMap keys in that map's iteration order and acts only on the
     * first key contained in currentLine; later keys are never examined. Returns null when no key
     * matches, or when anything throws, for instance on a null currentLine.
     */
    public static GCCauseType findGCCauseType(String currentLine) {
        try {
            for (String key : PostParser.failureMap.keySet()) {
                if (currentLine.contains(key)) {
                    GCCauseType gcCauseType = PostParser.failureMap.get(key);
                    // Example: if the matched key maps to ALLOCATION_FAILURE, whose only child is
                    // FULL_GC_ALLOCATION_FAILURE, a line containing "Full GC (Allocation Failure)"
                    // returns the child. A line with only "Allocation Failure" returns
                    // ALLOCATION_FAILURE.
                    List<GCCauseType> chilGCCauseTypes = parentChildMap.get(gcCauseType);
                    // A type that never received children has no key in the map, so it is returned
                    // unchanged.
                    if (chilGCCauseTypes==null) return gcCauseType;
                    // Children are tried in registration order, which is declaration order, and
                    // the first child with any of its texts in the line wins.
                    for (GCCauseType childGCCauseType : chilGCCauseTypes) {
                        String[] errorTexts = childGCCauseType.getActualErrorTexts();
                        for (String errorText : errorTexts) {
                            if (currentLine.contains(errorText)) {
                                return childGCCauseType;
                            }
                        }
                    }
                    // No child text occurs in the line, so the type the key mapped to is the
                    // answer.
                    return gcCauseType;
                }
            }
        } catch (Exception e) {
            // Any exception is caught, and the line and its details are logged, so the caller
            // receives null rather than a thrown exception.
            s_logger.error("Failed to findGCCauseType: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
