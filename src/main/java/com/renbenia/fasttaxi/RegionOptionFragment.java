/*
 * Shows a grid of place names read from the local SQLite "location" table and lets the user drill
 * down three levels: regions at level 0, the districts of a chosen region at level 1, and the
 * locations of a chosen district at any higher level. Each level is a new instance of this
 * fragment. onClickAddFragment creates it, passes level, parent option and inputType in its
 * arguments, puts it in the order form container and records it on the back stack under a name
 * ending in that level. A final pick goes to the host activity with the unchanged inputType, and
 * then the back stack is popped through the entry named REGION_OPTION_FRAGMENT_0.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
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

public class RegionOptionFragment extends Fragment {
    
    /**
     * Host activity, assigned in onAttach; both grid listeners deliver the final choice through
     * it.
     */
    OnOptionSelectedListener mCallback;
    
    /**
     * The host receives the picked region, district or location name, together with the inputType
     * this fragment was given in its arguments.
     */
    public interface OnOptionSelectedListener {
        public void onOptionSelected(String selectedKey, String inputType);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time rather than
            // at the first selection; the rethrown message is plain concatenation with no space
            // before "must".
            mCallback = (OnOptionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnOptionSelectedListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_region_option, container, false); 
        rootView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stop pass the touch event to the fragment under
                return true;
            }
        });
        
        // Instances built by onClickAddFragment always carry level, option and inputType; a
        // missing "level" key reads as 0.
        Bundle arguments = getArguments();
        
        final int level = arguments.getInt("level");
        // Filter for the query: a region name at level 1, a district name at level 2 or more; not
        // used at level 0.
        String optionStr = arguments.getString("option");
        
        final String inputType = arguments.getString("inputType");
        
        // Load the regions, districts or locations for the current level
        final ArrayList<String> optionStrArr = new ArrayList<String>();
        // Opened on the UI thread each time the view is created, and closed below once the cursor
        // has been read.
        final SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(DatabaseManager.DB_PATH + "/" + "taxi.db", null);
        if (level == 0) {
            // GROUP BY region yields one row per distinct region, so each name appears once in the
            // grid.
            final Cursor cur = database.rawQuery("SELECT * FROM location GROUP BY region", null);
            if (cur != null) {
                final int numLoc = cur.getCount();
                // moveToFirst is false on an empty result, which leaves optionStrArr empty and the
                // grid blank.
                if (numLoc > 0 && cur.moveToFirst()) {
                    do {
                        final String region = cur.getString(cur.getColumnIndex("region"));
                        optionStrArr.add(region);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        } else if (level == 1) {
            // String.valueOf on a null option binds the literal text "null", so that case simply
            // matches no rows.
            final Cursor cur = database.rawQuery("SELECT * FROM location WHERE region = ? GROUP BY district", new String[]{String.valueOf(optionStr)});
            if (cur != null) {
                final int numLoc = cur.getCount();
                if (numLoc > 0 && cur.moveToFirst()) {
                    do {
                        final String district = cur.getString(cur.getColumnIndex("district"));
                        optionStrArr.add(district);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        } else {
            // Any level other than 0 or 1 reaches this branch, so level 2 and any higher value
            // list the locations of the chosen district.
            final Cursor cur = database.rawQuery("SELECT * FROM location WHERE district = ? GROUP BY location", new String[]{String.valueOf(optionStr)});
            if (cur != null) {
                final int numLoc = cur.getCount();
                if (numLoc > 0 && cur.moveToFirst()) {
                    do {
                        final String location = cur.getString(cur.getColumnIndex("location"));
                        optionStrArr.add(location);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }
        database.close();
        
        // Bind the options to the grid view
        final GridView optionGrid = (GridView)rootView.findViewById(R.id.regionOptionGridLayout);
        // The grid position equals the index in optionStrArr, and the click handlers rely on that
        // to look up the tapped name.
        optionGrid.setAdapter(new OptionGridAdapter(getActivity(), optionStrArr));
        // Levels 0 and 1 are intermediate. A tap goes one level deeper, and a long press accepts
        // the current name without descending, so long-pressing a region returns the region
        // itself.
        if (level <= 1) {
            optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Pushes the next level with the tapped name as its filter. For example,
                    // tapping a region at level 0 opens level 1 listing that region's districts.
                    onClickAddFragment(RegionOptionFragment.this, level + 1, optionStrArr.get(position), inputType);
                }
                
            });
            
            optionGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    mCallback.onOptionSelected(optionStrArr.get(position), inputType);
                    // Removes every picker level in one step, inclusive of the entry named
                    // REGION_OPTION_FRAGMENT_0, after the callback has run.
                    getFragmentManager().popBackStack("REGION_OPTION_FRAGMENT_0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and push another level.
                    return true;
                }
                       
            });
        } else {
            // The deepest level has nothing further to drill into, so a single tap selects.
            optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCallback.onOptionSelected(optionStrArr.get(position), inputType);
                    getFragmentManager().popBackStack("REGION_OPTION_FRAGMENT_0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                       
            });
        }

        return rootView;
    }
    
    /**
     * The new level replaces whatever is in fragmentOrderFormRootLayout and goes on the back
     * stack, so Back returns to the previous level. For nextLevel 2, the tag is
     * RegionOptionFragment2 and the stack name is REGION_OPTION_FRAGMENT_2.
     */
    public void onClickAddFragment(Fragment f, int nextLevel, String selectedKey, String inputType) {
        final FragmentManager fm = f.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment detailFrag = new RegionOptionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("level", nextLevel);
        arguments.putString("option", selectedKey);
        arguments.putString("inputType", inputType);
        detailFrag.setArguments(arguments);
        
        ft.replace(R.id.fragmentOrderFormRootLayout, detailFrag, "RegionOptionFragment" + nextLevel);
        ft.addToBackStack("REGION_OPTION_FRAGMENT_" + nextLevel);
        ft.commit();
    }
    
}
