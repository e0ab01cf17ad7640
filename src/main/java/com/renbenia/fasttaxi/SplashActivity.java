/*
 * Shows the splash layout for two seconds of visible time, then starts MainActivity with the
 * launch intent's extras and finishes. A worker thread adds 100 to ms after each 100 ms step
 * unless paused. Lifecycle callbacks set the volatile flags the thread reads, and the saved
 * isSplashTimerStarted keeps a recreated activity from starting a second timer.
 */
package com.renbenia.fasttaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SplashActivity extends Activity {


	private boolean isSplashTimerStarted;
	private long ms = 0;
	/**
	 * Milliseconds; at 100 per step the loop runs 20 unpaused steps.
	 */
	private long splashTime = 2000;
	/**
	 * Volatile because lifecycle callbacks on the main thread write these flags and the timer
	 * thread reads them.
	 */
	private volatile boolean splashActive = true;
	private volatile boolean paused = false;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_splash);
		
		if (savedInstanceState != null) {
			isSplashTimerStarted = savedInstanceState.getBoolean("isSplashTimerStarted");
		}
		else {
			isSplashTimerStarted = false;
		}

		// thread for displaying the SplashScreen
		if (!isSplashTimerStarted) {
			Thread mythread = new Thread() {
				public void run() {
					isSplashTimerStarted = true;
					try {
						while (splashActive && ms < splashTime) {
							if (!paused)
								ms = ms + 100;
							// The sleep also runs while paused, so a paused splash checks again
							// every 100 ms without counting.
							sleep(100);
						}
					} catch (Exception e) {
						// Java runs the finally block even after this return, so an interrupted
						// timer still launches the main screen when splashActive holds.
						return;
					} finally {
						// not when the user left the splash for good (back)
						if (splashActive) {
							Intent intent = new Intent(getApplicationContext(),
									MainActivity.class);
							Intent mainIntent = getIntent();
							
							Bundle mainBundle = mainIntent.getExtras();
							if(mainBundle != null) {
								mainIntent.getExtras().getString("message");
								mainIntent.getExtras().getString("subMessage");
								
								// Passes every extra of the launch intent through to MainActivity.
								intent.putExtras(mainBundle);
							}
							
							// NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh
							// task, so Back cannot reach the splash.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							SplashActivity.this.finish();
						}
					}
				};
			};
			mythread.start();
		}
	}
	
	// The splash time counts only while the splash shows; through a rotation it goes on, as the new splash starts none.
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		paused = !isChangingConfigurations();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// True during a rotation, so the old timer still launches; false on a real destroy, which
		// ends the loop and skips the launch in the finally block.
		splashActive = isChangingConfigurations();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isSplashTimerStarted", isSplashTimerStarted);
        super.onSaveInstanceState(outState);
	}
}
