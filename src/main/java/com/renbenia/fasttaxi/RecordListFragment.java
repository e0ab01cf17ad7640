/*
 * Posts the user id, record type and date range to the record script on a worker thread, then
 * turns each JSON record into display fields before binding them to rows on the UI thread. Needs
 * AppCore.currentUser set and the type and toDate arguments.
 */
package com.renbenia.fasttaxi;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Lists the driver's posted (argument type "out") or taken ("in") orders between fromDate (if
 * given) and toDate: date, order number, route, status and the other driver's member number.
 */
public class RecordListFragment extends Fragment {
	private Handler mListHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_record_list, container, false);
		// consume touches so they don't reach the record view below
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		final Bundle arguments = getArguments();
		// Status names come from the server's list when it has one, else from the bundled array;
		// they are looked up here on the UI thread, before the request starts.
		final String[] statusArr = AppCore.statusNameArr != null && AppCore.statusNameArr.length > 0 ? AppCore.statusNameArr
				: getResources().getStringArray(R.array.order_status_array);
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("user_id", AppCore.currentUser.userId));
				parameterList.add(new BasicNameValuePair("type", arguments.getString("type")));
				if (arguments.getString("fromDate") != null)
					parameterList.add(new BasicNameValuePair("from_date", arguments.getString("fromDate")));
				// toDate is always sent; a null value goes out as an empty field.
				parameterList.add(new BasicNameValuePair("to_date", arguments.getString("toDate")));
				String result = AppCore.getHTTPPostContent("https://ridehail.example/app/record_list.php", parameterList);
				// Any record that fails to parse or convert aborts the whole list, which then
				// keeps no adapter.
				try {
					@SuppressWarnings("unchecked")
					final ArrayList<LinkedHashMap<String, Object>> records = new ObjectMapper().readValue(result, ArrayList.class);
					for (LinkedHashMap<String, Object> record : records) {
						String passLoc = (String) record.get("order_location_3");
						// The route joins the start, any via place and the end with '>': start A,
						// empty via, end C gives "A>C", while via B gives "A>B>C".
						record.put("route", record.get("order_location_1") + ">"
								+ (passLoc != null && passLoc.length() > 0 ? passLoc + ">" : "") + record.get("order_location_2"));
						int statusNum = Integer.parseInt((String) record.get("order_status"));
						// order_status is an index into the status names; an index past the end
						// shows an empty status.
						record.put("status", statusNum < statusArr.length ? statusArr[statusNum] : "");
						String memberNo = (String) record.get("member_no");
						// Member numbers are zero-padded to five digits, so "42" shows as
						// "#00042"; a missing or empty one shows nothing.
						record.put("member", memberNo != null && memberNo.length() > 0 ? String.format("#%05d", Integer.parseInt(memberNo)) : "");
					}
					mListHandler.post(new Runnable() {
						public void run() {
							ListView listView = (ListView) rootView.findViewById(R.id.listView1);
							listView.setAdapter(new SimpleAdapter(rootView.getContext(), records, R.layout.list_cell_history_out,
									new String[] { "order_datetime", "order_id", "route", "status", "member" },
									new int[] { R.id.textViewDate, R.id.textViewOrderNo, R.id.textViewPath, R.id.textViewStatus, R.id.textViewMemberNo }));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return rootView;
	}
}
