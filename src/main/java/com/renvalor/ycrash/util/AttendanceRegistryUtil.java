/*
 * Formats one attendance entry per call and hands it to StoreMan; the static synchronized method
 * lets only one thread at a time run it.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;

public class AttendanceRegistryUtil 
{
	public static synchronized void writeToAttendanceRegistry(String fileName, String curID, 
			String tsAsStr, String m3String)
	{
		// Example: ID a1, timestamp 5 and an m3String passing StringUtil.isValid give
		// a1=5&m3=true; otherwise the entry is a1=5.
		String regStr = new StringBuilder(curID).append("=")
					.append(tsAsStr).append(StringUtil.isValid(m3String) ? "&m3=true" : "").toString();
		StoreMan.createOrAppend(fileName, Arrays.asList(regStr));
	}

}
