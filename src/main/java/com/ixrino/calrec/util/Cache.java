/*
 * Keeps recording lists in one static map shared by the whole process, keyed by the storage flag
 * (external or internal), recording type and recording state. Callers check or fetch a list with
 * has or getFromCache, store one with insertUpdate, and drop entries with invalidateList or
 * clearCache. An invalidated entry maps to null, so it reads the same as a missing one.
 */
package com.ixrino.calrec.util;

import com.ixrino.calrec.bo.Recording;

import java.util.HashMap;
import java.util.List;

public class Cache {
	/* use a hash map: each list is identified by the storage flag, recType and
	 * recState as key; the recording list is the value
	 */
	private static HashMap<String, List<Recording>> cache = new HashMap<String,List<Recording>>();
	
	
	/**
	 * Method used to clear the cache. 
	 */
	public static void clearCache(){
		// remove the lists from the hash map
		if(cache != null){
			// Removes every entry, including those set to null by invalidateList.
			cache.clear();
		}
	} 
	
	/**
	 * Method which returns the Recordings list stored by using an external or an 
	 * internal source for a specific recording state and type
	 * @param external
	 * @return the cached Recording list or null if not present in the cache.
	 */
	public static List<Recording> getFromCache(boolean external, int recType, int recState) {
		// Returns null both when the key was never stored and when invalidateList set it.
		return cache.get( getKey(external, recType, recState) );
	}
	
	/**
	 * adds a new list to the cache for the specific recording state and type
	 * @param list
	 * @param external
	 */
	public static void insertUpdate(List<Recording> list, boolean external, int recType, int recState) {
		/* generate the id for the list */
		// will update if already exists in the cache
		cache.put(getKey(external, recType, recState), list);
	}

	/**
	 * tests whether a list exists in the cache for the specific recording state and type
	 * @param external
	 * @return true if a list is cached for the key
	 */
	public static boolean has(boolean external, int recType, int recState) {
		/* generate the id for the list */
		return cache.get(getKey(external, recType, recState)) != null;
	}
	
	/**
	 * Invalidates a cache entry without actually deleting it; the entry is
	 * set null
	 * @param external
	 */
	public static void invalidateList(boolean external, int recType, int recState) {
		/* generate the id for the list */
		cache.put(getKey(external, recType, recState), null);
	}
	
	/**
	 * Builds the key by joining the three values as text: external=true, recType=1, recState=2
	 * gives "true12".
	 */
	private static String getKey(boolean external, int recType, int recState){
		return Boolean.toString(external) + recType + recState;
	}
}
