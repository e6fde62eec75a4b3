/*
 * Converts memory sizes between bytes, KB, MB, GB and TB, picks a display unit for a size, and
 * renders sizes as text for GC reports. Most size arguments are in kilobytes; the methods named
 * for bytes and the string parsers take other units. Conversions between two units pass through a
 * byte count held in double before dividing down to the target unit. Display methods round with
 * DecimalFormat to at most two fraction digits, and a zero size renders as the not-available
 * marker. All members are static and keep no state.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;

public class BytesFormatter {
	
	/**
	 * Returned in place of a size when the size is zero or formatting fails.
	 */
	public static final String NOT_AVAILABLE = "n/a";
	
	public static enum Format {
		b, kb, mb, gb, tb;
		
		/**
		 * Matching ignores case and accepts the one-letter or two-letter unit name, so "m" and
		 * "MB" both give mb; blank or unrecognized text gives null.
		 */
		public static Format fromString(String format) {
			if (!StringUtil.isValid(format)) return null;
			if (format.equalsIgnoreCase("B")) {
				return b;
			} else if (format.equalsIgnoreCase("K") || format.equalsIgnoreCase("KB")) {
				return kb;
			} else if (format.equalsIgnoreCase("M") || format.equalsIgnoreCase("MB")) {
				return mb;
			} else if (format.equalsIgnoreCase("G") || format.equalsIgnoreCase("GB")) {
				return gb;
			} else if (format.equalsIgnoreCase("T") || format.equalsIgnoreCase("TB")) {
				return tb;
			}
			
			return null;
		}
	}
	
	/**
	 * The suffix picks the unit, and its length (1 or 2) is passed to ValueBytes.buildValueBytes.
	 * "512KB" ends in "B", not "K", so it skips the one-letter kb branch and reaches the
	 * two-letter one. Text with none of these suffixes gives null, which convertToBytes(String)
	 * reads as a plain byte count.
	 */
	public static ValueBytes extractValueBytes(String input) {
		if (!StringUtil.isValid(input)) return null;
		input = input.trim();
		
		if (input.endsWith("K") || input.endsWith("k")) {
			return ValueBytes.buildValueBytes(input, 1, Format.kb);
		} else if (input.endsWith("KB") || input.endsWith("kb")) {
			return ValueBytes.buildValueBytes(input, 2, Format.kb);
		} else if (input.endsWith("M") || input.endsWith("m")) {
			return ValueBytes.buildValueBytes(input, 1, Format.mb);
		} else if (input.endsWith("MB") || input.endsWith("mb")) {
			return ValueBytes.buildValueBytes(input, 2, Format.mb);
		} else if (input.endsWith("G") || input.endsWith("g")) {
			return ValueBytes.buildValueBytes(input, 1, Format.gb);
		} else if (input.endsWith("GB") || input.endsWith("gb")) {
			return ValueBytes.buildValueBytes(input, 2, Format.gb);
		} else if (input.endsWith("T") || input.endsWith("t")) {
			return ValueBytes.buildValueBytes(input, 1, Format.tb);
		} else if (input.endsWith("TB") || input.endsWith("tb")) {
			return ValueBytes.buildValueBytes(input, 2, Format.tb);
		} else if (input.endsWith("B") || input.endsWith("b")) {
			return ValueBytes.buildValueBytes(input, 1, Format.b);
		}
		return null;
	}

	/**
	 * The young generation size decides the unit when it is non-zero; otherwise the overall heap
	 * size does. A null argument gives kb.
	 */
	public static Format preferedFormat(final JVMHeapStats heapStats) {
		if (heapStats == null) return Format.kb;
		Format preferedFormat;
		
		if (heapStats.getYoungGenSize() != 0) {
			preferedFormat = preferedFormat(heapStats.getYoungGenSize());
		} else {
			preferedFormat = preferedFormat(heapStats.getOverallSize());
		}
		
		return preferedFormat;
	}
	
	/**
	 * The argument is in KB and is divided by 1024 until it falls below 1024: 3145728 KB becomes
	 * 3072 and then 3, giving gb. Anything below 1024 KB, including zero and negative values,
	 * stays kb.
	 */
	public static Format preferedFormat(float heapSize) {
		
		if (heapSize == 0) return Format.kb;
		
		if (heapSize < 1024) {
			return Format.kb;
		} else {
			heapSize = heapSize / 1024;
			if (heapSize < 1024) {
				return Format.mb;
			} else {
				heapSize = heapSize / 1024;
				if (heapSize < 1024) {
					return Format.gb;
				} else {
					return Format.tb;
				}
			}
		}
	}
	
	/**
	 * Below 1024 bytes the answer is b; otherwise the value becomes KB and the KB thresholds
	 * decide, so 5242880 bytes becomes 5120 KB and then mb.
	 */
	public static Format preferedFormatInputInBytes(float heapSize) {
		
		if (heapSize == 0) return Format.b;
		
		if (heapSize < 1024) {
			return Format.b;
		} else {
			heapSize = heapSize / 1024;
			return preferedFormat(heapSize);
		}
		
	}
	
	public static double convertToBytes(float heapSize, Format currentFormat) {
		
		if (currentFormat == null) return heapSize;
		
		// Float.toString gives the shortest decimal for the float, so 0.1f becomes 0.1 rather than
		// 0.10000000149011612 before scaling. A null unit has already returned the value
		// unchanged.
		double doubleHeapSize = Double.parseDouble(new Float(heapSize).toString());
		
		// Each unit step multiplies by 1024 in double, so 1.5 mb gives 1.5 * 1048576 = 1572864
		// bytes.
		switch (currentFormat) {
		case b:
			return doubleHeapSize;
		case kb:			
			return (doubleHeapSize * 1024); 
		case mb:
			return (doubleHeapSize * 1024 * 1024);
		case gb:
			return (doubleHeapSize * 1024 * 1024 * 1024);
		case tb:
			return (doubleHeapSize * 1024 * 1024 * 1024 * 1024);
		default:
			return heapSize;			
		}
	}

	/**
	 * Blank input gives 0. Text without a recognized suffix is parsed whole as bytes, so "4096"
	 * gives 4096.0; non-numeric text throws NumberFormatException.
	 */
	public static double convertToBytes(String memorySize) {
		if (!StringUtil.isValid(memorySize)) return 0;
		ValueBytes vb = extractValueBytes(memorySize);
		
		if (vb == null) {
			vb = new ValueBytes(Float.parseFloat(memorySize), Format.b);  
		}
		
		return convertToBytes(vb.getValue(), vb.getFormat());
	}
	
	/**
	 * The long argument is in KB. The 1024f divisor makes the division floating point, so 1536 KB
	 * in mb is 1.5 rather than the 1 that long division gives. A null format returns the KB value.
	 */
	public static float convertTo(long heapSizeInKB, Format format) {
		
		if (format == null) return heapSizeInKB;
		
		switch (format) {
		case b:
			return 0;
		case kb:			
			return heapSizeInKB; 
		case mb:
			return (heapSizeInKB / 1024f);
		case gb:
			return (heapSizeInKB / (float)(1024 * 1024));
		case tb:
			return (heapSizeInKB / (float)(1024 * 1024 * 1024));
		default:
			return 0;			
		}
	}
	
	public static float convertTo(float heapSizeInKB, Format format) {
		
		if (format == null) return heapSizeInKB;
		
		switch (format) {
		case b:
			return 0;
		case kb:			
			return heapSizeInKB; 
		case mb:
			return (heapSizeInKB / 1024);
		case gb:
			return (heapSizeInKB / (float)(1024 * 1024));
		case tb:
			return (heapSizeInKB / (float)(1024 * 1024 * 1024));
		default:
			return 0;			
		}
	}
	
	public static float convertToKB(String heapSize, Format currentFormat) {
		return convertTo(Long.valueOf(heapSize).longValue(), currentFormat, Format.kb);
	}
	
	public static float convertToKB(float heapSize, Format currentFormat) {
		return convertTo(heapSize, currentFormat, Format.kb);
	}

	
	/**
	 * The value is converted to bytes and then divided down, so 2048 kb to mb is 2097152 / 1048576
	 * = 2. If either unit is null, the input comes back unchanged.
	 */
	public static float convertTo(float heapSize, Format currentFormat, Format preferredFormat) {
		if ((currentFormat == null) || (preferredFormat == null)) return heapSize;
		
		double heapSizeInBytes = convertToBytes(heapSize, currentFormat);
		
		switch (preferredFormat) {
		case b:
			return (float) heapSizeInBytes;
		case kb:			
			return ((float) heapSizeInBytes / 1024);
		case mb:
			return ((float) heapSizeInBytes / (1024 * 1024));
		case gb:
			return ((float) heapSizeInBytes / (1024 * 1024 * 1024));
		case tb:
			// The long literal stops 1024 to the fourth power from overflowing int; the gb
			// divisor, 1024 cubed, still fits in int.
			return ((float) heapSizeInBytes / (1024L * 1024 * 1024 * 1024));
		default:
			return 0;			
		}
	}
		
	public static String toStringNoSuffix(long heapSizeInKB, Format format) {
		float formatHeapSize = convertTo(heapSizeInKB, format);
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
		return df.format(formatHeapSize);
	}
	
	public static double convertToFormatted(float heapSize, Format currentFormat, Format format) {
		// Converts and then rounds to two fraction digits, so 1536 kb to mb gives 1.5.
		float heapSizeInPreffered = convertTo(heapSize, currentFormat, format);
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
        df.setGroupingUsed(false);
        // Grouping is switched off so the formatted text parses back. A result of 1000 or more
        // would otherwise come out as "1,234.5", and Double.parseDouble rejects the comma.
        return Double.parseDouble(df.format(heapSizeInPreffered));
		
	}
	
	/**
	 * Rounds to at most two fraction digits by formatting and parsing back, so 3.14159 becomes
	 * 3.14.
	 */
	public static float convertTo(float number) {
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
        df.setGroupingUsed(false);
		return Float.parseFloat(df.format(number));
	}
	
	/**
	 * The enum name is appended with no space, so 1536 KB in mb gives "1.5mb".
	 */
	public static String toString(long heapSizeInKB, Format format) {
		float formatHeapSize = convertTo(heapSizeInKB, format);
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
        
		return df.format(formatHeapSize)+format;
	}
	
	public static String toStringInputInBytes(long objectSize, Format format) {
		float formatHeapSize = convertTo(objectSize, Format.b, format);
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
        
		return df.format(formatHeapSize)+format;
	}

	/**
	 * 1536 bytes picks kb and renders "1.5kb". Zero, or any exception while formatting, gives the
	 * not-available marker.
	 */
	public static String toStringInputInBytes(long objectSize) {
		try {
			if (objectSize == 0) return NOT_AVAILABLE;
			Format preferedFormat = preferedFormatInputInBytes(objectSize);
			return toStringInputInBytes(objectSize, preferedFormat);
		} catch (Exception e) {
			return NOT_AVAILABLE;
		}
	}
	
	/**
	 * The unit is chosen from the KB value itself and follows a space, so 2048 gives "2 mb".
	 */
	public static String toString(long heapSizeInKB) {
		if (heapSizeInKB == 0) return NOT_AVAILABLE;
		Format preferedFormat = preferedFormat(heapSizeInKB);
		float formatHeapSize = convertTo(heapSizeInKB, preferedFormat);
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);        
		return df.format(formatHeapSize)+" "+((preferedFormat != null) ? preferedFormat : "");
	}
	
	public static String toString(long heapSizeInKB, boolean isNormalizedFormat) {
		if (heapSizeInKB == 0) return NOT_AVAILABLE;
		
		// The normalized form is the raw byte count as a double string, so 2 KB gives "2048.0".
		if (isNormalizedFormat) {
			double inBytes = convertToBytes(heapSizeInKB, Format.kb);
			return String.valueOf(inBytes);
		} else {
			return toString(heapSizeInKB);
		}
	}
	
}
