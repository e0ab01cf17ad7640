/*
 * Checks the records tab, pager item 3, for a driver who posted two orders and took one posted by
 * another account. Setup does all of this through the server, crediting the driver with 3 before
 * taking Ben's order, and then logs in. The tests read the total and daily counts, open the out
 * and in lists as fragments found by tag, and follow the website button.
 */
package com.renbenia.fasttaxi;

import static com.renbenia.fasttaxi.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends DriverApp {
	private StubServer stub;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		stub = fresh();
		account("amy@example.com", "secret", "91234567", "Amy");
		account("ben@example.com", "secret", "92345678", "Ben");
		postOrder(stub, "amy@example.com", "1", "旺角", "中環", "");
		postOrder(stub, "amy@example.com", "1", "尖沙咀", "灣仔", "");
		String taken = postOrder(stub, "ben@example.com", "1", "沙田", "荃灣", "");
		// Three coins before taking Ben's order; the tab's icon count later reads "2".
		stub.credit("amy@example.com", 3);
		post("/app/in2.php", "user_id", String.valueOf(stub.account("amy@example.com").id), "order_id", taken);
		main = login("amy@example.com", "secret", R.id.button);
		main.findViewById(R.id.tabLayout3).performClick();
		idle();
		assertEquals(3, main.mViewPager.getCurrentItem());
	}

	private void waitForCounts(String out, String in) {
		// Both counts come from the server, so the wait holds until the out and in texts match at
		// the same time.
		waitFor("the counts", () -> text(main, R.id.textViewOutOrder).equals(out) && text(main, R.id.textViewInOrder).equals(in));
	}

	/**
	 * Taps a summary row, lets its fragment be added, then waits for the list's adapter before
	 * reading the rows.
	 */
	private List<List<String>> openList(int row, String tag) {
		main.findViewById(row).performClick();
		idle();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView1);
		waitFor("the record list", () -> list.getAdapter() != null);
		return rows(list);
	}

	@Test
	public void totalsAndListsOfTheDriversOrders() throws Exception {
		main.findViewById(R.id.buttonTotal).performClick();
		waitForCounts("2", "1");
		assertEquals("0", text(main, R.id.textViewScore));
		assertEquals("2", text(main, R.id.textViewIcon));

		List<List<String>> out = openList(R.id.linearLayoutRecordOut, "RecordOutFragment");
		assertEquals(2, out.size());
		assertTrue(out.get(0).containsAll(Arrays.asList("1", "旺角>中環", StubServer.STATUS_NAMES.get(1))));
		// The first cell of an out row starts with the date selected in the spinner.
		assertTrue(out.get(0).get(0).startsWith(((Spinner) main.findViewById(R.id.spinnerRecordDate)).getSelectedItem().toString()));
		main.onBackPressed();
		idle();
		// Back removes the list fragment again.
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("RecordOutFragment"));

		List<List<String>> in = openList(R.id.linearLayoutRecordIn, "RecordInFragment");
		assertEquals(1, in.size());
		// The in row shows the taken route and the poster's account id as "#" followed by five
		// zero-padded digits.
		assertTrue(in.get(0).containsAll(Arrays.asList("沙田>荃灣", String.format("#%05d", stub.account("ben@example.com").id))));
	}

	@Test
	public void dailyViewOfYesterdayAndTheWebsite() throws Exception {
		main.findViewById(R.id.buttonDaily).performClick();
		waitForCounts("2", "1");
		((Spinner) main.findViewById(R.id.spinnerRecordDate)).setSelection(1);
		waitForCounts("0", "0");

		main.findViewById(R.id.buttonUrl).performClick();
		Intent site = nextStarted();
		assertEquals(ContactUsActivity.class.getName(), site.getComponent().getClassName());
		assertEquals(string(R.string.splash_real_url), site.getStringExtra("url"));
	}
}
