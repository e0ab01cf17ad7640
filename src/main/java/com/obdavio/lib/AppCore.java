package com.obdavio.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renbenia.fasttaxi.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * State shared by the whole app (the logged-in user, the server's order status names) and its
 * network helpers.
 */
public class AppCore {
	public static User currentUser;
	public static String[] statusNameArr;

	/**
	 * True only when an active network reports it is connected; a missing ConnectivityManager
	 * counts as no network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Posts the pairs form-encoded (none when the list is null); returns the body, or "" when the call fails:
	// the callers read the reply without a null check.
	public static String getHTTPPostContent(String url, List<NameValuePair> list) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			if (list != null) {
				for (NameValuePair pair : list) {
					if (body.length() > 0)
						body.append('&');
					// A null value is sent as empty, and names and values are URL-encoded, so
					// ("email", "a b") and ("pw", null) give "email=a+b&pw=".
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status but 200 also gives "", so callers can't tell a server error from a lost
			// connection.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				content.write(buffer, 0, n);
			in.close();
			return content.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every return, including the early "" ones.
			if (connection != null)
				connection.disconnect();
		}
	}
}
