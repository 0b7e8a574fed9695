/*
 * Static list checks that treat a null or empty list, or a null value, as "not found" rather than
 * throwing.
 */
package com.zallanor.camera;

import java.util.Iterator;
import java.util.List;

public class ManagerList {
	public static boolean CheckValuesInStringList(List<String> mlist,
			String values) {
		boolean ret = false;
		if (mlist == null || values == null) {
			return false;
		}
		if (mlist.isEmpty() || mlist.size() < 1) {
			return false;
		}
		// An empty string never counts as present, even if the list holds one.
		if (values.isEmpty()){
			return false;
		}
	
		Iterator<String> mIt = mlist.iterator();
		while (mIt.hasNext()) {
			// A null element in the list throws NullPointerException here when toString() is
			// called.
			String s = mIt.next().toString();
			if (s.equals(values)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public static boolean CheckValuesInIntegerList(List<Integer> mlist,
			Integer values) {
		boolean ret = false;
		if (mlist == null || values == null) {
			return false;
		}
		if (mlist.isEmpty() || mlist.size() < 1) {
			return false;
		}
		
		Iterator<Integer> mIt = mlist.iterator();
		while (mIt.hasNext()) {
			Integer s = mIt.next();
			// Calling equals on the value side means null list elements are simply skipped.
			if (values.equals(s)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public static boolean CheckListIsEmpty(List<?> mList) {
		boolean ret = false;
		// Returns true for both a null list and an empty one.
		if (mList == null || mList.isEmpty() || mList.size() < 1) {
			ret = true;
		}

		return ret;
	}
}
