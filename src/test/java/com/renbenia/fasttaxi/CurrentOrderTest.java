/*
 * Drives the taker's side of a current order through the app against a stub server. Setup
 * registers a poster and a taker, credits the taker with 1, posts one order as the poster and logs
 * in as the taker. Five of the six tests first take that order through takeTheOrder. Each then
 * follows one path: calling the poster and boarding, cancelling after the call, letting the
 * count-down run out, timing the order with no time server, or finding the order already cancelled
 * by its poster. After each step the tests read the order's status from the stub.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest extends DriverApp {
	private StubServer stub;
	private MainActivity main;
	/**
	 * Parsed from the text that postOrder returns; it is used both for stub lookups and for the
	 * order id the screen shows.
	 */
	private int orderId;

	@Before
	public void setUp() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
		account("ben@example.com", "secret", "92345678", "Ben");
		stub.credit("ben@example.com", 1);
		orderId = Integer.parseInt(postOrder(stub, "amy@example.com", "1", "旺角", "尖沙咀", "中環", "有行李"));
		main = login("ben@example.com", "secret", R.id.button);
	}

	/**
	 * Waits in three steps because each depends on work the app does in the background. The list
	 * must fill before row 0 can be tapped, then the current-order view must show a location, then
	 * the count-down text must begin with confirm_accept_time. The count-down test relies on the
	 * timer having started by then.
	 */
	private void takeTheOrder() {
		ListView list = (ListView) tab(main, 0).getView().findViewById(R.id.listViewFragmentInputFrom);
		waitFor("the order list", () -> list.getAdapter().getCount() > 0);
		tap(list, 0);
		waitFor("the current order", () -> text(main, R.id.textViewCurrentLoc).length() > 0);
		waitFor("the count-down", () -> text(main, R.id.textViewCurrentCountDown).startsWith(string(R.string.confirm_accept_time)));
	}

	private void contactThePoster() {
		main.findViewById(R.id.buttonCurrentTelConfirm).performClick();
	}

	@Test
	public void takerCallsThePosterThenThePassengerBoards() throws Exception {
		takeTheOrder();
		assertEquals("旺角 > 尖沙咀 > 中環", text(main, R.id.textViewCurrentLoc));
		assertEquals("有行李", text(main, R.id.textViewCurrentComment));
		// The id text is two five-digit, zero-padded numbers: the order id, then the poster's
		// account id. For example, order 3 posted by account 12 shows as "00003 (00012)".
		assertEquals(String.format("%05d (%05d)", orderId, stub.account("amy@example.com").id), text(main, R.id.textViewCurrentOrderId));
		assertEquals(View.VISIBLE, main.findViewById(R.id.gridLayoutTopTitle).getVisibility());

		contactThePoster();
		// The toast marks the server's answer, so the status, the call intent and the new buttons
		// are only checked after it.
		waitFor("the call", () -> string(R.string.in_order_submit_succeed).equals(toast()));
		assertEquals(4, stub.order(orderId).status);
		// The call intent dials the poster's number registered in setUp.
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:91234567", call.getDataString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonStatusOnBoard).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonCurrentCancel2).getVisibility());

		main.findViewById(R.id.buttonStatusOnBoard).performClick();
		assertEquals(string(R.string.confirm_on_board), dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// Two waits, because the server status changes first and the screen switches to the
		// no-order view after that.
		waitFor("on board", () -> stub.order(orderId).status == 5);
		waitFor("no current order", () -> main.findViewById(R.id.linearLayoutNoCurrentOrder).getVisibility() == View.VISIBLE);
	}

	@Test
	public void cancellingAfterTheCallLeavesItToThePoster() throws Exception {
		takeTheOrder();
		contactThePoster();
		waitFor("the call", () -> stub.order(orderId).status == 4);
		// Runs pending main-looper work after the call's answer before tapping the second cancel
		// button, which the first test shows becomes visible after the call.
		idle();
		main.findViewById(R.id.buttonCurrentCancel2).performClick();
		assertEquals(string(R.string.confirm_cancel_order), dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the cancel", () -> stub.order(orderId).status == 7);
		waitFor("tab 0", () -> main.mViewPager.getCurrentItem() == 0);
		// The poster's own order list must also report the status 7 that this cancel set.
		assertTrue(post("/app/my_order_list.php", "user_id", String.valueOf(stub.account("amy@example.com").id)).contains("\"order_status\":\"7\""));
	}

	@Test
	public void countDownWithNoCallPassesTheOrderOn() throws Exception {
		takeTheOrder();
		// Moves the main looper 301 seconds ahead without real waiting, which is past the
		// count-down. The stub then shows the order back at status 1 with no taker.
		ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
		waitFor("the order passed on", () -> stub.order(orderId).status == 1);
		assertEquals(null, stub.order(orderId).taker);
		// The order is offered again in the district-1 list.
		assertTrue(post("/app/order_list_v2.php", "order_district", "1").contains("\"state\":\"active\""));
	}

	@Test
	public void withNoTimeServerThePhonesClockTimesTheOrder() throws Exception {
		// With the stub's time server down, the time saved in order_last_encounter_date must still
		// start with today's yyyy-MM-dd date from the device clock.
		stub.timeServerDown = true;
		takeTheOrder();
		// settle, from DriverApp, joins the app's threads so the preference is written before it
		// is read.
		settle();
		String taken = main.getSharedPreferences(MainActivity.APP_KEY, Context.MODE_PRIVATE).getString("order_last_encounter_date", "");
		assertTrue(taken, taken.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())));
	}

	@Test
	public void posterCancelledBeforeTheCall() throws Exception {
		takeTheOrder();
		// The poster cancels straight through the server after the order is taken, so the app only
		// learns of it when it contacts the poster.
		post("/app/my_order_cancel.php", "user_id", String.valueOf(stub.account("amy@example.com").id), "order_id", String.valueOf(orderId));
		contactThePoster();
		waitFor("the refusal", () -> string(R.string.order_cancelled_in_server).equals(toast()));
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertEquals(6, stub.order(orderId).status);
	}

	@Test
	public void withNoOrderTheTabSaysSo() throws Exception {
		// With no order taken, this tab is pager item 2 and shows the empty view in place of the
		// order details.
		main.findViewById(R.id.tabLayout1).performClick();
		idle();
		assertEquals(2, main.mViewPager.getCurrentItem());
		View noOrder = main.findViewById(R.id.linearLayoutNoCurrentOrder);
		waitFor("the empty tab", () -> noOrder.getVisibility() == View.VISIBLE && main.findViewById(R.id.scrollViewCurrentMiddle).getVisibility() != View.VISIBLE);
		assertTrue(texts(noOrder).contains(string(R.string.current_no_item)));
	}
}
