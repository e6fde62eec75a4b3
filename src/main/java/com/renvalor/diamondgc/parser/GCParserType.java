/*
 * Names each GC log parser and ties it to the TimestampType its lines use, e.g. G1GCParser to
 * CLASSIC and the Java9 and unified parsers to UNIFIED; getParserType maps a class name back to a
 * constant.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.StringUtil;

public enum GCParserType
{
    AndroidGCLogParser(TimestampType.ANDROID),
    CompactFormatParser(TimestampType.COMPACT),
    G1GCParser(TimestampType.CLASSIC),
    GCLineParser(TimestampType.CLASSIC),
    HPGCParser(TimestampType.HP),
    IBMGCParser(TimestampType.IBM),
    IBMOldGCParser(TimestampType.IBM_OLD),
    Java9MultiLineCMSGCParser(TimestampType.UNIFIED),
    Java9MultiLineGCParser(TimestampType.UNIFIED),
    Java9SingleLineGCParser(TimestampType.UNIFIED),
    ShenandoahParser(TimestampType.UNIFIED),
    UniqueCMSParser(TimestampType.CLASSIC),
    ZGCParser(TimestampType.UNIFIED),
    ZingGCParser(TimestampType.CLASSIC),
    JStatParser(TimestampType.CLASSIC);
    
    private TimestampType timestampType;
    private GCParserType(TimestampType timestampType)
    {
        this.timestampType = timestampType;
    }
    
    public TimestampType getTimestampType() {
        return timestampType;
    }

    /**
     * Enum constants are single shared instances, so this changes the timestamp type for every
     * user of that constant.
     */
    public void setTimestampType(TimestampType timestampType) {
        this.timestampType = timestampType;
    }

    /**
     * Returns the first constant, in declaration order, whose name occurs anywhere in className,
     * e.g. "com.renvalor.diamondgc.parser.G1GCParser" gives G1GCParser. An invalid name, no match
     * or any exception gives null.
     */
    public static GCParserType getParserType(String className)
    {
        try
        {
            if(!StringUtil.isValid(className))
            {
                return null;
            }
            
            for( GCParserType gcParserType : GCParserType.values() )
            {
                if( className.contains(gcParserType.name()) )
                {
                    return gcParserType;
                }
            }
            
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
