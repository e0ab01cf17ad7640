/*
 * Adapts a list of strings to one-line text rows, reusing a recycled row when the list view offers
 * one; the item id is simply the row's position.
 */
package com.obdavio.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Adapter that shows a list of strings, one text row each.
 */
public class BaseListAdapter extends BaseAdapter {
	protected ArrayList<String> list;
	private LayoutInflater inflater;

	public BaseListAdapter(Context genericContext, ArrayList<String> theList) {
		list = theList;
		inflater = LayoutInflater.from(genericContext);
	}

	public BaseListAdapter(Context genericContext, ArrayList<LinkedHashMap<String,Object>> theList, String keyStr) {
		list = new ArrayList<String>();
		inflater = LayoutInflater.from(genericContext);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// simple_list_item_1 has a TextView as its root, so both a recycled view and a freshly
		// inflated one can be cast straight to TextView and given the string at that position.
		TextView v = (TextView) convertView;
		if (v == null)
			v = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		v.setText(list.get(position));
		return v;
	}
}
