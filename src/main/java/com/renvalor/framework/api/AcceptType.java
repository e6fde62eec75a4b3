package com.renvalor.framework.api;

/**
 * Response format an API caller asks for with the 'accept' parameter or header. OBJECT is used
 * in-process: the response builders then return the result object together with its JSON.
 */
public enum AcceptType {

	JSON("json"),
	XML("xml"),
	OBJECT("object");

	private final String text;

	AcceptType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Matches the name case-insensitively and also accepts MIME forms such as "application/xml".
	 * Anything else, including null, gives JSON.
	 */
	public static AcceptType lineantValueOf(String value) {
		if (value != null) {
			String lower = value.trim().toLowerCase();
			for (AcceptType type : values()) {
				if (lower.equals(type.text) || lower.endsWith("/" + type.text)) {
					return type;
				}
			}
		}
		return JSON;
	}
}
