/*
 * Sorts list items by a precomputed Chinese-numeral key and finds or converts the Chinese digit
 * characters zero to nine.
 */
package com.zallanor.cnNumberSort;

import com.downloadDate.ListItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class cnNumberSort {
	
	/**
	 * Each character's array index equals its digit value, so both lookups turn a match into a
	 * number by position.
	 */
	static private String[] szChar = {"零","一","二","三","四","五","六","七","八","九"};
	
	public static int getZhNumberValue(String szValue){
		int nIndex = -1;
		for (int i=0; i<szChar.length; i++){
			if (szValue.equals(szChar[i])){
				nIndex = i;
				break;
			}
		}
		return nIndex;
	}
	
	/**
	 * Digits are tried in value order, not text order: for a text where three comes before one,
	 * the position of one is returned; -1 when no digit occurs.
	 */
	public static int getZhNumberIndex(String szText){
		int nIndex = -1;
		for (int i=0; i<szChar.length; i++){
			nIndex = szText.indexOf(szChar[i]);
			if(nIndex >= 0){
				break;
			}
		}
		return nIndex;
	}

	/**
	 * Orders ListItemData ascending by getCnSortIndex.
	 */
	public static class ComparatorZhNumber implements Comparator{
		@Override
		public int compare(Object arg0, Object arg1) {
			ListItemData t_item1 = (ListItemData) arg0;
			ListItemData t_item2 = (ListItemData) arg1;
			int flag = Integer.compare(t_item1.getCnSortIndex(), t_item2.getCnSortIndex());
			return flag;
		}
		
	}
	
	/**
	 * Sorts a copy and leaves the caller's list unchanged; Collections.sort is stable, so items
	 * with equal keys keep their order.
	 */
	public static ArrayList<ListItemData> ExecuteCnNumberSort(ArrayList<ListItemData> AuthorList_){
		ArrayList<ListItemData> L_zhsortList = new ArrayList<ListItemData>();
		L_zhsortList.clear();
		L_zhsortList.addAll(AuthorList_);
		final ComparatorZhNumber L_zhsorter = new ComparatorZhNumber ();
		Collections.sort(L_zhsortList, L_zhsorter);
		return L_zhsortList;
	}
}
