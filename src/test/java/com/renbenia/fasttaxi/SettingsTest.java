/*
 * Drives the settings tab for an account that has two news messages on the stub server. Setup
 * opens the tab and waits until row 4 shows the message count. Tests open rows by tapping them and
 * cover the purchase page address, editing and saving the account, and leaving before the save's
 * answer arrives. They also cover a failing message count, a password mismatch and logout, the
 * sound switch and news list, and dialogs shown when the app starts or a push arrives.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DriverApp {
	private StubServer stub;
	private MainActivity main;
	private ListView settings;

	@Before
	public void setUp() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
		stub.addMessage("假期安排", "新年照常營業");
		stub.addMessage("新功能", "可用語音派單");
		main = login("amy@example.com", "secret", R.id.button);
		main.findViewById(R.id.tabLayout2).performClick();
		idle();
		settings = (ListView) main.findViewById(R.id.settingListingListView);
		// The row label is item 4 of setting_options with " (2)" added for the two messages put in
		// above.
		waitFor("the message count", () -> rows(settings).get(4).contains(main.getResources().getStringArray(R.array.setting_options)[4] + " (2)"));
	}

	/**
	 * Idles after the tap so the row's fragment is added before a test looks it up.
	 */
	private void openRow(int position) {
		tap(settings, position);
		idle();
	}

	private void openAccount() {
		// Row 2 opens the account form; the name field fills once the account has loaded.
		openRow(2);
		waitFor("the account", () -> text(main, R.id.editText1).length() > 0);
	}

	@Test
	public void settingsListPurchasePageAndAccount() throws Exception {
		assertEquals(7, settings.getAdapter().getCount());
		openRow(0);
		WebsiteFragment purchase = (WebsiteFragment) main.getSupportFragmentManager().findFragmentByTag("AppPurchaseFragment");
		// The purchase page address carries the account's user id as its query parameter.
		assertEquals("https://booking.example/app_purchase.php?user_id=" + stub.account("amy@example.com").id, purchase.getArguments().getString("url"));
		main.onBackPressed();
		idle();
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("AppPurchaseFragment"));

		openAccount();
		// The member number shows the account id as five zero-padded digits.
		assertEquals(Arrays.asList("Amy", "amy@example.com", "91234567", String.format("%05d", stub.account("amy@example.com").id)),
				Arrays.asList(text(main, R.id.editText1), text(main, R.id.textView4), text(main, R.id.editText3), text(main, R.id.editTextMemberNum)));
		type(main, R.id.editText1, "Amy Chan");
		type(main, R.id.editText3, "98887777");
		main.findViewById(R.id.imageButton1).performClick();
		waitFor("the change", () -> string(R.string.change_setting_succeed).equals(toast()));
		String info = post("/app/user_info.php", "user_id", String.valueOf(stub.account("amy@example.com").id));
		// user_info answers with a JSON array that starts with name, email, password and
		// telephone, so the saved name and number must appear there.
		assertTrue(info.startsWith("[\"Amy Chan\",\"amy@example.com\",\"secret\",\"98887777\""));
	}

	@Test
	public void changeIsKeptWhenTheDriverLeavesBeforeTheAnswer() throws Exception {
		openAccount();
		type(main, R.id.editText3, "98887777");
		main.findViewById(R.id.imageButton1).performClick();
		// Leaves the account screen right after saving and before the server answers. The success
		// toast must still come, and the new telephone must be saved in preferences.
		main.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the change", () -> string(R.string.change_setting_succeed).equals(toast()));
		assertEquals("98887777", main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE).getString(MainActivity.LOGIN_USER_TEL_KEY, ""));
	}

	@Test
	public void soundSwitchShowsWhenTheMessageCountFails() throws Exception {
		// With message_count.php failing, the test moves to page 0 and back to page 4 to reload
		// the list, then settles threads. Row 6 must still show the sound switch.
		stub.failing.add("message_count.php");
		main.mViewPager.setCurrentItem(0, false);
		idle();
		main.mViewPager.setCurrentItem(4, false);
		idle();
		settle();
		ListView list = (ListView) tab(main, 4).getView().findViewById(R.id.settingListingListView);
		assertEquals(View.VISIBLE, list.getAdapter().getView(6, null, list).findViewById(R.id.switchSound).getVisibility());
	}

	@Test
	public void passwordMismatchAndLogout() throws Exception {
		openAccount();
		type(main, R.id.editText2, "new1");
		type(main, R.id.editTextPasswordConfirm, "new2");
		main.findViewById(R.id.imageButton1).performClick();
		// The mismatch is caught before any request, so the stub's password stays "secret".
		assertEquals(string(R.string.setting_password_not_confirm), toast());
		assertEquals("secret", stub.account("amy@example.com").password);

		main.findViewById(R.id.imageButtonLogout).performClick();
		// Logout clears the saved user id at once. The server's session key is cleared later, so
		// the test waits for it below.
		assertEquals("", main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE).getString(MainActivity.LOGIN_USER_ID_KEY, ""));
		LoginActivity login = open(nextStarted());
		assertTrue(texts(login.getWindow().getDecorView()).contains(string(R.string.city_taxi)));
		waitFor("the logout", () -> stub.account("amy@example.com").sessionKey == null);
	}

	@Test
	public void newsListAndSoundSwitch() throws Exception {
		// Builds row 6's view from the adapter. Switching it on must reach the server as "1" and
		// be saved as 1 in LOGIN_IS_PUSH_VOICE_ON.
		View soundRow = settings.getAdapter().getView(6, null, settings);
		soundRow.findViewById(R.id.switchSound).performClick();
		waitFor("the sound setting", () -> "1".equals(stub.account("amy@example.com").voiceOn));
		waitFor("the saved setting", () -> main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE).getInt(MainActivity.LOGIN_IS_PUSH_VOICE_ON, 0) == 1);

		openRow(4);
		ListView news = (ListView) main.getSupportFragmentManager().findFragmentByTag("NewsMessageFragment").getView().findViewById(R.id.listView1);
		waitFor("the news", () -> news.getAdapter() != null);
		List<List<String>> rows = rows(news);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).containsAll(Arrays.asList("假期安排", "新年照常營業")));
	}

	/**
	 * Returns the first shown AlertDialog whose title text equals the given title, or null when
	 * there is none.
	 */
	private AlertDialog shown(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void appWideMessages() throws Exception {
		// The stub now reports version code 2 and an open promotion, so a new MainActivity shows
		// both dialogs. The promotion's HTML is shown as plain text without its tags.
		stub.latestVersionCode = 2;
		stub.promoteOpen = "1";
		stub.promoteMessage = "<b>新年</b>優惠";
		MainActivity again = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		waitFor("the version dialog", () -> shown(string(R.string.version_dialog_title)) != null);
		waitFor("the promotion", () -> shown(string(R.string.new_message)) != null);
		assertEquals("新年優惠", shadowOf(shown(string(R.string.new_message))).getMessage().toString());

		Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		// A push opens the splash with these extras. Once the splash finishes, the activity it
		// starts shows a dialog titled with "title" whose message is "subMessage".
		push.putExtra("title", "通知").putExtra("message", "main").putExtra("subMessage", "明天加價");
		SplashActivity splash = open(push);
		waitFor("the splash", splash::isFinishing);
		open(nextStarted());
		AlertDialog pushed = shown("通知");
		assertEquals("明天加價", shadowOf(pushed).getMessage().toString());

		// Back on the first main screen asks to exit with a dialog.
		again.onBackPressed();
		assertEquals(string(R.string.exit_dialog_title), dialogTitle());
	}
}
