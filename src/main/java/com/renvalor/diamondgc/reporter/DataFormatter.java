/*
 * Formats GC report values as text or as rounded numbers, and parses durations out of log text.
 * Durations in milliseconds become spelled-out days, hours, minutes and seconds, or an HH:MM:SS
 * clock, using the unit constants in GCUtil; calendars go through SimpleDateFormat. Rounding
 * formats a value with DecimalFormat and parses the text back, stripping grouping commas when the
 * first parse fails. parseTime finds a unit suffix in a line, reads the number before it and
 * converts it to seconds, and parseTimeWithPlusSign adds up such parts joined by '+'. The logger
 * is the only shared state.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataFormatter {

	private static final Logger s_logger = LogManager.getLogger(DataFormatter.class);
	
	public static final String SPACE = " ";
	
	public static final String NANOSECONDS = "ns";
	public static final String MICROSECONDS = "us";
	public static final String MILLISECONDS = "ms";
	public static final String SECONDS = "secs";
	public static final String SECONDS_2 = "sec";
	
	/**
	 * Returns -1 when either value is null or zero. Otherwise it returns the share rounded to two
	 * decimals, so 25 of 200 gives 12.5; the multiplication by 100 happens in long before the
	 * cast.
	 */
	public static float percentage(Long input, Long total) {
		if ((input == null) || (total == null) || (input == 0) || (total == 0)) return -1;
		
		float percentage = ((float)(input * 100)) / total;
		return decimalFormat(percentage);
	}
	
	public static String fitToLength(String text, int length) {
		return fitToLength(text, length, SPACE);
	}
	
	/**
	 * Text longer than the length is cut. Shorter text gets suffixString appended once per missing
	 * character, so ("ab", 5, "-") gives "ab---", and a longer suffix overshoots the length. Blank
	 * text starts as one space, and a length of zero or less returns the text untouched.
	 */
	public static String fitToLength(String text, int length, String suffixString) {
		if (length <= 0) return text;
		if (!StringUtil.isValid(text)) {
			text = SPACE;
		}
		
		if (text.length() > length) {
			return text.substring(0, length);
		} else {
			final StringBuilder builder = new StringBuilder(text);
			
			for (int counter = text.length(); counter < length; counter++) {
				builder.append(suffixString);
			}
			
			return builder.toString();
		}
	}
	
	public static String prettyTime(double floatms, boolean isNormalized) {
		if (floatms == 0) return "0";
		
		if (isNormalized) {
			return String.valueOf(floatms);
		} else {
			return prettyTime(floatms);
		}
	}
	
	/**
	 * Shows three significant digits, so 0.4567 gives "0.457 ms".
	 */
	public static String formatMillisecondsOnly(double floatms) {
		return String.format("%.3g", floatms) + " " + MILLISECONDS;
	}
	
	
	/**
	 * Builds the text from the largest unit down; each unit takes its quotient and passes the
	 * remainder to the next.
	 */
	public static String prettyTime(double floatms) {
		try {
			if (floatms == 0) return "0";
			
			long ms = Math.round(floatms);
			// A duration that rounds to 1 ms or less keeps its fraction.
			if (ms <= 1) return formatMillisecondsOnly(floatms);
			
			Boolean isMSonly = Boolean.TRUE;
			Boolean isHours = Boolean.FALSE;
			
			StringBuffer text = new StringBuffer("");
			// Days are split off only from GCUtil.DAYS_5 upward; below that, every whole hour goes
			// into the hours part.
			if (ms >= GCUtil.DAYS_5) {
				isMSonly = Boolean.FALSE;
				text.append(ms / GCUtil.DAY).append(" days ");
				ms %= GCUtil.DAY;
			}
			
			if (ms >= GCUtil.HOUR) {
				isMSonly = Boolean.FALSE;
				isHours = Boolean.TRUE;
				if (((ms / GCUtil.HOUR) > 1)) {
					text.append(ms / GCUtil.HOUR).append(" hrs ");
				} else {
					text.append((ms / GCUtil.HOUR)).append(" hr ");
				}
				ms %= GCUtil.HOUR;
			}
			
			if (ms >= GCUtil.MINUTE) {
				isMSonly = Boolean.FALSE;
				text.append(ms / GCUtil.MINUTE).append(" min ");
				ms %= GCUtil.MINUTE;
			}
			
			if (ms >= GCUtil.SECOND) {
				isMSonly = Boolean.FALSE;
				text.append(ms / GCUtil.SECOND).append(" sec ");
				ms %= GCUtil.SECOND;
			}
			
			// Once an hours part is written, leftover milliseconds are dropped. When no larger
			// unit was written, the original fractional value is shown with three significant
			// digits instead of the rounded count.
			if ((ms > 0) && (ms < GCUtil.SECOND) && !isHours) {
				if (isMSonly) {
					text.append(formatMillisecondsOnly(floatms));					
				} else {
					text.append(ms).append(" ms ");
				}
			}
			
			return text.toString().trim();
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration Pretty Format, because: "+ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}

	/**
	 * Each field is padded to two digits and hours are not capped. Failures are logged and
	 * rethrown as IllegalArgumentException.
	 */
	private static String prettyTimeTopFormat(double floatms) throws IllegalArgumentException {
		try {
			if (floatms == 0) return "0";
			
			long ms = Math.round(floatms);
			
			StringBuffer text = new StringBuffer("");
			if (ms >= GCUtil.HOUR) {
				long hours = (ms / GCUtil.HOUR); 
				text.append(hours < 10 ? "0"+hours : hours ).append(":");
				ms %= GCUtil.HOUR;
			} else {
				text.append("00:");
			}
			
			if (ms >= GCUtil.MINUTE) {
				long minutes = (ms / GCUtil.MINUTE);
				text.append(minutes < 10 ? "0"+minutes : minutes).append(":");
				ms %= GCUtil.MINUTE;
			} else {
				text.append("00:");
			}
			
			if (ms >= GCUtil.SECOND) {
				long seconds = (ms / GCUtil.SECOND);
				text.append(seconds < 10 ? "0"+seconds : seconds);
				ms %= GCUtil.SECOND;
			} else {
				text.append("00");
			}
			return text.toString().trim();
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration Pretty Format, because: "+ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Reads "minutes:seconds", so "01:02.5" gives 60000 + 2500 = 62500 ms. Blank text or any parse
	 * failure gives 0.
	 */
	public static final double topFormatTimeInMs(String topTime) {
		try {
			if (!StringUtil.isValid(topTime)) return 0;
			//00:00.64/00:00.65
			String[] tokens = topTime.split(":");
			double minutesInMs = (Double.valueOf(tokens[0])) * 60 * 1000;
			double secondsInMs = Double.valueOf(tokens[1]) * 1000;
			return minutesInMs+secondsInMs;
		} catch (Exception e) {
			s_logger.error("Failed to transform to topFormatTimeInMs: "+ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	/**
	 * Tries two to five fraction digits and returns the first result that is not "0", so 0.0004
	 * gives "0.0004" while 1.234 gives "1.23". Grouping stays on.
	 */
	public static String decimalFormatAsString(float value) {
		final DecimalFormat df = new DecimalFormat();
		try {
			for (int counter = 2; counter <= 5; counter++) {
				df.setMaximumFractionDigits(counter);
				final String result = df.format(value);
				if (!result.equals("0")) {
					return result;
				}
			}
			return "0";
		} catch (Exception e) {
			s_logger.error("Failed to compute decimal format for : "+value);
			return "n/a";
		}				
	}
	
	/**
	 * NaN gives "0". Grouping commas are removed so the result reads as a plain number, such as
	 * "1234.57".
	 */
	public static String decimalFormatForGraph(float value) {
		if (Float.isNaN(value)) return "0";
		DecimalFormat df = new DecimalFormat();        
        df.setMaximumFractionDigits(2);
		String result = df.format(value);
		return result.replace(",", "");
	}
	
	public static float decimalFormat(float value) {
		return decimalFormat(value, 2);
	}
	
	/**
	 * A default DecimalFormat groups thousands, so 1234.5 formats as "1,234.5" and the first parse
	 * throws NumberFormatException; the retry strips the commas. Any other failure is logged and
	 * the input comes back unrounded.
	 */
	public static float decimalFormat(float value, int digits) {
		final DecimalFormat df = new DecimalFormat();
		
		try {
			df.setMaximumFractionDigits(digits);
			return Float.valueOf(df.format(value));
		} catch (NumberFormatException e) {
			try {
				String string = df.format(value);
				return Float.valueOf(string.replace(",", ""));
			} catch (Exception e1) {
				s_logger.error("Failed to convert to decimal format e1: "+ExceptionUtil.getDetails(e));
			}
		} catch(Exception e) {
			s_logger.error("Failed to convert to decimal format: "+ExceptionUtil.getDetails(e));
		}
		return value;
	}
	
	public static double decimalFormat(double value) {
		return decimalFormat(value, 2);
	}
	
	public static double decimalFormat(double value, int digits) {
		final DecimalFormat df = new DecimalFormat();
		
		try {
			df.setMaximumFractionDigits(digits);
			return Double.valueOf(df.format(value));
		} catch (NumberFormatException e) {
			try {
				String string = df.format(value);
				return Double.valueOf(string.replace(",", ""));
			} catch (Exception e1) {
				s_logger.error("Failed to convert to decimal format e1: "+ExceptionUtil.getDetails(e));
			}
		} catch(Exception e) {
			s_logger.error("Failed to convert to decimal format: "+ExceptionUtil.getDetails(e));
		}
		return value;
	}
	
	/**
	 * Rounds to one fraction digit with no comma-stripping retry, so when the formatted text
	 * carries grouping the parse fails, is logged, and the unrounded value comes back.
	 */
	public static float decimalFormatForUserReview(float value) {
		final DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		try {
			return Float.valueOf(df.format(value));
		} catch(Exception e) {
			s_logger.error("Failed to convert to decimal format: "+ExceptionUtil.getDetails(e));
		}
		return value;
	}

	public static String prettyDateTime(Calendar cal) {
		return prettyTime(cal, "yyyy-MM-dd-HH:mm:ss");
	}
	
	public static String prettyDateTimeZone(Calendar cal) {
		return prettyTime(cal, "yyyy-MM-dd-HH:mm:ss Z");
	}
	
	public static String prettyTime(Calendar cal) {
		return prettyTime(cal, "h:mm a");
	}
	
	/**
	 * A null calendar gives an empty string, and a blank pattern falls back to "h:mm a". Each call
	 * makes its own formatter, so no SimpleDateFormat instance is shared.
	 */
	public static String prettyTime(Calendar cal, String format) {
		if (cal == null) return "";
		if (!StringUtil.isValid(format)) format = "h:mm a";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(cal.getTime());
	}
	
	public static String prettyTimeZone(Calendar cal) {
		if (cal == null) return "";
		SimpleDateFormat formatter = new SimpleDateFormat("z");
		return formatter.format(cal.getTime());
	}

	/**
	 * Pads on the left with zeros up to totalDigits, so (7, 3) gives "007"; numbers that are
	 * already that long or longer come back as they are.
	 */
	public static String prefixWithZero(int number, int totalDigits) {
		
		int actualLength = (String.valueOf(number)).length();
		int missingDigits = totalDigits - actualLength;
		
		StringBuilder builder = new StringBuilder();
		for (int counter = 0; counter < missingDigits; counter++) {
			builder.append("0");
		}
		return builder.append(number).toString();
	}

	/**
	 * Units read by convertToSeconds; this enum is separate from java.util.concurrent.TimeUnit.
	 */
	public static enum TimeUnit {
		
		NANOSECOND, MICROSECOND, MILLISECOND, SECOND, MINUTE, HOUR;
	}
	
	/**
	 * 1500 MILLISECOND gives 1.5. A null unit makes the switch throw NullPointerException.
	 */
	public static float convertToSeconds(float time, TimeUnit currentTimeUnit) {
		if (time == 0) return time;
		
		switch (currentTimeUnit) {
		
		case NANOSECOND:
			return time / 1000000000;
		case MICROSECOND:
			return time / 1000000;
		case MILLISECOND:
			return time / 1000;
		case MINUTE:
			return time * 60;
		case HOUR:
			return time * 60 * 60;
		case SECOND:
		default:
			return time;
		}
	}
		
	/**
	 * Looks for the last "ms", then "secs", "us", "ns" and "sec", and stops at the first that
	 * occurs. In "pause 7.37 ms" the unit is at index 11 and the space at 10 sits right before it,
	 * so the scan steps back to the space at 5. " 7.37 " then parses to 7.37 ms, since
	 * Float.valueOf ignores surrounding whitespace, and comes back as 0.00737 seconds. No unit, or
	 * any failure, is logged and gives null.
	 */
	public static Float parseTime(String line) {
		try {
			int timeUnitIndex = line.lastIndexOf(MILLISECONDS);
			TimeUnit timeUnit = TimeUnit.MILLISECOND;
			
			if (timeUnitIndex == -1) {
				timeUnitIndex = line.lastIndexOf(SECONDS);
				timeUnit = TimeUnit.SECOND;
			}
			
			if (timeUnitIndex == -1) {
				timeUnitIndex = line.lastIndexOf(MICROSECONDS);
				timeUnit = TimeUnit.MICROSECOND;
			}
			
			if (timeUnitIndex == -1) {
				timeUnitIndex = line.lastIndexOf(NANOSECONDS);
				timeUnit = TimeUnit.NANOSECOND;
			}
			
			if (timeUnitIndex == -1) {
				timeUnitIndex = line.lastIndexOf(SECONDS_2);
				timeUnit = TimeUnit.SECOND;
			}
			
			int startIndex = timeUnitIndex;
			//search for white-space
			while (startIndex > 0 && line.charAt(startIndex) != ' ') startIndex--;
						
			if (startIndex > 0) {
				//the space right before the unit, e.g. "7.37 ms": step back to the space before the number
				if (startIndex == timeUnitIndex -1) {
					startIndex--;
					while (startIndex > 0 && line.charAt(startIndex) != 32) --startIndex;
				}
			}
			
			if ((startIndex == -1) || (timeUnitIndex == -1)) return null;
			
			String timeString = line.substring(startIndex, timeUnitIndex);
			
			try {
				float time = Float.valueOf(timeString);
				return convertToSeconds(time, timeUnit);
			} catch(NumberFormatException n) {
				// Handles decimal commas, so "7,37" is read as 7.37.
				String timeStringWithOutComma = timeString.replaceAll(",", ".");
				float time = Float.valueOf(timeStringWithOutComma);
				return convertToSeconds(time, timeUnit);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parseTime from line: "+line+", "+ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Splits on '+' and adds each part's seconds, so "1.5 ms+2 ms" gives 0.0035. If parseTime
	 * cannot read a part, its null fails to unbox and throws, and the catch returns null for the
	 * whole line.
	 */
	public static Float parseTimeWithPlusSign(String line) {
		
		try {
			String[] tokens = line.split("\\+");
			
			if ((tokens == null) || (tokens.length == 0)) return null;
			
			Float result = 0F;
			for (String token : tokens) {
				result = result + DataFormatter.parseTime(token);
			}
			
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to parseTime"+ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * The duration as a whole number of the largest unit it holds at least once, rounded down: 5400000 ms gives
	 * (1, HOUR), 90000 ms gives (1, MINUTE); never less than (1, MILLISECOND).
	 */
	public static Pair<Integer, TimeUnitType> roundTo(long ms) {
		// The two arrays pair up by index and run largest unit first, so the first unit the
		// duration reaches is the one chosen.
		long[] unitMs = { 24 * 60 * 60 * 1000L, 60 * 60 * 1000L, 60 * 1000L, 1000L };
		TimeUnitType[] units = { TimeUnitType.DAY, TimeUnitType.HOUR, TimeUnitType.MINUTE, TimeUnitType.SECOND };
		for (int i = 0; i < units.length; i++) {
			if (ms >= unitMs[i]) {
				return new Pair<Integer, TimeUnitType>((int) (ms / unitMs[i]), units[i]);
			}
		}
		return new Pair<Integer, TimeUnitType>((int) Math.max(1, ms), TimeUnitType.MILLISECOND);
	}
}
