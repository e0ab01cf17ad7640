/*
 * Backs a list of a user's taxi order records, each a string-keyed map, with rows showing date,
 * route, status, a phone button and cancel, reorder and confirm-cancel buttons. The first
 * constructor starts a count-down on the main thread that recomputes each record's "remainSec"
 * every second and redraws the list; the four-argument constructor never starts it. Button clicks
 * post requests to the service on a background thread, then go back through mRefreshHandler to
 * dismiss the progress dialog and, for cancels, tell the parent fragment, which must implement
 * OnRecordCancelledListener.
 */
package com.renbenia.fasttaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OutRecordListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public ArrayList<LinkedHashMap<String, Object>> mRecordArr;
	private Context mContext;
	/**
	 * Seconds left at or below which the cancel and reorder buttons turn red instead of orange.
	 */
	private static final long REORDER_WARNING_TIME = 120;
	/**
	 * Seconds an order counts down from; remainSec is this minus the seconds since the order's
	 * time, so an order placed 200 s ago has 100 s left.
	 */
	private static final long REORDER_REMAIN_TIME = 300;
	/**
	 * Bound to the looper of the thread that builds the adapter, so the request threads use it to
	 * run dialog and callback work back on the UI thread.
	 */
	private Handler mRefreshHandler = new Handler();
	OnRecordCancelledListener mCallback;
	/**
	 * Always this adapter; the anonymous listeners and runnables call through it.
	 */
	private OutRecordListAdapter mAdapter;
	private String mType;

	/**
	 * Display names indexed by the numeric order_status, from AppCore.statusNameArr when it is
	 * non-empty, else from the resource array.
	 */
	private String[] statusArr;
	
	public interface OnRecordCancelledListener {
		public void onRecordCancelled();
	}
	
	public OutRecordListAdapter(Context context, ArrayList<LinkedHashMap<String, Object>> recordArr, Fragment parent) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRecordArr = recordArr;
		
		if (AppCore.statusNameArr != null && AppCore.statusNameArr.length > 0)
			statusArr = AppCore.statusNameArr;
		else
			statusArr = context.getResources().getStringArray(R.array.order_status_array);
		
		// Throws ClassCastException if the fragment does not implement the listener.
		mCallback = (OnRecordCancelledListener)parent;
		// Must be set before refreshCountSec, which calls notifyDataSetChanged through mAdapter.
		mAdapter = this;
		mAdapter.refreshCountSec();
		// Created after the first refresh but before the post; the runnable refreshes again at
		// once and then repeats every 1000 ms.
		mCountDownHandler = new Handler();
		
		mCountDownHandler.post(mCountDownRunnable);
	}
	
	/**
	 * Leaves mCountDownHandler unset and starts no count-down, so records keep whatever remainSec
	 * they already carry; mType "history" hides the action row in getView.
	 */
	public OutRecordListAdapter(Context context, ArrayList<LinkedHashMap<String, Object>> recordArr, Fragment parent, String type) {
		mType = type;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRecordArr = recordArr;

		if (AppCore.statusNameArr != null && AppCore.statusNameArr.length > 0)
			statusArr = AppCore.statusNameArr;
		else
			statusArr = context.getResources().getStringArray(R.array.order_status_array);

		
		mCallback = (OnRecordCancelledListener)parent;
		mAdapter = this;
	}
	
	/**
	 * Prefers order_datetime_3 over order_datetime, as getView does for the shown date, and stores
	 * the result as a Long because getView casts it back to Long.
	 */
	public void refreshCountSec() {
		String dateStr;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar c = Calendar.getInstance();
		Date currentDate = c.getTime();
        long currentDateInMs = currentDate.getTime();
		for (LinkedHashMap<String, Object> record : mRecordArr) {
			dateStr = (String) record.get("order_datetime_3");
			if (dateStr == null)
				dateStr = (String) record.get("order_datetime");
			try {
				Date startDate = sdf.parse(dateStr);
				long diffInMs = currentDateInMs - startDate.getTime();
				// Truncates toward zero, so 1999 ms counts as 1 s.
				long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
				// Goes negative once an order is older than 300 s; getView shows any value at or
				// below zero as red.
				record.put("remainSec", REORDER_REMAIN_TIME - diffInSec);

			} catch (ParseException e) {
				// A record whose date does not parse keeps its previous remainSec, or none.
				e.printStackTrace();
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	 private Handler mCountDownHandler;
	 
	    // Recomputes the remaining seconds of every record once per second, until stopCountDown
	    private final Runnable mCountDownRunnable = new Runnable() {

	        @Override
	        public void run() {
	        	mAdapter.refreshCountSec();
	    	    mCountDownHandler.postDelayed(this, 1000);
	        }
	    };

	// Stops the count-down that the first constructor starts; the list's owner calls it when its view goes.
	public void stopCountDown() {
		mCountDownHandler.removeCallbacks(mCountDownRunnable);
	}
	
	public int getCount() {
		return this.mRecordArr.size();
	}

	public Object getItem(int position) {
		return mRecordArr.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows keep earlier visibility and listeners, so everything below is set again
		// for each position.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.list_cell_out_record, null);

		final Button cancelButton = (Button)convertView.findViewById(R.id.button2);
		final Button reorderButton = (Button)convertView.findViewById(R.id.button3);
		final LinearLayout functionLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutFunctionButton);

		// The status branches further down set this layout again, so for history rows it stays
		// hidden only where those branches hide it.
		if (mType != null && mType.equals("history")) {
	    	functionLayout.setVisibility(View.GONE);
		}

		if( position < mRecordArr.size() ){

			final LinkedHashMap<String, Object> record = mRecordArr.get(position);
			
			TextView dateTxt = (TextView)convertView.findViewById(R.id.textViewOutRecordDate);
			dateTxt.setText((String)record.get("order_datetime"));
			// order_datetime_3 replaces order_datetime when present.
			if (record.get("order_datetime_3") != null)
					dateTxt.setText((String) record.get("order_datetime_3"));
			
			TextView routeTxt = (TextView)convertView.findViewById(R.id.textViewOutRecordRoute);

	    	final String fromLoc = (String)record.get("order_location_1");
	    	final String toLoc = (String)record.get("order_location_2");
	    	String passLoc = (String)record.get("order_location_3");
	    	// With a pass-through stop the route reads "A>B>C", otherwise "A>C".
	    	if (passLoc != null && !passLoc.equals(""))
	    		routeTxt.setText(fromLoc + ">" + passLoc + ">" + toLoc);
	    	else
	    		routeTxt.setText(fromLoc + ">" + toLoc);

			final ImageButton phoneButton = (ImageButton)convertView.findViewById(R.id.imageButtonPhone);
	    	final TextView statusText = (TextView)convertView.findViewById(R.id.textViewOutRecordStatus);
			String statusStr = (String)record.get("order_status");
			boolean isEnablePhone = false;
			final String phoneStr = (String)record.get("accept_user_tel");
			// Stays 0 when order_status is null or empty, which falls to the last status branch
			// and shows both action buttons.
			int statusNum = 0;
			if( statusStr != null && !statusStr.equals("") ){
		    	statusText.setVisibility(View.VISIBLE);
				statusNum = Integer.valueOf(statusStr);
				// A status past the end of statusArr shows blank text and never enables the phone.
				if (statusNum < statusArr.length) {
					statusText.setText(statusArr[statusNum]);

					// The phone is offered only for statuses 3 to 8 and only when accept_user_tel
					// is non-empty.
					if (statusNum == 3 || statusNum == 4 || statusNum == 5 || statusNum == 6 || statusNum == 7 || statusNum == 8) {
						if (phoneStr != null)
							if (phoneStr.length() > 0)
								isEnablePhone = true;
					}
				}
				else
					statusText.setText("");
			}
			else{
		    	statusText.setVisibility(View.GONE);
		    	statusText.setText("");
			}
			
			if( isEnablePhone ){
				phoneButton.setVisibility(View.VISIBLE);
				phoneButton.setBackgroundResource(R.drawable.orange);
				phoneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly rather than opening the dialer, and
						// needs the CALL_PHONE permission.
						Intent intentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneStr));
						MainActivity.act.startActivity(intentDial);
						
					}
				});
			} else {
				phoneButton.setVisibility(View.GONE);
			}
			
			// A final copy so the click listeners below can read the parsed status.
			final int statusNumFinal = statusNum;
			
			final View.OnClickListener confirmCancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAdapter.confirmCancel(record);
				}
			};
			final View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// A cancelled order not yet refunded (status 7, order_refunded "0") asks for
					// confirmation and runs confirmCancel instead of sending another cancel
					// request.
					if (statusNumFinal == 7 && record.get("order_refunded") != null && record.get("order_refunded").equals("0")) {
						AlertDialog.Builder notConfirmedAlert =  new AlertDialog.Builder(mContext);
						notConfirmedAlert.setTitle(R.string.confirm_cancel_block_title);
						notConfirmedAlert.setNeutralButton(R.string.cancel, null);
						notConfirmedAlert.setPositiveButton(R.string.confirm_cancel_positive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAdapter.confirmCancel(record);
							}
						});
						notConfirmedAlert.show();
					} else if(	AppCore.isNetworkAvailable(v.getContext())){
						final ProgressDialog progressDialog = ProgressDialog.show(v.getContext(), v.getResources().getText(R.string.loading), v.getResources().getText(R.string.loading_wait), true, true);
				        new Thread() {
				            public void run() {
				            	List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				            	parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId ));
				            	parameterList.add(new BasicNameValuePair("order_id", (String)record.get("order_id") ));
				            	// The reply is ignored; the parent is told to reload whatever the
				            	// request returned.
				            	AppCore.getHTTPPostContent("https://service-host.example/app/my_order_cancel.php", parameterList);
				            	mRefreshHandler.post(new Runnable() {
				        			@Override
				        			public void run() {
				        				try {
				        				    // An exception from dismiss is printed and the cancel
				        				    // callback still runs.
				        				    progressDialog.dismiss();
				        				} catch (Exception ex) {
				        				   ex.printStackTrace();
				        				}
				        				mCallback.onRecordCancelled();
				        			}
				        		});
				            }
				        }.start();
					} else {
						Toast.makeText(v.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			final View.OnClickListener reorderListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					if (statusNumFinal == 7 && record.get("order_refunded") != null && record.get("order_refunded").equals("0")) {
						AlertDialog.Builder notConfirmedAlert =  new AlertDialog.Builder(mContext);
						notConfirmedAlert.setTitle(R.string.confirm_cancel_block_title);
						notConfirmedAlert.setNeutralButton(R.string.cancel, null);
						notConfirmedAlert.setPositiveButton(R.string.confirm_cancel_positive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAdapter.confirmCancel(record);
							}
						});
						notConfirmedAlert.show();
					} else {
						// Unlike cancel, this path checks no network state and calls no callback,
						// so the list is not reloaded after a reorder.
						final ProgressDialog dialog = ProgressDialog.show(v.getContext(), v.getResources().getText(R.string.loading), v.getResources().getText(R.string.loading_wait), true, true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
								parameterList.add(new BasicNameValuePair("order_id", (String)record.get("order_id") ));
								AppCore.getHTTPPostContent("https://service-host.example/app/reorder.php", parameterList);
								mRefreshHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											dialog.dismiss();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
							}
						}).start();
					}

				}
			};
			cancelButton.setOnClickListener(cancelListener);
			reorderButton.setOnClickListener(reorderListener);
			
			long theTime = 0;
			
			// Records never refreshed have no remainSec and show the full 300 s, which draws
			// orange.
			if (record.get("remainSec") != null) {
		    	
				theTime = (Long)record.get("remainSec");
			} else {
				theTime = REORDER_REMAIN_TIME;
			}

	    	// At or below zero the buttons turn red but reorder keeps its current visibility;
	    	// above zero it is forced visible before the status rules below override it.
	    	if (theTime <= 0) {
		    	cancelButton.setBackgroundResource(R.drawable.red);
		    	reorderButton.setBackgroundResource(R.drawable.red);
	    	} else {
		    	reorderButton.setVisibility(View.VISIBLE);
		    	if (theTime <= REORDER_WARNING_TIME) {
			    	cancelButton.setBackgroundResource(R.drawable.red);
			    	reorderButton.setBackgroundResource(R.drawable.red);
		    	} else {
			    	cancelButton.setBackgroundResource(R.drawable.orange);
			    	reorderButton.setBackgroundResource(R.drawable.orange);
		    	}
	    	}

			if (statusNum == 1) {
				functionLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				reorderButton.setVisibility(View.GONE);
			} else if (statusNum == 2) {
				functionLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				reorderButton.setVisibility(View.VISIBLE);
			} else if (statusNum == 3) {
				functionLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				reorderButton.setVisibility(View.VISIBLE);
			} else if (statusNum == 4 && !isEnablePhone || statusNum == 6) {
				functionLayout.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				reorderButton.setVisibility(View.GONE);
			} else if (statusNum == 4 || statusNum == 5) {
				functionLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				reorderButton.setVisibility(View.GONE);
			} else {
				functionLayout.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				reorderButton.setVisibility(View.VISIBLE);
			}
			
			Button confirmCancelButton = (Button)convertView.findViewById(R.id.buttonConfirmCancelOrder);
			confirmCancelButton.setOnClickListener(confirmCancelListener);
			
			// Status 7 shows confirm-cancel until order_refunded is "1", then swaps the status
			// text for the confirmed message, and always shows reorder.
			if (statusNum == 7) {
				if ("1".equals(record.get("order_refunded"))) {
					confirmCancelButton.setVisibility(View.GONE);
					statusText.setText(R.string.confirmed_cancel_order);
				} else
					confirmCancelButton.setVisibility(View.VISIBLE);
				reorderButton.setVisibility(View.VISIBLE);
				phoneButton.setVisibility(isEnablePhone ? View.VISIBLE : View.GONE);
			} else {
				confirmCancelButton.setVisibility(View.GONE);
			}
			
			// Applied last, so statuses 6 and 8 show the row with only the phone (for 8 when
			// enabled), undoing the hidden row set for 6 above except in history.
			if (statusNum == 8 || statusNum == 6) {
				functionLayout.setVisibility(View.VISIBLE);
				phoneButton.setVisibility(isEnablePhone ? View.VISIBLE : View.GONE);
				if (statusNum == 6) {
					phoneButton.setVisibility(View.GONE);
					if (mType != null && mType.equals("history")) {
						functionLayout.setVisibility(View.GONE);
					}
				}
				cancelButton.setVisibility(View.GONE);
				reorderButton.setVisibility(View.GONE);
				confirmCancelButton.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
	
	/**
	 * Reached from the confirm-cancel button or the status 7 dialogs, and checks the network only
	 * here.
	 */
	private void confirmCancel(final LinkedHashMap<String, Object> record) {
		if(	AppCore.isNetworkAvailable(this.mContext)){
			final ProgressDialog progressDialog = ProgressDialog.show(this.mContext, this.mContext.getResources().getText(R.string.loading), this.mContext.getResources().getText(R.string.loading_wait), true, true);
	        new Thread() {
	            public void run() {
	            	List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
	            	parameterList.add(new BasicNameValuePair("order_id", (String)record.get("order_id") ));
	            	// Both posts run in turn on the same thread and their replies are ignored; the
	            	// second sends accept_user_id, not the current user, with action "refund".
	            	AppCore.getHTTPPostContent("https://service-host.example/app/my_order_confirm_cancel.php", parameterList);
	            	
	            	List<NameValuePair> returnParameter = new ArrayList<NameValuePair>();
	            	returnParameter.add(new BasicNameValuePair("user_id", (String)record.get("accept_user_id") ));
	            	returnParameter.add(new BasicNameValuePair("order_id", (String)record.get("order_id") ));
	            	returnParameter.add(new BasicNameValuePair("action", "refund") );
	            	AppCore.getHTTPPostContent("https://service-host.example/app/icons.php", returnParameter);
	            	
	            	mRefreshHandler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				try {
	        				    progressDialog.dismiss();
	        				} catch (Exception ex) {
	        				   ex.printStackTrace();
	        				}

	        				// Runs only after both requests have returned, so the parent reloads
	        				// after the refund post.
	        				mCallback.onRecordCancelled();
	        			}
	        		});
	            }
	        }.start();
		} else {
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
}
