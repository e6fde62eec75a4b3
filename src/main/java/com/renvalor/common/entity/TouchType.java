/*
 * Two touch types, with a case-insensitive lookup that returns null instead of throwing on blank
 * or unknown text.
 */
package com.renvalor.common.entity;

import com.renvalor.util.StringUtil;

public enum TouchType {
	TRIAL, DEMO;

	public static TouchType lineantValueOf(String touchType) {
		
		if( ! StringUtil.isValid(touchType)){
			return null;
		}
		
		if(touchType.equalsIgnoreCase(TouchType.TRIAL.toString())){
			return TouchType.TRIAL;
		}
		if(touchType.equalsIgnoreCase(TouchType.DEMO.toString())){
			return TouchType.DEMO;
		}
		return null;
	}
}
