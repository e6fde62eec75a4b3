/*
 * Builds Recommendation objects for the GC report, each pairing a problem-statement HTML string
 * with an optional solution. Templated messages fill @{...} placeholders through
 * TextBuilder.buildText from a map whose keys must match the first name in each placeholder.
 * Messages with links are assembled as prefix + ReportURL.ycParam(request) + suffix. Each prefix
 * ends in an open href query string ("...jsp?"), and the matching suffix closes the quote and the
 * anchor. Every member is static, and no state is kept between calls.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RecommendationBuilder {
  /**
   * Each placeholder's dotted path starts with a key that buildGCCauseRecommendation puts in its
   * map, so renaming a key on either side alone breaks the match.
   */
  public static final String CAUSE_PROBLEM_STATEMENT = "<strong>@{gcCauseDisplayData.percentage}%</strong> of GC pause time (i.e @{gcCauseDisplayData.totalTime}) is " +
      "triggered by <strong>'@{gcCauseDisplayData.gcCauseType}'</strong> event. @{gcCauseType.description}.";
  
  public static final String HEAP_SOLUTION = "You can consider lowering the @{genType} Size.";
  
  /**
   * @{genType} appears three times and @{percentage} once, and buildHeapRecommendation supplies
   * both keys. The advice to lower the size is part of the problem text itself.
   */
  public static final String HEAP_PROBLEM_STATEMENT = "It looks like you have over allocated @{genType} size. "
      + "During entire run, @{genType}'s peak utilization was only <strong>@{percentage}%</strong> of the "
      + "allocated size. You can consider lowering the @{genType} Size.";
  
  /**
   * Stores the cause data and its type under the exact keys the template uses, then pairs the
   * rendered text with the caller's solution, which is passed through as given and may be null.
   */
  public static Recommendation buildGCCauseRecommendation(GCCauseDisplayData gcCauseDisplayData, 
      GCCauseType gcCauseType, String solution) {
    
    Map<String, Object> inputMap = new HashMap<>();
    inputMap.put("gcCauseDisplayData", gcCauseDisplayData);
    inputMap.put("gcCauseType", gcCauseType);
    
    String problemStatement = TextBuilder.buildText(CAUSE_PROBLEM_STATEMENT, inputMap);
    
    return new Recommendation(problemStatement, solution);
  }
  
  /**
   * percentage goes into the map as a boxed Float, so it renders however TextBuilder formats a
   * Float. The solution stays null because the suggestion is already inside the problem statement.
   */
  public static Recommendation buildHeapRecommendation(String genType, float percentage) {
    
    Map<String, Object> inputMap = new HashMap<>();
    inputMap.put("genType", genType);
    inputMap.put("percentage", percentage);
    
    String problemStatement = TextBuilder.buildText(HEAP_PROBLEM_STATEMENT, inputMap);
    String solution = null;
    
    return new Recommendation(problemStatement, solution);
  }
  
  /**
   * Ends with an open query string after "?", so whatever ReportURL.ycParam returns becomes the
   * link's query parameters before the suffix closes the attribute.
   */
  public static final String STRING_DEDUPLICATION_PREFIX = "It looks like you are using G1 GC algorithm. "
      + "If you are running on Java 8 update 20 and above, you may consider passing <b>-XX:+UseStringDeduplication</b> "
      + "to your application. It will remove duplicate strings in your application and "
      + "has potential to improve overall application's performance. You can learn more about this property in "
      + "<a href='./gc-recommendations/stringdeduplication-solution.jsp?";
  public static final String STRING_DEDUPLICATION_SUFFIX = "' target='_blank'><u>this article.</u></a>";
  
  /**
   * Order matters: prefix, then request-derived query parameters, then the suffix that closes the
   * href quote and anchor. The solution slot is null because the whole message is the advice.
   */
  public static Recommendation stringDeDup(HttpServletRequest request) {
    String msg = STRING_DEDUPLICATION_PREFIX + ReportURL.ycParam(request) + STRING_DEDUPLICATION_SUFFIX;
    
    return new Recommendation(msg, null);
  }
  
  public static final String USE_COMPRESSED_OOPS_PREFIX = "-XX:+UseCompressedOops is not required to be passed, if you are "
      + "running in Java SE update 23 and later. Compressed oops is supported and enabled by default in Java SE 6u23 and later versions. "
      + "For more details, <a href='./gc-recommendations/avoid-passing-XX+UseCompressedOops.jsp?";
  public static final String USE_COMPRESSED_OOPS_SUFFIX = "' target='_blank'><u>refer here.</u></a>";
  
  /**
   * Uses the same prefix, parameters and suffix assembly as stringDeDup, but links to the
   * compressed-oops page.
   */
  public static Recommendation compressedOOps(HttpServletRequest request) {
    String msg = USE_COMPRESSED_OOPS_PREFIX + ReportURL.ycParam(request) + USE_COMPRESSED_OOPS_SUFFIX;
    
    return new Recommendation(msg, null);
  }
  
  public static final String USE_GCLOG_FILE_ROTATION_PREFIX = "-XX:+UseGCLogFileRotation argument is not recommended "
      + "to be passed. It can have undesirable effects. To learn more about it's effects and alternative solution refer to "
      + "<a href='./gc-recommendations/try-to-avoid-xxusegclogfilerotation.jsp?";
  public static final String USE_GCLOG_FILE_ROTATION_SUFFIX = "' target='_blank'><u>refer here.</u></a>";
  
  /**
   * Uses the same assembly for the log rotation advice, with a null solution.
   */
  public static Recommendation gcLogFileRotation(HttpServletRequest request) {
    String msg = USE_GCLOG_FILE_ROTATION_PREFIX + ReportURL.ycParam(request) + USE_GCLOG_FILE_ROTATION_SUFFIX;
    
    return new Recommendation(msg, null);
  }
  
  public static final String CMS_DEPRECATED_PREFIX = "You are using CMS (Concurrent Mark & Sweep) GC algorithm. "
      + "CMS GC has been deprecated in Java 9. You may consider switching to different GC algorithm. "
      + "For more details refer to <a href='./gc-recommendations/cms-deprecated-next-steps-solution.jsp?";
  public static final String CMS_DEPRECATED_SUFFIX = "' target='_blank'><u>refer here.</u></a>";
  
  /**
   * Uses the same assembly for the CMS deprecation notice.
   */
  public static Recommendation cmsDeprecated(HttpServletRequest request) {
    String msg = CMS_DEPRECATED_PREFIX + ReportURL.ycParam(request) + CMS_DEPRECATED_SUFFIX;
    
    return new Recommendation(msg, null);
  }
  
  /**
   * Unlike the other link messages, this href is fixed and has no query parameters, so it needs no
   * request and is kept as a plain string.
   */
  public static final String SYSTEM_GC = "It looks like System.gc() or Runtime.getRuntime().gc() API is "
      + "explicitly invoked from your application. Unless there are good reasons, it's highly recommended to remove "
      + "this call from your application. Explicit System.gc() call can degenerate GC performance. "
      + "<a href='./gc-recommendations/system-gc.jsp' target='_blank'><u>Here are the potential solutions</u>"
      + "</a> to fix this problem";
  
  /**
   * A single Recommendation built once at class load and shared by every caller, rather than a new
   * object per report.
   */
  public static final Recommendation G1_GEN_CONFIGURED = new Recommendation("It looks like you have explicitly "
      + "configured Young Gen/Old Gen/Survivor size. In G1 GC algorithm it's advised not to explicitly configure Young "
      + "or Old generation or Survivor sizes. G1 GC will perform better if you let it make the runtime decisions on "
      + "the generational heap sizes. Note: However you are welcome to configure perm Gen or Metaspace in G1.", null);
  
  public static final String IMPORTANT_G1_ARGUMENTS_PREFIX = "This application is using the "
      + "G1 GC algorithm. If you are looking to tune G1 GC performance even further, "
      + "here are the <a href='./gc-recommendations/important-g1-gc-arguments.jsp?";
  public static final String IMPORTANT_G1_ARGUMENTS_SUFFIX = "' target='_blank'>"
      + "<u>important G1 GC algorithm related JVM arguments</u></a>";
  
  /**
   * Puts ReportURL.ycParam(request) between the prefix's open query string and the suffix that
   * closes the link.
   */
  public static Recommendation importantG1arguments(HttpServletRequest request) {
    String msg = IMPORTANT_G1_ARGUMENTS_PREFIX + ReportURL.ycParam(request) + IMPORTANT_G1_ARGUMENTS_SUFFIX;
    return new Recommendation(msg, null);
  }
}
