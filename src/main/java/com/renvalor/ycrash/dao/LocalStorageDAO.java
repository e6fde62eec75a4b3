/*
 * Keeps every record of type T as one JSON array on the first line of the file at
 * getStoragePath(), read and written through StoreMan with Gson. Subclasses convert between T and
 * UniversalObject, and every write reads the whole list, changes it in memory and writes the whole
 * file back. selectAllObjects feeds every write and every lookup by id, while selectAll serves
 * callers that read records as T. Lookups by id always produce NotificationRule through
 * NotificationRuleTransformer, whatever T is.
 */
package com.renvalor.ycrash.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LocalStorageDAO<T> {
	private static final Logger s_logger = LogManager.getLogger(LocalStorageDAO.class);
	
	/**
	 * Every read and write resolves the file through this path, so it must return the same path on
	 * every call.
	 */
	public abstract String getStoragePath();
	
	protected abstract UniversalObject transformToUniversalObject(T o);
	protected abstract List<T> transformToBusinessObjects(List<UniversalObject> uos);
	
	public void insert(T businessObject) {
		if(businessObject == null){
			return ;
		}
		
		UniversalObject uo = transformToUniversalObject(businessObject);
		
		//Next id follows the id of the last stored record
		List<UniversalObject> allRecords = selectAllObjects();
		
		// Ids come from the last element, not the largest id: records with ids 1, 4, 7 give 8, and
		// an empty store gives 1. Deleting the last record lets its id be handed out again.
		int newRecordId = 1;
		if(allRecords.size() > 0){
			int lastRecordIndex = allRecords.size() - 1;
			newRecordId = allRecords.get(lastRecordIndex).getId() + 1;
		}
		
		//store new entity to db
		uo.setId(newRecordId);
		allRecords.add(uo);
		
		String newContent = new Gson().toJson(allRecords);
		StoreMan.create(getStoragePath(), Arrays.asList(newContent));
	}

	/**
	 * Only the first record with a matching id is removed, and true comes back even when none
	 * matched; false only when reading or writing threw.
	 */
	public boolean delete(Integer id){
		try{
			List<UniversalObject> allRecords = this.selectAllObjects();
			Iterator<UniversalObject> iterator = allRecords.iterator();
			while(iterator.hasNext()){
				UniversalObject uo = iterator.next();
				if(uo.getId().equals(id)){
					iterator.remove();
					break;
				}
			}
			this.deleteAllInsertNewObjects(allRecords);
			return Boolean.TRUE;
		}catch(Exception e){
			s_logger.error("Failed to delete(): "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * The match uses the id inside the transformed object; with no match the unchanged list is
	 * still written back.
	 */
	public void update(T businessObject){
		if(businessObject == null){
			return ;
		}
		
		UniversalObject uo = transformToUniversalObject(businessObject);
		
		//get all records
		List<UniversalObject> allRecords = this.selectAllObjects();
		Iterator<UniversalObject> iterator = allRecords.iterator();
		while(iterator.hasNext()){
			UniversalObject dbUObject = iterator.next();
			if(dbUObject.getId().equals(uo.getId())){
				dbUObject.update(uo);
				break;
			}
		}

		//recreate storage with updated results
		this.deleteAllInsertNewObjects(allRecords);
	}
	
	public void updateStatus(int id, String isActive){
		// Id 0 is skipped before any read, as inserted ids start at 1.
		if( id == 0 ){
			return;
		}
		
		NotificationRule object = this.selectById(id);
		if( object == null ){
			return;
		}
		object.setStatus(isActive);
		// The cast is unchecked, so update only works when T accepts a NotificationRule.
		update((T) object);
	}
	
	@SuppressWarnings("serial")
	protected List<UniversalObject> selectAllObjects(){
		try{
			List<String> fileContent = null;
			try{
				fileContent = StoreMan.read(getStoragePath());
			}catch(Exception e1){
				//ignore
			}
			// A failed read of a missing file means an empty store, and an existing file that
			// cannot be read raises an error.
			if(fileContent == null && StoreMan.doesFileExist(getStoragePath())){
				throw new IllegalStateException("Failed to read: " + getStoragePath());
			}
			if(fileContent != null){
				Gson gson = new Gson();
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>(){}.getType());
				
				//empty storage content parses to null
				if(allRecords != null ){
					return allRecords;
				}
			}
		}catch(Exception e){
			s_logger.error("Failed to selectAll(): "+ExceptionUtil.getDetails(e));
			// a store that exists but cannot be read is not empty: it must not be written back
			throw new IllegalStateException("Failed to read the records of " + getStoragePath(), e);
		}
		// A mutable list, so insert can append to it.
		return new ArrayList<UniversalObject>(1);
	}
	

	
	@SuppressWarnings("serial")
	public List<T> selectAll(){
		try{
			List<String> fileContent = null;
			try{
				fileContent = StoreMan.read(getStoragePath());
			}catch(Exception e1){
				//ignore
			}
			if(fileContent != null){
				Gson gson = new Gson();
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>(){}.getType());
				
				//empty storage content parses to null
				if(allRecords != null ){
					return transformToBusinessObjects(allRecords);
				}
			}
		}catch(Exception e){
			s_logger.error("Failed to selectAll(): "+ExceptionUtil.getDetails(e));
		}
		return new ArrayList<T>(1);
	}
	
	
	public NotificationRule selectById(int id){
		List<UniversalObject> allRecords = this.selectAllObjects();
		Iterator<UniversalObject> iterator = allRecords.iterator();
		while(iterator.hasNext()){
			UniversalObject dbUObject = iterator.next();
			if(dbUObject.getId().equals(id)){
				return NotificationRuleTransformer.transformToNotification(dbUObject);
			}
		}
		
		return null;
	}

	public boolean deleteAll(){
		// The single empty line parses to null, so readers then see an empty store.
		StoreMan.create(getStoragePath(), Arrays.asList(""));
		return Boolean.TRUE;
	}
	
	/**
	 * A null list leaves the file untouched; otherwise it is emptied and then written in two
	 * separate steps.
	 */
	protected void deleteAllInsertNewObjects( List<UniversalObject> uos ){
		if(uos == null) return;
		
		//delete all
		this.deleteAll();
		
		//Create new content
		String newContent = new Gson().toJson(uos);
		StoreMan.create(getStoragePath(), Arrays.asList(newContent));
	}
}
