package com.renbenia.fasttaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of argument "url" over the settings list.
 */
public class WebsiteFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_website, container, false);
		// consume touches so they don't reach the list below
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		WebView webView = (WebView) rootView.findViewById(R.id.webView1);
		// Without a client, WebView hands followed links to another app instead of loading them
		// here.
		webView.setWebViewClient(new WebViewClient());
		// Needs the "url" argument.
		webView.loadUrl(getArguments().getString("url"));
		return rootView;
	}
}
