package com.renvalor.ycrash.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A record kept in local storage as JSON: an id and named string values.
 */
public class UniversalObject {
	private Integer id;
	private Map<String, String> values = new HashMap<String, String>();

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String get(String name) {
		return values.get(name);
	}

	public void put(String name, String value) {
		values.put(name, value);
	}

	/**
	 * Takes over the values of the other record; the id stays.
	 */
	public void update(UniversalObject other) {
		values = new HashMap<String, String>(other.values);
	}
}
