package com.renvalor.lang.util;

import java.util.Locale;

/**
 * Tells whether this installation runs in the Chinese locale.
 */
public class ChinaUtil {

	public static boolean isChinese() {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
