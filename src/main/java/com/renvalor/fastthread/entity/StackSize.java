/*
 * Names four stack-length buckets whose toString is their display text, and fromString maps that
 * text back; TEN, HUNDRED and TWO_HUNDRED hold the bounds the texts quote.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum StackSize {

	LESS_THAN_TEN("< 10 lines"), BETWEEN_TEN_HUNDRED("between 10 - 100 lines"), BETWEEN_HUNDRED_TWO_HUNDRED("between 100 - 200 lines"), MORE_THAN_TWO_HUNDRED(
			"> 200 lines");
	
	private String displayText;
	
	public static final int TEN = 10;
	public static final int HUNDRED = 100;
	public static final int TWO_HUNDRED = 200;
			
	private StackSize(String displayText) {
		this.displayText = displayText;
	}
	
	@Override
	public String toString() {
		return this.displayText;
	}
	
	/**
	 * Matches exactly and case-sensitively: "< 10 lines" gives LESS_THAN_TEN, while "<10 lines"
	 * gives null, as does any text StringUtil.isValid rejects.
	 */
	public static StackSize fromString(String text) {
		
		if (!StringUtil.isValid(text)) {
			return null;
		}
		if (LESS_THAN_TEN.toString().equals(text)) {
			return LESS_THAN_TEN;
		}else if(BETWEEN_TEN_HUNDRED.toString().equals(text)){
			return BETWEEN_TEN_HUNDRED;
		}
		else if(BETWEEN_HUNDRED_TWO_HUNDRED.toString().equals(text)){
			return BETWEEN_HUNDRED_TWO_HUNDRED;
		}
		else if(MORE_THAN_TWO_HUNDRED.toString().equals(text)){
			return MORE_THAN_TWO_HUNDRED;
		}

		return null;
	}

}
