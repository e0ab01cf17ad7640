/*
 * Covers signing in and out against a stub server that holds one account. The tests check a good
 * login reaching the main screen with its tabs, counters and saved session, and pressing back on
 * the splash screen. They also check a wrong password, and a second login elsewhere that sends the
 * first app back to the login screen.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends DriverApp {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
	}

	@Test
	public void driverLogsInToTheMainScreen() throws Exception {
		// Three coins are credited before login, so the status bar should read status_bar_icons
		// followed by "3", while the score starts at "0".
		stub.credit("amy@example.com", 3);
		MainActivity main = login("amy@example.com", "secret", R.id.button);

		List<String> texts = texts(main.getWindow().getDecorView());
		for (int tab : new int[] { R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5 })
			assertTrue(texts.contains(string(tab)));
		assertTrue(texts.contains(string(R.string.force_refresh)));
		// Five pager pages, one for each tab title checked above.
		assertEquals(5, main.mViewPager.getAdapter().getCount());
		waitFor("the coins", () -> ((TextView) main.findViewById(R.id.textViewStatusBar2)).getText().toString().equals(string(R.string.status_bar_icons) + "3"));
		assertEquals(string(R.string.status_bar_score) + "0", ((TextView) main.findViewById(R.id.textViewStatusBar)).getText().toString());

		SharedPreferences pre = main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE);
		// Login saves the server's user id, order district "1" and the session key into the app's
		// preferences.
		assertEquals(String.valueOf(stub.account("amy@example.com").id), pre.getString(MainActivity.LOGIN_USER_ID_KEY, ""));
		assertEquals("1", pre.getString(MainActivity.LOGIN_USER_ORDER_DISTRICT, ""));
		assertEquals(stub.account("amy@example.com").sessionKey, pre.getString(MainActivity.LOGIN_SESSION_KEY_KEY, ""));
	}

	@Test
	public void backOnTheSplashOpensNothing() throws Exception {
		SplashActivity splash = open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		// Pressing back, closing the splash and settling its threads must leave no activity
		// started.
		splash.onBackPressed();
		close(splash);
		settle();
		assertNull(nextStarted());
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		LoginActivity login = open(nextStarted());
		type(login, R.id.editTextEmail, "amy@example.com");
		type(login, R.id.editTextPassword, "wrong");
		login.findViewById(R.id.button2).performClick();
		// The failure comes back from the server, so the test waits for the toast and then checks
		// that the login screen stays open.
		waitFor("the answer", () -> string(R.string.login_fail).equals(toast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginElsewhereSendsTheFirstAppBackToLogin() throws Exception {
		MainActivity main = login("amy@example.com", "secret", R.id.button);
		// Logs the same account in again straight through the server, as another device would.
		post("/app/login.php", "email", "amy@example.com", "password", "secret");

		// Moves the main looper 30 seconds ahead so the app's scheduled work runs. The app must
		// then toast concurrent_login, start LoginActivity and clear the saved user id.
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		waitFor("the logout", () -> string(R.string.concurrent_login).equals(toast()));
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE).getString(MainActivity.LOGIN_USER_ID_KEY, ""));
	}
}
