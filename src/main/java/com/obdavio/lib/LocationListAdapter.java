/*
 * Feeds place names to the base list adapter, either as plain strings or as one keyed field taken
 * from each map record.
 */
package com.obdavio.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LocationListAdapter extends BaseListAdapter { //一個自訂ListAdapter, 處理地點列表
	public LocationListAdapter(Context genericContext, ArrayList<String> theList) {
		super(genericContext, theList);
	}
	
	public LocationListAdapter(Context genericContext, ArrayList<LinkedHashMap<String,Object>> theList, String keyStr) {
		super(genericContext, theList, keyStr);
		ArrayList<String> tmpArrayList = new ArrayList<String>();
		for(LinkedHashMap<String,Object> tmpMap : theList) {
			tmpArrayList.add((String)tmpMap.get(keyStr));
		}
		// The map list given to super is replaced by the extracted strings, so a record without
		// keyStr adds null.
		super.list = tmpArrayList;
	}
}
