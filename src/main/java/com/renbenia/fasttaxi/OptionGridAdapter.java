/*
 * Maps a list of option strings to grid cells and colors each cell on or off. With a selection
 * list, a cell is on when the entry at its position is "1"; without one, it is on when its text
 * equals the highlighted option.
 */
package com.renbenia.fasttaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells of the option pickers: regions, districts and places (grid_cell_region, the chosen one
 * highlighted), the remark key pad (type "1") and the remark options (type "2", red when selected),
 * both in grid_cell_region_2.
 */
public class OptionGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> mOptionArr;
	private ArrayList<String> mSelectArr;
	private String mType;
	private String mHighlight;

	public OptionGridAdapter(Context context, ArrayList<String> optionArr) {
		this(context, optionArr, null, null);
	}

	public OptionGridAdapter(Context context, ArrayList<String> optionArr, String type) {
		this(context, optionArr, null, type);
	}

	public OptionGridAdapter(Context context, ArrayList<String> optionArr, ArrayList<String> selectArr, String type) {
		mInflater = LayoutInflater.from(context);
		mOptionArr = optionArr;
		mSelectArr = selectArr;
		mType = type;
	}

	public void setHighlight(String option) {
		mHighlight = option;
	}

	public int getCount() {
		return mOptionArr.size();
	}

	public Object getItem(int position) {
		return mOptionArr.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		// The layout depends only on whether a type is given, which is fixed per adapter, so a
		// recycled cell always has the layout this call would inflate.
		if (cell == null)
			cell = mInflater.inflate(mType == null ? R.layout.grid_cell_region : R.layout.grid_cell_region_2, parent, false);
		String option = mOptionArr.get(position);
		((TextView) cell.findViewById(R.id.gridCellRegionText)).setText(option);
		boolean isOn;
		// Positions past the selection list's end count as off: selections ["0","1"] with three
		// options turn on only the second cell. With no highlight set, equals(null) is false and
		// every cell stays gray.
		if (mSelectArr != null)
			isOn = position < mSelectArr.size() && mSelectArr.get(position).equals("1");
		else
			isOn = option.equals(mHighlight);
		// Type "2" marks an on cell red, any other type or none orange; off cells are gray.
		int onDrawable = "2".equals(mType) ? R.drawable.red : R.drawable.orange;
		cell.findViewById(R.id.gridCellRegionRootView).setBackgroundResource(isOn ? onDrawable : R.drawable.gray);
		return cell;
	}
}
