package com.renvalor.dao;

import java.util.List;

/**
 * Generic ES Manager util class
 *
 * @param <T> type of the stored document
 */
public interface ESManager<T> {

	/**
	 * Insert the data to ES
	 *
	 * @param data
	 * @return the success/failed message
	 */
	public String insert(T data);


	public String search(int from, int size, List<T> contents);

	public String fuzzySearch(int from, int size, String searchText);
	/**
	 * Delete the the data based on id
	 *
	 * @param id
	 * @return String
	 */
	public String delete(String id);
	/**
	 * Update the data
	 *
	 * @param data
	 * @return String
	 */
	public String update(T data);
	

}
