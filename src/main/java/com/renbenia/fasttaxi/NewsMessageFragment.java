/*
 * Fetches the message list from the server on a worker thread, parses the JSON array into maps
 * and, back on the UI thread through a Handler, binds each map's title, message and datetime to a
 * row.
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

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Lists the news messages of the server (message_list.php: title, message, datetime).
 */
public class NewsMessageFragment extends Fragment {
	private Handler mListHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_news_message, container, false);
		// consume touches so they don't reach the list below
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		new Thread(new Runnable() {
			public void run() {
				// A null list posts an empty body; a failed call yields an empty string, which
				// fails to parse, so the list is simply left without an adapter.
				String result = AppCore.getHTTPPostContent("https://booking.example/app/message_list.php", null);
				try {
					@SuppressWarnings("unchecked")
					final ArrayList<LinkedHashMap<String, Object>> messages = new ObjectMapper().readValue(result, ArrayList.class);
					// The list view is found and filled inside the posted runnable because views
					// may only be changed on the UI thread.
					mListHandler.post(new Runnable() {
						public void run() {
							ListView listView = (ListView) rootView.findViewById(R.id.listView1);
							listView.setAdapter(new SimpleAdapter(rootView.getContext(), messages, R.layout.list_cell_news_message,
									new String[] { "title", "message", "datetime" },
									new int[] { R.id.textViewTitle, R.id.textViewMessage, R.id.textViewDate }));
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
