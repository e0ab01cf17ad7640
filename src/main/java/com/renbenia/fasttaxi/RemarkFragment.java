/*
 * Remark editor with two grids: a keypad whose keys append text to a display with a backspace
 * button, and a fixed list of remark options that can each be switched on or off. Selection is
 * kept in optionSelectArr as "1"/"0" strings aligned by index with remark_list. On first creation
 * the selection and typed text come from the arguments, and after recreation from the saved state.
 * Confirm hands flags, option labels and text to the host activity and pops the back stack through
 * the entry REMARK_FRAGMENT_0.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class RemarkFragment extends Fragment {
    
    /**
     * One "0" or "1" per remark option, in grid order. The same list object goes to the option
     * adapter and to the confirm callback, so taps change what both see.
     */
    private ArrayList<String> optionSelectArr;
    /**
     * Host activity, assigned in onAttach and called by the confirm button.
     */
    OnRemarkConfirmedListener mCallback;
    
    public interface OnRemarkConfirmedListener {
        public void onRemarkConfirmed(ArrayList<String> selectStrArr, ArrayList<String> optionStrArr, String keyPadText);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host lacking the interface fails here at attach time, not later at confirm.
            mCallback = (OnRemarkConfirmedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnRemarkConfirmedListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remark, container, false);
        final TextView keyPadText = (TextView)rootView.findViewById(R.id.textViewKeyPad2);
        keyPadText.setSelected(true);
        
        // On first creation, values come from the arguments if present; after recreation, the
        // saved bundle replaces them.
        if (savedInstanceState == null) {
            Bundle dataBundle = getArguments();
            if (dataBundle != null) {
                if (dataBundle.getStringArrayList("optionSelectArr") != null) {
                    optionSelectArr = dataBundle.getStringArrayList("optionSelectArr");
                }
                if (dataBundle.getString("keyPadText") != null) {
                    
                    keyPadText.setText(dataBundle.getString("keyPadText"));
                }
            }
            // The default holds eleven "0" entries, with every option off. The tap handler indexes
            // this list by grid position, so its length must cover every entry in remark_list.
            if (optionSelectArr == null) {
                optionSelectArr = new ArrayList<String>(Arrays.asList("0","0","0","0","0","0","0","0","0","0","0"));
            }
        } else {
            // Reads the keys written by onSaveInstanceState below.
            optionSelectArr = savedInstanceState.getStringArrayList("optionSelectArr");
            keyPadText.setText(savedInstanceState.getString("keyPadText"));
        }
        
        rootView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stop pass the touch event to the fragment under
                return true;
            }
        });
        
        // Bind the options to the grid view
        final ArrayList<String> keyPadStrArr = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.remark_pad_list)));
        final ExpandableHeightGridView keyPadGrid = (ExpandableHeightGridView)rootView.findViewById(R.id.gridView1);
        keyPadGrid.setAdapter(new OptionGridAdapter(getActivity(), keyPadStrArr, "1"));
        keyPadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Concatenating with + turns the displayed text into a plain String, dropping
                // earlier <small> styling. The replaceAll then wraps every occurrence again, and
                // its first argument is treated as a regular expression.
                String combinedStr = keyPadText.getText() + keyPadStrArr.get(position);
                combinedStr = combinedStr.replaceAll(view.getResources().getString(R.string.plus_sign_translate_2), "<small>" + view.getResources().getString(R.string.plus_sign_translate_2) + "</small>");
                // Html.fromHtml renders the <small> tags as smaller text.
                keyPadText.setText(Html.fromHtml(combinedStr));
            }
            
        });
        keyPadGrid.setExpanded(true);
        
        final Button backButton = (Button)rootView.findViewById(R.id.buttonBackKey);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Drops one trailing character, so "AB" becomes "A"; empty text is left alone, and
                // setting a String clears any remaining styling.
                if (keyPadText.getText() != null && keyPadText.getText().toString().length() > 0) {
                    String keyPadStr = keyPadText.getText().toString().substring(0, keyPadText.getText().toString().length() - 1);
                    keyPadText.setText(keyPadStr);
                }
            }
        });
        
        final ArrayList<String> optionStrArr = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.remark_list)));
        final ExpandableHeightGridView optionGrid = (ExpandableHeightGridView)rootView.findViewById(R.id.gridViewRemarkOption);
        optionGrid.setAdapter(new OptionGridAdapter(getActivity(), optionStrArr, optionSelectArr, "2"));
        optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped cell's background is changed directly. If getChildAt returns null,
                // neither the background nor the flag changes.
                RelativeLayout root = (RelativeLayout)parent.getChildAt(position);
                if (root != null) {
                    // Toggles between the two states: "0" becomes "1" with the red background, and
                    // "1" goes back to "0" with gray.
                    if (optionSelectArr.get(position).equals("0")) {
                        root.setBackgroundResource(R.drawable.red);
                        optionSelectArr.set(position, "1");
                    } else {
                        root.setBackgroundResource(R.drawable.gray);
                        optionSelectArr.set(position, "0");
                    }
                }
            }
        });
        optionGrid.setExpanded(true);
        
        final Button confirmButton = (Button)rootView.findViewById(R.id.button1);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passes the live selection list, the option labels in the same order, and the
                // typed text as a plain string.
                mCallback.onRemarkConfirmed(optionSelectArr, optionStrArr, keyPadText.getText().toString());
                // Removes the remark screen inclusive of the back stack entry named
                // REMARK_FRAGMENT_0.
                getFragmentManager().popBackStack("REMARK_FRAGMENT_0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Finds the text view through the activity and stores it with the flags under the keys
        // onCreateView reads when savedInstanceState is non-null.
        TextView keyPadText = (TextView)getActivity().findViewById(R.id.textViewKeyPad2);
        outState.putString("keyPadText", keyPadText.getText().toString());
        outState.putStringArrayList("optionSelectArr", optionSelectArr);
    }

    
}
