package com.renbenia.fasttaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Does Android's part for the tests and the start: builds the activities the app starts, waits for its threads. */
public class AppDriver {
	/**
	 * One controller per activity instance, so later lifecycle steps go through the controller
	 * that built it.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

	/** The stub server with no data, and the app with no user, as on a first start. */
	public static StubServer fresh() throws Exception {
		// Statics of the app kept from an earlier run are cleared.
		AppCore.currentUser = null;
		AppCore.statusNameArr = null;
		MainActivity.isLoginPageShown = false;
		controllers.clear();
		return StubServer.start();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the app's HTTP calls run on their own threads. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 30 ms for at most 10 seconds; the assert fails the test once time is up.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles first, so callbacks the app's threads have posted run before the check.
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Creates and resumes the activity of the intent; Android shows it only if it started no other one meanwhile. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
		idle();
		controllers.put(controller.get(), controller);
		// Peeking leaves the intent queued: an activity that started another at once, as
		// MainActivity does when no user is saved, stays hidden, and nextStarted still returns
		// that intent.
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
			controller.visible();
			idle();
		}
		return controller.get();
	}

	/** The driver leaves the app and comes back to it: Android stops the activity and starts it again. */
	public static void leaveAndReturn(Activity activity) {
		controllers.get(activity).pause().stop().restart().resume();
		idle();
	}

	/** The activity is closed for good. */
	public static void close(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
		idle();
	}

	/** Hands the finished activity's result to the one that started it, which Android then shows. */
	public static void returnResult(Activity caller, Intent started, Activity finished) {
		assertTrue(finished.isFinishing());
		// Delivered as onActivityResult on the caller, with the finished activity's code and data.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controllers.get(caller).visible();
		idle();
	}

	public static String post(String url, String... pairs) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Pairs alternate name and value: post(url, "a", "1", "b", "2") sends a=1&b=2; an odd
		// count throws.
		for (int i = 0; i < pairs.length; i += 2)
			list.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		return AppCore.getHTTPPostContent(MainActivity.SERVER_PREFIX + url, list);
	}

	/** An account the server knows, as registering makes it. */
	public static void account(String email, String password, String tel, String name) {
		// The register reply is "1" when the account is made.
		assertEquals("1", post("/app/register.php", "email", email, "password", password, "tel", tel, "name", name));
	}

	/** The text of a view of the activity; empty while the view is not there. */
	public static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the app as a driver with no saved user does, and logs in on the district's button. */
	public static MainActivity login(String email, String password, int districtButton) throws Exception {
		MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		Intent started = nextStarted();
		LoginActivity login = open(started);
		type(login, R.id.editTextEmail, email);
		type(login, R.id.editTextPassword, password);
		login.findViewById(districtButton).performClick();
		waitFor("login", login::isFinishing);
		returnResult(main, started, login);
		// Waits for MainActivity to fill its status bar after the login result.
		waitFor("the status bar", () -> ((TextView) main.findViewById(R.id.textViewStatusBar)).getText().length() > 0);
		return main;
	}

	/** The fragment of a tab of the main screen's pager (0 orders, 1 post, 2 current, 3 records, 4 settings). */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T tab(MainActivity main, int index) {
		// FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position;
		// null when that tab was never made.
		return (T) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** Posts an order as the account's app does: the order's id. */
	public static String postOrder(StubServer stub, String email, String district, String from, String to, String comment) {
		return postOrder(stub, email, district, from, "", to, comment);
	}

	/** Posts an order that passes a place on its way: the order's id. */
	public static String postOrder(StubServer stub, String email, String district, String from, String via, String to, String comment) {
		String result = post("/app/out_v2.php", "user_id", String.valueOf(stub.account(email).id), "order_district", district,
				"order_location_1", from, "order_location_2", to, "order_location_3", via, "tel", "", "comment", comment);
		// Keeps the digits of "order_id":"57" in a one-line reply, giving "57"; a reply without an
		// order_id comes back whole.
		return result.replaceAll(".*\"order_id\":\"(\\d+)\".*", "$1");
	}

	/** The rows a list view's adapter makes, each as the texts it shows. */
	public static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// No adapter gives no rows; each row is built fresh.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	public static void tap(ListView list, int position) {
		// Passes the position as id, which matches adapters whose ids are their positions.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog; Android hands the click on through the main looper. */
	public static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	public static String dialogTitle() {
		AlertDialog dialog = dialog();
		// Null when no dialog was shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The texts a driver sees: every shown text view below the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden or gone views are skipped with all their children, and so are empty texts.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = view instanceof EditText ? ((EditText) view).getText() : ((TextView) view).getText();
			if (text.length() > 0)
				texts.add(text.toString());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
