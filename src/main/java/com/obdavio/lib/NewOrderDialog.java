/*
 * Shows an incoming order from the launching intent's extras as an alert dialog over this activity
 * and gives the driver six seconds to act. Accepting posts the saved driver id and the order id to
 * the server on a worker thread. The reply is then handled on the UI thread through
 * takeOrderHandler, either as a toast or by reopening MainActivity on that order. The neutral
 * button asks for confirmation and then posts an end-work switch, while cancel, back or the timer
 * running out finishes the activity.
 */
package com.obdavio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenia.fasttaxi.MainActivity;
import com.renbenia.fasttaxi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewOrderDialog extends Activity {
	/**
	 * Shared with the countdown, which relabels its positive button, and with onDestroy, which
	 * dismisses it.
	 */
	AlertDialog alert;
	Spinner disableTimeSpinner;
	CountDownTimer timer;
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker threads
	 * here run on the UI thread, where toasts and activity starts are made.
	 */
	private Handler takeOrderHandler = new Handler();
	TextView titleText;
	
	/**
	 * Returns the activity itself, because inside the anonymous listeners and runnables below,
	 * this would name the inner object instead.
	 */
	protected Context getContext() {
		return this;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A back press or an outside tap cancels the dialog, and finishing here keeps an empty
        // activity from staying on screen.
        builder.setOnCancelListener(new OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		finish();
        	}
        });
        
        final Bundle extras = getIntent().getExtras();

        String theTitle = extras.getString("title");
        String msg = extras.getString("msg");
        String orderId = extras.getString("order_id");
        
        // The user_id extra is read but its value is not kept.
        extras.getString("user_id");
        
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_new_order, null);
		titleText = (TextView)dialogView.findViewById(R.id.textViewTitle);
		
		titleText.setText(theTitle);
		
		TextView content = (TextView)dialogView.findViewById(R.id.textViewMessage);
		content.setText(msg);
        builder.setView(dialogView);
        
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		// The HTTP post runs on a new thread so it does not block the UI thread that
	    		// delivered the click.
	    		new Thread(new Runnable() {
					@Override
					public void run() {
						SharedPreferences setting = getContext().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
						
						final String driverId = setting.getString("userId", "");
						// An empty stored userId sends no request and shows the save_requested
						// toast instead.
						if(!"".equals(driverId)) {
							List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
					        parameterList.add(new BasicNameValuePair("user_id", driverId));
					        parameterList.add(new BasicNameValuePair("order_id", orderId));
					        final String result = AppCore.getHTTPPostContent("https://app-server.example/app/in2.php", parameterList);
					        takeOrderHandler.post(new Runnable() {
								@Override
								public void run() {
									if(result.equals("")) { // the call failed
										Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
									} else if(result.equals("no_enough_coin")) {
										Toast.makeText(getApplicationContext(), R.string.no_enough_coin_2, Toast.LENGTH_LONG).show();
									} else if(result.equals("have_current_order_not_on_board") || result.equals("have_current_order")) {
										Toast.makeText(getApplicationContext(), R.string.new_order_restricted, Toast.LENGTH_LONG).show();
									} else if(result.equals("order_had_been_taken")) {
										Toast.makeText(getApplicationContext(), R.string.order_taken_by_other, Toast.LENGTH_LONG).show();
									} else if(result.equals("fail")) {
										Toast.makeText(getApplicationContext(), R.string.push_order_outdated, Toast.LENGTH_LONG).show();
									} else {
										Intent newActivity = new Intent(getApplicationContext(),MainActivity.class);
										newActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
										newActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										Bundle bundle = new Bundle();
										bundle.putString("viewPager", "2");
										bundle.putString("order_id", orderId);
										newActivity.putExtras(bundle);
										
										getApplicationContext().startActivity(newActivity);
									}
								}
							});
						} else {
					        takeOrderHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.save_requested, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
	        	}).start();
	        }	
        });
        
        builder.setNeutralButton("我收工了", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// A second dialog confirms before anything is sent, and only its positive button
        		// posts the switch.
        		AlertDialog.Builder jobdialog = new AlertDialog.Builder(NewOrderDialog.this);
        		jobdialog.setTitle(R.string.end_work_title);
        		jobdialog.setMessage(R.string.end_work_message);
        		jobdialog.setNegativeButton(R.string.cancel, null);
        		jobdialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				new Thread(new Runnable() {
        					@Override
        					public void run() {
        						SharedPreferences setting = getContext().getSharedPreferences("com.renbenia.fasttaxi", Context.MODE_PRIVATE);
        						
        						final String driverId = setting.getString("userId", "");
        						if(!"".equals(driverId)) {
        				    		List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
        							parameterList.add(new BasicNameValuePair("user_id", driverId));
        							parameterList.add(new BasicNameValuePair("is_job_started", "1"));
        				    		// The server's reply is discarded, so a failure here shows
        				    		// nothing.
        				    		AppCore.getHTTPPostContent("https://app-server.example/app/job_switch.php", parameterList);
        						} else {
        					        takeOrderHandler.post(new Runnable() {
        								@Override
        								public void run() {
        									Toast.makeText(getApplicationContext(), R.string.save_requested, Toast.LENGTH_LONG).show();
        								}
        							});
        						}
        					}
        				}).start();
        			}
        		});
        		
        		jobdialog.show();
        	}	
        });
        
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		finish();
        	}	
        });
        
        alert = builder.create();
        
        Display display = getWindowManager().getDefaultDisplay();
        // In landscape the dialog window's gravity is set to the bottom-right corner.
        if(display.getWidth() > display.getHeight()) {
        	LayoutParams wmlp = alert.getWindow().getAttributes();
        	wmlp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        
        alert.show();
        
        // Runs six seconds in one-second ticks, relabeling the accept button with the seconds
        // left, then closes the activity.
        timer = new CountDownTimer(6000, 1000) {
        	@Override
            public void onFinish() {
        		try {
        			// Notification 1 is cleared only while the screen is on; finish runs either
        			// way, and any exception is only logged.
        			PowerManager powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
        			if(powerManager.isScreenOn()) {
	            		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	            		notificationManager.cancel(1);
        			}
            		finish();
        		} catch(Exception e) {
        			e.printStackTrace();
            	}
	        }
	
	        @Override
	        public void onTick(long millisUntilFinished) {
	        	long leftSec, leftMin;
	
	        	// Example: millisUntilFinished 4980 gives leftMin 0 and leftSec 4980 / 1000 = 4,
	        	// so the button reads 確定(4); leftMin stays 0 because the timer is under a minute.
	        	leftMin = millisUntilFinished / 1000 / 60;
	        	leftSec = millisUntilFinished - (leftMin * 60 * 1000);
	        	leftSec = leftSec / 1000;
	        	
	        	try {
	        		// A tick can arrive after the dialog is gone, so the button is touched only
	        		// while the dialog shows.
	        		if(alert != null && alert.isShowing()) {
		        		Button positiveButton = alert.getButton(Dialog.BUTTON_POSITIVE);

		        		String buttonText = "確定(" + leftSec + ")";
		        		
		                positiveButton.setText(buttonText);
		                positiveButton.invalidate();
	        		}
	        	} catch(Exception e) {
        			e.printStackTrace();
            	}
        	}
        };
        
        timer.start();
    }
	
	@Override
	public void onDestroy() {
		// Canceling the timer first stops a later onFinish from calling finish or a tick from
		// touching the dialog, and dismissing a showing dialog releases its window before the
		// activity goes away.
		try {
			timer.cancel();
			if(alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			alert = null;
			super.onDestroy();
		} catch(Exception e) {
			e.printStackTrace();
    	}
	}

	/**
	 * The remaining lifecycle overrides only call the superclass.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
