/*
 * Fills the from and to texts of the detail layout from the fragment's arguments, so it must be
 * created with an arguments bundle set.
 */
package com.renbenia.fasttaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one open order (arguments orderId, from, to) over the order list.
 */
public class OrderDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_input_detail, container, false);
		// A missing key gives null, and the text view then shows nothing.
		Bundle arguments = getArguments();
		((TextView) rootView.findViewById(R.id.textViewOrderDetailFrom)).setText(arguments.getString("from"));
		((TextView) rootView.findViewById(R.id.textViewOrderDetailTo)).setText(arguments.getString("to"));
		return rootView;
	}
}
