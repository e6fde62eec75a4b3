/*
 * Detects and parses IBM GC logs written as XML-like tags, one line at a time, into a GCLog.
 * isIBMOldGCLog scores the leading lines for known tags, and parse walks every line. Each line is
 * classified by whatTypeOfLogLine and drives a small state machine. An af, sys or con start tag
 * closes the open event, computing its overall size and adding it if valid, and then opens a new
 * one. The gc and /gc tags decide whether nursery and tenured lines are read as before-GC or
 * after-GC sizes, time lines set the duration, and attribute lines feed command-line flags.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This parsers the IBM pre-J9-version GC logs.
 * 
 */
public class IBMOldGCParser
{
  private static final Logger s_logger = LogManager.getLogger(IBMOldGCParser.class);

  /**
   * Distinguishes whether the inputted log is an IBM Pre J9 GC log. 
   * As the parser takes only a part of the input list, 
   * It is important that whatever input list passed - should 
   * atleast be few lines.
   * @param lines
   */
  public static boolean isIBMOldGCLog(List<String> lines)
  {
    try
    {
      // A null or empty list is never treated as this format.
      if (lines == null || lines.size() == 0)
      {
        return Boolean.FALSE;
      }
      
      // Only the first 300 lines are investigated, because in worst case, there is possibility that 
      // lines may have 1000 or more lines, whereas, even investigating the first few hundred lines
      // should give us enough insight on whether the logs are IBM logs or not.
      int investigationLineCount = Math.min(lines.size(), DiamondGCParserOrchestrator.TOTAL_LINES_TO_INVESTIGATE);
      
      int matchingCount = 0;
      // Each line counts at most once, however many of the five tags it contains.
      for (int counter = 0; counter < investigationLineCount; counter++)
      {
        String line = lines.get(counter);
        if (line.contains("<af type=") ||
            line.contains("</gc>") ||
            line.contains("<nursery ") ||
            line.contains("<tenured ") ||
            line.contains("<time "))
        {
          matchingCount++;
        }
      }
      // At least four matching lines are needed: three matches returns false and four returns
      // true.
      return matchingCount > 3 ? Boolean.TRUE : Boolean.FALSE;
    }
    catch (Exception e)
    {
      // Any exception, such as a null element failing on contains, is logged and the method falls
      // through to false.
      s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
    }

    return Boolean.FALSE;
  }
  
  /**
   * Category that whatTypeOfLogLine assigns to each line, which selects the branch taken in parse.
   */
  public enum LogLineType
  {
    ATTRIBUTE,
    CONCURRENT_START,
    AF_START,
    GC_START,
    GC_END,
    YOUNG_MEMORY,
    OLD_MEMORY,
    TIME_START,
    OTHER,
    SYS_START
  };

  /**
   * Though <gc ..> is used in both before gc and after gc blocks, 
   * but <gc..> do not contain any usable information.
   */
  public enum GCTagParsingStatus
  {
    /**
     * Set by parse when a new event opens, so nursery and tenured lines that follow are read as
     * pre-collection sizes.
     */
    BEFORE,
    /**
     * Set on a gc start tag; memory lines read in this state are ignored.
     */
    CURRENT,
    /**
     * Set on the /gc tag, so later memory lines complete the end sizes of the open event.
     */
    AFTER
  }

  /**
   * Parses the inputted lines. Responsible for interpreting IBM pre-J9 GC logs style.
   * @param lines List containing GC logs.
   * @param oParams OtherParameters containing additional data
   * @return {@link GCLog}
   */
  public GCLog parse(List<String> lines, OtherParameters oParams)
  {
    // Empty or null input yields null rather than an empty GCLog.
    if (lines == null || lines.size() == 0)
    {
      return null;
    }

    GCLog gcLog = new GCLog();
    gcLog.setOParams(oParams);
    gcLog.setIBMGCLog(Boolean.TRUE);
    gcLog.setIBMOldGCLog(Boolean.TRUE);
    gcLog.setParserType(GCParserType.IBMOldGCParser);
    
    Iterator<String> iterator = lines.iterator();
    
    // Stays null until the first start tag, so lines before it only contribute command-line
    // attributes.
    GCEvent gcEvent = null;
    String currentLine = null;
    
    /**
     * Though <gc ..> is used in both before gc and after gc blocks, 
     * but <gc..> do not contain any usable information.
     */
    GCTagParsingStatus gcTagParsingStatus = null;
    EventHeapSize overallSize = null;
    // Holds the object created in the BEFORE state so that the AFTER line updates that same
    // instance in place, without calling a setter on the event again.
    EventHeapSize youngGenSize = null;
    EventHeapSize oldGenSize = null;
    
    // Starts at -1 because it is incremented before each read, keeping it equal to the index of
    // currentLine that is passed to incrementFailureCount.
    int lineCounter = -1;
    while (iterator.hasNext())
    {
      try
      {
        lineCounter++;
        currentLine = iterator.next();

        LogLineType type = whatTypeOfLogLine(currentLine);
        
        //
        // We do not know where does a specific event start, and end in case of IBM-JVM logs.
        // Once we find a new event, we finish parsing last one and publish it, if it was valid.
        //
        switch (type)
        {
          case SYS_START:
          case AF_START:
          case CONCURRENT_START:
          {
            // Closing the previous event: its overall size is derived from the young and old sizes
            // collected so far, before it is validated and published.
            if (gcEvent != null)
            {
              computeOverallSize(gcEvent);
            }
            
            if (GCEvent.isValidEvent(gcEvent))
            {
              gcLog.addGCEvent(gcEvent);
            }
            
            gcEvent = new GCEvent();
            // The event timestamp comes from the start-tag line itself.
            gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.IBM_OLD, currentLine, gcLog));
            // A sys line becomes a FULL event counted as a system GC, a con line becomes FULL with
            // no cause counted, and an af line takes its type from IBMGCParser and is counted as
            // an allocation failure.
            if (type == LogLineType.SYS_START)
            {
              gcEvent.setGcEventType(GCEventType.FULL);
              PostParser.incrementFailureCount(GCCauseType.SYSTEM_GC, gcLog, currentLine, lines, lineCounter);
            }
            else if (type == LogLineType.CONCURRENT_START)
            {
              gcEvent.setGcEventType(GCEventType.FULL);
            }
            else
            {
              gcEvent.setGcEventType(IBMGCParser.parseGCType(currentLine));
              PostParser.incrementFailureCount(GCCauseType.ALLOCATION_FAILURE, gcLog, currentLine, lines, lineCounter);
            }
            
            // Memory lines that follow, up to the next gc tag, describe the heap before
            // collection.
            gcTagParsingStatus = GCTagParsingStatus.BEFORE;
            break;
          }
          case GC_START:
          {
            gcTagParsingStatus = GCTagParsingStatus.CURRENT;
            break;
          }
          case GC_END:
          {
            gcTagParsingStatus = GCTagParsingStatus.AFTER;
            break;
          }
          case YOUNG_MEMORY:
          {
            // The BEFORE state creates a fresh size holding the start and allocated sizes and
            // attaches it to the event.
            if (gcTagParsingStatus == GCTagParsingStatus.BEFORE)
            {
              youngGenSize = parseHeapSize(currentLine);
              gcEvent.setYoungGenSize(youngGenSize);
            }
            else if (gcTagParsingStatus == GCTagParsingStatus.AFTER)
            {
              // The AFTER state adds the end size and overwrites the allocated size on the object
              // saved above.
              youngGenSize = parseHeapSize(currentLine, youngGenSize);
            }
            break;
          }
          case OLD_MEMORY:
          {
            if (gcTagParsingStatus == GCTagParsingStatus.BEFORE)
            {
              oldGenSize = parseHeapSize(currentLine);
              gcEvent.setOldGenSize(oldGenSize);
            }
            else if (gcTagParsingStatus == GCTagParsingStatus.AFTER)
            {
              oldGenSize = parseHeapSize(currentLine, oldGenSize);
            }
            break;
          }
          case TIME_START:
          {
            gcEvent.setGcTime(parseGCTime(currentLine));
            break;
          }
          case ATTRIBUTE:
          {
            // Only the GCLog is touched here, so attributes are recorded even before any event is
            // open.
            parseCommandLineFlag(currentLine, gcLog);
            break;
          }

          default:
          {
            break;
          }
        }
      }
      catch (Exception e)
      {
        // The failing line is skipped, and the open event and tag state stay as they were, so
        // parsing continues with the next line.
        s_logger.error("Failed to parse the log line: " + currentLine +
            ", because of: " + ExceptionUtil.getBriefDetails(e));
      }
    }
    
    // No start tag follows the last event, so it is closed and published here.
    if (gcEvent != null)
    {
      computeOverallSize(gcEvent);
    }

    if (GCEvent.isValidEvent(gcEvent))
    {
      gcLog.addGCEvent(gcEvent);
    }

    return gcLog;
  }
  
  /**
   * Sums the young and old sizes field by field and counts a missing generation as zero. For
   * example, young 1000/200/2000 plus old 5000/5000/8000 gives an overall start, end and allocated
   * size of 6000/5200/10000.
   */
  private void computeOverallSize(GCEvent gcEvent)
  {
    try
    {
      EventHeapSize youngGenSize = gcEvent.getYoungGenSize();
      EventHeapSize oldGenSize = gcEvent.getOldGenSize();
      long startHeapSize = (youngGenSize != null ? youngGenSize.getStartHeapSize() : 0) +
          (oldGenSize != null ? oldGenSize.getStartHeapSize() : 0);
      long endHeapSize = (youngGenSize != null ? youngGenSize.getEndHeapSize() : 0) +
          (oldGenSize != null ? oldGenSize.getEndHeapSize() : 0);
      long allocatedHeapSize = (youngGenSize != null ? youngGenSize.getAllocatedSize() : 0) +
          (oldGenSize != null ? oldGenSize.getAllocatedSize() : 0);

      EventHeapSize overallHeapSize = new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);
      gcEvent.setOverallSize(overallHeapSize);
    }
    catch (Exception e)
    {
      s_logger.error("Failed to compute OverallHeap Size, because of: " + ExceptionUtil.getBriefDetails(e));
    }
  }
  
  // <attribute name="maxHeapSize" value="0x80000000" />
  public static final String NAME = "name=\"";
  /**
   * Prefix lengths let plough skip past the prefix so that only the text up to the closing quote
   * is taken.
   */
  public static final int NAME_LEN = NAME.length();
  public static final String VALUE = "value=\"";
  public static final int VALUE_LEN = VALUE.length();
  
  public static final String HEX = "0x";
  public static final String QUOTE = "\"";
  
  public static final String MAX_HEAP_SIZE = "maxHeapSize";
  
  /**
   * Creates the flags holder on first use, then records each attribute as a name=value raw string.
   * A hex value such as 0x80000000 is parsed in base 16 to 2147483648 bytes, converted to KB, and
   * rewritten in the unit that preferedFormat picks. Any other value is stored as written.
   */
  public static void parseCommandLineFlag(String line, GCLog gcLog)
  {
    CommandLineFlags flags = gcLog.getCommandLineFlags();
    if (flags == null)
    {
      flags = new CommandLineFlags();
      gcLog.setCommandLineFlags(flags);
    }
    String name = ParserUtil.plough(line, NAME, NAME_LEN, QUOTE);
    String value = ParserUtil.plough(line, VALUE, VALUE_LEN, QUOTE);
    
    Long longValue = null;
    if (value.startsWith(HEX))
    {
      String hexValue = value.substring(2);
      longValue = Long.parseLong(hexValue.trim(), 16);
      float valueInKb = BytesFormatter.convertTo(longValue, BytesFormatter.Format.b, BytesFormatter.Format.kb);
      BytesFormatter.Format format = BytesFormatter.preferedFormat(valueInKb);
      String mbValue = DataFormatter.decimalFormatAsString(BytesFormatter.convertTo(valueInKb, BytesFormatter.Format.kb, format)) + format.toString();
      flags.addRawString(name + "=" + mbValue);
    }
    else
    {
      flags.addRawString(name + "=" + value);
    }
    
    // The configured overall size uses the byte count parsed in the hex branch and stores it in
    // KB.
    if (line.contains(MAX_HEAP_SIZE))
    {
      flags.setConfiguredOverallSize((long) BytesFormatter.convertToKB(longValue, BytesFormatter.Format.b));
    }
  }
  
  // freebytes="61132960" totalbytes="67108864"
  // freebytes="442114992" totalbytes="536870912"
  public static final String FREE_BYTES = "freebytes=\"";
  public static final int FREE_BYTES_LEN = FREE_BYTES.length();
  public static final String TOTAL_BYTES = "totalbytes=\"";
  public static final int TOTAL_BYTES_LEN = TOTAL_BYTES.length();
  
  // <time totalms="3608" usertms="29402" systemms="32" />
  public static final String TOTAL_MS = "totalms=\"";
  public static final int TOTAL_MS_LEN = TOTAL_MS.length();
  
  public static final String AF_TYPE_START_TAG = "<af type=";
  public static final String SYSTEM_START_TAG = "<sys ";
  /**
   * Matches only con lines whose event is collection.
   */
  public static final String CONCURRENT_START_TAG = "<con event=\"collection\"";
  public static final String GC_START_TAG = "<gc ";
  public static final String GC_END_TAG = "</gc>";
  public static final String NURSERY_START_TAG = "<nursery ";
  public static final String TENURED_START_TAG = "<tenured ";
  public static final String TIME_START_TAG = "<time ";
  public static final String ATTRIBUTE_TAG = "<attribute name=";
  
  /**
   * Completes a size created earlier: the used amount, converted total minus converted free,
   * becomes the end size, and the total becomes the allocated size. The object is changed and
   * returned, not copied.
   */
  public static EventHeapSize parseHeapSize(String currentLine, EventHeapSize eventHeapSize)
  {
    String freeSizeString = ParserUtil.plough(currentLine, FREE_BYTES, FREE_BYTES_LEN, QUOTE);
    String totalSizeString = ParserUtil.plough(currentLine, TOTAL_BYTES, TOTAL_BYTES_LEN, QUOTE);
    Long freeSize = IBMGCParser.convertToKB(freeSizeString);
    Long totalSize = IBMGCParser.convertToKB(totalSizeString);
    Long startSize = (totalSize - freeSize);
    eventHeapSize.setEndHeapSize(startSize);
    eventHeapSize.setAllocatedSize(totalSize);
    return eventHeapSize;
  }

  /**
   * Builds a new size from one line: with freebytes 61132960 and totalbytes 67108864, the start
   * size is the converted total minus the converted free, and the allocated size is the converted
   * total.
   */
  public static EventHeapSize parseHeapSize(String currentLine)
  {
    String freeSizeString = ParserUtil.plough(currentLine, FREE_BYTES, FREE_BYTES_LEN, QUOTE);
    String totalSizeString = ParserUtil.plough(currentLine, TOTAL_BYTES, TOTAL_BYTES_LEN, QUOTE);
    Long freeSize = IBMGCParser.convertToKB(freeSizeString);
    Long totalSize = IBMGCParser.convertToKB(totalSizeString);
    Long startSize = (totalSize - freeSize);
    EventHeapSize eventHeapSize = new EventHeapSize();
    eventHeapSize.setStartHeapSize(startSize);
    eventHeapSize.setAllocatedSize(totalSize);
    return eventHeapSize;
  }
  
  public static GCTime parseGCTime(String currentLine)
  {
    String durationString = ParserUtil.plough(currentLine, TOTAL_MS, TOTAL_MS_LEN, QUOTE);
    // totalms is in milliseconds and is divided by 1000, so totalms="3608" yields 3.608.
    GCTime gcTime = new GCTime(Float.valueOf(durationString) / 1000);
    return gcTime;
  }

  /**
   * Checks tags in a fixed order and returns the first match, so a line holding both an af tag and
   * a gc tag is AF_START. A time line also needs totalms, and lines that StringUtil rejects are
   * OTHER.
   */
  private LogLineType whatTypeOfLogLine(String currentLine)
  {
    if (!StringUtil.isValid(currentLine))
    {
      return LogLineType.OTHER;
    }

    if (currentLine.contains(AF_TYPE_START_TAG))
    {
      return LogLineType.AF_START;
    }
    else if (currentLine.contains(SYSTEM_START_TAG))
    {
      return LogLineType.SYS_START;
    }
    else if (currentLine.contains(GC_START_TAG))
    {
      return LogLineType.GC_START;
    }
    else if (currentLine.contains(NURSERY_START_TAG))
    {
      return LogLineType.YOUNG_MEMORY;
    }
    else if (currentLine.contains(TENURED_START_TAG))
    {
      return LogLineType.OLD_MEMORY;
    }
    else if (currentLine.contains(TIME_START_TAG) && currentLine.contains(TOTAL_MS))
    {
      return LogLineType.TIME_START;
    }
    else if (currentLine.contains(GC_END_TAG))
    {
      return LogLineType.GC_END;
    }
    else if (currentLine.contains(ATTRIBUTE_TAG))
    {
      return LogLineType.ATTRIBUTE;
    }
    else if (currentLine.contains(CONCURRENT_START_TAG))
    {
      return LogLineType.CONCURRENT_START;
    }

    return LogLineType.OTHER;
  }
}
