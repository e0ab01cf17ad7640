/*
 * Shows a record summary for one of three recent dates, in either a cumulative mode or a
 * single-day mode. The spinner offers today and the two days before it. Each mode change or date
 * change posts the user id and a date range to a remote history endpoint on a background thread.
 * The returned score, icon and order counts are written into text views through a main-thread
 * Handler. The mIsTotal flag is shared by the mode buttons, dataRefresh and the out/in click
 * handlers, which open a RecordListFragment with the same date range so the list matches the
 * summary.
 */
package com.renbenia.fasttaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdavio.lib.AppCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class RecordFragment extends Fragment {
	/**
	 * Created on the thread that constructs the fragment, normally the main thread;
	 * downloadHistory posts its view updates through it because views may not be touched from its
	 * worker thread.
	 */
	private Handler interfaceRefreshHandler = new Handler();
	/**
	 * True means totals up to the end of the chosen day, false means that day alone; kept across
	 * recreation by onSaveInstanceState.
	 */
	private boolean mIsTotal;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_record, container, false);

		if (savedInstanceState != null) {
			// Restores the mode written by onSaveInstanceState; a fresh creation starts in daily
			// mode.
			mIsTotal = savedInstanceState.getBoolean("mIsTotal", true);
		} else {
			mIsTotal = false;
		}
		
		Calendar c = Calendar.getInstance();
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		final ArrayList<String> itemsArr = new ArrayList<String>();
		// Builds three "yyyy-MM-dd" strings newest first: index 0 is today, 1 yesterday, 2 the day
		// before. itemsArr keeps the spinner's order, so a spinner position indexes it directly.
		for (int i = 0; i < 3; i++) {
			itemsArr.add(df.format(c.getTime()));
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		
		String[] items = new String[itemsArr.size()];
        for (int i=0; i<itemsArr.size(); i++) items[i] = itemsArr.get(i);
        final Spinner dateSpinner = (Spinner) rootView.findViewById(R.id.spinnerRecordDate);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(aa);
        Button totalButton = (Button) rootView.findViewById(R.id.buttonTotal);
        Button dailyButton = (Button) rootView.findViewById(R.id.buttonDaily);
        
        // Colours the buttons to match the restored mode before any click happens.
        interfaceRefresh(rootView);
        
        totalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The flag must change before dataRefresh, which reads it to choose the date
				// range.
				mIsTotal = true;
				interfaceRefresh(rootView);
				dataRefresh(rootView, itemsArr.get(dateSpinner.getSelectedItemPosition()));
			}
		});
        
        dailyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mIsTotal = false;
				interfaceRefresh(rootView);
				dataRefresh(rootView, itemsArr.get(dateSpinner.getSelectedItemPosition()));
			}
		});
        
        LinearLayout outLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRecordOut);
        outLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// 1. Get an instance of fragment manager.
				FragmentManager fm = getFragmentManager();
				// 2. Open a new fragment transaction.
				FragmentTransaction ft = fm.beginTransaction();
				// 3. Get a fragment to use.
				Fragment detailFrag = new RecordListFragment();
				// 3.1 with parameter to new fragment
				Bundle arguments = new Bundle();
				arguments.putString("type", "out");
				String dateStr = itemsArr.get(dateSpinner.getSelectedItemPosition());
				// In total mode no fromDate is passed, so the list covers everything up to the end
				// of the chosen day. In daily mode it spans that day from 00:00:00 to 23:59:59,
				// the same range dataRefresh requests.
				if (!mIsTotal) {
					arguments.putString("fromDate", dateStr+" 00:00:00");
				}
				arguments.putString("toDate", dateStr+" 23:59:59");
				detailFrag.setArguments(arguments);
				// 4. Set the fragment to use if the container.
				ft.replace(R.id.relativeLayoutRecordFragment, detailFrag, "RecordOutFragment");
				// 5. Add the transaction to the back stack.
				ft.addToBackStack("RECORD_OUT_FRAGMENT");
				// 6. Commit the transaction.
				ft.commit();
			}
		});
        
        LinearLayout inLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRecordIn);
        inLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// 1. Get an instance of fragment manager.
				FragmentManager fm = getFragmentManager();
				// 2. Open a new fragment transaction.
				FragmentTransaction ft = fm.beginTransaction();
				// 3. Get a fragment to use.
				Fragment detailFrag = new RecordListFragment();
				// 3.1 with parameter to new fragment
				Bundle arguments = new Bundle();
				arguments.putString("type", "in");
				String dateStr = itemsArr.get(dateSpinner.getSelectedItemPosition());
				if (!mIsTotal) {
					arguments.putString("fromDate", dateStr+" 00:00:00");
				}
				arguments.putString("toDate", dateStr+" 23:59:59");
				detailFrag.setArguments(arguments);
				// 4. Set the fragment to use if the container.
				ft.replace(R.id.relativeLayoutRecordFragment, detailFrag, "RecordInFragment");
				// 5. Add the transaction to the back stack.
				ft.addToBackStack("RECORD_IN_FRAGMENT");
				// 6. Commit the transaction.
				ft.commit();
			}
		});
        
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a date reloads the summary for it in the current mode.
				dataRefresh(rootView, itemsArr.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing happen							
			}
		});
        
        // Initial load for the spinner's current selection, which is today on a fresh view.
        dataRefresh(rootView, itemsArr.get(dateSpinner.getSelectedItemPosition()));
        
        Button websiteLinkButton = (Button) rootView.findViewById(R.id.buttonUrl);
        websiteLinkButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view) {
        		// Opens ContactUsActivity and passes it the site address string from resources
        		// under the "url" extra.
        		Intent intent = new Intent(view.getContext(), ContactUsActivity.class); 
				Bundle extraBundle = new Bundle();
				extraBundle.putString("url", view.getContext().getResources().getString(R.string.splash_real_url));
				intent.putExtras(extraBundle);
        		RecordFragment.this.startActivity(intent);
        	}
        });
		return rootView;
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Written before super so the value is in the bundle handed back to onCreateView.
		savedInstanceState.putBoolean("mIsTotal", mIsTotal);
		super.onSaveInstanceState(savedInstanceState); 
	}
	
	/**
	 * Changes only button backgrounds, with orange marking the active mode; it does not load data.
	 */
	private void interfaceRefresh(View rootView) {
		Button totalButton = (Button) rootView.findViewById(R.id.buttonTotal);
		Button dailyButton = (Button) rootView.findViewById(R.id.buttonDaily);
		if (mIsTotal) {
			totalButton.setBackgroundResource(R.drawable.orange);
			dailyButton.setBackgroundResource(R.drawable.black);
		} else {
			totalButton.setBackgroundResource(R.drawable.black);
			dailyButton.setBackgroundResource(R.drawable.orange);
		}
	}
	
	/**
	 * With a date string D, daily mode requests "D 00:00:00" to "D 23:59:59". Total mode passes a
	 * null fromDate, so downloadHistory omits from_date and the server receives only the end of
	 * the range.
	 */
	private void dataRefresh(View rootView, String theDateStr) {
		if (mIsTotal) {
			downloadHistory(rootView, null, theDateStr + " 23:59:59");
		} else {
			downloadHistory(rootView, theDateStr + " 00:00:00", theDateStr + " 23:59:59");
		}
	}
	
	private void downloadHistory(final View rootView, final String fromDate, final String toDate) {
        // The dialog is indeterminate and cancelable by the user. It is dismissed in the posted UI
        // update after a successful parse.
        final ProgressDialog dialog = ProgressDialog.show(rootView.getContext(), rootView.getResources().getString(R.string.loading), rootView.getResources().getString(R.string.loading_wait), true, true);
        new Thread(new Runnable() {
			@Override
			public void run() {
				// user_id is always sent; from_date and to_date are added only when non-null.
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
            	parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
            	if (fromDate != null) {
            		parameterList.add(new BasicNameValuePair("from_date", fromDate));
            	}
                if (toDate != null) {
                	parameterList.add(new BasicNameValuePair("to_date", toDate));
                }
                
                // A blocking HTTP POST, which is why this whole body runs on a new thread rather
                // than the main thread.
                String result = AppCore.getHTTPPostContent("https://ridehail.example/app/record_history.php", parameterList);
            	
            	// Set up json mapper
				ObjectMapper mapper = new ObjectMapper();
				try {
					// Values are later cast to Integer, so score, icon, out_order_count and
					// in_order_count are read as JSON integers.
					final LinkedHashMap<String,Object> resultMap = mapper.readValue(result, LinkedHashMap.class);
					// View updates run on the Handler's thread, not this worker thread.
					interfaceRefreshHandler.post(new Runnable() {

	                    public void run() {
	                    	TextView scoreText = (TextView) rootView.findViewById(R.id.textViewScore);
	                    	scoreText.setText(String.valueOf((Integer)resultMap.get("score")));
	                    	TextView iconText = (TextView) rootView.findViewById(R.id.textViewIcon);
	                    	iconText.setText(String.valueOf((Integer)resultMap.get("icon")));
	                    	TextView outOrderText = (TextView) rootView.findViewById(R.id.textViewOutOrder);
	                    	outOrderText.setText(String.valueOf((Integer)resultMap.get("out_order_count")));
	                    	TextView inOrderText = (TextView) rootView.findViewById(R.id.textViewInOrder);
	                    	inOrderText.setText(String.valueOf((Integer)resultMap.get("in_order_count")));
	                    	// An exception from dismiss is logged here rather than thrown.
	                    	try {
	                    		dialog.dismiss();
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
	                    }
		            });
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
