/*
 * Robolectric tests of a driver taking orders, run against the StubServer that fresh() returns.
 * setUp fills it with three accounts and one waiting order posted by Amy. Each test logs a driver
 * in, reads the order list on the first tab, and drives taps, dialogs and pushed intents through
 * the app. It then checks both the screen and the stub's kept state, such as order status, taker,
 * coins and the job flag. The dialog or toast each tap should give follows from the state the test
 * builds beforehand, such as a coin balance or a current order, which the stub judges in in2.php.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.lib.NewOrderDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TakeOrderTest extends DriverApp {
	private StubServer stub;
	/**
	 * Amy's order id as the string postOrder returns; tests parse it back to an int for
	 * stub.order.
	 */
	private String orderId;

	@Before
	public void setUp() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
		account("ben@example.com", "secret", "92345678", "Ben");
		account("cat@example.com", "secret", "93456789", "Cat");
		// The third argument acts as the district: an order posted with "2" stays out of Ben's
		// list.
		orderId = postOrder(stub, "amy@example.com", "1", "旺角港鐵站", "中環港鐵站", "西隧,有行李");
	}

	private ListView orderList(MainActivity main) {
		ListView list = (ListView) tab(main, 0).getView().findViewById(R.id.listViewFragmentInputFrom);
		// Rows arrive only after the server answers, so callers wait here for at least one row
		// rather than read an empty list.
		waitFor("the order list", () -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void driverTakesAnotherDriversOrder() throws Exception {
		MainActivity main = login("ben@example.com", "secret", R.id.button);
		ListView list = orderList(main);
		List<String> row = rows(list).get(0);
		// The first cell shows the poster's id as # plus five digits, so an id of 1 gives
		// "#00001".
		assertEquals(String.format("#%05d", stub.account("amy@example.com").id), row.get(0));
		assertTrue(row.containsAll(Arrays.asList("旺角港鐵站", "中環港鐵站")));
		assertTrue(row.get(row.size() - 1).startsWith("西隧"));

		tap(list, 0);
		// Ben starts with no coins, so in2.php answers no_enough_coin; the positive button of this
		// dialog opens the purchase page for Ben's id.
		waitFor("the coin dialog", () -> string(R.string.no_enough_coin_2).equals(dialogTitle()));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent purchase = nextStarted();
		assertEquals(Intent.ACTION_VIEW, purchase.getAction());
		assertEquals("https://dispatch.example/app_purchase.php?user_id=" + stub.account("ben@example.com").id, purchase.getDataString());

		// With one coin the same tap succeeds: the stub makes Ben the taker, spends the coin (1 to
		// 0) and the app moves to tab 2.
		stub.credit("ben@example.com", 1);
		tap(list, 0);
		waitFor("the current tab", () -> main.mViewPager.getCurrentItem() == 2);
		TextView route = (TextView) main.findViewById(R.id.textViewCurrentLoc);
		waitFor("the current order", () -> route.getText().toString().contains("中環港鐵站"));
		assertEquals(Integer.valueOf(stub.account("ben@example.com").id), stub.order(Integer.parseInt(orderId)).taker);
		assertEquals(0, stub.account("ben@example.com").coins);
	}

	@Test
	public void takingRulesOfTheServer() throws Exception {
		// Cat gets two coins so the coin check never blocks her; each refusal below comes from
		// another rule of in2.php.
		stub.credit("cat@example.com", 2);
		String second = postOrder(stub, "amy@example.com", "1", "沙田港鐵站", "荃灣港鐵站", "");
		MainActivity main = login("cat@example.com", "secret", R.id.button);
		ListView list = orderList(main);
		assertEquals(2, list.getAdapter().getCount());

		stub.credit("ben@example.com", 1);
		post("/app/in2.php", "user_id", String.valueOf(stub.account("ben@example.com").id), "order_id", orderId);
		// The list runs newest first, so row 1 is Amy's first order, which Ben has just taken by a
		// direct call; the stub answers order_had_been_taken.
		tap(list, 1);
		waitFor("the refusal", () -> string(R.string.order_taken_by_other).equals(toast()));

		String catId = String.valueOf(stub.account("cat@example.com").id);
		post("/app/in2.php", "user_id", catId, "order_id", second);
		String third = postOrder(stub, "amy@example.com", "1", "海港城", "天星碼頭", "");
		main.findViewById(R.id.buttonInputRefresh).performClick();
		// Taken orders stay listed while under an hour old, so the refresh shows three rows, with
		// the new third order at row 0.
		waitFor("the refreshed list", () -> list.getAdapter().getCount() == 3);
		tap(list, 0);
		// Cat's second order sits at status 2, not on board, so in2.php answers
		// have_current_order_not_on_board.
		waitFor("the dialog", () -> string(R.string.new_order_restricted).equals(dialogTitle()));

		post("/app/in_confirm.php", "user_id", catId, "order_id", second);
		post("/app/on_board.php", "user_id", catId, "order_id", second, "poster_id", "1");
		tap(list, 0);
		// After in_confirm (4) and on_board (5), in2.php answers have_current_order instead;
		// confirming this dialog must finish Cat's current order (status 8) while the tapped order
		// stays waiting at 1.
		waitFor("the dialog", () -> string(R.string.new_order).equals(dialogTitle()));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the finished order", () -> stub.order(Integer.parseInt(second)).status == 8);
		assertEquals(1, stub.order(Integer.parseInt(third)).status);
	}

	@Test
	public void listShowsOnlyTheDriversDistrictAndTheWorkSwitchAsks() throws Exception {
		postOrder(stub, "amy@example.com", "2", "沙田港鐵站", "新城市廣場", "");
		MainActivity main = login("ben@example.com", "secret", R.id.button);
		ListView list = orderList(main);
		assertEquals(1, list.getAdapter().getCount());

		Button workSwitch = (Button) main.findViewById(R.id.buttonWorkSwitch);
		waitFor("the work state", () -> workSwitch.getText().toString().equals(string(R.string.end_work)));
		workSwitch.performClick();
		assertEquals(string(R.string.end_work_title), dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// The test pins this mapping: ending work stores "1" in the stub's job flag and starting
		// work stores "0".
		waitFor("the stored state", () -> "1".equals(stub.account("ben@example.com").jobStarted));
		assertEquals(string(R.string.start_work), workSwitch.getText().toString());
		workSwitch.performClick();
		assertEquals(string(R.string.start_work_title), dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the stored state", () -> "0".equals(stub.account("ben@example.com").jobStarted));
	}

	@Test
	public void listRefreshesAfterTheDriverReturns() throws Exception {
		MainActivity main = login("ben@example.com", "secret", R.id.button);
		ListView list = orderList(main);
		leaveAndReturn(main);
		postOrder(stub, "amy@example.com", "1", "沙田港鐵站", "荃灣港鐵站", "");
		// No refresh button is pressed, so the new order must arrive through a reload the app runs
		// within 4 seconds of looper time after the return.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		waitFor("the refreshed list", () -> list.getAdapter().getCount() == 2);
	}

	private NewOrderDialog push() throws Exception {
		// The intent carries what a push would give; no login happens here, so each caller decides
		// whether a user is saved first.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderDialog.class);
		intent.putExtra("title", "新單");
		intent.putExtra("msg", "旺角港鐵站 > 中環港鐵站");
		intent.putExtra("order_id", orderId);
		return open(intent);
	}

	@Test
	public void pushedOrderIsTakenFromItsDialog() throws Exception {
		stub.credit("ben@example.com", 1);
		login("ben@example.com", "secret", R.id.button);
		push();
		AlertDialog alert = dialog();
		assertTrue(texts(alert.getWindow().getDecorView()).containsAll(Arrays.asList("新單", "旺角港鐵站 > 中環港鐵站")));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After 2 seconds the positive label must still read 確定 with a single digit from 0 to 5 in
		// parentheses.
		assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().matches("確定\\([0-5]\\)"));

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Taking the order starts MainActivity, which the test opens itself and expects to show
		// tab 2.
		waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		MainActivity main = open(nextStarted());
		assertEquals(2, main.mViewPager.getCurrentItem());
		TextView route = (TextView) main.findViewById(R.id.textViewCurrentLoc);
		waitFor("the current order", () -> route.getText().toString().contains("中環港鐵站"));
		assertEquals(Integer.valueOf(stub.account("ben@example.com").id), stub.order(Integer.parseInt(orderId)).taker);
	}

	@Test
	public void pushedOrderNeedsASavedUser() throws Exception {
		// With no login, confirming gives the save_requested toast and the order stays at status
		// 1.
		push();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the answer", () -> string(R.string.save_requested).equals(toast()));
		assertEquals(1, stub.order(Integer.parseInt(orderId)).status);
	}
}
