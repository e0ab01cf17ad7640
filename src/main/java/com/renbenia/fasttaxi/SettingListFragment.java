/*
 * Shows the settings menu and opens a detail screen for the tapped row. The list first shows with
 * a count of 0. A worker thread then asks the server for a count, and when the reply parses,
 * mCountHandler swaps in a new adapter built with it. onClickAddFragment replaces the content of
 * fragmentSettingListRootView with the screen for the row and puts the step on the back stack, so
 * Back returns to the list.
 */
package com.renbenia.fasttaxi;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdavio.lib.AppCore;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SettingListFragment extends Fragment {
	
	/**
	 * Created with the fragment, it posts the count update to that thread's looper, where the
	 * ListView may be touched.
	 */
	private Handler mCountHandler = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_setting_list,
				container, false);
		final ListView settingListing = (ListView) rootView.findViewById(R.id.settingListingListView);

		// Count 0 hides the count until the server reply arrives.
		SettingListAdapter adapter = new SettingListAdapter(
				rootView.getContext(), 0);
		
		settingListing.setAdapter(adapter);

		settingListing
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.d("setting", "setting idx=" + position);
						// Row 6 holds the voice toggle, so a tap on it opens nothing.
						if (position != 6)
							onClickAddFragment(SettingListFragment.this, position);
					}
				});
		
		new Thread(new Runnable() {
			public void run() {
				// No parameters are sent.
				String result = AppCore.getHTTPPostContent(
						"https://booking.example/app/message_count.php", null);

				ObjectMapper mapper = new ObjectMapper();

				try {
					ArrayList<String> arr = mapper.readValue(result,
							ArrayList.class);

					if (arr != null && arr.size() > 0) {
						// The first entry is parsed as an int: ["5"] gives 5, while ["x"] throws
						// NumberFormatException, a RuntimeException handled by the last catch.
						final int count = Integer.valueOf(arr.get(0));
						mCountHandler.post(new Runnable() {
							public void run() {
								// A new adapter rather than an update, so the list is rebuilt with
								// the count on row 4.
								settingListing.setAdapter(new SettingListAdapter(
										rootView.getContext(), count));

							}
						});
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RuntimeException e) { // a reply that holds no count
					e.printStackTrace();
				}
			}
		}).start();
		
		return rootView;
	}
	
	/**
	 * Uses the manager of the given fragment; rows 0, 1, 3 and 5 open a WebsiteFragment with a
	 * "url" argument, row 2 a SettingFragment and row 4 a NewsMessageFragment.
	 */
	public void onClickAddFragment(Fragment f, int index) {
		FragmentManager fm = f.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (index == 0) {
			Fragment detailFrag = new WebsiteFragment();
			Bundle data = new Bundle();
			// Needs AppCore.currentUser set, as row 5 does too.
			data.putString("url", "https://booking.example/app_purchase.php?user_id=" + AppCore.currentUser.userId);
			detailFrag.setArguments(data);
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "AppPurchaseFragment");
			// Each back-stack name ends with its index, for example APP_PURCHASE_FRAGMENT_0.
			ft.addToBackStack("APP_PURCHASE_FRAGMENT_" + index);
		} else if(index == 1) {
			Fragment detailFrag = new WebsiteFragment();
			Bundle data = new Bundle();
			data.putString("url", "https://booking.example/app_payment_method.php");
			detailFrag.setArguments(data);
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "AppPaymentFragment");
			ft.addToBackStack("APP_PAYMENT_FRAGMENT_" + index);
		} else if(index == 2) {
			Fragment detailFrag = new SettingFragment();
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "SettingFragment");
			ft.addToBackStack("SETTING_LIST_FRAGMENT_" + index);
		} else if(index == 3) {
			Fragment detailFrag = new WebsiteFragment();
			Bundle data = new Bundle();
			data.putString("url", "https://booking.example/app_contact.php");
			detailFrag.setArguments(data);
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "ContactUsFragment");
			ft.addToBackStack("CONTACT_US_FRAGMENT_" + index);
		} else if(index == 4) {
			Fragment detailFrag = new NewsMessageFragment();
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "NewsMessageFragment");
			ft.addToBackStack("NEWS_MESSAGE_FRAGMENT_" + index);
		} else if(index == 5) {
			Fragment detailFrag = new WebsiteFragment();
			Bundle data = new Bundle();
			// The query is built from the current user's name and password as they are.
			data.putString("url", "https://booking.example/member_zone_app_gift.php?user_email=" + AppCore.currentUser.userName + "&user_pw=" + AppCore.currentUser.userPassword);
			detailFrag.setArguments(data);
			ft.replace(R.id.fragmentSettingListRootView, detailFrag, "MemberGiftFragment");
			ft.addToBackStack("MEMBER_GIFT_FRAGMENT_" + index);
		}
		// Runs for any index; one with no branch commits a transaction with nothing in it.
		ft.commit();
	}
}
