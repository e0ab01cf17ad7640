/*
 * Runs a taxi order screen where the user picks pickup, destination and optional middle locations
 * (through a region picker fragment or speech input), a phone number, remarks and at most one
 * tunnel option, then submits the order. Submission and list loading run on background threads and
 * hand their results back through Handlers, which dismiss the progress dialog, reset the form or
 * swap list data. Form state lives in the m fields; it is written to the saved-state Bundle and
 * read back in onCreateView, and the picker and remark fragments report back through
 * onOptionSelectedResponse and onRemarkConfirmedResponse. While started, the fragment reloads its
 * current-order and history lists every five seconds, and the current-order refresh also sends
 * cancel requests for old orders in status 7.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implements the adapter's cancel listener so that cancelling a record from the list reloads both
 * lists at once.
 */
public class OrderFormFragment extends Fragment implements OutRecordListAdapter.OnRecordCancelledListener {
	
	/**
	 * These handlers are created when the fragment object is constructed and run posted work on
	 * that thread's looper; the background threads post their view updates through them.
	 */
	private Handler orderDoneHandler = new Handler();
	private Handler orderListRefreshHandler = new Handler();
	private Handler mOrderHistoryRefreshHandler = new Handler();
	/**
	 * A null location means it has not been chosen yet; submit refuses to send while either the
	 * from or the to location is null, and the middle one is optional.
	 */
	private String mLocFromStr;
	private String mLocToStr;
	private String mLocMiddleStr;
	private String mTelStr;
	/**
	 * The tunnel click handlers keep at most one of these three flags true, and a successful
	 * submit clears all three.
	 */
	private boolean mIsEastTunnelOn;
	private boolean mIsRedTunnelOn;
	private boolean mIsWestTunnelOn;
	/**
	 * Replaced as a whole by each list refresh rather than edited in place.
	 */
	private ArrayList<LinkedHashMap<String, Object>> mOutOrderArr;
	private OutRecordListAdapter mOutOrderAdapter;
	/**
	 * Created in onCreateView, so onStart, which posts to it, relies on the view having been
	 * created first.
	 */
	private Handler mRepeatHandler;
	/**
	 * Free text from the remark screen, placed before the option text in both the button label and
	 * the sent comment.
	 */
	private String mRemarkKeyPadStr;
	/**
	 * Comma-joined labels of the selected remark options, built in onRemarkConfirmedResponse.
	 */
	private String mRemarkOptionStr;
	/**
	 * One "1" or other flag per remark option, passed back to RemarkFragment so it reopens with
	 * the same options ticked.
	 */
	private ArrayList<String> mOptionSelectArr;
	/**
	 * True shows the in-progress list and false shows the history list; it defaults to true.
	 */
	private boolean mIsProcessHandling;
	/**
	 * Created in onCreateView before refreshInfo starts its thread, because that thread posts
	 * through it.
	 */
	private Handler mUserInfoHandler;
	
	/**
	 * Request code for the speech recognizer; onActivityResult only handles results that carry
	 * this code.
	 */
	public static final int VOICE_ACTIVITY_RESULT = 2;
	// Create runnable for posting
	private final Runnable refreshRunnable = new Runnable()
	{
	    // Reloads both lists and then re-posts itself 5000 ms later, so it keeps repeating until
	    // onStop removes the pending callback.
	    public void run()

	    {
	    	orderListRefresh();
	    	orderHistoryRefresh();
	    	Log.d("mRepeatHandler", "mRepeatHandler");
	    	mRepeatHandler.postDelayed(refreshRunnable, 5000);

	    }

	};

	/**
	 * Restores or defaults the form state, shows it on the buttons and wires every listener. It
	 * also sets up the list adapter and the repeat handler used by onStart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_order_form, container, false);
        
        // Restore saved state
        if (savedInstanceState != null)
        {
        	mIsEastTunnelOn = savedInstanceState.getBoolean("isEastTunnelOn");
        	mIsRedTunnelOn = savedInstanceState.getBoolean("isRedTunnelOn");
        	mIsWestTunnelOn = savedInstanceState.getBoolean("isWestTunnelOn");
        	mLocFromStr = savedInstanceState.getString("locFromStr");
        	mLocToStr = savedInstanceState.getString("locToStr");
        	mLocMiddleStr = savedInstanceState.getString("locMiddleStr");
        	mTelStr = savedInstanceState.getString("telStr");
        	mRemarkOptionStr = savedInstanceState.getString("remarkOptionStr");
        	mRemarkKeyPadStr = savedInstanceState.getString("remarkKeyPadStr");
        	mOptionSelectArr = savedInstanceState.getStringArrayList("optionSelectArr");
        	// The fallback of true applies only when the key is absent; onSaveInstanceState writes
        	// this flag on every save.
        	mIsProcessHandling = savedInstanceState.getBoolean("isProcessHandling", true);
        }
        else
        {
        	mIsEastTunnelOn = false;
        	mIsRedTunnelOn = false;
        	mIsWestTunnelOn = false;
        	mIsProcessHandling = true;
        }
        
        // Must exist before refreshInfo runs, since that thread posts its result through this
        // handler.
        mUserInfoHandler = new Handler();
        refreshInfo(rootView);

        final Button handlingButton = (Button) rootView.findViewById(R.id.buttonHandling);
        final Button handledButton = (Button) rootView.findViewById(R.id.buttonHandled);
        // Applies the restored tab choice before the tab listeners are attached.
        handlingSwitch(mIsProcessHandling, rootView);
        handlingButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mIsProcessHandling = true;
    			handlingSwitch(true, rootView);
    		}
    	});
        handledButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mIsProcessHandling = false;
    			handlingSwitch(false, rootView);
    		}
    	});
        
        // voice input
        ImageButton voiceLocBtn = (ImageButton) rootView.findViewById(R.id.imageButtonVoiceInput);
        voiceLocBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				voiceInputLocation(v);
			}
        });
        
        // button text
        final Button fromButton = (Button) rootView.findViewById(R.id.buttonOrderFormFrom);
        final Button middleButton = (Button) rootView.findViewById(R.id.buttonOrderFormMiddle);
        final Button toButton = (Button) rootView.findViewById(R.id.buttonOrderFormTo);
        final Button telButton = (Button) rootView.findViewById(R.id.buttonOrderFormTel);
        final Button commentButton = (Button) rootView.findViewById(R.id.buttonOrderFormComment);
        // When a location is null, the button keeps the text it has in the layout.
        if (mLocFromStr != null)
        {
        	fromButton.setText(getText(R.string.order_form_loc_from) + mLocFromStr);
        }
        if (mLocToStr != null)
        {
        	toButton.setText(getText(R.string.order_form_loc_to) + mLocToStr);
        }
        if (mLocMiddleStr != null)
        {
        	middleButton.setText(getText(R.string.order_form_loc_middle) + mLocMiddleStr);
        }
        // A logged-in user's phone number replaces any restored mTelStr; with no user, the
        // restored value is kept, or an empty string if none was restored.
        final User theUser = AppCore.currentUser;
        if (theUser == null)
        {
        	if (mTelStr == null)
        		mTelStr = "";
        }
        else
        	mTelStr = theUser.userTel;
        telButton.setText(mTelStr);
        commentButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onClickAddCommentFragment(OrderFormFragment.this);
    		}
    	});
        
        // tunnel button
        final Button eastTunnelBtn = (Button) rootView.findViewById(R.id.buttonOrderFormTunnelEast);
        final Button redTunnelBtn = (Button) rootView.findViewById(R.id.buttonOrderFormTunnelRed);
        final Button westTunnelBtn = (Button) rootView.findViewById(R.id.buttonOrderFormTunnelWest);
        
        // Initial colours come from the restored flags; the red tunnel uses the red drawable and
        // the other two use orange.
        eastTunnelBtn.setBackgroundResource(mIsEastTunnelOn ? R.drawable.orange : R.drawable.gray);
        eastTunnelBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Button btn = (Button)v;
		    	// Tapping the active option switches it off; tapping another turns it on and
		    	// clears the other two. All three backgrounds are then redrawn so they match the
		    	// flags.
		    	if (mIsEastTunnelOn)
		    		mIsEastTunnelOn = false;
		    	else
		    	{
		    		mIsEastTunnelOn = true;
		    		mIsRedTunnelOn = false;
		    		mIsWestTunnelOn = false;
		    	}
		    	btn.setBackgroundResource(mIsEastTunnelOn ? R.drawable.orange : R.drawable.gray);
		    	redTunnelBtn.setBackgroundResource(mIsRedTunnelOn ? R.drawable.red : R.drawable.gray);
		    	westTunnelBtn.setBackgroundResource(mIsWestTunnelOn ? R.drawable.orange : R.drawable.gray);
    		}
    	});
        redTunnelBtn.setBackgroundResource(mIsRedTunnelOn ? R.drawable.red : R.drawable.gray);
        redTunnelBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
		    	Button btn = (Button)v;
		    	if (mIsRedTunnelOn)
		    		mIsRedTunnelOn = false;
		    	else
		    	{
		    		mIsEastTunnelOn = false;
		    		mIsRedTunnelOn = true;
		    		mIsWestTunnelOn = false;
		    	}
		    	btn.setBackgroundResource(mIsRedTunnelOn ? R.drawable.red : R.drawable.gray);
		    	eastTunnelBtn.setBackgroundResource(mIsEastTunnelOn ? R.drawable.orange : R.drawable.gray);
		    	westTunnelBtn.setBackgroundResource(mIsWestTunnelOn ? R.drawable.orange : R.drawable.gray);
			}
	    });
        westTunnelBtn.setBackgroundResource(mIsWestTunnelOn ? R.drawable.orange : R.drawable.gray);
        westTunnelBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Button btn = (Button)v;
		    	if (mIsWestTunnelOn)
		    		mIsWestTunnelOn = false;
		    	else
		    	{
		    		mIsEastTunnelOn = false;
		    		mIsRedTunnelOn = false;
		    		mIsWestTunnelOn = true;
		    	}
		    	btn.setBackgroundResource(mIsWestTunnelOn ? R.drawable.orange : R.drawable.gray);
		    	eastTunnelBtn.setBackgroundResource(mIsEastTunnelOn ? R.drawable.orange : R.drawable.gray);
		    	redTunnelBtn.setBackgroundResource(mIsRedTunnelOn ? R.drawable.red : R.drawable.gray);
    		}
    	});
        
        // submit button
        Button submitBtn = (Button) rootView.findViewById(R.id.imageButtonSummit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Validation reads the button's text rather than mTelStr. The text must differ
    			// from the placeholder and be exactly 8 characters, so "12345678" passes and
    			// "1234567" shows the invalid-phone toast.
    			final String tmpStr = telButton.getText().toString();
    			// check valid
    			if (tmpStr == null || tmpStr.equals(getText(R.string.telephone_number)) || tmpStr.length() != 8)
    			{
    				Toast.makeText(getActivity(), R.string.invalid_telephone, Toast.LENGTH_SHORT).show();
    				return;
    			}
    			else if (mLocFromStr == null || mLocToStr == null)
    			{
    				Toast.makeText(getActivity(), R.string.no_loc_from_to_input, Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			// The network check comes after field validation, so input errors are reported
    			// even when offline.
    			if (!AppCore.isNetworkAvailable(v.getContext()))
    			{
    				Toast.makeText(v.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			// An indeterminate, cancelable dialog; both the success and the failure runnables
    			// dismiss it.
    			final ProgressDialog dialog = ProgressDialog.show(rootView.getContext(), 
    					rootView.getResources().getString(R.string.loading), 
    					rootView.getResources().getString(R.string.loading_wait), true, 
    					true);
    			
    			// The HTTP calls run on this thread; every dialog, toast and view change is posted
    			// back through orderDoneHandler.
    			new Thread(new Runnable() {
    				public void run() {
						final User currentUser = AppCore.currentUser;
						String locFrom = mLocFromStr;
						String locTo = mLocToStr;
						String commentStr = "";
						String locMiddle = "";
						String tel = "";
						
						if (mLocMiddleStr != null)
		    			{
							locMiddle = mLocMiddleStr;
		    			}
		    			// An empty phone is sent when the button still shows the placeholder text.
		    			if (!telButton.getText().equals(getText(R.string.telephone_number)))
		    			{
		    				tel = telButton.getText().toString();
		    			}
						// Builds the comment as keypad text plus a space plus the option text,
						// then puts the chosen tunnel label in front with a comma when the rest is
						// non-empty. With keypad "A", options "B,C" and west on, it becomes the
						// west label followed by ",A B,C".
						if (mRemarkKeyPadStr != null && mRemarkKeyPadStr.length() > 0)
							commentStr = mRemarkKeyPadStr + " ";
						if (mRemarkOptionStr != null && mRemarkOptionStr.length() > 0)
							commentStr += mRemarkOptionStr;
		    			if (mIsWestTunnelOn)
		    			{
		    				commentStr = rootView.getContext().getResources().getString(R.string.tunnel_west) + 
		    							(commentStr.length() == 0 ? "" : ",") +
		    							commentStr;
		    			}
		    			else if (mIsRedTunnelOn)
		    			{
		    				commentStr = rootView.getContext().getResources().getString(R.string.tunnel_red) + 
		    							(commentStr.length() == 0 ? "" : ",") +
		    							commentStr;
		    			}
		    			else if (mIsEastTunnelOn)
		    			{
		    				commentStr = rootView.getContext().getResources().getString(R.string.tunnel_east) + 
		    							(commentStr.length() == 0 ? "" : ",") +
		    							commentStr;
		    			}
		    			
		    			// The middle location goes out as an empty string when none was chosen.
		    			List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				    	parameterList.add(new BasicNameValuePair("user_id", currentUser.userId));
				    	parameterList.add(new BasicNameValuePair("order_district", String.valueOf(currentUser.userOrderDistrict)));
				    	parameterList.add(new BasicNameValuePair("order_location_1", locFrom));
				    	parameterList.add(new BasicNameValuePair("order_location_2", locTo));
				    	parameterList.add(new BasicNameValuePair("order_location_3", locMiddle));
				    	parameterList.add(new BasicNameValuePair("tel", tel));
				    	parameterList.add(new BasicNameValuePair("comment", commentStr));
				    	
				    	//upload
				    	String result = AppCore.getHTTPPostContent("https://dispatch.example/app/out_v2.php", parameterList);
				    	// The raw response is logged before parsing.
				    	Log.d("out.php", "out.php result 6=" + result);
				    	
				    	//get result and show a toast when done
					    final Runnable orderFailed = new Runnable() {
					    	public void run() {
					    		try
					    		{
					    		dialog.dismiss();
					    		}
					    		catch(Exception e)
					    		{
					    			e.printStackTrace();
					    		}
					    		Toast.makeText(rootView.getContext(), R.string.out_order_fail, Toast.LENGTH_SHORT).show();
					    	}
					    };
					    ObjectMapper mapper = new ObjectMapper();
					    LinkedHashMap<String,Object> outerMap;
				        try {
				        	// The response must be a JSON object whose "status" is the string "1";
				        	// a missing status or any other value counts as failure.
				        	outerMap = mapper.readValue(result, LinkedHashMap.class);
				        	String tmpStr = (String)outerMap.get("status");
			            	if (tmpStr != null && tmpStr.equals("1"))
			            	{
			            		// Success path on the handler thread: dismiss, toast, then clear
			            		// every form field, reset the buttons to hint text and the phone
			            		// to the current user's number, and reload the order list and the
			            		// user info.
			            		orderDoneHandler.post(new Runnable() {
		            				public void run() {
		            					try
		            					{
		            					dialog.dismiss();
		            					}
		            					catch(Exception e)
		            					{
		            						e.printStackTrace();
		            					}
		            					Toast.makeText(rootView.getContext(), R.string.out_order_succeed, Toast.LENGTH_SHORT).show();

				            			mIsEastTunnelOn = false;
								    	mIsRedTunnelOn = false;
								    	mIsWestTunnelOn = false;
								    	mLocFromStr = null;
								    	mLocToStr = null;
								    	mLocMiddleStr = null;
								    	mTelStr = null;
								    	mRemarkKeyPadStr = null;
								    	mRemarkOptionStr = null;
								    	mOptionSelectArr = null;
								    	westTunnelBtn.setBackgroundResource(R.drawable.gray);
								    	eastTunnelBtn.setBackgroundResource(R.drawable.gray);
								    	redTunnelBtn.setBackgroundResource(R.drawable.gray);
								    	fromButton.setText(getText(R.string.order_form_loc_from_hint));
								    	toButton.setText(getText(R.string.order_form_loc_to_hint));
								    	middleButton.setText(getText(R.string.order_form_loc_middle_hint));
								    	final User theUser = AppCore.currentUser;
								    	if (theUser != null)
								    		telButton.setText(theUser.userTel);
								    	else
								    		telButton.setText("");
								    	commentButton.setText(rootView.getContext().getResources().getString(R.string.comment));
								    	orderListRefresh();
								    	
								    	refreshInfo(rootView);
		            				}
		            			});
			            		
			            		// order push
								parameterList = new ArrayList<NameValuePair>();
						    	// After the success update is posted, this same thread sends a
						    	// second request whose order id and three locations are taken from
						    	// the submit response, not from the form fields.
						    	parameterList.add(new BasicNameValuePair("user_id", currentUser.userId));
						    	// String.valueOf turns a numeric id into text and a missing id
						    	// into the text "null".
						    	parameterList.add(new BasicNameValuePair("order_id", String.valueOf(outerMap.get("order_id"))));
						    	parameterList.add(new BasicNameValuePair("order_location_1", (String)outerMap.get("order_location_1")));
						    	parameterList.add(new BasicNameValuePair("order_location_2", (String)outerMap.get("order_location_2")));
						    	parameterList.add(new BasicNameValuePair("order_location_3", (String)outerMap.get("order_location_3")));
						    	
						    	//upload
						    	result = AppCore.getHTTPPostContent("https://dispatch.example/app/order_push.php", parameterList);
			            	}
			            	else
			            	{
			            		orderDoneHandler.post(orderFailed);
			            	}
				        } catch (JsonParseException e) {
	            			e.printStackTrace();
	            			orderDoneHandler.post(orderFailed);
	            		} catch (JsonMappingException e) {
	            			e.printStackTrace();
	            			orderDoneHandler.post(orderFailed);
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            			orderDoneHandler.post(orderFailed);
	            		}
    				}
    			}).start();
    		}
    	});

        // Widget GUI Init
        fromButton.setOnClickListener(new View.OnClickListener() {
    		// Each location button opens the region picker with its own input type; the chosen
    		// value comes back through onOptionSelectedResponse with that type.
    		public void onClick(View v) {
    			onClickAddFragment(OrderFormFragment.this, "from");
    		}
    	});
        toButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onClickAddFragment(OrderFormFragment.this, "to");
    		}
    	});
        middleButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onClickAddFragment(OrderFormFragment.this, "middle");
    		}
    	});
        telButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Opens a dialog with the current button text already filled in. Only an input of
    			// exactly 8 characters updates both the button and mTelStr; anything else shows
    			// the invalid toast and keeps the previous number.
    			final Button btn = (Button)v;
    			final EditText input = new EditText(v.getContext());
    			//set input text and attributes
    			input.setText(btn.getText());
    			input.setTextSize(30);
    			//get a new Dialog
    			new AlertDialog.Builder(v.getContext())
			    .setTitle(R.string.telephone)
			    .setView(input)
			    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	Editable value = input.getText();
			        	if (value.toString() != null && value.toString().length() == 8)
			            {
							btn.setText(value.toString());
							mTelStr = value.toString();
			            }
			            else
			            {
			            	Toast.makeText(getActivity(), R.string.invalid_telephone, Toast.LENGTH_SHORT).show();
			            }
			        }
			    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            // Canceled.
			        }
			    }).show();
    		}
    	});
        
        // The adapter starts with an empty list and this fragment as its cancel listener;
        // orderListRefresh later replaces the adapter's mRecordArr.
        mOutOrderArr = new ArrayList<LinkedHashMap<String, Object>>();
        mOutOrderAdapter = new OutRecordListAdapter(rootView.getContext(), mOutOrderArr, this);
        ListView recordList = (ListView) rootView.findViewById(R.id.listViewHandling);
        recordList.setAdapter(mOutOrderAdapter);
        
        // Only created here; onStart posts the first refresh on it.
        mRepeatHandler = new Handler(); // onStart starts the repeating task
        
        // Restores the comment button text from the restored remark fields.
        refreshInterface(rootView);
        
        RelativeLayout voiceLayout = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutVoiceInput);
        // District 2 gives the voice area and submit button a green background; any other
        // district, or no user, gives red.
        voiceLayout.setBackgroundResource((theUser != null && theUser.userOrderDistrict == 2) ? R.drawable.green : R.drawable.red);
        submitBtn.setBackgroundResource((theUser != null && theUser.userOrderDistrict == 2) ? R.drawable.green : R.drawable.red);
        
		return rootView;
	}
	
	/**
	 * Shows one list and hides the other with GONE, and marks the active tab orange and the other
	 * black. It is called at creation and by both tab buttons.
	 */
	private void handlingSwitch(boolean isHandling, View rootView)
	{
		final ListView handlingList = (ListView) rootView.findViewById(R.id.listViewHandling);
		final ListView handledList = (ListView) rootView.findViewById(R.id.listViewHandled);
	    final Button handlingButton = (Button) rootView.findViewById(R.id.buttonHandling);
        final Button handledButton = (Button) rootView.findViewById(R.id.buttonHandled);
        
        if (isHandling)
        {
        	handledButton.setBackgroundResource(R.drawable.black);
			handlingButton.setBackgroundResource(R.drawable.orange);
			
			handlingList.setVisibility(View.VISIBLE);
			handledList.setVisibility(View.GONE);
        }
        else
        {
        	handlingButton.setBackgroundResource(R.drawable.black);
			handledButton.setBackgroundResource(R.drawable.orange);
        	
			handledList.setVisibility(View.VISIBLE);
			handlingList.setVisibility(View.GONE);
        }
	}
	
	/**
	 * 24 * 60 * 60 = 86400 seconds, or one day; it is multiplied by 1000 where it is compared with
	 * milliseconds.
	 */
	public static final long EXPIRE_OF_CANCEL_ORDER_CONFIRM_IN_SEC = 24 * 60 * 60;
	/**
	 * Fetches the user's current orders, sends cancel requests for expired status-7 orders, then
	 * posts the fetched list to the adapter. Nothing happens when no user is logged in.
	 */
	public void orderListRefresh()
	{
		// the thread keeps its own reference: a logout clears the shared one
		final User user = AppCore.currentUser;
		if (user != null)
		{
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				    parameterList.add(new BasicNameValuePair("user_id", user.userId));
				    String result = AppCore.getHTTPPostContent("https://dispatch.example/app/my_order_list.php", parameterList);
				    
				    ObjectMapper mapper = new ObjectMapper();
				    try {
		            	// The response must be a JSON array of objects; on a parse or I/O error
		            	// the exception is printed and the list shown stays as it was.
		            	final ArrayList<LinkedHashMap<String, Object>> resultMap = mapper.readValue(result, ArrayList.class);
		            	//auto cancel
		            	Calendar c = Calendar.getInstance();
		            	Date currentDate = c.getTime();
		            	long currentDateInMs = currentDate.getTime();
		            	for (LinkedHashMap<String, Object> record : resultMap)
		            	{
		            		String orderStatus = (String)record.get("order_status");
		            		String orderId = (String)record.get("order_id");
		            		if (orderStatus != null && orderStatus.length() > 0)
		            		{
		            			// Only records whose status is 7 and that have a datetime are
		            			// checked for expiry.
		            			int statusInt = Integer.parseInt(orderStatus);
		            			if (statusInt == 7)
		            			{
		            				String orderDatetime = (String)record.get("order_datetime");
		            				if (orderDatetime != null && orderDatetime.length() > 0)
		            				{
		            					// cancel the order once it is older than the expiry
		            					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		            					try
		            					{
		            						// The datetime is parsed as "yyyy-MM-dd HH:mm:ss" in
		            						// the device's time zone. An order 25 hours old gives
		            						// 90,000,000 ms, which is more than 86,400,000, so a
		            						// cancel is sent; one 23 hours old gives 82,800,000 ms
		            						// and is left alone.
		            						Date outDate = format.parse(orderDatetime);
		            						long timeInMs = outDate.getTime();
		            					    if (currentDateInMs - timeInMs > EXPIRE_OF_CANCEL_ORDER_CONFIRM_IN_SEC * 1000)
		            					    {
		            					    	//send cancel
		            					    	List<NameValuePair> parameterList2 = new ArrayList<NameValuePair>();
		                						parameterList2.add(new BasicNameValuePair("user_id", user.userId));
		                						parameterList2.add(new BasicNameValuePair("order_id", orderId));
		                						// The cancel response is ignored, and the record
		                						// stays in this fetch's list until a later refresh.
		                						AppCore.getHTTPPostContent("https://dispatch.example/app/my_order_cancel.php", parameterList2);
		            					    }
		            					}
		            					catch(ParseException e)
		            					{
		            						e.printStackTrace();
		            					}
		            				}
		            			}
		            		}
		            	}
		            	// Applied only while the fragment still has a view that contains the list,
		            	// since the view may be gone by the time the fetch ends. The field and the
		            	// adapter are given the same list, then the countdown is recalculated
		            	// before the list is redrawn.
		            	orderListRefreshHandler.post(new Runnable() {
            				public void run() {
            					if (OrderFormFragment.this.getView() != null &&
	            					OrderFormFragment.this.getView().findViewById(R.id.listViewHandling) != null)
            					{
	            					mOutOrderArr = resultMap;
		            				mOutOrderAdapter.mRecordArr = resultMap;
		            				mOutOrderAdapter.refreshCountSec();
		            				mOutOrderAdapter.notifyDataSetChanged();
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
	
	/**
	 * Fetches from the same endpoint with action "history". Each result builds a new adapter in
	 * "history" mode for the handled list instead of updating the old one.
	 */
	private void orderHistoryRefresh()
	{
		// the thread keeps its own reference: a logout clears the shared one
		final User user = AppCore.currentUser;
		if (user != null)
		{
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				    parameterList.add(new BasicNameValuePair("user_id", user.userId));
				    parameterList.add(new BasicNameValuePair("action", "history"));
				    String result = AppCore.getHTTPPostContent("https://dispatch.example/app/my_order_list.php", parameterList);
				    
				    ObjectMapper mapper = new ObjectMapper();
				    try {
		            	final ArrayList<LinkedHashMap<String, Object>> resultMap = mapper.readValue(result, ArrayList.class);
		            	mOrderHistoryRefreshHandler.post(new Runnable() {
            				public void run() {
            					if (OrderFormFragment.this.getView() != null &&
            						OrderFormFragment.this.getView().findViewById(R.id.listViewHandled) != null)
            					{
	            					OutRecordListAdapter historyAdapter = new OutRecordListAdapter(OrderFormFragment.this.getView().getContext(), resultMap, OrderFormFragment.this, "history");
	            			        ListView recordList = (ListView) OrderFormFragment.this.getView().findViewById(R.id.listViewHandled);
	            			        recordList.setAdapter(historyAdapter);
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

	/**
	 * Booleans are written on every save; null strings and lists are skipped, so on restore the
	 * getters return null for them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("isEastTunnelOn", mIsEastTunnelOn);
		savedInstanceState.putBoolean("isRedTunnelOn", mIsRedTunnelOn);
		savedInstanceState.putBoolean("isWestTunnelOn", mIsWestTunnelOn);
		savedInstanceState.putBoolean("isProcessHandling", mIsProcessHandling);
		if (mLocFromStr != null)
			savedInstanceState.putString("locFromStr", mLocFromStr);
		if (mLocToStr != null)
			savedInstanceState.putString("locToStr", mLocToStr);
		if (mLocMiddleStr != null)
			savedInstanceState.putString("locMiddleStr", mLocMiddleStr);
		if (mTelStr != null)
			savedInstanceState.putString("telStr", mTelStr);
		if (mRemarkOptionStr != null)
			savedInstanceState.putString("remarkOptionStr", mRemarkOptionStr);
		if (mRemarkKeyPadStr != null)
			savedInstanceState.putString("remarkKeyPadStr", mRemarkKeyPadStr);
		if (mOptionSelectArr != null)
			savedInstanceState.putStringArrayList("optionSelectArr", mOptionSelectArr);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Reloads both lists each time the fragment becomes visible, without waiting for the
	 * five-second timer. The posted updates check getView, so a call made before the view exists
	 * only does the fetch.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser) {
	    	orderListRefresh();
	    	orderHistoryRefresh();
	    }
	}
	
	/**
	 * Starts the recognizer from the activity, so the result goes to the activity first and
	 * reaches this fragment's onActivityResult only if the activity passes it on.
	 */
	public void voiceInputLocation(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, v.getResources().getText(R.string.voice_hint));  

		this.getActivity().startActivityForResult(intent, VOICE_ACTIVITY_RESULT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Keeps the recognizer candidates that contain the "to" word and have text before it, then
	    // uses the first one. split treats the word as a regular expression and drops trailing
	    // empty parts, so "A" followed by the word splits to one part and is filtered out.
	    if (requestCode == VOICE_ACTIVITY_RESULT && resultCode == Activity.RESULT_OK) 
	    {
	        ArrayList<String> matches = data.getStringArrayListExtra(
	                RecognizerIntent.EXTRA_RESULTS);
	        
	        ArrayList<String> matchesFilter = new ArrayList<String>();
	        for (String eachMatch : matches)
	        {
	        	if (eachMatch.contains(getText(R.string.voice_text_to)))
	        	{
	        		String[] splitArr = eachMatch.split((String)getText(R.string.voice_text_to));
	        		if (splitArr.length >= 2 && !splitArr[0].equals(""))
	        			matchesFilter.add(eachMatch);
	        	}
	        }
	        
	        final Button fromButton = (Button) getActivity().findViewById(R.id.buttonOrderFormFrom);
	        final Button toButton = (Button) getActivity().findViewById(R.id.buttonOrderFormTo);
	        final Button middleButton = (Button) getActivity().findViewById(R.id.buttonOrderFormMiddle);
	        // The buttons are reset to hints before parsing, but the m location fields keep their
	        // old values unless they are overwritten below.
	        fromButton.setText(getText(R.string.order_form_loc_from_hint));
	    	toButton.setText(getText(R.string.order_form_loc_to_hint));
	    	middleButton.setText(getText(R.string.order_form_loc_middle_hint));
	        if (matchesFilter.size() > 0)
	        {
	        	String matchSelected = matchesFilter.get(0);
	        	String[] textSplit = matchSelected.split((String)getText(R.string.voice_text_to));

	        	if (textSplit.length > 0)
	        	{
	        		fromButton.setText(getText(R.string.order_form_loc_from) + textSplit[0]);
	        		mLocFromStr = textSplit[0];
	    		}
    			// Two parts give from and to; three or more give from, middle from part 1 and to
    			// from part 2. For example, "A to B to C" sets from A, middle B and to C.
    			if (textSplit.length == 2)
    			{
    				toButton.setText(getText(R.string.order_form_loc_to) + textSplit[1]);
		        	mLocToStr = textSplit[1];
    			}	
    			else if (textSplit.length >= 2)
    			{
    				middleButton.setText(getText(R.string.order_form_loc_middle) + textSplit[1]);
		        	mLocMiddleStr = textSplit[1];
    			}
    			if (textSplit.length >= 3)
    			{
    				toButton.setText(getText(R.string.order_form_loc_to) + textSplit[2]);
		        	mLocToStr = textSplit[2];
    			}
	        	
	        }
	        else
	        {
	        	Toast.makeText(getActivity(), R.string.no_result_found, Toast.LENGTH_SHORT).show();
	        }	        
	    }
	}
	
	/**
	 * Hides the activity's tab bar while the given view has focus and shows it again when focus
	 * leaves.
	 */
	public void keyboardFocusChanged(View v, boolean hasFocus) 
	{
		RelativeLayout layout = (RelativeLayout)MainActivity.act.findViewById(R.id.tabLayout);
		
		if (hasFocus) 
		{
			layout.setVisibility(View.GONE);
		} 
		else 
		{
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows toasts for the hardware-keyboard state and for the any-keyboard state. The method is
	 * called only for configuration changes that do not recreate the activity.
	 */
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);

	  // Checks whether a hardware keyboard is available
	  if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) 
	  {
	   Toast.makeText(getActivity(), "keyboard visible", Toast.LENGTH_SHORT).show();
	  } 
	  else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) 
	  {
	   Toast.makeText(getActivity(), "keyboard hidden", Toast.LENGTH_SHORT).show();
	  }
	  
	  // Checks whether any keyboard is available
	  if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) 
	  {
	   Toast.makeText(getActivity(), "keyboard 2 visible", Toast.LENGTH_SHORT).show();
	  } 
	  else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) 
	  {
	   Toast.makeText(getActivity(), "keyboard 2 hidden", Toast.LENGTH_SHORT).show();
	  }
	 }
	
	/**
	 * Clears the stored "selectedRegion" preference before opening the region picker at level 0
	 * with the reset flag and input type. The form's root layout is replaced and the step is put
	 * on the back stack, so Back returns to the form.
	 */
	public void onClickAddFragment(Fragment f, String inputType)
	{
		SharedPreferences pre = getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
	    pre.edit().putString("selectedRegion", "").commit();
	    
		// Instantiate a new fragment
		FragmentManager fm = f.getFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        Fragment detailFrag=new RegionOption2Fragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("reset", true);
        arguments.putInt("level", 0);
        arguments.putString("inputType", inputType);
        detailFrag.setArguments(arguments);
        ft.replace(R.id.fragmentOrderFormRootLayout, detailFrag,"RegionOptionFragment"+arguments.getInt("level")); 
        
        // Add this transaction to the back stack
        ft.addToBackStack("REGION_OPTION_FRAGMENT_"+arguments.getInt("level"));
        ft.commit();      
	}
	
	/**
	 * Passes the current option flags and keypad text, when present, so the remark screen reopens
	 * with what was chosen before; the result arrives through onRemarkConfirmedResponse.
	 */
	public void onClickAddCommentFragment(Fragment f)
	{
		// Instantiate a new fragment
		FragmentManager fm = f.getFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        Fragment detailFrag=new RemarkFragment();
        Bundle arguments = new Bundle();
        if (mOptionSelectArr != null)
        	arguments.putStringArrayList("optionSelectArr", mOptionSelectArr);
        if (mRemarkKeyPadStr != null)
        	arguments.putString("keyPadText", mRemarkKeyPadStr);
        detailFrag.setArguments(arguments);
        ft.replace(R.id.fragmentOrderFormRootLayout, detailFrag,"RemarkFragment0"); 
        
        // Add this transaction to the back stack
        ft.addToBackStack("REMARK_FRAGMENT_0");
        ft.commit();      
	}

	/**
	 * Looks up the buttons through the activity rather than this fragment's view. Only the inputs
	 * "from", "to" and "middle" change anything, and each updates both the button label and its
	 * field.
	 */
	public void onOptionSelectedResponse(String option, String inputType) 
	{
		final Button fromButton = (Button) getActivity().findViewById(R.id.buttonOrderFormFrom);
		final Button middleButton = (Button) getActivity().findViewById(R.id.buttonOrderFormMiddle);
        final Button toButton = (Button) getActivity().findViewById(R.id.buttonOrderFormTo);
		if (inputType.equals("from"))
        {
			fromButton.setText(getText(R.string.order_form_loc_from) + option);
			mLocFromStr = option;
        }
		if (inputType.equals("to"))
        {
			toButton.setText(getText(R.string.order_form_loc_to) + option);
        	mLocToStr = option;
        }
		if (inputType.equals("middle"))
        {
			middleButton.setText(getText(R.string.order_form_loc_middle) + option);
        	mLocMiddleStr = option;
        }
	}

	/**
	 * Joins the labels whose flag is "1" with commas: flags ["1","0","1"] with labels
	 * ["A","B","C"] give "A,C". It then updates the comment button label.
	 */
	public void onRemarkConfirmedResponse(ArrayList<String> optionSelectArr, ArrayList<String> optionStrArr, String keyPadStr)
	{
		mRemarkKeyPadStr = keyPadStr;
		mRemarkOptionStr = "";
		mOptionSelectArr = optionSelectArr;
		for (int i = 0; i < optionSelectArr.size(); i++)
		{
			if (optionSelectArr.get(i).equals("1")) //if selected
			{
				if (mRemarkOptionStr.equals(""))
					mRemarkOptionStr = optionStrArr.get(i);
				else
					mRemarkOptionStr += "," + optionStrArr.get(i);
			}
		}
		
		refreshInterface(getView());
	}
	
	/**
	 * Sets the comment button to keypad text, a space and the option text; keypad text alone
	 * leaves a trailing space. When both are empty it falls back to the default comment string,
	 * and a null view is ignored.
	 */
	public void refreshInterface(View rootView)
	{
		if (rootView != null)
        {
	        final Button commentButton = (Button) rootView.findViewById(R.id.buttonOrderFormComment);
	        String tmpStr = "";
	        if (mRemarkOptionStr != null && !mRemarkOptionStr.equals(""))
	            tmpStr = mRemarkOptionStr;
	        if (mRemarkKeyPadStr != null && !mRemarkKeyPadStr.equals(""))
	            tmpStr = mRemarkKeyPadStr + " " + tmpStr;
	        if (!tmpStr.equals(""))
	        	commentButton.setText(tmpStr);
	        else
	        	commentButton.setText(R.string.comment);
        }
	}
	
	/**
	 * Loads the user's info on a background thread. It expects a JSON array of at least 4 items,
	 * taking the name from index 0 and the phone from index 3, which updates the shared user,
	 * mTelStr and the phone button. Any exception is printed and nothing changes.
	 */
	public void refreshInfo(View rootView)
	{
		final View rootViewRef = rootView;

        new Thread(new Runnable() {
			public void run() {
    			if (AppCore.currentUser != null)
				{
					//Load user info
					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
					parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
					String result = AppCore.getHTTPPostContent("https://dispatch.example/app/user_info.php", parameterList);
					
					//update name and telephone from the result
				    ObjectMapper mapper = new ObjectMapper();
	            	try {
						final ArrayList<?> resultMap = mapper.readValue(result, ArrayList.class);
						if (resultMap.size() >= 4)
						{
							mUserInfoHandler.post(new Runnable() {
	            				public void run() {
	            					// The user is checked again on the handler thread, since it
	            					// may have been cleared after the request was sent.
	            					if (resultMap.get(0) != null && AppCore.currentUser != null)
	            						AppCore.currentUser.userName = (String)resultMap.get(0);
	            					if (resultMap.get(3) != null && AppCore.currentUser != null)
		            				{
	            						AppCore.currentUser.userTel = (String)resultMap.get(3);
	            						mTelStr = AppCore.currentUser.userTel;
	            						final Button telButton = (Button) rootViewRef.findViewById(R.id.buttonOrderFormTel);
	            				        telButton.setText(mTelStr);
		            				}
	            				}
	            			});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
    		}
    	}).start();
	}

	/**
	 * A cancel from either list's adapter reloads both lists.
	 */
	@Override
	public void onRecordCancelled() 
	{
		orderListRefresh();
    	orderHistoryRefresh();
	}
	
	/**
	 * The first timed refresh comes 5 seconds after start; refreshRunnable then keeps re-posting
	 * itself.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// (Re)start the repeating task that onStop stops
		mRepeatHandler.postDelayed(refreshRunnable, 5000);
	}

	@Override
	public void onStop() {
	   // Stop the repeating task
		mRepeatHandler.removeCallbacks(refreshRunnable);
	   // The pending refresh is removed first, so no list reloads are scheduled while the fragment
	   // is stopped.
	   super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Stops the adapter's countdown before the view it draws into is destroyed.
		mOutOrderAdapter.stopCountDown();
		super.onDestroyView();
	}
}
