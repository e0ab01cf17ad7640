/*
 * Shows the order the user currently holds, lets them act on it and counts down the time they have
 * to act. takeOrder fetches the order from the in.php endpoint on a worker thread and parses the
 * JSON reply with Jackson. It then posts the screen update through a Handler. For statuses 1 to 4
 * a second worker thread reads NTP time and works out how many seconds are left, and restartTimer
 * shows that countdown. The fragment fields hold state shared by all these paths: orderIdStr,
 * mOrderStatus, the flags and countDownSec. The saved "order_id" preference lets a later read_only
 * load find the order again. onCreateView must have run first, because every UI callback looks up
 * views through rootView.
 */
package com.renbenia.fasttaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fragment for the current order. Its button handlers call the order endpoints off the main thread
 * and return to it through the Handler fields.
 */
public class CurrentFragment extends Fragment {
	/**
	 * Countdown length used for every status except 3. It is also used after a successful confirm
	 * call and set by clearContext.
	 */
	private static final long CALL_PHONE_RECOUNT_TIME = 300; // seconds
	/**
	 * Countdown length for status 3. It is also the starting value on a fresh create and the value
	 * left after the timer finishes.
	 */
	private static final long CONFIRM_ORDER_REMIND_COUNT_DOWN_TIME = 15; // seconds
	
	private TextView fromTxt;
	private TextView dateTimeTxt;
	private TextView commentTxt;
	private TextView orderIdTxt;
	private TextView countDownTxt;
	/**
	 * An empty string means no order. It is public so a caller can set it before the view is
	 * created, and onCreateView then keeps that value over the saved one.
	 */
	public String orderIdStr;
	/**
	 * Set only by timeoutProcess. While it is true, the reorder click does nothing and a
	 * successful confirm call does not restart the timer.
	 */
	private boolean isTimeOut;
	private boolean isOrderOnBoard;
	/**
	 * Chooses the countdown label, and whether the end of the timer triggers a reorder of type 3.
	 */
	private boolean isCalledPhone;
	private String mTelNum;
	private String mComment;
	private String mDateTime;
	private String mPostUserIdStr;
	/**
	 * The numeric order_status from the server. 0 means no order is shown.
	 */
	private int mOrderStatus;
	/**
	 * Seconds left. Each tick updates it, it survives recreation through the saved state, and
	 * restartTimer uses it as the length of the new timer.
	 */
	private long countDownSec;
	private CountDownTimer timeOutTimer;
	/**
	 * Each Handler binds to the looper of the thread that builds the fragment, so background
	 * threads use them to run view work on that thread.
	 */
	private Handler mSubmitHandler = new Handler();
	private Handler mRefreshHandler = new Handler();
	private Handler mOnBoardHandler = new Handler();
	private Handler mNetworkTimeHandler = new Handler();
	private View rootView;
    /**
     * NTP host queried by getCurrentNetworkTime.
     */
    public static final String TIME_SERVER = "time-a.nist.gov";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		rootView = inflater.inflate(
				R.layout.fragment_current, container, false);
		// Brings back the countdown, flags and status after recreation so the timer and buttons
		// match their state before it.
		if(savedInstanceState != null){
			countDownSec = savedInstanceState.getLong("countDownSec");

			// An id set on the fragment before this point wins over the saved one.
			if(orderIdStr == null || orderIdStr.equals("")){
				orderIdStr = savedInstanceState.getString("orderIdStr");
			}
			isTimeOut = savedInstanceState.getBoolean("isTimeOut", false);
			isOrderOnBoard = savedInstanceState.getBoolean("isOrderOnBoard", false);
			isCalledPhone = savedInstanceState.getBoolean("isCalledPhone", false);
			mOrderStatus = savedInstanceState.getInt("orderStatus", 0);
		}else{
			countDownSec = CONFIRM_ORDER_REMIND_COUNT_DOWN_TIME; 
			orderIdStr = (orderIdStr != null)? orderIdStr : "";
			isTimeOut = false;
			isOrderOnBoard = false;
			isCalledPhone = false;
			mOrderStatus = 0;
		}
		
		fromTxt = (TextView) rootView.findViewById(R.id.textViewCurrentLoc);
		dateTimeTxt = (TextView) rootView.findViewById(R.id.textViewCurrentDateTime2);
		commentTxt = (TextView) rootView.findViewById(R.id.textViewCurrentComment);
		orderIdTxt = (TextView) rootView.findViewById(R.id.textViewCurrentOrderId);
		countDownTxt = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
		
		Button telBtn = (Button)rootView.findViewById(R.id.buttonCurrentTelConfirm);
		telBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callPhone(v);
			}
		});
        // District 2 gives a green call button and district 1 a red one. Other values keep the
        // layout's background; takeOrder applies the same mapping again.
        if(AppCore.currentUser != null){  
    	    if(AppCore.currentUser.userOrderDistrict == 2){
    	    	telBtn.setBackgroundResource(R.drawable.green);
    	    }else if(AppCore.currentUser.userOrderDistrict == 1){
    	    	telBtn.setBackgroundResource(R.drawable.red);
    	    }
        }

		Button reorderBtn = (Button) rootView.findViewById(R.id.buttonCurrentReorder2);
		reorderBtn.setOnClickListener(reorderListener);
		
		Button cancelBtn = (Button)rootView.findViewById(R.id.buttonCurrentCancel2);
		cancelBtn.setOnClickListener(cancelListener);
		// A non-null action makes newTakeOrder false, so the countdown start comes from the saved
		// date instead of the current NTP time.
		takeOrder(null, "read_only"); //set context
		return rootView;
    }
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser && this.orderIdStr != null && this.orderIdStr.equals("")) {
   	     // we check that the fragment is becoming visible
	    }
	}
	
	// The time server's time; the phone's own clock when the server can't be reached in time.
	public static long getCurrentNetworkTime() {
        NTPUDPClient timeClient = new NTPUDPClient();
        // Limits the wait for the UDP reply to 5000 ms. A slow server then falls through to the
        // local clock after about 5 s.
        timeClient.setDefaultTimeout(5000);
        try {
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // Uses the server's transmit timestamp converted to milliseconds since the epoch, the
            // same unit as System.currentTimeMillis.
            return timeInfo.getMessage().getTransmitTimeStamp().getTime();
        } catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after the return as well as after either catch, so the UDP socket is released
			// on every path.
			timeClient.close();
		}
        
        return System.currentTimeMillis();
	}
	
	/**
	 * Loads one order and refreshes the whole screen for it. A null item takes the id from the
	 * saved "order_id" preference. A null action marks a new take, which records the current time
	 * as the countdown start.
	 */
	public void takeOrder(final LinkedHashMap<String, Object> item, final String action){
		if(item != null){
			orderIdStr = (String)item.get("orderId");
		}else{
            SharedPreferences pre=getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
			orderIdStr = pre.getString("order_id", "");
			
		}
		// Captured as final so the nested NTP callback can still tell a new take from a reload.
		final boolean newTakeOrder = action == null;
		
		new Thread(new Runnable() {
    		@Override
			public void run() {
    			final List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
    			// order_id is sent only when an id is known; an empty id posts just the user and
    			// the action.
    			if(!orderIdStr.equals("")){
    			    parameterList.add(new BasicNameValuePair("order_id", orderIdStr));
    			}
    			if(action != null){
    			    parameterList.add(new BasicNameValuePair("action", action));
    			}
    			parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
    		    // A blocking network call, which is why it runs on this worker thread.
    		    final String result = AppCore.getHTTPPostContent("https://fast-taxi.com.hk/app/in.php", parameterList);
    		    
    		    ObjectMapper mapper = new ObjectMapper();
    		     Log.d("result", "jordan result="+result);
    		    try {
					// The reply becomes a map whose values are cast to String below, so the fields
					// read here must arrive as JSON strings.
					final LinkedHashMap<String, Object> resultMap = mapper.readValue(
							result, LinkedHashMap.class);
					
					String status 	    = (String)resultMap.get("status");
					final String orderStatus = (String)resultMap.get("order_status");
					// A fail status or order_status "8" or "5" takes this branch, which shows the
					// no-order panel instead of order details.
					if((status != null && status.equals("fail")) || 
					   (orderStatus != null && orderStatus.equals("8")) ||
					   (orderStatus != null && orderStatus.equals("5"))){
						mRefreshHandler.post(new Runnable() {
    		    		    @Override
    		    		    public void run() {	    		    		    
								if(MainActivity.act.mViewPager.getCurrentItem() == 2 && item == null){								
    		    		    		if(!orderIdStr.equals("")){
    		    		    		}
    		    		    	}
    		    		    	// Status 0 plus timeoutProcess(true) hides the reorder button and
    		    		    	// shows the time-out text.
    		    		    	mOrderStatus = 0;
    		    		    	
    		    		    	LinearLayout noOrderTxt = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoCurrentOrder);
    		    		    	ScrollView middleScroll = (ScrollView) rootView.findViewById(R.id.scrollViewCurrentMiddle);
    		    		    	TextView countDownTxt = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
    		    		    	GridLayout topGridLayout = (GridLayout) rootView.findViewById(R.id.gridLayoutTopTitle);
    		    		    	
    		    		    	noOrderTxt.setVisibility(View.VISIBLE);
    		    		    	middleScroll.setVisibility(View.INVISIBLE);
    		    		    	countDownTxt.setVisibility(View.INVISIBLE);
    		    		    	topGridLayout.setVisibility(View.INVISIBLE);
    		    		    	timeoutProcess(true);
							}
    		    		});
					}
					else{
						mRefreshHandler.post(new Runnable() {
    		    		    @Override
    		    		    public void run() {	  
    		    		    	// order_status must be a numeric string here; for example "4"
    		    		    	// becomes 4.
    		    		    	mOrderStatus = Integer.valueOf(orderStatus);
    		    		    	
    		    		    	LinearLayout noOrderTxt = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoCurrentOrder);
    		    		    	ScrollView middleScroll = (ScrollView) rootView.findViewById(R.id.scrollViewCurrentMiddle);
    		    		    	TextView countDownTxt = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
    		    		    	// Cleared for every status and set again only in the status 5 case
    		    		    	// below.
    		    		    	isOrderOnBoard = false;
    		    		    	// statuses 1 to 3: the taker has not called the poster yet
    		    		    	if(mOrderStatus == 1 || mOrderStatus == 2 || mOrderStatus == 3){
    		    		    		isCalledPhone = false;
    		    		    	}else{
    		    		    		isCalledPhone = true;
    		    		    	}
    		    		    	
    			    		    if(orderIdStr != null && orderIdStr.length() > 0){
    			    		    	noOrderTxt.setVisibility(View.GONE);
    			    		    	middleScroll.setVisibility(View.VISIBLE);
    			    		    	countDownTxt.setVisibility(View.VISIBLE);
    		    		    	}else{
    		    		    		noOrderTxt.setVisibility(View.VISIBLE);
    		    		    		middleScroll.setVisibility(View.INVISIBLE);
    		    		    		countDownTxt.setVisibility(View.INVISIBLE);
    		    		    	}
    		    		    	
    		    		    	
    		    		    	// Status 3 hides the on-board and cancel buttons. Status 4 shows
    		    		    	// the details and arms the on-board button. Status 5 hides the
    		    		    	// action buttons and clears the countdown.
    		    		    	if(mOrderStatus == 3){
    		    		    		duringReadingBehavior();
    		    		    	}else if(mOrderStatus == 4){
    		    		    		noOrderTxt.setVisibility(View.GONE);
    		    		    		middleScroll.setVisibility(View.VISIBLE);
    		    		    		countDownTxt.setVisibility(View.VISIBLE);
    		    		    		afterCalledPhoneBehavior();
    		    		    	}else if(mOrderStatus == 5){
    		    		    		isOrderOnBoard = true;
    		    		    		afterOnBoardBehavior();
    		    		    		onBoardRefresh(true);
    		    		    	}

    		    		    	String fromStr;
    		    		    	// Builds "from > via > to" when order_location_3 is non-empty,
    		    		    	// otherwise "from > to". Each part is HTML-escaped, so only the
    		    		    	// grey separators are treated as markup by Html.fromHtml.
    		    		    	if(resultMap.get("order_location_3") != null && !resultMap.get("order_location_3").equals("")){
    		    		    		fromStr = htmlText((String)resultMap.get("order_location_1")) + " <font color=\"grey\">></font> " + htmlText((String)resultMap.get("order_location_3")) + " <font color=\"grey\">></font> "+ htmlText((String)resultMap.get("order_location_2"));
    		    		    	}else{
    		    		    		fromStr = htmlText((String)resultMap.get("order_location_1")) + " <font color=\"grey\">></font> " + htmlText((String)resultMap.get("order_location_2"));
    		    		    	}
    		    		    	fromTxt.setText(Html.fromHtml(fromStr));
    		    		    	mTelNum = (String)resultMap.get("poster_tel");
    		    		    	mComment = (String)resultMap.get("poster_comment");
    		    		    	mDateTime = (String)resultMap.get("order_datetime");
    		    		    	dateTimeTxt.setText(mDateTime);
								// When present, order_datetime_4 replaces order_datetime on
								// screen. It is also the start time the countdown below is
								// measured from.
								if(resultMap.get("order_datetime_4") != null ){
									dateTimeTxt.setText((String)resultMap.get("order_datetime_4"));
								}
    		    		    	commentTxt.setText(mComment);

    		    		    	// Both ids are zero-padded to five digits. Order "42" with poster
    		    		    	// "7" shows "00042 (00007)", and a missing order id shows only
    		    		    	// "(00007)".
    		    		    	String outStr = "";
    		    		    	String idStr = (String)resultMap.get("order_id");
    		    		    	if(idStr != null && idStr.length() > 0){
    		    		    		int number = Integer.parseInt(idStr);
    		    		    		outStr = String.format("%05d", number);
    		    		    	}
    		    		    	
    		    		    	mPostUserIdStr = (String)resultMap.get("user_id");
    		    		    	if(mPostUserIdStr != null && mPostUserIdStr.length() > 0){
    		    		    		int number = Integer.parseInt(mPostUserIdStr);
    		    		    		String tmpStr = "(" + String.format("%05d", number) + ")";
    		    		    		if(outStr.equals("")){
    		    		    			outStr = tmpStr;
    		    		    		}else{
    		    		    			outStr = outStr + " " + tmpStr;
    		    		    		}
    		    		    	}
    		    		    	orderIdTxt.setText(outStr);
    	
    		    		    	Button telButton = (Button) rootView.findViewById(R.id.buttonCurrentTelConfirm);
    		    		    	// Statuses 4 to 8 get a grey call button with only the phone icon.
    		    		    	// Other statuses get the district colour and the contact text.
    		    		    	if(mOrderStatus == 4 || mOrderStatus == 5 || mOrderStatus == 6 ||
    		    		    					mOrderStatus == 7 || mOrderStatus == 8){
    	        			    	telButton.setBackgroundResource(R.drawable.gray);

    		    		    		telButton.setText("");
    	        			    	final ImageView telIcon = (ImageView) rootView.findViewById(R.id.imageViewTelIcon);
    	        			    	telIcon.setVisibility(View.VISIBLE);
    		    		    	}else{
    		    		    	    if(AppCore.currentUser != null){  
    		    		    		    if(AppCore.currentUser.userOrderDistrict == 2){
    		    		    		    	telButton.setBackgroundResource(R.drawable.green);
    		    		    		    }else if(AppCore.currentUser.userOrderDistrict == 1){
    		    		    		    	telButton.setBackgroundResource(R.drawable.red);
    		    		    		    }
    		    		    	    }
    		    		    	    telButton.setText(R.string.order_detail_contact);
    		    		    	    final ImageView telIcon = (ImageView) rootView.findViewById(R.id.imageViewTelIcon);
    		    		    	    telIcon.setVisibility(View.INVISIBLE);
    		    		    	}
    		    		    	
    		    		    	// Only statuses 1 to 4 run a countdown; any other status stops a
    		    		    	// running timer.
    		    		    	if(mOrderStatus == 1 || mOrderStatus == 2 || mOrderStatus == 3 || mOrderStatus == 4){
    		    		    		new Thread(new Runnable() {
    	 			    				@Override
    	 			    				public void run() {
    	 			    					// The NTP query blocks for up to 5 s, so it gets its
    	 			    					// own thread rather than running in the UI callback.
    	 			    					long networkTimeProtocolTime = getCurrentNetworkTime();
    	 			    				    Log.d("getCurrentNetworkTime", "getCurrentNetworkTime="+networkTimeProtocolTime);

    	 			    				    mNetworkTimeHandler.post(new Runnable() {
    	 			    				    	@Override
    	 			    				    	public void run() {
    	 			    				    		if (getActivity() == null) // the screen was left meanwhile
    	 			    				    			return;
    	 			    				    		// Same pattern as the saved date and the server's
    	 			    				    		// order_datetime_4 string, so both can be parsed
    	 			    				    		// back with this formatter.
    	 			    				    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	 			    				    		Date today = new Date(networkTimeProtocolTime);
    	 			    				    		//we get from server
    	 			    				    		SharedPreferences pre=getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
    	 			    		                    SharedPreferences.Editor editor = pre.edit();
    	 			    		                    // Saves the id so a later read_only call
    	 			    		                    // (onCreateView) can reload this order.
    	 			    		                    editor.putString("order_id", orderIdStr);
    	 			    		                    
    	 			    				    		// Only a new take records the NTP time as the start.
    	 			    				    		// Reloads keep the first recorded start so the
    	 			    				    		// countdown does not reset.
    	 			    				    		if(newTakeOrder){
    	 			    				    		    Log.d("dateFormat.format(today)", "issueDate dateFormat.format(today)=" + dateFormat.format(today));
    	 			    				    			editor.putString("order_last_encounter_date", dateFormat.format(today));
    	 			    				    		}
													editor.commit();
													try {
														// Start time priority: NTP now for a new take, then
														// the saved date on a reload, then order_datetime_4
														// over both.
														Date issueDate = today;
														if(!newTakeOrder){
															String theStr = pre.getString("order_last_encounter_date", "");
															if(!theStr.equals("")){
																issueDate = dateFormat.parse(theStr);
																Log.d("issueDate", "issueDate 1=" + issueDate);
															}
														}
														
														if(resultMap.get("order_datetime_4") != null ){
														    issueDate = dateFormat.parse((String)resultMap.get("order_datetime_4"));
														    Log.d("issueDate", "issueDate 2=" + issueDate);
														}

														Log.d("issueDate", "issueDate 3=" + issueDate);
														long countDownTime;
														if(mOrderStatus == 3){
														    countDownTime = CONFIRM_ORDER_REMIND_COUNT_DOWN_TIME;
														}else{
														    countDownTime = CALL_PHONE_RECOUNT_TIME;
														}
														
														Log.d("issueDate", "issueDate 4=" + today);
														Log.d("issueDate", "issueDate 5=" + today.getTime() + ";issueDate.getTime()=" + issueDate.getTime());
														Log.d("issueDate", "issueDate 6=" + networkTimeProtocolTime+ ";issueDate.getTime()=" + issueDate.getTime());
	 			    				 			    	    // Example for status 4: a start 120000 ms before now
	 			    				 			    	    // gives remainTime = 300000 - 120000 = 180000, so
	 			    				 			    	    // countDownSec becomes 180.
	 			    				 			    	    long diff = today.getTime() - issueDate.getTime();
	 			    				 			    	    long remainTime = countDownTime *1000 - diff;
	 			    				 			    	    Log.d("issueDate", "issueDate 7=" + remainTime);
	 			    				 			    	    Log.d("issueDate", "issueDate 8=" + remainTime/1000);
														// A start in the future gives remainTime above the
														// full length, so the full length is used. Zero or
														// less means the time is already up.
														if(remainTime > countDownTime*1000){
														    countDownSec = countDownTime;
														}else if(remainTime > 0 && remainTime <= countDownTime*1000){
															countDownSec = remainTime/1000;
														}else{
															countDownSec = 0;
														}
													} catch (ParseException e) {
														e.printStackTrace();
													}
    	 			                    		
    	 			                    		// With no time left the screen goes straight to
    	 			                    		// time-out; otherwise it leaves time-out and starts
    	 			                    		// the timer with countDownSec.
    	 			                    		if(countDownSec <= 0){
    	 		                    				timeoutProcess(true);
    	 		                    			}else{
    	 		                    				timeoutProcess(false);
    	 		                    				restartTimer();
    	 		                    			}
    	 			    				    	}
    	 			    				    });
    	 			    				}
    		    		    		}).start();
    		    		    	}else{
    		    		    		if(timeOutTimer != null){
    		    				       timeOutTimer.cancel();
    		    				     }
    		    		    	}
    		    		    }
						});
					}
				} catch (JsonParseException e) {
					// A reply that cannot be parsed is only logged, and the screen keeps its
					// previous content.
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	    					    
			}				
    	}).start();
	}
	
	/**
	 * Single-argument form: a new take, with the time of this call as the countdown start.
	 */
	public void takeOrder(final LinkedHashMap<String, Object> item){
		takeOrder(item, null);
	}
	
	/**
	 * String.valueOf turns a null value into the text "null" before escaping, so a missing
	 * location still shows something.
	 */
	private static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys match the ones onCreateView reads back.
		savedInstanceState.putLong("countDownSec", countDownSec);
		savedInstanceState.putString("orderIdStr", orderIdStr);
		savedInstanceState.putBoolean("isTimeOut", isTimeOut);
		savedInstanceState.putBoolean("isOrderOnBoard", isOrderOnBoard);
		savedInstanceState.putBoolean("isCalledPhone", isCalledPhone);
		savedInstanceState.putInt("orderStatus", mOrderStatus);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * Replaces any running timer with one of countDownSec seconds that ticks once a second.
	 * countDownSec must already hold the wanted length.
	 */
	private void restartTimer() {
		final TextView countDownText = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
		
		if(timeOutTimer != null){
		    timeOutTimer.cancel();
		}
		timeOutTimer = new CountDownTimer(countDownSec * 1000, 1000) {
		     public void onFinish() {
		    	 // If the user never confirmed a call, the end of the timer sends a taker reorder
		    	 // (type 3). Either way the screen then shows time-out.
		    	 if(!isCalledPhone){
		    		 reorderProcess(3);
		    	 }
		    	 timeoutProcess(true);
		    	 countDownSec = CONFIRM_ORDER_REMIND_COUNT_DOWN_TIME;
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds left. The label then shows minutes and seconds: 125 becomes 2
				// minutes 5 seconds, and 45 shows seconds only.
				countDownSec = millisUntilFinished / 1000;
				String show;
				
				if(!isCalledPhone){
					show = rootView.getResources().getString(R.string.confirm_accept_time);
				}else{
					show = rootView.getResources().getString(R.string.reorder_count_down_time);
				}
		        if(countDownSec/60 == 0){
		    	    show = show + (countDownSec%60) + rootView.getResources().getString(R.string.second);
		        }else{
		    	    show = show + (countDownSec/60) + rootView.getResources().getString(R.string.minute) + (countDownSec%60) + rootView.getResources().getString(R.string.second);
		        }
				countDownText.setText(show);
			}
			
		}.start();
	}
	
	/**
	 * Switches the reorder button and the time-out flag together. Leaving time-out shows an orange
	 * reorder button, and entering it hides the button and sets the time-out text.
	 */
	public void timeoutProcess(boolean isToTimeOut){
		isTimeOut = isToTimeOut;
		final Button reorderBtn = (Button) rootView.findViewById(R.id.buttonCurrentReorder2);
		reorderBtn.setBackgroundResource(isToTimeOut ? R.drawable.button_grey2 : R.drawable.orange);
		reorderBtn.setVisibility(isToTimeOut ? View.GONE : View.VISIBLE);
	
		if(isToTimeOut){
	        final TextView countDownText = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
	    	countDownText.setText(R.string.time_out);
		}
	}
	
	/**
	 * Type 1 cancels (the cancel button) and type 3 reorders (the reorder button or the timer
	 * end). Type 2 clears only local state while on board and otherwise posts to cancel_pending
	 * like type 1.
	 */
	public void reorderProcess(final int type){
    	if(type == 2 && isOrderOnBoard){
    		clearContext();
    	}else{
			// Cancelable, indeterminate progress dialog, dismissed in each posted callback below.
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading),
					 					 												  getResources().getString(R.string.loading_wait), true, true);
    		new Thread(new Runnable() { 
    			@Override
				public void run() {
    				// When checkOrderReadiness returns false, the cancel or reorder request is not
    				// sent; orderInvalidState(true) runs instead.
    				if(!checkOrderReadiness()){
    					mSubmitHandler.post(new Runnable() {
			    			@Override
					    	public void run() {
							    try {
							    	dialog.dismiss();
							    } catch (Exception e) {
							    	e.printStackTrace();
							    }
							    orderInvalidState(true);
					    	}
					    });
    				}else{
    					List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
	    			    parameterList.add(new BasicNameValuePair("order_id", orderIdStr));
	    			    String urlStr = "https://fast-taxi.com.hk/app/cancel_pending.php";
	    			    if(type == 3){
	    			    	parameterList.add(new BasicNameValuePair("action", "taker_reorder"));
	    			    	urlStr = "https://fast-taxi.com.hk/app/reorder.php";
	    			    }
	    			    
	    			    // A reply of exactly "1" counts as success. Any other reply just closes
	    			    // the dialog and leaves the order in place.
	    			    final String result = AppCore.getHTTPPostContent(urlStr, parameterList);
	    			    mSubmitHandler.post(new Runnable() {
	    			    	@Override
	    			    	public void run() {
	    			    		try {
	    			    			dialog.dismiss();
	    			    		} catch (Exception e) {
	    			    			e.printStackTrace();
	    			    		}
	    			    		if(result.equals("1")){
	    			    			// Only types 1 and 3 notify MainActivity; all successful types
	    			    			// clear the order.
	    			    			if(type == 1 || type == 3){
	    			    				MainActivity.act.afterReorder();
	    			    			}    	 	    			    			
	    			    			clearContext();
	    			    		}
	    			    	}
	    			    });
    				}
				}
    		}).start();
    	}
	}
	
	/**
	 * Does nothing when no order is held.
	 */
	public void reorderProcessBg(int type){
		if(orderIdStr != null && !orderIdStr.equals("")){
			reorderProcess(type);
		}
	}
	
	/**
	 * Nothing happens until the order has a phone number. For statuses 1 to 3 before any call, the
	 * take is first confirmed through in_confirm.php and the call is placed only on success.
	 * Otherwise the number is dialled at once. ACTION_CALL needs the CALL_PHONE permission.
	 */
	public void callPhone(final View v){
		if(mTelNum != null){
			if(!isCalledPhone && (mOrderStatus == 1 || mOrderStatus == 2  || mOrderStatus == 3)){
				final ProgressDialog dialog = ProgressDialog.show(v.getContext(), v.getResources().getString(R.string.loading), 
						  											v.getResources().getString(R.string.loading_wait), true, true);
				new Thread(new Runnable() {
	 			    @Override
					public void run() {
					    // Runs on the worker thread because checkOrderReadiness makes a blocking
					    // request.
					    final boolean isOrderReady = checkOrderReadiness();
					      
		 			    if(isOrderReady){
		 			    	List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
		 			    	parameterList.add(new BasicNameValuePair("order_id", orderIdStr));
		 			    	parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
					        final String result = AppCore.getHTTPPostContent("https://fast-taxi.com.hk/app/in_confirm.php", parameterList);
					    	   
					        mSubmitHandler.post(new Runnable() {
					    	    @Override
					    	    public void run() {
					    		    try {
					    			    dialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
					    	    	if(result.equals("1")){
                                        Toast.makeText(getActivity(), R.string.in_order_submit_succeed, Toast.LENGTH_SHORT).show();
                                        // After a confirmed call the countdown restarts at
                                        // CALL_PHONE_RECOUNT_TIME, unless it has already timed
                                        // out.
                                        isCalledPhone = true;
                                        if(!isTimeOut){
                                        	countDownSec = CALL_PHONE_RECOUNT_TIME;
                                        	restartTimer();
                                        }
                                        
                                        Intent intentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTelNum));
                                        startActivity(intentDial);
                                        afterCalledPhoneBehavior();
					    	    	}else{
					    	    		Toast.makeText(getActivity(), R.string.in_order_submit_fail, Toast.LENGTH_SHORT).show();
					    	    	}
					    	       }
					           });
				            }else{
				            	mSubmitHandler.post(new Runnable() {
					    		    @Override
					    	        public void run() {
					    	    	    try {
					    	    		    dialog.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
					    	    	    // false means no refund request is sent; the order is
					    	    	    // still cleared locally.
					    	    	    orderInvalidState(false);
					    	        }
					            });
				             }
					    }			
					 }).start();
			    }else{
			    	Intent intentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTelNum));
                    startActivity(intentDial);
			    }
		}
	}
	
	/**
	 * Asks for confirmation and checks the network before cancelling with type 1.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.confirm_cancel_order)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if(!AppCore.isNetworkAvailable(v.getContext())){
				    		Toast.makeText(v.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				    	}else{
				    		reorderProcess(1);
				    	}	
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
		}
	};
	
	/**
	 * Ignored after time-out or once on board; otherwise sends a taker reorder (type 3) when the
	 * network is up.
	 */
	View.OnClickListener reorderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!isTimeOut && !isOrderOnBoard){
				if(!AppCore.isNetworkAvailable(v.getContext())){
		    		Toast.makeText(v.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		    	}else{
		    		reorderProcess(3);
		    	}
			}
		}
	};
	
	/**
	 * The refund request's reply is ignored. The toast, the local clear and the switch to pager
	 * page 0 happen at once, without waiting for it.
	 */
	public void orderInvalidState(boolean isRefundRequested){
	    if(isRefundRequested){
	    	new Thread(new Runnable() { 
	    		@Override
				public void run() {
					List<NameValuePair> onBoardParameter = new ArrayList<NameValuePair>();
					onBoardParameter.add(new BasicNameValuePair("order_id", orderIdStr));
					onBoardParameter.add(new BasicNameValuePair("action", "refund"));
	    			AppCore.getHTTPPostContent("https://fast-taxi.com.hk/app/icons.php", onBoardParameter); 
				}	    			
	    	}).start();
	    }
		Toast.makeText(getActivity(), R.string.order_cancelled_in_server, Toast.LENGTH_SHORT).show();
        clearContext();
        MainActivity.act.mViewPager.setCurrentItem(0);
	}
	
	/**
	 * Status 3 view: the on-board and cancel buttons are hidden.
	 */
	public void duringReadingBehavior(){
		Button onBoardButton = (Button) rootView.findViewById(R.id.buttonStatusOnBoard);
		onBoardButton.setBackgroundResource(R.drawable.button_grey2);
		onBoardButton.setVisibility(View.GONE);
		onBoardButton.setText(R.string.current_order_taken_2);
		
		Button cancelOrderButton = (Button) rootView.findViewById(R.id.buttonCurrentCancel2);
		cancelOrderButton.setVisibility(View.GONE);
	}

	/**
	 * Status 4 view: a grey call button, and visible cancel and on-board buttons. Each call sets a
	 * new click listener on the on-board button, replacing the previous one.
	 */
	public void afterCalledPhoneBehavior(){
		Button telButton = (Button) rootView.findViewById(R.id.buttonCurrentTelConfirm);
		telButton.setBackgroundResource(R.drawable.gray);
		telButton.setText("");
		ImageView telIcon = (ImageView) rootView.findViewById(R.id.imageViewTelIcon);
    	telIcon.setVisibility(View.VISIBLE);
		
		Button cancelOrderButton = (Button) rootView.findViewById(R.id.buttonCurrentCancel2);
		cancelOrderButton.setVisibility(View.VISIBLE);
		
		Button onBoardButton = (Button) rootView.findViewById(R.id.buttonStatusOnBoard);
		onBoardButton.setBackgroundResource(R.drawable.orange);

		onBoardButton.setVisibility(View.VISIBLE);
		
		onBoardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.confirm_on_board)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						new Thread(new Runnable() { 
			    			@Override
							public void run() {
			    				List<NameValuePair> onBoardParameter = new ArrayList<NameValuePair>();
			    			    onBoardParameter.add(new BasicNameValuePair("poster_id", mPostUserIdStr));
			    			    onBoardParameter.add(new BasicNameValuePair("order_id", orderIdStr));
			    			    onBoardParameter.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
			 			        // The reply is not checked; the screen below switches to on board
			 			        // whatever the server answers.
			 			        AppCore.getHTTPPostContent("https://fast-taxi.com.hk/app/on_board.php", onBoardParameter);
			 			        
			 			        mOnBoardHandler.post(new Runnable() {
				    			    @Override
				    			    public void run() {
										isOrderOnBoard = true;
										Toast.makeText(getActivity(), R.string.order_on_board, Toast.LENGTH_SHORT).show();
										//after on board we wanna change status
	    		    		    		mOrderStatus = 5;
	    		    		    		
	    		    		    		LinearLayout noOrderTxt = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoCurrentOrder);
	    		    		    		ScrollView middleScroll = (ScrollView) rootView.findViewById(R.id.scrollViewCurrentMiddle);
	    		    		    		TextView countDownTxt = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
	    		    		    		GridLayout topGridLayout = (GridLayout) rootView.findViewById(R.id.gridLayoutTopTitle);

	    		    		    		noOrderTxt.setVisibility(View.VISIBLE);
	    		    		    		middleScroll.setVisibility(View.INVISIBLE);
	    		    		    		countDownTxt.setVisibility(View.INVISIBLE);
	    		    		    		topGridLayout.setVisibility(View.INVISIBLE);	    		    		    		
	    		    		    		
										//since we already on board, we do not have obligiation to let taker to click button cancel||reorder
										if(timeOutTimer != null){
											timeOutTimer.cancel();
										}			 	
										timeoutProcess(true);
									}
								});
			 			     }			
			 		  }).start();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
			}
		});
	}
	
	/**
	 * Sets isCalledPhone so any timer end does not reorder, and hides every action button.
	 */
	public void afterOnBoardBehavior(){
		isCalledPhone = true;
		Button onBoardButton = (Button) rootView.findViewById(R.id.buttonStatusOnBoard);
		onBoardButton.setBackgroundResource(R.drawable.button_grey2);
		onBoardButton.setVisibility(View.GONE);
		onBoardButton.setText(R.string.current_order_taken_2);
		
		Button cancelButton = (Button) rootView.findViewById(R.id.buttonCurrentCancel2);
		cancelButton.setVisibility(View.GONE);

		Button reorderButton = (Button) rootView.findViewById(R.id.buttonCurrentReorder2);
		reorderButton.setVisibility(View.GONE);
	}
	
	/**
	 * Clears the saved id first, so a later read_only load finds no order. It then stops the
	 * timer, sets countDownSec to CALL_PHONE_RECOUNT_TIME and blanks the detail texts.
	 */
	public void clearContext(){
	    SharedPreferences pre=getActivity().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("order_id", "");
        editor.commit();
        orderIdStr = "";
		if(timeOutTimer != null){
		    timeOutTimer.cancel();
		}
		countDownSec = CALL_PHONE_RECOUNT_TIME;
		TextView countDownText = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
		countDownText.setText(getResources().getString(R.string.confirm_reminding_time));
		fromTxt.setText("");
		dateTimeTxt.setText("");
		commentTxt.setText("");
		orderIdTxt.setText("");
		LinearLayout noOrderTxt = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoCurrentOrder);
		noOrderTxt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stops the countdown and blanks its text when isOnBoard is true; false does nothing.
	 */
	public void onBoardRefresh(Boolean isOnBoard){
		if(isOnBoard){
			if(timeOutTimer != null){
		    	timeOutTimer.cancel();
		    }
	    	TextView countDownText = (TextView) rootView.findViewById(R.id.textViewCurrentCountDown);
	    	countDownText.setText("");
		}
	}
	
	/**
	 * Blocking, so it must run off the main thread. It returns true when the reply's status is
	 * "fail" or parsing throws one of the caught exceptions, and false for any other parsed reply.
	 */
	public boolean checkOrderReadiness(){
		boolean isFailed = true;
		List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
	    parameterList.add(new BasicNameValuePair("order_id", orderIdStr));
	    final String result = AppCore.getHTTPPostContent("https://fast-taxi.com.hk/app/check_cancel.php", parameterList);

	    ObjectMapper mapper = new ObjectMapper();
	    try {
			LinkedHashMap<String, Object> resultMap = mapper.readValue(result, LinkedHashMap.class);
			String status = (String)resultMap.get("status");
			if(status != null && status.equals("fail")){
				return isFailed;
			}
			isFailed = false;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return isFailed;
	}

	@Override
	public void onDestroy() {
		// Stops the timer so onTick and onFinish no longer touch this fragment's views after it is
		// destroyed.
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
		super.onDestroy();
	}
}
