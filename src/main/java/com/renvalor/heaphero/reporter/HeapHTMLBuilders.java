/*
 * Holds one HeapStats and one ReportGenerator together with one instance of each report-section
 * builder. Section builders can reach one another through this object, as BoxedHTMLBuilder does
 * with statsHB and refChainHB. The constructor creates the generator first and then hands the same
 * stats and generator to every builder, so all sections share one formatter and one minimum
 * reported size. The class also carries the message text and HTML fragments shared across the
 * report pages.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HDS3FormBuilder;

public class HeapHTMLBuilders {

    /**
     * All fields are public and non-final, so any caller can replace a builder or the shared
     * generator after construction.
     */
    public ReportGenerator generator;
    public HeapStats hs;
    public StatisticsHTMLBuilder statsHB;
    public LargeClassesHTMLBuilder largeClassesHB;
    public LargeObjectsHTMLBuilder largeObjectsHB;
    public ObjectHeaderHTMLBuilder objectHeaderHB;
    public DuplicateStringHTMLBuilder duplicateStringHB;
    public ICollectionsHTMLBuilder iCollectionHTMLBuilder;
    public IObjectArrayHTMLBuilder iObjectArrayHTMLBuilder;
    public IPrimitiveArrayHTMLBuilder iPrimitiveArrayHTMLBuilder;
    public DuplicateObjectsHTMLBuilder duplicateObjectsHTMLBuilder;
    public DuplicatePrimitiveArrayHTMLbuilder duplicatePrimitiveArrayHTMLbuilder;
    public BoxedHTMLBuilder boxedHTMLBuilder;
    public FinalizationHTMLBuilder finalizationHTMLBuilder;
    public OthersSectionHTMLBuilder othersSectionHTMLBuilder;
    public ObjectTreeHTMLBuilder objectTreeHB;
    public OnewayReferenceChainHTMLBuilder refChainHB;

    public HeapHTMLBuilders(HeapStats hs) {
        this.hs = hs;
        // Fall back to default flags when the stats carry none
        final Flags flags = hs.flags != null ? hs.flags : new Flags("2.0", true);  
        // The generator has to exist before any builder is created, because each builder
        // constructor receives it.
        generator = new ReportGenerator(hs, flags);
        statsHB = new StatisticsHTMLBuilder(hs, generator);
        largeClassesHB = new LargeClassesHTMLBuilder(hs, generator);
        largeObjectsHB = new LargeObjectsHTMLBuilder(hs, generator);
        objectHeaderHB = new ObjectHeaderHTMLBuilder(hs, generator);
        duplicateStringHB = new DuplicateStringHTMLBuilder(hs, generator);
        iCollectionHTMLBuilder = new ICollectionsHTMLBuilder(hs, generator);
        iObjectArrayHTMLBuilder = new IObjectArrayHTMLBuilder(hs, generator);
        iPrimitiveArrayHTMLBuilder = new IPrimitiveArrayHTMLBuilder(hs, generator);
        duplicateObjectsHTMLBuilder = new DuplicateObjectsHTMLBuilder(hs, generator);
        duplicatePrimitiveArrayHTMLbuilder = new DuplicatePrimitiveArrayHTMLbuilder(hs, generator);
        boxedHTMLBuilder = new BoxedHTMLBuilder(hs, generator);
        finalizationHTMLBuilder = new FinalizationHTMLBuilder(hs, generator);
        othersSectionHTMLBuilder = new OthersSectionHTMLBuilder(hs, generator);
        objectTreeHB = new ObjectTreeHTMLBuilder(hs, generator);
        refChainHB = new OnewayReferenceChainHTMLBuilder(hs, generator);
    }

    public static final String NOT_AVAILABLE = "n/a";
    public static final String NONE = "None";
    public static final String NOT_REPORTED = "Not Report in the Heap dump.";
    public static final String WASTED_MEM_SPACE = "&nbsp;&nbsp;&nbsp;";
    /**
     * Ends with '#', so callers append an anchor name to link into a section of the report page.
     */
    public static final String HEAP_JSP = "heap-report2_0.jsp#";
    public static final String LINK_ICON = "<i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>";

    /**
     * Evaluated once when the class is initialised. A later change to the address returned by
     * EmailConfig.supportEmail() is not reflected in CONTACT or in the error messages built from
     * it.
     */
    public static final String CONTACT = "Please retry. If problem continues, please send email to " +
            EmailConfig.supportEmail() + ". We will take a look at it ASAP.";
    /**
     * Every user-facing error message below ends with the same CONTACT text.
     */
    public static final String ERR_SESSION_EXPIRED = "Sorry, it looks like session has expired. " + CONTACT;
    public static final String ERR_PROBLEM_REQUEST = "Sorry, it looks like there is problem in the request. " + CONTACT;
    public static final String ERR_GENERIC = "Sorry! Failed to report. " + CONTACT;
    public static final String EE = "<a href=\"http://vendor.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>";
    /**
     * Both purchase prompts wrap the shared EE link in a paragraph.
     */
    public static final String BUY_EE = "<p>To see this section, please purchase " + EE + "</p>";
    public static final String RE_BUY_EE = "<p>To see our recommendations, please purchase " + EE + "</p>";
    public static final String TRIAL_EE ="<a href=\"heap-trial-registration.jsp\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> ";

    /**
     * Inserts HDS3FormBuilder.EDITION_LIMIT as a gigabyte figure, followed by the trial link.
     */
    public static final String LIMIT_EXCEED_MSG = "For files > " + HDS3FormBuilder.EDITION_LIMIT + " GB, download " + TRIAL_EE + " and run HeapHero on your machine.";

    public static final String RE_FAILED = "Sorry! Failed to build recommendation. " + CONTACT;

    /**
     * A format string whose single %d fills the readMoreReadLess div id. It opens two divs and a
     * table; TABLE_FOOTER closes only the table and one div.
     */
    public static final String N_ROW_TABLE_HEADER = "<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\"><tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>";
    public static final String TABLE_FOOTER = "</table></div>";

    public static final String ICON_TOP_CONTENTS = "<i class=\"far fa-lightbulb orange \"></i>";
    public static final String ICON_WHO_IS = "<i class=\"far fa-question-circle orange \"></i>";
    public static final String ICON_HOW_TO_FIX = "<i class=\"fas fa-wrench orange \"></i>";
    public static final String ICON_TYPES_CONTENTS = "<i class=\"fas fa-list orange \"></i>";
    public static final String ICON_THREAD_DUMP = "<i class=\"fas fa-code-branch orange fa-3x\"></i>";
    public static final String ICON_MEMORY_LEAK = "<i class=\"fas fa-bomb orange fa-3x\"></i>";
    /**
     * The leak icon followed by a non-breaking space, placed ahead of the link in suspect rows of
     * the large-objects table.
     */
    public static final String ICON_MEMORY_LEAK_SPACE = ICON_MEMORY_LEAK+"&nbsp;";
}
