/*
 * Drives the order form on pager page 1 as a logged-in poster. Setup opens the tab and waits until
 * the account's telephone number fills the form. The helpers find views in the form tab and in the
 * region and remark fragments by their tags, read a grid's options from its adapter, and tap cells
 * the way a finger would. With these the tests pick places and remarks and submit the form. They
 * check the posted order, the form rules, a failed post, the voice input result, and the handling
 * and handled lists, reading the stub's orders where the screens are not enough.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostOrderTest extends DriverApp {
	private StubServer stub;
	private MainActivity main;

	@Before
	public void openTheForm() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
		account("ben@example.com", "secret", "92345678", "Ben");
		main = login("amy@example.com", "secret", R.id.button);
		main.findViewById(R.id.tabLayout4).performClick();
		idle();
		assertEquals(1, main.mViewPager.getCurrentItem());
		// The telephone button is filled once the app has loaded the account, so every test starts
		// from a form with a number.
		waitFor("the driver's telephone", () -> button(R.id.buttonOrderFormTel).getText().toString().equals("91234567"));
	}

	private Button button(int id) {
		// Looks the view up in the page-1 fragment on each call, so it reads whatever view is
		// current.
		return (Button) tab(main, 1).getView().findViewById(id);
	}

	private GridView grid(String tag, int id) {
		// The tag must name an added fragment that has a view; otherwise the chained calls throw
		// NullPointerException.
		return (GridView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	private List<String> options(GridView grid) {
		List<String> options = new ArrayList<String>();
		// Each adapter item is cast to String, so these grids are expected to hold text options in
		// display order.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			options.add((String) grid.getAdapter().getItem(i));
		return options;
	}

	/** Taps (or long-presses) an option of a grid, as a finger would on its shown cell. */
	private void pick(GridView grid, String option, boolean longPress) {
		int position = options(grid).indexOf(option);
		// Uses the grid's laid-out child when one exists at that position; otherwise it asks the
		// adapter for a new view. This lets a pick reach cells that are not laid out yet.
		View cell = grid.getChildAt(position) != null ? grid.getChildAt(position) : grid.getAdapter().getView(position, null, grid);
		// Calls the long-click listener directly, passing the position as both position and id.
		if (longPress)
			grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position);
		else
			grid.performItemClick(cell, position, position);
		// Lets the fragment changes from this pick run before the next pick looks up a fragment by
		// tag.
		idle();
	}

	/**
	 * Opens the picker from a form button and taps the region in the first grid. A null place
	 * long-presses the district to choose the district itself; otherwise a tap on the district
	 * opens RegionOptionFragment1, whose grid lists places. For example, ("港島", "中環", null) sets
	 * the to button to "中環".
	 */
	private void pickPlace(int button, String region, String district, String place) {
		button(button).performClick();
		idle();
		pick(grid("RegionOptionFragment0", R.id.gridView1), region, false);
		if (place == null) {
			pick(grid("RegionOptionFragment0", R.id.gridView2), district, true);
		} else {
			pick(grid("RegionOptionFragment0", R.id.gridView2), district, false);
			pick(grid("RegionOptionFragment1", R.id.gridView2), place, false);
		}
	}

	private ListView handling() {
		return (ListView) tab(main, 1).getView().findViewById(R.id.listViewHandling);
	}

	@Test
	public void driverPostsAnOrderWithTheForm() throws Exception {
		pickPlace(R.id.buttonOrderFormFrom, "九龍", "旺角", "朗豪坊");
		pickPlace(R.id.buttonOrderFormTo, "港島", "中環", null);
		assertEquals(string(R.string.order_form_loc_from) + "朗豪坊", button(R.id.buttonOrderFormFrom).getText().toString());
		assertEquals(string(R.string.order_form_loc_to) + "中環", button(R.id.buttonOrderFormTo).getText().toString());
		// The west tunnel choice appears as "西隧" at the front of the posted comment.
		button(R.id.buttonOrderFormTunnelWest).performClick();

		button(R.id.buttonOrderFormComment).performClick();
		idle();
		// The key pad builds "3人" from two taps, and the remark grid adds two more remarks. The
		// posted comment becomes "西隧,3人 有行李,趕時間": the tunnel, a comma, the count, a space, then
		// the remarks joined by commas.
		GridView keyPad = grid("RemarkFragment0", R.id.gridView1);
		pick(keyPad, "3", false);
		pick(keyPad, "人", false);
		GridView remarks = grid("RemarkFragment0", R.id.gridViewRemarkOption);
		pick(remarks, "有行李", false);
		pick(remarks, "趕時間", false);
		main.getSupportFragmentManager().findFragmentByTag("RemarkFragment0").getView().findViewById(R.id.button1).performClick();
		idle();

		button(R.id.imageButtonSummit).performClick();
		waitFor("the posted order", () -> string(R.string.out_order_succeed).equals(toast()));
		// After a successful post the form is reset to its hint texts.
		assertEquals(string(R.string.order_form_loc_from_hint), button(R.id.buttonOrderFormFrom).getText().toString());
		assertEquals(string(R.string.comment), button(R.id.buttonOrderFormComment).getText().toString());
		waitFor("the handling list", () -> handling().getAdapter().getCount() == 1);
		List<String> row = rows(handling()).get(0);
		// The new row shows the route as "from>to", the name of status 1 and a cancel button.
		assertTrue(row.containsAll(Arrays.asList("朗豪坊>中環", StubServer.STATUS_NAMES.get(1), string(R.string.cancel_order))));
		assertTrue(post("/app/order_list_v2.php", "order_district", "1").contains("\"poster_comment\":\"西隧,3人 有行李,趕時間\""));
	}

	@Test
	public void formRulesStopTheOrder() throws Exception {
		pickPlace(R.id.buttonOrderFormFrom, "九龍", "尖沙咀", "海港城");
		button(R.id.imageButtonSummit).performClick();
		// This toast comes without waiting, so the missing destination is caught before any
		// request is sent.
		assertEquals(string(R.string.no_loc_from_to_input), toast());

		button(R.id.buttonOrderFormTel).performClick();
		AlertDialog telDialog = dialog();
		((EditText) shadowOf(telDialog).getView()).setText("9123456");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.invalid_telephone), toast());
		assertEquals("91234567", button(R.id.buttonOrderFormTel).getText().toString());
		assertTrue(stub.orders.isEmpty());

		button(R.id.buttonOrderFormFrom).performClick();
		idle();
		GridView regions = grid("RegionOptionFragment0", R.id.gridView1);
		GridView districts = grid("RegionOptionFragment0", R.id.gridView2);
		pick(regions, "九龍", false);
		// The district grid lists change with the region that was picked.
		assertEquals(Arrays.asList("旺角", "尖沙咀", "九龍城"), options(districts));
		pick(regions, "港島", false);
		assertEquals(Arrays.asList("中環", "銅鑼灣", "灣仔"), options(districts));
	}

	@Test
	public void aPostTheServerFailsIsReported() throws Exception {
		pickPlace(R.id.buttonOrderFormFrom, "九龍", "旺角", "朗豪坊");
		pickPlace(R.id.buttonOrderFormTo, "港島", "中環", null);
		// Marking out_v2.php as failing in the stub makes the post fail. Afterwards the progress
		// dialog must be gone and the form must keep what was entered.
		stub.failing.add("out_v2.php");
		button(R.id.imageButtonSummit).performClick();
		waitFor("the failure", () -> string(R.string.out_order_fail).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(string(R.string.order_form_loc_from) + "朗豪坊", button(R.id.buttonOrderFormFrom).getText().toString());
	}

	@Test
	public void postedOrdersRefreshAfterAReturnAndStopWithTheApp() throws Exception {
		// An order posted from outside after leaving and returning shows up once 6 seconds of
		// looper time have passed. After the activity is closed and its threads have settled, no
		// task remains scheduled on the main looper, so the refresh stops with the app.
		leaveAndReturn(main);
		postOrder(stub, "amy@example.com", "1", "旺角", "中環", "");
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		waitFor("the handling list", () -> handling().getAdapter().getCount() == 1);
		settle();
		close(main);
		settle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void voiceResultFillsFromAndTo() throws Exception {
		tab(main, 1).getView().findViewById(R.id.imageButtonVoiceInput).performClick();
		Intent voice = nextStarted();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		// The spoken text joins the two places with the voice_text_to word, and the app splits it
		// at that word to fill from and to.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("旺角" + string(R.string.voice_text_to) + "中環")));
		// Hands the result to the activity as if the recognizer had returned it.
		shadowOf(main).receiveResult(voice, Activity.RESULT_OK, result);
		assertEquals(string(R.string.order_form_loc_from) + "旺角", button(R.id.buttonOrderFormFrom).getText().toString());
		assertEquals(string(R.string.order_form_loc_to) + "中環", button(R.id.buttonOrderFormTo).getText().toString());
	}

	@Test
	public void postedOrdersAreCancelledAndConfirmedFromTheirRows() throws Exception {
		// Ben takes and confirms the second order, then cancel_pending runs on it. Five seconds of
		// looper time bring both orders into the handling list.
		String first = postOrder(stub, "amy@example.com", "1", "旺角", "中環", "");
		String second = postOrder(stub, "amy@example.com", "1", "尖沙咀", "灣仔", "");
		String benId = String.valueOf(stub.account("ben@example.com").id);
		stub.credit("ben@example.com", 1);
		post("/app/in2.php", "user_id", benId, "order_id", second);
		post("/app/in_confirm.php", "user_id", benId, "order_id", second);
		post("/app/cancel_pending.php", "order_id", second);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitFor("the handling list", () -> handling().getAdapter().getCount() == 2);

		// Row 0 is the order Ben took, shown by its visible confirm-cancel button. Confirming the
		// cancel gives Ben's coin back to 1 and marks the order refunded "1".
		View taken = handling().getAdapter().getView(0, null, handling());
		assertEquals(View.VISIBLE, taken.findViewById(R.id.buttonConfirmCancelOrder).getVisibility());
		taken.findViewById(R.id.buttonConfirmCancelOrder).performClick();
		waitFor("the refund", () -> stub.account("ben@example.com").coins == 1);
		assertEquals("1", stub.order(Integer.parseInt(second)).refunded);

		// Row 1 is the first order. Its cancel sets status 6, after which it appears in the
		// handled list.
		handling().getAdapter().getView(1, null, handling()).findViewById(R.id.button2).performClick();
		waitFor("the cancel", () -> stub.order(Integer.parseInt(first)).status == 6);
		button(R.id.buttonHandled).performClick();
		ListView handled = (ListView) tab(main, 1).getView().findViewById(R.id.listViewHandled);
		waitFor("the handled list", () -> handled.getAdapter() != null && handled.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, handled.getVisibility());
		assertTrue(rows(handled).get(0).contains("旺角>中環"));
	}
}
