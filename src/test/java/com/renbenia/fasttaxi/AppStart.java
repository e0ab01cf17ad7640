package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.nextStarted;
import static com.renbenia.fasttaxi.AppDriver.open;
import static com.renbenia.fasttaxi.AppDriver.waitFor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app under Robolectric as its host, with the stub server, from the
 * launcher activity, and prints the texts of the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppDriver.fresh();
		Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		while (true) {
			final Activity current = screen;
			// Only the splash is waited for, until it finishes; any other screen is taken as it
			// opens.
			waitFor("the splash", () -> !(current instanceof SplashActivity) || current.isFinishing());
			Intent next = nextStarted();
			// Nothing more was started, so this is the screen the app ends on.
			if (next == null)
				break;
			screen = open(next);
		}
		System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
		for (String text : AppDriver.texts(screen.getWindow().getDecorView()))
			System.out.println("  " + text);
	}
}
