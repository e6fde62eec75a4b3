package com.renvalor.util;

public class StringUtil {

    /** True when the text is non-null and holds something other than white space. */
    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** True for a finite number above zero (zero means "not computed"). */
    public static boolean isValid(float value) {
        return value > 0 && !Float.isInfinite(value);
    }

    /** Shortens the text to at most maxLength characters, ending a cut text with "..." (TextUtil's rule). */
    public static String trim(String text, int maxLength) {
        return text == null ? null : TextUtil.trimStr(text, maxLength, false);
    }
}
