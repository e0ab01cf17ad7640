/*
 * Provides a two-grid picker backed by the location table of a local SQLite file. The top grid
 * lists distinct regions. The bottom grid lists the districts of the selected region at level 0,
 * or the locations of the selected district at deeper levels. Tapping a district at level 0 pushes
 * a new instance at level 1 that carries the region and district in its arguments. Picking a final
 * option reports it to the host activity through OnOptionSelectedListener and pops the back stack
 * from the level-0 entry. The selected region is also stored in shared preferences, and a
 * recreated fragment prefers that stored value. Arguments must be set before onCreateView because
 * level and inputType are read from them.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class RegionOption2Fragment extends Fragment {

	/**
	 * Depth in the picker stack: 0 pairs regions with districts, and higher levels pair regions
	 * with locations of the selected district.
	 */
	private int level;
	/**
	 * Tag taken from the arguments and handed back unchanged with every selection.
	 */
	private String inputType;
	private String selectedRegion = "";
	private String selectedDistrict = "";
	
	/*
	 * The activity that creates an instance of this fragment must
	 * implement this interface in order to receive event callbacks.
	 */
	public interface OnOptionSelectedListener {
	    /**
	     * onOptionSelected receives the chosen name plus inputType. onRegionTabOptionChanged fires
	     * when a different region is tapped at a deeper level.
	     */
	    public void onOptionSelected(String options, String inputType);
	    public void onRegionTabOptionChanged(String newRegion);
	}
	
	// Use this instance of the interface to deliver action events
    OnOptionSelectedListener mCallback;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // The cast fails fast here if the host activity does not implement the interface.
            mCallback = (OnOptionSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + "must implement OnOptionSelectedListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_region_option2, container, false);

		final Bundle arguments = getArguments();
		arguments.getBoolean("reset", false);
		// After recreation, a non-empty region in preferences wins over the bundle value, since
		// setSelectedRegion and level-0 region taps write it there.
		if (savedInstanceState != null) {
			SharedPreferences pre = getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
			String theNewRegion = pre.getString("selectedRegion", "");
			if (theNewRegion.equals("")) {
				selectedRegion = savedInstanceState.getString("selectedRegion");
			} else {
				selectedRegion = theNewRegion;
			}
			selectedDistrict = savedInstanceState.getString("selectedDistrict");
		} else {
			// On fresh creation only empty fields are filled from the arguments, and a null
			// argument becomes "".
			if (selectedRegion == null || selectedRegion.equals("")) {
				selectedRegion = arguments.getString("selectedRegion") == null ? "" : arguments.getString("selectedRegion");
			}
			if (selectedDistrict == null || selectedDistrict.equals("")) {
				selectedDistrict = arguments.getString("selectedDistrict") == null ? "" : arguments.getString("selectedDistrict");
			}
		}
		
		// consume touches so they don't pass through the fragment
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// not doing anything
				return true;
			}
		});
		
		// A missing "level" argument reads as 0.
		level = arguments.getInt("level");
		inputType = arguments.getString("inputType");
		
		final ArrayList<String> optionStrArr1 = new ArrayList<String>();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(DatabaseManager.DB_PATH + "/" + "taxi.db", null);
		// GROUP BY region yields one row per region, ordered by id.
		Cursor cur = database.rawQuery("SELECT * FROM location GROUP BY region ORDER BY id", null);
		if (cur != null) {
			int numLoc = cur.getCount();
			if (numLoc > 0) {
				if (cur.moveToFirst()) {
					do {
						String region = cur.getString(cur.getColumnIndex("region"));
						optionStrArr1.add(region);
					} while (cur.moveToNext());
				}
			}
			cur.close();
		}
		database.close();
		
		final GridView optionGrid1 = (GridView) rootView.findViewById(R.id.gridView1);
		final GridView optionGrid2 = (GridView) rootView.findViewById(R.id.gridView2);
		final OptionGridAdapter adapter = new OptionGridAdapter(getActivity(), optionStrArr1);
		optionGrid1.setAdapter(adapter);
		optionGrid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String newOption = optionStrArr1.get(position);
				// At level 0 a region tap updates the selection in place, persists it, reloads the
				// bottom grid with that region's districts and moves the highlight.
				if (level == 0) {
					selectedRegion = newOption;
					SharedPreferences pre = view.getContext().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
					pre.edit().putString("selectedRegion", selectedRegion).commit();
					refreshDistrict(optionGrid2);
					adapter.setHighlight(selectedRegion);
					adapter.notifyDataSetChanged();
				} else {
					// At a deeper level, tapping a different region pops this level's back-stack
					// entry and everything above it, then notifies the host. Tapping the same
					// region does nothing.
					if (!selectedRegion.equals(optionStrArr1.get(position))){
						FragmentManager fm = getFragmentManager();
						fm.popBackStack("REGION_OPTION_FRAGMENT_"+level, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						
						mCallback.onRegionTabOptionChanged(newOption);
					} 
				}
			}
			
		});
		
		// Restores the highlight and the bottom grid when a region is already known.
		if (!selectedRegion.equals("")) {
			adapter.setHighlight(selectedRegion);
			adapter.notifyDataSetChanged();
			refreshDistrict(optionGrid2);
		}
		
		return rootView;
	}

	/**
	 * The tag and back-stack name end in nextLevel; for example, level 1 becomes
	 * "REGION_OPTION_FRAGMENT_1", which that level pops when a different region is chosen.
	 */
	public void onClickAddFragment(Fragment f, int nextLevel, String selectedKey, String inputType) {
		// 1. Get an instance of fragment manager.
		FragmentManager fm = f.getFragmentManager();
		// 2. Open a new fragment transaction.
		FragmentTransaction ft = fm.beginTransaction();
		// 3. Get a fragment to use.
		Fragment detailFrag = new RegionOption2Fragment();
		// 3.1 with parameter to new fragment
		Bundle arguments = new Bundle();
		arguments.putInt("level", nextLevel);
		arguments.putString("selectedRegion", selectedRegion);
		arguments.putString("selectedDistrict", selectedDistrict);
		arguments.putString("inputType", inputType);
		detailFrag.setArguments(arguments);
		// 4. Set the fragment to use if the container.
		ft.replace(R.id.fragmentOrderFormRootLayout, detailFrag, "RegionOptionFragment"+nextLevel);
		// 5. Add the transaction to the back stack.
		ft.addToBackStack("REGION_OPTION_FRAGMENT_"+nextLevel);
		// 6. Commit the transaction.
		ft.commit();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both selections are saved so onCreateView can restore them after recreation.
		savedInstanceState.putString("selectedRegion", selectedRegion);
		savedInstanceState.putString("selectedDistrict", selectedDistrict);
		super.onSaveInstanceState(savedInstanceState); 
	}
	
	private void refreshDistrict(GridView optionGrid2) {
		final ArrayList<String> optionStrArr2 = new ArrayList<String>();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(DatabaseManager.DB_PATH + "/" + "taxi.db", null);
		Cursor cur;
		// Level 0 lists districts of selectedRegion; any other level lists locations of
		// selectedDistrict.
		if (level == 0) {
			cur = database.rawQuery("SELECT * FROM location WHERE region = ? GROUP BY district ORDER BY id", new String[] { String.valueOf(selectedRegion) });
			if (cur != null) {
				int numLoc = cur.getCount();
				if (numLoc > 0) {
					if (cur.moveToFirst()) {
						do {
							String district = cur.getString(cur.getColumnIndex("district"));
							optionStrArr2.add(district);
						} while (cur.moveToNext());
					}
				}
				cur.close();
			}
		} else {
			cur = database.rawQuery("SELECT * FROM location WHERE district = ? GROUP BY location ORDER BY id", new String[] { String.valueOf(selectedDistrict) });
			if (cur != null) {
				int numLoc = cur.getCount();
				if (numLoc > 0) {
					if (cur.moveToFirst()) {
						do {
							String location = cur.getString(cur.getColumnIndex("location"));
							optionStrArr2.add(location);
						} while (cur.moveToNext());
					}
				}
				cur.close();
			}
		}
		database.close();
		

		optionGrid2.setAdapter(new OptionGridAdapter(optionGrid2.getContext(), optionStrArr2));
		// At level 0 a long press picks a district directly, without drilling down to its
		// locations. Other levels ignore it but still consume the event by returning true.
		optionGrid2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (level == 0) {
					mCallback.onOptionSelected(optionStrArr2.get(position), inputType);
					FragmentManager fm = getFragmentManager();
					// An inclusive pop by this name removes the level-0 entry and all above it,
					// closing the picker when level 0 was added under that name.
					fm.popBackStack("REGION_OPTION_FRAGMENT_0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				return true;
			}
		});
		optionGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// At level 0 a tap stores the district and pushes level 1 to show its locations.
				if (level == 0) {
					selectedDistrict = optionStrArr2.get(position);
					onClickAddFragment(RegionOption2Fragment.this, level+1, selectedDistrict, inputType);
				} else {
					mCallback.onOptionSelected(optionStrArr2.get(position), inputType);
					FragmentManager fm = getFragmentManager();
					fm.popBackStack("REGION_OPTION_FRAGMENT_0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
			
		});
	}
	
	/**
	 * Needs an attached activity for getActivity. The region is persisted so that a recreated
	 * onCreateView prefers it over the saved bundle.
	 */
	public void setSelectedRegion(String region) {
		selectedRegion = region;
		SharedPreferences pre = getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
		pre.edit().putString("selectedRegion", selectedRegion).commit();
	}
	
}
